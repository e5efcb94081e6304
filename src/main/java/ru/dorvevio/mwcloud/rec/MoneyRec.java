/*
 * Models one money record parsed from JSON: an id, a date kept as text, an amount and a note,
 * linked to two clients, each given by id, name and upname under the _i and _p suffixes.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class MoneyRec {
    @SerializedName("id")               public Long id=0L;
    @SerializedName("docdate")          public String docdate="";
    @SerializedName("id_klient_i")      public Integer id_klient_i=0;
    @SerializedName("id_klient_p")      public Integer id_klient_p=0;
    @SerializedName("sum_m")            public Double sum_m=0.0;
    @SerializedName("prim")             public String prim="";

    @SerializedName("name_klient_i")    public String name_klient_i="";
    @SerializedName("upname_klient_i")  public String upname_klient_i="";
    @SerializedName("name_klient_p")    public String name_klient_p="";
    @SerializedName("upname_klient_p")  public String upname_klient_p="";

    public MoneyRec() {
        id=0L; docdate="";     id_klient_i=0; id_klient_p=0;     prim=""; sum_m=0.0;
        name_klient_i=""; upname_klient_i="";   name_klient_p=""; upname_klient_p="";
    }

    /**
     * Builds a new Gson on each call; each element is created through the no-argument constructor,
     * so absent keys stay at their zero or empty values, while a JSON null becomes null.
     */
    public static ArrayList<MoneyRec> getListFromJSON(String jsonStr) {
        final Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonStr, new TypeToken<ArrayList<MoneyRec>>(){}.getType());
    }

}
