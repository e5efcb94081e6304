/*
 * Builds a stock turnover report for a chosen period, with an optional name filter and an optional
 * single store, and shows it as an HTML page. onCreate sets a default period and wires the
 * buttons. The run button calls runRep, which posts the parameters with Volley; the success
 * callback calls runRepHTML, which writes the table to a file and opens HtmlRep on it, and the
 * error callback says that the server could not be reached. The period calendars, the server
 * answer respSt and the chosen store codeStore/nameStore are shared fields. The date dialogs, the
 * checkbox handler and onActivityResult change them, and the request and the report read them.
 */
package ru.dorvevio.mwcloud;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import ru.dorvevio.mwcloud.rec.OstRec;

/**
 * Оборотно-сальдовая ведомость по складу
 *
 */
public class RepOborot extends AppCompatActivity {

    private Button butBeginDat;                       // Кнопка вызова календаря на начально дату
    private Button butEndDat;                         // Кнопка вызова календаря на конечную дату
    private TextView selName;                         // Фильтр по имени
    private CheckBox cBoxOneStore;                    // Оборот по одному складу (kladovs)
    private Button butOneStore;                       // Кнопка выбора одного склада

    /**
     * localDF is used only for display, on the date buttons and in the report text; dbDF gives the
     * server a fixed yyyy-MM-dd form whatever the device locale.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM); // Местный формат даты
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");        // Формат даты для сервера

    /**
     * Both calendars are changed in place by the date dialogs and read again at send time and at
     * report time, so the request and the report always use the period last picked.
     */
    private final Calendar beginDat = Calendar.getInstance();  // Период отчета
    private final Calendar endDat = Calendar.getInstance();

    /**
     * An empty string means there are no rows to show; runRep clears it before sending, and its
     * success callback sets it just before runRepHTML reads it.
     */
    private String respSt = "";       // Ответ сервера на запрос отчета
    /**
     * Zero means no store has been picked yet; the checkbox handler tests for it to choose the
     * button text.
     */
    private Long codeStore = 0L;      // Код выбранного склада (одного)
    private String nameStore = "";    // Наименование выбранного склада (одного)

    /**
     * These codes tell returning activities apart in onActivityResult, which acts only on
     * REQUEST_CODE_SEL_STORE.
     */
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_HTML = 30;
    final int REQUEST_CODE_SEL_KL=50;
    @SuppressWarnings("unused")
    final int REQUEST_CODE_REP_OPTIONS = 80;
    final int REQUEST_CODE_SEL_STORE=90;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rep_oborot);

        // Кнопки
        butBeginDat = (Button)findViewById(R.id.butBeginDat);
        butEndDat = (Button)findViewById(R.id.butEndDat);
        ImageButton butHelp = (ImageButton)findViewById(R.id.butHelp);
        Button butRun = (Button)findViewById(R.id.butRun);

        // Фильтр по имени
        selName = (TextView)findViewById(R.id.editSelName);
        // Оборот по одному складу
        cBoxOneStore = (CheckBox)findViewById(R.id.cBoxOneStore);
        butOneStore = (Button)findViewById(R.id.butOneStore);

        // События
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        butRun.setOnClickListener(listRun);

        cBoxOneStore.setOnClickListener(listChBoxOneStore);   // Оборот по одному складу
        butOneStore.setOnClickListener(listOneStore);         // Составить отчет по выбранному складу


        // Чтение настроек

        // Считываем иную настройку // пока не используется
        int extraKlient = 0;
        final SharedPreferences prefsOptions = getSharedPreferences("options", Context.MODE_PRIVATE);
        extraKlient = prefsOptions.getInt("int_code", 0);

        // Together with the month set below, the default begin is midnight on the first day of the
        // first month of the current year.
        beginDat.set(Calendar.DAY_OF_MONTH, 1);        // установка на первый день
        beginDat.set(Calendar.HOUR_OF_DAY, 0);
        beginDat.set(Calendar.MINUTE, 0);
        beginDat.set(Calendar.SECOND, 0);
        beginDat.set(Calendar.MILLISECOND, 0);
        beginDat.set(Calendar.MONTH, 0);           // установка на нулевой месяц

        endDat.set(Calendar.DAY_OF_MONTH, 1);          // установка на первый день
        endDat.set(Calendar.HOUR_OF_DAY, 0);
        endDat.set(Calendar.MINUTE, 0);
        endDat.set(Calendar.SECOND, 0);
        endDat.set(Calendar.MILLISECOND, 0);
        // Starting from day 1 of the current month, adding one month gives the first day of the
        // next month; from month index 11 it rolls to index 0 and the year goes up by one.
        endDat.add(Calendar.MONTH, 1);             // переход на следующий месяц

        // The buttons show the default period in the device's medium date format until the user
        // picks other dates.
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
    }


    @Override
    protected void onResume() {
        super.onResume();
    }


    // слушатель календаря начальной даты
    private void showBeginDD() {
        Calendar calendar = beginDat;
        // DatePickerDialog passes the year, the zero-based month and the day of month. Only the
        // date fields change, so the midnight time set in onCreate is kept.
        DatePickerDialog.OnDateSetListener calendarListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, month);
                beginDat.set(Calendar.DATE, day);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
            }
        };

        // The dialog opens on the begin date that is stored now, so reopening it starts from the
        // last choice.
        DatePickerDialog dialog = new DatePickerDialog(this, calendarListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getString(R.string.stLab11));
        dialog.show();
    }


    // слушатель календаря конечной даты
    private void showEndDD() {
        Calendar calendar = endDat;
        DatePickerDialog.OnDateSetListener calendarListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
            // Same pattern as the begin dialog: the date fields are replaced, the time of day is
            // left as it is, and the button label is refreshed.
            endDat.set(Calendar.YEAR, year);
            endDat.set(Calendar.MONTH, month);
            endDat.set(Calendar.DATE, day);
            butEndDat.setText(localDF.format(endDat.getTime()));
            }
        };

        DatePickerDialog dialog = new DatePickerDialog(this, calendarListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(getString(R.string.stLab12));
        dialog.show();
    }


    // Подготовка отчета - запроса на сервер
    private void runRep() {
        // Cleared first; the success callback below sets it again before the report is written.
        respSt = "";
        StringRequest sRequest = new StringRequest(Request.Method.POST, "https://reports.example/rep-oborot-json.php",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                   // При удачном ответе сервера
                   respSt = response;
                   // Volley delivers this callback on the main thread, so runRepHTML can read the
                   // checkbox and write through the activity directly.
                   runRepHTML();   // Генерация отчета в HTML-файле и его открытие
                }
            },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            // При отсутствии интернета или ошибке сервера
            respSt = "";
            // No report opens, so a failed request is not shown as a period without movement.
            Toast.makeText(RepOborot.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
            }
        }){
            // Volley calls this when it builds the POST body after the request is queued, so it
            // reads the dates, the filter and the checkbox as they are at send time.
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("dat_begin", dbDF.format(beginDat.getTime()));
                params.put("dat_end",   dbDF.format(endDat.getTime()));

                // фильтр по имени
                params.put("find", selName.getText().toString().trim().toUpperCase());

                // Один склад по параметру
                if (cBoxOneStore.isChecked()) {
                    // If the box is checked but no store was picked, codeStore is still 0 and "0"
                    // is sent; when the box is off, "-1" is sent.
                    params.put("code_store", codeStore.toString());

                } else {
                    params.put("code_store", "-1");
                }
                // Логин и пароль
                params.put("login", ComMod.user_login);
                // The token parameter carries ComMod.user_password.
                params.put("token", ComMod.user_password);
                return params;
            }
        };

        // Запускаем запрос на сервер
        RequestQueue requestQueue = ComMod.getQueue(this);
        // The app-wide queue sends the request as soon as it is added.
        requestQueue.add(sRequest);
    }


    // Генерация отчета в HTML-файле и его открытие
    private void runRepHTML() {
        // Полный путь и имя файла
        String fileName = ComMod.getDirReports() + "/oborot.html";

        // Попытка создания и запись в файл
        // FileWriter truncates any oborot.html already there, so each run replaces the last
        // report.
        try (FileWriter fw = new FileWriter(fileName)) {
          // Начало html-отчета
          fw.write("<!DOCTYPE html>");
          fw.write("<html>");
          fw.write("<head><meta charset=\"utf-8\"></head>");
          fw.write("<body>");
          fw.write("<table border=\"1\" width=\"95%\" >");

          // Список наименований
          fw.write("<p>" + getString(R.string.stRepOborot) + "<br/>");
          // Для одного склада
          if (cBoxOneStore.isChecked()) {
            // The store name is HTML-encoded, and a null name is written as empty.
            fw.write(getString(R.string.stLab52) + ": " + TextUtils.htmlEncode(nameStore == null ? "" : nameStore) + "<br/>");
          }
          // Период отчета
          fw.write(getString(R.string.stLabRep02) + " " + localDF.format(beginDat.getTime()) + " " +
                getString(R.string.stLabRep03) + " " + localDF.format(endDat.getTime()) + "</p>");

          // Шапка таблицы
          fw.write("<thead>");
          fw.write("<tr>");
          fw.write("<td>" + getString(R.string.stLabRep28) + "</td>");

          fw.write("<td>" + getString(R.string.stLabRep08) +
                " " + localDF.format(beginDat.getTime()) + "</td>");
          fw.write("<td>" + getString(R.string.stLabRep06) + "</td>");
          fw.write("<td>" + getString(R.string.stLabRep07) + "</td>");
          fw.write("<td>" + getString(R.string.stLabRep08) +
                " " + localDF.format(endDat.getTime()) + "</td>");
          fw.write("</tr>");
          fw.write("</thead>");

          // The totals start at zero and grow only with rows that are actually written.
          Double tBeginDebet=(double)0;   // итого
          Double tPlus=(double)0;         // итого
          Double tMinus=(double)0;        // итого
          Double tEndDebet=(double)0;     // итого

          // Считываем список из ответа сервера
          if (!respSt.equalsIgnoreCase("")) {
            // OstRec.getListFromJSON turns the raw answer into one record per item.
            List<OstRec> curList = OstRec.getListFromJSON(respSt);

            // Для каждой строки
            for (OstRec r:curList) {
                String s = r.name;

                Double beginDebet = r.getBeginOst();   // Нач остаток
                Double plus = r.getPlus();             // Приход
                Double minus = r.getMinus();           // Расход
                // для одного склада учитываются внутр перемещения
                if (cBoxOneStore.isChecked()) {
                  // In one-store mode only the incoming and outgoing amounts switch to the
                  // ...WithVnk getters; the opening balance still comes from getBeginOst.
                  plus = r.getPlusWithVnk();        // Приход с внутр перемещ
                  minus = r.getMinusWithVnk();      // Расход с внутр перемещ
                }

                // The closing balance is worked out here, not taken from the server: an opening of
                // 10 with 5 in and 3 out gives 12.
                Double endDebet = beginDebet+plus-minus;   // Тек остаток

                // A row is skipped only when all four values equal 0d exactly. Skipped rows add
                // nothing to the totals.
                if (beginDebet.equals(0d) && plus.equals(0d) && minus.equals(0d) &&
                    endDebet.equals(0d)) {
                  continue;
                }

                // Все подходит - расчет итого
                tBeginDebet+=beginDebet;
                tPlus+=plus;
                tMinus+=minus;
                tEndDebet+=endDebet;

                // Вывод строки в html
                fw.write("<tr align=\"right\">");
                // Names are HTML-encoded so that characters such as < or & in a name cannot break
                // the table.
                fw.write("<td align=\"left\">" + TextUtils.htmlEncode(s == null ? "" : s) + "</td>");
                // All numbers go through the shared ComMod.fCount format, so rows and totals look
                // the same.
                fw.write("<td width=\"10%\">" +
                    ComMod.fCount.format(beginDebet) + "</td>");
                fw.write("<td width=\"10%\">" +
                    ComMod.fCount.format(plus) + "</td>");
                fw.write("<td width=\"10%\">" +
                    ComMod.fCount.format(minus) + "</td>");
                fw.write("<td width=\"10%\">" +
                    ComMod.fCount.format(endDebet)+"</td>");
                fw.write("</tr>");

            } // for
          } // if список не пуст

          // Строка с итого
          fw.write("<tr align=\"right\">");
          // The totals row is always written, even when the list is empty.
          fw.write("<td align=\"left\">" + getString(R.string.stLabRep10) +
              "</td>");
          fw.write("<td width=\"10%\">" + ComMod.fCount.format(tBeginDebet) + "</td>");
          fw.write("<td width=\"10%\">" + ComMod.fCount.format(tPlus) + "</td>");
          fw.write("<td width=\"10%\">" + ComMod.fCount.format(tMinus) + "</td>");
          fw.write("<td width=\"10%\">" + ComMod.fCount.format(tEndDebet) + "</td>");
          fw.write("</tr>");

          // Конец файла
          fw.write("</table>");
          fw.write("</body>");
          fw.write("</html>");
          // The file is flushed and closed before the viewer starts, so HtmlRep reads it complete.
          fw.flush();
          fw.close();

          //** Вызов просмотра html файла ******
          Intent intent= new Intent().setClass(this, HtmlRep.class);
          // HtmlRep gets the file path under repFile and the report title under repFileUserName.
          intent.putExtra("repFile", fileName);
          intent.putExtra("repFileUserName", getString(R.string.stRepOborot));

          // Any IOException from the writes above shows a message, and then the viewer is not
          // started.
          startActivityForResult(intent, REQUEST_CODE_HTML);
        }
        catch(IOException ex) {
          Toast.makeText(RepOborot.this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
        }
    }



  //** обработчик нажатий кнопки начальная дата ******
  private final View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick (View view) {
            showBeginDD();                    // показ календаря
        }
    };

    //** обработчик нажатий кнопки конечная дата ******
    private final View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick (View view) {
            showEndDD();                      // показ календаря
        }
    };

    //** обработчик нажатий кнопки помощь
    private final View.OnClickListener listHelp = new View.OnClickListener() { // вызов помощи
        public void onClick (View view) {
            // The help screen opens on topic code 101.
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 101);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    //** обработчик нажатий кнопки сформировать отчет
    private final View.OnClickListener listRun = new View.OnClickListener() {
        public void onClick (View view) {
            runRep();                      // Подготовка отчета - запроса на сервер
        }
    };

    //** обработчик нажатий кнопки выбора одного клиента
    private final View.OnClickListener listOneKl = new View.OnClickListener() {
        public void onClick (View view) {
          Intent intent = new Intent().setClass(RepOborot.this, Klients.class);
          intent.putExtra("accountType", 1);      // режим покупателей
          intent.putExtra("flagAll", false);      // запрет выбора по "все"
          startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    //** обработчик нажатий кнопки оборот по одному складу
    private final View.OnClickListener listChBoxOneStore = new View.OnClickListener() {
        // The click listener runs after the checkbox has toggled, so isChecked gives the new
        // state.
        public void onClick (View view) {

            // Настройка кнопки выбора склада
            if (cBoxOneStore.isChecked()) {
                butOneStore.setVisibility(View.VISIBLE);
                // The Long is unboxed for the comparison; 0 means nothing has been picked, so the
                // button shows the prompt, not a store name.
                if (codeStore == 0) {
                    butOneStore.setText(getString(R.string.stLabRep74));
                } else {
                    butOneStore.setText(getString(R.string.stLab52) + ": " + nameStore);
                }
            } else {
                // Unchecking hides the button and clears the choice. Checking again shows the
                // prompt, and the report header leaves out the store line.
                butOneStore.setVisibility(View.GONE);
                codeStore = 0L;    // Код выбранного склада (одного)
                nameStore = "";    // Наименование выбранного склада (одного)
            }
        }
    };

    //** обработчик нажатий кнопки выбора одного склада
    private final View.OnClickListener listOneStore = new View.OnClickListener() {
        public void onClick (View view) {
            // Stores opens with accountType 1 and flagAll false, and its answer comes back under
            // REQUEST_CODE_SEL_STORE.
            Intent intent = new Intent().setClass(RepOborot.this, Stores.class);
            intent.putExtra("accountType", 1);
            intent.putExtra("flagAll", false);      // запрет выбора по "все"
            startActivityForResult(intent, REQUEST_CODE_SEL_STORE);
        }
    };


   // Возврат с формы помощи, просмотра отчета и выбора склада
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A cancelled or failed return is handed to super and changes nothing, so a store picked
        // earlier stays selected.
        if (resultCode != RESULT_OK) {                    // не RESULT_OK - ничего
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        if (requestCode == REQUEST_CODE_SEL_STORE) {
            // The picker returns the code and name under the selKl keys. A missing code falls back
            // to 0, which the checkbox handler treats as no store picked.
            codeStore = intent.getLongExtra("selKlCode", 0);
            nameStore = intent.getStringExtra("selKlName");
            // The button label changes at once, so the user sees the choice without toggling the
            // checkbox.
            butOneStore.setText(getString(R.string.stLab52) + ": " + nameStore);
        }

    }

}
