/*
 * Shows one goods record in an edit form and sends the user's changes to the server, either as an
 * update or as a new insert. The record id comes from the launching Intent; -1 means a new record,
 * and that value decides both what the load request asks for and which save request saveGood
 * sends. All server calls are Volley POST requests added to the shared queue from ComMod.getQueue,
 * so the fields stay blank until the answer arrives. When the stored "mode" option is 0, a second
 * request fetches stock rows, drops those with no positive quantity and lists them through the
 * inner adapter. The scan button opens a barcode scanner, and onActivityResult writes its result
 * into the barcode field.
 */
package ru.dorvevio.mwcloud;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.dorvevio.mwcloud.rec.GoodRec;

public class EditGood extends AppCompatActivity {

    private EditText edName;
    private EditText edPCen;
    private EditText edPack;
    private EditText edDopCode;
    private EditText edBarCode;
    private ListView listOst;
    /**
     * A value of -1 marks a new record with nothing to load. Any other value is sent as "id" to
     * the load and update requests and as "id_goods" to the stock request.
     */
    private Integer selID=-1;                                                                       // код редактируемой строки
    /**
     * Read from the "mode" option. Only loadGood reads it, and stock rows are requested only when
     * it equals 0.
     */
    private Integer selMode=0;
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    final int REQUEST_CAMERA=70;
    final int REQUEST_PHOTO=71;
    final int REQUEST_FULL_PHOTO=72;
    private SimpleCursorAdapter adpOst;
    private ArrayList<GoodRec> arrayGoods;                                                        // массив товаров
    /**
     * Filled by videoInfo and handed to DocAdapter as its backing list when that adapter is built.
     */
    private ArrayList<GoodRec> arrayOst;                                                        // массив запасов

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_good);

        edName = findViewById(R.id.editNameTov);
        edPCen = findViewById(R.id.editPCen);
        edPack = findViewById(R.id.editPack);
        edDopCode = findViewById(R.id.editDopCode);
        edBarCode = findViewById(R.id.editBarCode);
        listOst = findViewById(R.id.listOst);

        Button butCancel = findViewById(R.id.labFind);
        Button butSave = findViewById(R.id.butSave);
        Button butScan = findViewById(R.id.butScan);

        butSave.setOnClickListener(listSave);
        butCancel.setOnClickListener(listCancel);
        butScan.setOnClickListener(listScan);

        final Intent intent = getIntent();                                                          // Получим интент
        // A missing extra also gives -1, so the form then opens blank and saving inserts a new
        // record.
        selID = intent.getIntExtra("SelID", -1);

        // This is read before loadGood runs, because loadGood checks it to decide whether to
        // request stock rows.
        selMode = ComMod.setOptions.getInt("mode", 0);

        // The loading is asynchronous, so the fields are still empty when this call returns.
        loadGood();                                                                                 // Загрузка данных

        edName.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The option is read again on each resume. Within this class only loadGood uses it, and
        // loadGood runs from onCreate.
        selMode = ComMod.setOptions.getInt("mode", 0);

    }

    private final View.OnClickListener listSave =                                                   // обработчик кнопки
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveGood();
                }
            };

    private final View.OnClickListener listCancel =                                                 // обработчик кнопки
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // The caller gets RESULT_CANCELED with an empty Intent, so it can tell that
                    // nothing was saved.
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            };

    private final View.OnClickListener listScan =                                                   // обработчик кнопки
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runScan();
                }
            };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only successful results are parsed. Any other result code goes to the superclass
        // unchanged.
        if (resultCode == RESULT_OK) {
            IntentResult rez = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            // A null parse result is ignored without any message.
            if (rez != null) {
                String contents = rez.getContents();
                // Content that is present replaces the barcode field and is echoed in a toast. An
                // answer without content only shows "Error".
                if (contents != null) {
                    Toast.makeText(this, "Ok \n" + contents, Toast.LENGTH_LONG).show();
                    edBarCode.setText(contents);
                }
                else {
                    Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
                }
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }


    private void loadGood() {                                                                       // Загрузка формы товара
        // The fields are cleared first so that nothing stays on screen from earlier input while
        // the request is pending.
        edName.setText("");
        edDopCode.setText("");
        edBarCode.setText("");
        edPCen.setText("");
        edPack.setText("");

        StringRequest request = new StringRequest(Request.Method.POST, "https://service.example/list-goods-json.php",// формируем строку запроса
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {                                       // отлов ответа сервера на запрос "список товаров"
                        // An empty body is skipped. When the list has several records, only the
                        // first one fills the form.
                        if (!response.equalsIgnoreCase("")) {
                            arrayGoods = GoodRec.getListFromJSON(response);
                            Log.i("list-goods", response);
                            if (arrayGoods.size()>0) {
                                edName.setText(arrayGoods.get(0).name);
                                edDopCode.setText(arrayGoods.get(0).code);
                                edBarCode.setText(arrayGoods.get(0).barcode);
                                // Price and pack are numbers in the record, so they are turned
                                // into text with ComMod.fInput before display.
                                edPCen.setText(ComMod.fInput.format(arrayGoods.get(0).pcen));
                                edPack.setText(ComMod.fInput.format(arrayGoods.get(0).pack));
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {                                // отлов ошибки запроса "список товаров"
                        Log.i("list-goods", error.toString());
                        Toast.makeText(EditGood.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                        // When an existing record fails to load, saving is turned off. Otherwise
                        // the blank form would be sent as an update under that id. A new record
                        // (-1) can still be saved.
                        if (selID!=-1) findViewById(R.id.butSave).setEnabled(false);
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() {                                             // установка параметров запроса "список товаров"
                Map<String, String> map = new HashMap<>();
                // The id is sent even when it is -1.
                map.put("id", selID.toString());
                map.put("login", ComMod.user_login);
                map.put("token", ComMod.user_password);
                Log.i("list-goods", selID.toString());
                return map;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(request);

        // This works the same as selMode == 0. The stock request goes out right after the goods
        // request, and the two answers can come back in either order.
        if (selMode.compareTo(0)==0) {
            loadInfo();
        }
    }

    private void saveGood() {                                                                       // Сохранение товара
        // An existing id posts an update. A -1 id posts an insert that has no "id" parameter.
        if (selID!=-1) {
            StringRequest request = new StringRequest(Request.Method.POST, "https://service.example/update-good.php",// формируем строку запроса
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {                                   // отлов ответа сервера на запрос
                            Log.i("zzz Update Ok ", response);
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            // The screen closes with RESULT_OK only after the server answers. On
                            // error a toast is shown and the form stays open, so the user can try
                            // again.
                            finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {                            // отлов ошибки запроса
                            Log.i("zzz ", error.toString());
                            Toast.makeText(EditGood.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {                                         // установка параметров запроса
                    Map<String, String> map = new HashMap<>();
                    map.put("id", selID.toString());
                    map.put("name", edName.getText().toString());
                    // This branch always sends an empty "prim", whatever the record held before.
                    map.put("prim", "");
                    map.put("code", edDopCode.getText().toString());
                    map.put("barcode", edBarCode.getText().toString());
                    // Start values that are used if parsing fails: pack 1.0, price 0.0.
                    Double pack=1.0;
                    Double pcen=0.0;
                    try {
                        // A comma is changed to a dot before parsing, so "2,5" becomes 2.5. The
                        // value is then rounded to 3 decimals, half up, and "2,34567" is sent as
                        // 2.346. Empty or non-numeric text throws and falls back to 1.0.
                        pack = Double.parseDouble(edPack.getText().toString().replace(",","."));
                        BigDecimal bArc=new BigDecimal(pack).setScale(3, RoundingMode.HALF_UP);
                        pack = bArc.doubleValue();
                    } catch (Exception e) {
                        pack = 1.0;
                    }
                    try {
                        // The price is parsed the same way but rounded to 2 decimals. For example
                        // "9,996" becomes 10.0 after rounding and is sent as "10.0". Text that
                        // does not parse is sent as 0.0.
                        pcen = Double.parseDouble(edPCen.getText().toString().replace(",","."));
                        BigDecimal bArc=new BigDecimal(pcen).setScale(2, RoundingMode.HALF_UP);
                        pcen = bArc.doubleValue();
                    } catch (Exception e) {
                        pcen = 0.0;
                    }
                    // Double.toString sets the text format sent to the server, such as "2.5" or
                    // "1.0".
                    map.put("pack", pack.toString());
                    map.put("pcen", pcen.toString());
                    map.put("login", ComMod.user_login);
                    map.put("token", ComMod.user_password);
                    return map;
                }
            };
            RequestQueue queue = ComMod.getQueue(this);
            queue.add(request);
        }
        else {
            // The insert branch builds the same parameters as the update branch, except that it
            // has no id.
            Log.i("zzz ", "start " + "https://service.example/insert-good.php");
            StringRequest request = new StringRequest(Request.Method.POST, "https://service.example/insert-good.php",// формируем строку запроса
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {                                   // отлов ответа сервера на запрос
                            Log.i("zzz Insert Ok ", response);
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {                            // отлов ошибки запроса
                            Log.i("zzz Insert Error", error.toString());
                            Toast.makeText(EditGood.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {                                         // установка параметров запроса
                    Map<String, String> map = new HashMap<>();

                    // Pack and price follow the same parse, round and fallback rules as the update
                    // branch, with 3 and 2 decimals.
                    Log.i("newgoods", "start");
                    map.put("name", edName.getText().toString());
                    map.put("prim", "");
                    map.put("code", edDopCode.getText().toString());
                    map.put("barcode", edBarCode.getText().toString());
                    Double pack=1.0;
                    Double pcen=0.0;
                    try {
                        pack = Double.parseDouble(edPack.getText().toString().replace(",","."));
                        BigDecimal bArc=new BigDecimal(pack).setScale(3, RoundingMode.HALF_UP);
                        pack = bArc.doubleValue();
                    } catch (Exception e) {
                        pack = 1.0;
                    }
                    try {
                        pcen = Double.parseDouble(edPCen.getText().toString().replace(",","."));
                        BigDecimal bArc=new BigDecimal(pcen).setScale(2, RoundingMode.HALF_UP);
                        pcen = bArc.doubleValue();
                    } catch (Exception e) {
                        pcen = 0.0;
                    }
                    map.put("pack", pack.toString());
                    map.put("pcen", pcen.toString());
                    map.put("login", ComMod.user_login);
                    map.put("token", ComMod.user_password);
                    return map;
                }
            };
            RequestQueue queue = ComMod.getQueue(this);
            queue.add(request);
        }
    }


    /**
     * Only loadGood calls this, and only when mode is 0. Its answer goes to videoInfo.
     */
    private void loadInfo() {                                                                       // загрузка остатков товара

        Log.i("zzz ", "start " + "https://service.example/rep-ost-json-v2.php");                     // начало

        StringRequest request = new StringRequest(Request.Method.POST, "https://service.example/rep-ost-json-v2.php",// формируем строку запроса
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {                                       // отлов ответа сервера на запрос "остатки товара"
                        videoInfo(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {                                // отлов ошибки запроса
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() {                                             // установка параметров запроса
                Map<String, String> map = new HashMap<>();
                map.put("id_goods", selID.toString());
                // Both values are fixed and sent with every stock request.
                map.put("flag_zero", "0");
                map.put("code_store", "-1");
                map.put("login", ComMod.user_login);
                map.put("token", ComMod.user_password);
                return map;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(request);

        // This log line runs as soon as the request is queued, before any answer arrives.
        Log.i("zzz ", "finish");

    }
    private void videoInfo(String response) {                                                       // отображение

        // An empty answer leaves any earlier list and adapter as they were.
        if (!response.equalsIgnoreCase("")) {
            arrayOst = GoodRec.getListFromJSON(response);
            // The loop runs backwards so that removing an item never shifts an index that has not
            // been checked yet. For example, quantities [5, 0, -2, 3] become [5, 3].
            for (int i = arrayOst.size()-1; i>=0; i--) {
                if (arrayOst.get(i).getOst().compareTo(0.0) <= 0) {
                    arrayOst.remove(i);
                }
            }

            // A new adapter is made on each call and bound to the filtered list.
            listOst.setAdapter(new DocAdapter(this));                                               // отображение списка
        }
    }


    @SuppressLint("LongLogTag")
    protected void runScan() {                                                                      //   начало сканирования BARCODE
        try {                                                                                       // проверка разрешения
            // Without camera permission, this call only asks for it. The scan starts on a later
            // tap, once permission is granted.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, REQUEST_CAMERA);
            }
            else {                                                                                  // разрешение к фото установлено
                IntentIntegrator iis = new IntentIntegrator(this);                                  // вызов сканера
                // Extras passed to the scanner: an 800 by 300 scan window, a result shown for 1000
                // ms, and the prompt text.
                iis.addExtra("SCAN_WIDTH", 800);
                iis.addExtra("SCAN_HEIGHT", 300);
                iis.addExtra("RESULT_DISPLAY_DURATION_MS", 1000L);
                iis.addExtra("PROMPT_MESSAGE", "Scan");
                // Every barcode format is accepted. The answer comes back through
                // onActivityResult.
                iis.initiateScan(IntentIntegrator.ALL_CODE_TYPES);                                  //  выбрать режим распознавания
            }
        }
        catch(Exception e){
          // Any exception from the permission check or the scanner launch is shown as a short
          // toast and not thrown further.
          Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Shows each remaining stock row with its quantity, cost price and total value. It reads
     * arrayOst as it is when the adapter is built.
     */
    private class DocAdapter extends ArrayAdapter<GoodRec> {

        public DocAdapter(Context context) {
            // The layout given to the superclass is not used for rows, because getView inflates
            // its own row layout.
            super(context, R.layout.doc_row, arrayOst);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(int pos, View converView, ViewGroup parent) {
            GoodRec item = getItem(pos);
            View view = converView;
            // A recycled row is reused when one is offered. Otherwise a new one is inflated with
            // no parent.
            if (view == null)
                view = LayoutInflater.from(getContext()).inflate(R.layout.ost_row, null);

            TextView tView= view.findViewById(R.id.textOstKol);
            tView.setText(ComMod.fCount.format(item.getOst()));

            tView= view.findViewById(R.id.textOstZCen);
            tView.setText(ComMod.fCen.format(item.getZCen()));



            tView= view.findViewById(R.id.textOstZSum);
            // Total value is quantity times cost price. For example, 3 × 12.5 gives 37.5, which is
            // then formatted with fSum.
            tView.setText(ComMod.fSum.format(item.getOst() * item.getZCen()));
            return view;
        }
    }
}
