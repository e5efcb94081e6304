/*
 * Holds one client read from a JSON array together with four sums, which dolg combines into one
 * balance.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class KlientRec {
    @SerializedName("id")       public Integer id=0;
    @SerializedName("flag_del") public Integer flag_del=0;
    @SerializedName("name")     public String name="";
    @SerializedName("upname")   public String upname="";
    @SerializedName("prim")     public String prim="";
    @SerializedName("type_kl")  public Integer type_kl=0;
    @SerializedName("m1_sum")   public Double m1_sum=0.0;
    @SerializedName("m2_sum")   public Double m2_sum=0.0;
    @SerializedName("nkl_sum")  public Double nkl_sum=0.0;
    @SerializedName("prh_sum")  public Double prh_sum=0.0;

    public KlientRec() {
        id=0; flag_del=0; name=""; upname=""; prim=""; type_kl=0; m1_sum=0.0; m2_sum=0.0; nkl_sum=0.0; prh_sum=0.0;
    }

    /**
     * Builds a new Gson on each call; a null jsonStr yields null rather than an empty list.
     */
    public static ArrayList<KlientRec> getListFromJSON(String jsonStr) {
        final Gson gson = new GsonBuilder().create();
        return  gson.fromJson(jsonStr, new TypeToken<ArrayList<KlientRec>>(){}.getType());
    }

    /**
     * Any sum that Gson left null is first replaced with 0.0 on the record itself; the result is
     * m1_sum minus m2_sum plus prh_sum minus nkl_sum, so 100, 40, 30 and 50 give 40.
     */
    public Double dolg() {
        Double d;
        if (m1_sum==null) m1_sum=0.0;
        if (m2_sum==null) m2_sum=0.0;
        if (prh_sum==null) prh_sum=0.0;
        if (nkl_sum==null) nkl_sum=0.0;
        d  = m1_sum - m2_sum + prh_sum  - nkl_sum;
        return d;
    }
}
