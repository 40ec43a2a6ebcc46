package ru.zenrenix.taxophone.utils;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

    public static Bitmap rotate(Bitmap bitmap, float degrees) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
