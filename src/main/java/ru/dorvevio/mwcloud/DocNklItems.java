/*
 * Edits the quantity and price of one document line against the stock available for it. onCreate
 * reads the line id and store code from the launching intent and starts an asynchronous load.
 * videoItems then fills the quantity, package and price fields from the first returned record. Two
 * text watchers keep the quantity and package-count fields in step, each acting only while its own
 * field has focus. saveItems re-reads the fields and checks that the new quantity fits within
 * remaining stock plus the line's loaded quantity. It then posts the update, and the screen closes
 * with RESULT_OK only when the server answers.
 */
package ru.dorvevio.mwcloud;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.dorvevio.mwcloud.rec.DocItemsRec;

public class DocNklItems extends AppCompatActivity
{
    /**
     * editKol holds the quantity in base units and editKolMip the same quantity in packages.
     */
    private EditText editKol, editKolMip, editRCen;
    private TextView textInfoTov;
    private Double kol = 0.0,rcen=0.0;
    private String name="";
    /**
     * pack is units per package and divides kol for the package field. oldKol is the quantity the
     * line held when loaded and ostKol is the remaining stock; their sum is the most saveItems
     * will accept.
     */
    private Double pack = 1.0,oldKol=0.0,ostKol=0.0;
    /**
     * selID identifies the line for both load and save. codeStore is sent only with the load
     * request.
     */
    private Long codeStore=0L,selID=-1L;
    private String stUri = "";
    /**
     * Stays null until a non-empty response is parsed, and only its first element is ever read.
     */
    private ArrayList<DocItemsRec> arrayDocItems;
    final int REQUEST_CODE_HELP = 20; // индекс запроса на помощь
    final int REQUEST_FULL_PHOTO = 21;// индекс запроса на просмотра фото
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // прорисовка экрана
        setContentView(R.layout.nkl_doc_items);
        // очередная порция кода для самоуправления экраном
        Button btnYes = (Button) findViewById(R.id.butYes);
        ImageButton btnHelp = (ImageButton) findViewById(R.id.butHelp);
        Button btnNo = (Button) findViewById(R.id.butNo);
        //--обработчики событий OnClick.. на нажатие экранных кнопок
        btnYes.setOnClickListener(listYes);
        btnNo.setOnClickListener(listNo);
        btnHelp.setOnClickListener(listHelp);
        editKol =  (EditText) findViewById(R.id.editKol); // количество
        editKolMip =  (EditText) findViewById(R.id.editKolMip); // количество в упаковках
        editRCen =  (EditText) findViewById(R.id.editRCen); // цена
        textInfoTov =  (TextView) findViewById(R.id.textInfoTov); // информация о товаре
        // буфер для перехода из вызывающего активити
        Intent intent = getIntent();
        selID = intent.getLongExtra("SelID",-1L); // по умолчанию = -1 (новая строка)
        codeStore = intent.getLongExtra("codeStore",-1L); // по умолчанию код склада - обязательный параметр - никаких ум.значений

        this.setTitle(getString(R.string.stLab05));

        // The load is asynchronous, so the fields are filled later, inside videoItems.
        loadItems();
        editKol.addTextChangedListener(kolTextWatcher);
        editKolMip.addTextChangedListener(MipTextWatcher);
    }

   private void loadItems(){
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.example/list-nkl-items-one-with-ost-json.php" ,

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String jStroke) {
                        Log.i("zzz Ok ", jStroke);
                        videoItems(jStroke); // вывод загруженных данных
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("zzz ", error.toString());
                        Toast.makeText(DocNklItems.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                        // Disabling Yes after a failed load keeps the zero defaults from being
                        // written over the line.
                        findViewById(R.id.butYes).setEnabled(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", selID.toString());
                params.put("code_store", codeStore.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };

        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);

    }
    /**
     * Copies the first record into the fields, falling back to zero values and a pack of 1 when
     * nothing was returned.
     */
    public void videoItems(String jStroke){
        // An empty response skips parsing and leaves arrayDocItems as it was, which leads to the
        // default branch if it is still null.
        if (!(jStroke.equalsIgnoreCase(""))) arrayDocItems = DocItemsRec.getListFromJSON(jStroke);
        if (arrayDocItems != null && arrayDocItems.size()>0) {
            kol = arrayDocItems.get(0).kol;
            rcen = arrayDocItems.get(0).rcen;
            pack = arrayDocItems.get(0).pack;
            name = arrayDocItems.get(0).name;
            oldKol = kol;
            ostKol = arrayDocItems.get(0).getOst();
            // Guards the kol/pack divisions here and in the watchers against a zero package size.
            if (pack.compareTo(0.0)==0) pack = 1.0; // по умолчанию (подстрахуемся от мусора)
        } else {
            kol = 0.0;
            rcen = 0.0;
            pack = 1.0;
            name = "";
            oldKol = kol;
            ostKol = 0.0;
        }
        // нулевое количество показываем пустыми полями
        if (kol.compareTo(0.0)==0){
            editKol.setText("");
            editKolMip.setText("");
        } else{
            editKol.setText(ComMod.fInput.format(kol));
            editKol.setSelection(editKol.getText().toString().length());
            // Package count is derived from units. For example, kol 24 with pack 12 shows 2.
            editKolMip.setText(ComMod.fInput.format(kol/pack));
            editKolMip.setSelection(editKolMip.getText().toString().length());
        }
        editRCen.setText(ComMod.fInput.format(rcen));
        // The available figure includes the line's own quantity. With ostKol 10 and oldKol 5 it
        // shows 15 (10 + 5).
        textInfoTov.setText(name+"\n"+getString(R.string.stLab06)+" "+pack+"\n"+
                getString(R.string.stLab07)+" "+ComMod.fCount.format(ostKol+oldKol)+" ("+
                ComMod.fCount.format(ostKol)+" + "+ComMod.fCount.format(oldKol)+")"
        );
    }
    // по нажатию кнопки Да
    private View.OnClickListener listYes = new View.OnClickListener(){
        public void onClick(View v){
            // A false result adds this generic message after the specific one saveItems has
            // already shown.
            if (!saveItems()) Toast.makeText(DocNklItems.this,"Ошибка при вводе данных !",Toast.LENGTH_LONG).show();
        }
    };
    // по нажатию кнопки Отмена
    private View.OnClickListener listNo = new View.OnClickListener() {
        public  void  onClick(View v){
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };
    // по нажатию кнопки Помощь
    private View.OnClickListener listHelp =  new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent()
                    .setClass(getApplicationContext(), HelpInfo.class);
            // передать индекс требуемой помощи!
            int hIndex = 3;
            // Help topic 3 is passed to HelpInfo as codeHelp.
            intent.putExtra("codeHelp",hIndex);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };
    // пересчёт количества в упаковки
    private TextWatcher kolTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // The focus check stops a loop: setting editKolMip here fires MipTextWatcher, which
            // returns at once because editKolMip is not focused.
            if (editKol.hasFocus()){
                try {
                    // The comma is replaced so "1,5" parses as 1.5. Input that cannot be parsed
                    // clears the package field. This watcher does not store kol, because saveItems
                    // parses editKol again.
                    Double tKol = Double.parseDouble(s.toString().trim().replace(",","."));
                    editKolMip.setText(ComMod.fInput.format(tKol/pack));
                    editKolMip.setSelection(editKolMip.getText().toString().length());
                }catch(Exception e){
                    editKolMip.setText("");
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };
    // пересчёт упаковок в количество
    private TextWatcher MipTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            if (editKolMip.hasFocus()){
                try {
                    Double tKolMip = Double.parseDouble(s.toString().trim().replace(",","."));
                    // Units are packages times pack size. For example, 2 packages with pack 12
                    // give kol 24.
                    kol = tKolMip*pack;
                    editKol.setText(ComMod.fInput.format(kol));
                    editKol.setSelection(editKol.getText().toString().length());
                }catch(Exception e){
                    // Empty or unparsable package input resets kol to 0 and blanks the quantity
                    // field.
                    kol = 0.0;
                    editKol.setText("");
                }
            }
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };

    // запись в БД строку накладной
    private Boolean saveItems(){
        try {
        // A blank quantity counts as zero, which always passes the stock check below.
        if (editKol.getText().toString().trim().equalsIgnoreCase("")) {
            kol = 0.00; // если пустая строка = 0.0
        } else {
            kol = Double.parseDouble(editKol.getText().toString().replace(",","."));
            // The quantity is rounded to three decimal places (HALF_UP) before the check and
            // before it is sent.
            kol = new BigDecimal(kol).setScale(3, RoundingMode.HALF_UP).doubleValue();
        }
        // The price field must parse. A blank or malformed price throws, and the catch below
        // returns false.
        rcen = Double.parseDouble(editRCen.getText().toString().replace(",","."));
        rcen = new BigDecimal(rcen).setScale(2, RoundingMode.HALF_UP).doubleValue();

        // Stock left after the edit. With ostKol 10 and oldKol 5, kol 12 gives 3 and is saved,
        // while kol 16 gives -1 and is refused.
        Double newKol = ostKol + oldKol - kol;
        Log.i("Control ostKol",ostKol.toString());
        Log.i("Control oldKol",oldKol.toString());
        Log.i("Control kol",kol.toString());
        Log.i("Control newKol",newKol.toString());

        if (newKol.compareTo(0.0) >= 0) {
        // запрос на сохранение данных
        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://api.example/update-nkl-items.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("nkl_items ", response);
                        // завершение редактирования
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("nkl_items ", error.toString());
                        // On a network error the screen stays open with the entered values, so the
                        // user can press Yes again.
                        Toast.makeText(DocNklItems.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", selID.toString());
                // Values are sent with Double.toString, so a whole quantity goes as, for example,
                // "24.0".
                params.put("kol", kol.toString());
                params.put("rcen", rcen.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };

        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
        } else {
            // Shown when the new quantity exceeds ostKol + oldKol; nothing is sent.
            Toast.makeText(DocNklItems.this, getString(R.string.stMes01), Toast.LENGTH_LONG).show();
            return false;
        }
        }catch(Exception e){
            Toast.makeText(DocNklItems.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            return false;
        }
        // True only means the request was queued; the save result arrives later in the listeners
        // above.
        return true;
    }
}
