/*
 * Carries one document header read from a JSON array: its date as text, a client, a pair of sums
 * and three store references, each with an id, a name and an upname. getListFromJSON builds a
 * fresh Gson on each call and lets it create each element with the no-argument constructor, so
 * missing keys keep the empty-string and zero defaults.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DocRec {
    @SerializedName("id")           public Long id=0L;
    @SerializedName("docdate")      public String docdate="";
    @SerializedName("id_klients")   public Integer id_klients=0;
    @SerializedName("zsum")         public Double zsum=0.0;
    @SerializedName("rsum")         public Double rsum=0.0;
    @SerializedName("prim")         public String prim="";
    @SerializedName("name_klients")   public String name_klients="";
    @SerializedName("upname_klients") public String upname_klients="";
    @SerializedName("id_stores")    public Integer id_stores=0;
    @SerializedName("name_stores")  public String name_stores="";
    @SerializedName("upname_stores") public String upname_stores="";
    @SerializedName("id_stores_i")    public Integer id_stores_i=0;
    @SerializedName("name_stores_i")  public String name_stores_i="";
    @SerializedName("upname_stores_i") public String upname_stores_i="";
    @SerializedName("id_stores_p")    public Integer id_stores_p=0;
    @SerializedName("name_stores_p")  public String name_stores_p="";
    @SerializedName("upname_stores_p") public String upname_stores_p="";

    public DocRec() {
        id = 0L;    docdate = "";    id_klients = 0;   prim = ""; zsum = 0.0;
        rsum = 0.0;    name_klients = ""; upname_klients="";
        id_stores = 0;   name_stores = ""; upname_stores="";
        id_stores_i = 0;   name_stores_i = ""; upname_stores_i="";
        id_stores_p = 0;   name_stores_p = ""; upname_stores_p="";
    }

    /**
     * Returns null when jsonStr is null, as Gson's fromJson does, and a malformed string throws
     * Gson's JsonSyntaxException.
     */
    public static ArrayList<DocRec> getListFromJSON(String jsonStr) {
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonStr, new TypeToken<ArrayList<DocRec>>(){}.getType());
    }
    /**
     * Returns 0.0 when a JSON null left rsum empty; getZSum does the same for zsum, and neither
     * writes back to its field.
     */
    public Double getRSum() {
        return rsum != null ? rsum : 0.0;
    }
    public Double getZSum() {
        return zsum != null ? zsum : 0.0;
    }
}
