/*
 * Builds a client debt report up to a chosen date. runRep sends four POST requests, one each for
 * outgoing documents, incoming documents, cash receipts and cash payments, each carrying the date,
 * login and token. Every reply or error stores its body, raises a flag and calls runRepNext, which
 * acts only once all four flags are set. runRepNext merges each client's balance across the lists
 * in repMap and re-keys the totals by name in repMapSort. It then calls one of two HTML writers,
 * chosen by the spinner, which saves the page to the reports directory and opens it in HtmlRep.
 */
package ru.dorvevio.mwcloud;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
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
import java.util.TreeMap;

import ru.dorvevio.mwcloud.rec.DolgRec;

public final class RepDolg extends AppCompatActivity {//Активити отчета по долгам

    /**
     * Used for dates shown to the user, both on the button and in the report header.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(SimpleDateFormat.MEDIUM);
    /**
     * Date format sent to the server. Every request sends endDat in this form, for example
     * four-digit year, two-digit month and day.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    private Button butEndDat;
    private Spinner spinIndGroup;

    /**
     * End date of the report. It starts at midnight of the next day. Later only its year, month
     * and day change, so the time part stays zero.
     */
    private final Calendar endDat = Calendar.getInstance();

    /**
     * One-based report type. Value 1 selects the detailed writer and any other value the summary
     * writer. It also indexes arrayIndType after subtracting 1 and is compared with each client's
     * group.
     */
    private Integer indGroup = 1;

    /**
     * Raw JSON bodies of the four replies. An empty string means the request has not answered
     * yet, and that list is then skipped during merging; null means it failed.
     */
    private String respStPrh = "";
    private String respStNkl = "";
    private String respStMoneyI = "";
    private String respStMoneyP = "";

    /**
     * Completion flags for the four requests; runRepNext proceeds only when all are true. Volley
     * delivers callbacks on the main thread, so these flags are set one at a time.
     */
    private Boolean flagPrh = false;
    private Boolean flagNkl = false;
    private Boolean flagMoneyI = false;
    private Boolean flagMoneyP = false;

    /**
     * Running balance per client id while the four lists are merged.
     */
    private final TreeMap<Integer, RecordDolg> repMap = new TreeMap<>();
    /**
     * The same balances keyed by upper-cased name plus id. This makes the output alphabetical and
     * keeps two clients with the same name as separate rows.
     */
    private final TreeMap<String, RecordDolg> repMapSort = new TreeMap<>();

    /**
     * Request codes for the help and report viewers; onActivityResult does not act on either.
     */
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.rep_dolg);

        butEndDat = findViewById(R.id.butEndDat);
        ImageButton butHelp = findViewById(R.id.butHelp);
        Button butRun = findViewById(R.id.butRun);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);

        //до завтра
        endDat.add(Calendar.DAY_OF_MONTH, 1);

        // The time is cleared so the end point is the very start of the next day. For example,
        // opening the screen at 15:30 on day 10 gives 00:00:00.000 on day 11.
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        butEndDat.setText(localDF.format(endDat.getTime()));

        // Its selected position is read only when the report is built, not when the selection
        // changes.
        spinIndGroup = findViewById(R.id.spinIndGroup);

    }

    private View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }
    };

    //Клик по кнопке Выбор конечной даты
    private void showEndDD() {
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int month,
                                  int dayOfMonth) {
                // Only the date fields change, so the midnight time set in onCreate is kept.
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, month);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };

        // The dialog opens on the current end date.
        DatePickerDialog dpd = new DatePickerDialog(this, myCallBack,
                endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle(getString(R.string.stLab12));
        dpd.show();
    }

    private View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 150);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            runRep();
        }
    };

    //Запустить формирование отчета
    private void runRep() {
        //Получаем список расходных документов
        respStNkl = "";
        // Each block clears its reply and flag before queueing. Without this, a second run would
        // see the previous run's flags already true and could merge stale data.
        flagNkl = false;
        //Создаем запрос
        StringRequest postReq = new StringRequest(Request.Method.POST, "https://cloud-service.example/rep-dolg-nkl-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success and failure both mark this list as done and retry the merge. On
                        // failure the body is null, so a message appears instead of the report.
                        respStNkl = response;
                        flagNkl = true;
                        runRepNext();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        respStNkl = null;
                        flagNkl = true;
                        runRepNext();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley builds these parameters when it sends the request, so they reflect endDat
                // at that moment. The token field carries ComMod.user_password.
                Map<String, String> params = new HashMap<>();
                params.put("dat", dbDF.format(endDat.getTime()));
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);

                return params;
            }
        };
        //Добавляем запрос в очередь
        RequestQueue queue = ComMod.getQueue(this);
        // All four requests share the app-wide queue, run in parallel and may answer in any
        // order.
        queue.add(postReq);

        //Получаем список приходных документов
        respStPrh = "";
        flagPrh = false;
        //Создаем запрос
        StringRequest postReqPr = new StringRequest(Request.Method.POST, "https://cloud-service.example/rep-dolg-prh-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        respStPrh = response;
                        flagPrh = true;
                        runRepNext();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        respStPrh = null;
                        flagPrh = true;
                        runRepNext();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("dat", dbDF.format(endDat.getTime()));
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);

                return params;
            }
        };
        //Добавляем запрос в очередь
        RequestQueue queuePr = ComMod.getQueue(this);
        queuePr.add(postReqPr);

        //Получаем список приходных кассовых документов
        respStMoneyI = "";
        flagMoneyI = false;
        //Создаем запрос
        StringRequest postReqMoneyI = new StringRequest(Request.Method.POST, "https://cloud-service.example/rep-dolg-moneyi-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        respStMoneyI = response;
                        flagMoneyI = true;
                        runRepNext();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        respStMoneyI = null;
                        flagMoneyI = true;
                        runRepNext();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("dat", dbDF.format(endDat.getTime()));
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);

                return params;
            }
        };
        //Добавляем запрос в очередь
        RequestQueue queueMoneyI = ComMod.getQueue(this);
        queueMoneyI.add(postReqMoneyI);

        //Получаем список расходных кассовых документов
        respStMoneyP = "";
        flagMoneyP = false;
        //Создаем запрос
        StringRequest postReqMoneyP = new StringRequest(Request.Method.POST, "https://cloud-service.example/rep-dolg-moneyp-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        respStMoneyP = response;
                        flagMoneyP = true;
                        runRepNext();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        respStMoneyP = null;
                        flagMoneyP = true;
                        runRepNext();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("dat", dbDF.format(endDat.getTime()));
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);

                return params;
            }
        };
        //Добавляем запрос в очередь
        RequestQueue queueMoneyP = ComMod.getQueue(this);
        queueMoneyP.add(postReqMoneyP);
    }

    //Дальнейшие действия по формированию отчета
    private void runRepNext() {
        // Does nothing until the last of the four callbacks arrives; that callback is the one that
        // builds the report. Spinner position 0 maps to type 1, position 1 to type 2.
        if (flagNkl && flagPrh && flagMoneyI && flagMoneyP) {
            if (respStNkl == null || respStPrh == null || respStMoneyI == null || respStMoneyP == null) {
                Toast.makeText(RepDolg.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                return;
            }
            //Устанавливаем вид отчета
            indGroup = spinIndGroup.getSelectedItemPosition() + 1;
            repMap.clear();
            repMapSort.clear();
            //Обрабатываем список-расход
            if (!respStNkl.equalsIgnoreCase("")) {
                // Signs: outgoing documents and cash payments add to a client's balance, while
                // incoming documents and cash receipts subtract. For example, outgoing 1000,
                // incoming 200 and a cash receipt of 300 give 1000 - 200 - 300 = 500.
                List<DolgRec> dList = DolgRec.getListFromJSON(respStNkl);
                for (DolgRec rec : dList) {
                    // The first row for a client creates the record, taking the name and group
                    // from that row; later rows only adjust the sum.
                    if (repMap.containsKey(rec.idKlient)) {
                        RecordDolg rl = repMap.get(rec.idKlient);
                        rl.sumDolg = rl.sumDolg + rec.docSum;
                    } else {
                        RecordDolg rl = new RecordDolg(rec, rec.docSum);
                        repMap.put(rec.idKlient, rl);
                    }
                }
            }
            //Обрабатываем список-приход
            if (!respStPrh.equalsIgnoreCase("")) {
                // An empty reply skips this whole list, so the client balances are built from the
                // remaining lists only.
                List<DolgRec> dList = DolgRec.getListFromJSON(respStPrh);
                for (DolgRec rec : dList) {
                    if (repMap.containsKey(rec.idKlient)) {
                        RecordDolg rl = repMap.get(rec.idKlient);
                        rl.sumDolg = rl.sumDolg - rec.docSum;
                    } else {
                        // A client first seen here starts negative; for example, an incoming
                        // document of 200 gives -200.
                        RecordDolg rl = new RecordDolg(rec, -rec.docSum);
                        repMap.put(rec.idKlient, rl);
                    }
                }
            }
            //Обрабатываем список-money-i
            if (!respStMoneyI.equalsIgnoreCase("")) {
                // Cash receipts reduce the balance the same way as incoming documents.
                List<DolgRec> dList = DolgRec.getListFromJSON(respStMoneyI);
                for (DolgRec rec : dList) {
                    if (repMap.containsKey(rec.idKlient)) {
                        RecordDolg rl = repMap.get(rec.idKlient);
                        rl.sumDolg = rl.sumDolg - rec.docSum;
                    } else {
                        RecordDolg rl = new RecordDolg(rec, -rec.docSum);
                        repMap.put(rec.idKlient, rl);
                    }
                }
            }
            //Обрабатываем список-money-p
            if (!respStMoneyP.equalsIgnoreCase("")) {
                // Cash payments raise the balance the same way as outgoing documents.
                List<DolgRec> dList = DolgRec.getListFromJSON(respStMoneyP);
                for (DolgRec rec : dList) {
                    if (repMap.containsKey(rec.idKlient)) {
                        RecordDolg rl = repMap.get(rec.idKlient);
                        rl.sumDolg = rl.sumDolg + rec.docSum;
                    } else {
                        RecordDolg rl = new RecordDolg(rec, rec.docSum);
                        repMap.put(rec.idKlient, rl);
                    }
                }
            }
            //Сортируем список
            for (Map.Entry<Integer, RecordDolg> entry : repMap.entrySet()) {
                // Copies go into repMapSort, so the sorted map shares no record objects with
                // repMap.
                RecordDolg rl = entry.getValue();
                // For example, a client named "Alpha" with id 7 gets the key "ALPHA[(7)]". The
                // upper-casing makes the sort ignore letter case, and the id keeps same-named
                // clients apart.
                repMapSort.put(rl.nameKlient.toUpperCase() + "[(" + rl.code.toString() + ")]", new RecordDolg(rl));
            }
            //Формируем HTML -  Просмотр отчета
            if (indGroup == 1) {
                // The chosen writer reads repMapSort, so it must run before the maps are cleared
                // below.
                runRepHTML_1();
            } else {
                runRepHTML_2();
            }
            // Both maps are emptied after writing, so nothing carries over to the next run.
            repMap.clear();
            repMapSort.clear();
        }
    }

    private void runRepHTML_1() {//Подробный
        //Формируем имя файла отчета
        String tmpNameFile = ComMod.getDirReports() + "/" + "dolg" + ".html";
        // The file name is fixed, so each run overwrites the previous report.
        try (FileWriter wrt = new FileWriter(tmpNameFile)) {
            //Записываем заголовок
            wrt.write("<!DOCTYPE html>");
            wrt.write("<html>");
            wrt.write("<head>" + "<meta charset=\"utf-8\">" + "</head>");
            wrt.write("<body>");
            //Табьлица с заголовком
            wrt.write("<table border=\"1\" width=\"95%\" >");

            wrt.write("<p>" + getString(R.string.stLabRep34_1) + "<br/>");
            // Report type title, taken from arrayIndType at index indGroup - 1.
            wrt.write(getResources().getStringArray(R.array.arrayIndType)[indGroup - 1] + "<br/>");
            wrt.write(getString(R.string.stLabRep04) + " " + localDF.format(endDat.getTime()) + "</p>");

            wrt.write("<thead>");
            wrt.write("<tr>");
            wrt.write("<td>" + getString(R.string.stLabRep37) + "</td>");
            wrt.write("<td>" + getString(R.string.stLabRep38) + "</td>");
            wrt.write("<td>" + getString(R.string.stLabRep39) + "</td>");
            wrt.write("</tr>");
            wrt.write("</thead>");

            //Выводим записи
            Double sum = 0.00;
            // sum is the net total, sumD the total of positive balances, and sumK the total of
            // negative balances as a positive number.
            Double sumD = 0.00;
            Double sumK = 0.00;
            for (Map.Entry<String, RecordDolg> entry : repMapSort.entrySet()) {
                RecordDolg rl = entry.getValue();
                // Clients with a zero balance, or whose group differs from the chosen type, are
                // left out of both rows and totals.
                if (rl.sumDolg.compareTo(0.00) != 0 & rl.group == indGroup) {
                    wrt.write("<tr align=\"right\">");
                    // Client names come from the server, so they are HTML-escaped before being
                    // written.
                    wrt.write("<td align=\"left\">" + TextUtils.htmlEncode(rl.nameKlient) + "</td>");
                    sum = sum + rl.sumDolg;
                    // Positive balances go in the first amount column, negative ones in the second
                    // as absolute values. For example, balances 500 and -200 give sumD 500, sumK
                    // 200 and sum 300.
                    if (rl.sumDolg > 0.00) {
                        sumD = sumD + rl.sumDolg;
                        wrt.write("<td width=\"10%\">" +ComMod.fSum.format(rl.sumDolg) + "</td>");
                        wrt.write("<td width=\"10%\">" + "</td>");
                    } else {
                        sumK = sumK - rl.sumDolg;
                        wrt.write("<td width=\"10%\">" + "</td>");
                        wrt.write("<td width=\"10%\">" + ComMod.fSum.format(-rl.sumDolg) + "</td>");
                    }
                    wrt.write("</tr>");
                }
            }
            wrt.write("<tr align=\"right\">");
            wrt.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "  " + ComMod.fSum.format(sum) + "</td>");
            wrt.write("<td width=\"10%\">" + ComMod.fSum.format(sumD) + "</td>");
            wrt.write("<td width=\"10%\">" + ComMod.fSum.format(sumK) + "</td>");
            wrt.write("</tr>");

            wrt.write("</table>");
            //Записываем конец файла
            wrt.write("</body>");
            wrt.write("</html>");

            // The file is flushed and closed before HtmlRep starts, so the viewer reads the
            // complete page. If writing throws IOException, a message shows and no viewer opens.
            wrt.flush();
            wrt.close();

            //Вывод
            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", tmpNameFile);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep34));
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException e) {
            Toast.makeText(RepDolg.this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Summary variant with one signed amount column and a single net total. For example, balances
     * 500 and -200 are printed as they are, with a total of 300.
     */
    private void runRepHTML_2() {//Итоговый
        //Формируем имя файла отчета
        String tmpNameFile = ComMod.getDirReports() + "/" + "dolg" + ".html";
        try (FileWriter wrt = new FileWriter(tmpNameFile)) {
            //Записываем заголовок
            wrt.write("<!DOCTYPE html>");
            wrt.write("<html>");
            wrt.write("<head>" + "<meta charset=\"utf-8\">" + "</head>");
            wrt.write("<body>");
            //Табьлица с заголовком
            wrt.write("<table border=\"1\" width=\"95%\" >");

            wrt.write("<p>" + getString(R.string.stLabRep34_1) + "<br/>");
            wrt.write(getResources().getStringArray(R.array.arrayIndType)[indGroup - 1] + "<br/>");
            wrt.write(getString(R.string.stLabRep04) + " " + localDF.format(endDat.getTime()) + "</p>");

            wrt.write("<thead>");
            wrt.write("<tr>");
            wrt.write("<td>" + getString(R.string.stLabRep37) + "</td>");
            wrt.write("<td>" + getString(R.string.stLabRep40) + "</td>");
            wrt.write("</tr>");
            wrt.write("</thead>");

            //Выводим записи
            Double sum = 0.00;
            for (Map.Entry<String, RecordDolg> entry : repMapSort.entrySet()) {
                RecordDolg rl = entry.getValue();
                // Uses the same filter as the detailed report: non-zero balance and a group equal
                // to the chosen type.
                if (rl.sumDolg.compareTo(0.00) != 0 & rl.group == indGroup) {
                    sum = sum + rl.sumDolg;
                    wrt.write("<tr align=\"right\">");
                    wrt.write("<td align=\"left\">" + TextUtils.htmlEncode(rl.nameKlient) + "</td>");
                    wrt.write("<td width=\"10%\">" +ComMod.fSum.format(rl.sumDolg) + "</td>");
                    wrt.write("</tr>");
                }
            }
            wrt.write("<tr align=\"right\">");
            wrt.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            wrt.write("<td width=\"10%\">" +ComMod.fSum.format(sum) + "</td>");
            wrt.write("</tr>");


            wrt.write("</table>");
            //Записываем конец файла
            wrt.write("</body>");
            wrt.write("</html>");

            wrt.flush();
            wrt.close();

            //Вывод
            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", tmpNameFile);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep34));
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException e) {
            Toast.makeText(RepDolg.this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }
    }

    //Запись для формирования отчета
    private class RecordDolg {
        /**
         * One client's merged balance with its id, name and group. The group is compared with
         * indGroup to decide whether the client appears.
         */
        public Integer code = 1;
        public Integer group = 1;
        public Double sumDolg = 0.00;
        public String nameKlient = "";

        public RecordDolg(Integer pCode, Double pSumDolg) {
            code = pCode;
            sumDolg = pSumDolg;
            nameKlient = "";
            group = 1;
        }

        /**
         * Copy constructor used when filling repMapSort.
         */
        public RecordDolg(RecordDolg pRec) {
            code = pRec.code;
            sumDolg = pRec.sumDolg;
            nameKlient = pRec.nameKlient;
            group = pRec.group;
        }

        /**
         * Takes the id, name and group from the server row but the sum from the argument. The
         * caller passes the signed amount because the sign depends on which list the row came
         * from.
         */
        public RecordDolg(DolgRec pRec, Double pSumDolg) {
            this.code = pRec.idKlient;
            this.sumDolg = pSumDolg;
            this.nameKlient = pRec.nameKl;
            this.group = pRec.groupKl;
        }
    }

    //После возврата из дочерних активити
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches pass the result to the superclass; nothing here depends on the request or
        // result code.
        if(resultCode == RESULT_OK){
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
