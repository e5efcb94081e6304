/*
 * Holds one entry of a client's settlement movement parsed from JSON.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

//техническая запись: движ расчетов по клиенту
public class MoveKlRec {
    @SerializedName("id")           public Long id=0L;
    @SerializedName("id_klient")    public Integer id_klient=0;
    /**
     * The Java names differ from the JSON keys: sel_docdate fills dat and sel_docsum fills docSum,
     * so renaming the field keeps the mapping but changing the annotation breaks it.
     */
    @SerializedName("sel_docdate")  public String dat="";
    @SerializedName("name_klient")  public String nameKl="";
    @SerializedName("sel_docsum")   public Double docSum=0.0;

    public MoveKlRec(){
        id=0L;  id_klient=0;  dat="";  nameKl=""; docSum=0.0; }

    public static ArrayList<MoveKlRec> getListFromJSON(String jsonStr) {
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonStr, new TypeToken<ArrayList<MoveKlRec>>(){}.getType());
    }
}
