/*
 * Holds one line item of a document as parsed from a JSON array by Gson, with counts, prices and a
 * name kept in public fields. Two balances are derived from private counters: getOst and its alias
 * getOstI use the plain counters, and getOstP uses the p_ prefixed ones. Gson builds each element
 * through the no-argument constructor, so keys absent from the JSON keep the defaults set there.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DocItemsRec {
    @SerializedName("id")           public Long id=0L;
    @SerializedName("id_z")         public Long id_z=0L;
    @SerializedName("id_goods")     public Long id_goods=0L;
    @SerializedName("kol")          public Double kol=0.0;
    @SerializedName("pack")         public Double pack=1.0;
    @SerializedName("zcen")         public Double zcen=0.0;
    @SerializedName("rcen")         public Double rcen=0.0;
    /**
     * A JSON null for any of these counters overwrites the default with null, which is why the
     * balance getters test each one before summing.
     */
    @SerializedName("kol_plus")     private Double kol_plus=0.0;
    @SerializedName("kol_minus")    private Double kol_minus=0.0;
    @SerializedName("kol_plus_v")   private Double kol_plus_v=0.0;
    @SerializedName("kol_minus_v")  private Double kol_minus_v=0.0;

    @SerializedName("p_kol_plus")     private Double p_kol_plus=0.0;
    @SerializedName("p_kol_minus")    private Double p_kol_minus=0.0;
    @SerializedName("p_kol_plus_v")   private Double p_kol_plus_v=0.0;
    @SerializedName("p_kol_minus_v")  private Double p_kol_minus_v=0.0;

    @SerializedName("name")         public String name="";

    /**
     * Replaces null counters with 0.0 on the record itself, then returns plus minus minus for both
     * the plain and _v pairs; e.g. 10, 3, 2 and 1 give 10 - 3 + 2 - 1 = 8.
     */
    public Double getOst() {
        if (kol_plus==null) kol_plus=0.0;
        if (kol_minus==null) kol_minus=0.0;
        if (kol_plus_v==null) kol_plus_v=0.0;
        if (kol_minus_v==null) kol_minus_v=0.0;
        return (kol_plus  - kol_minus + kol_plus_v  - kol_minus_v);
    }

    public Double getOstI() {
        return getOst();
    }

    public Double getOstP() {
        if (p_kol_plus==null) p_kol_plus=0.0;
        if (p_kol_minus==null) p_kol_minus=0.0;
        if (p_kol_plus_v==null) p_kol_plus_v=0.0;
        if (p_kol_minus_v==null) p_kol_minus_v=0.0;
        return (p_kol_plus  - p_kol_minus + p_kol_plus_v  - p_kol_minus_v);
    }

    public DocItemsRec() {
        id=0L;      id_z=0L;        id_goods=0L;    kol=0.0;        pack=1.0;
        zcen=0.0;   rcen=0.0;       kol_plus=0.0;   kol_minus=0.0;  kol_plus_v=0.0; kol_minus_v=0.0;
        p_kol_plus=0.0;   p_kol_minus=0.0;       p_kol_plus_v=0.0;  p_kol_minus_v=0.0;
        name="";
    }

    public static ArrayList<DocItemsRec> getListFromJSON(String jsonStr) {
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonStr, new TypeToken<ArrayList<DocItemsRec>>(){}.getType());
    }
}
