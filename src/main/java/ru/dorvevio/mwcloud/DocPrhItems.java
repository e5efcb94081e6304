/*
 * Edits one line of a document: it fetches the line's quantity, price, pack size, name and goods
 * id from the server, shows them, and posts the edited values back. onCreate reads SelID and
 * codeStore from the launching intent, then loadItems sends a POST whose reply videoItems parses
 * into the fields and edit boxes. Two text watchers keep the quantity box and the pack-count box
 * in step through pack. On OK, saveItems rounds the input and posts it with the values first
 * loaded. The screen closes with RESULT_OK only when the server answers "1", and Back closes it
 * with RESULT_CANCELED.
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

public class DocPrhItems extends AppCompatActivity {

    /**
     * Parsed reply from loadItems; only its first element is read, and an empty reply leaves the
     * previous list in place.
     */
    private ArrayList<DocItemsRec> arrayDocItems;

    private EditText editKol, editKolMip, editZCen;
    private TextView textInfoTov;
    /**
     * Working quantity and price: videoItems fills them from the reply, and saveItems overwrites
     * them from the edit boxes before posting.
     */
    private Double kol = 0.00, zcen = 0.00;
    private String name = "";
    /**
     * Units per pack, used to convert between the two quantity boxes; it is forced to 1 when the
     * server sends 0, so the divisions by pack never divide by zero.
     */
    private Double pack = 1.00;
    /**
     * oldKol and oldZCen hold the values as loaded and stay fixed while the user edits, so
     * saveItems can send both the old and the new figures.
     */
    private Double ostKol = 0.00,oldKol = 0.00, oldZCen = 0.00;
    /**
     * selID stays -1 when the intent lacks the extra and is sent to the server as is; idGood comes
     * only from the reply.
     */
    private Long selID = -1L, codeStore = 0L, idGood = 0L;
    private String stUri = "";
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_FULL_PHOTO = 21;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prh_doc_items);
        Button butYes = (Button) findViewById(R.id.butYes);
        Button butNo = (Button) findViewById(R.id.butNo);
        ImageButton butHelp = (ImageButton) findViewById(R.id.butHelp);
        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);
        editKol = (EditText) findViewById(R.id.editKol);
        editKolMip = (EditText) findViewById(R.id.editKolMip);
        editZCen = (EditText)findViewById(R.id.editZCen);
        textInfoTov = (TextView) findViewById(R.id.textInfoTov);
        Intent intent = getIntent();
        selID = intent.getLongExtra("SelID", -1L);
        codeStore = intent.getLongExtra("codeStore", -1L);
        setTitle(getString(R.string.stLab05));
        // loadItems only queues the request, and the reply is handled later on the main thread, so
        // the watchers added below are already attached when videoItems fills the boxes; their
        // focus checks keep that filling from triggering conversions.
        loadItems();
        editKol.addTextChangedListener(kolTextWatcher);
        editKolMip.addTextChangedListener(mipTextWatcher);
    }

        // загрузка строки документа
    private void loadItems() {
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, "https://warehouse.example/list-prh-items-one-with-ost-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("load_items selID ", selID.toString());
                        Log.i("load_items response ", response);
                        videoItems(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("load_items selID ", selID.toString());
                        Log.i("load_items error ", error.toString());
                        Toast.makeText(DocPrhItems.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                        // Disabling OK keeps saveItems from posting values that were never loaded.
                        findViewById(R.id.butYes).setEnabled(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams(){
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

        // вывод данных позиции документа его характеристики
    public void videoItems(String response) {
        // An empty reply skips parsing, so arrayDocItems keeps its earlier value, which is null on
        // the first call and leads to the reset branch below.
        if (!response.equalsIgnoreCase ("")) {
            arrayDocItems = DocItemsRec.getListFromJSON(response);
        }
        if (arrayDocItems != null) {
            if (arrayDocItems.size() > 0) {
                kol = arrayDocItems.get(0).kol;
                zcen = arrayDocItems.get(0).zcen;
                pack = arrayDocItems.get(0).pack;
                name = arrayDocItems.get(0).name;
                idGood = arrayDocItems.get(0).id_goods;
                oldKol = kol;
                oldZCen = arrayDocItems.get(0).zcen;
                ostKol = arrayDocItems.get(0).getOst();
                // Only an exact zero is replaced; any other pack value, even a fraction, is kept.
                if (pack.compareTo(0.00) == 0)
                    pack = 1.00;
            } else {
                kol = 0.00;
                zcen = 0.00;
                pack = 1.00;
                name = "";
                idGood = 0L;
                oldKol = kol;
                oldZCen = 0.00;
                ostKol = 0.00;
            }
        } else {
            kol = 0.00;
            zcen = 0.00;
            pack = 1.00;
            name = "";
            idGood = 0L;
            oldKol = kol;
            oldZCen = 0.00;
            ostKol = 0.00;
        }
        // A zero quantity leaves both quantity boxes blank rather than showing 0; otherwise kol 24
        // with pack 12 shows 24 in one box and 2 in the other.
        if (kol.compareTo(0.00) == 0) {
            editKol.setText("");
            editKolMip.setText("");
        } else {
            editKol.setText(ComMod.fInput.format(kol));
            // Places the cursor after the filled-in text so typing continues at the end.
            editKol.setSelection(editKol.getText().toString().length());
            editKolMip.setText(ComMod.fInput.format(kol/pack));
            editKolMip.setSelection(editKolMip.getText().toString().length());
        }
        // The price is always written, so a zero price shows as a formatted 0 rather than a blank
        // box.
        editZCen.setText(ComMod.fInput.format(zcen));
        textInfoTov.setText(name + "\n" + getString(R.string.stLab06) + " " + pack);
    }

        // обработчик кнопки ОК
    private View.OnClickListener listYes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // saveItems returns false only when reading the input throws; a network failure or a
            // reply other than "1" is handled by the request callbacks instead.
            if (!saveItems()) {
                Toast toast = Toast.makeText(DocPrhItems.this, "Ошибка при вводе данных !", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

     // обработчик кнопки Назад
    private View.OnClickListener listNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    // обработчик кнопки Помощь
    private View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // The value 6 is passed to HelpInfo under codeHelp; the help screen's result is not
            // handled here.
            intent.putExtra("codeHelp", 6);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    // изменение поля количества
    private TextWatcher kolTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Only typing by the user in this box triggers conversion, so text set by
            // mipTextWatcher or videoItems does not bounce back into the pack box.
            if (editKol.hasFocus()) {
                try {
                    // A comma is accepted as the decimal separator: "1,5" parses as 1.5, and with
                    // pack 12 the pack box shows 1.5 / 12 = 0.125.
                    Double k = Double.parseDouble(s.toString().trim().replace(",", "."));
                    editKolMip.setText(ComMod.fInput.format(k / pack));
                    editKolMip.setSelection(editKolMip.getText().toString().length());
                } catch (Exception ex) {
                    // Blank or unparseable input clears the pack box instead of showing a stale
                    // value.
                    editKolMip.setText("");
                }
            }
        }
    };

        // изменение поля количества в мипах
    private TextWatcher mipTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Same focus rule as above, so filling editKol from here does not re-enter
            // kolTextWatcher's conversion.
            if (editKolMip.hasFocus()) {
                try {
                    Double k = Double.parseDouble(s.toString().trim().replace(",", "."));
                    // Converts packs to units: 1.5 packs with pack 12 gives kol 18.
                    kol = k * pack;
                    editKol.setText(ComMod.fInput.format(kol));
                    editKol.setSelection(editKol.getText().toString().length());
                } catch (Exception ex) {
                    // Blank or unparseable input resets kol and clears the quantity box; saveItems
                    // then reads 0 from that blank box.
                    kol = 0.00;
                    editKol.setText("");
                }
            }
        }
    };

    private Boolean saveItems(){
        try {
            // A blank quantity is saved as 0 rather than treated as an error.
            if (editKol.getText().toString().trim().equalsIgnoreCase(""))
                kol = 0.00;
            else {
                // Text that does not parse throws here, and the catch below returns false.
                kol = Double.parseDouble(editKol.getText().toString().replace(",", "."));
                // Rounds the parsed value half-up to three places, for example 1.23456 becomes
                // 1.235.
                kol = new BigDecimal(kol).setScale(3, RoundingMode.HALF_UP).doubleValue();
            }
            if (editZCen.getText().toString().trim().equalsIgnoreCase(""))
                zcen = 0.00;
            else {
                zcen = Double.parseDouble(editZCen.getText().toString().replace(",", "."));
                // Price is rounded half-up to two places, for example 10.456 becomes 10.46.
                zcen = new BigDecimal(zcen).setScale(2, RoundingMode.HALF_UP).doubleValue();
            }
            StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://warehouse.example/update-prh-items.php",
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.i("prh_items ",response);
                            // Only the reply "1", with surrounding whitespace ignored, closes the
                            // screen with RESULT_OK; any other reply is logged and the screen
                            // stays open.
                            if (response.trim().equalsIgnoreCase("1")) {
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("prh_items ",error.toString());
                            Toast.makeText(DocPrhItems.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams(){
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", selID.toString());
                    // Double.toString gives the text sent, such as "1.235", or "0.0" for a blank
                    // box.
                    params.put("kol", kol.toString());
                    params.put("zcen", zcen.toString());
                    params.put("id_goods", idGood.toString());
                    params.put("old_zcen", oldZCen.toString());
                    params.put("old_kol", oldKol.toString());
                    // compare is "0" only when the rounded new price exactly equals the loaded
                    // one, for example 10.46 against 10.46, and "1" otherwise.
                    if (zcen.compareTo(oldZCen) == 0)
                        params.put("compare", "0");
                    else
                        params.put("compare", "1");
                    params.put("login", ComMod.user_login);
                    params.put("token", ComMod.user_password);
                    return params;
                }
            };
            // Each press of OK sends its own request through the app's one request queue.
            RequestQueue requestQueue = ComMod.getQueue(this);
            requestQueue.add(stringRequest);
            // true means the request was queued, not that the server accepted it.
            return true;
        } catch (Exception ex) {
            // Any parse failure above ends here before a request is built, so nothing is sent.
            return false;
        }
    }

   }
