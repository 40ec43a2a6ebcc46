package ru.zenrenix.taxophone.utils;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/** Drawables of the app's resources, plain or tinted with a colour resource; views drawn to bitmaps. */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    public static Drawable getDrawable(int drawableRes) {
        return AppCompatResources.getDrawable(TaxophoneApplication.instance(), drawableRes);
    }

    /** A copy of the drawable tinted with the colour; the shared drawable stays as it is. */
    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        return tinted(drawableRes, ColorStateList.valueOf(ContextCompat.getColor(TaxophoneApplication.instance(), colorRes)));
    }

    public static Drawable getTintedDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        return getSelectorDrawable(drawableRes, colorRes, pressedColorRes);
    }

    public static Drawable getDrawableWithColor(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getAccentDrawable(int drawableRes) {
        return getTintedDrawable(drawableRes, R.color.accent);
    }

    public static Drawable getActiveDrawable(int drawableRes) {
        return getAccentDrawable(drawableRes);
    }

    public static Drawable getDrawableWithTint(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    /** The drawable tinted with the colour, over a plain background (an ARGB colour). */
    public static Drawable getDrawableWithColors(int drawableRes, int colorRes, int backgroundColor) {
        return new android.graphics.drawable.LayerDrawable(new Drawable[]{
                new android.graphics.drawable.ColorDrawable(backgroundColor), getTintedDrawable(drawableRes, colorRes)});
    }

    /** The check mark of a chosen item: the drawable in the accent colour. */
    public static Drawable getCheckDrawable(int drawableRes) {
        return getAccentDrawable(drawableRes);
    }

    public static Drawable getTintedCheckDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    /** Tinted with colorRes, and with pressedColorRes while pressed. */
    public static Drawable getSelectorDrawable(int drawableRes, int colorRes, int pressedColorRes) {
        android.content.Context context = TaxophoneApplication.instance();
        return tinted(drawableRes, new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{ContextCompat.getColor(context, pressedColorRes), ContextCompat.getColor(context, colorRes)}));
    }

    private static Drawable tinted(int drawableRes, ColorStateList tint) {
        Drawable drawable = DrawableCompat.wrap(getDrawable(drawableRes).mutate());
        DrawableCompat.setTintList(drawable, tint);
        return drawable;
    }

    /** The view drawn at its own (wrap-content) size, as map marker icons are. */
    public static Bitmap createBitmap(View view) {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getMeasuredWidth()), Math.max(1, view.getMeasuredHeight()),
                Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The drawable drawn at its own size (1 px for one without a size). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** The drawable drawn at the size. */
    public static Bitmap fromDrawable(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** A copy of the drawable tinted with the colour. */
    public static Drawable tint(Drawable drawable, int color) {
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, color);
        return tinted;
    }

    /** The icon drawn over the background, both centred, on a canvas the size of the larger. */
    public static Bitmap overlay(Bitmap icon, Bitmap background) {
        Bitmap result = Bitmap.createBitmap(Math.max(icon.getWidth(), background.getWidth()),
                Math.max(icon.getHeight(), background.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, (result.getWidth() - background.getWidth()) / 2f, (result.getHeight() - background.getHeight()) / 2f, null);
        canvas.drawBitmap(icon, (result.getWidth() - icon.getWidth()) / 2f, (result.getHeight() - icon.getHeight()) / 2f, null);
        return result;
    }

    /** The drawable resource drawn at its own size times the scale. */
    public static Bitmap getScaledBitmap(int drawableRes, float scale) {
        Bitmap bitmap = drawableToBitmap(getDrawable(drawableRes));
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /** How light the colour looks, 0 (black) to 255 (white). */
    public static int getBrightness(int color) {
        return (int) Math.sqrt(Color.red(color) * Color.red(color) * .241
                + Color.green(color) * Color.green(color) * .691 + Color.blue(color) * Color.blue(color) * .068);
    }

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
