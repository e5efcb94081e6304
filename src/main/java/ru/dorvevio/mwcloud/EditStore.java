/*
 * Shows one store in an edit form with a name and a note, and posts changes to the server as an
 * update or an insert. The "SelID" extra picks the store, and -1 means a new one. Loading, the
 * first-record fill, turning off save after a failed load, and the finish-on-success flow work the
 * same as in the counterparty form. Store records are parsed with KlientRec, and the layout reuses
 * the counterparty field ids. Unlike the counterparty form, no type parameter is read or sent.
 */
package ru.dorvevio.mwcloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.dorvevio.mwcloud.rec.KlientRec;

public class EditStore extends AppCompatActivity {
    private EditText edName;
    private EditText edPrim;
    /**
     * A value of -1 means a new store. It chooses the insert request in saveKl; any other value
     * chooses the update request.
     */
    private Integer selID=-1;                                                                       // код редактируемой строки
    /**
     * Store records are parsed into KlientRec objects, and only the name and note are read from
     * them.
     */
    private ArrayList<KlientRec> arrayKl;                                                         // массив объектов

    Button butSave;
    Button butCancel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_store);

        // These view ids are looked up inside the edit_store layout.
        edName = findViewById(R.id.editNameKl);
        edPrim = findViewById(R.id.editPrimKl);
        butCancel = findViewById(R.id.labFind);
        butSave = findViewById(R.id.butSave);

        butSave.setOnClickListener(listSave);
        butCancel.setOnClickListener(listCancel);

        final Intent intent = getIntent();                                                            // Получим интент
        // Without the extra the value is -1, so the form opens blank for a new store.
        selID = intent.getIntExtra("SelID", -1);

        // The request is asynchronous. The name and note appear only after the server answers.
        loadKl();                                                                                   // Загрузка данных

        edName.requestFocus();
    }
// ------------------------------------------------------- слушатели событий --------------------------------------------------

    private View.OnClickListener listSave =                                                         // обработчик кнопки
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveKl();
                }
            };

    private View.OnClickListener listCancel =                                                       // обработчик кнопки
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            };
//------------------------------------------------------- Функции ----------------------------------------------
    private void loadKl() {                                                                       // Загрузка формы склада
        // The fields are cleared first, so a failed load leaves them empty.
        edName.setText("");
        edPrim.setText("");

        Log.i("zzz ", "start " + "https://service.example/list-stores-json.php");
        StringRequest request = new StringRequest(Request.Method.POST, "https://service.example/list-stores-json.php",// формируем строку запроса
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {                                       // отлов ответа сервера на запрос "список складов"
                        // An empty body is skipped. When several stores come back, only the first
                        // fills the form.
                        if (!response.equalsIgnoreCase("")) {
                            arrayKl = KlientRec.getListFromJSON(response);
                            if (arrayKl.size()>0) {
                                edName.setText(arrayKl.get(0).name);
                                edPrim.setText(arrayKl.get(0).prim);
                            }

                        }
                        Log.i("zzz Ok ", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {                                // отлов ошибки запроса "список складов"
                        Log.i("zzz ", error.toString());
                        Toast.makeText(EditStore.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                        // When an existing store fails to load, saving is turned off so empty
                        // fields are never sent as an update. A new store can still be saved.
                        if (selID!=-1) butSave.setEnabled(false);
                    }
                })
        {
            @Override
            protected Map<String, String> getParams() {                                             // установка параметров запроса "список складов"
                Map<String, String> map = new HashMap<>();
                // The id goes with every load request, including -1 for a new store.
                map.put("id", selID.toString());
                map.put("login", ComMod.user_login);
                map.put("token", ComMod.user_password);
                return map;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(request);
    }

    private void saveKl() {                                                                         // Сохранение склада

        // An existing id sends an update with that id. A -1 id sends an insert without one.
        if (selID!=-1) {
            Log.i("zzz ", "start " + "https://service.example/update-store.php");
            StringRequest request = new StringRequest(Request.Method.POST, "https://service.example/update-store.php",// формируем строку запроса
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {                                   // отлов ответа сервера на запрос
                            Log.i("zzz Update Ok ", response);
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            // The screen closes with RESULT_OK only after a successful answer. An
                            // error shows a toast and keeps the form open for another try.
                            finish();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {                            // отлов ошибки запроса
                            Log.i("zzz ", error.toString());
                            Toast.makeText(EditStore.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {                                         // установка параметров запроса
                    Map<String, String> map = new HashMap<>();
                    // The update sends the id, name and note.
                    map.put("id", selID.toString());
                    map.put("name", edName.getText().toString());
                    map.put("prim", edPrim.getText().toString());
                    map.put("login", ComMod.user_login);
                    map.put("token", ComMod.user_password);
                    return map;
                }
            };
            RequestQueue queue = ComMod.getQueue(this);
            queue.add(request);
        }
        else {
            Log.i("zzz ", "start " + "https://service.example/insert-store.php");
            StringRequest request = new StringRequest(Request.Method.POST, "https://service.example/insert-store.php",// формируем строку запроса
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
                            Toast.makeText(EditStore.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {                                         // установка параметров запроса
                    Map<String, String> map = new HashMap<>();
                    // The insert sends only the name and note, and the server assigns the new
                    // store its id.
                    map.put("name", edName.getText().toString());
                    map.put("prim", edPrim.getText().toString());
                    map.put("login", ComMod.user_login);
                    map.put("token", ComMod.user_password);
                    return map;
                }
            };
            RequestQueue queue = ComMod.getQueue(this);
            queue.add(request);
        }
    }
}
