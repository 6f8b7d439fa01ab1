/*
 * Helpers for string maps. decodeMap builds a new HashMap whose values are URL-decoded as UTF-8,
 * leaving the input untouched. showMapContent logs every entry at debug level between start and
 * end markers.
 */
package cn.com.obrafen.ideat.utils;

import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MapUtils {

    public static Map<String, String> decodeMap(Map<String, String> origin) {
        Map<String, String> encodeMap = new HashMap<String, String>();
        for (String key: origin.keySet()) {
            try {
                // URLDecoder also turns '+' into a space, so "a+b%21" becomes "a b!".
                encodeMap.put(key, URLDecoder.decode(origin.get(key), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Falls back to Uri.decode only if UTF-8 is reported unsupported.
                encodeMap.put(key, Uri.decode(origin.get(key)));
            }
        }
        return encodeMap;
    }

    public static void showMapContent(String tag, Map<String, String> origin) {
        Log.d(tag, "------ map start ------");
        for (Map.Entry<String, String> entry : origin.entrySet()) {
            Log.d(tag, "key=" + entry.getKey() + ", value=" + entry.getValue());
        }
        Log.d(tag, "------ map end ------");
    }

}
