package cn.com.obrafen.ideat.utils;

import cn.com.obrafen.ideat.datasource.RouterData;

import com.google.gson.Gson;

/**
 * An utils used to convert JSON format string into RouterData objects.
 */
public class RouterJSONParser {

    public static RouterData parseJSON(String jsonString) {
        Gson gson = new Gson();
        RouterData result;
        try {
            result = gson.fromJson(jsonString, RouterData.class);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

}
