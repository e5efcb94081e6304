/*
 * Shows goods fetched from the server in an expandable list grouped by each record's first_char
 * value, and lets the user pick, edit, add or delete one. onCreate reads the caller's defAction
 * and selBarCode extras, starts loadGoods, then puts the barcode into the search box, whose text
 * watcher runs loadGoods again with that filter. Each server reply goes through videoGoods, which
 * builds a fresh MyExpandableAdapter and expands every group when a filter is typed. Picking a
 * good either returns its code, name and prices to the caller with RESULT_OK or opens EditGood,
 * and a RESULT_OK coming back from EditGood reloads the list.
 */
package ru.dorvevio.mwcloud;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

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

public final class Goods extends AppCompatActivity {
    /**
     * Request code for EditGood; onActivityResult never checks it, so any RESULT_OK reply reloads
     * the list.
     */
    final int REQUEST_CODE_EDIT = 1;

    private EditText      edFind;
    private ExpandableListView listTov;
    private ArrayList<GoodRec> arrayGoods;
    private ProgressBar loadBar;
    /**
     * Group index of the last long-pressed row, kept so onActivityResult can expand it again after
     * an edit; -1 until the first long press.
     */
    private Integer selGroup = -1;
    /**
     * Tap behaviour from the launching intent: 2 opens the tapped good in EditGood, any other
     * value returns it to the caller.
     */
    private Integer defAction = 1;
    /**
     * Initial search text from the caller; a missing extra is turned into an empty string in
     * onCreate.
     */
    private String selBarCode = "";

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The same menu appears for group headers and goods rows, because the whole list is
        // registered in onCreate.
        getMenuInflater().inflate(R.menu.kl_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        ExpandableListView.ExpandableListContextMenuInfo info =
                (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
        // For goods rows this is the value from getChildId, i.e. the record's id field; for group
        // headers it is the group position.
        Long selID = info.id;
        int type = ExpandableListView.getPackedPositionType(info.packedPosition);

        Boolean isGroup;
        if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
            isGroup = true;
        } else {
            isGroup = false;
        }
        // Stored for group headers too, so onActivityResult expands whichever group was
        // long-pressed last.
        selGroup = ExpandableListView.getPackedPositionGroup(info.packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(info.packedPosition);

        // menu actions apply to goods only, not to group headers
        if (!isGroup) {
            // The child position is only meaningful for goods rows, which is why the lookup sits
            // inside this branch.
            GoodRec childText =
                    (GoodRec) listTov.getExpandableListAdapter().getChild(selGroup,childPosition);
            Log.i("sel_tree ", "* = " + childText.id_goods + " " + childText.getZCen() + " " + childText.pcen);
            switch (item.getItemId()) {
                case R.id.kl_info : {
                    // Edit and delete pass the record's id field, whereas selection returns
                    // id_goods to the caller.
                    runEdit(selID.intValue());
                    break;
                }
                case R.id.kl_del: {
                    runDel(selID.intValue());
                    break;
                }
                case R.id.kl_select: {
                    Intent returnIntent = new Intent();
                    // The caller reads these four extras; the same keys are used by the tap
                    // listener below.
                    returnIntent.putExtra("selTovCode", childText.id_goods);
                    returnIntent.putExtra("selTovName", childText.name);
                    returnIntent.putExtra("zCen", childText.getZCen());
                    returnIntent.putExtra("rCen", childText.pcen);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                    break;
                }
                // Unknown items go to the base class; long presses on group headers skip the
                // switch and still report the item as handled.
                default:return super.onContextItemSelected(item);

            }
        }
        return true;
    }
    private ExpandableListView.OnChildClickListener myChildClickListener = new ExpandableListView.OnChildClickListener() {
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            if (defAction == 2) {
                // The id comes from getChildId, so it is the record's id field, narrowed to int.
                runEdit((int) id);
            } else {
                GoodRec childText =
                        (GoodRec) listTov.getExpandableListAdapter().getChild(groupPosition, childPosition);
                Log.i("sel_tree ", "* = " + childText.id_goods + " " + childText.getZCen() + " " + childText.pcen + " " + childText.name);
                Intent returnIntent = new Intent();
                returnIntent.putExtra("selTovCode", childText.id_goods);
                returnIntent.putExtra("selTovName", childText.name);
                returnIntent.putExtra("zCen", childText.getZCen());
                returnIntent.putExtra("rCen", childText.pcen);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
            // Returning true marks the tap as consumed in both branches.
            return true;
        }
    };
    private View.OnClickListener listAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens EditGood with SelID -1 instead of a record id; its RESULT_OK reloads the list
            // like an edit does.
            runEdit(-1);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.goods);

        listTov = (ExpandableListView) findViewById(R.id.listGoods);
        edFind = (EditText) findViewById(R.id.edFind);
        ImageButton butAdd = (ImageButton) findViewById(R.id.butAdd);
        loadBar = (ProgressBar) findViewById(R.id.loadBar);
        // Hidden until loadGoods shows it; each request's success or error hides it again.
        loadBar.setVisibility(View.GONE);

        registerForContextMenu(listTov);
        listTov.setOnChildClickListener(myChildClickListener);
        edFind.addTextChangedListener(myTextWatcher);

        butAdd.setOnClickListener(listAdd);

        Intent i = getIntent();
        defAction = i.getIntExtra("defAction", 1);
        selBarCode = i.getStringExtra("selBarCode");

        if (selBarCode == null) selBarCode = "";
        // Issues a request with an empty search box; setText below notifies myTextWatcher, which
        // sends a second request filtered by the barcode.
        loadGoods();
        edFind.setText(selBarCode);
        listTov.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            loadGoods();
            // Guards against -1 before any long press and against the group count differing from
            // the stored index.
            if (selGroup >= 0 && selGroup < listTov.getExpandableListAdapter().getGroupCount()) {
                listTov.expandGroup(selGroup);
            }
        } else {
            // Cancelled or failed edits leave the list as it is.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void expandAllGroup() {
        Integer i;

        // Only a non-blank filter expands groups; an unfiltered list is shown collapsed.
        if (!edFind.getText().toString().trim().equalsIgnoreCase("")) {
            ExpandableListAdapter myAdapter;
            myAdapter = listTov.getExpandableListAdapter();
            for (i = 0; i <= (myAdapter.getGroupCount() - 1); i++)
                listTov.expandGroup(i);
        }
    }

    private TextWatcher myTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // Each edit of the search box sends its own request, and each reply replaces the
            // adapter when it arrives.
            loadGoods();
        }
    };

    private void loadGoods() {
        // The spinner stays visible until the success or error listener hides it.
        loadBar.setVisibility(View.VISIBLE);
        Log.i("zzz ", "start " + "https://api.example/list-goods-json.php");

        // getParams runs when Volley builds the POST body, so the filter is read from edFind at
        // send time, not when loadGoods is called.
        StringRequest myReq = new StringRequest(Request.Method.POST,
                "https://api.example/list-goods-json.php",

                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        // The reply is parsed and shown before the spinner is hidden.
                        videoGoods(response);
                        loadBar.setVisibility(View.GONE);
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        // On failure the spinner is hidden and the current list is left unchanged.
                        loadBar.setVisibility(View.GONE);
                    }


                }

        )
            {
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<String, String>();
                    // The filter is trimmed and upper-cased, e.g. " ab1 " is sent as "AB1".
                    params.put("find", edFind.getText().toString().trim().toUpperCase());
                    params.put("login", ComMod.user_login);
                    params.put("token", ComMod.user_password);
                    return params;
                }
            };
        // Requests go through the shared queue from ComMod and complete asynchronously, so the log
        // below runs before any reply.
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(myReq);
        Log.i("zzz ", "finish");
    }

    private void videoGoods (String jsonString) {
        arrayGoods = GoodRec.getListFromJSON(jsonString);
        List<String> listGroups = new ArrayList<String>();
        HashMap<String,ArrayList<GoodRec>> listChilds = new HashMap<String,ArrayList<GoodRec>>();

        // First pass records group keys in order of first appearance, e.g. records with first_char
        // B, A, B give groups [B, A].
        for (GoodRec t:arrayGoods) {
            if (!listGroups.contains(t.first_char)) {
                listGroups.add(t.first_char);
                listChilds.put(t.first_char,new ArrayList<GoodRec>());
            }
        }

        for (GoodRec t:arrayGoods) {
            // Second pass appends each record to its key's list in server order; the first pass
            // created every key, so get never returns null here.
            listChilds.get(t.first_char).add(t);
        }

        // A new adapter on every load resets which groups are expanded.
        MyExpandableAdapter listAdapter = new MyExpandableAdapter(this,listGroups,listChilds);

        listTov.setAdapter(listAdapter);
        expandAllGroup();
    }

    private void runEdit(Integer selID) {
        final Intent it = new Intent().setClass(this,EditGood.class);
        // SelID is either a record id or -1 from the add button.
        it.putExtra("SelID", selID);
        startActivityForResult(it,REQUEST_CODE_EDIT);
    }

    /**
     * Kept in a field so the dialog's positive button can read the id after runDel returns.
     */
    private Integer delID = 0;
    private void runDel(Integer selID) {
        delID = selID;
        AlertDialog.Builder builder = new AlertDialog.Builder(Goods.this);
        builder.setTitle(getString(R.string.stLab30));
        builder.setMessage(getString(R.string.stMes22) + "\n" + getString(R.string.stMes09));
        // The dialog can only be closed with one of its two buttons.
        builder.setCancelable(false);

        builder.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Only the server is asked to delete; the list refreshes when that request
                // succeeds.
                runDelFromServer(delID);
                dialog.cancel();

            }

        });

        builder.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();

            }

        });
        builder.show();

    }

    /**
     * Sends a POST to update-good with flag_del set to 1 instead of removing the row locally;
     * success reloads the whole list through loadGoods.
     */
    private void runDelFromServer(Integer selID) {
        StringRequest myReq = new StringRequest( Request.Method.POST,
                "https://api.example/update-good.php",
                new Response.Listener<String>() {

                    public void onResponse(String response) {

                        loadGoods();
                    }
                },
                new Response.ErrorListener() {
                    // Failures are ignored, so the row stays visible and the user gets no message.
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        )
        {
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                params.put("id", selID.toString());
                params.put("flag_del", "1");
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(myReq);
    }

    /**
     * Maps a group position to a key in listGroup and a child position to the list stored under
     * that key in listChild; the constructor keeps the caller's collections without copying them.
     */
    public static class MyExpandableAdapter extends BaseExpandableListAdapter {
        private Context context;
        private List<String> listGroup;
        private HashMap<String, ArrayList<GoodRec>> listChild;

        MyExpandableAdapter(Context context, List<String> listGroup, HashMap<String,ArrayList<GoodRec>> listChild) {
            this.context = context;
            this.listGroup = listGroup;
            this.listChild = listChild;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // videoGoods puts a list under every group key, so this two-step lookup succeeds for
            // the collections it builds.
            return this.listChild.get(this.listGroup.get(groupPosition)).get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The record's id field becomes the id seen in the context menu info and in
            // onChildClick.
            return listChild.get(listGroup.get(groupPosition)).get(childPosition).id;
        }

        @Override
        public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row view and inflates good_row only when none is given.
            if (v == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                v = inflater.inflate(R.layout.good_row, null);
            }
            TextView nameT = (TextView) v.findViewById(R.id.textName);
            nameT.setText(((GoodRec)getChild(groupPosition, childPosition)).name);

            TextView infoT = (TextView) v.findViewById(R.id.textInfo);
            infoT.setText(((GoodRec)getChild(groupPosition, childPosition)).prim);
            return v;

        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return listChild.get(listGroup.get(groupPosition)).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return listGroup.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return listGroup.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are plain positions, which is what info.id holds for a long-pressed
            // header.
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater =
                        (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.good_group_row, null);
            }
            String t = (String) getGroup(groupPosition);
            TextView textView = (TextView) v.findViewById(R.id.textName);
            textView.setText(t);
            return v;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets taps on goods reach myChildClickListener.
            return true;
        }
    }


}
