/*
 * Maps one JSON object by its serialized field names and parses a JSON array into a list of these
 * records; getCenAvg derives a per-unit value from zsum and kol.
 */
package ru.dorvevio.mwcloud.rec;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class StRec {

    @SerializedName("id")
    public Integer id = 0;
    @SerializedName("name")
    public String name = "";
    @SerializedName("pack")
    public Double pack = 1.;
    @SerializedName("kol")
    public Double kol = 0.;
    @SerializedName("zsum")
    public Double zsum = 0.;
    @SerializedName("rsum")
    public Double rsum = 0.;

    public StRec() {
        super();
        this.id = 0;
        this.name = "";
        this.pack = 1.;
        this.kol = 0.;
        this.zsum = 0.;
        this.rsum = 0.;
    }

    public Double getCenAvg() {
        // A kol of zero yields 0 rather than dividing; otherwise zsum 30 and kol 4 give 7.5.
        if (this.kol.compareTo(0.)!=0) {
            return zsum / this.kol;
        } else {
            return 0.;
        }
    }

    public static ArrayList<StRec> getListFromJSON(String jsonString) {
        Gson gson = new GsonBuilder().create();
        // The anonymous TypeToken keeps the generic element type, so Gson builds StRec elements
        // using the no-arg constructor, leaving defaults for absent fields.
        return gson.fromJson(jsonString, new TypeToken<ArrayList<StRec>>() {}.getType());
    }
}
