package ru.dorvevio.mwcloud;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class HtmlRep extends AppCompatActivity {

  private WebView mWebView;

  private String repFile;
  /**
   * Path of the external copy; only the Send button fills it, and it is an empty string when
   * storage is not mounted or the copy fails.
   */
  private String repFileOut;
  /**
   * Path of the private copy made in onCreate, or an empty string when that copy failed; sendDoc
   * attaches this file.
   */
  private String repFileOutBox;
  /**
   * Base name without extension, used for every copy, the save title and the print job; onCreate
   * replaces the initial value with the intent extra, which can be null.
   */
  private String repFileUserName = "";

  /**
   * Uri picked in the save dialog; saveDoc clears it before each new request.
   */
  private Uri linkSave = null;

  /**
   * Request codes that tell results apart; only REQUEST_SAVE is handled here, and REQUEST_SD tags
   * the permission request.
   */
  final int REQUEST_CODE_VIDEO = 2;
  final int REQUEST_CODE_SEND = 10;
  final int REQUEST_SD = 50;
  final int REQUEST_SAVE = 90;

  public void onCreate(Bundle savedInstanceState) {
    Log.i("REP","start 000");

    super.onCreate(savedInstanceState);

    Log.i("REP","start 00");

    setContentView(R.layout.html_rep);

    Log.i("REP","start 0");

    mWebView = (WebView) findViewById(R.id.webview);
    // File access is enabled because the report is loaded from a local path, and the custom client
    // intercepts link clicks.
    mWebView.getSettings().setBuiltInZoomControls(true);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.getSettings().setAllowFileAccess(true);
    mWebView.setWebViewClient( new MyWebViewClient());

    Button butPrev = findViewById(R.id.butPrev);
    Button butSave = findViewById(R.id.butSave);
    Button butSend = findViewById(R.id.butSend);
    Button butSendFile = findViewById(R.id.butSendFile);
    Button butPrintToPrinter = findViewById(R.id.butPrintToPrinter);
    butPrev.setOnClickListener(listPrev);
    butSave.setOnClickListener(listSave);
    butSend.setOnClickListener(listSend);
    butSendFile.setOnClickListener(listSendFile);
    butPrintToPrinter.setOnClickListener(listPrintToPrinter);

    Intent intent = getIntent();
    repFile = intent.getStringExtra("repFile");
    repFileUserName = intent.getStringExtra("repFileUserName");

    // Must run after repFile and repFileUserName are read, otherwise copyFile would receive a null
    // source path.
    repFileOutBox = copyFileToOutBox();

    mWebView.loadUrl("file:///"+repFile);
  }


  private class MyWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url != null && url.startsWith("http://")) {
        String[] mas = url.split("/");
        if (mas.length == 4 && mas[2].equalsIgnoreCase("nkl")) {
          Long SelID = Long.parseLong(mas[3]);
          Intent intent = new Intent().setClass(HtmlRep.this, DocNkl.class);
          intent.putExtra("SelID", SelID);
          // modeInd is sent as a long, not an int, so the receiver must read it as a long.
          intent.putExtra("modeInd", 1l);
          startActivityForResult(intent, REQUEST_CODE_VIDEO);
        }
        // Same pattern for the other kinds: prh opens DocPrh, vnk opens DocVnk and money opens
        // DocPay.
        if (mas.length == 4 && mas[2].equalsIgnoreCase("prh")) {
          Long SelID = Long.parseLong(mas[3]);
          Intent intent = new Intent().setClass(HtmlRep.this, DocPrh.class);
          intent.putExtra("SelID", SelID);
          intent.putExtra("modeInd", 1l);
          startActivityForResult(intent, REQUEST_CODE_VIDEO);
        }
        if (mas.length == 4 && mas[2].equalsIgnoreCase("vnk")) {
          Long SelID = Long.parseLong(mas[3]);
          Intent intent = new Intent().setClass(HtmlRep.this, DocVnk.class);
          intent.putExtra("SelID", SelID);
          intent.putExtra("modeInd", 1l);
          startActivityForResult(intent, REQUEST_CODE_VIDEO);
        }
        if (mas.length == 4 && mas[2].equalsIgnoreCase("money")) {
          Long SelID = Long.parseLong(mas[3]);
          Intent intent = new Intent().setClass(HtmlRep.this, DocPay.class);
          intent.putExtra("SelID", SelID);
          intent.putExtra("modeInd", 1l);
          startActivityForResult(intent, REQUEST_CODE_VIDEO);
        }
        return true;
      }
      view.loadUrl(url);
      return true;
    }
  }

  // Создание основного меню приложения
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.html_rep, menu);
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Requests both storage permissions when either is not granted; the request
   * is asynchronous, so callers carry on without waiting for the answer.
   */
  private void testPermission() {
    if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
         ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
    {
      ActivityCompat.requestPermissions(
        this,
        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                     android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_SD);
    }
  }

  /**
   * Hands SendMail both the external copy and the private copy; when called from the menu,
   * repFileOut is still null unless the Send button was pressed earlier.
   */
  private void runSendMail() {
    Intent intent = new Intent().setClass(this, SendMail.class);
    intent.putExtra("repName", repFileUserName);
    intent.putExtra("repFile", repFileOut);
    intent.putExtra("repFileOutBox", repFileOutBox);
    startActivityForResult(intent, REQUEST_CODE_SEND);
  }

  private View.OnClickListener listPrev = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      finish();
    }
  };

  private View.OnClickListener listSave = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      saveDoc();
    }
  };

  private View.OnClickListener listSend = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      testPermission();
      // Each press copies again and overwrites the file of the same name; the check below tests
      // repFile, so SendMail opens even when this returned an empty string.
      repFileOut = copyFileExt();
      if (!repFile.equalsIgnoreCase("")) {
        runSendMail();
      }
    }
  };

  private View.OnClickListener listPrintToPrinter = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      printDoc();
    }
  };

  private View.OnClickListener listSendFile = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      sendDoc();
    }
  };



  /**
   * Copies the report to <external files dir>/Report/<name>.html and returns that path, or shows a
   * toast and returns an empty string when storage is not mounted or the copy throws.
   */
  private String copyFileExt() {
    try {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        String path = this.getExternalFilesDir(null) + "/Report/";
        File dir = new File(path);
        if (!dir.exists()) {
          dir.mkdirs();
        }

        copyFile(repFile, path + repFileUserName + ".html");
        Toast toast = Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG);
        toast.show();
        return path + repFileUserName + ".html";
      } else {
        Toast toast = Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG);
        toast.show();
        return "";
      }
    } catch (IOException ex) {
      Toast toast = Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG);
      toast.show();
      return "";
    }
  }


  /**
   * Same as copyFileExt, but the name gets the current time; for example name "rep" becomes
   * "rep_dd-MM-yyyy_HH_mm_ss.html" with the actual values. The same curDate is formatted for both
   * the written file and the returned path, so they always match.
   */
  private String copyFileExtPlus() {
    try {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        String path = this.getExternalFilesDir(null) + "/Report/";
        File dir = new File(path);
        if (!dir.exists()) {
          dir.mkdirs();
        }
        //  Добавляем к файлу дату и время
        Date curDate = Calendar.getInstance().getTime();
        // Расставим текущую дату в нужном формате
        SimpleDateFormat formatForDateNow = new SimpleDateFormat("_dd-MM-yyyy_HH_mm_ss");
        Log.i("Rep ", formatForDateNow.format(curDate));

        copyFile(repFile, path + repFileUserName+ formatForDateNow.format(curDate)+ ".html");
        Toast toast = Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG);
        toast.show();
        return path + repFileUserName + formatForDateNow.format(curDate) + ".html";
      } else {
        Toast toast = Toast.makeText(this, getString(R.string.stMes06), Toast.LENGTH_LONG);
        toast.show();
        return "";
      }
    } catch (IOException ex) {
      Toast toast = Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG);
      toast.show();
      return "";
    }
  }

  /**
   * Copies bytes in 8 KB chunks until read returns end of stream; the output file is created or
   * truncated first, so an existing file is replaced.
   */
  private void copyFile(String inputPath, String outputPath) throws IOException {
    try (InputStream in = new FileInputStream(inputPath);
         OutputStream out = new FileOutputStream(outputPath)) {

      byte[] buffer = new byte[8 * 1024];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
        Log.i("REP", (new Integer(read)).toString());
      }

      out.flush();
    }
  }

  /**
   * Same chunked copy, but the destination is a content Uri opened in "w" mode through the content
   * resolver and written through its file descriptor.
   */
  private void copyFileUri(String inputPath, Uri uri) throws IOException {
    try (InputStream in = new FileInputStream(inputPath);
         ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
         OutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {

      byte[] buffer = new byte[8 * 1024];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
        Log.i("REP", (new Integer(read)).toString());
      }

      out.flush();
    }
  }

  /**
   * Copies the report into internal storage at files/OutBox/<name>.html; it returns an empty
   * string on failure, which later makes sendDoc's existence check fail.
   */
  private String copyFileToOutBox() {
    try {
      String path = this.getFilesDir() + "/OutBox/";
      File dir = new File(path);
      if (!dir.exists()) {
        dir.mkdirs();
      }

      copyFile(repFile, path + repFileUserName + ".html");
      Toast toast = Toast.makeText(this, getString(R.string.stMes05), Toast.LENGTH_LONG);
      toast.show();
      return path + repFileUserName + ".html";
    } catch (IOException ex) {
      Toast toast = Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG);
      toast.show();
      return "";
    }
  }


  /// --------------------- Обработка результатов ----------------------
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only a successful save result is handled; a cancelled save and all other codes go to super.
    if (resultCode == RESULT_OK && requestCode == REQUEST_SAVE) {
      if (data != null) {
        linkSave = data.getData();
        // Taking persistable read and write permission keeps access to the picked Uri beyond this
        // activity's lifetime.
        getContentResolver().takePersistableUriPermission(linkSave, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Log.i("Excel Uri: ", linkSave.toString());
        Log.i("Excel Uri: ", linkSave.getEncodedPath());
        try {
          // Writes the original repFile, not a copy; a failure is logged and the user is told.
          copyFileUri(repFile, linkSave);
        } catch (Exception ex) {
          Log.i("Excel Uri: ",ex.toString());
          Toast toast = Toast.makeText(this, getString(R.string.stMes07), Toast.LENGTH_LONG);
          toast.show();
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }


  /**
   * ACTION_CREATE_DOCUMENT lets the user choose the destination with a suggested name of
   * <name>.html; the result arrives in onActivityResult under REQUEST_SAVE.
   */
  private void saveDoc() {
    linkSave = null;
    Intent sendIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    sendIntent.addCategory(Intent.CATEGORY_OPENABLE);
    sendIntent.setType("text/html");
    sendIntent.putExtra(Intent.EXTRA_TITLE, repFileUserName + ".html");
    startActivityForResult(sendIntent, REQUEST_SAVE);
  }

  private void sendDoc() {
    Log.i("SendFile","Start");
    testPermission();
    Log.i("SendFile",repFileOutBox);
    if (!repFile.equalsIgnoreCase("")) {
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      // Grants the receiving app read access to the attached content Uri.
      shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // After onCreate this field holds a path or an empty string, so the existence check decides
      // whether anything is attached.
      if (repFileOutBox != null) {
        File file = new File(repFileOutBox);
        if (file.exists()) {
          // FileProvider builds a content Uri from the given authority; that string must match the
          // provider declared for the app.
          Uri attachedUri = FileProvider.getUriForFile(
                             this,
                             "ru.dorvevio.mwcloud",
                             file);
          shareIntent.putExtra(Intent.EXTRA_STREAM, attachedUri);
        } else {
          Toast toast = Toast.makeText(this, getString(R.string.stMes23), Toast.LENGTH_LONG);
          toast.show();
        }
      }
      // The chooser opens even when the file was missing; then it sends an intent with no
      // attachment.
      startActivity(Intent.createChooser(shareIntent, getString(R.string.stLabRep79)));
    }
  }

  /**
   * The job name joins the app name and report name with no separator; the adapter prints whatever
   * page the WebView currently shows.
   */
  private void printDoc() {
    String jobName = getString(R.string.app_name) + repFileUserName;
    PrintManager printManager = (PrintManager) this
      .getSystemService(Context.PRINT_SERVICE);

    PrintDocumentAdapter printAdapter;
    printAdapter = mWebView.createPrintDocumentAdapter(repFileUserName+".pdf");

    // A4, 300 dpi, colour and no margins are only the initial settings; the system print dialog
    // still lets the user change them.
    printManager.print(jobName, printAdapter,
                        new PrintAttributes.Builder()
                          .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                          .setResolution(new PrintAttributes.Resolution("id", "print", 300, 300))
                          .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                          .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                          .build());

  }


  //  Обработка основного меню приложения
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Mirrors the buttons, except menuEmail calls runSendMail without first making the external
    // copy, so repFileOut keeps whatever the last Send press set.
    switch (item.getItemId()) {
      case R.id.menuSaveDoc:
        saveDoc();
        return true;
      case R.id.menuEmail:
        runSendMail();
        return true;
      case R.id.menuSendDoc:
        sendDoc();
        return true;
      case R.id.menuPrint:
        printDoc();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }


}
