/*
 * Holds one movement row for a client, with incoming and outgoing quantities, either parsed from
 * JSON or built by the five-argument constructor. Only that constructor reformats the date; rows
 * from getListFromJSON keep dat exactly as the JSON gave it.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MoveRec {
    @SerializedName("id")           public Integer id=0;
    @SerializedName("doc_id")       public Integer doc_id=0;
    @SerializedName("id_klients")   public Integer id_klients=0;
    @SerializedName("docdate")      public String dat="";
    @SerializedName("name_klients") public String nameKl="";
    @SerializedName("kol_prh")      public Double kolPrh=0.0;
    @SerializedName("kol_nkl")      public Double kolNkl=0.0;
    public String link="";

    public MoveRec(){
        id=0; doc_id=0; id_klients=0; dat=""; nameKl=""; kolPrh=0.0; kolNkl=0.0; link="";
    }

    /**
     * Resets every field first, then fills the name, the two sums and link from the arguments;
     * sum1 goes to kolPrh and sum2 to kolNkl.
     */
    public MoveRec(String date, String name, Double sum1, Double sum2, String linc){
        id=0; doc_id=0; id_klients=0; dat=""; nameKl=""; kolPrh=0.0; kolNkl=0.0; link="";

        // "yyyy-MM-dd" is reformatted to the locale's medium date style
        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
        // Uses the default locale's medium style, so the same input prints differently per locale;
        // a date that does not parse leaves dat empty instead of throwing.
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(dt.parse(date));
            dat = df.format(cal.getTime());
        } catch (ParseException e) {
            dat = "";
        }

        nameKl = name;
        kolPrh = sum1;
        kolNkl = sum2;
        link = linc;
    }

    public static ArrayList<MoveRec> getListFromJSON(String jsonStr) {
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonStr, new TypeToken<ArrayList<MoveRec>>(){}.getType());
    }
}
