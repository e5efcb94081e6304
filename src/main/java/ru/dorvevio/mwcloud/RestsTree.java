/*
 * Shows the stock of one store as an expandable list, grouped by each record's first_char, and
 * either returns the picked good to the caller or opens it for editing. onCreate reads the launch
 * extras and starts loadGoods. loadGoods posts the search text, store code and login to the
 * server. The reply goes to videoGoods, which drops goods with no stock, builds the groups and
 * installs a new MyExpandableAdapter. Every edit of the search field and every OK result from
 * EditGood repeat that load. Taps and the long-press menu read GoodRec objects back through the
 * adapter, so they depend on the adapter set by the last reply.
 */
package ru.dorvevio.mwcloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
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
import java.util.List;
import java.util.Map;

import ru.dorvevio.mwcloud.rec.GoodRec;

public  final class RestsTree extends AppCompatActivity {

    /**
     * Group index of the last long-pressed row, whether group or child; it stays -1 until then,
     * and onActivityResult re-expands this group after an edit.
     */
    private Integer selGroup = -1 ;
    /**
     * Launch mode from the defAction extra, default 1: 2 makes a tap open the editor, and any
     * other value makes a tap return the good to the caller.
     */
    private Integer defAction = 1 ;
    /**
     * Store whose stock is loaded; it comes from the codeStore extra (default 1) and is sent as
     * code_store.
     */
    private Long codeStore = 1l;
    /**
     * Display mode read from settings in onResume: 0 shows the labelled value held in stock on
     * each row, and any other value blanks that field.
     */
    private Integer selMode = 0;

    private ProgressBar loadBar;
    private ExpandableListView listTov;
    private EditText edFind;


    /**
     * The long-press menu uses kl_menu; items other than kl_select and kl_info fall through to the
     * default handler below.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.kl_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // The menu was registered on an ExpandableListView, so the menu info carries a packed
        // position that encodes the row type, group and child.
        ExpandableListView.ExpandableListContextMenuInfo mi = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();

        Boolean flagGroup =
                ExpandableListView.getPackedPositionType(mi.packedPosition) == ExpandableListView.PACKED_POSITION_TYPE_GROUP;
        // Stored before the group check, so a long press on a header still records which group to
        // reopen after an edit.
        selGroup  = ExpandableListView.getPackedPositionGroup(mi.packedPosition);
        if (flagGroup) {
            return true;    // у группы нет товара для выбора
        }
        // Child index within selGroup; the GoodRec comes from the current adapter, so it matches
        // the rows drawn from the last reply.
        Integer selChild  = ExpandableListView.getPackedPositionChild(mi.packedPosition);
        GoodRec rec = (GoodRec) listTov.getExpandableListAdapter().getChild(selGroup, selChild);
        Log.i("sel_tree ", "* = " + rec.id_goods + " " + rec.getZCen() + " " + rec.pcen);

        if (!flagGroup) {
            switch (item.getItemId()) {
                case R.id.kl_select:
                    // Returns the same four extras as a tap in selection mode (code, name, held
                    // value and retail price), then closes the screen.
                    Intent data = new Intent();
                    data.putExtra("selTovCode", rec.id_goods);
                    data.putExtra("selTovName", rec.name);
                    data.putExtra("zCen", rec.getZCen());
                    data.putExtra("rCen", rec.pcen);

                    setResult(RESULT_OK, data);
                    finish();
                    break;

                case R.id.kl_info:

                    // Opens EditGood for this good's id_goods and waits for its result.
                    runEdit(rec.id_goods.intValue());
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     *  При создании формы
     *
     ***************************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rests_tree);
        listTov = findViewById(R.id.listGoods);
        edFind = findViewById(R.id.edFind);
        // The bar starts hidden; loadGoods shows it while a request is out.
        loadBar = (ProgressBar) findViewById(R.id.loadBar);
        loadBar.setVisibility(ProgressBar.GONE);

        // A long press brings up kl_menu through onCreateContextMenu; a plain tap goes to
        // myChildClickListener.
        registerForContextMenu(listTov);  // для длинного нажатия

        listTov.setOnChildClickListener(myChildClickListener);        // одинарное нажатие

        Intent intent = getIntent();
        defAction = intent.getIntExtra("defAction", 1);
        // An optional barcode from the caller seeds the search field; a null value becomes empty,
        // so the first load then sends an empty find.
        String findText = intent.getStringExtra("selBarCode");

         if (findText == null) {
            findText="";
         }
        codeStore = intent.getLongExtra("codeStore", 1);

        // The text is set before the watcher is attached, so filling the field does not fire a
        // second load beside the explicit one below.
        edFind.setText(findText);
        loadGoods();        // загрузка списка товаров с сервера
        listTov.requestFocus();
        edFind.addTextChangedListener(myTextWatcher);

    }

    /**
     * Each finished edit posts a new request. expandAllGroup here works on the adapter still in
     * place, and videoGoods expands the groups again once the new reply is shown.
     */
    private final TextWatcher myTextWatcher = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            loadGoods();
            expandAllGroup(); // разорвать все группы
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
     * Чтение режима отображения из настроек
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so a mode changed in settings applies to rows drawn after
        // returning; rows already drawn keep their text until they are redrawn.
        selMode = ComMod.setOptions.getInt("mode", 0);

    }


    final private ExpandableListView.OnChildClickListener myChildClickListener = new ExpandableListView.OnChildClickListener()
    {
        @Override
        public boolean onChildClick(ExpandableListView parent, View view,
                                    int groupPosition, int childPosition, long id) {


            // In edit mode, the id passed on is the adapter's child id, which getChildId takes
            // from GoodRec.id.
            if (defAction == 2) {
                runEdit((int)id);

            }
            else {
                // Selection mode: the chosen good goes back through setResult with the same extras
                // as the menu's select item.
                GoodRec rec = (GoodRec) listTov.getExpandableListAdapter().getChild(groupPosition, childPosition);
                Log.i("sel_tree ", "* = " + rec.id_goods + " " + rec.getZCen());

                Intent data = new Intent();
                data.putExtra("selTovCode", rec.id_goods);
                data.putExtra("selTovName", rec.name);
                data.putExtra("zCen", rec.getZCen());
                data.putExtra("rCen", rec.pcen);

                setResult(RESULT_OK, data);
                finish();
            }

            return true; // Return true if the click was handled.
        }
    };


    /**
     * Request code for EditGood; onActivityResult does not check it, and EditGood is the only
     * activity this screen starts for a result.
     */
    final int REQUEST_CODE_EDIT = 1;                            // номер запроса для редактирования товара

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any OK result from the editor reloads the whole list; any other result is passed to the
        // default handler and leaves the list as it is.
        if (resultCode == RESULT_OK) {
            loadGoods();        // загрузка списка товаров с сервера
            // selGroup is still -1 if no long press has happened, and then no group is expanded.
            if (selGroup >=0) {
                listTov.expandGroup(selGroup);
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Запуск на редактирование
     *************************************************************************/
    private void runEdit(Integer id) {
        // SelID carries the id to edit; the editor's OK result arrives in onActivityResult and
        // triggers a reload.
        Intent intent = new Intent().setClass(this, EditGood.class);
        intent.putExtra("SelID", id);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    /**
     *
     * Раскрыть все группы, если задан текст поиска
     */
    private void expandAllGroup () {
        // The trimmed search text decides: an empty or all-space field leaves the groups as the
        // user set them, while any other text opens every group so all matches show.
        String findText = edFind.getText().toString().trim();
        // The list has no adapter until the first reply has been shown, so edits made before then
        // skip expansion.
        if (!findText.equalsIgnoreCase("") && listTov.getExpandableListAdapter() != null) {
            int count = listTov.getExpandableListAdapter().getGroupCount();
            for (int position = 0; position <= count - 1; position++)
                listTov.expandGroup(position);
        }
    }

    /**
     *  Загрузка остатков с сервера
     *
     */

    private void loadGoods () {
        // The app's one queue holds a load until the one before it to the same URL has answered,
        // so replies to fast typing come in the order typed and the last one wins.
        loadBar.setVisibility(ProgressBar.VISIBLE);
        Log.i("zzz ", "start " + "https://warehouse.example/rep-ost-json-v2.php");
        // POST request. Volley calls getParams when it builds the body, so the search field is
        // read at send time rather than at the moment of the edit.
        StringRequest sr = new StringRequest(Request.Method.POST, "https://warehouse.example/rep-ost-json-v2.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Parse and redraw first, then hide the bar; on error only the bar is hidden and
                // the previous list stays.
                videoGoods(response);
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
                // The search text is trimmed and upper-cased, so " abc " is sent as "ABC".
                params.put("find", edFind.getText().toString().trim().toUpperCase());
                params.put("flag_zero", "0");
                params.put("code_store", codeStore.toString());
                // The login and the stored password (as token) come from ComMod and are sent with
                // every request.
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        // Shared queue from ComMod; Volley delivers both callbacks on the main thread, which lets
        // them change views.
        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(sr);
        Log.i("zzz ", "finish");

    }

    /**
     *  Отобразить остатки
     *
     */
    private void videoGoods (String json) {
        // разбор группы
        ArrayList<GoodRec> listGoods = GoodRec.getListFromJSON(json);
        // Walks backward so that removing an item does not shift the ones still to be checked;
        // with stock 5, 0 and -2, only the first good remains.
        for (int i=listGoods.size()-1; i>=0; i--) {
            if (listGoods.get(i).getOst().compareTo(0.0d) <= 0)
                listGoods.remove(i);
        }

        // Groups keep the order in which each first_char first appears in the reply.
        ArrayList<String> listGroup = new ArrayList <String> ();         // лист групп товаров
        HashMap<String, ArrayList<GoodRec>> listChild = new  HashMap<String, ArrayList<GoodRec>> ();  // список товаров для каждой группы

        // Cоздаем группы
        for (GoodRec gg : listGoods) {
            // contains is a linear scan, so building the groups costs groups times goods;
            // first_char values "A", "B", "A" give the groups [A, B].
            if (!listGroup.contains(gg.first_char)) {
                listGroup.add(gg.first_char);
                listChild.put(gg.first_char, new ArrayList<GoodRec>());
            }
        }

        // Cоздаем дочерние элементы в группах
        for (GoodRec good: listGoods) {
            // Every first_char was added as a key above, so get never returns null here; with "A",
            // "B", "A", group A holds two goods in reply order.
            ArrayList<GoodRec> tmp = listChild.get(good.first_char);
            tmp.add(good);
        }

        // Адаптер экспандабле листа
        MyExpandableAdapter adapter = new MyExpandableAdapter(this, listGroup, listChild);
        listTov.setAdapter(adapter);
        expandAllGroup();
    } // VideoGoods

    /**
     *
     * Адаптер списка
     *
     *************************************************************************/

    public class MyExpandableAdapter extends BaseExpandableListAdapter {

        /**
         * Inner, non-static class, so rows read selMode and string resources from the enclosing
         * activity; the context is only used to get a LayoutInflater.
         */
        private final Context context;
        private List<String> listGroup;
        /**
         * Maps each group name to its goods; every name in listGroup must be a key here, or the
         * lookups below throw NullPointerException.
         */
        private final HashMap<String, ArrayList<GoodRec>> listChild;


        MyExpandableAdapter(Context context, List<String> listGroup,
                            HashMap<String, ArrayList<GoodRec>> listChild) {
            this.context = context;
            this.listGroup = listGroup;
            this.listChild = listChild;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Two-step lookup: the position gives the group name, the name gives its list, and the
            // child index gives the GoodRec.
            return this.listChild.get(this.listGroup.get(groupPosition)).get(childPosition);
        }


        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is GoodRec.id, and the tap listener hands this value to runEdit in edit
            // mode.
            return listChild.get(listGroup.get(groupPosition)).get(childPosition).id;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            // Rows are recycled, so a view is inflated only when none is given, and every field is
            // rewritten below so a reused row shows no stale text.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) ;
                convertView = inflater.inflate(R.layout.rest_row, null);
            }

            TextView textName = (TextView) convertView.findViewById(R.id.textName);
            textName.setText (((GoodRec) getChild(groupPosition, childPosition)).name);


            TextView textOst = (TextView) convertView.findViewById(R.id.textOstKol);
            textOst.setText(ComMod.fCount.format(((GoodRec) getChild(groupPosition, childPosition)).getOst()));

            // Mode 0 shows the labelled held value; other modes clear the field, which a recycled
            // row may still hold.
            if (selMode.compareTo(0) == 0) {
                // заключенная в остатке
                TextView textZCen = (TextView) convertView.findViewById(R.id.textZCen);
                textZCen.setText(getString(R.string.stLab18) + " " + ComMod.fSum.format(((GoodRec) getChild(groupPosition, childPosition)).getZCen()));
            }
            else {
                // заключенная в остатке
                TextView textZCen = (TextView) convertView.findViewById(R.id.textZCen);
                textZCen.setText("");
            }

            // розничная цена
            TextView textPCen = (TextView) convertView.findViewById(R.id.textPCen);
            // Retail price pcen, labelled and formatted with ComMod.fSum like the held value.
            textPCen.setText(getString(R.string.stLab19) + " " + ComMod.fSum.format(((GoodRec) getChild(groupPosition, childPosition)).pcen));

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return this.listChild.get(this.listGroup.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return this.listGroup.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return this.listGroup.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // The group id is just its position; since hasStableIds returns false, the list does
            // not rely on ids staying the same across reloads.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) ;
                convertView = inflater.inflate(R.layout.good_group_row, null);
            }
            // получаем информацию по текущей группе
            String headerTitle = (String) getGroup(groupPosition);
            TextView textName = (TextView) convertView.findViewById(R.id.textName);
            textName.setText (headerTitle);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {      return false;        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {     return true;         }
    }

}
