/*
 * Journal of internal moves between stores for a date range and search text. Lets the user create,
 * open, view or delete a move. Built like ListNkl: every server exchange is a Volley form POST with
 * the login values from ComMod. Deletion runs as a chain: runDel shows a confirmation,
 * loadDocItemsForDel fetches the lines with stock of both stores, delDoc checks the destination
 * store and delDocFromServer deletes.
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

public final class ListVnk extends AppCompatActivity
{
    /**
     * Shown while any request of this screen is in flight. Each request turns it on when queued,
     * and both its success and error callbacks turn it off.
     */
    private ProgressBar           loadBar;
	private EditText              edFind;
	private ListView           	  listDoc;
	private Button                butBeginDat;
	private Button                butEndDat;
	/**
	 * Formats dates only for display: the range buttons and the date in each row.
	 */
	private final DateFormat      localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * Matches the yyyy-MM-dd form of docdate in the list and of the dat_begin and dat_end
	 * parameters. It is used only on the UI thread, so it is never shared with the network thread.
	 */
	private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Both calendars are set to midnight in onCreate, and the date pickers change only year, month
	 * and day, so the time of day stays at zero.
	 */
	private final Calendar        beginDat = Calendar.getInstance();
	private final Calendar        endDat = Calendar.getInstance();
    /**
     * Only this code makes onActivityResult reload the list. Returning from view mode or from help
     * leaves the list as it was.
     */
    final   int                   REQUEST_CODE_EDIT  = 1;
    final   int                   REQUEST_CODE_VIDEO = 2;
	final   int                   REQUEST_CODE_HELP  = 20;

	/**
	 * Written by onCreateContextMenu and read by onContextItemSelected. The menu is always created
	 * before an item can be picked, so the position belongs to the row that was long-pressed.
	 */
	private Integer               selPosListDoc;
	/**
	 * Replaced as a whole on every non-empty list reply. It also backs the adapter built for that
	 * reply.
	 */
	private ArrayList<DocRec> arrayDoc;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_doc_menu, menu);
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selPosListDoc = acmi.position;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.doc_new:
				saveNewDoc();
				return true;
			case R.id.doc_edit:
				// The edit item and a plain row tap both lead to runEdit, but the menu takes its
				// row from selPosListDoc rather than from a click position.
				Long itemID = arrayDoc.get(selPosListDoc).id;
				if(itemID != null) runEdit(itemID);
				return true;
			case R.id.doc_video:
				Long itemV = arrayDoc.get(selPosListDoc).id;
				if(itemV != null) runVideo(itemV);
				return true;
			case R.id.doc_del:
				Long itemD = arrayDoc.get(selPosListDoc).id;
				// Both stores are needed for the stock check before deletion.
				Long codeSI = arrayDoc.get(selPosListDoc).id_stores_i.longValue();
				Long codeSP = arrayDoc.get(selPosListDoc).id_stores_p.longValue();
				Calendar docD = Calendar.getInstance();
				try
				{
					// An unreadable docdate falls back to the current moment. runDel then computes
					// an age of zero days, so no age warning appears.
					docD.setTime(dbDF.parse(arrayDoc.get(selPosListDoc).docdate));
                } catch(ParseException e)
                {
					docD.setTime(Calendar.getInstance().getTime());
				}
				// Nothing is sent yet. runDel only asks for confirmation and passes the ids and
				// the document date down the deletion chain.
				if(itemD != null) runDel(itemD, docD, codeSI, codeSP);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Posts a new move with id -1, today's date, an empty note and both stores 1. The server's
	 * reply is read as the new id and opened in the editor.
	 */
	private Boolean saveNewDoc()
	{
		loadBar.setVisibility(View.VISIBLE);
		StringRequest req = new StringRequest(Request.Method.POST, "https://api-host.example/insert-vnk.php",
			new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						try
						{
							// The reply is trimmed before parsing because the server may add
							// whitespace. A reply that is not a number lands in the empty catch,
							// and no editor opens.
							Long codDoc = Long.parseLong(response.trim());
							runEdit(codDoc);
                        } catch(Exception ignored)
                        {
						}
						loadBar.setVisibility(View.GONE);
                    }
	            },
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						loadBar.setVisibility(View.GONE);
                    }
				})
			{
				@Override
				protected Map<String, String> getParams() {
		            //Создаем коллекцию параметров
		            Map<String, String> params = new HashMap<>();
		            Calendar tDat = Calendar.getInstance();
	                tDat.setTime (Calendar.getInstance().getTime());
		            params.put("id","-1");
		            // A new formatter is built here instead of using dbDF, because Volley calls
		            // getParams while it builds the body, off the UI thread.
		            params.put("dat", new SimpleDateFormat("yyyy-MM-dd").format(tDat.getTime()));
		            params.put("prim", "");
		            // The new move is created with store 1 as both source and destination.
		            params.put("id_stores_i", "1");
		            params.put("id_stores_p", "1");
					params.put("login", ComMod.user_login);
					params.put("token", ComMod.user_password);
					return params;
				}
	        };
		// Every request in this class goes through the shared queue from ComMod.
		RequestQueue requestQueue = ComMod.getQueue(this);
		requestQueue.add(req);
		return true;
	}

	private final View.OnClickListener listAdd = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
			saveNewDoc();
		}
	};

	private void showBeginDD ()
	{
		DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener()
		{
			// The picker's zero-based month matches Calendar.MONTH, so it is stored unchanged.
			// Each confirmed date reloads the list at once.
			public void onDateSet (DatePicker datePicker, int year, int month, int day) {
		        	beginDat.set (Calendar.YEAR, year);
		        	beginDat.set (Calendar.MONTH, month);
		        	beginDat.set (Calendar.DAY_OF_MONTH, day);
	        		butBeginDat.setText(localDF.format(beginDat.getTime()));
					loadListDoc();
				}
		};
		DatePickerDialog dateDialog = new DatePickerDialog(this, myCallBack,
            	beginDat.get(Calendar.YEAR), beginDat.get(Calendar.MONTH), beginDat.get(Calendar.DAY_OF_MONTH)
        );
  		dateDialog.setTitle(getString(R.string.stLab11));
  		dateDialog.show();
	}
	private final View.OnClickListener listBegin = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
	    	showBeginDD ();
		}
	};

	private void showEndDD ()
	{
		DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener()
		{
			// Same as the start date: the end calendar is updated, the button caption refreshed
			// and the list reloaded.
			public void onDateSet (DatePicker datePicker, int year, int month, int day) {
		        endDat.set (Calendar.YEAR, year);
		        endDat.set (Calendar.MONTH, month);
		        endDat.set (Calendar.DAY_OF_MONTH, day);
	        	butEndDat.setText(localDF.format(endDat.getTime()));
				loadListDoc();
            }
		};
		DatePickerDialog dateDialog = new DatePickerDialog(this, myCallBack,
        		endDat.get(Calendar.YEAR), endDat.get(Calendar.MONTH), endDat.get(Calendar.DAY_OF_MONTH)
        );
  		dateDialog.setTitle(getString(R.string.stLab12));
  		dateDialog.show();
	}
	private final View.OnClickListener listEnd = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
	    	showEndDD ();
		}
	};

	private final View.OnClickListener listHelp = new View.OnClickListener()
	{
	    @Override
	    public void onClick(View v)
	    {
			// Same help page as DocVnk.
			Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
			// Help page code 2. The result comes back under REQUEST_CODE_HELP, which
			// onActivityResult passes to the superclass.
			intent.putExtra("codeHelp", 2);
	        startActivityForResult(intent, REQUEST_CODE_HELP);
    	}
	};

	private final AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener()
    {
    	public void onItemClick(AdapterView<?> a, View v, int position, long id)
    	{
			// The id is read from arrayDoc at the tapped position. The adapter shows that same
			// list, so the position lines up.
			Long itemID = arrayDoc.get(position).id;
			if(itemID != null) runEdit(itemID);
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Every id looked up below has to exist in this layout.
		setContentView(R.layout.list_nkl);
	    listDoc = findViewById(R.id.listD);
		edFind = findViewById(R.id.edFind);
		ImageButton butAdd = findViewById(R.id.butAdd);
		butBeginDat = findViewById(R.id.butBeginDat);
		butEndDat = findViewById(R.id.butEndDat);
		ImageButton butHelp = findViewById(R.id.butHelp);
		loadBar = findViewById(R.id.loadBar); loadBar.setVisibility(View.GONE);
		// Enables the long-press menu built in onCreateContextMenu.
		registerForContextMenu(listDoc);

		listDoc.setOnItemClickListener(myItemClickListener);
		// From here on, every edit of the search text sends a new request. The reply that arrives
		// last decides which list is shown.
		edFind.addTextChangedListener(myTextWatcher);
		butAdd.setOnClickListener(listAdd);
		butBeginDat.setOnClickListener(listBegin);
		butEndDat.setOnClickListener(listEnd);
		butHelp.setOnClickListener(listHelp);

	    // From the 1st of the previous month to the 1st of the next one, as in ListNkl.
	    beginDat.set(Calendar.DAY_OF_MONTH, 1);
	    beginDat.set(Calendar.HOUR_OF_DAY, 0);
	    beginDat.set(Calendar.MINUTE, 0);
	    beginDat.set(Calendar.SECOND, 0);
	    beginDat.set(Calendar.MILLISECOND, 0);
		// For example, on 15 May the range becomes 1 April to 1 June. Day 1 is set before the
		// month shift, so a shorter month cannot push the date over.
		beginDat.add(Calendar.MONTH,-1);
	    endDat.set(Calendar.DAY_OF_MONTH, 1);
	    endDat.set(Calendar.HOUR_OF_DAY, 0);
	    endDat.set(Calendar.MINUTE, 0);
	    endDat.set(Calendar.SECOND, 0);
	    endDat.set(Calendar.MILLISECOND, 0);
		endDat.add(Calendar.MONTH,+1);

		butBeginDat.setText(localDF.format(beginDat.getTime()));
    	butEndDat.setText(localDF.format(endDat.getTime()));

		// The first load happens only after both dates are set and shown.
		loadListDoc();

	    listDoc.requestFocus();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The editor may have changed or created a move, so the list is fetched again.
		if (requestCode == REQUEST_CODE_EDIT) loadListDoc();
		else super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadListDoc()
	{
		loadBar.setVisibility(View.VISIBLE);
		// The dates are formatted here, on the UI thread: dbDF must not be shared with the network thread.
		final String datBegin = dbDF.format(beginDat.getTime()), datEnd = dbDF.format(endDat.getTime());
		StringRequest req = new StringRequest(Request.Method.POST, "https://api-host.example/list-vnk-json.php",
			new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					videoListVnk (response);
					loadBar.setVisibility(View.GONE);
	            }
		        },
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						loadBar.setVisibility(View.GONE);
					}
				})
				{
					@Override
					protected Map<String, String> getParams() {
		            //Создаем коллекцию параметров
					Map<String, String> params = new HashMap<>();
					// The search text is read when Volley builds the body, trimmed and
					// upper-cased, so "  abc " is sent as "ABC".
					String find = edFind.getText().toString().trim().toUpperCase();
					params.put("find", find);
					params.put("dat_begin", datBegin);
					params.put("dat_end", datEnd);
					params.put("login", ComMod.user_login);
					params.put("token", ComMod.user_password);
					return params;
	        }
	    };
	    RequestQueue requestQueue = ComMod.getQueue(this);
	    requestQueue.add(req);
	}

	private void videoListVnk(String response)
	{
	    // An empty reply leaves the previous list and adapter untouched.
	    if(!response.equalsIgnoreCase(""))
	    {
	       arrayDoc = DocRec.getListFromJSON(response);
	       // A fresh adapter is set on each load instead of notifying the old one.
	       listDoc.setAdapter(new DocAdapter(this));
	    }
	}

	private void runDel(Long delID, Calendar docD, Long codeSI, Long codeSP)
	{
		Calendar nowD = Calendar.getInstance();
		nowD.setTime (Calendar.getInstance().getTime());
	    nowD.set(Calendar.HOUR_OF_DAY, 0);
	    nowD.set(Calendar.MINUTE, 0);
	    nowD.set(Calendar.SECOND, 0);
	    nowD.set(Calendar.MILLISECOND, 0);
		// document age in whole days
		Long difD = (nowD.getTimeInMillis() - docD.getTimeInMillis())/86400000;
		String mes = "";
		// The age line is added only for moves more than one day old, so moves from today or
		// yesterday show the plain question.
		if(difD > 1) mes = "\n" + getString(R.string.stMes13) + " " + difD.toString() + " " + getString(R.string.stMes14);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.stLab15));
		builder.setMessage(getString(R.string.stMes12) + mes + "\n" + getString(R.string.stMes09));
		// The dialog cannot be dismissed without choosing a button, so the chain runs only from
		// the positive button.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, int id)
			{
				loadDocItemsForDel(delID, codeSI, codeSP);
				dialog.cancel();
			}
		});
		builder.setNegativeButton(getString(R.string.stMes11), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		builder.show();
	}

	private void runEdit(Long selID)
	{
		Intent intent = new Intent().setClass(this, DocVnk.class);
		intent.putExtra("SelID", selID);
		// runEdit sends modeInd 0 and runVideo sends 1, both as long values, and DocVnk reads them
		// under the same key.
		intent.putExtra("modeInd", 0L);
	    startActivityForResult(intent, REQUEST_CODE_EDIT);
	}

	private void runVideo(Long selID)
	{
		Intent intent = new Intent().setClass(this, DocVnk.class);
		intent.putExtra("SelID", selID);
		intent.putExtra("modeInd", 1L);
		// Its result code is not handled in onActivityResult, so closing view mode does not
		// refresh the list.
		startActivityForResult(intent, REQUEST_CODE_VIDEO);
	}

	/**
	 * Posts the move id and both store codes, as DocVnk.loadItems does. The reply is the line list
	 * with stock of both stores, which goes to delDoc.
	 */
	private void loadDocItemsForDel(Long delID, Long code_store_i, Long code_store_p)
	{
		loadBar.setVisibility(View.VISIBLE);
		StringRequest req = new StringRequest(Request.Method.POST, "https://api-host.example/list-vnk-items-with-ost-json.php",
			new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					// The bar is hidden before delDoc runs, because delDoc may start the delete
					// request, which shows it again.
					loadBar.setVisibility(View.GONE);
					delDoc (response, delID);
	            }
		        },
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// A failed line request ends the chain silently, and nothing is deleted.
						loadBar.setVisibility(View.GONE);
					}
				})
				{
					@Override
					protected Map<String, String> getParams()
					{
		            //Создаем коллекцию параметров
		            Map<String, String> params = new HashMap<>();
		            params.put("id",delID.toString());
		            params.put("code_store_i",code_store_i.toString());
		            params.put("code_store_p",code_store_p.toString());
					params.put("login", ComMod.user_login);
					params.put("token", ComMod.user_password);
		            return params;
	        }
	    };
	    RequestQueue requestQueue = ComMod.getQueue(this);
	    requestQueue.add(req);
	}

	/**
	 * Removing the move takes each line's quantity back out of the destination store, so that
	 * store's stock of the batch must stay at zero or above.
	 */
	private void delDoc(String response, Long delID)
	{
	    // An empty reply also ends the chain, without deleting and without a message.
	    if(!response.equalsIgnoreCase(""))
	    {
	       ArrayList<DocItemsRec> arrayItems = DocItemsRec.getListFromJSON(response);
	       Boolean errQty = false;
	       for (DocItemsRec narr : arrayItems)
	       {
			   // The destination store's current stock of this line is compared with the quantity
			   // the move brought in. For example, stock 5 and quantity 7 give -2, which blocks
			   // deletion, while 5 and 5 give 0, which passes.
			   Double ost = narr.getOstP().doubleValue();
			   Double kol = narr.kol.doubleValue();
			   Double mykol = ost - kol;
			   if(mykol < 0)
			   {
				   errQty = true;
				   // The loop does not stop at the first shortfall, so one toast appears for every
				   // line that would go negative.
				   Toast.makeText(this, narr.name + "\n" + getString(R.string.stMes01), Toast.LENGTH_LONG).show();
				}
			}
			// A move with no lines passes the check and is deleted.
			if (!errQty)
			{
				delDocFromServer(delID);
			}
	    }
	}

	private void delDocFromServer(Long delID)
	{
		loadBar.setVisibility(View.VISIBLE);
		StringRequest req = new StringRequest(Request.Method.POST, "https://api-host.example/delete-vnk.php",
			new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					loadBar.setVisibility(View.GONE);
					// The reply body is not examined. The list is simply fetched again, and that
					// shows whether the move is gone.
					loadListDoc();
	            }
		        },
				new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						loadBar.setVisibility(View.GONE);
					}
				})
				{
					@Override
					protected Map<String, String> getParams()
					{
		            //Создаем коллекцию параметров
		            Map<String, String> params = new HashMap<>();
		            params.put("id",delID.toString());
					params.put("login", ComMod.user_login);
					params.put("token", ComMod.user_password);
		            return params;
	        }
	    };
	    RequestQueue requestQueue = ComMod.getQueue(this);
	    requestQueue.add(req);
	}

	/**
	 * Bound to arrayDoc as it is when the adapter is built. videoListVnk makes a new adapter for
	 * each new list.
	 */
	private class DocAdapter extends ArrayAdapter<DocRec>
	{
	    public DocAdapter(Context context) {
	        super(context, R.layout.doc_row, arrayDoc);
	    }
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        DocRec narr = getItem(position);
	        if(convertView == null)
	        {
	        	// A row view is inflated only when there is none to reuse. A recycled view has all
	        	// three texts overwritten below.
	        	convertView = LayoutInflater.from(getContext()).inflate(R.layout.doc_row, null);
	        }
	        Calendar docD = Calendar.getInstance();
			try
			{
				// Parsed with dbDF on the UI thread. If docdate cannot be read, the row shows
				// today's date instead.
				docD.setTime(dbDF.parse(narr.docdate));
            } catch(Exception e)
            {
				docD.setTime(Calendar.getInstance().getTime());
			}
	       ((TextView) convertView.findViewById(R.id.textName)).setText("№ " + narr.id.toString() + "  " + localDF.format(docD.getTime()));
	       ((TextView) convertView.findViewById(R.id.textInfo)).setText(narr.name_stores_i + " ➞ " + narr.name_stores_p);
	       ((TextView) convertView.findViewById(R.id.textPrim)).setText(narr.prim);
	        return convertView;
	    }
	}

	private TextWatcher myTextWatcher = new TextWatcher()
    {
		// Only the finished edit triggers a reload. The other two callbacks do nothing.
		public void afterTextChanged(Editable s){loadListDoc();}
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		public void onTextChanged(CharSequence s, int start, int before, int count){}

	};
}
