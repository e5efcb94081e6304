/*
 * Builds a sales report in an activity. The user picks a date range, an optional client and store
 * filter, and which numeric columns to show. Run posts these as form parameters with Volley and
 * stores the response body in respSt, or says on error that the server could not be reached.
 * runRepHTML then parses respSt into StRec rows, writes an HTML table file and opens it in
 * HtmlRep. The date calendars and the selected client and store codes are shared state: the date
 * dialogs and onActivityResult write them, and the request and the report read them.
 */
package ru.dorvevio.mwcloud;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.dorvevio.mwcloud.rec.StRec;

public final class RepSaleSt extends AppCompatActivity {
    /**
     * localDF follows the device locale and is used only for the button labels and the report
     * header. dbDF is a fixed yyyy-MM-dd pattern, so the request dates have the same shape
     * whatever the locale.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    private Button butBeginDat;
    private Button butEndDat;

    private CheckBox cBoxOneKl;
    private Button butOneKl;

    private CheckBox cBoxKol;
    private CheckBox cBoxPack;
    private CheckBox cBoxZSum;
    private CheckBox cBoxPSum;
    private CheckBox cBoxDelta;

    private TextView selName;

    /**
     * Both calendars are changed in place by the date dialogs. The request parameters and the
     * report header read them separately, each time they are built.
     */
    private final Calendar beginDat = Calendar.getInstance();
    private final Calendar endDat = Calendar.getInstance();

    /**
     * Holds the last response body. An empty value means no rows, and the report then has only its
     * header and a totals row of zeros.
     */
    private String respSt = "";

    /**
     * A code of 0 means no client is chosen. The value is still sent as "0" in code_kl.
     */
    private Long codeOneKl = 0L;
    private String nameOneKl  = "";

    /**
     * A code of 0 means no store is chosen. It is sent only while cBoxOneStore is checked;
     * otherwise the request carries "-1".
     */
    private Long codeStore = 0L;
    private String nameStore  = "";

    private CheckBox cBoxOneStore;
    private Button butOneStore;

    /**
     * These codes tell onActivityResult which child activity finished. Only the two selection
     * codes are acted on; OK results from help and the HTML viewer fall through with nothing done.
     */
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;
    final int REQUEST_CODE_SEL_KL = 50;
    final int REQUEST_CODE_SEL_STORE = 70;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rep_sale_st);

        butBeginDat = (Button) findViewById(R.id.butBeginDat);
        butEndDat = (Button) findViewById(R.id.butEndDat);
        ImageButton butHelp = (ImageButton) findViewById(R.id.butHelp);
        Button butRun = (Button) findViewById(R.id.butRun);

        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);

        cBoxOneKl = (CheckBox) findViewById(R.id.cBoxOneKl);
        butOneKl = (Button) findViewById(R.id.butOneKl);

        cBoxKol = (CheckBox) findViewById(R.id.cBoxKol);
        cBoxPack = (CheckBox) findViewById(R.id.cBoxPack);
        cBoxZSum = (CheckBox) findViewById(R.id.cBoxZSum);
        cBoxPSum = (CheckBox) findViewById(R.id.cBoxPSum);
        cBoxDelta = (CheckBox) findViewById(R.id.cBoxDelta);

        selName = (TextView) findViewById(R.id.editSelName);

        cBoxOneStore = (CheckBox) findViewById(R.id.cBoxOneStore);
        butOneStore = (Button) findViewById(R.id.butOneStore);

        cBoxOneKl.setOnClickListener(listChBoxOneKl);
        butOneKl.setOnClickListener(listOneKl);

        cBoxOneStore.setOnClickListener(listChBoxOneStore);
        butOneStore.setOnClickListener(listOneStore);

        // Sets the start date to 1 January of the current year at 00:00:00.000. The time fields
        // must be zeroed because Calendar.getInstance starts from the current moment.
        beginDat.set(Calendar.DATE,1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        beginDat.set(Calendar.MONTH, Calendar.JANUARY);

        // Sets the end date to the first day of the next month at midnight. The add carries into
        // the year, so a December date becomes 1 January of the following year.
        endDat.set(Calendar.DATE,1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        endDat.add(Calendar.MONTH, 1);

        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the client button each time the activity resumes, showing either the prompt
        // label or the chosen name. The store button is not refreshed here; only its checkbox
        // listener and onActivityResult set its text.
        if (codeOneKl == 0) {
            butOneKl.setText(getString(R.string.stLab44));
        } else {
            butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
        }

    }

    /**
     * The dialog opens on the current start date. onDateSet changes only the year, month and day,
     * so the midnight time from onCreate is kept. DatePicker and Calendar both count months from
     * 0, so the month is passed through unchanged.
     */
    private void showBeginDD() {
        final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker datePicker, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                beginDat.set(Calendar.YEAR, selectedYear);
                beginDat.set(Calendar.MONTH, selectedMonth);
                beginDat.set(Calendar.DAY_OF_MONTH, selectedDay);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        DatePickerDialog dd = new DatePickerDialog(this, datePickerListener,
                beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DAY_OF_MONTH));
        dd.setTitle(getString(R.string.stLab11));
        dd.show();
    }

    private final View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v) {
            showBeginDD();
        }
    };

    /**
     * Works like showBeginDD, but for endDat and its button.
     */
    private void showEndDD() {
        final DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker datePicker, int selectedYear,
                                  int selectedMonth, int selectedDay) {
                endDat.set(Calendar.YEAR, selectedYear);
                endDat.set(Calendar.MONTH, selectedMonth);
                endDat.set(Calendar.DAY_OF_MONTH, selectedDay);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        DatePickerDialog dd = new DatePickerDialog(this, datePickerListener,
                endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));
        dd.setTitle(getString(R.string.stLab12));
        dd.show();
    }

    private final View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v) {
            showEndDD();
        }
    };

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens the help screen with topic 101. Its result is not handled beyond the request
            // code.
            Intent lin = new Intent().setClass(getApplicationContext(),HelpInfo.class);
            lin.putExtra("codeHelp",101);
            startActivityForResult(lin,REQUEST_CODE_HELP);       // ждем результата  codeHelp
        }
    };
    /**
     * Clears respSt so that no earlier response can be reused, then queues a POST on the
     * app-wide queue. The success callback calls runRepHTML; on error no report opens and a
     * message says that the server could not be reached.
     */
    private void runRep() {

        respSt = "";
        final StringRequest stringRequest =new StringRequest( Request.Method.POST,
                "https://reports.example/rep-nkl-st-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        respSt = response;
                        runRepHTML();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        respSt = "";
                        Toast.makeText(RepSaleSt.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params= new HashMap<String, String>();
                params.put("dat_begin", dbDF.format(beginDat.getTime()));
                params.put("dat_end", dbDF.format(endDat.getTime()));
                params.put("find", selName.getText().toString().trim().toUpperCase());
                params.put("code_kl", codeOneKl.toString());
                if (cBoxOneStore.isChecked()) {
                    params.put("code_store", codeStore.toString());
                } else {
                    params.put("code_store", "-1");
                }
                params.put("login", ComMod.user_login);
                params.put("token",ComMod.user_password);

                return params;
            }
        };

        RequestQueue mRequestQueue = ComMod.getQueue(RepSaleSt.this);
        mRequestQueue.add(stringRequest);
    }

    private final View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick(View v) {
            runRep();
        }
    };
    /**
     * Opens the client list with accountType 1 and flagAll false. The chosen client returns
     * through onActivityResult under REQUEST_CODE_SEL_KL.
     */
    private final View.OnClickListener listOneKl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent lin = new Intent().setClass(RepSaleSt.this, Klients.class);
            lin.putExtra("accountType",1);
            lin.putExtra("flagAll", false);
            startActivityForResult(lin,REQUEST_CODE_SEL_KL);
        }
    };
    /**
     * Checking the box shows the client button with its label. Unchecking hides it and resets the
     * code and name, so later requests send code_kl 0 and the report drops the client line.
     */
    private final View.OnClickListener listChBoxOneKl = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (cBoxOneKl.isChecked()) {
                butOneKl.setVisibility(View.VISIBLE);
                if (codeOneKl == 0) {
                    butOneKl.setText(getString(R.string.stLab44));
                } else {
                    butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
                }

            } else {
                butOneKl.setVisibility(View.GONE);
                codeOneKl = 0L;
                nameOneKl  = "";
            }
        }
    };

    /**
     * Mirrors the client checkbox for the store filter. After unchecking, the request sends
     * code_store -1 because the box state is what decides it.
     */
    private final View.OnClickListener listChBoxOneStore = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            if (cBoxOneStore.isChecked()) {
                butOneStore.setVisibility(View.VISIBLE);
                if (codeStore == 0) {
                    butOneStore.setText(getString(R.string.stLabRep74));
                } else {
                    butOneStore.setText(getString(R.string.stLab52) + ": " + nameStore );
                }
            } else {
                butOneStore.setVisibility(View.GONE);
                codeStore = 0L;
                nameStore  = "";
            }
        }
    };

    /**
     * Opens the store list. The result arrives under REQUEST_CODE_SEL_STORE and uses the same
     * extra keys as the client list.
     */
    private final View.OnClickListener listOneStore = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent lin = new Intent().setClass(RepSaleSt.this, Stores.class);
            lin.putExtra("accountType",1);
            lin.putExtra("flagAll", false);
            startActivityForResult(lin,REQUEST_CODE_SEL_STORE);
        }
    };

    /**
     * Writes the report to a fixed file name in the reports directory, replacing the previous
     * run's output each time.
     */
    private void runRepHTML() {

        final String fname =  ComMod.getDirReports() + "/salest.html";

        try (FileWriter fw =new FileWriter(fname)) {
            fw.write("<!DOCTYPE html>");
            fw.write("<html>");
            fw.write("<head>");
            fw.write("<meta charset=\"utf-8\">");
            fw.write("</head>");

            fw.write("<body>");
            fw.write("<table border=\"1\" width=\"95%\" >");

            // The title paragraph is written inside the table before thead. The client line
            // appears only for a nonzero code. The store line appears whenever the store box is
            // checked, even if no name was picked.
            fw.write("<p>" + getString(R.string.stLabRep27_1) + "<br/>");
            if ( codeOneKl != 0) {
                fw.write(getString(R.string.stLab27) + ": " + TextUtils.htmlEncode(String.valueOf(nameOneKl)) + "<br/>");
            }
            if (cBoxOneStore.isChecked()) {
                fw.write(getString(R.string.stLab52) + ": " + TextUtils.htmlEncode(String.valueOf(nameStore)) + "<br/>");
            }

            fw.write(getString(R.string.stLabRep02) + " "
                    + localDF.format(beginDat.getTime()) + " "
                    + getString(R.string.stLabRep03) + " "
                    + localDF.format(endDat.getTime()) + "</p>");


            // The name column is always present. Each optional column is written only when its
            // checkbox is checked, and the data rows and the totals row test the same boxes in the
            // same order, so the cells stay under the right headers. Checkbox states are read now,
            // not when Run was pressed.
            fw.write("<thead>");
            fw.write("<tr>");
            fw.write("<td>" + getString(R.string.stLabRep28) + "</td>");
            if (cBoxKol.isChecked()) fw.write("<td>" + getString(R.string.stLabRep13) + "</td>");
            if (cBoxPack.isChecked()) fw.write("<td>" + getString(R.string.stLabRep14) + "</td>");
            if (cBoxZSum.isChecked()) fw.write("<td>" + getString(R.string.stLabRep24) + "</td>");
            if (cBoxPSum.isChecked()) fw.write("<td>" + getString(R.string.stLabRep25) + "</td>");
            if (cBoxDelta.isChecked()) fw.write("<td>" + getString(R.string.stLabRep26) + "</td>");
            fw.write("</tr>");
            fw.write("</thead>");

            String fName = "";
            Double fKol=0D, fPack=0D, fZSum=0D, fPSum=0D;
            Double allKol=0D, allPack=0D, allZSum=0D, allPSum=0D;

            // The response is parsed only when it is non-empty, so an empty answer yields no data
            // rows.
            if (!respSt.equalsIgnoreCase("")) {
                final List<StRec> sts = StRec.getListFromJSON(respSt);
                for (StRec s : sts) {
                    fName = s.name;
                    fKol = s.kol;
                    fPack = s.pack;
                    fZSum = s.zsum;
                    fPSum = s.rsum;
                    // A pack size of 0 is treated as 1 to avoid dividing by zero. For example, kol
                    // 24 with pack 6 gives 4 packs, while kol 24 with pack 0 gives 24.
                    if (fPack.equals(0D)) {
                        fPack = 1D;
                    }

                    // Totals are added up whether or not their columns are shown. allPack is the
                    // sum of each row's packs, not allKol divided by one pack size. For rows (kol
                    // 24, pack 6) and (kol 10, pack 0), allPack is 4 + 10 = 14.
                    allKol = allKol + fKol;
                    allPack = allPack + (fKol / fPack);
                    allPSum = allPSum + fPSum;
                    allZSum = allZSum + fZSum;

                    fw.write("<tr align=\"right\">");
                    // Names are HTML-encoded so that characters like < or & in the data do not
                    // break the markup. The numbers use the shared ComMod count and sum formats.
                    fw.write("<td align=\"left\">" + TextUtils.htmlEncode(String.valueOf(fName)) + "</td>");
                    if (cBoxKol.isChecked()) {
                        fw.write("<td width=\"10%\">" + ComMod.fCount.format(fKol) + "</td>");
                    }
                    if (cBoxPack.isChecked()) {
                        fw.write("<td width=\"10%\">" + ComMod.fCount.format(fKol / fPack) + "</td>");
                    }
                    if (cBoxZSum.isChecked()) {
                        fw.write("<td width=\"10%\">" + ComMod.fSum.format(fZSum) + "</td>");
                    }
                    if (cBoxPSum.isChecked()) {
                        fw.write("<td width=\"10%\">" + ComMod.fSum.format(fPSum) + "</td>");
                    }
                    if (cBoxDelta.isChecked()) {
                        // The delta column is retail sum minus zsum. For example, rsum 150 and
                        // zsum 120 give 30.
                        fw.write("<td width=\"10%\">" + ComMod.fSum.format(fPSum - fZSum) + "</td>");
                    }
                    fw.write("</tr>");
                }
            }
            // The totals row is always written, so an empty result still shows zeros under each
            // selected column.
            fw.write("<tr align=\"right\">");
            fw.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            if (cBoxKol.isChecked()) {
                fw.write("<td width=\"10%\">" + ComMod.fCount.format(allKol) + "</td>");
            }
            if (cBoxPack.isChecked()) {
                fw.write("<td width=\"10%\">" + ComMod.fCount.format(allPack) + "</td>");
            }
            if (cBoxZSum.isChecked()) {
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(allZSum) + "</td>");
            }
            if (cBoxPSum.isChecked()) {
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(allPSum) + "</td>");
            }
            if (cBoxDelta.isChecked()) {
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(allPSum - allZSum) + "</td>");
            }
            fw.write("</tr>");

            fw.write("</table>");

            fw.write("</body>");
            fw.write("</html>");
            // The file is flushed and closed before HtmlRep is started, so the viewer reads the
            // complete document.
            fw.flush();
            fw.close();

            // The viewer gets the file path and a display title through the extras repFile and
            // repFileUserName.
            Intent lin = new Intent().setClass(RepSaleSt.this,HtmlRep.class);
            lin.putExtra("repFile",fname);
            lin.putExtra("repFileUserName",getString(R.string.stLabRep27));

            startActivityForResult(lin,REQUEST_CODE_HTML);       // ждем результата

        } catch (IOException e) {
            Toast.makeText(RepSaleSt.this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Only RESULT_OK results from the two selection screens change state. Both return the chosen
     * code under selKlCode, defaulting to 0, and the name under selKlName. The store branch
     * returns early. Non-OK results go to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // смотрим какой код вернулся
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SEL_STORE) {
                codeStore = data.getLongExtra("selKlCode", 0);
                nameStore = data.getStringExtra("selKlName");
                butOneStore.setText(getString(R.string.stLab52) + ": " + nameStore);
                return;
            }
            if (requestCode == REQUEST_CODE_SEL_KL) {
                codeOneKl = data.getLongExtra("selKlCode", 0);
                nameOneKl = data.getStringExtra("selKlName");
                butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }
}
