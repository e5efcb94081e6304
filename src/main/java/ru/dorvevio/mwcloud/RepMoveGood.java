/*
 * Builds a goods-movement report for one chosen item over a date range, optionally limited to a
 * single store, and shows it as an HTML page. The screen collects the item (from the Goods picker,
 * then a name lookup), the two dates and the store. runRep then sends two or four POST requests in
 * parallel. Each reply or failure is saved in a response field, its flag is raised and runRepNext
 * is called. Only when all four flags are up does runRepNext merge the replies into a date-sorted
 * map and an opening balance, which runRepHTML writes to a file and opens in HtmlRep. Because the
 * flags and response strings are shared between runRep and the callbacks, runRep must reset them
 * before queueing.
 */
package ru.dorvevio.mwcloud;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.util.Map;
import java.util.TreeMap;

import ru.dorvevio.mwcloud.rec.MoveRec;

public final class RepMoveGood extends AppCompatActivity {

    /**
     * The text of this button and of butEndDat is the chosen date in the device's medium date
     * format, refreshed on every date change.
     */
    private Button butBeginDat; // начальная дата
    private Button butEndDat; // конечная дата
    
    private Button butSelTov; // выбор товара
    private CheckBox cBoxOneStore; // признак выбора одного склада
    private Button butOneStore; // выбор склада

    /**
     * Report rows keyed by date, a direction digit and the record id, so iteration yields rows in
     * date order with receipts ("1") before issues ("2") on the same day; it is rebuilt on every
     * run.
     */
    private TreeMap<String, MoveRec> treeMap; // коллекция данных

    /**
     * Produces yyyy-MM-dd text; dates sent to the server and dates compared with MoveRec.dat use
     * this form, so plain string comparison orders them chronologically.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd"); // дат формат для БД
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM); // локальный формат даты

    /**
     * Both calendars keep the midnight time set in onCreate; the date pickers change only year,
     * month and day.
     */
    private final Calendar beginDat = Calendar.getInstance(); // начальная дата
    private final Calendar endDat = Calendar.getInstance(); // конечная дата
    private String nameTov = "(not)"; // наименование товара
    /**
     * Zero until an item is picked in Goods; runRep sends whatever value is here.
     */
    private Long codeTov = 0L; // код товара
    /**
     * Net quantity of all records dated before beginDat, with receipts added and issues
     * subtracted; it seeds the running balance column.
     */
    private Double beginOst = 0D; // начальный остаток

    /**
     * Each response field is "" before a request or when the request is not needed, the raw body
     * after success, and null after a failure; runRepNext treats null as failure and "" as nothing
     * to merge.
     */
    private String respStPrh = ""; // результат от сервера
    private String respStNkl = "";
    private String respStVnkP = "";
    private String respStVnkI = "";
    /**
     * Each flag turns true once its request has finished, whether it succeeded or failed;
     * runRepNext waits until all four are true.
     */
    private Boolean flagPrh = false; // признак того, что пришёл ответ от сервера
    private Boolean flagNkl = false;
    private Boolean flagVnkI = false;
    private Boolean flagVnkP = false;

    /**
     * 0 means no store has been chosen; it is cleared whenever the one-store checkbox is
     * unchecked.
     */
    private Long codeStore = 0L; // код склада
    private String nameStore = ""; // наименование склада

    /**
     * These codes tell onActivityResult which child screen returned; only the item and store codes
     * carry data that is read.
     */
    final int REQUEST_CODE_SEL_TOV = 10; // код для окна выбора товара
    final int REQUEST_CODE_HELP = 20; // код для окна просмотра помощи
    final int REQUEST_CODE_HTML = 30; // код для просмотра отчёта
    final int REQUEST_CODE_SEL_STORE = 70; // код для выбора склада

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // обязательно вызываем метод предка
        setContentView(R.layout.rep_move_good); // вывод результата layout
        // привязываемся к элементам экрана
        butBeginDat =  (Button) findViewById(R.id.butBeginDat);
        butEndDat =  (Button) findViewById(R.id.butEndDat);
        ImageButton butHelp = (ImageButton) findViewById(R.id.butHelp);
        butSelTov = (Button) findViewById(R.id.butSelTov);
        Button butRun = (Button) findViewById(R.id.butRun);
        cBoxOneStore = (CheckBox) findViewById(R.id.cBoxOneStore);
        butOneStore =  (Button) findViewById(R.id.butOneStore);
        // устанавливаем слушателей на кнопки
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butSelTov.setOnClickListener(listSelTov);
        butRun.setOnClickListener(listRun);
        cBoxOneStore.setOnClickListener(listChBoxOneStore);
        butOneStore.setOnClickListener(listOneStore);
        // начальная дата - первое января, конечная - первое число следующего месяца
        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        beginDat.set(Calendar.MONTH, 0);

        // The day is set to 1 before add moves the month, and add also rolls the year, so in any
        // December the end date becomes the first of January of the next year.
        endDat.set(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        endDat.add(Calendar.MONTH, 1);
        // выставляем значения на кнопках
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
        // Until an item is picked the button shows a prompt; getNameTov later replaces it with the
        // item name.
        butSelTov.setText(getString(R.string.stLabRep48));
    }

    // обработчик нажатия на кнопку "начальная дата"
    private final View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v) {
            showBeginDD();
        }
    };

    // обработчик нажатия на кнопку "конечная дата"
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v) {
            showEndDD();
        }
    };

    // обработчик нажатия на кнопку "помощь"
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // HelpInfo receives the help code under the "codeHelp" key; its result is not read in
            // onActivityResult.
            intent.putExtra("codeHelp", 103); // передаём код справки
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    // обработчик нажатия на кнопку "выполнить"
    private final View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick(View v) {
            runRep();
        }
    };

    // обработчик нажатия на кнопку выбора товара
    private final View.OnClickListener listSelTov = new View.OnClickListener() {
        public void onClick(View v) {
            // Goods returns the chosen item code under "selTovCode", which onActivityResult reads.
            Intent intent = new Intent().setClass(RepMoveGood.this, Goods.class);
            startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
        }
    };

    // обработчик нажатия на chBox одного склада
    private final View.OnClickListener listChBoxOneStore = new View.OnClickListener() {
        public void onClick(View v) {
            // Checking shows the store button with either a prompt (no store yet) or the name kept
            // from an earlier pick; unchecking hides it and forgets the store, so a later check
            // starts from the prompt again.
            if (cBoxOneStore.isChecked()) {
                butOneStore.setVisibility(View.VISIBLE);
                if (codeStore == 0) butOneStore.setText(getString(R.string.stLabRep74));
                else butOneStore.setText(getString(R.string.stLab52) + ": " + nameStore);
            } else {
                butOneStore.setVisibility(View.GONE);
                codeStore = 0L;
                nameStore = "";
            }
        }
    };

    // обработчик нажатия на кнопку одного склада
    private final View.OnClickListener listOneStore = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(RepMoveGood.this, Stores.class);
            // Stores is asked for a single store of account type 1; the reply comes back under
            // "selKlCode" and "selKlName".
            intent.putExtra("accountType", 1); // склады
            intent.putExtra("flagAll", false); // выбираем один склад
            startActivityForResult(intent, REQUEST_CODE_SEL_STORE);
        }
    };

    /**
     * Opens a picker preset to beginDat; on confirm only year, month and day are replaced, so the
     * midnight time from onCreate is kept.
     */
    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };
        DatePickerDialog dd = new DatePickerDialog(RepMoveGood.this, callback, beginDat.get(Calendar.YEAR),
                beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
        dd.setTitle(getString(R.string.stLab11));
        dd.show();
    }

    /**
     * Works like showBeginDD but for endDat; the chosen end date is sent to the server as "dat" in
     * every report request.
     */
    private void showEndDD() {
        DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };
        DatePickerDialog dd = new DatePickerDialog(RepMoveGood.this, callback, endDat.get(Calendar.YEAR),
                endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        dd.setTitle(getString(R.string.stLab12));
        dd.show();
    }

    // выполнение отчёта
    private void runRep() {
        // A fresh map and a zero opening balance are set here, and runRepNext clears them again
        // before merging, so every run starts from empty data.
        treeMap = new TreeMap<>();
        beginOst = 0D;
        // сперва, приходные документы
        // создаём запрос
        RequestQueue rq = ComMod.getQueue(this);
        // запрос на сервер
        String url = "https://api.example/rep-movegood-1-json.php";
        // обрабатывввем ответ
        respStPrh = "";
        // The reply and flag must be reset before queueing, because a previous run leaves every
        // flag true; otherwise runRepNext could build a report from stale replies as soon as the
        // first new one arrived.
        flagPrh = false;
        Log.i("zzz ", "start " + url);
        // Request for receipt documents. Both callbacks end in runRepNext, so whichever parallel
        // request finishes last triggers the report; a failure stores null, so that run is
        // abandoned with a message.
        StringRequest getRequest = new StringRequest(Request.Method.POST, url,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    respStPrh = response;
                    flagPrh = true;
                    Log.i("zzz Ok ", response);
                    runRepNext();
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    respStPrh = null;
                    flagPrh = true;
                    Log.i("zzz Error ", error.toString());
                    runRepNext();
                }
            }
        ) {
            //добавляем параметры post-запроса
            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so the item code, end
                // date and store choice are read at send time. code_store is the chosen store code
                // when the checkbox is on, and "-1" otherwise.
                Map<String, String> params = new HashMap<>();
                params.put("id_goods", codeTov.toString()); // код товара
                // специально, подсовываем конечную дату, для оценки остатка
                params.put("dat", dbDF.format(endDat.getTime()));
                // признак одного склада
                if (cBoxOneStore.isChecked()) params.put("code_store", codeStore.toString());
                else params.put("code_store", "-1");
                // переда логина и пароля, для проверки прав доступа
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        // сама отправка запроса
        rq.add(getRequest);
        Log.i("zzz ", "finish");
        // накладные
        // создаём запрос
        RequestQueue rq_2 = ComMod.getQueue(this);
        // запрос на сервер
        String url_2 = "https://api.example/rep-movegood-2-json.php";
        // обрабатывввем ответ
        respStNkl = "";
        // The second request, for outgoing documents, uses the same parameters; its reply fills
        // respStNkl.
        flagNkl = false;
        Log.i("zzz ", "start " + url_2);
        StringRequest getRequest_2 = new StringRequest(Request.Method.POST, url_2,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        respStNkl = response;
                        flagNkl = true;
                        Log.i("zzz Ok ", response);
                        runRepNext();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        respStNkl = null;
                        flagNkl = true;
                        Log.i("zzz Error ", error.toString());
                        runRepNext();
                    }
                }
        ) {
            //добавляем параметры post-запроса
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id_goods", codeTov.toString()); // код товара
                // специально, подсовываем конечную дату, для оценки остатка
                params.put("dat", dbDF.format(endDat.getTime()));
                // признак одного склада
                if (cBoxOneStore.isChecked()) params.put("code_store", codeStore.toString());
                else params.put("code_store", "-1");
                // переда логина и пароля, для проверки прав доступа
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        // сама отправка запроса
        rq_2.add(getRequest_2);
        Log.i("zzz ", "finish");
        // учитываем виртуальные накладные только для одного склада
        if (cBoxOneStore.isChecked()) {
            // приходные
            // создаём запрос
            RequestQueue rq_3 = ComMod.getQueue(this);
            // запрос на сервер
            String url_3 = "https://api.example/rep-movegood-p-json.php";
            // обрабатывввем ответ
            respStVnkP = "";
            // The two extra requests are made only in one-store mode; they fill respStVnkP on the
            // receipt side and respStVnkI on the issue side.
            flagVnkP = false;
            Log.i("zzz ", "start " + url_3);
            StringRequest getRequest_3 = new StringRequest(Request.Method.POST, url_3,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            respStVnkP = response;
                            flagVnkP = true;
                            Log.i("zzz Ok ", response);
                            runRepNext();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            respStVnkP = null;
                            flagVnkP = true;
                            Log.i("zzz Error ", error.toString());
                            runRepNext();
                        }
                    }
            ) {
                //добавляем параметры post-запроса
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("id_goods", codeTov.toString()); // код товара
                    // специально, подсовываем конечную дату, для оценки остатка
                    params.put("dat", dbDF.format(endDat.getTime()));
                    // признак одного склада
                    if (cBoxOneStore.isChecked()) params.put("code_store", codeStore.toString());
                    else params.put("code_store", "-1");
                    // переда логина и пароля, для проверки прав доступа
                    params.put("login", ComMod.user_login);
                    params.put("token", ComMod.user_password);
                    return params;
                }
            };
            // сама отправка запроса
            rq_3.add(getRequest_3);
            Log.i("zzz ", "finish");
            // расходные
            // создаём запрос
            RequestQueue rq_4 = ComMod.getQueue(this);
            // запрос на сервер
            String url_4 = "https://api.example/rep-movegood-i-json.php";
            // обрабатывввем ответ
            respStVnkI = "";
            flagVnkI = false;
            Log.i("zzz ", "start " + url_4);
            StringRequest getRequest_4 = new StringRequest(Request.Method.POST, url_4,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            respStVnkI = response;
                            flagVnkI = true;
                            Log.i("zzz Ok ", response);
                            runRepNext();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            respStVnkI = null;
                            flagVnkI = true;
                            Log.i("zzz Error ", error.toString());
                            runRepNext();
                        }
                    }
            ) {
                //добавляем параметры post-запроса
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("id_goods", codeTov.toString()); // код товара
                    // специально, подсовываем конечную дату, для оценки остатка
                    params.put("dat", dbDF.format(endDat.getTime()));
                    // признак одного склада
                    if (cBoxOneStore.isChecked()) params.put("code_store", codeStore.toString());
                    else params.put("code_store", "-1");
                    // переда логина и пароля, для проверки прав доступа
                    params.put("login", ComMod.user_login);
                    params.put("token", ComMod.user_password);
                    return params;
                }
            };
            // сама отправка запроса
            rq_4.add(getRequest_4);
            Log.i("zzz ", "finish");
        } else {
            // Without a single store, both extra replies are marked finished and empty here, so
            // runRepNext waits only for the first two replies and skips merging these.
            respStVnkP = ""; flagVnkP = true;
            respStVnkI = ""; flagVnkI = true;
        }
    }

    /**
     * Called once per finished request. It returns early until all four flags are true, then stops
     * with a toast if any reply is null. Otherwise each non-empty reply is parsed with
     * MoveRec.getListFromJSON. Records on or after beginDat become table rows, and earlier ones
     * only change beginOst.
     */
    private void runRepNext() {
        // ждём ответов на все запросы
        if (!flagNkl || !flagPrh || !flagVnkP || !flagVnkI) return;
        if (respStPrh == null || respStNkl == null || respStVnkP == null || respStVnkI == null) {
            Toast.makeText(RepMoveGood.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
            return;
        }
        treeMap.clear();
        beginOst = 0D;

        if (!respStPrh.equalsIgnoreCase("")) {
            for (MoveRec e : MoveRec.getListFromJSON(respStPrh)) {
                // Both sides are yyyy-MM-dd text, so string >= acts as date >=. For example, with
                // the begin date on the first of a month, a record dated the last day of the
                // previous month goes into beginOst, while one dated the first itself becomes a
                // row.
                if (e.dat.compareTo(dbDF.format(beginDat.getTime())) >= 0) {
                    // The row's anchor carries a prefix for the document kind and the record's
                    // doc_id.
                    e.link = "http://prh/" + e.doc_id.toString();
                    // Key digit "1" places receipts before issues ("2") on the same date; the id
                    // text keeps keys distinct within one list.
                    treeMap.put(e.dat + "1" + e.id.toString(), e);
                } else {
                    // A receipt before the period raises the opening balance by its kolPrh.
                    beginOst += e.kolPrh;
                }
            }
            Log.i("zzz ", "Ok-1");
            Log.i("zzz ", respStPrh);
        }

        if (!respStNkl.equalsIgnoreCase("")) {
            for (MoveRec e : MoveRec.getListFromJSON(respStNkl)) {
                if (e.dat.compareTo(dbDF.format(beginDat.getTime())) >= 0) {
                    e.link = "http://nkl/" + e.doc_id.toString();
                    treeMap.put(e.dat + "2" + e.id.toString(), e);
                } else {
                    // An issue before the period lowers the opening balance by its kolNkl.
                    beginOst -= e.kolNkl;
                }
            }
            Log.i("zzz ", "Ok-2");
            Log.i("zzz ", respStNkl);
        }

        if (!respStVnkP.equalsIgnoreCase("")) {
            // Records from this reply reuse key digit "1" and kolPrh, so they sort and count like
            // ordinary receipts.
            for (MoveRec e : MoveRec.getListFromJSON(respStVnkP)) {
                if (e.dat.compareTo(dbDF.format(beginDat.getTime())) >= 0) {
                    e.link = "http://vnk/" + e.doc_id.toString();
                    treeMap.put(e.dat + "1" + e.id.toString(), e);
                } else {
                    beginOst += e.kolPrh;
                }
            }
            Log.i("zzz ", "Ok-3");
            Log.i("zzz ", respStVnkP);
        }

        if (!respStVnkI.equalsIgnoreCase("")) {
            // Records from this reply mirror ordinary issues: key digit "2", with kolNkl
            // subtracted before the period.
            for (MoveRec e : MoveRec.getListFromJSON(respStVnkI)) {
                if (e.dat.compareTo(dbDF.format(beginDat.getTime())) >= 0) {
                    e.link = "http://vnk/" + e.doc_id.toString();
                    treeMap.put(e.dat + "2" + e.id.toString(), e);
                } else {
                    beginOst -= e.kolNkl;
                }
            }
            Log.i("zzz ", "Ok-4");
            Log.i("zzz ", respStVnkI);
        }

        Log.i("zzz ", "finish");
        runRepHTML();
    }

    /**
     * Writes the report file and then opens it. For example, with beginOst 6, a receipt row of 4
     * followed by an issue row of 1 gives balance cells 10 and 9, totals of 4 and 1, and a closing
     * balance of 9 = 6 + 4 − 1.
     */
    private void runRepHTML() {
        Double curOst = beginOst;
        Double allOstPrh = 0D;
        Double allOstNkl = 0D;
        // The same file name is used on every run, so each new report overwrites the previous one.
        String fileName = ComMod.getDirReports() + "/movegood.html";
        try (FileWriter fw = new FileWriter(fileName)) {
            fw.write("<!DOCTYPE html>");
            fw.write("<html>");
            fw.write("<head><meta charset=\"utf-8\"></head>");
            fw.write("<body>");
            fw.write("<table border=\"1\" width=\"95%\" >");
            fw.write("<p>" + getString(R.string.stLabRep01_1) + " " + nameTov + "<br/>");
            if (cBoxOneStore.isChecked()) {
                fw.write(getString(R.string.stLab52) + ": " + nameStore + "<br/>");
            }
            fw.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) + " " +
                    getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime()) + "</p>");
            fw.write("<thead>");
            fw.write("<tr>");
            fw.write("<td width=\"10%\">" + getString(R.string.stLabRep04) + "</td>");
            fw.write("<td>" + getString(R.string.stLabRep05) + "</td>");
            fw.write("<td width=\"10%\">" + getString(R.string.stLabRep06) + "</td>");
            fw.write("<td width=\"10%\">" + getString(R.string.stLabRep07) + "</td>");
            fw.write("<td width=\"10%\">" + getString(R.string.stLabRep08) + "</td>");
            fw.write("</tr>");
            fw.write("</thead>");

            // The first row shows only the opening balance, under its label.
            fw.write("<tr>");
            fw.write("<td width=\"10%\"></td>");
            fw.write("<td>" + getString(R.string.stLabRep09) + "</td>");
            fw.write("<td width=\"10%\"></td>");
            fw.write("<td width=\"10%\"></td>");
            fw.write("<td width=\"10%\" align=\"right\">" + ComMod.fCount.format(curOst) + "</td>");
            fw.write("</tr>");

            // TreeMap iteration gives rows in key order: by date, then receipts before issues,
            // then by id text.
            for (Map.Entry<String, MoveRec> tm : treeMap.entrySet()) {
                MoveRec moveRec = tm.getValue();
                // The running balance is updated before the row is written, so each balance cell
                // already includes that row's own movement.
                curOst += moveRec.kolPrh;
                curOst -= moveRec.kolNkl;
                allOstPrh += moveRec.kolPrh;
                allOstNkl += moveRec.kolNkl;
                fw.write("<tr align=\"right\">");
                String curDat = moveRec.dat; // печатаем дату в локальном формате
                // If moveRec.dat does not parse as yyyy-MM-dd, the raw text is printed instead.
                try {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(dbDF.parse(moveRec.dat));
                    curDat = localDF.format(cal.getTime());
                } catch (ParseException ex) {}
                fw.write("<td width=\"10%\">" + curDat + "</td>");
                fw.write("<td align=\"left\"><a href=\"" + moveRec.link + "\">" + moveRec.nameKl + "</a> </td>");
                // A zero quantity leaves the cell blank instead of printing 0.
                if (moveRec.kolPrh != 0) fw.write("<td width=\"10%\">" + ComMod.fCount.format(moveRec.kolPrh) + "</td>");
                else fw.write("<td width=\"10%\"></td>");
                if (moveRec.kolNkl != 0) fw.write("<td width=\"10%\">" + ComMod.fCount.format(moveRec.kolNkl) + "</td>");
                else fw.write("<td width=\"10%\"></td>");
                fw.write("<td width=\"10%\">" + ComMod.fCount.format(curOst) + "</td>");
                fw.write("</tr>");
            }
            // The totals row holds the period's summed receipts and issues and the closing
            // balance, which equals beginOst + allOstPrh − allOstNkl.
            fw.write("<tr align=\"right\">");
            fw.write("<td width=\"10%\"></td>");
            fw.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
            fw.write("<td width=\"10%\">" + ComMod.fCount.format(allOstPrh) + "</td>");
            fw.write("<td width=\"10%\">" + ComMod.fCount.format(allOstNkl) + "</td>");
            fw.write("<td width=\"10%\">" + ComMod.fCount.format(curOst) + "</td>");
            fw.write("</tr>");
            fw.write("</table>");
            fw.write("</body>");
            fw.write("</html>");
            fw.flush();
            fw.close();
            // выводим отчёт на экран
            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", fileName);
            intent.putExtra("repFileUserName", getString(R.string.stLabRep01));
            startActivityForResult(intent, REQUEST_CODE_HTML);
        } catch (IOException ex) {
            Toast.makeText(RepMoveGood.this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }
    }

    // получение данных из активити
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Only successful results are read; all others go to the superclass. A store pick updates
        // the button text, and an item pick stores the code and starts an asynchronous name
        // lookup. getLongExtra falls back to 0 when the key is missing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_SEL_STORE) {
                codeStore = data.getLongExtra("selKlCode", 0);
                nameStore = data.getStringExtra("selKlName");
                butOneStore.setText(getString(R.string.stLab52) + ": " + nameStore);
            } else if (requestCode == REQUEST_CODE_SEL_TOV) {
                codeTov = data.getLongExtra("selTovCode", 0);
                getNameTov(codeTov);
            }
        } else super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks the server for the item name by code and uses the response body as the name. On failure
     * a fallback string is shown, so the button changes after every pick. codeTov is already set
     * before the reply arrives, so a report run in between uses the new code with the old name.
     */
    private void getNameTov(final Long code) {
        Log.i("zzz ", "start");
        // URL на каторый шлём запрос
        String url = "https://api.example/get-name-tov.php";
        // создаём запрос
        RequestQueue queue = ComMod.getQueue(this);
        // метод POST
        StringRequest getRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    // обрабатывввем ответ
                    @Override
                    public void onResponse(String response) {
                        nameTov = response;
                        butSelTov.setText(getString(R.string.stLabRep11) + ": " + nameTov);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        nameTov = getString(R.string.stLab17);
                        butSelTov.setText(getString(R.string.stLabRep11) + ": " + nameTov);
                    }
                }
        ) {
            //добавляем параметры post-запроса
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id_good", code.toString()); // какой код ищем
                // передача логина и пароля, для проверки прав доступа
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        // сама отправка запроса
        queue.add(getRequest);
    }
}
