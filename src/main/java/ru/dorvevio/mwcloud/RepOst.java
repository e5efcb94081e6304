/*
 * Builds a stock-rest report from a server response. The user sets the report columns with check
 * boxes and can limit the report to one store chosen in the Stores activity. runRep posts the
 * filter to the server and stores the reply in respSt. runRepHTML then turns that reply into an
 * HTML table, writes it to a file and opens it in HtmlRep. The store picker returns its choice
 * through onActivityResult into codeStore and nameStore, which the label, the request and the
 * report heading all read.
 */
package ru.dorvevio.mwcloud;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.dorvevio.mwcloud.rec.OstRec;

public final class RepOst extends AppCompatActivity 
{
/**
 * Zero means no store has been picked. The store picker result sets it, and unchecking the
 * one-store box resets it.
 */
private Long codeStore = 0L;
private String nameStore = "";
/**
 * Raw response body from the last request, read by runRepHTML. An empty string gives a report with
 * only the header and a totals row of zeros.
 */
private String respSt="";
private CheckBox cBoxKol,cBoxPack, cBoxZCen, cBoxPCen, cBoxPSum, cBoxZCenAvg,cBoxZSum,cBoxZero,cBoxOneStore;
Button butRun, butOneStore; 
/**
 * These codes tell results apart in onActivityResult, which handles only REQUEST_CODE_SEL_STORE.
 */
final int REQUEST_CODE_HTML=1,REQUEST_CODE_SEL_STORE=10;
private TextView selName;
/** Called when the activity is first created. */
@Override
public void onCreate(Bundle savedInstanceState) 
{
  super.onCreate(savedInstanceState);
  setContentView(R.layout.rep_ost);

  cBoxKol = (CheckBox)findViewById(R.id.cBoxKol);
  cBoxPack = (CheckBox)findViewById(R.id.cBoxPack);
  cBoxZCen = (CheckBox)findViewById(R.id.cBoxZCen);
  cBoxZCenAvg = (CheckBox)findViewById(R.id.cBoxZCenAvg);
  cBoxZSum = (CheckBox)findViewById(R.id.cBoxZSum);
  cBoxPCen = (CheckBox)findViewById(R.id.cBoxPCen);
  cBoxPSum = (CheckBox)findViewById(R.id.cBoxPSum);
  cBoxZero = (CheckBox)findViewById(R.id.cBoxZero);
  cBoxOneStore= (CheckBox)findViewById(R.id.cBoxOneStore);
  butOneStore = (Button)findViewById(R.id.butOneStore);
  selName = (TextView)findViewById(R.id.editSelName);
  
  butRun = (Button)findViewById(R.id.butRun); 
  butRun.setOnClickListener(listRun);
  cBoxOneStore.setOnClickListener(listChBoxOneStore);
  butOneStore.setOnClickListener(listOneStore);
  
 
  }//onCreate

  private View.OnClickListener listRun = new View.OnClickListener() 
  {
	@Override
	public void onClick(View view) 
	{
		runRep();
	}
  };

private View.OnClickListener listChBoxOneStore = new View.OnClickListener() 
{
	@Override
	public void onClick(View view) 
	{
		// The button appears only while the box is checked. It shows the prompt until a store is
		// picked, then the picked store's name.
		if(cBoxOneStore.isChecked()){
			 butOneStore.setVisibility(View.VISIBLE); 
			if(codeStore==0) butOneStore.setText(getString(R.string.stLabRep74));//"Выберите отдельный склад"
			else butOneStore.setText(getString(R.string.stLab52)+": "+nameStore);//"Склад
		}else{ 
			butOneStore.setVisibility(View.GONE);
			// Clearing the choice here means checking the box again shows the prompt instead of
			// the old store.
			codeStore = 0L; 
			nameStore = "";
		}
		
	}
};

private View.OnClickListener listOneStore = new View.OnClickListener() 
{
	@Override
	public void onClick(View view) 
	{
		// The picked store comes back in onActivityResult as the extras selKlCode and selKlName.
		Intent intent = new Intent().setClass(RepOst.this, Stores.class);
		intent.putExtra("accountType", 1);
		intent.putExtra("flagAll", false);
		startActivityForResult(intent, REQUEST_CODE_SEL_STORE);
	}
};


/**
 * The request runs asynchronously. On success the body goes to respSt and the report is built
 * right away. On error only a toast is shown, and no report is written or opened.
 */
private void runRep()
{
	respSt="";
	String url="https://mw-cloud.example/rep-ost-json-v2.php";

    StringRequest stringRequest = new StringRequest(Request.Method.POST, url, 
       new Response.Listener<String>() {

		@Override
		public void onResponse(String response) {
			respSt = response;
			runRepHTML();
		}
    }, 
    new Response.ErrorListener() {

		@Override
		public void onErrorResponse(VolleyError error) {
			respSt="";
			Toast.makeText(RepOst.this, getString(R.string.stLabRep78), Toast.LENGTH_LONG).show();
		}
	}){
        //здесь мы добавим те данные которые должны передаться серверу
        @Override
        protected Map<String,String> getParams(){
            Map<String,String> params = new HashMap<String, String>();
            // The name filter is sent trimmed and upper-cased; an empty box sends an empty string.
            String find = selName.getText().toString().trim().toUpperCase();
            params.put("find", find);
            if(cBoxZero.isChecked()){
            	params.put("flag_zero", "1");
        	}else{
        	    params.put("flag_zero", "0");
        	}
            // With the box unchecked the server gets -1. With the box checked but no store picked
            // it gets 0, from codeStore's default.
            if(cBoxOneStore.isChecked()){
            	params.put("code_store", codeStore.toString());
            }else{
           		params.put("code_store", "-1");
           	}
            //Тут можно указать все что нужно будет послать серверу
            params.put("login",ComMod.user_login);
            params.put("token",ComMod.user_password);
            return params;
        }
    };
        
    RequestQueue requestQueue = ComMod.getQueue(this);
    requestQueue.add(stringRequest);
    
} 

private void runRepHTML()
{
	// The same file name is used on each run, so each report overwrites the last one.
	String fileName = ComMod.getDirReports()+"/rests.html"; //создание html файла с отчетом     
    double totalKol = 0,totalPack=0,totalPSum=0,totalZSum=0;
    try (FileWriter fileWriter = new FileWriter(fileName)) {
	      fileWriter.write("<!DOCTYPE html>");
  	      fileWriter.write("<html>");
  	      fileWriter.write("<head>");
  	      fileWriter.write("<meta charset=\"utf-8\">");
  	      fileWriter.write("</head>");
  	      fileWriter.write("<body>");
  	      if(cBoxOneStore.isChecked()) fileWriter.write("<p>"+getString(R.string.stLab52)+": "+nameStore+"</p>");
  	      fileWriter.write("<table border=\"1\" width=\"95%\" >");//устанавливаем ширину таблицы

  	      fileWriter.write("<thead>");
  	      fileWriter.write("<tr>");//тег cтрока таблицы
  	      // The name column is always present. Every other column depends on its own check box,
  	      // and the data and total rows must test the boxes in the same order so the cells line
  	      // up.
  	      fileWriter.write("<td>"+getString(R.string.stLabRep28)+"</td>");//название товара
  	      if(cBoxKol.isChecked()) fileWriter.write("<td>"+getString(R.string.stLabRep13)+"</td>");//"Кол-во"
  	      if(cBoxPack.isChecked()) fileWriter.write("<td>"+getString(R.string.stLabRep14)+"</td>");//"Упак"
   	      if(cBoxPCen.isChecked()) fileWriter.write("<td>"+getString(R.string.stLabRep15)+"</td>");//"Цена прод"
   	      if(cBoxPSum.isChecked()) fileWriter.write("<td>"+getString(R.string.stLabRep16)+"</td>");//"Сумма прод"
   	      if(cBoxZCen.isChecked()) fileWriter.write("<td>"+getString(R.string.stLabRep17)+"</td>");//"Цена зак"
   	      if(cBoxZCenAvg.isChecked()) fileWriter.write("<td>"+getString(R.string.stLabRep171)+"</td>");//"Ср. цена зак"
   	      if(cBoxZSum.isChecked()) fileWriter.write("<td>"+getString(R.string.stLabRep18)+"</td>");//"Сумма зак"
   	      fileWriter.write("</tr>");//тег закрытия строки
   	      fileWriter.write("</thead>");

  	      Set<Object> hs = new HashSet<>();
  	      if (!respSt.equalsIgnoreCase("")) {
  	    	  ArrayList<OstRec> listOst = OstRec.getListFromJSON(respSt);
  	    	  Log.i("ostKol 1 ",Integer.toString(listOst.size()));

  	    	  for (int i = 0; i < listOst.size(); i++) {
  	    		  // ostKol is replaced with the value from getOst() before any summing or
  	    		  // filtering.
  	    		  listOst.get(i).ostKol = listOst.get(i).getOst();
  	    	  }
  	    	 Log.i("ostKol 2 ",Integer.toString(listOst.size()));
  	    	 // Adds each record's purchase value to its itogSumZ; for example ostKol 3 and zCen 10
  	    	 // add 30.
  	    	 for (int i=0; i<listOst.size(); i++) listOst.get(i).itogSumZ = listOst.get(i).itogSumZ + listOst.get(i).ostKol * listOst.get(i).zCen;
  	    	 // Records with the same id_goods are merged only when the purchase-price column is
  	    	 // off. For example, two rows for one item with ostKol 2 and 3 and itogSumZ 20 and 36
  	    	 // become one row with 5 and 56. After a removal s stays put, because the next element
  	    	 // shifts into index s.
  	    	 if (!cBoxZCen.isChecked()) { //расчет средней закупочной
  	    	     int i = 0;
  	    	     while (i < listOst.size() - 1) {
  	    		     int s = i + 1;
  	    	         while (s < listOst.size()) {
  	    		         if (listOst.get(i).id_goods.compareTo(listOst.get(s).id_goods) == 0) {
  	    		    	     listOst.get(i).ostKol = listOst.get(i).ostKol + listOst.get(s).ostKol;
  	    		    	     listOst.get(i).itogSumZ = listOst.get(i).itogSumZ + listOst.get(s).itogSumZ;
  	    		    	     listOst.remove(s);
  	    		         } else s++;
  	    	         }
  	    		     i++;
  	    	     }
  	    	 }
  	    	 Log.i("ostKol 3 ",Integer.toString(listOst.size()));
  	    	  // Rows with zero quantity are dropped unless the zero box is checked. The loop runs
  	    	  // from the end so that removals do not shift indices not yet visited.
  	    	  if(!cBoxZero.isChecked()){
  	    		  for (int i=listOst.size()-1; i>=0; i--) { 
  	    			   Log.i("ostKol ",Integer.toString(i)); Log.i("ostKol ",listOst.get(i).getOst().toString()); Log.i("ostKol ",listOst.get(i).ostKol.toString());
  	    			   if (listOst.get(i).ostKol.compareTo(0.0) == 0)  listOst.remove(i);
  	    		  }
  	    	  }
  	    	  Log.i("ostKol 4 ",Integer.toString(listOst.size()));
  	    	  //remove deleted 
  	    	  for (int i=listOst.size()-1; i>=0; i--) {
  	    	     	if (listOst.get(i).ostKol.compareTo(0.0) == 0) {
  	    		    if (listOst.get(i).flag_del.compareTo(1) == 0)  listOst.remove(i);
  	    	    }
  	    	  }
  	    	  Log.i("ostKol 5 ",Integer.toString(listOst.size()));
  	    	  for (OstRec rec:listOst) {
               String itNm = rec.name;
               Double itKol = rec.ostKol, itPack=rec.pack, itPCen=rec.pCen, itPSum = rec.ostKol *rec.pCen, itZCen=rec.zCen, itZCenAvg = rec.getCenAvg(), itZSum;
               // With the price column on, the purchase sum is quantity times price for this row.
               // Otherwise it is the itogSumZ built and merged above.
               if(cBoxZCen.isChecked()) itZSum = rec.ostKol*rec.zCen; else itZSum = rec.itogSumZ;
               
               hs.add(rec.id_goods); 
               
               // A pack size of 0 is treated as 1, so the packages column shows the quantity
               // instead of an infinite quotient. For example, ostKol 12 with pack 6 gives 2.
               if(itPack.equals(0.0)) itPack=1.0;
               totalKol  += itKol;
               totalPack += itKol/itPack;
               totalPSum += itPSum;
               totalZSum += itZSum;
            
               fileWriter.write("<tr align=\"right\">");
               fileWriter.write("<td align=\"left\">" + itNm + "</td>");
               if(cBoxKol.isChecked()) fileWriter.write("<td width=\"10%\">"+ComMod.fCount.format(itKol)+"</td>");
               if(cBoxPack.isChecked()) fileWriter.write("<td width=\"10%\">" + ComMod.fCount.format(itKol/itPack) + "</td>");
               if(cBoxPCen.isChecked()) fileWriter.write("<td width=\"10%\">"+ComMod.fCen.format(itPCen)+"</td>");
               if(cBoxPSum.isChecked()) fileWriter.write("<td width=\"10%\">"+ComMod.fSum.format(itPSum)+"</td>");
               if(cBoxZCen.isChecked()) fileWriter.write("<td width=\"10%\">"+ComMod.fCen.format(itZCen)+"</td>");
               if(cBoxZCenAvg.isChecked()) fileWriter.write("<td width=\"10%\">"+ComMod.fCen.format(itZCenAvg)+"</td>");
               if(cBoxZSum.isChecked()) fileWriter.write("<td width=\"10%\">"+ComMod.fSum.format(itZSum)+"</td>");
               fileWriter.write("</tr>");
  	      }
  	      }
  	      // The totals row sums only quantity, packages and the two sums. Price columns get empty
  	      // cells to keep the columns aligned.
  	      fileWriter.write("<tr align=\"right\">");
          fileWriter.write("<td align=\"left\">" + getString(R.string.stLabRep10) + "</td>");
          if(cBoxKol.isChecked()) fileWriter.write("<td width=\"10%\">"+ComMod.fCount.format(totalKol)+"</td>");
          if(cBoxPack.isChecked()) fileWriter.write("<td width=\"10%\">"+ComMod.fCount.format(totalPack)+"</td>");
          if(cBoxPCen.isChecked()) fileWriter.write("<td width=\"10%\">"+""+"</td>");
          if(cBoxPSum.isChecked()) fileWriter.write("<td width=\"10%\">"+ComMod.fSum.format(totalPSum)+"</td>");
          if(cBoxZCen.isChecked()) fileWriter.write("<td width=\"10%\">"+""+"</td>");
          if(cBoxZCenAvg.isChecked()) fileWriter.write("<td width=\"10%\">"+""+"</td>"); 
          if(cBoxZSum.isChecked()) fileWriter.write("<td width=\"10%\">"+ComMod.fSum.format(totalZSum)+"</td>");
 		  fileWriter.write("</tr>");
  
 		  fileWriter.write("</table>");
 		  fileWriter.write("</body>");
 		  fileWriter.write("</html>");
 	      fileWriter.flush();
 	      fileWriter.close();
 	      // The viewer gets the file path and a display title; its result code comes back to
 	      // onActivityResult.
 	      Intent intent = new Intent().setClass(RepOst.this, HtmlRep.class);
 	      intent.putExtra("repFile", fileName);
 	      intent.putExtra("repFileUserName", getString(R.string.stLabRep12));
 	      startActivityForResult(intent, REQUEST_CODE_HTML);
    }catch (IOException e) 
    {
 		// A write failure shows a message and skips opening the viewer.
 		Log.i("REP","start error");
 		Toast.makeText(RepOst.this, getString(R.string.stMes07), Toast.LENGTH_LONG).show();
    }
  
}//runRepHTML

//обработчик возврата результата из вызванных окон
 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent intent) {
     // Only OK results are handled. A store pick updates codeStore, nameStore and the button
     // label; a missing code extra gives 0, the same as no store picked.
     if (resultCode == RESULT_OK ) {
     	switch(requestCode) {
         	case REQUEST_CODE_SEL_STORE: 
         		codeStore = intent.getLongExtra("selKlCode", 0);
         		nameStore = intent.getStringExtra("selKlName");
         		butOneStore.setText(getString(R.string.stLab52)+": "+nameStore);//"Склад
         	break;
     	}	
     } else {
       // если вернулось не RESULT_OK
    	   super.onActivityResult(requestCode, resultCode, intent);
       }
 }
 
 
}//class
