/*
 * Shows a server-side list of documents filtered by a date range and search text, and lets the
 * user create, open, view or delete them. Every server exchange is a Volley form POST that carries
 * the login values from ComMod. loadListDoc sends the current filters, and videoListNkl parses the
 * JSON reply into arrayDoc and binds DocAdapter to the list. Deletion runs as a chain: runDel
 * shows a confirmation, loadDocItemsForDel fetches the items with stock, delDoc checks the
 * quantities and delDocFromServer deletes. The confirmed document's id is handed along the chain,
 * so a dialog opened for another row meanwhile cannot change what is deleted.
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

public final class ListNkl extends AppCompatActivity
{
    private ProgressBar           loadBar;
	private EditText              edFind;
	private ListView           	  listDoc;
	private Button                butBeginDat;
	private Button                butEndDat;
	/**
	 * localDF formats dates for the buttons and rows in the device locale. dbDF is the yyyy-MM-dd
	 * format used both to send filter dates and to parse each document's docdate.
	 */
	private final DateFormat      localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
	private final SimpleDateFormat dbDF = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * These are the filter bounds sent with every list request. The date pickers change them in
	 * place, and their values are read again each time a request is queued.
	 */
	private final Calendar        beginDat = Calendar.getInstance();
	private final Calendar        endDat = Calendar.getInstance();
    /**
     * Only REQUEST_CODE_EDIT is handled in onActivityResult and reloads the list; the video and
     * help codes go to super.
     */
    final   int                   REQUEST_CODE_EDIT  = 1;
    final   int                   REQUEST_CODE_VIDEO = 2;
	final   int                   REQUEST_CODE_HELP  = 20;

	/**
	 * onCreateContextMenu sets this from the long-pressed row, and onContextItemSelected uses it
	 * to index arrayDoc.
	 */
	private Integer               selPosListDoc;
	/**
	 * Stays null until the first non-empty list response. After that, each successful load
	 * replaces it, and it backs the adapter.
	 */
	private ArrayList<DocRec> arrayDoc;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.list_doc_menu, menu);
		// The cast holds because the context menu is registered only on listDoc, which is an
		// AdapterView.
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		selPosListDoc = acmi.position;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Creating a document ignores the selected row.
			case R.id.doc_new:
				saveNewDoc();
				return true;
			case R.id.doc_edit:
				Long itemID = arrayDoc.get(selPosListDoc).id;
				if(itemID != null) runEdit(itemID);
				return true;
			case R.id.doc_video:
				Long itemV = arrayDoc.get(selPosListDoc).id;
				if(itemV != null) runVideo(itemV);
				return true;
			case R.id.doc_del:
				Long itemD = arrayDoc.get(selPosListDoc).id;
				// The store id is needed for the stock check before deletion. docdate is parsed
				// only to compute the document's age; if it cannot be parsed, the current time is
				// used, which gives age 0 and no age line.
				Long codeS = arrayDoc.get(selPosListDoc).id_stores.longValue();
				Calendar docD = Calendar.getInstance();
				try
				{
					docD.setTime(dbDF.parse(arrayDoc.get(selPosListDoc).docdate));
                } catch(ParseException e)
                {
					docD.setTime(Calendar.getInstance().getTime());
				}
				if(itemD != null) runDel(itemD, docD, codeS);
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Posts a new document with id -1, today's date, an empty note and client and store id 1. The
	 * server's reply is read as the new id and opened in the editor. The method always returns
	 * true, whatever the result of the request.
	 */
	private Boolean saveNewDoc()
	{
		loadBar.setVisibility(View.VISIBLE);
		StringRequest req = new StringRequest(Request.Method.POST, "https://mw-cloud.example/insert-nkl.php",
			new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
						try
						{
							// trim lets a reply such as " 42\n" parse to 42. A non-numeric reply
							// throws, the exception is swallowed and no editor opens, but the
							// progress bar is still hidden.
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
		            params.put("dat", new SimpleDateFormat("yyyy-MM-dd").format(tDat.getTime()));
		            params.put("prim", "");
		            params.put("id_klients", "1");
		            params.put("id_stores", "1");
					params.put("login", ComMod.user_login);
					params.put("token", ComMod.user_password);
					return params;
				}
	        };
		// One request queue serves the whole app.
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
			// DatePicker months are 0-based, like Calendar.MONTH, so the values are copied
			// straight in. Every pick reloads the list.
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
			// Opens the help screen with code 1. Its result falls through to super in
			// onActivityResult.
			Intent intent = new Intent().setClass(getApplicationContext(), HelpInfo.class);
			intent.putExtra("codeHelp", 1);
	        startActivityForResult(intent, REQUEST_CODE_HELP);
    	}
	};

	private final AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener()
    {
    	// position can index arrayDoc directly because the adapter is backed by that same list.
    	public void onItemClick(AdapterView<?> a, View v, int position, long id)
    	{
			Long itemID = arrayDoc.get(position).id;
			if(itemID != null) runEdit(itemID);
	    }
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_nkl);
	    listDoc = findViewById(R.id.listD);
		edFind = findViewById(R.id.edFind);
		ImageButton butAdd = findViewById(R.id.butAdd);
		butBeginDat = findViewById(R.id.butBeginDat);
		butEndDat = findViewById(R.id.butEndDat);
		ImageButton butHelp = findViewById(R.id.butHelp);
		loadBar = findViewById(R.id.loadBar); loadBar.setVisibility(View.GONE);
		registerForContextMenu(listDoc);

		listDoc.setOnItemClickListener(myItemClickListener);
		edFind.addTextChangedListener(myTextWatcher);
		butAdd.setOnClickListener(listAdd);
		butBeginDat.setOnClickListener(listBegin);
		butEndDat.setOnClickListener(listEnd);
		butHelp.setOnClickListener(listHelp);

	    // Sets both bounds to midnight on the 1st and then shifts the month. If today is the 15th
	    // of month M, the range runs from the 1st of M-1 to the 1st of M+1. Setting day 1 before
	    // add avoids day overflow, because every month has a 1st.
	    beginDat.set(Calendar.DAY_OF_MONTH, 1);
	    beginDat.set(Calendar.HOUR_OF_DAY, 0);
	    beginDat.set(Calendar.MINUTE, 0);
	    beginDat.set(Calendar.SECOND, 0);
	    beginDat.set(Calendar.MILLISECOND, 0);
		beginDat.add(Calendar.MONTH,-1);
	    endDat.set(Calendar.DAY_OF_MONTH, 1);
	    endDat.set(Calendar.HOUR_OF_DAY, 0);
	    endDat.set(Calendar.MINUTE, 0);
	    endDat.set(Calendar.SECOND, 0);
	    endDat.set(Calendar.MILLISECOND, 0);
		endDat.add(Calendar.MONTH,+1);

		butBeginDat.setText(localDF.format(beginDat.getTime()));
    	butEndDat.setText(localDF.format(endDat.getTime()));

		// The first load uses the default range and an empty search text.
		loadListDoc();

	    listDoc.requestFocus();
	}

	@Override
    protected void onResume()
	{
        super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any return from the editor reloads the list, whatever the resultCode.
		if (requestCode == REQUEST_CODE_EDIT) loadListDoc();
		else super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadListDoc()
	{
		loadBar.setVisibility(View.VISIBLE);
		// The dates are formatted here, on the UI thread: dbDF must not be shared with the network thread.
		final String datBegin = dbDF.format(beginDat.getTime()), datEnd = dbDF.format(endDat.getTime());
		StringRequest req = new StringRequest(Request.Method.POST, "https://mw-cloud.example/list-nkl-json.php",
			new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					videoListNkl (response);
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
					// The search text is read, trimmed and upper-cased when the request is sent,
					// not when it is queued.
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

	private void videoListNkl(String response)
	{
	    // An empty reply keeps the previous list and adapter on screen.
	    if(!response.equalsIgnoreCase(""))
	    {
	       arrayDoc = DocRec.getListFromJSON(response);
	       // A fresh adapter is bound to the new list on every load.
	       listDoc.setAdapter(new DocAdapter(this));
	    }
	}

	private void runDel(Long delID, Calendar docD, Long codeS)
	{
		// nowD is truncated to midnight so that it matches docD, which is parsed from a date-only
		// string. Integer division by 86400000 ms then gives whole days: 3 days ago gives 3 and
		// adds the age line, while yesterday gives 1, which is not greater than 1, so no line is
		// added.
		Calendar nowD = Calendar.getInstance();
		nowD.setTime (Calendar.getInstance().getTime());
	    nowD.set(Calendar.HOUR_OF_DAY, 0);
	    nowD.set(Calendar.MINUTE, 0);
	    nowD.set(Calendar.SECOND, 0);
	    nowD.set(Calendar.MILLISECOND, 0);
		// document age in whole days
		Long difD = (nowD.getTimeInMillis() - docD.getTimeInMillis())/86400000;
		String mes = "";
		if(difD > 1) mes = "\n" + getString(R.string.stMes13) + " " + difD.toString() + " " + getString(R.string.stMes14);
		// The document id and its store id reach the deletion requests through the closure.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.stLab15));
		builder.setMessage(getString(R.string.stMes12) + mes + "\n" + getString(R.string.stMes09));
		builder.setCancelable(false);
		builder.setPositiveButton(getString(R.string.stMes10), new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, int id)
			{
				// Only the positive button starts the server chain; cancelling sends nothing.
				loadDocItemsForDel(delID, codeS);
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
		// modeInd 0 is used here and 1 in runVideo. The request codes also differ, so only a
		// return from this call reloads the list.
		Intent intent = new Intent().setClass(this, DocNkl.class);
		intent.putExtra("SelID", selID);
		intent.putExtra("modeInd", 0L);
	    startActivityForResult(intent, REQUEST_CODE_EDIT);
	}

	private void runVideo(Long selID)
	{
		Intent intent = new Intent().setClass(this, DocNkl.class);
		intent.putExtra("SelID", selID);
		intent.putExtra("modeInd", 1L);
		startActivityForResult(intent, REQUEST_CODE_VIDEO);
	}

	/**
	 * Posts the document id and store code. The reply is the item list with stock values, which
	 * goes to delDoc.
	 */
	private void loadDocItemsForDel(Long delID, Long code_stores)
	{
		loadBar.setVisibility(View.VISIBLE);
		StringRequest req = new StringRequest(Request.Method.POST, "https://mw-cloud.example/list-nkl-items-with-ost-json.php",
			new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					loadBar.setVisibility(View.GONE);
					delDoc (response, delID);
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
		            params.put("code_store",code_stores.toString());
					params.put("login", ComMod.user_login);
					params.put("token", ComMod.user_password);
		            return params;
	        }
	    };
	    RequestQueue requestQueue = ComMod.getQueue(this);
	    requestQueue.add(req);
	}

	/**
	 * An empty reply stops the chain, so nothing is deleted.
	 */
	private void delDoc(String response, Long delID)
	{
	    if(!response.equalsIgnoreCase(""))
	    {
	       ArrayList<DocItemsRec> arrayItems = DocItemsRec.getListFromJSON(response);
	       Boolean errQty = false;
	       for (DocItemsRec narr : arrayItems)
	       {
			   // For each item, ost plus kol must not go below zero. For example, ost -2 with kol
			   // 5 gives 3 and passes, while ost -7 with kol 5 gives -2 and blocks the deletion.
			   Double ost = narr.getOst().doubleValue();
			   Double kol = narr.kol.doubleValue();
			   Double mykol = ost + kol;
			   if(mykol < 0)
			   {
				   // The loop does not break, so every failing item gets its own toast.
				   errQty = true;
				   Toast.makeText(this, narr.name + "\n" + getString(R.string.stMes01), Toast.LENGTH_LONG).show();
				}
			}
			if (!errQty)
			{
				// Deletion happens only when no item failed, including when the item list is
				// empty.
				delDocFromServer(delID);
			}
	    }
	}

	/**
	 * Posts the deletion of delID. Any successful HTTP reply reloads the list without looking at
	 * its content.
	 */
	private void delDocFromServer(Long delID)
	{
		loadBar.setVisibility(View.VISIBLE);
		StringRequest req = new StringRequest(Request.Method.POST, "https://mw-cloud.example/delete-nkl.php",
			new Response.Listener<String>()
			{
				@Override
				public void onResponse(String response)
				{
					loadBar.setVisibility(View.GONE);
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
	 * Wraps arrayDoc as it was when the adapter was constructed. A later load builds a new adapter
	 * rather than changing this one.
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
	        	// convertView is reused when the list provides it, so inflation happens only for
	        	// new rows.
	        	convertView = LayoutInflater.from(getContext()).inflate(R.layout.doc_row, null);
	        }
	        Calendar docD = Calendar.getInstance();
			try
			{
				// A missing or unparsable docdate shows today's date instead of throwing.
				docD.setTime(dbDF.parse(narr.docdate));
            } catch(Exception e)
            {
				docD.setTime(Calendar.getInstance().getTime());
			}
	        // The row's sum is formatted with ComMod.fSum and shown after the number and date.
	        String itSum = ComMod.fSum.format(narr.getRSum());
	       ((TextView) convertView.findViewById(R.id.textName)).setText("№ " + narr.id.toString() + "  " + localDF.format(docD.getTime()) + " " + getString(R.string.stLab13) + " " + itSum);
	       ((TextView) convertView.findViewById(R.id.textInfo)).setText(narr.name_stores + " ➞ " + narr.name_klients);
	       ((TextView) convertView.findViewById(R.id.textPrim)).setText(narr.prim);
	        return convertView;
	    }
	}

	/**
	 * Every change to the search text sends a new list request, so typing a word sends one request
	 * per character.
	 */
	private TextWatcher myTextWatcher = new TextWatcher()
    {
		public void afterTextChanged(Editable s){loadListDoc();}
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		public void onTextChanged(CharSequence s, int start, int before, int count){}

	};
}
