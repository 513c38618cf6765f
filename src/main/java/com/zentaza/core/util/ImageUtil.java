/*
 * Static helpers for drawing, screen metrics and encrypted file loading. drawFold copies a bitmap
 * and lays a shading gradient over its left side. The dp and screen helpers read the context's
 * display metrics. loadBitmapData reads a whole file and decrypts it with EncUtil keyed by an
 * application ID.
 */
package com.zentaza.core.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import com.gardenex.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class ImageUtil {


    /**
     * Returns a new ARGB_8888 bitmap of the same size, and nothing is drawn onto src itself; null
     * input gives null.
     */
    public static Bitmap drawFold(Bitmap src) {

        if (src == null) {

            return null;

        }
        // horizontal shading gradient drawn over the bitmap
        int st = Color.parseColor("#11000000");
        int sc = Color.parseColor("#33000000");
        int ed = Color.parseColor("#11000000");
        int st1 = Color.parseColor("#11FFFFFF");
        int sc1 = Color.parseColor("#22FFFFFF");
        int ed1 = Color.parseColor("#00FFFFFF");


        int w = src.getWidth();

        int h = src.getHeight();


        Bitmap foldBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(foldBitmap);

        Paint paint = new Paint();

        // The six stops sit at 0, 1, 10, 15, 20 and 40 percent of the width: dark translucent
        // shading up to 10 percent, then a faint white highlight fading to fully transparent at
        // 40. CLAMP keeps that transparent end colour for the rest, so on a 500 px wide bitmap
        // only the left 200 px change.
        LinearGradient lg = new LinearGradient(0, 0, foldBitmap.getWidth()

                , 0, new int[]{st, sc, ed, st1, sc1, ed1},


                new float[]{0, 0.01f, 0.1f, 0.15f, 0.2f, 0.4f}

                , Shader.TileMode.CLAMP);


        paint.setShader(lg);

        // The source must be drawn first; drawPaint then fills the whole canvas with the gradient
        // on top of it.
        canvas.drawBitmap(src, 0, 0, null);

        canvas.drawPaint(paint);


        return foldBitmap;


    }

    /**
     * Adding 0.5 before the int cast rounds positive values to the nearest pixel: 10 dp at scale
     * 1.5 gives 15.5, cast to 15, and 10.3 dp gives 15.95, also 15.
     */
    public static int dp2px(float dpValue, float scale) {
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Converts a dp value to pixels using the screen density.
     */
    public static int getPx(Context context, float dpValue) {
        return dp2px(dpValue, getDensity(context));
    }


    /**
     * Returns the screen density.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }


    public static int getScreenWidth(Context context) {

        return context.getResources().getDisplayMetrics().widthPixels;

    }


    public static int getScreenHeight(Context context) {

        return context.getResources().getDisplayMetrics().heightPixels;

    }


    /**
     * @param applicationId application ID to decrypt data
     * @param filePath      absolute local file path without "file:///" prefix
     * @return file data with decrypted binary data, or null if file not exists
     */
    public static byte[] loadBitmapData(String filePath, String applicationId) {

        byte[] data = null;
        File file = new File(filePath);

        // The file is read fully into memory before decryption, and any read or decryption
        // exception is logged and leaves data null, so callers see the same null as for a missing
        // file.
        if (file.exists()) {
            EncUtil enc = new EncUtil(applicationId);

            FileInputStream inStream = null;
            ByteArrayOutputStream outStream = null;
            try {
                inStream = new FileInputStream(file);
                outStream = new ByteArrayOutputStream();
                IOUtil.CopyStream(inStream, outStream);
                data = enc.bdec(outStream.toByteArray());

            } catch (Exception e) {
                Log.error(e);

            } finally {
                IOUtil.closeStream(outStream);
                IOUtil.closeStream(inStream);
            }
        }

        return data;
    }


}
