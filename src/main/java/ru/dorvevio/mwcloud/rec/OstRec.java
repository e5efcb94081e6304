/*
 * Describes one stock line for a goods item parsed from JSON, with names, prices, a stored
 * quantity and two sets of counters: kol_ost_* for an opening balance and kol_* for the movement.
 * getBeginOst and getOst each sum their four counters, while getPlus, getMinus and their WithVnk
 * forms return one side, optionally with its _v counterpart. Each getter that reads the counters
 * first replaces nulls with 0.0 on the record, so calls have that side effect.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class OstRec {
    @SerializedName("_id")      public Long _id;
    /**
     * Package-private and given 1 by the constructor, so a record whose JSON lacks id_stores
     * points at store 1.
     */
    @SerializedName("id_stores")      Integer id_stores;
    @SerializedName("id_goods") public Integer id_goods=0;
    @SerializedName("prh_kol")  public Double prhKol=0.0;
    /**
     * Not annotated, so Gson maps it by the key itogSumZ; getCenAvg divides it by ostKol.
     */
    public Double itogSumZ;
    @SerializedName("name")     public String name="";
    @SerializedName("upname")   public String upname="";
    @SerializedName("pack")     public Double pack=1.0;
    @SerializedName("barcode")  public String barcode="";
    @SerializedName("code")     public String code="";
    @SerializedName("pcen")     public Double pCen=0.0;
    @SerializedName("zcen")     public Double zCen=0.0;
    @SerializedName("prim")     public String prim="";
    @SerializedName("ost_kol")  public Double ostKol=0.0;

    @SerializedName("kol_ost_plus")  private Double kol_ost_plus=0.0;
    @SerializedName("kol_ost_minus") private Double kol_ost_minus=0.0;
    @SerializedName("kol_plus")      private Double kol_plus=0.0;
    @SerializedName("kol_minus")     private Double kol_minus=0.0;
    @SerializedName("kol_ost_plus_v")  private Double kol_ost_plus_v=0.0;
  @SerializedName("kol_ost_minus_v") private Double kol_ost_minus_v=0.0;
  @SerializedName("kol_plus_v")      private Double kol_plus_v=0.0;
  @SerializedName("kol_minus_v")     private Double kol_minus_v=0.0;

    @SerializedName("flag_del") public Integer flag_del=0;

    public String link="";
    public OstRec() {
            id_goods = 0;
            pCen = 0.0;
            zCen = 0.0;
            id_stores = 1;
            prhKol = 0.0;
            name = "";
            upname = "";
            code = "";
            pack = 1.0;
            barcode = "";
            pCen = 0.0;
            prim = "";
            _id = 0L;
            ostKol = 0.0;
            kol_ost_plus = 0.0;
            kol_ost_minus = 0.0;
            kol_plus = 0.0;
            kol_minus = 0.0;
          kol_ost_plus_v = 0.0;
          kol_ost_minus_v = 0.0;
          kol_plus_v = 0.0;
          kol_minus_v = 0.0;
            flag_del = 0;
            link = "";
            itogSumZ = 0.0;
    }

    /**
     * Returns itogSumZ per unit of ostKol, e.g. 150 over 3 gives 50, and returns 0.0 when ostKol
     * equals 0.0, so an empty stock yields 0.0 rather than Infinity or NaN.
     */
    public Double getCenAvg(){
        if (ostKol.compareTo(0.0)!=0)
            return (itogSumZ/ostKol);
        else
            return 0.0;
    }

    public static ArrayList<OstRec> getListFromJSON(String jsonStr) {
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonStr, new TypeToken<ArrayList<OstRec>>(){}.getType());
    }

    public Double getOst() {
        if (kol_plus==null) kol_plus=0.0;
        if (kol_minus==null) kol_minus=0.0;
      if (kol_plus_v==null) kol_plus_v=0.0;
      if (kol_minus_v==null)kol_minus_v=0.0;
        return (kol_plus  - kol_minus + kol_plus_v  - kol_minus_v);
    }
    /**
     * Follows the same pattern as getOst over the kol_ost_* fields: plus 20, minus 5, plus_v 3 and
     * minus_v 0 give 18.
     */
    public Double getBeginOst() {
        if (kol_ost_plus==null) kol_ost_plus=0.0;
        if (kol_ost_minus==null) kol_ost_minus=0.0;
      if (kol_ost_plus_v==null) kol_ost_plus_v=0.0;
      if (kol_ost_minus_v==null)kol_ost_minus_v=0.0;
        return (kol_ost_plus  - kol_ost_minus + kol_ost_plus_v  - kol_ost_minus_v);
    }

    public Double getPlus() {
        if (kol_plus==null) kol_plus=0.0;
        return kol_plus;
    }
    /**
     * Adds the _v inflow to kol_plus, e.g. 7 and 2 give 9; getMinusWithVnk does the same on the
     * minus side.
     */
    public Double getPlusWithVnk() {
        if (kol_plus==null) kol_plus=0.0;
      if (kol_plus_v==null) kol_plus_v=0.0;
      return kol_plus + kol_plus_v;
    }

    public Double getMinus() {
        if (kol_minus==null) kol_minus=0.0;
        return kol_minus;
    }
    public Double getMinusWithVnk() {
        if (kol_minus==null) kol_minus=0.0;
      if (kol_minus_v==null) kol_minus_v=0.0;
      return kol_minus + kol_minus_v;
    }
}
