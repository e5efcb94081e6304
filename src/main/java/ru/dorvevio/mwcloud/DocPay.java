/*
 * Shows, creates or edits a payment document between two counterparts, with a date, a sum and a
 * note. onCreate reads the mode, document id, default counterparts and sum from the intent, and
 * locks every input in view mode (modeInd 1). loadDoc fetches the document by id, and videoDoc
 * first sets defaults from the intent, then overrides them with the first server record, if any.
 * The counterpart buttons open Klients and receive the choice in onActivityResult. The date button
 * edits docD through a picker. saveDoc validates both counterparts, parses the sum, and then
 * inserts (id -1) or updates. The screen finishes with RESULT_OK only when the server responds.
 */
package ru.dorvevio.mwcloud;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.dorvevio.mwcloud.rec.MoneyRec;

public class DocPay extends AppCompatActivity
{
    /**
     * docD is the document date. videoDoc resets it to now, the picker changes it, and dbDF
     * formats it for the server.
     */
    final private Calendar docD = Calendar.getInstance();
    private Button butDocDat,but_kl_i,but_kl_p;
    private EditText editSum,editPrim;
    /**
     * Defaults come from the intent. defKlCode is the fallback for either side whose specific code
     * is not above 1.
     */
    private Long defKlCode = 1L,defKlCodeI = 1L,defKlCodeP = 1L;
    private String defKlNameI="",defKlNameP="";
    /**
     * These are the selected counterpart codes; saveDoc refuses to save unless both are greater
     * than 1.
     */
    private Long klient_i = 1L,klient_p = 1L;
    private  String name_kl_i = "",name_kl_p = "";
    private Double sumM = 0.0;
    private String prim="";
    /**
     * selMode 1 means view only. selID -1 means a new document and leads to an insert instead of
     * an update.
     */
    private Long selMode = 1L, selID=-1L;
    /**
     * videoDF is used only for the date button text. dbDF is used both to parse the server's date
     * and to send it back.
     */
    private final SimpleDateFormat videoDF = new SimpleDateFormat("dd.MM.yyyy");
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The request codes let onActivityResult tell which counterpart button the chooser answered.
     */
    final int REQUEST_CODE_SEL_KL_I = 10,REQUEST_CODE_SEL_KL_P = 15; // индексы запросов на выбор контрагентов
    final  int REQUEST_CODE_HELP = 20; // индекс запроса на помощь

    @Override
        public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // прорисовка экрана
        setContentView(R.layout.pay_doc);
        // очередная порция кода для самоуправления экраном
        Button btnYes = (Button) findViewById(R.id.butYes);
        ImageButton btnHelp = (ImageButton) findViewById(R.id.butHelp);
        Button btnNo = (Button) findViewById(R.id.butNo);
        //--обработчики событий OnClick.. на нажатие экранных кнопок
        btnYes.setOnClickListener(listYes);
        btnNo.setOnClickListener(listNo);
        btnHelp.setOnClickListener(listHelp);
        // привязыва много кнопок к элементам
        but_kl_i = (Button) findViewById(R.id.but_kl_i); // контрагент приход
        but_kl_p = (Button) findViewById(R.id.but_kl_p); // контрагент расход
        butDocDat = (Button) findViewById(R.id.butDD); // дата платежа
        but_kl_i.setOnClickListener(list_kl_i);
        but_kl_p.setOnClickListener(list_kl_p);
        butDocDat.setOnClickListener(listDocDat);

        editSum =  (EditText) findViewById(R.id.editSum); // платеж сумма
        editPrim =  (EditText) findViewById(R.id.editPrim); // прим

        // буфер для перехода из вызывающего активити
        Intent intent = getIntent();
        selMode = intent.getLongExtra("modeInd",1L); // по умолчанию = 1 (просмотр)
        selID = intent.getLongExtra("SelID",-1L); // по умолчанию = -1 (новая строка)

        defKlCode = intent.getLongExtra("selKlCode",0L);
        defKlCodeI = intent.getLongExtra("selKlCodeI",0L);
        defKlCodeP = intent.getLongExtra("selKlCodeP",0L);

        // These may be null when the extras are absent; videoDoc checks for null before using
        // them.
        defKlNameI = intent.getStringExtra("selKlNameI");
        defKlNameP = intent.getStringExtra("selKlNameP");

        // The sum extra preloads sumM, and videoDoc keeps it unless a server record replaces it.
        sumM = intent.getDoubleExtra("sum",0.0);

        // View mode disables Yes and every input, leaving only Cancel and Help active.
        if (selMode==1L){ // просмотр тогда ничего нельзя вносить...
            // блокировка нужных кнопок и вводимых полей
            btnYes.setEnabled(false);
            but_kl_i.setEnabled(false);
            but_kl_p.setEnabled(false);
            butDocDat.setEnabled(false);
            editSum.setEnabled(false);
            editPrim.setEnabled(false);
        }

        loadDoc( );
    }
    // загрузка данных дока
    private void loadDoc( ) {
        //  запрос данных платежа
        StringRequest stringRequest = new StringRequest(Request.Method.POST,"https://api.example/list-money-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jStroke) {
                        videoDoc(jStroke); // вывод загруженных данных
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Even when the load fails the form is filled, with intent defaults and
                        // today's date.
                        videoDoc(""); // если ошибка то отобразим документ по умолчанию
                        Toast.makeText(DocPay.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                        // For an existing document Yes is disabled, so defaults cannot overwrite
                        // it. A new document can still be saved.
                        if (selID!=-1L) findViewById(R.id.butYes).setEnabled(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // For a new document id -1 is sent; if the response parses to an empty list, the
                // defaults remain.
                params.put("id", selID.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };

        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
    }
    // отобразить данные платежа
    public void videoDoc(String jStroke){
        ArrayList<MoneyRec> arrayHeadDoc;
        // Each call restarts from today's date, so a stored date only survives when the response
        // contains a record.
        docD.setTime(Calendar.getInstance().getTime());
        klient_i = defKlCode;
        klient_p = defKlCode;
        name_kl_i = getString(R.string.stLab41);
        name_kl_p = getString(R.string.stLab42);
        // Example: selKlCodeI 7 with a name gives klient_i 7 and that name. selKlCodeI 0 with
        // selKlCode 5 gives klient_i 5, but the button keeps the stLab41 label.
        if (defKlCodeI > 1L) {
            klient_i = defKlCodeI;
            // With a code above 1 but no name, the code is used under the placeholder label.
            if (defKlNameI != null) {
                name_kl_i = defKlNameI;
            }
        } else {
            klient_i = defKlCode;
        }
        if (defKlCodeP > 1L) {
            klient_p = defKlCodeP;
            if (defKlNameP != null) {
                name_kl_p = defKlNameP;
            }
        } else {
            klient_p = defKlCode;
        }

        // The note resets to empty, while sumM deliberately keeps the intent value.
        prim = "";

        // An empty string, as passed from the error listener, skips parsing and keeps the
        // defaults.
        if (!(jStroke.equalsIgnoreCase(""))) {
            arrayHeadDoc = MoneyRec.getListFromJSON(jStroke);
            // Only the first record is used; an empty list leaves the defaults in place.
            if (arrayHeadDoc.size()>0) {
                try {
                    docD.setTime(dbDF.parse(arrayHeadDoc.get(0).docdate));
                } catch (ParseException e) {
                    // A date the dbDF pattern cannot read falls back to today.
                    docD.setTime(Calendar.getInstance().getTime());
                }
                // название клиента
                klient_i = (long) arrayHeadDoc.get(0).id_klient_i;
                klient_p = (long) arrayHeadDoc.get(0).id_klient_p;
                name_kl_i = arrayHeadDoc.get(0).name_klient_i;
                name_kl_p = arrayHeadDoc.get(0).name_klient_p;
                // The stored sum replaces the one passed in the intent.
                sumM = arrayHeadDoc.get(0).sum_m;
                prim = arrayHeadDoc.get(0).prim;
            }
        }
        but_kl_i.setText(name_kl_i);
        but_kl_p.setText(name_kl_p);
        butDocDat.setText(videoDF.format(docD.getTime()));
        // вывод суммы
        if (sumM.compareTo(0.0)==0){
            editSum.setText("");
        } else{
            editSum.setText(ComMod.fInput.format(sumM));
            editSum.setSelection(editSum.getText().toString().length());
        }
        editPrim.setText(prim);
    }
    // операция добавление нового дока
    private void addNewDoc(){
        //  запрос на сохранение данных на сервере
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,"https://api.example/insert-money.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The screen finishes only after the server responds, returning RESULT_OK
                        // so the caller can refresh.
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("zzz Error ", error.toString());
                        // On error the screen stays open with its values, so the save can be
                        // retried.
                        Toast.makeText(DocPay.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The values are read when Volley builds the request body, so they reflect what
                // saveDoc has just assigned.
                params.put("dat", dbDF.format(docD.getTime()));
                params.put("prim", prim);
                params.put("sum_m", sumM.toString());
                params.put("klient_i", klient_i.toString());
                params.put("klient_p", klient_p.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };

        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
    }
    // операция изменение старого док
    private void saveOldDoc(){
        //  запрос на сохранение изменений на сервере
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,"https://api.example/update-money.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("zzz Error ", error.toString());
                        Toast.makeText(DocPay.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Same fields as the insert plus the document id, sent to the update endpoint.
                params.put("id", selID.toString());
                params.put("dat", dbDF.format(docD.getTime()));
                params.put("prim", prim);
                params.put("sum_m", sumM.toString());
                params.put("klient_i", klient_i.toString());
                params.put("klient_p", klient_p.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };

        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
    }

    // по нажатию кнопки Да
    private View.OnClickListener listYes = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            // In the counterpart-check case this message follows the stMes27 one shown by saveDoc.
            if (!saveDoc()) Toast.makeText(DocPay.this,getString(R.string.stMes02),Toast.LENGTH_LONG).show();
        }
    };
    // по нажатию кнопки Отмена
    private View.OnClickListener listNo = new View.OnClickListener() {
        @Override
        public  void  onClick(View v){
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };
    // по нажатию кнопки Помощь
    private View.OnClickListener listHelp =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Intent intent = new Intent()
                  .setClass(getApplicationContext(), HelpInfo.class);

            // передать индекс требуемой помощи!
            int hIndex = 10;
            // Help topic 10 is passed to HelpInfo as codeHelp.
            intent.putExtra("codeHelp",hIndex);

            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };
    // по нажатию кнопки Контрагент 1 (Приход)
    private View.OnClickListener list_kl_i = new View.OnClickListener() {
        @Override
        public  void  onClick(View v) {
            Intent intent = new Intent().setClass(DocPay.this, Klients.class);
            // передать тип контрагентов
            int aT = 1; // поставщикики
            // Both counterpart buttons pass accountType 1; only the request code differs, deciding
            // which side gets the result.
            intent.putExtra("accountType",aT);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL_I);
        }
    };
    // по нажатию кнопки Контрагент 2 (Расход)
    private View.OnClickListener list_kl_p = new View.OnClickListener() {
        @Override
        public  void  onClick(View v) {
            Intent intent = new Intent().setClass(DocPay.this, Klients.class);
            // передать тип контрагентов
            int aT = 1; // расход поставщики
            intent.putExtra("accountType",aT);
            // REQUEST_CODE_SEL_KL_P routes the chosen counterpart into klient_p in
            // onActivityResult.
            startActivityForResult(intent, REQUEST_CODE_SEL_KL_P);
        }
    };

    // по нажатию кнопки дата
    private View.OnClickListener listDocDat = new View.OnClickListener() {
        @Override
        public void  onClick(View v) {
            showDocDat();
        }
    };

    // установка даты на кнопке заголовка
    private void showDocDat() {
        // Only year, month and day are replaced; the time of day already in docD is left
        // unchanged.
        DatePickerDialog.OnDateSetListener d=new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                docD.set(Calendar.YEAR,year);
                docD.set(Calendar.MONTH,monthOfYear);
                docD.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                butDocDat.setText(videoDF.format(docD.getTime()));
            }
        };
        // The picker opens on the date currently held in docD.
        DatePickerDialog dpd=new DatePickerDialog(this,d,
                docD.get(Calendar.YEAR),docD.get(Calendar.MONTH),docD.get(Calendar.DAY_OF_MONTH));
        dpd.setTitle("Дата документа");
        dpd.show();
    }
    // запись дока
    private Boolean saveDoc(){
        // Codes 0 and 1 count as no choice. A counterpart defaulted from missing extras (0) blocks
        // saving until one is picked.
        if ((klient_i >1L) && (klient_p >1L) ){
            // The note is taken as typed, trimmed, and is not validated.
            prim = editPrim.getText().toString().trim();
            try {
                if (editSum.getText().toString().trim().equalsIgnoreCase("")) {
                        sumM = 0.0; // если пустая строка = 0.0
                    } else {
                        // The comma is replaced so "12,50" parses as 12.5. Malformed input throws
                        // and leads to false.
                        sumM = Double.parseDouble(editSum.getText().toString().replace(",","."));
                    }
                    // An id of -1 inserts a new document; any other id updates that document.
                    if (selID == -1L) {
                        addNewDoc();
                    } else {
                        saveOldDoc();
                    }
                    // True means the request was queued; success and failure are handled later by
                    // the listeners.
                    return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            Toast.makeText(this,getString(R.string.stMes27),Toast.LENGTH_LONG).show();
            return false;
        }
    }

    // операция возврата из дочернего активити
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK is handled here. An OK result with the help request code matches neither
        // branch and is ignored.
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_CODE_SEL_KL_I) {
                // A missing selKlCode yields 0, which saveDoc then rejects.
                klient_i = data.getLongExtra("selKlCode",0);
                name_kl_i = data.getStringExtra("selKlName");
                but_kl_i.setText(name_kl_i);
            }
            if (requestCode == REQUEST_CODE_SEL_KL_P) {
                klient_p = data.getLongExtra("selKlCode",0);
                name_kl_p = data.getStringExtra("selKlName");
                but_kl_p.setText(name_kl_p);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
