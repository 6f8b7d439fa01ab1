/*
 * Provides the app's HTTP plumbing: a user agent string, network checks, a GET that returns parsed
 * JSON, and reading of response and error bodies. fetchJsonObjectByRequestingUrl reads the body
 * through getResponseContentString. On an IOException it uses handleError to turn the status line
 * and error body into a JSON object. Callers therefore get a parsed response, an error object with
 * error_code and error_msg, or null. Loading the class installs a cookie handler for all
 * HttpURLConnections in the process, and initUserAgentStringWithContext should run before any
 * request so it carries the full agent string.
 */
package cn.com.obrafen.ideat.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionUtils {
    /**
     * Sent as the User-Agent header by this class and ImageUploader; null until
     * initUserAgentStringWithContext runs.
     */
    public static String USER_AGENT;
    private static final String TAG = "ConnectionUtils";
    private static final CookieManagerDelegate COOKIE_MANAGER_DELEGATE = new CookieManagerDelegate();
    public static final String ERROR_CODE = "error_code";
    public static final String ERROR_MESSAGE = "error_msg";

    static {
        // Runs once on class load; HttpURLConnection consults the default CookieHandler, so this
        // applies to connections opened anywhere in the process, not only here.
        CookieHandler.setDefault(COOKIE_MANAGER_DELEGATE);
    }

    public static void initUserAgentStringWithContext(Context context) {
        // Assigned rather than appended, so repeat calls rebuild the string and draw a fresh
        // session hash. The result has the form
        // com.mm.ideat.android.client/versionName/versionCode/hash ( Android others device brand
        // model/release).
        USER_AGENT = "com.mm";
        USER_AGENT += ".ideat";
        USER_AGENT += ".android";
        USER_AGENT += ".client";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            USER_AGENT += "/" + packageInfo.versionName;
            USER_AGENT += "/" + packageInfo.versionCode;
            USER_AGENT += "/" + getSessionHash();
            USER_AGENT += " ( Android " + (Config.IS_KINDLE_FIRE ? "amazon" : "others") + " " + Build.DEVICE + " " + Build.BRAND + " " + Build.MODEL;
            USER_AGENT += "/" + Build.VERSION.RELEASE;
            USER_AGENT += ")";
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        NetworkInfo[] allInfo = connectivityManager.getAllNetworkInfo();
        if (allInfo != null) {
            int length = allInfo.length;
            for (int i = 0; i < length; i++) {
                NetworkInfo info = allInfo[i];
                // isConnectedOrConnecting alone would also accept a network still connecting; the
                // CONNECTED check narrows this to networks that are up.
                if ((info != null) && (info.isConnectedOrConnecting()) && (info.getState() == NetworkInfo.State.CONNECTED)) return true;
            }
        }
        return false;
    }

    public static boolean isConnectedToWifi(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if ((info != null) && (info.isConnectedOrConnecting()) && (info.getState() == NetworkInfo.State.CONNECTED)) return true;
        }
        return false;
    }

    /**
     * Issues a GET with 30-second connect and read timeouts. On success it returns the parsed
     * body. An IOException, which includes HTTP error statuses because getInputStream throws,
     * yields the handleError object. A malformed URL or a body that is not a JSON object,
     * including an empty body, yields null.
     */
    public static JSONObject fetchJsonObjectByRequestingUrl(String requestUrl) {
        JSONObject ret = null;

        HttpURLConnection conn = null;
        try {
            URL url = new URL(requestUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Config.CONNECTION_TIME_OUT * 1000);
            conn.setReadTimeout(Config.READ_TIME_OUT * 1000);
            conn.setRequestProperty("User-Agent", USER_AGENT);
            String result = getResponseContentString(conn.getInputStream());
            ret = new JSONObject(result);
            conn.getInputStream().close();
        } catch (MalformedURLException e) {
            Log.e(TAG, "failed compose url. message=" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "error occurred: " + e.getMessage());
            if (conn != null) {
                try {
                    ret = handleError(conn);
                } catch (JSONException e1) {
                    Log.e(TAG, "error occurred while parsing the error message from server...");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "can't parse response string.");
        } finally {
            if (conn != null) {
                // Runs on every path, including after handleError has read the error stream.
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Gets the response content string.
     *
     * @param contentStream
     *         the content stream.
     * @return the response content string.
     */
    public static String getResponseContentString(InputStream contentStream) {
        BufferedReader reader;
        StringBuilder parsedContent = new StringBuilder("");
        if (contentStream != null) {
            try {
                // InputStreamReader uses the platform default charset, which is UTF-8 on Android.
                reader = new BufferedReader(new InputStreamReader(contentStream));
                // Lines are appended without separators, so a body of "a\nb" becomes "ab". A null
                // stream gives an empty string, and an IOException keeps what was read so far.
                String responseContentByLine = reader.readLine();
                while (responseContentByLine != null) {
                    parsedContent.append(responseContentByLine);
                    responseContentByLine = reader.readLine();
                }
                // Closing the reader also closes the underlying stream.
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return parsedContent.toString();
    }

    public static JSONObject handleError(HttpURLConnection connection) throws JSONException {
        JSONObject ret = new JSONObject();
        boolean errorCodeFound = false;
        // The status line shows up among the header values, so every value list is scanned for one
        // starting with "HTTP/".
        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null) {
            for (List<String> valueList : headers.values()) {
                for (String headerStr : valueList) {
                    if (headerStr.startsWith("HTTP/")) {
                        // For "HTTP/1.1 404 Not Found" the second space-separated token gives
                        // error_code 404; only the first match is used.
                        ret.put(ERROR_CODE, Integer.parseInt(headerStr.split(" ")[1]));
                        errorCodeFound = true;
                        break;
                    }
                }
                // When no status line is found, the object carries only error_msg.
                if (errorCodeFound) break;
            }
        }
        InputStream errorStream = connection.getErrorStream();
        if (errorStream != null) {
            ret.put(ERROR_MESSAGE, getErrorMessage(errorStream));
        } else {
            // error_msg is always set, to "Unknown" when there is no error body.
            ret.put(ERROR_MESSAGE, "Unknown");
        }
        return ret;
    }

    private static String getErrorMessage(InputStream errorStream) {
        StringBuilder errorMessage = new StringBuilder("");
        BufferedReader reader = new BufferedReader(new InputStreamReader(errorStream));
        try {
            String line = reader.readLine();
            while (line != null) {
                errorMessage.append(line);
                line = reader.readLine();
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorMessage.toString();
    }

    private static String getSessionHash() {
        // Draws a new random UUID on each call, so each user agent build gets a different value;
        // the md5 result must have at least nine characters for substring.
        return StringUtils.md5(UUID.randomUUID().toString()).substring(0, 9);
    }
}
