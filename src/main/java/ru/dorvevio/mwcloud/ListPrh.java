/*
 * Shows a list of incoming-goods documents for a date period and search string, loaded from a
 * server over POST with Volley, and lets the user create, open for editing or viewing, and delete
 * documents. Each server call shows the progress bar and hides it in both the success and error
 * listeners, and every list-changing action ends by calling loadListDoc again. Deletion is a
 * chain: runDel asks for confirmation, loadDocItemsForDel fetches the document's lines with stock
 * balances, delDoc checks them, and only then delDocFromServer removes the document; the confirmed
 * document's id is handed along the chain. The period Calendars, selPosListDoc and arrayDoc are
 * fields shared by these callbacks, which all run on the UI thread.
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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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

import ru.dorvevio.mwcloud.rec.DocItemsRec;
import ru.dorvevio.mwcloud.rec.DocRec;

/**
 * Activity state lives in fields because the listeners, dialogs and Volley callbacks below read
 * values set earlier by other callbacks.
 */
public final class ListPrh extends AppCompatActivity {
    final int REQUEST_CODE_EDIT = 1;//редактирование заявки
    final int REQUEST_CODE_VIDEO = 2;//просмотр
    final int REQUEST_CODE_HELP = 20;//подсказка по экрану
    /**
     * localDF formats dates for the buttons and rows in the device's style, while dbDF gives the
     * server form yyyy-MM-dd, used both to send the period and to parse each document's docdate.
     */
    private  final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
    private  final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Both Calendars are changed in place by the date dialogs and read again each time a list
     * request is made.
     */
    private final Calendar beginDat = Calendar.getInstance();//дата начала периода
    private final Calendar endDat = Calendar.getInstance();//дата конца периода
    private Button butBeginDat;//кнопка дата начала периода
    private Button butEndDat;//кнопка дата конца периода
    private ListView listDoc;//список разобранных документов
    private EditText edFind;//для ввода строки поиска
    /**
     * Set in onCreateContextMenu and read in onContextItemSelected, so it always refers to the row
     * that was long-pressed.
     */
    private Integer selPosListDoc;//номер выбранной строки в списке документов
    /**
     * Replaced by each non-empty list response; the adapter is given this list when it is built,
     * so a new adapter is created after every reload.
     */
    private ArrayList<DocRec> arrayDoc;//список строк разобранных документов
    private ProgressBar loadBar;//для отметки ожидания загрузки данных

    //изменение строки поиска
    private TextWatcher myTextWatcher = new TextWatcher() {
        // Every edit of the search box, even a single character, starts a new full list request to
        // the server.
        public void afterTextChanged(Editable s) {
            loadListDoc();//перезагрузить список
        }

        public void beforeTextChanged(CharSequence s, int sta, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int sta, int before, int count) {
        }
    };

    protected void onResume() {
        super.onResume();
    }

    //заполнение выпадающего меню
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.list_doc_menu, menu);
        AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        selPosListDoc = aMenuInfo.position;
    }

    //выполнение действий из выпадающего меню
    public boolean onContextItemSelected(MenuItem item) {
        // All row actions index arrayDoc with the position stored when the menu was opened.
        switch (item.getItemId()) {
            case R.id.doc_new:
                saveNewDoc();//создание нового документа
                break;
            case R.id.doc_edit://изменить документ
                Long fID = arrayDoc.get(selPosListDoc).id;
                if(fID != null){//если не пустое
                    runEdit(fID);
                }
                break;
            case R.id.doc_video://просмотр документа
                Long tID = arrayDoc.get(selPosListDoc).id;
                if(tID != null){//если не пустое
                    runVideo(tID);
                }
                break;
            case R.id.doc_del://удаление документа
                Long dID = arrayDoc.get(selPosListDoc).id;//ид документа
                // The store code is unboxed with longValue and passed on, because the balance
                // check must be run for the document's store.
                Long p_id_stores = arrayDoc.get(selPosListDoc).id_stores.longValue();

                Calendar dateD = Calendar.getInstance();//дата

                // If docdate cannot be parsed, the current time is used, so the age computed in
                // runDel comes out as 0 or less and no age warning is added.
                try {
                    dateD.setTime(dbDF.parse(arrayDoc.get(selPosListDoc).docdate));//дата в запись из текста
                } catch (ParseException e) {
                    dateD.setTime(Calendar.getInstance().getTime());//иначе текущим
                }
                if(dID != null){//если не пустое
                    runDel(dID,dateD,p_id_stores);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    //обработчик нажатия кнопки
    private View.OnClickListener listAdd = new View.OnClickListener() {
        public void onClick(View v) {
            saveNewDoc();//создание нового документа
        }
    };
    //обработчик нажатия кнопки
    private View.OnClickListener listBegin = new View.OnClickListener() {
        public void onClick(View v) {
            showBeginDD();//изменение даты начала периода
        }
    };
    //обработчик нажатия кнопки
    private View.OnClickListener listEnd = new View.OnClickListener() {
        public void onClick(View v) {
            showEndDD();//изменение даты конца периода
        }
    };
    //обработчик нажатия кнопки вызова подсказки по экрану
    private View.OnClickListener listHelp = new View.OnClickListener() {
        public void onClick(View v) {
            Intent i = new Intent()
                    .setClass(getApplicationContext(), HelpInfo.class);
            // The number 4 is passed unchanged to HelpInfo; returning from help does not reload
            // the list.
            i.putExtra("codeHelp", 4);//передать код нужной подсказки
            startActivityForResult(i, REQUEST_CODE_HELP);
        }
    };
    //диалог для ввода даты начала периода
    private void showBeginDD() {
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Only year, month and day change; the time of day stays as onCreate set it, so
                // the period start remains at midnight. The picker's month is zero-based, like
                // Calendar.MONTH.
                beginDat.set(Calendar.YEAR, year);
                beginDat.set(Calendar.MONTH, monthOfYear);
                beginDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butBeginDat.setText(localDF.format(beginDat.getTime()));//дата в кнопку
                loadListDoc();//перечитать список документов
            }
        };
        // The dialog opens on the period start currently in use.
        DatePickerDialog dd = new DatePickerDialog(this, myCallBack,
                beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH));
        dd.setTitle(getString(R.string.stLab11));//надпись в заголовке диалога
        dd.show();
    }
    //диалог для ввода даты конца периода
    private void showEndDD() {
        DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                endDat.set(Calendar.YEAR, year);
                endDat.set(Calendar.MONTH, monthOfYear);
                endDat.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                butEndDat.setText(localDF.format(endDat.getTime()));//дата в кнопку
                loadListDoc();//перечитать список документов
            }
        };
        // Like the start date, the end date keeps its midnight time and triggers a list reload
        // when changed.
        DatePickerDialog dd = new DatePickerDialog(this, myCallBack,
                endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH));
        dd.setTitle(getString(R.string.stLab12));//надпись в заголовке диалога
        dd.show();
    }
    //создание нового документа на сервере
    private Boolean saveNewDoc(){
        // The progress bar is hidden again in both the success and the error listener, so it never
        // stays visible after a finished request.
        loadBar.setVisibility( View.VISIBLE);//сделать видимой иконку ожидания

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://cloud-server.example/insert-prh.php",//формирование запроса
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try
                        {//успешно
                            Log.i("new_doc Ok ",response.trim());
                            // The server reply is taken as the new document's id: for example "
                            // 57\n" trims to "57" and opens the editor for id 57, while a
                            // non-numeric reply throws, is caught and only logged, and no editor
                            // opens.
                            runEdit(Long.parseLong(response.trim()));//открываем форму редактирования нового документа

                        } catch (Exception e) {//нет
                            Log.i("new_doc Error ",response.trim());
                        }

                        loadBar.setVisibility( View.GONE);//сделать не видимой иконку ожидания
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadBar.setVisibility( View.GONE);//сделать не видимой иконку ожидания
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {//передаваемые параметры
                Map<String, String> params = new HashMap<String, String>();
                Calendar dateD = Calendar.getInstance();//дата по умолчанию
                dateD.setTime(Calendar.getInstance().getTime());

                // The fixed client and store codes of 1 and the empty comment are the starting
                // values of every new document.
                params.put("id", "-1");//что бы добавить
                params.put("dat", new SimpleDateFormat("yyyy-MM-dd").format(dateD.getTime()));//дата
                params.put("prim", "");//комментарий
                params.put("id_klients", "1");//код контрагента по умолчанию
                params.put("id_stores", "1");//код склада по умолчанию

                // The same login and token pair from ComMod is sent with every request in this
                // activity.
                params.put("login", ComMod.user_login);//авторизация
                params.put("token", ComMod.user_password);
                return params;
            }
        };

        // One request queue serves the whole app.
        RequestQueue requestQueue = ComMod.getQueue(this);//выполнение запроса
        requestQueue.add(stringRequest);
        return  true;
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_prh);

        listDoc = findViewById(R.id.listD);
        edFind  = findViewById(R.id.edFind);
        ImageButton butAdd = findViewById(R.id.butAdd);
        butBeginDat = findViewById(R.id.butBeginDat);
        butEndDat   = findViewById(R.id.butEndDat);
        ImageButton butHelp = findViewById(R.id.butHelp);
        loadBar = findViewById(R.id.loadBar);

        // Hidden at start; loadListDoc at the end of onCreate shows it again while the first list
        // loads.
        loadBar.setVisibility( View.GONE);//сделать не видимой иконку ожидания

        registerForContextMenu(listDoc);//добавление выпадающего меню к списку документов
        listDoc.setOnItemClickListener(myItemClickListener);//обработчик нажатия на строку списка

        edFind.addTextChangedListener(myTextWatcher);//обработчик изменения строки поиска

        butAdd.setOnClickListener(listAdd);//обработчик нажатия кнопки добавления
        butBeginDat.setOnClickListener(listBegin);//обработчик нажатия кнопки просмотра или изменения даты начала периода
        butEndDat.setOnClickListener(listEnd);//обработчик нажатия кнопки просмотра или изменения даты конца периода
        butHelp.setOnClickListener(listHelp);//обработчик нажатия кнопки вызова подсказки по экрану

        //установка начального периода ввода документов
        beginDat.set(Calendar.DAY_OF_MONTH, 1);
        beginDat.set(Calendar.HOUR_OF_DAY,0);
        beginDat.set(Calendar.MINUTE,0);
        beginDat.set(Calendar.SECOND,0);
        beginDat.set(Calendar.MILLISECOND,0);

        beginDat.add(Calendar.MONTH,-1);// -1 мес

        endDat.set(Calendar.DAY_OF_MONTH, 1);
        endDat.set(Calendar.HOUR_OF_DAY,0);
        endDat.set(Calendar.MINUTE,0);
        endDat.set(Calendar.SECOND,0);
        endDat.set(Calendar.MILLISECOND,0);

        endDat.add(Calendar.MONTH,1);//+1 мес
//дата в кнопки с форматом
        butBeginDat.setText(localDF.format(beginDat.getTime()));
        butEndDat.setText(localDF.format(endDat.getTime()));
        // Loading starts only after both buttons show their dates, and the request reads the same
        // Calendars.
        loadListDoc();//загрузка данных в список
        listDoc.requestFocus();//фокус на список
    }
    //включение обработчика при нажатии на строку в списке
    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A plain tap opens the document for editing, the same as the edit menu item; rows
            // with a null id are ignored.
            Long selID = arrayDoc.get(position).id;//ид строки
            if(selID != null){//если не пустое
                runEdit(selID);
            }
        }
    };
    //возврат из вызванной формы
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a return from editing reloads the list; returns from viewing or help go to the
        // superclass and leave the list as it is.
        if (requestCode == REQUEST_CODE_EDIT)//после редактирования
        {
            loadListDoc();//перечитать список документов
        } else
            super.onActivityResult(requestCode, resultCode, data);
    }
//читает список документов с сайта
    private void loadListDoc() {
        loadBar.setVisibility( View.VISIBLE);//сделать видимой иконку ожидания
        // The dates are formatted here, on the UI thread: dbDF must not be shared with the network thread.
        final String datBegin = dbDF.format(beginDat.getTime()), datEnd = dbDF.format(endDat.getTime());

        String uri = "https://cloud-server.example/list-prh-json.php";//адрес в интернет

        StringRequest stringRequest = new StringRequest(Request.Method.POST, uri,//формирование запроса
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response is parsed before the bar is hidden; on a network error the
                        // list keeps its previous contents.
                        videoListPrh(response);//разбор строки
                        loadBar.setVisibility( View.GONE);//сделать не видимой иконку ожидания
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadBar.setVisibility( View.GONE);//сделать не видимой иконку ожидания
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {//передаваемые параметры
                Map<String, String> params = new HashMap<String, String>();
                // The search text is trimmed and upper-cased, and an empty box sends an empty
                // string.
                params.put("find", edFind.getText().toString().trim().toUpperCase());//строка поиска
                // Dates go out in the yyyy-MM-dd form with no time part.
                params.put("dat_begin", datBegin);//дата начала периода
                params.put("dat_end", datEnd);//дата конца периода

                params.put("login", ComMod.user_login);//авторизация
                params.put("token", ComMod.user_password);
                return params;
            }
        };

        RequestQueue requestQueue = ComMod.getQueue(this);//выполнение запроса
        requestQueue.add(stringRequest);
    }
//разбор строки в массив документов для вывода в список
    private void videoListPrh(String s) {

        // An empty response leaves arrayDoc and the adapter as they were, which before the first
        // successful load means no adapter is set.
        if (!s.equalsIgnoreCase("")) {
            arrayDoc = DocRec.getListFromJSON(s);
            // A new adapter is needed because DocAdapter captures the arrayDoc list it is given
            // when it is built.
            listDoc.setAdapter(new DocAdapter(this));//вывод в список
        }
    }
//функция открытия формы редактирования документа
    private void runEdit(Long id){
        Intent i = new Intent()//вызов формы ввода прихода
                .setClass(this, DocPrh.class);
        i.putExtra("SelID", id);//передача параметра код приема
        // runEdit and runVideo differ only in the modeInd value given to DocPrh and in the request
        // code, which decides whether onActivityResult reloads.
        i.putExtra("modeInd", Long.valueOf(0));//признак режима
        startActivityForResult(i, REQUEST_CODE_EDIT);
    }
    private void runVideo(Long id){
        Intent i = new Intent()//вызов формы ввода прихода
                .setClass(this, DocPrh.class);
        i.putExtra("SelID", id);//передача параметра код приема
        i.putExtra("modeInd", Long.valueOf(1));//признак режима
        startActivityForResult(i, REQUEST_CODE_VIDEO);
    }
//функция удаления документа
    private void runDel(Long id, Calendar datD, Long p_id_stores){

        String mes = "";//текст сообщения
//текущая дата без времени
        Calendar dateP1 = Calendar.getInstance();//дата текущая
        dateP1.setTime(Calendar.getInstance().getTime());
        dateP1.set(Calendar.HOUR_OF_DAY,0);//обнулить часы, минуты, секунды и милисекунды
        dateP1.set(Calendar.MINUTE,0);
        dateP1.set(Calendar.SECOND,0);
        dateP1.set(Calendar.MILLISECOND,0);

        // Whole days from the document date to today's midnight, using integer division: a
        // document dated two days ago at midnight gives 172800000 / 86400000 = 2.
        Long difD = ((dateP1.getTimeInMillis()-datD.getTimeInMillis())/(24*60*60*1000));//сколько дней прошло с даты документа

        // Only an age of two or more days adds the warning line; today's and yesterday's documents
        // get the plain message.
        if(difD > 1){//прошло больше 1-го дня
            mes = "\n"+getString(R.string.stMes15)+" "+difD.toString()+ " "+getString(R.string.stMes14);//дней назад
        }
//диалог подтверждения удаления документа
        AlertDialog.Builder adb=new AlertDialog.Builder(this);
        adb.setTitle(getString(R.string.stLab15));//надпись в заголовке
        adb.setMessage(getString(R.string.stMes12)+mes+
                "\n"+
                getString(R.string.stMes09));
        // The dialog cannot be dismissed with the back button, so the user has to pick one of the
        // two buttons.
        adb.setCancelable(false);
        adb.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {//подтверждение
                // Confirming does not delete at once; it first fetches the document lines with
                // balances for the check in delDoc.
                loadDocItemsForDel(id, p_id_stores);//проверяем, можно ли удалить документ
                dialog.cancel();
            }
        });
        adb.setNegativeButton(getString(R.string.stMes11),new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {//отмена удаления
                dialog.cancel();
            }
        });
        adb.show();
    }
    //загрузка строк документа с остатками для проверки перед удалением
private void loadDocItemsForDel(Long delID, Long p_id_stores) {
    loadBar.setVisibility( View.VISIBLE);//сделать видимой иконку ожидания

    String uri = "https://cloud-server.example/list-prh-items-with-ost-json.php";//адрес в интернет

    StringRequest stringRequest = new StringRequest(Request.Method.POST, uri,//формирование запроса
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("zzz Ok ",response);
                    loadBar.setVisibility( View.GONE);//сделать не видимой иконку ожидания
                    delDoc(response, delID);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    loadBar.setVisibility( View.GONE);//сделать не видимой иконку ожидания
                }
            }
    ) {
        @Override
        protected Map<String, String> getParams() {//передаваемые параметры
            Map<String, String> params = new HashMap<String, String>();
            // Sends the id of the confirmed document, together with its store code.
            params.put("id", delID.toString());//код
            params.put("code_store", p_id_stores.toString());//код
            params.put("login", ComMod.user_login);//авторизация
            params.put("token", ComMod.user_password);
            return params;
        }
    };

    RequestQueue requestQueue = ComMod.getQueue(this);//выполнение запроса
    requestQueue.add(stringRequest);
}
    //разбор строк документа прихода и проверка на возможность удаления документа
    private void delDoc(String s, Long delID) {
        if (!s.equalsIgnoreCase("")) {//есть данные
            // An empty response skips the check and deletes nothing.
            ArrayList<DocItemsRec> arrayItems = DocItemsRec.getListFromJSON(s);
            //проверка остатков с прведенными документами прихода
            Double difDoc;//разность между имеющимся остатком и количеством в приходе
            Boolean flMinus = false;//что есть расходится
            for (DocItemsRec elDocRec : arrayItems) {//перебираем строки документа
                // Deleting this incoming document would take its quantity out of stock, so the
                // balance must cover it: a balance of 3 with a quantity of 5 gives -2 and blocks
                // deletion.
                difDoc = elDocRec.getOst().doubleValue() - elDocRec.kol.doubleValue();
                if(difDoc < 0){//не хватает - расхождение имеется
                    flMinus = true;
                    // One toast is shown for each short line, so several lines can show several
                    // messages in turn.
                    Toast toast = Toast.makeText(this, elDocRec.name+"\n"+getString(R.string.stMes01), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            // Deletion runs only when no line came out negative, which includes a non-empty
            // response that parses to no lines.
            if(!flMinus){//нет расхождений удалям документ
                delDocFromServer(delID);//удаление документа на сервере
            }

        }
    }
//удаление документа на сервере
    private void delDocFromServer(Long delID){
        loadBar.setVisibility( View.VISIBLE);//сделать видимой иконку ожидания

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "https://cloud-server.example/delete-prh.php",//формирование запроса
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The list is reloaded whatever the server replied, so a refused deletion
                        // shows up only as the document still being listed.
                        loadBar.setVisibility( View.GONE);//сделать не видимой иконку ожидания

                        loadListDoc();//перечитать список документов
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        loadBar.setVisibility( View.GONE);//сделать не видимой иконку ожидания
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {//передаваемые параметры
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", delID.toString());//код

                params.put("login", ComMod.user_login);//авторизация
                params.put("token", ComMod.user_password);
                return params;
            }
        };

        RequestQueue requestQueue = ComMod.getQueue(this);//выполнение запроса
        requestQueue.add(stringRequest);
    }
    /**
     * Builds each row from arrayDoc, giving the number, date, total, client, store and comment.
     */
    private class DocAdapter extends ArrayAdapter<DocRec> {//свой адаптер
        public DocAdapter(Context context) {
            // The layout passed here is not used for rows, because getView inflates doc_row
            // itself.
            super(context, R.layout.doc_row, arrayDoc);
        }

        //заполнение строк списка
        public View getView(int position, View convertView, ViewGroup parent) {

            DocRec rec = getItem(position);//берем одна строку массива
            View itemView = convertView;

            // A recycled row view is reused and only a missing one is inflated, so every text
            // field must be set on every call.
            if (itemView == null) {
                itemView = LayoutInflater.from(getContext()).inflate(R.layout.doc_row, null);
            }

            Calendar dateD = Calendar.getInstance();//дата документа
            try {
                // A date that cannot be parsed shows as today's date instead of failing the row.
                dateD.setTime(dbDF.parse(rec.docdate));//дата в запись из текста
            } catch (Exception e) {
                dateD.setTime(Calendar.getInstance().getTime());//иначе текущая дата
            }
            String mSum = getString(R.string.stLab13)+" "+ComMod.fSum.format(rec.getZSum());
            //код и дата
            TextView tD = itemView.findViewById(R.id.textName);//получем ссылку на текстовое поле "код и дата"
            // For id 57 the first line reads "№ 57", two spaces, the date in the device's format,
            // then the total label and the sum formatted by ComMod.fSum.
            tD.setText("№ "+rec.id.toString()+"  "+localDF.format(dateD.getTime())+" "+mSum);

            //контрагент
            TextView tK = itemView.findViewById(R.id.textInfo);//получем ссылку на текстовое поле "контрагент"
            // Client and store names are joined by an arrow.
            tK.setText(rec.name_klients+" ➞ "+rec.name_stores);

            //комментарий
            TextView tP = itemView.findViewById(R.id.textPrim);
            tP.setText(rec.prim);

            return itemView;
        }
    }

}
