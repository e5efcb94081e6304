/*
 * Sales over time, built like RepPrhDynam. Collects the parameters of a per-period report, posts
 * them to the server and renders the JSON answer as an HTML table of quantities, sales sums and,
 * with the cost box ticked, cost sums and margin, with a totals row. onCreate sets default dates
 * and wires the buttons. The client and store pickers are separate screens whose choices come back
 * through onActivityResult into the code and name fields. runRep sends the request; its success
 * callback stores the body in respSt and calls runRepHTML, which writes the file and opens it in
 * HtmlRep, and its error callback says that the server could not be reached. The date, detail and
 * selection fields are shared by the dialogs, the request parameters and the HTML writer.
 */
package ru.dorvevio.mwcloud;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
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

import ru.dorvevio.mwcloud.rec.DynamRec;

public final class RepSaleDynam extends AppCompatActivity {

    /**
     * Medium locale date format used on the date buttons, in the report header and for daily row
     * labels.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Month and year label for rows when monthly detail is chosen.
     */
    private final SimpleDateFormat svDFM = new SimpleDateFormat("MMM yyyy");
    /**
     * Day and month format used for both ends of a weekly row label.
     */
    private final SimpleDateFormat svDFW = new SimpleDateFormat("dd MMM");
    /**
     * Year-month-day format for the dates sent in the POST parameters.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    private Button butBeginDat, butEndDat, butOneKl, butOneStore;
    private CheckBox cBoxKol, cBoxZSum, cBoxOneKl, cBoxOneStore;
    private Spinner spinCodeDetal;
    /**
     * Start of the report range. onCreate moves it to midnight on the first of January of the
     * current year, and the date dialog only changes year, month and day, so the time stays at
     * midnight.
     */
    private final Calendar beginDat = Calendar.getInstance();
    /**
     * End of the report range. It defaults to the first day of the month after the current one, so
     * if today falls in March the range runs from 1 January to 1 April.
     */
    private final Calendar endDat = Calendar.getInstance();
    /**
     * Spinner position read at run time: 1 selects monthly rows, 2 weekly rows, and any other
     * value daily rows, both in the request and in runRepHTML.
     */
    private Integer codeDetal = 0;
    /**
     * Raw response body handed from the success callback to runRepHTML. An empty string means the
     * request returned nothing, and the report then holds only a zero totals row.
     */
    private String respSt = "";

    /**
     * Zero means no single client is chosen. The value is sent as code_kl in every request, and a
     * non-zero value adds the client line to the report header.
     */
    private Long codeOneKl = 0L;
    private String nameOneKl = "";
    /**
     * Store chosen in the picker. It is only sent when the store box is ticked; otherwise the
     * request carries -1.
     */
    private Long codeStore = 0L;
    private String nameStore = "";

    final int REQUEST_CODE_HELP = 20; // Код по умолчанию нового окна (справки)
    final int REQUEST_CODE_HTML = 30; // Код по умолчанию нового окна (отчет в виде HTML)
    final int REQUEST_CODE_SEL_KL = 50; // Код по умолчанию нового окна (выбор одного клиента)
    final int REQUEST_CODE_SEL_STORE = 70; // Код по умолчанию нового окна (выбор одного склада)

    @SuppressLint("SetTextI18n")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_prh_dynam);

        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        ImageButton butHelp = findViewById(R.id.butHelp);
        Button butRun = findViewById(R.id.butRun);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);

        cBoxOneKl = findViewById(R.id.cBoxOneKl);
        butOneKl = findViewById(R.id.butOneKl);
        cBoxKol = findViewById(R.id.cBoxKol);
        cBoxZSum = findViewById(R.id.cBoxZSum);
        cBoxOneStore = findViewById(R.id.cBoxOneStore);
        butOneStore = findViewById(R.id.butOneStore);

        cBoxOneKl.setOnClickListener(listChBoxOneKl);
        butOneKl.setOnClickListener(listOneKl);
        cBoxOneStore.setOnClickListener(listChBoxOneStore);
        butOneStore.setOnClickListener(listOneStore);

        // выставляем даты по умолчанию
        beginDat.set(Calendar.DATE, 1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        // Moving to January after setting day 1 gives the first day of the current year.
        beginDat.set(Calendar.MONTH, Calendar.JANUARY);

        endDat.set(Calendar.DATE, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        // Day 1 is set before adding a month, so the end is always the first of the next month,
        // rolling into the next year from December.
        endDat.add(Calendar.MONTH, 1);

        // The buttons only show the dates in locale format; the calendars keep the values the
        // request uses.
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));

        spinCodeDetal = findViewById(R.id.spinCodeDetal);
        // Spinner items come from the codeDetal array, and their order decides which position maps
        // to daily, weekly or monthly detail.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.codeDetal, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinCodeDetal.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes the client button caption on return to the screen: it shows the prompt while
        // no client is chosen and the chosen name otherwise.
        if (codeOneKl==0L)
            butOneKl.setText(getString(R.string.stLab44));
        else
            butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);

    }

    // Выбор начальной даты
    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
            // The picker gives the month zero-based, matching Calendar.MONTH, so it is stored
            // unchanged.
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                beginDat.set(Calendar.YEAR, y);
                beginDat.set(Calendar.MONTH, m);
                beginDat.set(Calendar.DATE, d);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        // The dialog opens on the currently stored start date.
        DatePickerDialog dateDialog = new DatePickerDialog(this, onDateSet,
                beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DATE));
        dateDialog.setTitle(getString(R.string.stLab11));
        dateDialog.show();
    }

    // Выбор конечной даты
    private void showEndDD() {
        DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int y, int m, int d) {
                endDat.set(Calendar.YEAR, y);
                endDat.set(Calendar.MONTH, m);
                endDat.set(Calendar.DATE, d);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        DatePickerDialog dateDialog = new DatePickerDialog(this, onDateSet,
                endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DATE));
        dateDialog.setTitle(getString(R.string.stLab12));
        dateDialog.show();
    }

    private View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View view) {
            showBeginDD();
        }
    };

    private View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View view) {
            showEndDD();
        }
    };

    private View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View view) {
            // открываем Справку
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 102);
            // onActivityResult only compares the request code for the picker screens, so returning
            // from help needs no handling.
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick(View view) {
            runRep();
        }
    };

    private View.OnClickListener listOneKl = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent =
                    new Intent().setClass(RepSaleDynam.this, Klients.class);
            // The client picker opens with accountType 1 and flagAll false, and the chosen code
            // and name come back as selKlCode and selKlName.
            intent.putExtra("accountType", 1);
            intent.putExtra("flagAll", false);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    private View.OnClickListener listChBoxOneKl = new View.OnClickListener() {
        @SuppressLint("SetTextI18n")
        public void onClick(View view) {
            // Ticking shows the picker button with either the prompt or the remembered name.
            // Unticking hides it and forgets the client, so code_kl goes back to 0.
            if (cBoxOneKl.isChecked()) {
                butOneKl.setVisibility(View.VISIBLE);
                if (codeOneKl == 0L)
                    butOneKl.setText(getString(R.string.stLab44));
                else
                    butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
            } else {
                butOneKl.setVisibility(View.GONE);
                codeOneKl = 0L;
                nameOneKl = "";
            }
        }
    };

    private View.OnClickListener listChBoxOneStore = new View.OnClickListener() {
        @SuppressLint("SetTextI18n")
        public void onClick(View view) {
            // Same pattern for the store: unticking resets codeStore to 0 and clears the name, and
            // runRep then sends -1 instead.
            if (cBoxOneStore.isChecked()) {
                butOneStore.setVisibility(View.VISIBLE);
                if (codeStore == 0L)
                    butOneStore.setText(getString(R.string.stLabRep74));
                else
                    butOneStore.setText(getString(R.string.stLab52) + ": " + nameStore);
            } else {
                butOneStore.setVisibility(View.GONE);
                codeStore = 0L;
                nameStore = "";
            }
        }
    };

    private View.OnClickListener listOneStore = new View.OnClickListener() {
        public void onClick(View view) {
            Intent intent =
                    new Intent().setClass(RepSaleDynam.this, Stores.class);
            // The store picker takes the same extras as the client picker, and its result is read
            // back under the same selKlCode and selKlName keys.
            intent.putExtra("accountType", 1);
            intent.putExtra("flagAll", false);
            startActivityForResult(intent, REQUEST_CODE_SEL_STORE);
        }
    };

    // Сам запуск отчета
    private void runRep() {
        // Режим детализации
        codeDetal = spinCodeDetal.getSelectedItemPosition();

        // начинаем создавать запрос
        respSt = "";
        // Because respSt was cleared first, an answer from an earlier run cannot reach the new
        // report. Volley delivers responses on the main thread, so the listeners may touch the
        // views and start the next screen.
        StringRequest request = new StringRequest(Request.Method.POST,
                "https://reports.example/rep-nkl-dynam-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success path: the body is kept and the HTML report is built from it.
                        respSt = response;
                        runRepHTML();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The failure path builds no report, so a failed request is not shown as a
                        // period without data.
                        respSt = "";
                        Toast.makeText(RepSaleDynam.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                    }
                }) {

            // В этом блоке добавляем данные для пост-запроса
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body after add, so the values
                // are read from the fields at that moment.
                Map<String, String> params = new HashMap<>();

                // Dates go out as year-month-day, so the default range is sent as the first of
                // January and the first of the next month.
                params.put("dat_begin", dbDF.format(beginDat.getTime()));
                params.put("dat_end", dbDF.format(endDat.getTime()));
                params.put("code_detal", codeDetal.toString());

                // The client code goes out whether or not the client box is ticked; unticking has
                // already reset it to 0.
                params.put("code_kl", codeOneKl.toString());
                // -1 marks that no store filter applies. A ticked box with no store chosen still
                // sends 0.
                if (cBoxOneStore.isChecked())
                    params.put("code_store", codeStore.toString());
                else
                    params.put("code_store", "-1");

                // Credentials are taken from the shared ComMod fields on each request.
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }

        };

        // собственно запрос
        ComMod.getQueue(RepSaleDynam.this).add(request);

    }

    @SuppressLint("SetTextI18n")
    private void runRepHTML() {
        // создаем HTML-файл
        String CHARSET = "utf-8";
        // The report always overwrites the same file in the reports directory.
        String repPath = ComMod.getDirReports() + "/saledynam.html";
        // FileWriter uses the platform default encoding, which on Android is UTF-8 and matches
        // the meta charset written below.
        try (FileWriter fw = new FileWriter(repPath)) {

            fw.write("<!DOCTYPE html>");
            fw.write("<html>");
            fw.write("<head>");
            fw.write("<meta charset=\"" + CHARSET+"\">");
            fw.write("</head>");
            fw.write("<body>");
            fw.write("<table border=\"1\" width=\"95%\" " + ">");

            // шапка
            fw.write("<p>" + getString(R.string.stLabRep19_1) + "<br/>");

            // клиент
            if (codeOneKl != 0L)
                fw.write(getString(R.string.stLab27) + ": " + nameOneKl + "<br/>");

            // склад
            if (cBoxOneStore.isChecked())
                fw.write(getString(R.string.stLab52) + ": " + nameStore + "<br/>");

            // детализация
            switch (codeDetal) {
                // The header line naming the detail level uses the same mapping as the rows: 1
                // monthly, 2 weekly, anything else daily.
                case 1:
                    fw.write(getString(R.string.stLabRep20) + "<br/>");
                    break;
                case 2:
                    fw.write(getString(R.string.stLabRep21) + "<br/>");
                    break;
                default:
                    fw.write(getString(R.string.stLabRep22) + "<br/>");
                    break;
            }

            // полезные даты временного интервала
            fw.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime())
                    + " " + getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime()) + "</p>");

            fw.write("<thead>");
            fw.write("<tr>");
            // The period column is always present. The quantity and sum columns follow the check
            // boxes, and the data and totals rows test the same boxes, so their cells stay aligned
            // with the header.
            fw.write("<td>" + getString(R.string.stLabRep23) + "</td>"); // "Период"
            if (cBoxKol.isChecked())
                fw.write("<td>" + getString(R.string.stLabRep13) + "</td>"); // Количество
            if (cBoxZSum.isChecked())
                fw.write("<td>" + getString(R.string.stLabRep24) + "</td>"); // Сумма
            fw.write("<td>" + getString(R.string.stLabRep25) + "</td>"); // Сумма продаж
            // The margin column goes with the cost column.
            if (cBoxZSum.isChecked())
                fw.write("<td>" + getString(R.string.stLabRep26) + "</td>"); // Доход
            fw.write("</tr>");
            fw.write("</thead>");

            String datName;
            Double kol, zSum, rSum;
            // Totals start at zero, so an empty response still produces a totals row of zeros.
            Double itogKol = 0D, itogZSum = 0D, itogRSum = 0D;
            // при пустом ответе выводим только итоги
            if (!respSt.equalsIgnoreCase("")) {
                // заполняем этот массив
                List<DynamRec> postavka = DynamRec.getListFromJSON(respSt);

                // Each record becomes one row, and the totals grow whether or not its columns are
                // shown.
                for (DynamRec p : postavka) {
                    // заносим в строку с учетом разных детализаций
                    Calendar curDat = ComMod.parseDat(p.docdate);
                    // Monthly rows use docdate as month and year. Weekly rows join min_docdate and
                    // max_docdate with a dash, such as 03 Mar-09 Mar. Daily rows use docdate in
                    // locale format.
                    switch (codeDetal) {
                        case 1: // по месяцам
                            datName = svDFM.format(curDat.getTime());
                            break;
                        case 2: // по неделям
                            Calendar minDocDate = ComMod.parseDat(p.min_docdate);
                            Calendar maxDocDate = ComMod.parseDat(p.max_docdate);
                            datName = svDFW.format(minDocDate.getTime()) + "-" + svDFW.format(maxDocDate.getTime());
                            break;
                        default: // по дням
                            datName = localDF.format(curDat.getTime());
                            break;
                    }

                    // Each value is added to its running total before the row is written, so the
                    // totals row equals the sum of all rows; for example, quantities 2.0 and 3.5
                    // give 5.5.
                    kol = p.kol;
                    zSum = p.zsum;
                    rSum = p.rsum;
                    itogKol += kol;
                    itogZSum += zSum;
                    itogRSum += rSum;
                    fw.write("<tr align=\"right\">");
                    // период
                    fw.write("<td align=\"left\">" + datName + "</td>");
                    // количество
                    if (cBoxKol.isChecked())
                        fw.write("<td width=\"10%\">" + ComMod.fCount.format(kol) + "</td>");
                    // сумма
                    if (cBoxZSum.isChecked())
                        fw.write("<td width=\"10%\">" + ComMod.fSum.format(zSum) + "</td>");
                    // сумма продаж
                    fw.write("<td width=\"10%\">" + ComMod.fSum.format(rSum) + "</td>");
                    // доход: rsum - zsum, as in RepSaleSt
                    if (cBoxZSum.isChecked())
                        fw.write("<td width=\"10%\">" + ComMod.fSum.format(rSum - zSum) + "</td>");
                    fw.write("</tr>");
                }
            }
            // The totals row is written after the loop in every case, using the same column checks
            // as the header.
            fw.write("<tr align=\"right\">");
            fw.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>"); // Итого
            if (cBoxKol.isChecked())
                fw.write("<td width=\"10%\">" + ComMod.fCount.format(itogKol) + "</td>");
            if (cBoxZSum.isChecked())
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(itogZSum) + "</td>");
            fw.write("<td width=\"10%\">" + ComMod.fSum.format(itogRSum) + "</td>");
            if (cBoxZSum.isChecked())
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(itogRSum - itogZSum) + "</td>");
            fw.write("</tr>");

            fw.write("</table>");
            fw.write("</body>");
            fw.write("</html>");

            // Flushing and closing before HtmlRep starts means the viewer reads the complete file.
            fw.flush();
            fw.close();

        } catch (IOException e) {
            // В случае неудачи создания файла выходим
            Toast.makeText(RepSaleDynam.this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
            return;
        }

        // Выводим результат на экран
        Intent intent = new Intent().setClass(this, HtmlRep.class);
        // The viewer receives the file path and a display name for the report; if writing failed,
        // the method has already returned and no viewer opens.
        intent.putExtra("repFile", repPath);
        intent.putExtra("repFileUserName", getString(R.string.stLabRep19));
        startActivityForResult(intent, REQUEST_CODE_HTML);
    }

    // Обработка ответов от дочерних окон
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Если результат RESULT_OK, обрабатываем выбор
        if (resultCode == RESULT_OK) {
            // возврат - Выбор клиента? - обрабатываем
            if (requestCode == REQUEST_CODE_SEL_KL) {
                // The client code defaults to 0 if the extra is missing, which the rest of the
                // class reads as no client chosen.
                codeOneKl = data.getLongExtra("selKlCode", 0L);
                nameOneKl = data.getStringExtra("selKlName");
                butOneKl.setText(getString(R.string.stLab27) + ": " + nameOneKl);
                return;
            }
            // возврат - Выбор склада? - обрабатываем
            if (requestCode == REQUEST_CODE_SEL_STORE) {
                // The store result is read from the same keys the client picker uses.
                codeStore = data.getLongExtra("selKlCode", 0L);
                nameStore = data.getStringExtra("selKlName");
                butOneStore.setText(getString(R.string.stLab52) + ": " + nameStore);
                return;
            }
        } else {
            // Only non-OK results go to the superclass; an OK result with any other request code
            // is ignored.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
