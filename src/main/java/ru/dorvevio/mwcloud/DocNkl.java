/*
 * Shows and edits one document: a header with client, store, date and note, plus a table of item
 * rows with price and quantity, all read from and written to a server through Volley POST requests
 * that carry the login and token from ComMod. onCreate reads the mode and document id from the
 * intent and starts two independent requests, one for the header and one for the rows; their
 * responses fill the fields and the list. Header fields such as codeKl, codeStore and docD are
 * shared by the request builders, the result handler and the report writer. Other screens (client,
 * store and product pickers, row editor, payment, report viewer) return through onActivityResult,
 * routed by the request-code constants. Rows can be added from a picker or a barcode scan, deleted
 * after a stock check, and printed to an HTML file.
 */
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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class DocNkl extends AppCompatActivity {

    /**
     * Parsed header records from the last loadDoc response; videoDoc reads only the first element.
     */
    ArrayList<DocRec> arrayDoc;
    /**
     * Rows shown in listItems; click and context-menu positions index into this list, and
     * videoItems replaces the whole list object on each reload.
     */
    private ArrayList<DocItemsRec> arrayDocItems = new ArrayList<>();

    private Button butKl;
    private Button butStore;
    private Button butDocDat;

    private EditText editPrim;
    private TextView labInfoDoc;
    private ListView listItems;
    private SimpleCursorAdapter adpItems;
    /**
     * List position captured in onCreateContextMenu and read later in onContextItemSelected.
     */
    private Integer selPosItems;

    /**
     * Document date: starts as now, is overwritten by videoDoc, changed by the date picker, and
     * sent by saveDoc in dbDF form.
     */
    private final Calendar docD = Calendar.getInstance();
    /**
     * 0 means no client chosen, which makes saveDoc refuse to save; videoDoc resets it to 1, and 1
     * is shown with its own label instead of a name.
     */
    private Long codeKl = 0L;
    private String nameKl = "";
    private Long codeStore = 0L;
    private String nameStore = "";
    private String prim = "";
    /**
     * Sum of price times quantity over all rows, recomputed by videoItems and passed to DocPay as
     * the payment sum.
     */
    private Double itSum = 0D;

    /**
     * 1 is view-only mode; any other value allows editing.
     */
    private Long selMode = 1L;
    /**
     * -1 marks a document not yet on the server: saveDoc then uses the insert endpoint and product
     * picks are dropped in onActivityResult.
     */
    private Long selID = -1L;

    /**
     * localDF formats dates for the buttons and the report; dbDF's yyyy-MM-dd form is used both to
     * parse the server date and to send it back.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * onActivityResult dispatches on these codes; REQUEST_CAMERA is used only as the
     * permission-request code in runScan.
     */
    final int REQUEST_CODE_SEL_KL = 10;
    final int REQUEST_CODE_HELP = 20;
    final int REQUEST_CODE_SEL_TOV = 30;
    final int REQUEST_CODE_EDIT_TOV = 40;
    final int REQUEST_CODE_HTML = 50;
    final int REQUEST_CODE_CARD_GOOD = 60;
    final int REQUEST_CAMERA = 70;
    final int REQUEST_CODE_SEL_STORE = 80;

    @Override
    public void onCreate(Bundle savedInstanceSate) {
        super.onCreate(savedInstanceSate);
        setContentView(R.layout.nkl_doc);

        Button butYes = findViewById(R.id.butYes);
        Button butNo = findViewById(R.id.butNo);
        ImageButton butHelp = findViewById(R.id.butHelp);

        butYes.setOnClickListener(listYes);
        butNo.setOnClickListener(listNo);
        butHelp.setOnClickListener(listHelp);

        butKl = findViewById(R.id.butKl);
        butStore = findViewById(R.id.butStore);
        butDocDat = findViewById(R.id.butDD);

        Button butAdd = findViewById(R.id.butAdd);
        Button butAddBarCode = findViewById(R.id.butAddBarCode);

        butKl.setOnClickListener(listKl);
        butStore.setOnClickListener(listStore);
        butDocDat.setOnClickListener(listDocDat);
        butAdd.setOnClickListener(listAdd);
        butAddBarCode.setOnClickListener(listAddBarCode);

        Button butPrint = findViewById(R.id.butPrint);
        butPrint.setOnClickListener(listPrint);
        Button butMoney = findViewById(R.id.butMoney);
        butMoney.setOnClickListener(listMoney);

        editPrim = findViewById(R.id.editPrim);
        labInfoDoc = findViewById(R.id.labInfoDoc);

        listItems = findViewById(R.id.listItems);
        registerForContextMenu(listItems);

        Intent intent = getIntent();
        // Defaults are 1 and -1, so an intent without these extras opens a new document in
        // read-only mode.
        selMode = intent.getLongExtra("modeInd", 1);
        selID = intent.getLongExtra("SelID", -1);

//      режим просмотра
        if (selMode == 1) {
            // View mode disables every control that changes the document; cancel, help and print
            // stay enabled, so a viewed document can still be printed.
            butYes.setEnabled(false);
            butKl.setEnabled(false);
            butStore.setEnabled(false);
            butDocDat.setEnabled(false);
            editPrim.setEnabled(false);
            butAdd.setEnabled(false);
            butAddBarCode.setEnabled(false);
            butMoney.setEnabled(false);
//          блокировка контекстного меню
            unregisterForContextMenu(listItems);
        }
        // Row clicks open the row editor only when editing is allowed.
        if (selMode != 1) {
//          обработчик нажатия на строку списка
            listItems.setOnItemClickListener(myItemClickListener);
        }

//      загрузка документа
        loadDoc();

//      загрузка строк в табличную часть документа
        loadItems();
//      установка курсора в табличну часть документа
        listItems.requestFocus();

    }

    @Override
    protected void onResume()  {
        super.onResume();
    }

    /**
     * saveDoc returns true as soon as the request is queued, so the stMes32 toast appears before
     * the server answers; closing with RESULT_OK happens in saveDoc's response listener. It
     * returns false only when no client is set, after already showing its own stMes03 toast.
     */
    private final View.OnClickListener listYes = new View.OnClickListener() {
        public void onClick(View v) {
            if (saveDoc()) {
                Toast.makeText(DocNkl.this, getString(R.string.stMes32), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(DocNkl.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
            }
        }
    };

    private final View.OnClickListener listNo = new View.OnClickListener() {
        // Leaves with RESULT_CANCELED and an empty intent; header changes not yet sent by saveDoc
        // are discarded.
        public void onClick(View v) {
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    };

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(DocNkl.this.getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 2);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private final View.OnClickListener listDocDat = new View.OnClickListener() {
        public void onClick(View v) {
            showDocDat();
        }
    };

    /**
     * The chosen client comes back under REQUEST_CODE_SEL_KL as the selKlCode and selKlName
     * extras.
     */
    private final View.OnClickListener listKl = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent().setClass(DocNkl.this, Klients.class);
            intent.putExtra("accountType", 1);
            intent.putExtra("flagAll", false);
            startActivityForResult(intent, REQUEST_CODE_SEL_KL);
        }
    };

    private final View.OnClickListener listStore = new View.OnClickListener() {
        // The store can be changed only while the table is empty, since rows are loaded and
        // stock-checked with code_store; otherwise a dialog with a single dismiss button explains
        // why.
        public void onClick(View v) {
            if (arrayDocItems.size() > 0) {
                AlertDialog.Builder ad = new AlertDialog.Builder(DocNkl.this);
                ad.setTitle(getString(R.string.stLab53));
                ad.setMessage(getString(R.string.stMes34));
                ad.setCancelable(true);
                ad.setPositiveButton(getString(R.string.stMes10),
                        (dialog, id) -> dialog.cancel()
                );
                ad.show();
            } else {
                // The store picker returns its choice under the same extra names as the client
                // picker, selKlCode and selKlName.
                Intent intent = new Intent().setClass(DocNkl.this, Stores.class);
                intent.putExtra("accountType", 1);
                intent.putExtra("flagAll", false);
                startActivityForResult(intent, REQUEST_CODE_SEL_STORE);
            }
        }
    };

    private final View.OnClickListener listAdd = new View.OnClickListener() {
        // The picker is limited to the current store; its result arrives as REQUEST_CODE_SEL_TOV
        // and is used only for a document that already has an id.
        public void onClick(View v) {
            Intent intent = new Intent().setClass(DocNkl.this, RestsTree.class);
            intent.putExtra("codeStore", codeStore);
            startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
        }
    };

    private final View.OnClickListener listAddBarCode = new View.OnClickListener() {
        public void onClick(View v) {
            runScan();
        }
    };

    private final View.OnClickListener listPrint = new View.OnClickListener() {
        public void onClick(View v) {
            printDoc2();
        }
    };

    private final View.OnClickListener listMoney = new View.OnClickListener() {
        // The header save is queued first, then the payment screen opens for a new payment (SelID
        // -1, mode 0) with this client and the row total; the save response later finishes this
        // activity with RESULT_OK.
        public void onClick(View v) {
            if (saveDoc()) {
                Intent intent = new Intent().setClass(DocNkl.this.getApplicationContext(), DocPay.class);
                intent.putExtra("SelID", -1L);
                intent.putExtra("modeInd", 0L);
                intent.putExtra("selKlCodeI", codeKl);
                intent.putExtra("selKlNameI", nameKl);
                intent.putExtra("sum", itSum);
                startActivity(intent);

            }
        }
    };

//  описание класса адаптер для вывода строк документа
    private class DocItemsAdapter extends ArrayAdapter<DocItemsRec> {

        /**
         * The adapter is backed by the list object held in arrayDocItems at construction; because
         * videoItems assigns a new list, it also builds a new adapter each time.
         */
        public DocItemsAdapter(Context context) {
            super(context,
                    R.layout.doc_tl_row_1,
                    arrayDocItems);
        }

        /**
         * Reuses convertView when given and otherwise inflates the row layout without a parent;
         * the sum column is price times quantity, e.g. rcen 12.5 and kol 4 show 50.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DocItemsRec dRec = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.doc_tl_row_1, null);
            }
            ((TextView) convertView.findViewById(R.id.textName)).setText(dRec.name);
            ((TextView) convertView.findViewById(R.id.textCen1)).setText(ComMod.fSum.format(dRec.rcen));
            ((TextView) convertView.findViewById(R.id.textSum1)).setText(ComMod.fSum.format(dRec.rcen * dRec.kol));
            ((TextView) convertView.findViewById(R.id.textKol)).setText(ComMod.fCount.format(dRec.kol));
            return convertView;
        }
    }

    /**
     * Opens the row editor for the clicked row's id, passing the store; rows with a null id are
     * ignored. The local selID shadows the document id field, and the editor's result reloads the
     * rows.
     */
    private final AdapterView.OnItemClickListener myItemClickListener =
            (parent, view, position, id) -> {
                Long selID = arrayDocItems.get(position).id;
                if (selID != null) {
                    Intent intent = new Intent().setClass(DocNkl.this, DocNklItems.class);
                    intent.putExtra("SelID", selID);
                    intent.putExtra("codeStore", codeStore);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
                }
            };

    /**
     * Requests the header for selID; the response string goes to videoDoc, while a failed request
     * is ignored, leaving the buttons with their layout text.
     */
    private void loadDoc() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://mw-cloud.example/list-nkl-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        videoDoc(response);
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
                Map<String,String> params = new HashMap<>();
                params.put("id",selID.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(stringRequest);

    }

    /**
     * Resets the header to defaults first (date now, client 1, store 1, empty names and note), so
     * an empty response still leaves consistent values; only then does it copy from the first
     * parsed record.
     */
    public void videoDoc(String jsonStr) {

        docD.setTime(Calendar.getInstance().getTime());
        codeKl = 1L;
        nameKl = "";
        codeStore = 1L;
        nameStore = "";
        prim = "";
        if (!jsonStr.equalsIgnoreCase("")) {
            arrayDoc = DocRec.getListFromJSON(jsonStr);
            if (arrayDoc.size() > 0) {
                DocRec docRec = arrayDoc.get(0);
                try {
                    // A date the server sends in a form dbDF cannot parse falls back to the
                    // current date instead of failing the load.
                    docD.setTime(dbDF.parse(docRec.docdate));
                } catch (ParseException e) {
                    docD.setTime(Calendar.getInstance().getTime());
                }
                codeKl = docRec.id_klients.longValue();
                nameKl = docRec.name_klients;
                codeStore = docRec.id_stores.longValue();
                nameStore = docRec.name_stores;
                prim = docRec.prim;
            }
        }

        // Client code 1 is shown with the stLab44 label; any other code shows the stLab27 label
        // followed by the client name.
        if (codeKl == 1) {
            butKl.setText(getString(R.string.stLab44));
        } else {
            butKl.setText(getString(R.string.stLab27) + ": " + nameKl);
        }
        butStore.setText(getString(R.string.stLab52) + ": " + nameStore);
        butDocDat.setText(localDF.format(docD.getTime()));
        editPrim.setText(prim);

    }

    /**
     * Checks that a client is set, reads the trimmed note, picks insert or update by whether selID
     * is -1, and queues the request; the return value only reports that the request was queued,
     * not that the server stored it.
     */
    private Boolean saveDoc() {
        if (codeKl == 0L) {
            Toast.makeText(this, getString(R.string.stMes03), Toast.LENGTH_LONG).show();
            return false;
        }
        prim = editPrim.getText().toString().trim();
        String strURL = "https://mw-cloud.example/insert-nkl.php";
        if (selID != -1L) {
            strURL = "https://mw-cloud.example/update-nkl.php";
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                strURL,
                new Response.Listener<String>() {
                    // Any successful reply, whatever its body, closes the screen with RESULT_OK so
                    // the caller can refresh.
                    @Override
                    public void onResponse(String response) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    // On failure the error is logged and a toast shown, and the activity stays
                    // open so the user can save again.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("zzz Error ", error.toString());
                        Toast.makeText(DocNkl.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                // A new document is sent with id -1; the insert and update requests carry the same
                // parameter set.
                params.put("id",selID.toString());
                params.put("dat", dbDF.format(docD.getTime()));
                params.put("prim", prim);
                params.put("id_klients", codeKl.toString());
                params.put("id_stores", codeStore.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(stringRequest);
        return true;
    }

    /**
     * Requests the rows of this document together with stock figures for codeStore; the response
     * goes to videoItems and errors are ignored.
     */
    private void loadItems() {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://mw-cloud.example/list-nkl-items-with-ost-json.php",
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
                Map<String,String> params = new HashMap<>();
                params.put("id",selID.toString());
                params.put("code_store",codeStore.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(stringRequest);

    }

    /**
     * An empty response leaves the current rows and totals untouched. Otherwise totals are rebuilt
     * from zero, e.g. rows (rcen 10, kol 3) and (rcen 2.5, kol 4) give 2 rows, quantity 7 and sum
     * 40.
     */
    private void videoItems(String jsonStr) {

        if (!jsonStr.equalsIgnoreCase("")) {
            arrayDocItems = DocItemsRec.getListFromJSON(jsonStr);
            itSum = 0D;
            Double itKol = 0D;
            Integer itCo = arrayDocItems.size();
            for (DocItemsRec allRec : arrayDocItems) {
                itSum += allRec.rcen * allRec.kol;
                itKol += allRec.kol;
            }
            labInfoDoc.setText(getString(R.string.stLab01) + " " + itCo + "\n"
                    + getString(R.string.stLab02) + " " + ComMod.fCount.format(itKol) + "\n"
                    + getString(R.string.stLab03) + " " + ComMod.fSum.format(itSum)
            );

            // A fresh adapter is needed because arrayDocItems now refers to the newly parsed list.
            DocItemsAdapter entryAdapter =  new DocItemsAdapter(this);
            listItems.setAdapter(entryAdapter);

        }

    }

    /**
     * Deletion is two-step: this request fetches the single row with its current stock, and
     * delDocItems decides whether to send the actual delete.
     */
    private void runDel(Long selID) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://mw-cloud.example/list-nkl-items-one-with-ost-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        delDocItems(response, selID);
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
                Map<String,String> params = new HashMap<>();
                params.put("id",selID.toString());
                params.put("code_store",codeStore.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(stringRequest);

    }

    /**
     * Blocks the delete when any returned record has stock plus row quantity below zero, showing
     * one toast per such record. E.g. ost -5 and kol 3 give -2, so nothing is deleted; ost 2 and
     * kol 3 give 5, so the delete is sent.
     */
    private void delDocItems(String jsonStr, Long selID) {

        if (!jsonStr.equalsIgnoreCase("")) {
            ArrayList<DocItemsRec> arrayItems = DocItemsRec.getListFromJSON(jsonStr);
            Boolean flagSave = true;
            for (DocItemsRec allRec : arrayItems) {
                if (allRec.getOst() + allRec.kol < 0) {
                    flagSave = false;
                    Toast.makeText(DocNkl.this, allRec.name + "\n" + getString(R.string.stMes01), Toast.LENGTH_LONG).show();
                }
            }
            if (flagSave) {
                delDocItemsFromServer(selID);
            }
        }

    }

    /**
     * Deletes the row on the server and reloads the whole table on success; a failure is ignored
     * and the table stays as it was.
     */
    private void delDocItemsFromServer(Long selID) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://mw-cloud.example/delete-nkl-items-one.php",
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
                Map<String,String> params = new HashMap<>();
                params.put("id",selID.toString());
                params.put("code_store",codeStore.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(stringRequest);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Only RESULT_OK results are handled here; cancelled or failed results, including a
        // cancelled scan, go to the superclass.
        if (resultCode == RESULT_OK) {
            Long zCode;
            if (requestCode == REQUEST_CODE_SEL_KL) {
                // A missing selKlCode extra yields 0, which saveDoc then rejects as no client.
                codeKl = intent.getLongExtra("selKlCode", 0);
                nameKl = intent.getStringExtra("selKlName");
                butKl.setText(getString(R.string.stLab27) + ": " + nameKl);
            } else if (requestCode == REQUEST_CODE_SEL_STORE) {
                codeStore = intent.getLongExtra("selKlCode", 0);
                nameStore = intent.getStringExtra("selKlName");
                butStore.setText(getString(R.string.stLab52) + ": " + nameStore);
            } else if (requestCode == REQUEST_CODE_SEL_TOV) {
                // A product is added only to a document that already exists, because insertTov
                // sends selID as the row's document id.
                if (selID != -1L) {
                    zCode = intent.getLongExtra("selTovCode",0);
                    Double zCen = intent.getDoubleExtra("zCen",0);
                    Double rCen = intent.getDoubleExtra("rCen",0);
                    Log.i("insert_items ", zCode.toString() + " " +  zCen  + " " +  rCen);
                    insertTov(zCode,zCen,rCen);
                }
            } else if (requestCode == REQUEST_CODE_EDIT_TOV) {
                // After the row editor returns, all rows are reloaded so the list and totals show
                // its changes.
                loadItems();
            } else  {
                // Codes not matched above, including help, report and goods-card results, reach
                // the scanner parser, which returns null for codes that are not its own, so those
                // results are dropped.
                IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
                if (scanningResult != null) {
                    String scanContent = scanningResult.getContents();
                    if (scanContent != null) {
                        Toast.makeText(this, "Ok \n" + scanContent, Toast.LENGTH_LONG).show();
                        insertTovByBarCode(scanContent);
                    } else {
                        Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Creates a row with quantity 0 and the given purchase and sale prices. The reply is expected
     * to be the new row id as plain text, which opens the row editor so the quantity can be
     * entered; a reply that is not a number is silently ignored.
     */
    private void insertTov(Long selTovCode, Double zCen, Double rCen) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://mw-cloud.example/insert-nkl-items.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.i("insert_items ", response);
                        try {
                            Long newID = Long.parseLong(response);
                            Intent intent = new Intent().setClass(DocNkl.this, DocNklItems.class);
                            intent.putExtra("SelID", newID);
                            intent.putExtra("codeStore", codeStore);
                            startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
                        } catch (Exception ignored) {
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("insert_items ", error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("id_z",selID.toString());
                params.put("id_goods",selTovCode.toString());
                params.put("kol","0");
                params.put("zcen",zCen.toString());
                params.put("rcen",rCen.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(stringRequest);

    }

    /**
     * Looks up goods with this barcode in the current store, asking the server with flag_zero 0.
     * It keeps only records with stock above zero, then acts on the count: one record is added
     * directly, several open the picker filtered by the barcode, and none shows a not-found toast.
     */
    private void insertTovByBarCode( String selBarCode ) {

        Log.i("zzz ", "start " + "https://mw-cloud.example/rep-ost-json-v2.php");

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                "https://mw-cloud.example/rep-ost-json-v2.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.i("barcode Ok " , response);
                        ArrayList<GoodRec> arrayG = GoodRec.getListFromJSON(response);
                        // Walks backwards so that removing an element does not shift the indexes
                        // still to be visited.
                        for (int i = arrayG.size()-1; i >=0; i--) {
                            if (arrayG.get(i).getOst().compareTo(0D) <= 0) {
                                arrayG.remove(i);
                            }
                        }
                        Log.i("barcode Ok " ,"Size " + arrayG.size());
                        if ( arrayG.size() == 1) {
                            GoodRec goodRec = arrayG. get(0);
                            // The single match is added with its purchase price from getZCen and
                            // its pcen as the sale price.
                            insertTov(goodRec.id_goods ,goodRec.getZCen(), goodRec.pcen);
                        }
                        if ( arrayG.size() > 1) {
                            Intent intent = new Intent().setClass(DocNkl.this, RestsTree.class);
                            intent.putExtra("selBarCode", selBarCode);
                            intent.putExtra("codeStore", codeStore);
                            startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
                        }
                        if ( arrayG.size() == 0) {
                            Toast.makeText(DocNkl.this, "Штрих-код не найден." , Toast.LENGTH_LONG).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i("barcode Error " , error.toString());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("barcode",selBarCode);
                params.put("flag_zero", "0");
                params.put("code_store", codeStore.toString());
                params.put("login", ComMod.user_login);
                params.put("token", ComMod.user_password);
                return params;
            }
        };
        RequestQueue queue = ComMod.getQueue(this);
        queue.add(stringRequest);

    }

    /**
     * Writes the document as an HTML table to nkl_doc.html in the reports directory, overwriting
     * any earlier copy, then opens it in HtmlRep. Any IOException is swallowed, so the viewer is
     * not opened.
     */
    private void printDoc2() {

        String fileName = ComMod.getDirReports() + "/" + "nkl_doc.html";
        final String enc = "<head><meta charset=\"utf-8\"></head>";
        try {
            FileWriter fw = new FileWriter(fileName);
            fw.write("<!DOCTYPE html>");
            fw.write("<html>");
            fw.write(enc);
            fw.write("<body>");
            fw.write("<table border=\"1\" width=\"95%\" cellspacing=\"0\" cellpadding=\"2\">");
            // Saved documents print their id as the number; a new document prints an empty number.
            if (selID > 0) {
                fw.write("<p>" + getString(R.string.stLabRep43) + " ");
                fw.write("№ " + selID.toString() + "<br/>");
            } else {
                fw.write("<p>" + getString(R.string.stLabRep43) + " ");
                fw.write("№ " + "<br/>");
            }
            fw.write(getString(R.string.stLab27) + ": " + nameKl + "<br/>");
            fw.write(getString(R.string.stLabRep04) + ": " + localDF.format(docD.getTime()));
            fw.write("</p>");
//          head
            fw.write("<thead>");
            fw.write("<tr>");
            fw.write("<td><b>№</td>");
            fw.write("<td><b>" + getString(R.string.stLabRep28) + "</b></td>");
            fw.write("<td><b>" + getString(R.string.stLabRep14) + "</b></td>");
            fw.write("<td><b>" + getString(R.string.stLabRep13) + "</b></td>");
            fw.write("<td><b>" + getString(R.string.stLabRep15) + "</b></td>");
            fw.write("<td><b>" + getString(R.string.stLabRep16) + "</b></td>");
            fw.write("</tr>");
            fw.write("</thead>");
//          cycle
            Double allKol = 0D;
            Double allPack = 0D;
            Double allSum = 0D;
            Integer tN2 = 0;
            for (DocItemsRec allRec : arrayDocItems) {
                // A pack size of 0 is replaced by 1 in the row object itself before dividing, so
                // the packages column equals the quantity for such rows.
                if (allRec.pack.equals(0D)) {
                    allRec.pack = 1D;
                }
                allKol += allRec.kol;
                // Packages are quantity divided by pack size, e.g. kol 24 and pack 6 give 4; the
                // totals row sums these per-row values.
                allPack += allRec.kol / allRec.pack;
                allSum += allRec.kol * allRec.rcen;
                tN2 += 1;
//              детализированный отчёт
                fw.write("<tr align=\"right\">");
                fw.write("<td align=\"left\" width=\"10%\">" + ComMod.fCount.format(tN2) + "</td>");
                fw.write("<td align=\"left\">" + allRec.name + "</td>");
                fw.write("<td width=\"10%\">" + ComMod.fCount.format(allRec.kol / allRec.pack) + "</td>");
                fw.write("<td width=\"10%\">" + ComMod.fCount.format(allRec.kol) + "</td>");
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(allRec.rcen) + "</td>");
                fw.write("<td width=\"10%\">" + ComMod.fSum.format(allRec.rcen * allRec.kol) + "</td>");
                fw.write("</tr>");
            }

//          строка с итогом
            fw.write("<tr align=\"right\">");
            fw.write("<td width=\"10%\"></td>");
            fw.write("<td align=\"left\"><b>" + getString(R.string.stLabRep10) + "</b></td>");
            fw.write("<td width=\"10%\"><b>" + ComMod.fCount.format(allPack) + "</b></td>");
            fw.write("<td width=\"10%\"><b>" + ComMod.fCount.format(allKol) + "</b></td>");
            fw.write("<td width=\"10%\"></td>");
            fw.write("<td width=\"10%\"><b>" + ComMod.fSum.format(allSum) + "</b></td>");
            fw.write("</tr>");

            fw.write("</table>");
            fw.write("</body>");
            fw.write("</html>");
            fw.flush();
            fw.close();

            Intent intent = new Intent().setClass(this, HtmlRep.class);
            intent.putExtra("repFile", fileName);
            // The suggested file name for the viewer is built from the document id, so a new
            // document gets DocOut-1.
            intent.putExtra("repFileUserName", "DocOut" + selID.toString());
            startActivityForResult(intent, REQUEST_CODE_HTML);

        } catch (IOException e) {
        }
    }

    /**
     * Opens a date picker preset to docD; the chosen year, month and day replace those fields of
     * docD, keeping its time of day, and the change reaches the server only through saveDoc.
     */
    private void showDocDat() {

        DatePickerDialog.OnDateSetListener docDatListener =
                (view, year, monthOfYear, dayOfMonth) -> {
                    // Calendar and DatePickerDialog both count months from 0, so monthOfYear is
                    // stored unchanged.
                    docD.set(Calendar.YEAR,year);
                    docD.set(Calendar.MONTH,monthOfYear);
                    docD.set(Calendar.DATE,dayOfMonth);
                    butDocDat.setText(localDF.format(docD.getTime()));
        };

        DatePickerDialog dialog = new DatePickerDialog(this,
                docDatListener,
                docD.get(Calendar.YEAR),
                docD.get(Calendar.MONTH),
                docD.get(Calendar.DATE)
                );
        dialog.setTitle(getString(R.string.stLab04));
        dialog.show();

    }

    /**
     * Saves the long-pressed row position for onContextItemSelected; the menu appears only outside
     * view mode, since onCreate unregisters it in view mode.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.doc_items_menu, menu);
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        //получаем позицию в списке
        selPosItems = acmi.position;

    }

    /**
     * Menu actions reuse the same flows as the buttons: add opens the store-limited picker, edit
     * and the row click open DocNklItems, delete goes through runDel's stock check, and the goods
     * card opens EditGood with the goods id as an int.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Long selID;
        switch (item.getItemId()) {
            case R.id.doc_new:
                Intent intent = new Intent().setClass(this, RestsTree.class);
                intent.putExtra("codeStore", codeStore);
                startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
                break;
            case R.id.doc_edit:
                // selPosItems comes from the most recent onCreateContextMenu call, so it indexes
                // the row that was long-pressed.
                selID = arrayDocItems.get(selPosItems).id;
                if (selID != null) {
                    intent = new Intent().setClass(this, DocNklItems.class);
                    intent.putExtra("SelID", selID);
                    intent.putExtra("codeStore", codeStore);
                    startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
                }
                break;
            case R.id.doc_del:
                selID = arrayDocItems.get(selPosItems).id;
                if (selID != null) {
                    runDel(selID);
                }
                break;
            case R.id.card_goods:
                selID = arrayDocItems.get(selPosItems).id_goods;
                Log.i("Goods ", selID.toString());
                if (selID != null) {
                    intent = new Intent().setClass(this, EditGood.class);
                    intent.putExtra("SelID",selID.intValue());
                    startActivityForResult(intent, REQUEST_CODE_CARD_GOOD);
                }
                break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Without camera permission this only requests it and returns; the scan starts on a later call
     * once permission is granted. The scanner result comes back through onActivityResult's
     * fallback branch, and any exception here is shown as a toast.
     */
    protected void runScan() {

        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
            } else {
                final IntentIntegrator integrator = new IntentIntegrator(this);
                // The extras set the scan area size, how long the result stays on screen and the
                // prompt text, and ALL_CODE_TYPES accepts any barcode format.
                integrator.addExtra("SCAN_WIDTH", 800);
                integrator.addExtra("SCAN_HEIGHT", 300);
                integrator.addExtra("RESULT_DISPLAY_DURATION_MS", 1000L);
                integrator.addExtra("PROMPT_MESSAGE", "Scan");
                integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }

    }

}
