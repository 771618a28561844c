package br.inf.gr.lidercar.Util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

/**
 * Turns a device photo held as Base64 image data (optionally a "data:image/...;base64," URL)
 * into a bitmap.
 */
public class GerarIcone {

    public Bitmap decodeString2Bitmap(Resources resources, String dados) {
        byte[] bytes = Base64.decode(dados.substring(dados.indexOf(',') + 1), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
