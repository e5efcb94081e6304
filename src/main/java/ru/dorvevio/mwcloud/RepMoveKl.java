/*
 * Builds a client movement report as an HTML file and opens it in a viewer. The user picks a
 * period with two date pickers and chooses a client on a separate selection screen. Pressing run
 * sends four POST requests, each returning that client's documents up to the end date. Each
 * callback stores its raw response and raises a flag for its source. Once all four flags are up,
 * runRepNext parses the responses: documents dated before the start go into an opening balance,
 * the rest into a sorted map. One of two renderers then writes a running-balance table from that
 * map and hands the file to HtmlRep.
 */
package ru.dorvevio.mwcloud;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.dorvevio.mwcloud.rec.MoveKlRec;

/**
 * All report state lives in instance fields, and every Volley callback runs on the main thread, so
 * the fields are only ever touched from one thread.
 */
public final class RepMoveKl  extends AppCompatActivity {

    private Button butBeginDat;
    private Button butEndDat;
    private Button butSelKl;

    /**
     * Both the request parameter and the date comparison in runRepNext use this yyyy-MM-dd form;
     * its fixed-width fields run from year to day, so plain string comparison orders dates
     * correctly.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Locale medium format, used only for display: button labels, the report heading and row
     * dates.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Start of the period; documents dated before it only feed the opening balance and never get
     * their own row.
     */
    private final Calendar beginDat = Calendar.getInstance();
    /**
     * End of the period; it is the only date sent to the four sources, so it bounds what the
     * server returns, while beginDat is applied here on the client.
     */
    private final Calendar endDat = Calendar.getInstance();

    /**
     * Shown in the report heading; replaced by the selection screen's result, and becomes null if
     * that result lacks the extra, which escHtml then prints as the text null.
     */
    private String nameKl = "(not)";
    /**
     * Client code sent as code_kl with every request; stays 0 until a client is picked.
     */
    private Long codeKl = 0L;
    /**
     * Chooses the renderer in runRepNext: 1 gives runRepHTML_1, any other value gives
     * runRepHTML_2.
     */
    private Integer groupKl = 1;
    /**
     * Opening balance at beginDat; runRepNext resets it and accumulates it from pre-period
     * documents.
     */
    private Double beginOst = 0D;

    /**
     * One report row: localized date, optional counterpart name, document label, the two amount
     * columns and the target written into the row's anchor.
     */
    private class RecordMoveKl{
        public String dat = "";
        public String nameKl = "";
        public String docName = "";
        public Double sumP = 0D;
        public Double sumR = 0D;
        public String link = "";

        public RecordMoveKl(String pDat, String pNameKl, String pDocName, Double pSumP, Double pSumR, String pLink){
            Calendar calendar = Calendar.getInstance();
            // The incoming date is in dbDF form; it is reparsed and reformatted for display, and a
            // string that does not parse leaves the date cell empty instead of failing the row.
            try{
                calendar.setTime(dbDF.parse(pDat));
                dat = localDF.format(calendar.getTime());
            } catch (ParseException e) {
                dat = "";
            }
            nameKl = pNameKl;
            docName = pDocName;
            sumP = pSumP;
            sumR = pSumR;
            link = pLink;
        }
    }

    /**
     * Sorted by key, which runRepNext builds as date, then a one-digit source tag, then id. Rows
     * therefore come out by date, and within a day nkl comes before prh, then moneyp, then moneyi.
     * Ids compare as text, so 10 sorts before 9. Values are typed Object, but only RecordMoveKl is
     * stored, and the renderers cast to it.
     */
    private final TreeMap<String, Object> repMap = new TreeMap<>();

    /**
     * Raw bodies of the four responses; null means the request failed, and runRepNext then shows
     * a message instead of the report.
     */
    private String respStPrh = "", respStNkl = "", respStMoneyI = "", respStMoneyP = "";
    /**
     * Each flag is set once its request completes, whether it succeeded or failed; runRepNext
     * proceeds only when all four are true, which is how the parallel requests are joined.
     */
    private Boolean flagPrh = false, flagNkl = false, flagMoneyI = false, flagMoneyP = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_move_kl);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        ImageButton butHelp = findViewById(R.id.butHelp);
        butSelKl = findViewById(R.id.butSelKl);
        Button butRun = findViewById(R.id.butRun);

        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butSelKl.setOnClickListener(listSelKl);
        butRun.setOnClickListener(listRun);

        // Default start is midnight on January 1 of the current year. The time fields are zeroed
        // because the date pickers later replace only year, month and day, so the time stays at
        // midnight.
        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND,0);
        beginDat.set(Calendar.MONTH, 0);

        // Default end is midnight on the first day of the next month; add, unlike set, rolls
        // December over into January of the following year.
        endDat.set(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND,0);
        endDat.add(Calendar.MONTH, 1);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
        butSelKl.setText(getString(R.string.stLabRep47));
    }

    private View.OnClickListener listBegin = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            showBeginDD();
        }
    };

    /**
     * Opens a picker preset to the current start date; on confirm it replaces only year, month and
     * day and refreshes the label. DatePicker and Calendar both count months from zero, so the
     * month passes through unchanged.
     */
    private void showBeginDD(){
        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, month);
                beginDat.set(Calendar.DAY_OF_MONTH, day);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };

        DatePickerDialog dpd = new DatePickerDialog(this, mDateSetListener, beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));

        dpd.setTitle(getString(R.string.stLab11));
        dpd.show();
    }

    private View.OnClickListener listEnd = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };

    /**
     * Same as showBeginDD but for endDat. Nothing keeps the end after the start; an end before the
     * start sends every returned document into the opening balance, giving a report with no period
     * rows.
     */
    private void showEndDD(){
        DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month, int day) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, month);
                endDat.set(Calendar.DAY_OF_MONTH, day);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };

        DatePickerDialog dpd = new DatePickerDialog(this, mDateSetListener, endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));

        dpd.setTitle(getString(R.string.stLab12));
        dpd.show();
    }

    private View.OnClickListener listHelp= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The help screen is started for a result, but onActivityResult ignores its request
            // code.
            Intent pIntent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            pIntent.putExtra("codeHelp", 103);
            startActivityForResult(pIntent,REQUEST_CODE_HELP);
        }
    };

    private View.OnClickListener listRun = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            runRep();
        }
    };

    /**
     * Starts a report run by clearing the previous opening balance and rows. For each of four
     * sources it then resets the response and flag and queues a POST. The requests run
     * concurrently and each callback calls runRepNext, so whichever finishes last triggers the
     * build.
     */
    private void runRep(){
        beginOst = 0D;
        repMap.clear();
        respStNkl = "";
        flagNkl = false;
        // Success and failure both raise the flag; on error the body is set to null, so a failed
        // source stops the build with a message instead of leaving the report short.
        StringRequest pr_nkl = new StringRequest(Request.Method.POST, "https://reports.example/rep-movekl-nkl-json.php" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                respStNkl = response;
                flagNkl = true;
                runRepNext();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                respStNkl = null;
                flagNkl = true;
                runRepNext();
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("dat", dbDF.format(endDat.getTime())); params.put("code_kl", codeKl.toString());
                params.put("login",ComMod.user_login); params.put("token",ComMod.user_password);
                return params;
            }
        };
        // The app-wide queue; callbacks arrive on the main thread, so the flag and string fields
        // are never written concurrently.
        RequestQueue queue_nkl = ComMod.getQueue(this);
        queue_nkl.add(pr_nkl);

        respStPrh = "";
        flagPrh = false;
        // Second source, handled the same way; its in-period rows fill the sumP column.
        StringRequest pr_prh = new StringRequest(Request.Method.POST, "https://reports.example/rep-movekl-prh-json.php" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                respStPrh = response;
                flagPrh = true;
                runRepNext();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                respStPrh = null;
                flagPrh = true;
                runRepNext();
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("dat", dbDF.format(endDat.getTime())); params.put("code_kl", codeKl.toString());
                params.put("login",ComMod.user_login); params.put("token",ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue_prh = ComMod.getQueue(this);
        queue_prh.add(pr_prh);

        respStMoneyI = "";
        flagMoneyI = false;
        // Third source; unlike the first two, its records carry a counterpart name, shown after
        // the document label.
        StringRequest pr_moneyi = new StringRequest(Request.Method.POST, "https://reports.example/rep-movekl-moneyi-json.php" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                respStMoneyI = response;
                flagMoneyI = true;
                runRepNext();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                respStMoneyI = null;
                flagMoneyI = true;
                runRepNext();
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("dat", dbDF.format(endDat.getTime())); params.put("code_kl", codeKl.toString());
                params.put("login",ComMod.user_login); params.put("token",ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue_moneyi = ComMod.getQueue(this);
        queue_moneyi.add(pr_moneyi);

        respStMoneyP = "";
        flagMoneyP = false;
        // Fourth source; it shares the third's label, but its amounts go to the other column with
        // the opposite sign.
        StringRequest pr_moneyp = new StringRequest(Request.Method.POST, "https://reports.example/rep-movekl-moneyp-json.php" , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                respStMoneyP = response;
                flagMoneyP = true;
                runRepNext();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                respStMoneyP = null;
                flagMoneyP = true;
                runRepNext();
            }
        }){
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("dat", dbDF.format(endDat.getTime())); params.put("code_kl", codeKl.toString());
                params.put("login",ComMod.user_login); params.put("token",ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue_moneyp = ComMod.getQueue(this);
        queue_moneyp.add(pr_moneyp);

    }

    /**
     * Runs after every response and does nothing until all four flags are set. For each non-empty
     * body it parses the records and compares each date string with the formatted start date. It
     * then either stores a row or shifts beginOst. The signs match the renderers, which subtract
     * sumP and add sumR: nkl and moneyp add, prh and moneyi subtract. Example: starting from 0, a
     * pre-period nkl of 100 and a pre-period prh of 40 give an opening balance of 60.
     */
    private void runRepNext(){
        if(flagNkl && flagPrh && flagMoneyI && flagMoneyP) {
            if (respStNkl == null || respStPrh == null || respStMoneyI == null || respStMoneyP == null) {
                Toast.makeText(RepMoveKl.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                return;
            }
            // Late answers of an earlier press run this again, so the build starts afresh.
            beginOst = 0D;
            repMap.clear();

            if(!respStNkl.equalsIgnoreCase("")) {
                List<MoveKlRec> lRec = MoveKlRec.getListFromJSON(respStNkl);
                for (MoveKlRec rec : lRec){
                    Long pId = rec.id;
                    Double pDocSum = rec.docSum;
                    String pDat = rec.dat;
                    String docName = getString(R.string.stLabRep43);
                    // Both sides are yyyy-MM-dd strings, so comparison follows calendar order; a
                    // record dated exactly on the start day counts as in period.
                    if (pDat.compareTo(dbDF.format(beginDat.getTime()))>=0) {
                        RecordMoveKl pRecord = new RecordMoveKl(pDat,"", docName,0., pDocSum, "http://nkl/"+pId.toString());
                        // Key is the date string followed by the tag and id; id 42 here appends
                        // 142, and tag 1 puts this source first among same-day rows. A repeated id
                        // from the same source replaces the earlier row.
                        repMap.put(pDat+"1"+pId.toString(), pRecord);
                    } else {
                        beginOst += pDocSum;
                    }
                }
            }

            if(!respStPrh.equalsIgnoreCase("")) {
                List<MoveKlRec> lRec = MoveKlRec.getListFromJSON(respStPrh);
                for (MoveKlRec rec : lRec){
                    Long pId = rec.id;
                    Double pDocSum = rec.docSum;
                    String pDat = rec.dat;
                    String docName = getString(R.string.stLabRep44);
                    if (pDat.compareTo(dbDF.format(beginDat.getTime()))>=0) {
                        RecordMoveKl pRecord = new RecordMoveKl(pDat,"", docName,pDocSum,0., "http://prh/"+pId.toString());
                        // Tag 2 places these rows after nkl rows of the same day.
                        repMap.put(pDat+"2"+pId.toString(), pRecord);
                    } else {
                        beginOst -= pDocSum;
                    }
                }
            }

            if(!respStMoneyI.equalsIgnoreCase("")) {
                List<MoveKlRec> lRec = MoveKlRec.getListFromJSON(respStMoneyI);
                for (MoveKlRec rec : lRec){
                    Long pId = rec.id;
                    String pDat = rec.dat;
                    Double pDocSum = rec.docSum;
                    String pNameKl = rec.nameKl;
                    String docName = getString(R.string.stLabRep45);
                    if (pDat.compareTo(dbDF.format(beginDat.getTime()))>=0) {
                        RecordMoveKl pRecord = new RecordMoveKl(pDat,pNameKl, docName, pDocSum, 0., "http://money/"+pId.toString());
                        // Tag 4 sorts these rows last within their day, even though this source is
                        // parsed before the tag-3 one.
                        repMap.put(pDat+"4"+pId.toString(), pRecord);
                    } else {
                        beginOst -= pDocSum;
                    }
                }
            }

            if(!respStMoneyP.equalsIgnoreCase("")) {
                List<MoveKlRec> lRec = MoveKlRec.getListFromJSON(respStMoneyP);
                for (MoveKlRec rec : lRec) {
                    Long pId = rec.id;
                    String pDat = rec.dat;
                    Double pDocSum = rec.docSum;
                    String pNameKl = rec.nameKl;
                    String docName = getString(R.string.stLabRep45);
                    if (pDat.compareTo(dbDF.format(beginDat.getTime()))>=0) {
                        RecordMoveKl pRecord = new RecordMoveKl(pDat,pNameKl, docName, 0., pDocSum, "http://money/"+pId.toString());
                        // Tag 3, so these rows come before the moneyi rows of the same day.
                        repMap.put(pDat+"3"+pId.toString(), pRecord);
                    } else {
                        beginOst += pDocSum;
                    }
                }
            }

            // Both renderers compute the same balances; they differ only in the order of the two
            // amount columns and the label of the last column.
            if(groupKl == 1) {
                runRepHTML_1();
            } else {
                runRepHTML_2();
            }

        }
    }

    /**
     * String.valueOf turns null into the text null, so a missing name never throws here.
     */
    private static String escHtml(String s){
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    /**
     * Writes the report file, overwriting any earlier one, then opens it in HtmlRep. The table has
     * a heading with client and period, an opening-balance row, one row per map entry in key order
     * with the balance after it, and a totals row. Example: opening 100, a row with sumP 30 shows
     * 70, then a row with sumR 50 shows 120, and the totals read 30, 50 and 120.
     */
    private void runRepHTML_1(){
        String repFileName = ComMod.getDirReports() + "/move_kl.html";
        try (FileWriter repFW = new FileWriter(repFileName)) {

            repFW.write("<!DOCTYPE html>");
            repFW.write("<html>");
            repFW.write("<head><meta charset=\"utf-8\"></head>");
            repFW.write("<body>");
            repFW.write("<table border=\"1\" width=\"95%\" >");
            repFW.write("<p>" + getString(R.string.stLabRep35_1) + " "+escHtml(nameKl)+ "<br/>");
            repFW.write(getString(R.string.stLabRep02)+" "+localDF.format(beginDat.getTime())+" "+ getString(R.string.stLabRep03)+" "+localDF.format(endDat.getTime())+"</p>");
            repFW.write("<thead>");
            repFW.write("<tr>");
            repFW.write("<td width=\"10%\">" + getString(R.string.stLabRep04)+ "</td>");
            repFW.write("<td>" + getString(R.string.stLabRep49)+ "</td>");
            repFW.write("<td width=\"10%\">" + getString(R.string.stLabRep41)+ "</td>");
            repFW.write("<td width=\"10%\">" + getString(R.string.stLabRep42)+ "</td>");
            repFW.write("<td width=\"10%\">" + getString(R.string.stLabRep38)+ "</td>");
            repFW.write("</tr>");
            repFW.write("</thead>");
            // ost_end starts at the opening balance; after the loop it holds the closing balance
            // printed in the totals row.
            Double ost_end = beginOst;
            Double itg_p = 0D, itg_r = 0D;
            repFW.write("<tr>");
            repFW.write("<td width=\"10%\">" + "" + "</td>");
            repFW.write("<td>" + getString(R.string.stLabRep09) + "</td>");
            repFW.write("<td width=\"10%\">" + "" + "</td>");
            repFW.write("<td width=\"10%\">" + "" + "</td>");
            repFW.write("<td width=\"10%\" align=\"right\">" + ComMod.fSum.format(ost_end) + "</td>");
            repFW.write("</tr>");
            for (Map.Entry<String, Object> reprec : repMap.entrySet()) {
                RecordMoveKl pRec = (RecordMoveKl) reprec.getValue();
                // sumP lowers the balance and sumR raises it, matching the signs runRepNext used
                // for pre-period documents.
                ost_end = ost_end - pRec.sumP + pRec.sumR;
                itg_p += pRec.sumP; itg_r += pRec.sumR;
                repFW.write("<tr align=\"right\">");
                repFW.write("<td width=\"10%\">" + pRec.dat + "</td>");
                repFW.write("<td align=\"left\"><a href=\""+pRec.link+"\">"+ pRec.docName + "</a> "+escHtml(pRec.nameKl)+"</td>");
                // A zero amount leaves its cell blank, so each row normally fills just one of the
                // two amount columns.
                if (pRec.sumP!=0) {
                    repFW.write("<td width=\"10%\">" + ComMod.fSum.format(pRec.sumP) + "</td>");
                } else {
                    repFW.write("<td width=\"10%\">" + "" + "</td>");
                }
                if (pRec.sumR!=0) {
                    repFW.write("<td width=\"10%\">" + ComMod.fSum.format(pRec.sumR) + "</td>");
                } else {
                    repFW.write("<td width=\"10%\">" + "" + "</td>");
                }
                repFW.write("<td width=\"10%\">" + ComMod.fSum.format(ost_end) + "</td>");
                repFW.write("</tr>");
            }
            repFW.write("<tr align=\"right\">");
            repFW.write("<td width=\"10%\">" + "" + "</td>");
            repFW.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            repFW.write("<td width=\"10%\">" + ComMod.fSum.format(itg_p) + "</td>");
            repFW.write("<td width=\"10%\">" + ComMod.fSum.format(itg_r) + "</td>");
            repFW.write("<td width=\"10%\">" + ComMod.fSum.format(ost_end) + "</td>");
            repFW.write("</tr>");
            repFW.write("</table>");
            repFW.write("</body>");
            repFW.write("</html>");
            repFW.flush();
            repFW.close();
            // Reached only when every write succeeded; on IOException the method says so without
            // opening a viewer.
            Intent pIntent = new Intent().setClass(this, HtmlRep.class);
            pIntent.putExtra("repFile", repFileName);
            pIntent.putExtra("repFileUserName", getString(R.string.stLabRep35));
            startActivityForResult(pIntent, REQUEST_CODE_HTML);
        } catch (IOException e) {
            Toast.makeText(RepMoveKl.this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Same as runRepHTML_1, except that sumR is shown before sumP in both rows and totals and the
     * last column has a different label; the balance formula is unchanged.
     */
    private void runRepHTML_2(){
        String repFileName = ComMod.getDirReports() + "/move_kl.html";
        try (FileWriter repFW = new FileWriter(repFileName)) {

            repFW.write("<!DOCTYPE html>");
            repFW.write("<html>");
            repFW.write("<head><meta charset=\"utf-8\"></head>");
            repFW.write("<body>");
            repFW.write("<table border=\"1\" width=\"95%\" >");
            repFW.write("<p>" + getString(R.string.stLabRep35_1) + " "+escHtml(nameKl)+ "<br/>");
            repFW.write(getString(R.string.stLabRep02)+" "+localDF.format(beginDat.getTime())+" "+ getString(R.string.stLabRep03)+" "+localDF.format(endDat.getTime())+"</p>");
            repFW.write("<thead>");
            repFW.write("<tr>");
            repFW.write("<td width=\"10%\">" + getString(R.string.stLabRep04)+ "</td>");
            repFW.write("<td>" + getString(R.string.stLabRep49)+ "</td>");
            repFW.write("<td width=\"10%\">" + getString(R.string.stLabRep41)+ "</td>");
            repFW.write("<td width=\"10%\">" + getString(R.string.stLabRep42)+ "</td>");
            repFW.write("<td width=\"10%\">" + getString(R.string.stLabRep40)+ "</td>");
            repFW.write("</tr>");
            repFW.write("</thead>");
            Double ost_end = beginOst;
            Double itg_p = 0D, itg_r = 0D;
            repFW.write("<tr>");
            repFW.write("<td width=\"10%\">" + "" + "</td>");
            repFW.write("<td>" + getString(R.string.stLabRep09) + "</td>");
            repFW.write("<td width=\"10%\">" + "" + "</td>");
            repFW.write("<td width=\"10%\">" + "" + "</td>");
            repFW.write("<td width=\"10%\" align=\"right\">" + ComMod.fSum.format(ost_end) + "</td>");
            repFW.write("</tr>");
            for (Map.Entry<String, Object> reprec : repMap.entrySet()) {
                RecordMoveKl pRec = (RecordMoveKl) reprec.getValue();
                ost_end = ost_end - pRec.sumP + pRec.sumR;
                itg_p += pRec.sumP; itg_r += pRec.sumR;
                repFW.write("<tr align=\"right\">");
                repFW.write("<td width=\"10%\">" + pRec.dat + "</td>");
                repFW.write("<td align=\"left\"><a href=\""+pRec.link+"\">"+ pRec.docName + "</a> "+escHtml(pRec.nameKl)+"</td>");
                // Amount columns in the opposite order to runRepHTML_1.
                if (pRec.sumR!=0) {
                    repFW.write("<td width=\"10%\">" + ComMod.fSum.format(pRec.sumR) + "</td>");
                } else {
                    repFW.write("<td width=\"10%\">" + "" + "</td>");
                }
                if (pRec.sumP!=0) {
                    repFW.write("<td width=\"10%\">" + ComMod.fSum.format(pRec.sumP) + "</td>");
                } else {
                    repFW.write("<td width=\"10%\">" + "" + "</td>");
                }
                repFW.write("<td width=\"10%\">" + ComMod.fSum.format(ost_end) + "</td>");
                repFW.write("</tr>");
            }
            repFW.write("<tr align=\"right\">");
            repFW.write("<td width=\"10%\">" + "" + "</td>");
            repFW.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            // Totals follow the swapped column order: the sumR total comes first.
            repFW.write("<td width=\"10%\">" + ComMod.fSum.format(itg_r) + "</td>");
            repFW.write("<td width=\"10%\">" + ComMod.fSum.format(itg_p) + "</td>");
            repFW.write("<td width=\"10%\">" + ComMod.fSum.format(ost_end) + "</td>");
            repFW.write("</tr>");
            repFW.write("</table>");
            repFW.write("</body>");
            repFW.write("</html>");
            repFW.flush();
            repFW.close();
            Intent pIntent = new Intent().setClass(this, HtmlRep.class);
            pIntent.putExtra("repFile", repFileName);
            pIntent.putExtra("repFileUserName", getString(R.string.stLabRep35));
            startActivityForResult(pIntent, REQUEST_CODE_HTML);
        } catch (IOException e) {
            Toast.makeText(RepMoveKl.this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Opens the client list with accountType 1; the chosen client comes back through
     * onActivityResult.
     */
    private View.OnClickListener listSelKl = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            Intent pIntent = new Intent().setClass(RepMoveKl.this, Klients.class);
            pIntent.putExtra("accountType",1);
            startActivityForResult(pIntent,REQUEST_CODE_SEL_KL);
        }
    };

    /**
     * These are final with constant initializers, so they count as constants and can serve as case
     * labels below even though they are instance fields.
     */
    final int REQUEST_CODE_SEL_KL = 10;
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        if (resultCode== Activity.RESULT_OK){
            switch (requestCode){
                case REQUEST_CODE_SEL_KL:{
                    // Missing extras fall back to code 0 and group 1, the same values the fields
                    // start with.
                    codeKl = data.getLongExtra("selKlCode",0L);
                    nameKl = data.getStringExtra("selKlName");
                    groupKl = data.getIntExtra("selKlGroup", 1);
                    butSelKl.setText(getString(R.string.stLabRep46) + ": " + nameKl);
                }break;
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

}
