/*
 * Holds app-wide static state that screens share: preference handles, cursors and selected
 * positions for four lists, login data, the demo start date, number formats and one Volley queue.
 * It also lays out a folder tree under the app's files directory. Each getDir* call first runs
 * testDir, which creates any missing folder, so callers can write to the returned path at once.
 * The backup getters choose one of five slots by indDB. Parse and format helpers for numbers,
 * dates and pack counts finish the class.
 */
package ru.dorvevio.mwcloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class ComMod {
  public final static String optionsName = "options";
  public static SharedPreferences setOptions;
  public static SharedPreferences.Editor setOptionsEditor;

  public static Cursor curKl, curStatus, curDolg, curPrice;
  /**
   * Each position starts at -1, a value no list row uses.
   */
  public static int selPosKl = -1, selPosStatus = -1, selPosDolg = -1, selPosPrice = -1;
  public static String codeKlPath = "";
  /**
   * Set when the class loads unless reassigned; getDeltaDemo counts whole days from it.
   */
  public static Calendar initDat = Calendar.getInstance();
  public static Integer demoDayCount = 28;
  private static int verDB = 7;
  private static String orgID = "";
  private static Integer indDB = 1;
  public static String user_login = "", user_password = "";
  private static String localDir = "data/data/ru.dorvevio.mwcloud/files";
  public static String localDirDB = "data/data/ru.dorvevio.mwcloud/databases";
  private static String localDirIn = localDir + "/in";
  private static String localDirInPrc = localDir + "/inprc";
  private static String localDirInList = localDir + "/list";
  private static String localDirOut = localDir + "/out";
  private static String localDirLog = localDir + "/log";
  private static String localDirInOptions = localDir + "/inopt";
  private static String localDirReports = localDir + "/reports";
  private static String localBackUpDB = localDir + "/backupdb";
  /**
   * Same path as localBackUpDB, so the default branch of getDirBackUpDB and slot 1 resolve to one
   * folder.
   */
  private static String localBackUpDB_1 = localDir + "/backupdb";
  private static String localBackUpDB_2 = localDir + "/backupdb-2";
  private static String localBackUpDB_3 = localDir + "/backupdb-3";
  private static String localBackUpDB_4 = localDir + "/backupdb-4";
  private static String localBackUpDB_5 = localDir + "/backupdb-5";

  private static String cloudBackUpDB = localDir + "/clouddb";
  /**
   * Same path as cloudBackUpDB, so slot 1 and the default branch of getDirBackUpCloudDB share a
   * folder.
   */
  private static String cloudBackUpDB_1 = localDir + "/clouddb";
  private static String cloudBackUpDB_2 = localDir + "/clouddb-2";
  private static String cloudBackUpDB_3 = localDir + "/clouddb-3";
  private static String cloudBackUpDB_4 = localDir + "/clouddb-4";
  private static String cloudBackUpDB_5 = localDir + "/clouddb-5";

  /**
   * Patterns use the default locale's separators: fCount groups thousands and keeps up to three
   * decimals (12345.5 gives 12,345.5 in an English locale), fCen and fSum always show two
   * decimals, and fInput shows at most two and no grouping.
   */
  public static DecimalFormat fCount = new DecimalFormat("##,##0.###"),
      fCen = new DecimalFormat("####0.00"), fSum = new DecimalFormat("##,##0.00"),
      fInput = new DecimalFormat("####0.##");

  public static boolean flagCountControl = false;
  public static boolean flagVAN = false;
  public static Integer maxSaleProc = 100;
  private static RequestQueue queue;

  // one request queue for the whole app: a queue per request would start dispatcher threads that never stop
  public static RequestQueue getQueue(Context context) {
    // Built once from the application context, so the queue does not keep the passed-in activity
    // alive.
    if (queue == null) queue = Volley.newRequestQueue(context.getApplicationContext());
    return queue;
  }

  /**
   * These instance getters and setters act on static fields, so every ComMod instance reads and
   * changes the same values.
   */
  public int getVerDB() {
    return verDB;
  }


  public String getOrgID() {
    return orgID;
  }
  public void setOrgID(String in){orgID=in;}

  public Integer getIndDB() {
    return indDB;
  }

  public String getStrIndDB() {
    return indDB.toString();
  }

  public void setIndDB(Integer _indb) {
    indDB = _indb;
  }

  public static Long getDeltaDemo() {

    Calendar curDate = Calendar.getInstance();
    // Integer division by 86,400,000 ms truncates: 36 hours since initDat gives 1, and a future
    // initDat gives zero or a negative count.
    return (curDate.getTimeInMillis() - initDat.getTimeInMillis()) / (1000*60*60*24);
  }

  /**
   * Checks every folder on each getter call and creates any that is missing, together with its
   * parents.
   */
  private static void testDir() {
    File dir = new File(localDir);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    dir = new File(localDirIn);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    dir = new File(localDirInPrc);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(localDirInList);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    dir = new File(localDirOut);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    dir = new File(localDirLog);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    dir = new File(localDirInOptions);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    dir = new File(localDirReports);
    if (!dir.exists()) {
      dir.mkdirs();
    }

    dir = new File(localBackUpDB_1);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(localBackUpDB_2);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(localBackUpDB_3);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(localBackUpDB_4);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(localBackUpDB_5);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(cloudBackUpDB_1);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(cloudBackUpDB_2);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(cloudBackUpDB_3);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(cloudBackUpDB_4);
    if (!dir.exists()) {
      dir.mkdirs();
    }
    dir = new File(cloudBackUpDB_5);
    if (!dir.exists()) {
      dir.mkdirs();
    }
  }

  public static String getDirIn() {
    testDir();
    return localDirIn;
  }

  public static String getDirInPrc() {
    testDir();
    return localDirInPrc;
  }

  public static String getDirInList() {
    testDir();
    return localDirInList;
  }

  public static String getDirOut() {
    testDir();
    return localDirOut;
  }

  public static String getDirLog() {
    testDir();
    return localDirLog;
  }

  public static String getDirInOpt() {
    testDir();
    return localDirInOptions;
  }

  public static String getDirBackUpDB() {
    testDir();
    // indDB 1 to 5 picks a slot; any other value falls back to the base folder, which is also slot
    // 1.
    switch (indDB) {
      case 1:
        return localBackUpDB_1;
      case 2:
        return localBackUpDB_2;
      case 3:
        return localBackUpDB_3;
      case 4:
        return localBackUpDB_4;
      case 5:
        return localBackUpDB_5;
      default:
        return localBackUpDB;
    }
  }

  public static String getDirBackUpCloudDB() {
    testDir();
    switch (indDB) {
      case 1:
        return cloudBackUpDB_1;
      case 2:
        return cloudBackUpDB_2;
      case 3:
        return cloudBackUpDB_3;
      case 4:
        return cloudBackUpDB_4;
      case 5:
        return cloudBackUpDB_5;
      default:
        return cloudBackUpDB;
    }
  }

  public static String getDirReports() {
    testDir();
    return localDirReports;
  }

  /**
   * Splits milliseconds into hours, minutes, seconds and a millisecond part; hours do not wrap at
   * 24, so 90,061,001 ms gives 25 h, 1 min, 1 s and 1 ms, with each number padded by spaces.
   */
  public String timeInt(long l) {
    int sec, min, hour, day;
    sec = (int) (l / 1000 % 60);
    min = (int) (l / 1000 / 60 % 60);
    hour = (int) (l / 1000 / 60 / 60);
    day = (int) (l / 1000 / 60 / 60 / 24);
    return String.format("%2d ч. %2d мин. %2d.%3d сек.", hour, min, sec, l % 1000);
  }

  /**
   * Parses with the default-locale number format, which reads the leading number and ignores any
   * trailing text ("12,5abc" gives 12.5 in a comma-decimal locale); an unparseable or null input
   * returns defaultD.
   */
  public static Double parseD(String stInput, Double defaultD) {
    Double retValue = 0.0;
    try {

      NumberFormat nf = DecimalFormat.getNumberInstance();
      return nf.parse(stInput).doubleValue();

    } catch (Exception e) {
      retValue = defaultD;
    }
    return retValue;
  }

  /**
   * Shows a count as whole packs of size mip plus a remainder: 25 with mip 12 gives "2 / 1", while
   * 24 gives "2"; a mip of 0 counts as 1, and a negative remainder skips the split form.
   */
  public static String strMip(Double mipCount, Double mip) {
    if (mip == 0.0) {
      mip = 1.0;
    }

    if (mipCount % mip > 0.0) {
      return fCount.format((mipCount - mipCount % mip) / mip)
          + " / "
          + fCount.format(mipCount % mip);
    }
    return fCount.format(mipCount / mip);
  }

  /**
   * Parses yyyy-MM-dd to midnight of that day in the default time zone; SimpleDateFormat is
   * lenient by default, so month 13 rolls into the next year, and on a parse failure the current
   * date and time are returned.
   */
  public static Calendar parseDat(String stInput) {
    Calendar retValue = Calendar.getInstance();
    try {
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
      Date dat = sdf.parse(stInput);
      retValue.setTime(dat);
    } catch (ParseException e) {
    }
    return retValue;
  }

}
