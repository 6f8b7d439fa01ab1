/*
 * Gson-mapped router configuration: a default URL, a shareFrom value, a favourites URL and the
 * list of routing rules.
 */
package cn.com.obrafen.ideat.datasource;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RouterData {
    @SerializedName("defaultUrl")
    public String defaultUrl;
    @SerializedName("shareFrom")
    public String shareFrom;
    public String favUrl;
    public ArrayList<RouterRule> rules;
}
