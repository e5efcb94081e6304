/*
 * Lists clients of one type loaded from a server, filtered by the search text, and either returns
 * the picked client to the caller or opens it for editing. A change to the search text or type
 * spinner, or an OK result from the editor, triggers loadKlients. That method posts a request and,
 * on response, rebuilds arrayKl and a fresh adapter. The intent's defAction decides what a plain
 * tap does, while the long-press menu always offers delete, edit and select. Deleting asks for
 * confirmation, then posts a flag_del request and reloads the list.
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
import android.widget.Spinner;
import android.widget.TextView;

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

public final class Klients extends AppCompatActivity {
  private ListView listKl;
  private EditText edFind;
  /**
   * Replaced as a whole on each non-empty server response; list positions index straight into it.
   */
  private ArrayList<KlientRec> arrayKl;
  private ProgressBar loadBar;

  /**
   * List position captured when the context menu opens and read when one of its items is chosen.
   */
  private Integer selPosKl;
  /**
   * 2 means a tap opens the editor; any other value returns the tapped client to the caller.
   */
  private Integer defAction = 1;
  /**
   * 1-based client type, kept equal to spinner index + 1; sent as type_kl and passed to the
   * editor.
   */
  private Integer accountType = 1;
  /**
   * Id waiting for confirmation in the delete dialog, read by its positive-button listener.
   */
  private Integer delID = 0;

  final int REQUEST_CODE_EDIT = 1;

  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.kl_menu, menu);
    AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
    selPosKl = acmi.position;
  }

  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.kl_del:
        Integer SelIDDel = arrayKl.get(selPosKl).id;
        if (SelIDDel != null) {
          runDel(SelIDDel);
        }
        break;
      case R.id.kl_info:
        Integer SelID = arrayKl.get(selPosKl).id;
        if (SelID != null) {
          runEdit(SelID);
        }
        break;
      case R.id.kl_select:
        // The Integer id is widened to long, so callers receive selKlCode as a long, together with
        // selKlName and selKlGroup (type_kl).
        Long selectKl = (long)arrayKl.get(selPosKl).id;
        Integer groupKl = arrayKl.get(selPosKl).type_kl;
        String nameKl = arrayKl.get(selPosKl).name;
        Intent intent = new Intent();
        intent.putExtra("selKlCode", selectKl);
        intent.putExtra("selKlName", nameKl);
        intent.putExtra("selKlGroup", groupKl);
        setResult(RESULT_OK, intent);
        finish();
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.klients);

    listKl = (ListView) findViewById(R.id.listKlients);
    edFind = (EditText) findViewById(R.id.edFind);
    loadBar = findViewById(R.id.loadBar);
    loadBar.setVisibility(View.GONE); // скрываем progressBar

    ImageButton butAdd = (ImageButton) findViewById(R.id.butAdd);
    Spinner spinType = (Spinner) findViewById(R.id.spinType);

    registerForContextMenu(listKl);

    listKl.setOnItemClickListener(myItemClickListener);
    edFind.addTextChangedListener(myTextWatcher);
    butAdd.setOnClickListener(listAdd);

    Intent intent = getIntent();
    accountType = intent.getIntExtra("accountType", 1);
    defAction = intent.getIntExtra("defAction", 1);
    Boolean flagAll = intent.getBooleanExtra("flagAll", true);

    // Spinner index is accountType - 1, e.g. accountType 2 selects the second entry; flagAll false
    // locks the spinner to that type.
    spinType.setSelection(accountType - 1);
    spinType.setEnabled(flagAll);
  //  Load a first list of Klients
    loadKlients();
    listKl.requestFocus();

    // The listener is attached only after the initial selection and first load.
    spinType.setOnItemSelectedListener(itemSelectedListener);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any OK result reloads the list, whatever the request code.
    if (resultCode == RESULT_OK) {
     // запускаем перезагрузку списка клиентов
      loadKlients();
    } else
      super.onActivityResult(requestCode, resultCode, data);
  }

  private void loadKlients() {
    getListKlients();
  }

  /**
   * An empty response leaves the current list and adapter in place.
   */
  private void videoKlients(String strResult) {
    if (!strResult.equalsIgnoreCase("")) {
      arrayKl = KlientRec.getListFromJSON(strResult);
      KlientAdapter adapterKl = new KlientAdapter(this);
      listKl.setAdapter(adapterKl);
    }
  }

  // обработчик нажатия для строки поиска
  private TextWatcher myTextWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      // Every edit starts a new request; responses arrive asynchronously and each replaces the
      // list, so the last one to arrive wins.
      loadKlients();
    }
  };

  private View.OnClickListener listAdd = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      runEdit(-1);
    }
  };

  private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
    @Override
    public void onItemSelected(AdapterView<?> parentView, View itemSelected, int selectedItemPosition, long selectedId) {
      // Spinner position 0 maps to type 1, position 1 to type 2, and so on.
      accountType = selectedItemPosition + 1;
      loadKlients();
    }
    @Override
    public void onNothingSelected(AdapterView<?> parentView) {
    }
  };

  // Обработчик нажатия строки списка
  private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
      if (defAction == 2) {
        Integer SelID = arrayKl.get(pos).id;
        if (SelID != null) {
          runEdit(SelID);
        }
      } else {
        Long selKl = (long)arrayKl.get(pos).id;
        Integer groupKl = arrayKl.get(pos).type_kl;
        String nameKl = arrayKl.get(pos).name;
        Intent intent = new Intent();
        intent.putExtra("selKlCode", selKl); // ключ/значение
        intent.putExtra("selKlName", nameKl);
        intent.putExtra("selKlGroup", groupKl);
        setResult(RESULT_OK, intent);
        finish();
      }
    }
  };

  /**
   * Parameters are built by getParams when Volley sends the request, so they use the search text
   * (trimmed, upper-cased) and accountType at that moment. The request goes through the app-wide
   * queue. On error only the progress bar is hidden and the list stays unchanged.
   */
  private void getListKlients() {
    loadBar.setVisibility(View.VISIBLE);
    StringRequest sr = new StringRequest(Request.Method.POST,
            "https://api.example/list-klients-dolg-json.php",
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
              videoKlients(response);
              loadBar.setVisibility(View.GONE);
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                loadBar.setVisibility(View.GONE);
              }
            }) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("upname", edFind.getText().toString().trim().toUpperCase() );
        map.put("type_kl", accountType.toString() );
        // Credentials come from fields shared through ComMod.
        map.put("login", ComMod.user_login);
        map.put("token", ComMod.user_password);
        return map;
      }
    };
    RequestQueue requestQueue = ComMod.getQueue(this);
    requestQueue.add(sr);
  }

  /**
   * The add button passes -1 as SelID; an OK result from EditKl reloads the list through
   * onActivityResult.
   */
  private void runEdit(Integer SelID) {
    Intent intent = new Intent().setClass(this, EditKl.class);
    intent.putExtra("SelID", SelID);
    intent.putExtra("accountType", accountType);
    startActivityForResult(intent, REQUEST_CODE_EDIT);
  }

  private void runDel(Integer SelID) {
    // Stored in a field so the dialog's button listener can read it after runDel returns.
    delID = SelID;
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    // Type 1 gets one title and message pair and every other type gets the second pair; both add
    // the same confirmation line.
    if (accountType == 1) {
      dialog.setTitle(getString(R.string.stLab09));
      dialog.setMessage(getString(R.string.stMes08) + '\n' + getString(R.string.stMes09));
    } else {
      dialog.setTitle(getString(R.string.stLab34));
      dialog.setMessage(getString(R.string.stMes26) + '\n' + getString(R.string.stMes09));
    }

    // Not cancelable, so the user must press one of the two buttons.
    dialog.setCancelable(false);
    dialog.setPositiveButton(getString(R.string.stMes10),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                runDelFromServer(delID);
                dialog.cancel();
              }
            });
    dialog.setNegativeButton(getString(R.string.stMes11),
            new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });

    dialog.show();
  }

  /**
   * Posts the id with flag_del=1; any successful response reloads the list without checking its
   * content.
   */
  private void runDelFromServer(Integer SelID) {
    loadBar.setVisibility(View.VISIBLE);
    StringRequest sr = new StringRequest(Request.Method.POST,
            "https://api.example/update-klient.php",
            new Response.Listener<String>() {
              @Override
              public void onResponse(String response) {
                loadKlients();
                loadBar.setVisibility(View.GONE);
              }
            },
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                loadBar.setVisibility(View.GONE);
              }
            }) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("id", SelID.toString());
        map.put("flag_del", "1");
        map.put("login", ComMod.user_login);
        map.put("token", ComMod.user_password);
        return map;
      }
    };
    RequestQueue requestQueue = ComMod.getQueue(this);
    requestQueue.add(sr);
  }

  //    *******    Адаптер для Списка Клиентов   *********
  class KlientAdapter extends ArrayAdapter<KlientRec> {

    public KlientAdapter(Context context) {
      // The adapter is built on the arrayKl list that exists at construction, which is why
      // videoKlients creates a new adapter after each load.
      super(context, R.layout.klient_row, arrayKl);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      KlientRec cat = getItem(position);
      // A recycled row view is reused and only inflated when none is passed in.
      if (convertView == null) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        convertView = inflater.inflate(R.layout.klient_row, null);
      }
      TextView txtName = convertView.findViewById(R.id.textName);
      txtName.setText(cat.name);
      TextView txtPrim = convertView.findViewById(R.id.textInfo);
      txtPrim.setText(cat.prim);
      // For type 1 a zero debt shows blank; for example, dolg -150 shows stLabRep38 with 150
      // formatted, and dolg 80 shows stLabRep39 with 80.
      if (cat.type_kl == 1) {
        if (cat.dolg().compareTo(0.0) == 0) {
          TextView txtDolg = convertView.findViewById(R.id.textDolg);
          txtDolg.setText("");
        }
        if (cat.dolg().compareTo(0.0) > 0) {
          TextView txtDolg = convertView.findViewById(R.id.textDolg);
          txtDolg.setText(getString(R.string.stLabRep39) + " " + ComMod.fSum.format( cat.dolg()));
        }
        if (cat.dolg().compareTo(0.0) < 0) {
          TextView txtDolg = convertView.findViewById(R.id.textDolg);
          txtDolg.setText(getString(R.string.stLabRep38) + " " + ComMod.fSum.format(-cat.dolg()));
        }
      } else {
        // Other types clear the text for zero; otherwise they show stLabRep40 with the negated
        // amount, e.g. dolg 200 is shown as -200 formatted.
        if (cat.dolg().compareTo(0.0) == 0) {
          TextView txtDolg = convertView.findViewById(R.id.textDolg);
          txtDolg.setText("");
        } else {
          TextView txtDolg = convertView.findViewById(R.id.textDolg);
          txtDolg.setText(getString(R.string.stLabRep40) + " " + ComMod.fSum.format(-cat.dolg()));
        }
      }
      return convertView;
    }
  }

}
