/*
 * Edits one document line whose quantity affects two balances: it loads the line with its
 * quantity, price, pack size and the figures from getOstI and getOstP, shows them, and posts the
 * edited quantity and price. onCreate takes SelID and codeStore from the intent, loadItems sends
 * the POST, and videoItems fills the fields and writes both balances into the info text. Two text
 * watchers keep the quantity and pack-count boxes in step through pack. On OK, saveItems rounds
 * the input and posts it only if both balances, recomputed with the new quantity, stay at zero or
 * above; Back closes with RESULT_CANCELED.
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

public class DocVnkItems extends AppCompatActivity {

    /**
     * Parsed reply; only its first element is read, and an empty reply keeps the previous list.
     */
    private ArrayList<DocItemsRec> arrayDocItems;

    private EditText editKol, editKolMip, editRCen;
    private TextView textInfoTov;
    /**
     * Working quantity and price; saveItems overwrites both from the edit boxes before the balance
     * check.
     */
    private Double kol = 0.00, rcen = 0.00;
    private String name = "";
    /**
     * Forced to 1 when the server sends 0, so the divisions by pack never divide by zero.
     */
    private Double pack = 1.00;
    /**
     * oldKol is the line quantity as loaded; with ostKolI and ostKolP it lets saveItems work out
     * both balances after the edit.
     */
    private Double oldKol = 0.00, ostKolI = 0.00, ostKolP = 0.00;
    private Long selID = -1L, codeStore = 0L;
    private String stUri = "";
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_FULL_PHOTO = 21;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vnk_doc_items);
        Button butYes = (Button) findViewById(R.id.butYes);
        Button butNo = (Button) findViewById(R.id.butNo);
        ImageButton butHelp = (ImageButton) findViewById(R.id.butHelp);
        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);
        editKol = (EditText) findViewById(R.id.editKol);
        editKolMip = (EditText) findViewById(R.id.editKolMip);
        editRCen = (EditText)findViewById(R.id.editRCen);
        textInfoTov = (TextView) findViewById(R.id.textInfoTov);
        Intent intent = getIntent();
        selID = intent.getLongExtra("SelID", -1L);
        // Sent as code_store_i; -1 is used when the extra is absent.
        codeStore = intent.getLongExtra("codeStore", -1L);
        setTitle(getString(R.string.stLab05));
        // The request is only queued here; the reply arrives after the watchers below are
        // attached, and their focus checks keep videoItems' filling from triggering conversions.
        loadItems();
        editKol.addTextChangedListener(kolTextWatcher);
        editKolMip.addTextChangedListener(mipTextWatcher);
    }

        // загрузка строки документа
    private void loadItems() {
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, "https://warehouse.example/list-vnk-items-one-with-ost-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("zzz Ok ",response);
                        videoItems(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("zzz ",error.toString());
                        Toast.makeText(DocVnkItems.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                        // Disabling OK keeps saveItems from checking and posting against balances
                        // that were never loaded.
                        findViewById(R.id.butYes).setEnabled(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", selID.toString());
                params.put("code_store_i", codeStore.toString());
                // code_store_p is always sent as the fixed value "1", while code_store_i comes
                // from the intent.
                params.put("code_store_p", "1");
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
    }

        // вывод данных позиции документа его характеристики и остатков
    public void videoItems(String response) {
        // An empty reply skips parsing; with no earlier list arrayDocItems is null and the else
        // branch resets every field.
        if (!response.equalsIgnoreCase (""))
            arrayDocItems = DocItemsRec.getListFromJSON(response);
        if (arrayDocItems != null && arrayDocItems.size() > 0) {
            kol = arrayDocItems.get(0).kol;
            rcen = arrayDocItems.get(0).rcen;
            pack = arrayDocItems.get(0).pack;
            name = arrayDocItems.get(0).name;
            oldKol = kol;
            ostKolI = arrayDocItems.get(0).getOstI();
            ostKolP = arrayDocItems.get(0).getOstP();
            // Only an exact zero is replaced; other pack values are kept as sent.
            if (pack.compareTo(0.00) == 0)
                pack = 1.00;
        } else {
            kol = 0.00;
            rcen = 0.00;
            pack = 1.00;
            name = "";
            oldKol = kol;
            ostKolI = 0.00;
            ostKolP = 0.00;
        }
        // A zero quantity leaves both quantity boxes blank; otherwise kol 24 with pack 12 shows 24
        // and 2.
        if (kol.compareTo(0.00) == 0) {
            editKol.setText("");
            editKolMip.setText("");
        } else {
            editKol.setText(ComMod.fInput.format(kol));
            editKol.setSelection(editKol.getText().toString().length());
            editKolMip.setText(ComMod.fInput.format(kol/pack));
            editKolMip.setSelection(editKolMip.getText().toString().length());
        }
        editRCen.setText(ComMod.fInput.format(rcen));
        // Both lines use label stLab07: the first adds the loaded quantity back to ostKolI, for
        // example 10 + 4 shows 14 (10 + 4), and the second takes it from ostKolP, for example 7 -
        // 4 shows 3 (7 - 4).
        textInfoTov.setText(name + "\n" + getString(R.string.stLab06) + " " + pack + "\n" +
                getString(R.string.stLab07) + " " + ComMod.fCount.format(ostKolI+oldKol) + " (" +
                ComMod.fCount.format(ostKolI) + " + " + ComMod.fCount.format(oldKol) + ")\n" +
                getString(R.string.stLab07) + " " + ComMod.fCount.format(ostKolP-oldKol) + " (" +
                ComMod.fCount.format(ostKolP) + " - " + ComMod.fCount.format(oldKol) + ")");
    }

    // обработчик кнопки ОК
    private final View.OnClickListener listYes = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // saveItems shows its own message before returning false, so a rejected save shows
            // both that message and this one.
            if (!saveItems()) {
                Toast toast = Toast.makeText(DocVnkItems.this, "Ошибка при вводе данных !", Toast.LENGTH_LONG);
                toast.show();
            }
        }
    };

     // обработчик кнопки Назад
    private final View.OnClickListener listNo = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    // обработчик кнопки Помощь
    private final View.OnClickListener listHelp = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            // The value 3 is passed to HelpInfo under codeHelp; the help screen's result is not
            // handled here.
            intent.putExtra("codeHelp", 3);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    // изменение поля количества
    private final TextWatcher kolTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Only the user's typing here converts; text set by mipTextWatcher or videoItems does
            // not trigger it.
            if (editKol.hasFocus()) {
                try {
                    // "1,5" parses as 1.5, and with pack 12 the pack box shows 0.125; unparseable
                    // input clears that box in the catch.
                    Double k = Double.parseDouble(s.toString().trim().replace(",", "."));
                    editKolMip.setText(ComMod.fInput.format(k / pack));
                    editKolMip.setSelection(editKolMip.getText().toString().length());
                } catch (Exception ex) {
                    editKolMip.setText("");
                }
            }
        }
    };

    // изменение поля количества в мипах
    private final TextWatcher mipTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            // Same focus rule, so setting editKol below does not re-enter kolTextWatcher's
            // conversion.
            if (editKolMip.hasFocus()) {
                try {
                    Double k = Double.parseDouble(s.toString().trim().replace(",", "."));
                    // 1.5 packs with pack 12 gives kol 18; saveItems later rereads the quantity
                    // from editKol anyway.
                    kol = k * pack;
                    editKol.setText(ComMod.fInput.format(kol));
                    editKol.setSelection(editKol.getText().toString().length());
                } catch (Exception ex) {
                    kol = 0.00;
                    editKol.setText("");
                }
            }
        }
    };

    private Boolean saveItems(){
        try {
            // A blank quantity is saved as 0.
            if (editKol.getText().toString().trim().equalsIgnoreCase(""))
                kol = 0.00;
            else {
                kol = Double.parseDouble(editKol.getText().toString().replace(",", "."));
                // Half-up to three places, for example 1.23456 becomes 1.235.
                kol = new BigDecimal(kol).setScale(3, RoundingMode.HALF_UP).doubleValue();
            }
            // The price has no blank check, so an empty box fails to parse and ends in the catch
            // below.
            rcen = Double.parseDouble(editRCen.getText().toString().replace(",", "."));
            // Half-up to two places, for example 10.456 becomes 10.46.
            rcen = new BigDecimal(rcen).setScale(2, RoundingMode.HALF_UP).doubleValue();

            // The loaded quantity is returned to the first balance and the new one taken from it,
            // while the second balance gets the reverse: with ostKolI 10, ostKolP 1, oldKol 4 and
            // kol 6, newKolI is 8 and newKolP is 3.
            Double newKolI = ostKolI + oldKol - kol;
            Double newKolP = ostKolP - oldKol + kol;
            Log.i("Control ostKolI", ostKolI.toString());
            Log.i("Control ostKolP", ostKolP.toString());
            Log.i("Control oldKol", oldKol.toString());
            Log.i("Control kol", kol.toString());
            Log.i("Control newKolI", newKolI.toString());
            Log.i("Control newKolP", newKolP.toString());
            // Both results must be zero or above, and exactly zero is allowed; with kol 20 in the
            // example above newKolI is -6, so nothing is sent.
            if (newKolI.compareTo(0.00) >= 0 && newKolP.compareTo(0.00) >= 0) {
                StringRequest stringRequest = new StringRequest(
                        Request.Method.POST, "https://warehouse.example/update-vnk-items.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Any successful reply closes the screen with RESULT_OK; its text
                                // is only logged, not checked.
                                Log.i("vnk_items ", response);
                                Intent intent = new Intent();
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.i("vnk_items ", error.toString());
                                Toast.makeText(DocVnkItems.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", selID.toString());
                        // Double.toString gives the text sent, such as "1.235", or "0.0" for a
                        // blank quantity.
                        params.put("kol", kol.toString());
                        params.put("rcen", rcen.toString());
                        params.put("login", ComMod.user_login);
                        params.put("token", ComMod.user_password);
                        return params;
                    }
                };
                RequestQueue requestQueue = ComMod.getQueue(this);
                requestQueue.add(stringRequest);
                // true means the request was queued, not that the server accepted it.
                return true;
            } else {
                // Shown when the new quantity would take either balance below zero; nothing is
                // sent.
                Toast.makeText(this, getString(R.string.stMes01), Toast.LENGTH_LONG).show();
                return false;
            }
        } catch (Exception ex) {
            // Any parse failure above lands here before a request is built.
            Toast.makeText(this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            return false;
        }
    }

   }
