package cn.com.obrafen.ideat.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class Util {

    /**
     * The bitmap scaled to fit width x height, as JPEG bytes whose quality is lowered until they
     * are under maxKb kilobytes.
     */
    public static byte[] bitmapCompToBytes(Bitmap bitmap, int width, int height, int maxKb) {
        float scale = Math.min(1f, Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int quality = 100;
        do {
            output.reset();
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, output);
            quality -= 10;
        } while (output.size() >= maxKb * 1024 && quality > 0);
        return output.toByteArray();
    }
}
