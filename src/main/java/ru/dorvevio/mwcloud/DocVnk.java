package ru.dorvevio.mwcloud;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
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

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.dorvevio.mwcloud.rec.DocItemsRec;
import ru.dorvevio.mwcloud.rec.DocRec;
import ru.dorvevio.mwcloud.rec.GoodRec;

/**
 * Reads the extras "modeInd" and "SelID" when launched. It returns RESULT_OK after a successful
 * save and RESULT_CANCELED when the No button is pressed.
 */
public class DocVnk extends AppCompatActivity {

    /**
     * The value 1, which is also the default when the extra is absent, makes the screen read-only.
     * Any other value enables editing.
     */
    private Long selMode;
    /**
     * Server id of the document. The default -1 means it is not saved yet: saving then uses the
     * insert endpoint, and goods picked for it are not inserted.
     */
    private Long selID;
    private ListView listItems;
    private TextView labInfoDoc;
    /**
     * List position recorded when the context menu opens and read later in onContextItemSelected.
     * It stays null until a menu has been opened.
     */
    private Integer selPosItems;
    private EditText  editPrim;
    private Button    butStoreI,butStoreP, butDocDat;
    private SimpleCursorAdapter adpItems;
    /**
     * Request codes are matched in onActivityResult. Any code without its own branch falls through
     * to the barcode-result parser. REQUEST_CAMERA is used only for the permission request, never
     * to launch an activity.
     */
    final int REQUEST_CODE_SEL_KL       =10;
    final int REQUEST_CODE_HELP         =20;
    final int REQUEST_CODE_SEL_TOV      =30;
    final int REQUEST_CODE_EDIT_TOV     =40;
    final int REQUEST_CODE_HTML         =50;
    final int REQUEST_CODE_CARD_GOOD    =60;
    final int REQUEST_CAMERA            =70;
    final int REQUEST_CODE_SEL_STORE_I  =80;
    final int REQUEST_CODE_SEL_STORE_P  =90;

    /**
     * Document date. It is set from the server in videoDoc or from the picker in showDocDat, shown
     * through localDF, and sent to the server through dbDF.
     */
    private final Calendar docD= Calendar.getInstance();
    private Long    codeStoreI=0L;
    private String  nameStoreI="";
    private Long    codeStoreP=0L;
    private String  nameStoreP="";
    private String  prim="";

    /**
     * Rows currently shown. videoItems replaces this list as a whole, and positions from the list
     * view and context menu index into it. Its size decides whether the stores may still be
     * changed.
     */
    private ArrayList<DocItemsRec> arrayDocItems = new ArrayList<>();
    /**
     * Parsed header records; only the first element is used.
     */
    ArrayList<DocRec> arrayDoc;

    /**
     * localDF formats dates for the screen and the report, while dbDF (yyyy-MM-dd) is the format
     * exchanged with the server.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF= new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vnk_doc);

        Button butYes   =findViewById(R.id.butYes);
        Button butNo    =findViewById(R.id.butNo);
        ImageButton butHelp     =findViewById(R.id.butHelp);

        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);

        butStoreI=findViewById(R.id.butStoreI);
        butStoreP=findViewById(R.id.butStoreP);

        butDocDat=findViewById(R.id.butDD);
        Button butAdd   =findViewById(R.id.butAdd);
        Button butAddBarCode   =findViewById(R.id.butAddBarCode);

        butStoreI.setOnClickListener(listStoreI);
        butStoreP.setOnClickListener(listStoreP);
        butDocDat.setOnClickListener(listDocDat);
        butAdd.setOnClickListener(listAdd);
        butAddBarCode.setOnClickListener(listAddBarCode);

        Button  butPrint=findViewById(R.id.butPrint);
        butPrint.setOnClickListener(listPrint);

        editPrim =findViewById(R.id.editPrim);

        labInfoDoc=findViewById(R.id.labInfoDoc);

        listItems = findViewById(R.id.listItems);
        registerForContextMenu(listItems);

        // If the extras are missing, the defaults are modeInd 1 (read-only) and SelID -1 (new
        // document).
        Intent intent = getIntent();
        selMode= intent.getLongExtra("modeInd",1);
        selID  = intent.getLongExtra("SelID",-1);

        // Read-only mode disables every editing control. It also unregisters the context menu, so
        // a long press on a row shows nothing.
        if (selMode==1){
            butYes.setEnabled(false);
            butStoreI.setEnabled(false);
            butStoreP.setEnabled(false);
            butDocDat.setEnabled(false);

            editPrim.setEnabled(false);

            butAdd.setEnabled(false);
            butAddBarCode.setEnabled(false);
            unregisterForContextMenu(listItems);
        }
        // Tapping a row opens the row editor only when the screen is editable.
        if (selMode!=1){
            listItems.setOnItemClickListener(myItemClickListener);
        }
        // Both requests are queued one after the other and answered asynchronously. Each one fills
        // its own part of the screen when its response arrives, in either order.
        loadDoc();
        loadItems();

        listItems.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Fetches the header for selID. On success videoDoc parses and shows it. On failure a toast is
     * shown and the Yes button is disabled, so this header can no longer be saved from this
     * screen.
     */
    private void loadDoc() {
        final String url = "https://api-host.example/list-vnk-json.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("zzz Ok ",response);
                        videoDoc(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error1) {
                        Log.i("zzz ",error1.toString());
                        Toast.makeText(DocVnk.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
                        findViewById(R.id.butYes).setEnabled(false);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id",selID.toString());
                params.put("login",ComMod.user_login);
                params.put("token",ComMod.user_password);
                return params;
            }
        };
        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
        Log.i("zzz ", "finish");
    }

    /**
     * Shows the header from the server response. The defaults are set first, so an empty response
     * or an empty array still leaves a complete header: today's date, both store codes 1, blank
     * names and an empty note.
     */
    public void videoDoc(String rez) {

        docD.setTime(Calendar.getInstance().getTime());
        codeStoreI=1L;
        nameStoreI="";
        codeStoreP=1L;
        nameStoreP="";
        prim="";

        // An empty response keeps the defaults just set.
        if (!rez.equalsIgnoreCase("")) {
            arrayDoc = DocRec.getListFromJSON(rez);
            if (arrayDoc.size()>0){
                DocRec docRec=arrayDoc.get(0);
                try {
                    // docdate must match yyyy-MM-dd. A string that does not throws ParseException,
                    // and the date falls back to the current moment.
                    docD.setTime(dbDF.parse(docRec.docdate));
                } catch (ParseException e) {
                    docD.setTime(Calendar.getInstance().getTime());
                };

                codeStoreI=docRec.id_stores_i.longValue();
                nameStoreI=docRec.name_stores_i;

                codeStoreP=docRec.id_stores_p.longValue();
                nameStoreP=docRec.name_stores_p;

                prim=docRec.prim;
            }
        }

        // Button labels are a fixed prefix followed by ": " and the store name.
        butStoreI.setText(getString(R.string.stLab26_1)+": "+nameStoreI);
        butStoreP.setText(getString(R.string.stLab27_1)+": "+nameStoreP);

        butDocDat.setText(localDF.format(docD.getTime()));
        editPrim.setText(prim);
    }

    /**
     * Reads the trimmed note and queues the save. It returns true as soon as the request is
     * queued, because the server's answer arrives later through the listeners. On success the
     * screen sets RESULT_OK and finishes. On failure it shows a toast and stays open with the
     * edits intact.
     */
    private Boolean saveDoc() {
        prim=editPrim.getText().toString().trim();

        final String api_doc;
        // A document with no id yet (-1) is inserted; any other id is updated.
        if (selID==-1L){
             api_doc="https://api-host.example/insert-vnk.php";
        }else {
            api_doc="https://api-host.example/update-vnk.php";
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, api_doc,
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
                        Log.i("zzz Error ",error.toString());
                        Toast.makeText(DocVnk.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                    }
                }
                ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // The id is sent in both cases, including -1 for an insert.
                params.put("id",selID.toString());
                params.put("dat",dbDF.format(docD.getTime()));
                params.put("prim",prim);
                params.put("id_stores_i",codeStoreI.toString());
                params.put("id_stores_p",codeStoreP.toString());
                params.put("login",ComMod.user_login);
                params.put("token",ComMod.user_password);
                return params;
            }
        };

        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
        return true;
    }

    /**
     * Fetches the document's rows together with stock figures for both store codes. An error is
     * ignored and leaves the list as it was. This runs at start, after a delete, and when the row
     * editor returns RESULT_OK.
     */
    private void loadItems() {

        final String url = "https://api-host.example/list-vnk-items-with-ost-json.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    videoItems(response);
                       }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id",selID.toString());
                params.put("code_store_i",codeStoreI.toString());
                params.put("code_store_p",codeStoreP.toString());
                params.put("login",ComMod.user_login);
                params.put("token",ComMod.user_password);
                return params;
            }
        };
        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Replaces the rows and recomputes the summary label. For rows (kol 2, rcen 10) and (kol 3,
     * rcen 5), the label shows 2 rows, quantity 5 and sum 2*10+3*5 = 35. An empty response leaves
     * the old list and label unchanged.
     */
    private void videoItems(String rez) {
        if (!rez.equalsIgnoreCase("")) {
            arrayDocItems = DocItemsRec.getListFromJSON(rez);

            Double itog_sum = 0D;
            Double itog_kol = 0D;
            Integer   kol_stroke  = arrayDocItems.size() ;
            for (DocItemsRec rec : arrayDocItems) {
                itog_sum = itog_sum + rec.kol * rec.rcen;
                itog_kol = itog_kol + rec.kol;
            }
            String strLabInfo=getString(R.string.stLab01)+" "+kol_stroke.toString()+"\n"+
                    getString(R.string.stLab02)+" "+ComMod.fCount.format(itog_kol)+"\n"+
                    getString(R.string.stLab03)+" "+ComMod.fSum.format(itog_sum);
            labInfoDoc.setText(strLabInfo);

            // A new adapter is built each time because arrayDocItems now refers to a new list
            // object, and the adapter wraps the list it was given at construction.
            DocItemsAdapter adapter = new DocItemsAdapter(this);
            listItems.setAdapter(adapter);
        }

    }

    /**
     * Deleting takes two steps. This first fetches the single row with its current stock, and
     * delDocItems then decides whether the delete request is sent.
     */
    private void runDel(final Long delID){

        final String url = "https://api-host.example/list-vnk-items-one-with-ost-json.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        delDocItems(response,delID);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id",delID.toString());
                params.put("code_store_i",codeStoreI.toString());
                params.put("code_store_p",codeStoreP.toString());
                params.put("login",ComMod.user_login);
                params.put("token",ComMod.user_password);
                return params;
            }
        };
        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);

    }

    /**
     * Refuses the delete if removing any returned row would leave stock P below zero. For example,
     * ostP 3 with kol 5 gives 3-5 = -2: a toast names that good and nothing is deleted. Each
     * failing row gets its own toast.
     */
    private void delDocItems(String rez,Long delID) {

        if (!rez.equalsIgnoreCase("")) {
            ArrayList<DocItemsRec> _arrayDocItems = DocItemsRec.getListFromJSON(rez);
            Boolean isMinus=false;
            for (DocItemsRec rec : _arrayDocItems) {
                Double ost=rec.getOstP()-rec.kol;
                if (ost<0){
                    isMinus=true;
                    Toast.makeText(this, rec.name+"\n"+getString(R.string.stMes01),Toast.LENGTH_LONG).show();
                }
            }
            // The delete request is sent only when no row went negative. An empty response sends
            // nothing.
            if (!isMinus){
                delDocItemsFromServer(delID);
            }
        }
    }

    /**
     * Deletes the row on the server and reloads the whole list on success. Errors are ignored, so
     * the row stays visible.
     */
    private void delDocItemsFromServer(final Long delID){
        final String url = "https://api-host.example/delete-vnk-items-one.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        loadItems();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id",delID.toString());
                params.put("code_store_i",codeStoreI.toString());
                params.put("code_store_p",codeStoreP.toString());
                params.put("login",ComMod.user_login);
                params.put("token",ComMod.user_password);
                return params;
            }
        };
        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Routes results from the screens this activity started. Only RESULT_OK results are handled
     * here; all others go to the superclass.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        if (resCode == RESULT_OK) {
            if (reqCode == REQUEST_CODE_SEL_STORE_I){
                // The store picker returns "selKlCode" and "selKlName", and a missing code reads
                // as 0. Only the field and the button label change; nothing is reloaded.
                codeStoreI = data.getLongExtra("selKlCode", 0);
                nameStoreI = data.getStringExtra("selKlName");

                butStoreI.setText(getString(R.string.stLab26_1)+": "+nameStoreI);

            } else if (reqCode == REQUEST_CODE_SEL_STORE_P){
                codeStoreP = data.getLongExtra("selKlCode", 0);
                nameStoreP = data.getStringExtra("selKlName");

                butStoreP.setText(getString(R.string.stLab27_1)+": "+nameStoreP);

            } else if (reqCode == REQUEST_CODE_SEL_TOV ) {
                // A picked good is inserted only into a document that already has a server id. For
                // a new document the selection is dropped.
                if (selID!=-1) {
                    Long selTovCode = data.getLongExtra("selTovCode", 0);
                    Double zCen=data.getDoubleExtra("zCen", 0D);
                    Double rCen=data.getDoubleExtra("rCen", 0D);
                    Log.i("insert_items ",selTovCode.toString()+" "+zCen+" "+rCen);
                    insertTov(selTovCode,zCen,rCen);
                }
            } else if (reqCode == REQUEST_CODE_EDIT_TOV ) {
                // The row editor confirmed changes, so the rows and totals are fetched again.
                loadItems();
            } else  {
                // Every other request code is handed to the barcode parser. The library returns
                // null for request codes that are not its own, so results from the help, report or
                // goods-card screens end here without effect.
                IntentResult res = IntentIntegrator.parseActivityResult(reqCode, resCode, data);

                if(res != null) {
                    String selBarCode= res.getContents();
                    if (selBarCode != null) {
                        Toast.makeText(this, "Ok \n" + selBarCode, Toast.LENGTH_LONG).show();
                        insertTovByBarCode(selBarCode);
                    } else {
                        Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
                    }
                }
            }

        } else {
            super.onActivityResult(reqCode, resCode, data);
        }
    }

    /**
     * Creates a row with quantity 0 for this document and expects the new row id as the plain
     * response body. That id opens the row editor, and when the editor returns RESULT_OK the list
     * reloads. A non-numeric response throws NumberFormatException, which is caught, and no editor
     * opens.
     */
    private void insertTov(final Long selTovCode, final Double zCen, final Double rCen) {
        final String url = "https://api-host.example/insert-vnk-items.php";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("insert_items ", response);
                        try {
                            Long id_item=Long.parseLong(response);
                            // open DocItem
                            Intent intent = new Intent().setClass(DocVnk.this, DocVnkItems.class);
                            intent.putExtra("SelID", id_item);
                            intent.putExtra("codeStore", codeStoreI);
                            startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
                        } catch (Exception e ) {
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                     Log.i("insert_items ",error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // id_z carries the document id the new row belongs to.
                params.put("id_z",selID.toString());
                params.put("id_goods",selTovCode.toString());
                params.put("kol","0");
                params.put("zcen",zCen.toString());
                params.put("rcen",rCen.toString());
                params.put("login",ComMod.user_login);
                params.put("token",ComMod.user_password);
                return params;
            }
        };

        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * Looks up goods matching the scanned code in the stock of store I. The result decides among
     * three outcomes: insert directly, let the user choose, or report that nothing was found.
     */
    private void insertTovByBarCode(final String selBarCode){
            final String url = "https://api-host.example/rep-ost-json-v2.php";
        Log.i("zzz ","start "+url);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<GoodRec> _arrayGoods;
                        _arrayGoods = GoodRec.getListFromJSON(response);

                        // Goods with stock of zero or less are dropped. The loop runs backwards so
                        // removing index i never shifts an index that has not been visited yet.
                        for (int i = _arrayGoods.size()-1; i >=0  ; i--) {
                             if (_arrayGoods.get(i).getOst().compareTo(0D)<=0){
                                 _arrayGoods.remove(i);
                            }
                        }

                        // For example, three matches with stock 0, 4 and -1 leave one, which is
                        // inserted without asking. Two or more remaining matches open the tree
                        // picker filtered by the barcode, and its result returns through
                        // REQUEST_CODE_SEL_TOV.
                        if (_arrayGoods.size()==1){
                            GoodRec rec=_arrayGoods.get(0);
                            // The good's pcen is passed as the row's rcen.
                            insertTov(rec.id_goods,rec.getZCen(),rec.pcen);
                        }
                        if (_arrayGoods.size()>1){
                            Intent intent = new Intent().setClass(DocVnk.this, RestsTree.class);
                            intent.putExtra("selBarCode", selBarCode);
                            intent.putExtra("codeStore", codeStoreI);
                            startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
                        }
                        if (_arrayGoods.size()==0){
                            Toast.makeText(DocVnk.this, "Штрих-код не найден.",Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("barcode",selBarCode);
                params.put("flag_zero","0");
                params.put("code_store",codeStoreI.toString());
                params.put("login",ComMod.user_login);
                params.put("token",ComMod.user_password);
                return params;
            }
        };
        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);
    }

    /**
     * saveDoc returns true once the request is queued, so this toast appears before the server has
     * answered. A failed save shows its own toast afterwards.
     */
    private final View.OnClickListener listYes =
            new View.OnClickListener() {
                public void onClick(View v) {
                    if (saveDoc()) {
                        Toast.makeText(DocVnk.this, getString(R.string.stMes32), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(DocVnk.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                    }
                }
            };

    /**
     * Closes without saving and reports RESULT_CANCELED.
     */
    private final View.OnClickListener listNo =
            new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                }
            };

    /**
     * Opens help with topic code 2. Its result, if any, is handed to the barcode parser and
     * ignored.
     */
    private final View.OnClickListener listHelp =
            new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
                    intent.putExtra("codeHelp", 2);
                    startActivityForResult(intent, REQUEST_CODE_HELP);
                }
            };

    private final View.OnClickListener listDocDat =
            new View.OnClickListener() {
                public void onClick(View v) {
                    showDocDat();
                }
            };

    /**
     * Both stores are locked once the document has rows, because the rows, their stock figures and
     * the delete check were fetched for the current store codes. Otherwise the store list is
     * opened, and its answer returns through REQUEST_CODE_SEL_STORE_I.
     */
    private final View.OnClickListener listStoreI =
            new View.OnClickListener() {
                public void onClick(View v) {
                    if (arrayDocItems.size()>0){
                        AlertDialog.Builder alert = new AlertDialog.Builder(DocVnk.this);
                        alert.setTitle(getString(R.string.stLab53));
                        alert.setMessage(getString(R.string.stMes34));
                        alert.setCancelable(true);
                        alert.setPositiveButton(getString(R.string.stMes10),
                                (dialog, id) -> dialog.cancel());
                        alert.show();
                    } else {

                        Intent intent = new Intent().setClass(DocVnk.this, Stores.class);
                        intent.putExtra("accountType", 1);
                        intent.putExtra("flagAll",false);
                        startActivityForResult(intent, REQUEST_CODE_SEL_STORE_I);
                    }
                }
            };

    /**
     * Same guard as for store I; the answer returns through REQUEST_CODE_SEL_STORE_P.
     */
    private final View.OnClickListener listStoreP =
            new View.OnClickListener() {
                public void onClick(View v) {
                    if (arrayDocItems.size()>0){
                        AlertDialog.Builder alert = new AlertDialog.Builder(DocVnk.this);
                        alert.setTitle(getString(R.string.stLab53));
                        alert.setMessage(getString(R.string.stMes34));
                        alert.setCancelable(true);
                        alert.setPositiveButton(getString(R.string.stMes10),
                                (dialog, id) -> dialog.cancel());
                        alert.show();
                    } else {
                        Intent intent = new Intent().setClass(DocVnk.this, Stores.class);
                        intent.putExtra("accountType", 1);
                        intent.putExtra("flagAll",false);
                        startActivityForResult(intent, REQUEST_CODE_SEL_STORE_P);
                    }
                }
            };

    /**
     * Opens the goods tree for store I. The chosen good returns through REQUEST_CODE_SEL_TOV and
     * is inserted by insertTov.
     */
    private final View.OnClickListener listAdd =
            new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent().setClass(DocVnk.this, RestsTree.class);
                    intent.putExtra("codeStore", codeStoreI);
                    startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
                }
            };

    private final View.OnClickListener listAddBarCode =
            new View.OnClickListener() {
                public void onClick(View v) {
                    runScan();
                }
            };

    private final View.OnClickListener listPrint =
            new View.OnClickListener() {
                public void onClick(View v) {
                    printDoc2();
                }
            };

    /**
     * Writes the rows as they are currently loaded into an HTML file in the reports directory,
     * then opens it in HtmlRep. The file vnk_doc.html is overwritten on each print. An IOException
     * ends the method silently, without opening the viewer.
     */
    private void printDoc2() {

        String reportFile = ComMod.getDirReports() + "/vnk_doc.html";

        try {
            FileWriter fw = new FileWriter(reportFile);
            fw.write("<!DOCTYPE html>");
            fw.write("<html>");
            fw.write("<head><meta charset=\"utf-8\"></head>");
            fw.write("<body>");
            fw.write("<table border=\"1\" width=\"95%\" cellspacing=\"0\" cellpadding=\"2\">");

            // A saved document shows its id after the number sign; a new one leaves it blank.
            if (selID>0){
                fw.write("<p>"+getString(R.string.stLabRep75)+" № "+selID.toString()+"<br/>");
            } else {
                fw.write("<p>"+getString(R.string.stLabRep75)+" № <br/>");
            }
            fw.write(getString(R.string.stLabRep04)+": "+localDF.format(docD.getTime())+"<br/>");
            fw.write(getString(R.string.stLab26_1)+": "+nameStoreI+"<br/>");
            fw.write(getString(R.string.stLab27_1)+": "+nameStoreP);
            fw.write("</p>");

            fw.write("<thead>");
            fw.write("<tr>");

            fw.write("<td><b>№</td>");
            fw.write("<td><b>"+getString(R.string.stLabRep28)+"</b></td>");
            fw.write("<td><b>"+getString(R.string.stLabRep14)+"</b></td>");
            fw.write("<td><b>"+getString(R.string.stLabRep13)+"</b></td>");
            fw.write("<td><b>"+getString(R.string.stLabRep15)+"</b></td>");
            fw.write("<td><b>"+getString(R.string.stLabRep16)+"</b></td>");

            fw.write("</tr>");
            fw.write("</thead>");


            Double itog_kol=0D;
            Double itog_pack=0D;
            Double itog_sum=0D;

            Integer rn=0;
            for (DocItemsRec rec : arrayDocItems) {
                // A pack size of 0 is replaced by 1 in the record itself, so kol/pack stays
                // finite. For example, kol 12 with pack 6 prints 2 packs, and with pack 0 it
                // prints 12.
                if (rec.pack.equals(0D)){
                    rec.pack=1D;
                }
                itog_kol=itog_kol+rec.kol;
                itog_pack=itog_pack+rec.kol/rec.pack;
                itog_sum=itog_sum+rec.kol*rec.rcen;
                rn++;
                fw.write("<tr align=\"right\">");
                fw.write("<td align=\"left\" width=\"10%\">" + ComMod.fCount.format(rn) + "</td>");
                fw.write("<td align=\"left\">" + rec.name + "</td>");
                fw.write("<td width=\"10%\">" + ComMod.fCount.format(rec.kol/rec.pack) + "</td>");
                fw.write("<td width=\"10%\">" + ComMod.fCount.format(rec.kol) + "</td>");
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(rec.rcen) + "</td>");
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(rec.rcen*rec.kol) + "</td>");
                fw.write("</tr>");
            }
            // Totals row, with columns matching the header: packs, quantity and sum. The price
            // column is left empty.
            fw.write("<tr align=\"right\">");
            fw.write("<td width=\"10%\"></td>");
            fw.write("<td align=\"left\"><b>" + getString(R.string.stLabRep10) + "</b></td>");
            fw.write("<td width=\"10%\"><b>" + ComMod.fCount.format(itog_pack) + "</b></td>");
            fw.write("<td width=\"10%\"><b>" + ComMod.fCount.format(itog_kol) + "</b></td>");
            fw.write("<td width=\"10%\"></td>");
            fw.write("<td width=\"10%\"><b>" + ComMod.fSum.format(itog_sum) + "</b></td>");
            fw.write("</tr>");

            fw.write("</table>");
            fw.write("</body>");
            fw.write("</html>");
            // The file is flushed and closed before the viewer is started, so the viewer reads
            // complete content.
            fw.flush();
            fw.close();

            Intent intent = new Intent().setClass(DocVnk.this, HtmlRep.class);
            intent.putExtra("repFile",reportFile);
            intent.putExtra("repFileUserName","DocOut"+selID.toString());
            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e1) {
        }
    }

    /**
     * Opens a date picker seeded from docD. Both the picker and Calendar.MONTH count months from
     * 0, so the values pass through unchanged. Picking a date only updates docD and the label; it
     * reaches the server on the next save.
     */
    private void showDocDat() {

        DatePickerDialog.OnDateSetListener myCallBack = new
                DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        docD.set(Calendar.YEAR, year);
                        docD.set(Calendar.MONTH, monthOfYear);
                        docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        butDocDat.setText(localDF.format(docD.getTime()));
                    }
                };

        DatePickerDialog dpd = new DatePickerDialog(DocVnk.this,
                myCallBack,
                docD.get(Calendar.YEAR),
                docD.get(Calendar.MONTH),
                docD.get(Calendar.DAY_OF_MONTH));

        dpd.setTitle(getString(R.string.stLab04));
        dpd.show();

    }

    /**
     * Opens the row editor for the tapped row. Rows without an id are skipped, and the list
     * reloads when the editor returns RESULT_OK.
     */
    private AdapterView.OnItemClickListener myItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    Long selTovID=arrayDocItems.get(position).id;
                    if (selTovID!=null){
                        Intent intent = new Intent().setClass(DocVnk.this, DocVnkItems.class);
                        intent.putExtra("SelID", selTovID);
                        intent.putExtra("codeStore",codeStoreI);
                        startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
                    }
                }
            };

    /**
     * The menu is inflated for each long press. The row position is saved here because
     * onContextItemSelected does not receive it.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.doc_items_menu, menu);
        selPosItems = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Each case reads the row at selPosItems in arrayDocItems. After a handled case the method
        // returns true, which marks the selection as consumed.
        switch (item.getItemId()) {
            case R.id.doc_new:{
                Intent intent = new Intent().setClass(DocVnk.this, RestsTree.class);
                intent.putExtra("codeStore", codeStoreI);
                startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
                break;
            }
            // Same path as tapping a row: the editor opens and the list reloads on RESULT_OK.
            case R.id.doc_edit: {
                Long selTovID=arrayDocItems.get(selPosItems).id;
                if (selTovID!=null){
                    Intent intent = new Intent().setClass(this, DocVnkItems.class);
                    intent.putExtra("SelID", selTovID);
                    intent.putExtra("codeStore",codeStoreI);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
                }
                break;
            }
            // Starts the check-then-delete sequence in runDel.
            case R.id.doc_del:{
                Long selTovID=arrayDocItems.get(selPosItems).id;
                if (selTovID!=null){
                    runDel(selTovID);
                }
                break;
            }
            // Opens the goods card for the row's good.
            case R.id.card_goods:{
                Long id_goods=arrayDocItems.get(selPosItems).id_goods;
                Log.i("Goods ",String.valueOf(id_goods));
                if (id_goods!=null){
                    Intent intent = new Intent().setClass(this, EditGood.class);
                    // EditGood receives the id as an int, so a long id beyond the int range would
                    // wrap.
                    intent.putExtra("SelID", id_goods.intValue());
                    startActivityForResult(intent, REQUEST_CODE_CARD_GOOD);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Without camera permission this method only asks for it; the scan starts on a press made
     * after the permission is granted. Any exception while starting is shown as a toast.
     */
    protected void runScan() {
        try {

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Camera permission not granted yet: request it
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                IntentIntegrator integrator = new IntentIntegrator(this);

                // Extras for the scanner: an 800 by 300 pixel scan window, a result display of
                // 1000 ms, and a prompt.
                integrator.addExtra("SCAN_WIDTH", 800);
                integrator.addExtra("SCAN_HEIGHT", 300);
                integrator.addExtra("RESULT_DISPLAY_DURATION_MS", 1000L);
                integrator.addExtra("PROMPT_MESSAGE", "Scan");

                // Accepts every code type. The scanned result comes back through the last branch
                // of onActivityResult.
                integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
            }
        } catch (Exception e) {
            Toast toast = Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Adapter over the list given at construction, drawing one row per good.
     */
    private class DocItemsAdapter extends ArrayAdapter<DocItemsRec> {

        public DocItemsAdapter(Context context) {
            super(context, R.layout.doc_tl_row_1, arrayDocItems);
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            DocItemsRec tovarRec = getItem(position);

            // Recycled row views are reused; a view is inflated only when none is offered.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(R.layout.doc_tl_row_1, null);
            }
            ((TextView) convertView.findViewById(R.id.textName)).setText(tovarRec.name);
            ((TextView) convertView.findViewById(R.id.textCen1)).setText(ComMod.fSum.format(tovarRec.rcen));
            ((TextView) convertView.findViewById(R.id.textSum1)).setText(ComMod.fSum.format(tovarRec.rcen*tovarRec.kol));
            ((TextView) convertView.findViewById(R.id.textKol)).setText(ComMod.fCount.format(tovarRec.kol));

            return convertView;
        }
    }

}
