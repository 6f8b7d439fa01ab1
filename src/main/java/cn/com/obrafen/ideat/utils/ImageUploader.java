/*
 * Uploads one image file as a multipart POST and returns the server's reply as JSON. uploadAvatar
 * opens the connection and puts a boundary in the Content-Type header. composeMultipartRequestBody
 * then writes and closes the body using that same boundary, and only afterwards is the response
 * read. Failures are handled as in ConnectionUtils: an IOException gives an error object from
 * handleError, and a bad URL or unparsable reply gives null.
 */
package cn.com.obrafen.ideat.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageUploader {
    private static final String ENCODING = "UTF-8";
    private static final String TAG = "ImageUploader";
    private static final String UPLOAD_URL = "http://avatar.example/interface/?m=user&a=upload&datatype=2";

    public static JSONObject uploadAvatar(File imageFile) {
        JSONObject ret = null;

        HttpURLConnection conn = null;
        try {
            URL requestUrl = new URL(UPLOAD_URL);
            conn = (HttpURLConnection) requestUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("User-Agent", ConnectionUtils.USER_AGENT);
            conn.setDoOutput(true);

            // The boundary is the current millisecond count in hex (a count of 255 would give
            // "ff") and must match the one written into the body.
            String boundary = Long.toHexString(System.currentTimeMillis());
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            composeMultipartRequestBody(conn, imageFile, boundary);

            // Read only after the body has been written and closed; an HTTP error status throws
            // IOException here, which leads to handleError.
            String resString = ConnectionUtils.getResponseContentString(conn.getInputStream());
            ret = new JSONObject(resString);
            conn.getInputStream().close();
        } catch (MalformedURLException e) {
            Log.e(TAG, "failed compose url. message=" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "error occurred: " + e.getMessage());
            if (conn != null) {
                try {
                    ret = ConnectionUtils.handleError(conn);
                } catch (JSONException e1) {
                    Log.e(TAG, "error occurred while parsing the error message from server...");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "can't parse response string.");
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    /**
     * Writes a single part named "image": the opening boundary line, Content-Disposition and
     * Content-Type headers, a blank line, the raw file bytes, then CRLF and the closing boundary
     * with trailing hyphens.
     */
    private static void composeMultipartRequestBody(HttpURLConnection conn, File imageFile, String boundary) throws IOException {
        String twoHyphens = "--";
        String end = "\r\n";

        BufferedOutputStream outputStream = new BufferedOutputStream(conn.getOutputStream());
        try {
            outputStream.write((twoHyphens + boundary + end).getBytes(ENCODING));
            outputStream.write(("Content-Disposition: form-data; name=\"image\"; filename=" + imageFile.getName() + end).getBytes(ENCODING));
            outputStream.write(("Content-Type: application/octet-stream").getBytes(ENCODING));
            // Two CRLFs: the first ends the Content-Type line, and the second is the blank line
            // that separates part headers from the data.
            outputStream.write(end.getBytes(ENCODING));
            outputStream.write(end.getBytes(ENCODING));

            BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(imageFile));
            try {
                byte[] fileContent = new byte[1024];
                int bytesRead;
                // Copies in 1024-byte chunks, writing only bytesRead each time so a short final
                // chunk adds no stale bytes.
                while ((bytesRead = inputStream.read(fileContent, 0, 1024)) != -1) {
                    outputStream.write(fileContent, 0, bytesRead);
                }
            } finally {
                // The file is closed even if writing to the connection fails.
                inputStream.close();
            }

            outputStream.write(end.getBytes(ENCODING));
            outputStream.write((twoHyphens + boundary + twoHyphens).getBytes(ENCODING));
            outputStream.flush();
        } finally {
            // Closing the output stream sends the buffered body before the caller asks for the
            // response.
            outputStream.close();
        }
    }
}
