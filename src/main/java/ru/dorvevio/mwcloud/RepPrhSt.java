/*
 * Builds a purchases report for a chosen period, optionally narrowed to one client, one store and
 * a name prefix, with user-chosen columns. Date buttons edit the two calendars. The selection
 * screens return a client or store code through onActivityResult. The run button calls runRep,
 * which posts the current filters to the server. On success, the reply is kept in respSt and
 * runRepHTML turns it into an HTML table file, which is then opened in HtmlRep. Every step reads
 * and writes the same activity fields, so the values sent are whatever the widgets and fields hold
 * when Volley builds the request body.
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

public final class RepPrhSt extends AppCompatActivity {

    /**
     * localDF formats dates for the buttons and the report header in the device locale; dbDF gives
     * the four-digit-year, two-digit-month, two-digit-day text the server receives as dat_begin
     * and dat_end.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    private final Calendar beginDat = Calendar.getInstance();
    private final Calendar endDat = Calendar.getInstance();
    /**
     * Raw reply body of the last request; runRep clears it before posting, the error listener
     * clears it on failure, and runRepHTML parses it only when it is not empty.
     */
    private String respSt = "";
    // Кнопки с датами
    private Button butBeginDat, butEndDat;
    // однин клиент
    private CheckBox cBoxOneKl;
    private Button butOneKl;
    /**
     * Zero means no client is chosen; this value is sent as code_kl on every run, and unchecking
     * cBoxOneKl resets it to zero.
     */
    private Long codeOneKl = 0L;
    private String nameOneKl = "";
    private CheckBox cBoxKol, cBoxPack, cBoxZSum, cBoxZCenAvg;
    private TextView selName;
    // only one store
    private CheckBox cBoxOneStore;
    private Button butOneStore;
    /**
     * Sent only while cBoxOneStore is checked; otherwise the request carries -1 for all stores, so
     * a stale code here has no effect on an unchecked run.
     */
    private Long codeStore = 0L;
    private String nameStore = "";
    /**
     * Request codes that let onActivityResult tell the selection screens apart; results from the
     * help and report screens match neither branch and are ignored.
     */
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;
    final int REQUEST_CODE_SEL_KL = 50;
    final int REQUEST_CODE_SEL_STORE = 70;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_prh_st);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        ImageButton butHelp = findViewById(R.id.butHelp);
        Button butRun = findViewById(R.id.butRun);
        // установим слушателей кнопок
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);
        // однин клиент
        cBoxOneKl = findViewById(R.id.cBoxOneKl);
        butOneKl = findViewById(R.id.butOneKl);
        // данные
        cBoxKol = findViewById(R.id.cBoxKol);
        cBoxPack = findViewById(R.id.cBoxPack);
        cBoxZSum = findViewById(R.id.cBoxZSum);
        cBoxZCenAvg = findViewById(R.id.cBoxZCenAvg);
        // позиция выбора по начальным буквам
        selName = findViewById(R.id.editSelName);
        // only one store
        cBoxOneStore = findViewById(R.id.cBoxOneStore);
        butOneStore = findViewById(R.id.butOneStore);
        // слушатели
        cBoxOneKl.setOnClickListener(listChBoxOneKl);
        butOneKl.setOnClickListener(listOneKl);
        cBoxOneStore.setOnClickListener(listChBoxOneStore);
        butOneStore.setOnClickListener(listOneStore);
        // по умолчанию: с начала года до начала следующего месяца
        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        // Month 0 is January in Calendar numbering.
        beginDat.set(Calendar.MONTH, 0);
        endDat.set(Calendar.DAY_OF_MONTH, 1);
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
        // Refreshes the client button text on each return to the screen, showing the prompt string
        // while no client code is set.
        if (codeOneKl == 0) {
            butOneKl.setText(getString(R.string.stLab43));
        } else {
            butOneKl.setText(getString(R.string.stLab26) + ": " + nameOneKl);
        }
    }

    private final View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // выберем дату
            showBeginDD();
        }
    };

    /**
     * The dialog opens on the current begin date; its callback changes only the year, month and
     * day, so the midnight time set in onCreate is kept. DatePicker and Calendar both count months
     * from 0, so values pass through unchanged.
     */
    private void showBeginDD() {
        // создаем диалоговое окно выбора даты
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, month);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        DatePickerDialog dpd = new DatePickerDialog(this,
                callBack,
                beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH),
                beginDat.get(Calendar.DATE));

        dpd.setTitle(getString(R.string.stLab11));
        dpd.show();

    }

    private final View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // покажем диалог
            showEndDD();
        }
    };

    /**
     * Works like showBeginDD, but for endDat and its button.
     */
    private void showEndDD() {
        // создаем диалоговое окно выбора даты
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, month);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        DatePickerDialog dpd = new DatePickerDialog(this,
                callBack,
                endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH),
                endDat.get(Calendar.DATE));

        dpd.setTitle(getString(R.string.stLab12));
        dpd.show();
    }

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // создаем новое активити
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // передаем туда параметры
            intent.putExtra("codeHelp", 101);
            // показываем его
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private final View.OnClickListener listRun = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // найдем данные
            runRep();
        }
    };

    private void runRep() {
        // Clears the previous reply so a failed request cannot leave old data behind.
        respSt = "";
        StringRequest postRequest = new StringRequest(
                Request.Method.POST,
                "https://mw-cloud.example/rep-prh-st-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // если получен положительный результат передадим его дальше
                        respSt = response;
                        // Volley delivers this on the main thread, so writing the file and
                        // starting the viewer activity happen there.
                        runRepHTML();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure no file is written and no viewer opens; only the toast is
                        // shown.
                        respSt = "";
                        Toast.makeText(RepPrhSt.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Volley calls this when it builds the POST body, so the dates, checkboxes and
                // codes are read at send time, not when runRep was called.
                Map<String, String> params = new HashMap<>();
                params.put("dat_begin", dbDF.format(beginDat.getTime()));
                params.put("dat_end", dbDF.format(endDat.getTime()));
                // The prefix is trimmed and upper-cased, for example " milk " is sent as "MILK";
                // an empty field sends an empty string.
                params.put("find", selName.getText().toString().trim().toUpperCase());
                // если один клиент
                params.put("code_kl", codeOneKl.toString());
                if (cBoxOneStore.isChecked()) {
                    params.put("code_store", codeStore.toString()); // один склад
                } else {
                    params.put("code_store", "-1"); // все склады
                }
                // свой пароль и логин
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);

                return params;
            }
        };
        // Uses the queue that ComMod provides; the request runs asynchronously and runRep returns
        // at once.
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(postRequest);
    }

    private void runRepHTML() {
        // сохранить в результат HTML файл
        String repFilePath = ComMod.getDirReports() + "/prhst.html";
        try (FileWriter repWriter = new FileWriter(repFilePath)) {
            // write html
            repWriter.write("<!DOCTYPE html>");
            repWriter.write("<html>");
            repWriter.write("<head><meta charset=\"utf-8\"></head>");
            repWriter.write("<body>");
            repWriter.write("<table border=\"1\" width=\"95%\" >");
            // шапка отчета
            repWriter.write("<p>" + getString(R.string.stLabRep51_1) + "<br/>");
            if (codeOneKl != 0) {
                repWriter.write(getString(R.string.stLab26) + ": " + htmlText(nameOneKl) + "<br/>");
            }
            if (cBoxOneStore.isChecked()) {
                repWriter.write(getString(R.string.stLab52) + ": " + htmlText(nameStore) + "<br/>");
            }
            repWriter.write(getString(R.string.stLabRep02)+" "+localDF.format(beginDat.getTime())+
                    " "+getString(R.string.stLabRep03)+" "+localDF.format(endDat.getTime())+"</p>");
            // The header columns follow a fixed order: name, quantity, packages, average price,
            // sum. The data rows and the totals row use the same checkbox order, so all three
            // blocks must be changed together.
            repWriter.write("<thead>");
            // строка зголовка
            repWriter.write("<tr>");
            repWriter.write("<td>" + getString(R.string.stLabRep28) + "</td>");
            if (cBoxKol.isChecked()) {
                repWriter.write("<td>" + getString(R.string.stLabRep13) + "</td>");
            }
            if (cBoxPack.isChecked()) {
                repWriter.write("<td>" + getString(R.string.stLabRep14) + "</td>");
            }
            if (cBoxZCenAvg.isChecked()) {
                repWriter.write("<td>" + getString(R.string.stLabRep171) + "</td>");
            }
            if (cBoxZSum.isChecked()) {
                repWriter.write("<td>" + getString(R.string.stLabRep24) + "</td>");
            }
            repWriter.write("</tr>");
            repWriter.write("</thead>");
            Double zKol, zPack, zZSum;
            // Totals are added for every row whatever columns are checked; they are printed only
            // for checked columns.
            Double zKolT = 0d, zPackT = 0d, zZSumT = 0d;
            // An empty reply yields a table with only the header and a totals row of zeros.
            if (!respSt.equalsIgnoreCase("")) {
                List<StRec> lstRabs;
                lstRabs = StRec.getListFromJSON(respSt);
                // массив с результатом обработаем
                for (StRec lstRab : lstRabs) {
                    // наименование конечного продукта
                    String zName = lstRab.name;
                    // количество в единицах хранения
                    zKol = lstRab.kol;
                    // размер упаковки
                    zPack = lstRab.pack;
                    // сумма
                    zZSum = lstRab.zsum;
                    // найдем среднюю цену
                    Double zAvCen = lstRab.getCenAvg();
                    // если не указан размер упаковки
                    if (zPack.equals(0.0)) {
                        zPack = 1.0d;
                    }
                    // итоги
                    zKolT = zKolT + zKol;
                    // The package total is the sum of each row's quantity divided by its own pack
                    // size, not the total quantity divided by one pack size.
                    zPackT = zPackT + (zKol / zPack);
                    zZSumT = zZSumT + zZSum;
                    // запишем для отчета
                    repWriter.write("<tr align=\"right\">");
                    // наименование
                    repWriter.write("<td align=\"left\">" + htmlText(zName) + "</td>");
                    if (cBoxKol.isChecked()) {
                        repWriter.write("<td width=\"10%\">" + ComMod.fCount.format(zKol) + "</td>");
                    }
                    if (cBoxPack.isChecked()) {
                        repWriter.write("<td width=\"10%\">" + ComMod.fCount.format(zKol / zPack) + "</td>");
                    }
                    if (cBoxZCenAvg.isChecked()) {
                        repWriter.write("<td width=\"10%\">" + ComMod.fCen.format(zAvCen) + "</td>");
                    }
                    if (cBoxZSum.isChecked()) {
                        repWriter.write("<td width=\"10%\">" + ComMod.fSum.format(zZSum) + "</td>");
                    }
                    // закончим строку массива
                    repWriter.write("</tr>");
                }
            }
            // итоговая строка
            repWriter.write("<tr align=\"right\">");
            // наименование
            repWriter.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            // Totals row, written even when there are no data rows.
            if (cBoxKol.isChecked()) {
                repWriter.write("<td width=\"10%\">" + ComMod.fCount.format(zKolT) + "</td>");
            }
            if (cBoxPack.isChecked()) {
                repWriter.write("<td width=\"10%\">" + ComMod.fCount.format(zPackT) + "</td>");
            }
            if (cBoxZCenAvg.isChecked()) {
                // The average-price total cell is left blank because averages from different rows
                // are not added.
                repWriter.write("<td width=\"10%\">" + "" + "</td>");
            }
            if (cBoxZSum.isChecked()) {
                repWriter.write("<td width=\"10%\">" + ComMod.fSum.format(zZSumT) + "</td>");
            }
            // закончим строку массива
            repWriter.write("</tr>");
            // завершим таблицу
            repWriter.write("</table>");

            repWriter.write("</body>");
            repWriter.write("</html>");
            // The file is flushed and closed before HtmlRep is started, so the viewer reads
            // complete content; the later close from try-with-resources has no further effect on a
            // closed writer.
            repWriter.flush();
            repWriter.close();
            // HtmlRep receives the file path and a display title for the report.
            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", repFilePath);
            intent.putExtra("repFileUserName",getString(R.string.stLabRep51));
            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e) {
            // Covers failures both in opening the file and in any write; the viewer is not started
            // in that case.
            Toast.makeText(RepPrhSt.this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * String.valueOf turns a null name into the text "null" instead of throwing, and htmlEncode
     * escapes characters such as angle brackets and ampersands so names cannot break the table
     * markup.
     */
    private static String htmlText(String s) {
        return TextUtils.htmlEncode(String.valueOf(s));
    }

    // получение результата из второго активити
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // rezult ok
        if (resultCode == RESULT_OK) {
            // Both selection screens return their choice under the keys "selKlCode" and
            // "selKlName"; a missing code reads as 0, which the rest of the activity treats as no
            // selection.
            if (requestCode == REQUEST_CODE_SEL_STORE) {
                // склад
                codeStore = data.getLongExtra("selKlCode", 0);
                nameStore = data.getStringExtra("selKlName");
                butOneStore.setText(getString(R.string.stLab52) + ": " + nameStore);
                // клиент
            } else if (requestCode == REQUEST_CODE_SEL_KL) {
                // klient
                codeOneKl = data.getLongExtra("selKlCode", 0);
                nameOneKl = data.getStringExtra("selKlName");
                butOneKl.setText(getString(R.string.stLab26) + ": " + nameOneKl);
            }
        } else {
            // Results that are not OK, such as a cancelled selection, leave the current client and
            // store unchanged.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // у клиента
    private final View.OnClickListener listChBoxOneKl = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Checking shows the selection button with either the prompt or the stored name.
            // Unchecking hides it and clears the code, so the next run sends code_kl 0.
            if (cBoxOneKl.isChecked()) {
                butOneKl.setVisibility(View.VISIBLE);
                if (codeOneKl == 0L) {
                    butOneKl.setText(getString(R.string.stLab43));
                } else {
                    butOneKl.setText(getString(R.string.stLab26) + ": " + nameOneKl);
                }
            } else {
                butOneKl.setVisibility(View.GONE);
                codeOneKl = 0L;
                nameOneKl = "";
            }
        }
    };

    // один склад
    private final View.OnClickListener listChBoxOneStore = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Same pattern as the client checkbox, with a different prompt string. Clearing the
            // code here matters less, because an unchecked box already makes runRep send -1.
            if (cBoxOneStore.isChecked()) {
                butOneStore.setVisibility(View.VISIBLE);
                if (codeStore == 0L) {
                    butOneStore.setText(getString(R.string.stLabRep74));
                } else {
                    butOneStore.setText(getString(R.string.stLab52) + ": " + nameStore);
                }
            } else {
                butOneStore.setVisibility(View.GONE);
                codeStore = 0L;
                nameStore = "";
            }
        }
    };

    private final View.OnClickListener listOneKl = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // создаем новое активити
            Intent intent = new Intent().setClass(RepPrhSt.this, Klients.class);
            // передаем туда параметры
            intent.putExtra("accountType", 1);
            intent.putExtra("flagAll", false);
            // показываем его
            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    private final View.OnClickListener listOneStore = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // создаем новое активити
            Intent intent = new Intent().setClass(RepPrhSt.this, Stores.class);
            // передаем туда параметры
            intent.putExtra("accountType", 1);
            intent.putExtra("flagAll", false);
            // показываем его
            startActivityForResult(intent, REQUEST_CODE_SEL_STORE);
        }
    };
}
