/*
 * Shows a list of payment records fetched from a server for a date range and a search text, and
 * lets the user add, edit, view or delete them. Every filter change (typing in the search field or
 * picking either date) calls loadListDoc, which posts the filter and the stored login to the
 * server with Volley. The reply is parsed by MoneyRec.getListFromJSON into arrayDoc and shown
 * through DocAdapter. Editing and viewing both open DocPay, and only a return from editing reloads
 * the list. Deletion asks for confirmation, then posts the id and reloads after the server
 * replies; arrayDoc, selPosListDoc and delID carry state between these callbacks.
 */
package ru.dorvevio.mwcloud;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.Button;
import android.widget.DatePicker;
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.dorvevio.mwcloud.rec.MoneyRec;

public final class ListPay extends AppCompatActivity {
    /**
     * Format for dates shown to the user on the range buttons and in rows, following the device
     * locale.
     */
    private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    /**
     * Fixed yyyy-MM-dd pattern used both to send the range bounds to the server and to parse each
     * record's docdate; parse failures fall back to the current time where it is called.
     */
    private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Lower and upper bounds of the search range, set up in onCreate and changed only by the date
     * pickers; getParams reads them each time a request is built.
     */
    private final Calendar beginDat = Calendar.getInstance();
    private final Calendar endDat = Calendar.getInstance();
    private Button butBeginDat;
    private Button butEndDat;
    private EditText edFind;
    private ProgressBar loadBar;
    private ListView listDoc;
    /**
     * Records from the last non-empty server reply; null until the first reply arrives, and
     * replaced as a whole each time rather than updated in place.
     */
    private ArrayList<MoneyRec> arrayDoc;
    /**
     * Row index saved when a context menu opens, so onContextItemSelected knows which record the
     * chosen item refers to.
     */
    private Integer selPosListDoc;
    final int REQUEST_CODE_EDIT = 1; //Идентификатор редактирования оплаты
    final int REQUEST_CODE_VIDEO = 2; //Идентификатор демонстрации оплаты
    final int REQUEST_CODE_HELP = 20; // Справка
    /**
     * Id waiting for delete confirmation; the dialog's positive button reads this field when it is
     * clicked.
     */
    private Long delID = 0L;
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_doc_menu, menu);
        // The cast holds because the menu is registered on the ListView, whose context menu info
        // carries the long-pressed row position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selPosListDoc = info.position;
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        Long idSel;
        Calendar dateDoc;
        // Except for doc_new, which ignores the row, each case reads the record at selPosListDoc
        // and does nothing when its id is null, while still consuming the menu event.
        switch (item.getItemId()) {
            case R.id.doc_new:
                runEdit(-1L);
                return true;
            case R.id.doc_edit:
                idSel = arrayDoc.get(selPosListDoc).id;
                if (idSel != null) {
                    runEdit(idSel);
                }
                return true;
            case R.id.doc_video:
                idSel = arrayDoc.get(selPosListDoc).id;
                if (idSel != null) {
                    runVideo(idSel);
                }
                return true;
            case R.id.doc_del:
                idSel = arrayDoc.get(selPosListDoc).id;
                // Document date for the age check in runDel; an unparsable docdate falls back to
                // the current time, which is later than today's midnight, so the computed age
                // truncates to zero and no extra warning line is added.
                dateDoc = Calendar.getInstance();
                try {
                    dateDoc.setTime(dbDF.parse(arrayDoc.get(selPosListDoc).docdate));
                } catch (ParseException e) {
                    dateDoc.setTime(Calendar.getInstance().getTime());
                }
                if (idSel != null) {
                    runDel(idSel, dateDoc);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }


    private final TextWatcher myTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of the search field, so each keystroke sends its own reload
            // request with the current text.
            loadListDoc();
        }
    };

    private final View.OnClickListener listAdd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes -1 as the record id, the same value the doc_new context item uses.
            runEdit(-1L);
        }

    };



    private final View.OnClickListener listBegin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showBeginDD();
        }

    };

    private final View.OnClickListener listEnd = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showEndDD();
        }

    };

    private final View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            // Opens HelpInfo with help code 10; its result under REQUEST_CODE_HELP is not handled
            // here and goes to the superclass.
            Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
            intent.putExtra("codeHelp", 10);
            startActivityForResult(intent, REQUEST_CODE_HELP);
        }
    };

    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {


            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker gives a zero-based month, matching Calendar.MONTH, so the values are
                // stored directly; the time fields keep the midnight set in onCreate. The button
                // label is then refreshed and the list reloaded with the new bound.
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));
                loadListDoc();
            }
        };
        // The dialog opens on the begin date currently stored.
        DatePickerDialog datePkg = new DatePickerDialog(this, callBack, beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
        datePkg.setTitle(getString(R.string.stLab11));
        datePkg.show();
    }

    private void showEndDD() {
        DatePickerDialog.OnDateSetListener callBack = new DatePickerDialog.OnDateSetListener() {


            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Same steps as showBeginDD but for the upper bound: store the picked day, relabel
                // the end button and reload.
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));
                loadListDoc();
            }
        };
        DatePickerDialog datePkg = new DatePickerDialog(this, callBack, endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        datePkg.setTitle(getString(R.string.stLab12));
        datePkg.show();
    }

    private final AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View viewClick, int position, long id) {
            // A plain tap opens the record for editing; rows whose id is null are ignored.
            Long idSel = arrayDoc.get(position).id;
            if (idSel != null) {
                runEdit(idSel);
            }
        }
    };

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_pay);
        listDoc = findViewById(R.id.listD);
        edFind = findViewById(R.id.edFind);
        ImageButton butAdd = findViewById(R.id.butAdd);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat = findViewById(R.id.butEndDat);
        ImageButton butHelp=findViewById(R.id.butHelp);
        registerForContextMenu(listDoc);
        listDoc.setOnItemClickListener(myItemClickListener);
        edFind.addTextChangedListener(myTextWatcher);
        butAdd.setOnClickListener(listAdd);
        butBeginDat.setOnClickListener(listBegin);
        butEndDat.setOnClickListener(listEnd);
        butHelp.setOnClickListener(listHelp);
        loadBar=(ProgressBar) findViewById(R.id.loadBar);
        loadBar.setVisibility(View.GONE);
        // Настройка диапазона дат
        beginDat.set(Calendar.DAY_OF_MONTH, 1); //Первый день текущего месяца
        beginDat.set(Calendar.HOUR_OF_DAY, 0); //Обнулить часы
        beginDat.set(Calendar.MINUTE, 0); //Обнулить минуты
        beginDat.set(Calendar.SECOND, 0); //Обнулить секунды
        beginDat.set(Calendar.MILLISECOND, 0); //Обнулить милисекунды
        // With the steps above this yields midnight on the first day of the previous month;
        // Calendar rolls the year back when the current month is January.
        beginDat.add(Calendar.MONTH, -1); //Вычесть один месяц
        endDat.set(Calendar.DAY_OF_MONTH, 1); //Первый день текущего месяца
        endDat.set(Calendar.HOUR_OF_DAY, 0); //Обнулить часы
        endDat.set(Calendar.MINUTE, 0); //Обнулить минуты
        endDat.set(Calendar.SECOND, 0); //Обнулить секунды
        endDat.set(Calendar.MILLISECOND, 0); //Обнулить милисекунды
        // The default range thus runs from day 1 of the previous month to day 1 of the next, e.g.
        // for any day in month M it spans day 1 of M-1 to day 1 of M+1, two months.
        endDat.add(Calendar.MONTH, 1); //Прибавить один месяц
        //Прорисовка кнопок диапазона дат
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
        // The first load happens here; later loads come from filter changes, returned edits and
        // deletions, since onResume does not reload.
        loadListDoc();
        listDoc.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only a return from editing reloads the list, whatever the result code; returns from viewing
     * or help are passed on without a reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case (REQUEST_CODE_EDIT):
                loadListDoc();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Binds MoneyRec items to the doc_row layout. It is built over the arrayDoc list current at
     * construction, so a new adapter is needed whenever arrayDoc is reassigned.
     */
    private class DocAdapter extends ArrayAdapter<MoneyRec> {
        public DocAdapter(Context context) {
            super(context, R.layout.doc_row, arrayDoc);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Получаем объект "Оплата"
            MoneyRec doc = getItem(position);
            String infoLine;
            // Rows scrolled off screen are reused; a layout is inflated only when no view is
            // given.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.doc_row, null);
            }
            Calendar docDat = Calendar.getInstance();
            try {
                // docdate arrives as yyyy-MM-dd and is shown in the local format; a bad value
                // shows today's date instead of failing the row.
                docDat.setTime(dbDF.parse(doc.docdate));
            } catch (Exception e) {
                docDat.setTime(Calendar.getInstance().getTime());
            }
            // First line: date, a label and the sum formatted by ComMod.fSum; second line: the two
            // client names joined by an arrow; third line: the note.
            infoLine = getString(R.string.stLab38) + " " + ComMod.fSum.format(doc.sum_m);
            ((TextView) convertView.findViewById(R.id.textName)).setText(localDF.format(docDat.getTime()) + " " + infoLine);
            infoLine = doc.name_klient_i+" ➞ "+doc.name_klient_p;
            ((TextView) convertView.findViewById(R.id.textInfo)).setText(infoLine);
            ((TextView) convertView.findViewById(R.id.textPrim)).setText(doc.prim);
            return convertView;
        }
    };

//-------------загрузка списка оплат с сервера в ListView-----------
    private void loadListDoc()
    {
        // The bar is shown before the request and hidden in both the success and the error
        // callback; on error the current list stays as it was.
        loadBar.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service.example/list-money-json.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        videoListMoney(response);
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
                Map<String, String> params = new HashMap<String, String>();
                // Volley calls getParams when it builds the request body, so the search text and
                // dates are taken at send time. The text is trimmed and upper-cased; an empty
                // field sends an empty find value.
                String find = edFind.getText().toString().trim().toUpperCase();
                params.put("find", find);
                params.put("dat_begin",dbDF.format(beginDat.getTime())); //Начальная дата для поиска
                params.put("dat_end",dbDF.format(endDat.getTime())); //Конечная дата для поиска
                params.put("login", ComMod.user_login); //Учетная запись
                params.put("token", ComMod.user_password);
                return params;
            }
        };

        // The app's one queue holds a load until the one before it to the same URL has answered,
        // so replies come in the order the loads were made.
        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);

    }
//-------------вывод списка документов из полученной строки------------------
    private void videoListMoney(String response)
    {
        // An empty reply leaves the previous list and adapter on screen; otherwise the parsed list
        // replaces arrayDoc and a new adapter bound to it is set on the ListView.
        if (!response.equalsIgnoreCase("")) {
            arrayDoc=MoneyRec.getListFromJSON(response);
            listDoc.setAdapter(new DocAdapter(ListPay.this));
        }
    }

    private void runDel(Long idSel, Calendar dateDoc) {
        AlertDialog.Builder builder;

        // Определяем количество дней между сегодняшней датой и датой
        // документа
        Calendar nowDat = Calendar.getInstance();
        nowDat.setTime(Calendar.getInstance().getTime());
        nowDat.set(Calendar.HOUR_OF_DAY, 0); //Обнулить часы
        nowDat.set(Calendar.MINUTE, 0); //Обнулить минуты
        nowDat.set(Calendar.SECOND, 0); //Обнулить секунды
        nowDat.set(Calendar.MILLISECOND, 0); //Обнулить милисекунды
        delID = idSel;
        // Both calendars sit at local midnight, so integer division by the milliseconds in a day
        // gives whole days, e.g. a document dated three days ago yields 259200000 / 86400000 = 3.
        Long daysRaz = (nowDat.getTimeInMillis() - dateDoc.getTimeInMillis()) / 86400000L;
        String mes = "";
        // Only documents older than one day get the extra line with the day count; today's and
        // yesterday's do not.
        if (daysRaz > 1) {
            mes = "\n" + getString(R.string.stMes30) + " " + daysRaz.toString() + " " + getString(R.string.stMes14);
        }
        builder = new AlertDialog.Builder(ListPay.this);
        builder.setTitle(getString(R.string.stLab15));
        builder.setMessage(getString(R.string.stMes31) + mes + "\n" + getString(R.string.stMes09));
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.stMes10),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Удаляем текущий документ
                        runDelFromServer(delID);
                        // The server request is already queued at this point, so closing the
                        // dialog does not wait for its reply.
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getString(R.string.stMes11),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    //-------------------------------------Редактирование Оплаты---------------------------------------
    private void runEdit(Long idSel) {
        Intent intent = new Intent().setClass(this, DocPay.class);
        intent.putExtra("SelID", idSel);
        // Same DocPay screen as runVideo; modeInd is 0 here and 1 there, with separate request
        // codes so only this path reloads on return.
        intent.putExtra("modeInd", 0L);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }
    //-------------------------------------Демонстрация Оплаты---------------------------------------
    private void runVideo(Long idSel) {
        Intent intent = new Intent().setClass(this, DocPay.class);
        intent.putExtra("SelID", idSel);
        intent.putExtra("modeInd", 1L);
        startActivityForResult(intent, REQUEST_CODE_VIDEO);
    }
    //----------Удаление текущего документа----------
    private void runDelFromServer(Long idDoc) {
        loadBar.setVisibility(View.VISIBLE);
        // The id is turned into text once, before the request is queued, so getParams sends the
        // same value whenever Volley calls it.
        final String idDel = idDoc.toString();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://service.example/delete-money.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any successful reply, whatever its text, triggers a reload; the reply
                        // body is not inspected.
                        loadListDoc();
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
                Map<String, String> params = new HashMap<>();
                params.put("id", idDel);
                params.put("login", ComMod.user_login); //Учетная запись
                params.put("token", ComMod.user_password); //Пароль
                return params;
            }
        };

        RequestQueue requestQueue = ComMod.getQueue(this);
        requestQueue.add(stringRequest);

    }
}
