/*
 * Lists stores from the server, filtered by a search text, and either returns the chosen store to
 * the caller or opens it in EditStore; a long press also offers selection, editing and deletion.
 * Every load goes through getListKlients, which posts the upper-cased search text with the login
 * and passes the reply to videoKlients. videoKlients replaces arrayKl and builds a new
 * KlientAdapter over it. Search edits, OK results from EditStore and finished deletions all start
 * that load again. Row taps and menu items index arrayKl by list position, so they use the list
 * from the last reply.
 */
package ru.dorvevio.mwcloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

/**
 *
 *
 * Форма списка складов, контекстное меню формы, вызов формы редактирования
 *
 ********************************************************************************/

public  class Stores extends AppCompatActivity {


    /**
     * Shown while a load or delete request is out, and hidden in both reply callbacks.
     */
    private ProgressBar loadBar;
    /**
     * From the defAction extra, default 1: 2 makes a tap open the editor, and other values return
     * the store to the caller.
     */
    private Integer defAction = 1;

    /**
     * При создании формы
     *
     ***************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stores);

        listKl = (ListView) findViewById(R.id.listKlients);
        edFind = (EditText) findViewById(R.id.edFind);
        loadBar = (ProgressBar) findViewById(R.id.loadBar);
        loadBar.setVisibility(ProgressBar.GONE);

        ImageButton addButton = (ImageButton) findViewById(R.id.butAdd);

        registerForContextMenu(listKl);
        listKl.setOnItemClickListener(myItemClickListener);
        // The watcher is attached before the first load, but onCreate sets no text, so it does not
        // fire here.
        edFind.addTextChangedListener(myTextWatcher);
        addButton.setOnClickListener(listAdd);


        Intent intent = getIntent();
        defAction = intent.getIntExtra("defAction", 1);
        Boolean flagAll = intent.getBooleanExtra("flagAll", true);

        // The first load runs with whatever text the field starts with.
        loadKlients ();

        listKl.requestFocus();

    }

    /**
     *
     * Процедура, выполняемая при получении фокуса
     */
    @Override
    protected void onResume() {
        super.onResume();
    }




    /**
     * Формируем контекстное меню при длинном нажатии на позицию списка
     *
     ****************************************************************************************/
    @Override
    public void  onCreateContextMenu(ContextMenu menu,  View v,
                                     ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kl_menu, menu);
        // получаем инфу о пункте списка
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Position of the long-pressed row, kept in selPosStore because onContextItemSelected
        // indexes arrayKl with it.
        selPosStore =info.position;
    }

    /***************************************************************************************
     * Обработка выбора пункта контекстного меню
     *
     ***************************************************************************************/
    @Override
    public boolean onContextItemSelected (@NonNull final MenuItem item) {
        Intent intent;
        Integer id;

        switch (item.getItemId()) {
            case R.id.kl_select:

                // Same result as a tap in selection mode: the id as a long, the name, and type_kl
                // as the group, under selKlCode, selKlName and selKlGroup.
                Long codeKl = (long) arrayKl.get(selPosStore).id;
                Integer codeGroup = arrayKl.get(selPosStore).type_kl;
                String klName = arrayKl.get(selPosStore).name;
                intent = new Intent();
                intent.putExtra("selKlCode", codeKl);
                intent.putExtra("selKlName",klName);
                intent.putExtra("selKlGroup", codeGroup);

                setResult(RESULT_OK, intent);
                finish();

                break;

            case R.id.kl_info:
                // Edit and delete act on the row's id only when it is present; a null id leaves
                // the menu with no action.
                id = arrayKl.get(selPosStore).id;
                if (id != null) {
                    runEdit(id);
                }
                break;

            case R.id.kl_del:
                id = arrayKl.get(selPosStore).id;
                if (id != null) {
                    runDel (id);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }


    /**
     * Request code for EditStore; onActivityResult does not check it, and EditStore is the only
     * activity this screen starts for a result.
     */
    final int REQUEST_CODE_EDIT = 1;                        // номер запроса для редактирования

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the editor, for a new or a changed store, reloads the list; other
        // results go to the default handler.
        if (resultCode == RESULT_OK) {
            loadKlients();
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Событие при изменении текста в поле поиска
     *******************************************************/
    private TextWatcher myTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            // Every finished edit of the search text posts a new load with the current text.
            loadKlients();
        }
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    /**
     *
     *  Нажатие на кнопку добавления склада
     **********************************************************************************/
    private View.OnClickListener listAdd = new View.OnClickListener(){
        public void onClick(final View v) {
            // Opens EditStore with -1 as SelID instead of a row's id; an OK result reloads the
            // list.
            runEdit(-1);
        }
    };

    /**
     *
     *  Выделение строки списка складов
     **********************************************************************************/
    private AdapterView.OnItemClickListener myItemClickListener =
            new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                        long id) {

                    // position indexes arrayKl directly, which holds because the adapter is built
                    // over that same list.
                    if (defAction == 2) {
                        Integer id_org = arrayKl.get(position).id;
                        if (id_org != null) {
                            runEdit(id_org);
                        }
                    }
                    else {
                        // Selection mode: the unboxed id, type_kl and name go back through
                        // setResult, and the screen closes.
                        Long codeKl = (long) arrayKl.get(position).id;
                        Integer codeGroup = arrayKl.get(position).type_kl;
                        String klName = arrayKl.get(position).name;
                        Intent intent = new Intent();
                        intent.putExtra("selKlCode", codeKl);
                        intent.putExtra("selKlName",klName);
                        intent.putExtra("selKlGroup", codeGroup);

                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            };



    // ==============================Загрузка с сервера ====================================

    private void loadKlients() {
        getListKlients ();
    }

    /****************************************************************************************
     *  Отобразить склады
     *
     ***************************************************************************************/
    private void videoKlients (String json) {
            // An empty reply keeps the current list and adapter; any other reply replaces arrayKl
            // and the adapter together, so positions keep matching.
            if (!json.equalsIgnoreCase("")) {
                arrayKl  = KlientRec.getListFromJSON(json);

                // создаем адаптер
                KlientAdapter adapter = new KlientAdapter(this);
                listKl.setAdapter(adapter);
            }

    }

    /**
     *  Загрузка списка складов с сервера
     *
     * **********************************************************************************/
    private void getListKlients() {
        loadBar.setVisibility(ProgressBar.VISIBLE);
        // POST request; Volley reads getParams when it sends, so the search text at that moment is
        // used.
        final StringRequest sr = new StringRequest(Request.Method.POST, "https://warehouse.example/list-stores-json.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                videoKlients(response);
                // Redraw first, then hide the bar; an error only hides the bar and keeps the old
                // list.
                loadBar.setVisibility(ProgressBar.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadBar.setVisibility(ProgressBar.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The search text is trimmed and upper-cased, so " north " is sent as "NORTH".
                params.put("upname", edFind.getText().toString().trim().toUpperCase());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);

                return params;
            }
        };
        // Shared queue from ComMod; Volley delivers the callbacks on the main thread, where they
        // update views.
        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(sr);

    }


    private class KlientAdapter extends ArrayAdapter<KlientRec> {

        public KlientAdapter(@NonNull Context context) {
            // Passes arrayKl as the backing list, so getItem(position) and arrayKl.get(position)
            // give the same record.
            super(context, R.layout.klient_row, arrayKl);
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Заполнение  строки списка
            KlientRec nn = getItem(position);

            // Rows are recycled, so every field is rewritten below; textDolg is always cleared, so
            // no old text stays on a reused row.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.klient_row, null);
            }

            TextView textName = (TextView) convertView.findViewById(R.id.textName);
            textName.setText(nn.name);

            TextView textInfo = (TextView) convertView.findViewById(R.id.textInfo);
            textInfo.setText(nn.prim);

            TextView textDolg = (TextView) convertView.findViewById(R.id.textDolg);
            textDolg.setText("");

            return convertView;
        }
    }

    /**
     * Запуск на редактирование
     */
    private void runEdit(Integer id) {

        Intent intent = new Intent().setClass(this, EditStore.class);
        // SelID is the store id, or -1 from the add button; the editor's OK result comes back to
        // onActivityResult and reloads the list.
        intent.putExtra("SelID", id);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    /**
     * Id awaiting confirmation; runDel sets it just before showing the dialog, and the confirm
     * button reads it.
     */
    private Integer delID = 0;
    /**
     * отработать сообщение на запрос удаления склада
     ************************************************************************************************/
    private void runDel (Integer id) {
        delID = id;
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.stLab51));
        alert.setMessage(getString(R.string.stMes081) + "\n" + getString(R.string.stMes09));
        // Not cancelable, so neither back nor a touch outside dismisses it; the user must pick
        // confirm or cancel.
        alert.setCancelable(false);

        alert.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The listener's id parameter is the button code, which is why the store id comes
                // from delID instead.
                runDelFromServer (delID);
                dialog.cancel();
            }
        });

        alert.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        //create an alert dialog
        AlertDialog alertD = alert.create();
        alertD.show();
    }

    /**
     *
     * Удаление строки из Справочника
     *
     ************************************************************************/
    private void runDelFromServer(Integer id) {
        // Deletion is a POST to the update script with flag_del set to 1 and the store id.
        loadBar.setVisibility(ProgressBar.VISIBLE);
        final StringRequest sr = new StringRequest(Request.Method.POST, "https://warehouse.example/update-store.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Any reply, whatever its content, reloads the list so it shows the server's
                // current state; an error only hides the bar.
                loadKlients();                          // после корректировки запрос на сервер
                loadBar.setVisibility(ProgressBar.GONE);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadBar.setVisibility(ProgressBar.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", id.toString());
                params.put("flag_del", "1");
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(sr);

    }

    /**
     * Its text is read when each load request is sent, and every change to it starts a new load.
     */
    private EditText edFind;        // поле ввода поиска
    private ListView listKl;
    /**
     * Row position of the last long press; null until one happens.
     */
    private Integer selPosStore;
    /**
     * Stores from the last non-empty reply; null before the first one, and the adapter and all
     * click handlers read from it.
     */
    private ArrayList<KlientRec> arrayKl;

}
