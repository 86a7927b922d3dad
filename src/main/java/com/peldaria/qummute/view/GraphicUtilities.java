package com.peldaria.qummute.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.io.InputStream;

/**
 * Colour and bitmap helpers.
 */
public class GraphicUtilities {

    /**
     * Perceived brightness of a colour, from 0 (black) to 1 (white).
     */
    private static double brightness(int color) {
        return (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
    }

    /**
     * Too dark to stand out on a dark background.
     */
    public static boolean colorDark(int color) {
        return brightness(color) < 0.25;
    }

    /**
     * Too light to stand out on a light background.
     */
    public static boolean colorLight(int color) {
        return brightness(color) > 0.75;
    }

    /**
     * The colour with a fifth less brightness, same hue and alpha.
     */
    public static int darkerColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Tints the drawable itself (mutated first, so other users of the resource keep their
     * colour) with a colour resource.
     */
    public static void colorDrawable(Context context, Drawable drawable, int colorResource) {
        if (drawable != null)
            drawable.mutate().setTint(ContextCompat.getColor(context, colorResource));
    }

    /**
     * Tints the image view's drawable with a colour resource.
     */
    public static void colorImageView(Context context, ImageView imageView, int colorResource) {
        if (imageView != null)
            imageView.setColorFilter(ContextCompat.getColor(context, colorResource));
    }

    /**
     * The bitmap scaled, keeping its proportions, to fit within width by height; smaller bitmaps
     * are returned as they are.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null || (bitmap.getWidth() <= width && bitmap.getHeight() <= height))
            return bitmap;

        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * The image file decoded and scaled to fit within width by height, or null.
     */
    public static Bitmap getScaledBitmap(String path, int width, int height) {
        return getScaledBitmap(BitmapFactory.decodeFile(path), width, height);
    }

    /**
     * The image of a content URI (such as a picked photo) decoded and scaled to fit within width
     * by height, or null when it can't be read.
     */
    public static Bitmap getMediaStoreScaledBitmap(Uri uri, int width, int height, Context context) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
            return getScaledBitmap(BitmapFactory.decodeStream(inputStream), width, height);
        } catch (Exception exception) {
            return null;
        }
    }
}
