/*
 * Maps one row of per-client sums from a JSON array, renaming snake_case keys to camel-case
 * fields; group_kl defaults to 1, and every other field starts at zero or empty when its key is
 * absent.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class DolgRec {
    @SerializedName("id_klient")    public Integer idKlient=0;
    @SerializedName("name_klient")  public String nameKl="";
    @SerializedName("group_kl")     public Integer groupKl=1;
    @SerializedName("doc_sum")      public Double docSum=0.0;

    public DolgRec(){
        idKlient=0; nameKl=""; groupKl=1; docSum=0.0;
    }

    public static ArrayList<DolgRec> getListFromJSON(String jsonStr) {
        final Gson gson = new GsonBuilder().create();
        return  gson.fromJson(jsonStr, new TypeToken<ArrayList<DolgRec>>(){}.getType());
    }
}
