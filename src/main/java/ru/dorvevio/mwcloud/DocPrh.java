/*
 * Edits one incoming stock document on a remote HTTP API: it loads the header and line items, lets
 * the user change the client, store, date and note, and saves the header back. Every server call
 * is a Volley POST built on ComMod's queue that carries the login and token, and each response
 * handler updates the shared fields and list views. Lines are added from the goods picker, by
 * scanned barcode or in bulk from the first sheet of an .xls file, and the bulk path matches each
 * row against the server's goods list. Child screens report back through onActivityResult, which
 * uses the request codes to choose what to reload. In view mode (modeInd 1) the editing controls
 * are disabled.
 */
package ru.dorvevio.mwcloud;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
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

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

import ru.dorvevio.mwcloud.rec.DocItemsRec;
import ru.dorvevio.mwcloud.rec.DocRec;
import ru.dorvevio.mwcloud.rec.GoodRec;

public class DocPrh extends AppCompatActivity {
	private static final String URL_BASE = "https://warehouse-api.example/";
	/**
	 * Document date, shared by the date button, the date picker, the save request and the printed
	 * report; videoDoc resets it to today before each load.
	 */
	private final Calendar docD = Calendar.getInstance();
	private Button butKl, butDocDat, butStore;
	private EditText editPrim;
	private ListView listItems;
	/**
	 * Client id; 0 blocks saving in saveDoc, and videoDoc starts it at 1, which makes the button
	 * show the stLab43 label instead of a client name.
	 */
	private Long codeKl = 0L;
	private String nameKl = "";
	private Long codeStore = 0L;
	private String nameStore = "";
	private String prim = "";
	/**
	 * Sum of kol * zcen over the loaded items, recomputed by videoItems and passed to the payment
	 * screen.
	 */
	private Double itSum = 0.0;
	private TextView labInfoDoc;
	ArrayList<DocRec> arrayDoc;
	/**
	 * Backing list of the items adapter; videoItems swaps in a new list and builds a new adapter
	 * to match.
	 */
	private ArrayList<DocItemsRec> arrayDocItems = new ArrayList<>();
	/**
	 * Row position captured when the context menu opens, read when a menu item is chosen.
	 */
	private Integer selPosItems;
	Long selMode = 1L; //1=Просмотр
	/**
	 * Document id from the launching intent, -1 when none is given; it is sent as the id in every
	 * document request.
	 */
	private Long selID = -1L;
	private Uri linkExcel = null;
	private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * Date format the server uses for docdate when loading and for dat when saving.
	 */
	private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Request codes that onActivityResult compares against to route each child screen's result.
	 */
	final int REQUEST_CODE_SEL_KL = 10;
	final int REQUEST_CODE_HELP = 20;
	final int REQUEST_CODE_SEL_TOV = 30;
	final int REQUEST_CODE_EDIT_TOV = 40;
	final int REQUEST_CODE_HTML = 50;
	final int REQUEST_CODE_CARD_GOOD = 60;
	final int REQUEST_CAMERA = 70;
	final int REQUEST_CODE_SEL_STORE = 80;
	final int REQUEST_CODE_EXCEL = 90;
	/**
	 * saveDoc returns true as soon as the request is queued, so this success toast appears before
	 * the server answers; the activity then closes from the response handler.
	 */
	private final View.OnClickListener listYes = view -> {
        if (saveDoc()) {
            Toast.makeText(DocPrh.this, getString(R.string.stMes32), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(DocPrh.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
        }
    };
	/**
	 * Leaves without saving and reports RESULT_CANCELED to the caller.
	 */
	private final View.OnClickListener listNo = view -> {
        Intent intent;
        intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        finish();
    };
	private final View.OnClickListener listHelp = view -> {
        Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
        intent.putExtra("codeHelp", 5);
        startActivityForResult(intent, REQUEST_CODE_HELP);
    };
	private final View.OnClickListener listDocDat = view -> showDocDat();
	/**
	 * Asks for confirmation before opening the file picker for an Excel import.
	 */
	private final View.OnClickListener listExcel = view -> {
        AlertDialog.Builder builder = new AlertDialog.Builder(DocPrh.this);
        builder.setTitle(DocPrh.this.getString(R.string.stLab049));
        builder.setMessage(DocPrh.this.getString(R.string.stLab052) + "\n" + DocPrh.this.getString(R.string.stMes09));
        builder.setCancelable(false);
        builder.setPositiveButton(DocPrh.this.getString(R.string.stMes10),
                (dialog, id) -> {
                    selExcel();
                    dialog.cancel();
                });
        builder.setNegativeButton(DocPrh.this.getString(R.string.stMes11),
                (dialog, id) -> dialog.cancel());
        builder.show();
    };
	/**
	 * Opens the client list for a single choice; the pick comes back under REQUEST_CODE_SEL_KL.
	 */
	private final View.OnClickListener listKl = view -> {
        Intent intent = new Intent().setClass(DocPrh.this, Klients.class);
        intent.putExtra("accountType", 1);
        intent.putExtra("flagAll", false);
        startActivityForResult(intent, REQUEST_CODE_SEL_KL);
    };
	/**
	 * The store can only be changed while the document has no items; otherwise a dialog with a
	 * single dismiss button is shown and no picker opens.
	 */
	private final View.OnClickListener listStore = view -> {
        if (arrayDocItems.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(DocPrh.this);
            builder.setTitle(DocPrh.this.getString(R.string.stLab53));
            builder.setMessage(DocPrh.this.getString(R.string.stMes34));
            builder.setCancelable(true);
            builder.setPositiveButton(DocPrh.this.getString(R.string.stMes10),
                    (dialog, id) -> dialog.cancel());
            builder.show();
        } else {

            Intent intent = new Intent().setClass(DocPrh.this, Stores.class);
            intent.putExtra("accountType", 1);
            intent.putExtra("flagAll", false);
            startActivityForResult(intent, REQUEST_CODE_SEL_STORE);
        }
    };
	/**
	 * Passes the current store to the goods picker; the chosen good returns under
	 * REQUEST_CODE_SEL_TOV.
	 */
	private final View.OnClickListener listAdd = view -> {
        Intent intent = new Intent().setClass(DocPrh.this, Goods.class);
        intent.putExtra("codeStore", codeStore);
        startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
    };
	private final View.OnClickListener listAddBarCode = view -> runScan();
	private final View.OnClickListener listPrint = view -> printDoc2();
	/**
	 * Saves the document and, when the save is queued, opens a new payment prefilled with the
	 * client and the item total in itSum.
	 */
	private final View.OnClickListener listMoney = view -> {
        if (saveDoc()) {
            Intent intent = new Intent().setClass(getApplicationContext(), DocPay.class);
            intent.putExtra("SelID", -1L); //новый
            intent.putExtra("modeInd", 0L); //добавление
            intent.putExtra("selKlCodeP", codeKl);
            intent.putExtra("selKlNameP", nameKl);
            intent.putExtra("sum", itSum);
            startActivity(intent);

        }
    };
	/**
	 * Tapping a row opens that line for editing; rows without an id are ignored. This listener is
	 * attached only outside view mode.
	 */
	private AdapterView.OnItemClickListener myItemClickListener = (parent, v, position, id) -> {
        Intent intent;
        Long id_items = arrayDocItems.get(position).id;
        if (id_items != null) {
            intent = new Intent().setClass(DocPrh.this, DocPrhItems.class);
            intent.putExtra("SelID", id_items);
            intent.putExtra("codeStore", codeStore);
            startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
        }
    };

	/**
	 * Wires every button, then reads the mode and document id from the intent and starts the
	 * header and item loads. The two requests are independent, so their responses may arrive in
	 * either order, and each one fills its own part of the screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prh_doc);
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
		ImageButton butExcel = findViewById(R.id.butExcel);
		butKl.setOnClickListener(listKl);
		butStore.setOnClickListener(listStore);
		butDocDat.setOnClickListener(listDocDat);
		butAdd.setOnClickListener(listAdd);
		butAddBarCode.setOnClickListener(listAddBarCode);
		butExcel.setOnClickListener(listExcel);
		Button butPrint = findViewById(R.id.butPrint);
		butPrint.setOnClickListener(listPrint);
		Button butMoney = (Button) findViewById(R.id.butMoney);
		butMoney.setOnClickListener(listMoney);
		editPrim = findViewById(R.id.editPrim);
		labInfoDoc = findViewById(R.id.labInfoDoc);
		listItems = findViewById(R.id.listItems);
		registerForContextMenu(listItems);
		Intent intent = getIntent();
		// Mode 1 (view) is the default when the extra is missing.
		selMode = intent.getLongExtra("modeInd", 1L);
		selID = intent.getLongExtra("SelID", -1L);
		// In view mode every editing control is disabled and the row context menu is removed,
		// leaving only close, help and print.
		if (selMode == 1) {
			//Что-бы нельзя ввод новых данных
			butYes.setEnabled(false);
			butKl.setEnabled(false);
			butStore.setEnabled(false);
			butDocDat.setEnabled(false);
			editPrim.setEnabled(false);
			butAdd.setEnabled(false);
			butAddBarCode.setEnabled(false);
			butExcel.setEnabled(false);
			butMoney.setEnabled(false);
			//убираем контекстное меню
			unregisterForContextMenu(listItems);
		}
		if (selMode != 1) {
			listItems.setOnItemClickListener(myItemClickListener);
		}
		// Both loads are asynchronous; the screen shows its default labels until the responses
		// arrive.
		loadDoc();
		loadItems();
		listItems.requestFocus();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Requests the document header by id; the response is handed to videoDoc, and network errors
	 * are dropped without notice.
	 */
	private void loadDoc() {
		StringRequest myReq = new StringRequest(Request.Method.POST, URL_BASE + "list-prh-json.php",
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
			// Volley calls this to build the form body of the POST.
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("id", selID.toString());
				params.put("login", ComMod.user_login);
				params.put("token", ComMod.user_password);
				return params;
			}
		};
		RequestQueue queue = ComMod.getQueue(this);
		queue.add(myReq);
		Log.i("new_doc Edit ", selID.toString());
	}

	/**
	 * Fills the header fields from the server's JSON. It first resets them to defaults (today,
	 * client 1, store 1, empty names and note), so an empty response or an empty list leaves those
	 * defaults on screen; only the first record is used.
	 */
	public void videoDoc(String response) {
		docD.setTime(Calendar.getInstance().getTime());
		codeKl = 1L;
		nameKl = "";
		codeStore = 1L;
		nameStore = "";
		prim = "";
		if (!response.equalsIgnoreCase("")) {
			arrayDoc = DocRec.getListFromJSON(response);
			if (arrayDoc.size() > 0) {
				DocRec rec = arrayDoc.get(0);
				try {
					// A docdate that fails to parse as yyyy-MM-dd falls back to today instead of
					// keeping an old date.
					docD.setTime(dbDF.parse(rec.docdate));
				} catch (ParseException e) {
					docD.setTime(Calendar.getInstance().getTime());
				}
				codeKl = rec.id_klients.longValue();
				nameKl = rec.name_klients;
				codeStore = rec.id_stores.longValue();
				nameStore = rec.name_stores;
				prim = rec.prim;
			}
		}
		// Client 1 is shown with the stLab43 label rather than a name.
		if (codeKl == 1) {
			butKl.setText(getString(R.string.stLab43));
		} else {
			butKl.setText(getString(R.string.stLab26) + ": " + nameKl);
		}
		butStore.setText(getString(R.string.stLab52) + ": " + nameStore);
		butDocDat.setText(localDF.format(docD.getTime()));
		editPrim.setText(prim);
	}

	/**
	 * Validates the client and posts the header. The returned true only means the request was
	 * queued; the server's answer arrives later in the listener.
	 */
	private Boolean saveDoc() {
		if (codeKl == 0) {
			Toast.makeText(this, getString(R.string.stMes04), Toast.LENGTH_LONG).show();
			return false;
		}
		// Reads the note from the field at save time, so unsaved edits in the text box are
		// included.
		prim = editPrim.getText().toString().trim();
		StringRequest myReq = new StringRequest(Request.Method.POST, URL_BASE + "update-prh.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// Any successful HTTP response, whatever its body, ends the screen with
						// RESULT_OK.
						Intent intent = new Intent();
						setResult(Activity.RESULT_OK, intent);
						finish();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("zzz Error ", error.toString());
						Toast.makeText(DocPrh.this, getString(R.string.stMes02), Toast.LENGTH_LONG).show();
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("id", selID.toString());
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
		queue.add(myReq);
		return true;
	}

	/**
	 * Requests the document's lines together with stock figures for the current store; the
	 * response goes to videoItems.
	 */
	private void loadItems() {
		StringRequest myReq = new StringRequest(Request.Method.POST, URL_BASE + "list-prh-items-with-ost-json.php",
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
				Map<String, String> params = new HashMap<>();
				params.put("id", selID.toString());
				params.put("code_store", codeStore.toString());
				params.put("login", ComMod.user_login);
				params.put("token", ComMod.user_password);
				return params;
			}
		};
		RequestQueue queue = ComMod.getQueue(this);
		queue.add(myReq);
	}

	/**
	 * Rebuilds the list and the summary from the JSON. For example, lines of 2 at 10.5 and 3 at
	 * 4.0 give a count of 2, a quantity of 5 and a sum of 21 + 12 = 33. An empty response leaves
	 * the previous list and totals on screen.
	 */
	private void videoItems(String response) {
		if (!response.equalsIgnoreCase("")) {
			arrayDocItems = DocItemsRec.getListFromJSON(response);
			itSum = 0.0;
			Double itKol = 0.0;
			Integer numDoc = arrayDocItems.size();
			for (DocItemsRec rec : arrayDocItems) {
				itSum = itSum + rec.kol * rec.zcen;
				itKol = itKol + rec.kol;
			}
			labInfoDoc.setText(getString(R.string.stLab01) + " " + numDoc + "\n" +
					getString(R.string.stLab02) + " " + ComMod.fCount.format(itKol) + "\n" +
					getString(R.string.stLab03) + " " + ComMod.fSum.format(itSum));
			// The adapter is built on the new arrayDocItems, so it must be created after that
			// field is replaced.
			DocItemsAdapter adapter = new DocItemsAdapter(this);
			listItems.setAdapter(adapter);
		}
	}

	/**
	 * First step of deleting a line: fetches that line with its stock figure and passes it to
	 * delDocItems, which decides whether the delete request is sent.
	 */
	private void runDel(Long id) { //Проверим возможность удаления
		StringRequest myReq = new StringRequest(Request.Method.POST, URL_BASE + "list-prh-items-one-with-ost-json.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("zzz Ok ", response);
						delDocItems(response, id);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("zzz ", error.toString());
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("id", id.toString());
				params.put("code_store", codeStore.toString());
				params.put("login", ComMod.user_login);
				params.put("token", ComMod.user_password);
				return params;
			}
		};
		RequestQueue queue = ComMod.getQueue(this);
		queue.add(myReq);
	}

	/**
	 * Deleting an incoming line lowers stock by its quantity, so the delete is refused when stock
	 * would go negative. For example, a stock of 5 and a line of 8 gives -3, so a toast is shown
	 * and nothing is sent. An empty response also sends nothing.
	 */
	private void delDocItems(String response, Long id) {
		if (!response.equalsIgnoreCase("")) {
			ArrayList<DocItemsRec> listIt = DocItemsRec.getListFromJSON(response);
			Boolean fError = false;
			for (DocItemsRec rec : listIt) {
				Double ost_tek = rec.getOst() - rec.kol;
				if (ost_tek < 0) {
					fError = true;
					Toast.makeText(DocPrh.this, rec.name + "\n" + getString(R.string.stMes01), Toast.LENGTH_LONG).show();
				}
			}
			// One negative record is enough to block the delete; each failing record gets its own
			// toast.
			if (!fError) {
				delDocItemsFromServer(id);
			}
		}
	}

	/**
	 * Deletes the line on the server, then reloads the items so the list and totals reflect the
	 * change; errors are ignored.
	 */
	private void delDocItemsFromServer(Long id) {
		StringRequest myReq = new StringRequest(Request.Method.POST, URL_BASE + "delete-prh-items-one.php",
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
				Map<String, String> params = new HashMap<>();
				params.put("id", id.toString());
				params.put("code_store", codeStore.toString());
				params.put("login", ComMod.user_login);
				params.put("token", ComMod.user_password);
				return params;
			}
		};
		RequestQueue queue = ComMod.getQueue(this);
		queue.add(myReq);
	}

	/**
	 * Routes results from child screens by request code. Any result other than RESULT_OK goes to
	 * the superclass and ends here, so a cancelled picker or scan changes nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode != RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, intent);
			return;
		}
		// The client picker returns its choice under the selKlCode and selKlName extras.
		if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_SEL_KL)) {
			codeKl = intent.getLongExtra("selKlCode", 0L);
			nameKl = intent.getStringExtra("selKlName");
			butKl.setText(getString(R.string.stLab26) + ": " + nameKl);
			return;
		}
		if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_SEL_STORE)) {
			// The store picker returns its choice under the same selKlCode and selKlName extra
			// keys as the client picker.
			codeStore = intent.getLongExtra("selKlCode", 0L);
			nameStore = intent.getStringExtra("selKlName");
			butStore.setText(getString(R.string.stLab52) + ": " + nameStore);
			return;
		}
		// A picked good is added only when a document id was given. This branch has no return, so
		// control goes on to the later checks.
		if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_SEL_TOV) && (selID != -1L)) {
			Long tov_code = intent.getLongExtra("selTovCode", 0L);
			Double zcen = intent.getDoubleExtra("zCen", 0.0);
			Log.i("insert_prh_items ", tov_code.toString() + " * " + zcen);
			insertTov(tov_code, zcen);
		}
		// After a line is edited, the whole item list is reloaded from the server.
		if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_EDIT_TOV)) {
			loadItems();
			return;
		}
		// Excel import: the read permission is kept beyond this session, and only URIs whose text
		// ends in .xls are parsed, so a name ending in .xlsx is refused with a toast.
		if (requestCode == REQUEST_CODE_EXCEL) {
			if (resultCode == RESULT_OK && intent != null) {
				linkExcel = intent.getData();
				getContentResolver().takePersistableUriPermission(linkExcel, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				Log.i("Uri: ", this.linkExcel.toString());
				Log.i("Excel Uri: ", this.linkExcel.getEncodedPath());
				Log.i("Excel Uri: ", this.linkExcel.getScheme());
				if (this.linkExcel.toString().endsWith(".xls")) {
					loadFromExcel(this.linkExcel);
				} else {
					Toast.makeText(this, getString(R.string.stLab051), Toast.LENGTH_LONG).show();
				}
			}
			return;
		}
		// Any remaining result is offered to the ZXing helper, which returns a result only for its
		// own scan request code; scanned text is then looked up as a barcode.
		IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (result != null) {
			String contents = result.getContents();
			if (contents != null) {
				Toast.makeText(this, "Ok" + "\n" + contents, Toast.LENGTH_LONG).show();
				insertTovByBarCode(contents);
			} else {
				Toast.makeText(this, "Error", Toast.LENGTH_LONG).show();
			}
			return;
		}
	}

	/**
	 * Inserts a line with quantity 0 and the given price. The server's reply is read as the new
	 * line's id, and that line opens at once in the item editor so the quantity can be entered. A
	 * reply that is not a number is ignored.
	 */
	private void insertTov(Long tov_code, Double zcen) {
		StringRequest myReq = new StringRequest(Request.Method.POST, URL_BASE + "insert-prh-items.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("insert_prh_items ", response);
						try {
							Long code = Long.parseLong(response);
							//Если добавили новый, то сразу редактируем
							Intent intent = new Intent().setClass(DocPrh.this, DocPrhItems.class);
							intent.putExtra("SelID", code);
							intent.putExtra("codeStore", codeStore);
							startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
						} catch (Exception e) {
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
				Map<String, String> params = new HashMap<>();
				params.put("id_z", selID.toString());
				params.put("id_goods", tov_code.toString());
				// The quantity is always sent as 0; it is set afterwards in DocPrhItems.
				params.put("kol", "0");
				params.put("zcen", zcen.toString());
				params.put("login", ComMod.user_login);
				params.put("token", ComMod.user_password);
				return params;
			}
		};
		RequestQueue queue = ComMod.getQueue(this);
		queue.add(myReq);
	}

	/**
	 * Looks up goods by the scanned text and acts on the number of matches.
	 */
	private void insertTovByBarCode(String barcode) {
		Log.i("zzz ", "start " + URL_BASE + "list-goods-json.php");
		StringRequest myReq = new StringRequest(Request.Method.POST, URL_BASE + "list-goods-json.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) { //если нашли один штрих-код, то добавляем эту позицию
						ArrayList<GoodRec> arr = GoodRec.getListFromJSON(response);
						// Exactly one match is inserted straight away at that good's price.
						if (arr.size() == 1) {
							GoodRec rec = arr.get(0);
							insertTov(rec.id_goods, rec.getZCen());
						}
						// Several matches open the goods picker filtered by the barcode; the
						// choice comes back as REQUEST_CODE_SEL_TOV and is inserted there.
						if (arr.size() > 1) {
							//если нашли больше одного, то переходим на список товаров, и ищем там
							Intent intent = new Intent().setClass(DocPrh.this, Goods.class);
							intent.putExtra("selBarCode", barcode);
							startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
						}
						if (arr.size() == 0) {
							Toast.makeText(DocPrh.this, "Штрих-код не найден.", Toast.LENGTH_LONG).show();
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
				Map<String, String> params = new HashMap<>();
				params.put("find", barcode);
				params.put("login", ComMod.user_login);
				params.put("token", ComMod.user_password);
				return params;
			}
		};
		RequestQueue queue = ComMod.getQueue(this);
		queue.add(myReq);
	}

	/**
	 * Writes the loaded items as an HTML table to prh_doc.html in the reports folder, replacing
	 * the previous file, and opens it in HtmlRep. An IOException skips the viewer silently.
	 */
	private void printDoc2() {
		String fName = ComMod.getDirReports() + "/prh_doc.html";
		Intent intent;
		FileWriter pw;
		try {
			Double kolItems;
			Integer posItems = 0;
			Double kolAll = 0.0, kolPack = 0.0, sumAll = 0.0;
			pw = new FileWriter(fName);
			pw.append("<!DOCTYPE html>");
			pw.append("<html>");
			pw.append("<head><meta charset=\"utf-8\"></head>");
			pw.append("<body>");
			pw.append("<table border=\"1\" width=\"95%\" cellspacing=\"0\" cellpadding=\"2\">");
			// Only a positive id is printed after the number sign; otherwise the number is left
			// blank.
			if (selID > 0)
				pw.append("<p>" + getString(R.string.stLabRep44) + " \u2116 " + selID.toString() + "<br/>");
			else
				pw.append("<p>" + getString(R.string.stLabRep44) + " \u2116 <br/>");
			pw.append(getString(R.string.stLab26) + ": " + nameKl + "<br/>");
			pw.append(getString(R.string.stLabRep04) + ": " + localDF.format(docD.getTime()));
			pw.append("</p>");
			pw.append("<thead>");
			pw.append("<tr>");
			pw.append("<td><b>\u2116</b></td>");
			pw.append("<td><b>");
			pw.append(getString(R.string.stLabRep28));
			pw.append("</b></td>");
			pw.append("<td><b>");
			pw.append(getString(R.string.stLabRep14));
			pw.append("</b></td>");
			pw.append("<td><b>");
			pw.append(getString(R.string.stLabRep13));
			pw.append("</b></td>");
			pw.append("<td><b>");
			pw.append(getString(R.string.stLabRep15));
			pw.append("</b></td>");
			pw.append("<td><b>");
			pw.append(getString(R.string.stLabRep16));
			pw.append("</b></td>");
			pw.append("</tr>");
			pw.append("</thead>");
			for (DocItemsRec rec : arrayDocItems) {
				posItems = posItems + 1;
				kolItems = rec.kol;
				// A pack size of 0.0 is replaced by 1.0 to avoid dividing by zero, and the change
				// is written back into the record in arrayDocItems.
				if (rec.pack.equals(0.0)) rec.pack = 1.0;
				kolAll = kolAll + kolItems;
				// Packs are quantity divided by pack size; for example, 12 units with a pack of 6
				// count as 2 packs in both the row and the total.
				kolPack = kolPack + (kolItems / rec.pack);
				sumAll = sumAll + kolItems * rec.zcen;
				pw.append("<tr align=\"right\">");
				pw.append("<td align=\"left\" width=\"10%\">");
				pw.append(ComMod.fCount.format(posItems));
				pw.append("</td>");
				// ITEM
				pw.append("<td align=\"left\">");
				pw.append(rec.name);
				pw.append("</td>");
				pw.append("<td width=\"10%\">");
				// PACK
				pw.append(ComMod.fCount.format(kolItems / rec.pack));
				pw.append("</td>");
				pw.append("<td width=\"10%\">");
				// QT
				pw.append(ComMod.fCount.format(kolItems));
				pw.append("</td>");
				pw.append("<td width=\"10%\">");
				// PRICE
				pw.append(ComMod.fSum.format(rec.zcen));
				pw.append("</td>");
				pw.append("<td width=\"10%\">");
				// SUM
				pw.append(ComMod.fSum.format(rec.zcen * kolItems));
				pw.append("</td>");
				pw.append("</tr>");
			}
			// The totals row shows total packs, total quantity and total sum, with the price
			// column left empty.
			pw.append("<tr align=\"right\">"); // итоговая строка
			pw.append("<td width=\"10%\">");
			pw.append("</td>");
			pw.append("<td align=\"left\"><b>");
			pw.append(getString(R.string.stLabRep10));
			pw.append("</b></td>");
			pw.append("<td width=\"10%\"><b>");
			pw.append(ComMod.fCount.format(kolPack));
			pw.append("</b></td>");
			pw.append("<td width=\"10%\"><b>");
			pw.append(ComMod.fCount.format(kolAll));
			pw.append("</b></td>");
			pw.append("<td width=\"10%\">");
			pw.append("</td>");
			pw.append("<td width=\"10%\"><b>");
			pw.append(ComMod.fSum.format(sumAll));
			pw.append("</b></td>");
			pw.append("</tr>");
			pw.append("</table>");
			pw.append("</body>");
			pw.append("</html>");
			pw.flush();
			pw.close();
			// repFileUserName gives the viewer the name DocIn followed by the document id.
			intent = new Intent().setClass(DocPrh.this, HtmlRep.class);
			intent.putExtra("repFile", fName);
			intent.putExtra("repFileUserName", "DocIn" + selID.toString());
			startActivityForResult(intent, REQUEST_CODE_HTML);
		} catch (IOException e) {
		}
	}

	/**
	 * Opens a date picker starting at the current document date.
	 */
	private void showDocDat() {
		// Only year, month and day are changed; the time part of docD is left as it was.
		DatePickerDialog.OnDateSetListener dat = (view, year, monthOfYear, dayOfMonth) -> {
            docD.set(Calendar.YEAR, year);
            docD.set(Calendar.MONTH, monthOfYear);
            docD.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            butDocDat.setText(localDF.format(docD.getTime()));
        };
		DatePickerDialog ddialog = new DatePickerDialog(DocPrh.this, dat,
				docD.get(Calendar.YEAR), docD.get(Calendar.MONTH),
				docD.get(Calendar.DAY_OF_MONTH));
		ddialog.setTitle(getString(R.string.stLab04));
		ddialog.show();
	}

	/**
	 * Shows the line menu and stores the pressed row's position for onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo mi) {
		super.onCreateContextMenu(menu, v, mi);
		MenuInflater mi2 = getMenuInflater();
		mi2.inflate(R.menu.doc_items_menu, menu);
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) mi;
		selPosItems = acmi.position;
	}

	/**
	 * Handles the line menu using the position saved in selPosItems. Delete goes through the stock
	 * check in runDel, and edit opens the same editor that a row tap opens.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		Long id;
		switch (item.getItemId()) {
			case R.id.doc_del:
				id = arrayDocItems.get(selPosItems).id;
				if (id != null) {
					runDel(id);
				}
				break;
			// Unlike the add button, this opens the goods picker without passing a store.
			case R.id.doc_new:
				intent = new Intent().setClass(DocPrh.this, Goods.class);
				startActivityForResult(intent, REQUEST_CODE_SEL_TOV);
				break;
			case R.id.doc_edit:
				id = arrayDocItems.get(selPosItems).id;
				if (id != null) {
					intent = new Intent().setClass(DocPrh.this, DocPrhItems.class);
					intent.putExtra("SelID", id);
					intent.putExtra("codeStore", codeStore);
					startActivityForResult(intent, REQUEST_CODE_EDIT_TOV);
				}
				break;
			// The good's card is opened with the id passed as an int.
			case R.id.card_goods:
				Long idGood = arrayDocItems.get(selPosItems).id_goods;
				Log.i("Goods ", idGood.toString());
				if (idGood != null) {
					intent = new Intent().setClass(DocPrh.this, EditGood.class);
					intent.putExtra("SelID", idGood.intValue());
					startActivityForResult(intent, REQUEST_CODE_CARD_GOOD);
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Starts a ZXing scan when the camera permission is granted. Without it, the permission is
	 * requested and no scan starts from this call, so the user has to press again. The scan result
	 * comes back through onActivityResult.
	 */
	protected void runScan() {
		try {
			int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
			} else {
				IntentIntegrator ii = new IntentIntegrator(DocPrh.this);
				// The scan window size, how long the result stays on screen and the prompt are set
				// through extras passed to the scanner.
				ii.addExtra("SCAN_WIDTH", 800);
				ii.addExtra("SCAN_HEIGHT", 300);
				ii.addExtra("RESULT_DISPLAY_DURATION_MS", 1000L);
				ii.addExtra("PROMPT_MESSAGE", "Scan");
				ii.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
			}
		} catch (Exception e) {
			Toast toast = Toast.makeText(DocPrh.this, e.toString(), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Opens the system document picker limited to application MIME types; the result is handled
	 * under REQUEST_CODE_EXCEL.
	 */
	protected void selExcel() {
		linkExcel = null;
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/*");
		startActivityForResult(intent, REQUEST_CODE_EXCEL);
	}

	/**
	 * Reads the first sheet row by row into GoodRec records: column A code, B name (text cells
	 * only), C quantity and D price (numeric cells only), F barcode. Other columns are only
	 * logged. If any rows qualify, the user confirms before loadGoods matches and sends them.
	 */
	protected void loadFromExcel(Uri uri) {
		InputStream is = null;
		Workbook wb = null;
		GoodRec rec;
		CellReference cellRefN;
		String cellRefS;
		final ArrayList<GoodRec> listTov = new ArrayList<>();
		try {
			Log.i("Excel ", "Start 1");
			try {
				is = getContentResolver().openInputStream(uri);
			} catch (FileNotFoundException e) {
				Log.i("Excel Error 1 ", e.toString());
			}
			// If the stream cannot be opened, is stays null and nothing is parsed, so listTov
			// stays empty and no dialog appears.
			if (is != null) {
				Log.i("Excel ", "Start 2");
				wb = WorkbookFactory.create(is);
				Log.i("Excel ", "Start 3");
				DataFormatter dataFormatter = new DataFormatter();
				// читается только первый лист
				for (Row row : wb.getSheetAt(0)) {
					// A fresh record for each row, so any cell that is missing or of the wrong
					// type leaves that field at GoodRec's initial value.
					rec = new GoodRec();
					for (Cell cellN : row) {
						cellRefN = new CellReference(row.getRowNum(), cellN.getColumnIndex());
						cellRefS = cellRefN.formatAsString();
						Log.i("Excel ", cellRefS);
						Log.i("Excel ", dataFormatter.formatCellValue(cellN));
						// A failure in one cell is logged and the other cells in the row are still
						// read.
						try {
							switch (cellN.getColumnIndex()) {
								case 0: {
									rec.code = dataFormatter.formatCellValue(cellN).trim();
									Log.i("Excel A ", " *** " + rec.code);
									break;
								}
								case 1: {
									if (cellN.getCellType() == CellType.STRING) {
										rec.name = cellN.getStringCellValue().trim();
									}
									break;
								}
								case 2: {
									if (cellN.getCellType() == CellType.NUMERIC) {
										rec.ost_kol = cellN.getNumericCellValue();
									}
									break;
								}
								case 3: {
									if (cellN.getCellType() == CellType.NUMERIC) {
										rec.zcen = cellN.getNumericCellValue();
									}
									break;
								}
								case 5: {
									rec.barcode = dataFormatter.formatCellValue(cellN).trim();
									break;
								}
								default:
									Log.i("Excel ", Integer.toString(cellN.getColumnIndex()));
							}
						} catch (Exception e) {
							Log.i("Excel Error 3 ", e.toString());
						}
					}
					// A row is kept only when it has a non-empty name and a quantity above zero,
					// which drops rows without a numeric quantity.
					if (!rec.name.equalsIgnoreCase("") && rec.ost_kol.compareTo(0.0) > 0) {
						listTov.add(rec);
					}
				}
			}
		} catch (IOException e) {
			Log.i("Excel Error 2 ", e.toString());
		}
		//listTov - содержит значения из файла, теперь его нужно сравнить с текущим сп-ком товаров, и записать в документ
		if (listTov.size() > 0) {
			// The message shows the number of rows read, then asks for confirmation.
			AlertDialog.Builder builder = new AlertDialog.Builder(DocPrh.this);
			builder.setTitle(getString(R.string.stLab049));
			builder.setMessage(getString(R.string.stLab050) + " " + listTov.size() + "\n" + getString(R.string.stMes09));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.stMes10),
					(dialog, id) -> {
                        loadGoods(listTov);
                        dialog.cancel();
                    });
			builder.setNegativeButton(getString(R.string.stMes11),
					(dialog, id) -> dialog.cancel());
			builder.show();
		}
	}

	/**
	 * Fetches the goods list with an empty find term and hands the whole response, together with
	 * the imported rows, to runLoad; network errors end the import without notice.
	 */
	private void loadGoods(final ArrayList<GoodRec> list) {
		Log.i("zzz ", "start " + URL_BASE + "list-goods-json.php");
		StringRequest myReq = new StringRequest(Request.Method.POST, URL_BASE + "list-goods-json.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						runLoad(list, response);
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
				Map<String, String> params = new HashMap<>();
				params.put("find", "");
				params.put("login", ComMod.user_login);
				params.put("token", ComMod.user_password);
				return params;
			}
		};
		RequestQueue queue = ComMod.getQueue(this);
		queue.add(myReq);
		Log.i("zzz ", "finish");
	}

	/**
	 * Assigns each imported row the id of an existing good, or 0 when none matches. Matching
	 * compares text without regard to case and tries code first, then barcode, then name, each
	 * step only if the previous one found nothing; the first good that matches wins. For example,
	 * a row with an unknown code but a known barcode takes the id of the good with that barcode.
	 */
	private void runLoad(ArrayList<GoodRec> list, String response) {
		ArrayList<GoodRec> arr = GoodRec.getListFromJSON(response);
		for (GoodRec rec1 : list) {
			Long find_id = 0L;
			// Empty fields are skipped, so a row with a blank code never matches a good whose code
			// is also blank.
			if (!rec1.code.equalsIgnoreCase("")) {
				for (GoodRec rec2 : arr) {
					if (rec2.code.equalsIgnoreCase(rec1.code)) {
						find_id = rec2.id_goods;
						break;
					}
				}
			}
			// Искали по артикулу, теперь ищем по штрихкоду, если не нашли
			if (!rec1.barcode.equalsIgnoreCase("") && find_id.equals(0L)) {
				for (GoodRec rec2 : arr) {
					if (rec2.barcode.equalsIgnoreCase(rec1.barcode)) {
						find_id = rec2.id_goods;
						break;
					}
				}
			}
			if (!rec1.name.equalsIgnoreCase("") && find_id.equals(0L)) {
				for (GoodRec rec2 : arr) {
					if (rec2.name.equalsIgnoreCase(rec1.name)) {
						find_id = rec2.id_goods;
						break;
					}
				}
			}
			// findID 0 is sent as is, leaving it to the server to decide what to do with unmatched
			// rows.
			rec1.findID = find_id;
			Log.i("Excel Add ", find_id.toString() + " * " + rec1.name + " * " + rec1.code + " * " + rec1.barcode);
		}
		// The rows are sent even if none matched.
		sendDocToServer(list);
	}

	/**
	 * Posts all imported rows in one request as indexed form keys; success and failure both reload
	 * the items so the screen shows what the server stored.
	 */
	private void sendDocToServer(final ArrayList<GoodRec> list) {
		Log.i("zzz ", "start " + URL_BASE + "insert-prh-excel.php");
		StringRequest myReq = new StringRequest(Request.Method.POST, URL_BASE + "insert-prh-excel.php",
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.i("Excel Ok ", response);
						loadItems();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.i("Excel Error ", error.toString());
						loadItems();
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<>();
				params.put("id", selID.toString());
				params.put("login", ComMod.user_login);
				params.put("token", ComMod.user_password);
				String s;
				Integer i = 0;
				for (GoodRec rec : list) {
					// Keys are numbered from 0 in list order, for example list[0][find_id],
					// list[0][name] and so on, then list[1][...] for the next row.
					s = "list[" + i.toString() + "]";
					i = i + 1;
					params.put(s + "[find_id]", rec.findID.toString());
					params.put(s + "[name]", rec.name);
					params.put(s + "[pcen]", rec.pcen.toString());
					params.put(s + "[zcen]", rec.zcen.toString());
					params.put(s + "[code]", rec.code);
					params.put(s + "[barcode]", rec.barcode);
					// The imported quantity from column C is sent as kol.
					params.put(s + "[kol]", rec.ost_kol.toString());
				}
				return params;
			}
		};
		RequestQueue queue = ComMod.getQueue(this);
		queue.add(myReq);
		Log.i("zzz ", "finish");
	}

	//Адаптер для списка товаров в документе
	private class DocItemsAdapter extends ArrayAdapter<DocItemsRec> {
		/**
		 * Uses arrayDocItems as its data, so it has to be rebuilt whenever that field is assigned
		 * a new list.
		 */
		public DocItemsAdapter(Context context) {
			super(context, R.layout.doc_tl_row_1, arrayDocItems);
		}

		/**
		 * Fills a row with the name, price, quantity and line sum (price times quantity), reusing
		 * a recycled view when the list provides one.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			DocItemsRec item = getItem(position);
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				// The row is inflated without a parent.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.doc_tl_row_1, null);
			}
			((TextView) convertView.findViewById(R.id.textName)).setText(item.name);
			((TextView) convertView.findViewById(R.id.textCen1)).setText(ComMod.fSum.format(item.zcen));
			((TextView) convertView.findViewById(R.id.textSum1)).setText(ComMod.fSum.format(item.zcen * item.kol));
			((TextView) convertView.findViewById(R.id.textKol)).setText(ComMod.fCount.format(item.kol));
			// Return the completed view to render on screen
			return convertView;
		}
	}
}
