/*
 * Represents one point of a time series read from JSON: a date, a date range, the w and m strings,
 * a quantity and two sums.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DynamRec {
    @SerializedName("docdate")      public String docdate="";
    @SerializedName("min_docdate")  public String min_docdate="";
    @SerializedName("max_docdate")  public String max_docdate="";
    @SerializedName("w")            public String w="";
    @SerializedName("m")            public String m="";
    @SerializedName("kol")          public Double kol=0.0;
    @SerializedName("zsum")         public Double zsum=0.0;
    @SerializedName("rsum")         public Double rsum=0.0;

    public String link="";

    public DynamRec() {
        docdate="";
        min_docdate="";
        max_docdate="";
        w="";        m="";        kol=0.0;      zsum=0.0;      rsum=0.0;     link="";
    }

    public static ArrayList<DynamRec> getListFromJSON(String jsonStr) {
        final Gson gson = new GsonBuilder().create();

        return  gson.fromJson(jsonStr, new TypeToken<ArrayList<DynamRec>>(){}.getType());
    }
}
