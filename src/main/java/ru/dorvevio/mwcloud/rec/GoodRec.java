/*
 * Describes one goods entry parsed from a JSON array, with identity, names, prices, barcode and
 * code, plus four private counters from which getOst derives a balance. Gson creates each element
 * through the no-argument constructor, so the values set there become the defaults for keys the
 * JSON lacks.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class GoodRec {
    @SerializedName("_id")      public Long _id=0L;
    @SerializedName("id")       public Integer id=0;
    @SerializedName("id_goods") public Long id_goods=0L;
    @SerializedName("flag_del") public Integer flag_del=0;
    @SerializedName("name")     public String name="";
    @SerializedName("upname")   public String upname="";
    @SerializedName("prim")     public String prim="";
    /**
     * The constructor runs after this initializer and sets pack to 1.0, so that is the value a
     * record holds when the key is missing.
     */
    @SerializedName("pack")     public Double pack=0.0;
    @SerializedName("barcode")  public String barcode="";
    @SerializedName("pcen")     public Double pcen=0.0;
    @SerializedName("zcen")     public Double zcen=0.0;
    @SerializedName("ost_kol")  public Double ost_kol=0.0;
    @SerializedName("code")     public String code="";
    @SerializedName("first_char") public String first_char="";

    @SerializedName("kol_plus")     private Double kol_plus=0.0;
    @SerializedName("kol_minus")    private Double kol_minus=0.0;
    @SerializedName("kol_plus_v")   private Double kol_plus_v=0.0;
    @SerializedName("kol_minus_v")  private Double kol_minus_v=0.0;

    /**
     * Not annotated, so Gson maps it by its Java name findID, and the constructor leaves it at 0L.
     */
    public Long findID=0L;

    public GoodRec(){
            _id=0L;
            id=0;
            id_goods=0L;
            flag_del=0;
            name="";
            upname="";
            prim="";
            pack=1.0;
            barcode="";
            pcen=0.0;
            zcen=0.0;
            ost_kol=0.0;
            code="";
            first_char="";
            kol_plus=0.0;
            kol_minus=0.0;
            kol_plus_v=0.0;
            kol_minus_v=0.0;
    }

    public static ArrayList<GoodRec> getListFromJSON(String jsonStr) {
        final Gson gson = new GsonBuilder().create();
        return  gson.fromJson(jsonStr, new TypeToken<ArrayList<GoodRec>>(){}.getType());
    }
    public Double getZCen() {
        return zcen != null ? zcen : 0.0;
    }
    /**
     * Null counters are set to 0.0 in place before the sum, so a call also changes the record;
     * e.g. plus 5, minus 2, plus_v 0 and minus_v 1 give 2.
     */
    public Double getOst() {
        if (kol_plus==null) kol_plus=0.0;
        if (kol_minus==null) kol_minus=0.0;
        if (kol_plus_v==null) kol_plus_v=0.0;
        if (kol_minus_v==null)kol_minus_v=0.0;
        return (kol_plus  - kol_minus + kol_plus_v  - kol_minus_v);
    }

}
