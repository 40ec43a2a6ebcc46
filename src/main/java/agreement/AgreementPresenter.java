/*
 * Fetches the client agreement text for the session, draws it onto a white bitmap page and shows
 * that image. The download action writes the same bitmap as a PNG into the shared Pictures
 * collection. attachView must come before start, which wires the download listener and starts
 * loading; release disposes the request and drops the view. The rendered bitmap is kept in a field
 * so download can save it, and download does nothing until a load has succeeded.
 */
package agreement;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.IOException;
import java.io.OutputStream;

import javax.inject.Inject;

import analytics.AddressSource;
import io.reactivex.disposables.Disposable;
import kotlin.Unit;
import logging.AppLogger;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import session.SessionManager;

/**
 * Loads the client agreement from the backend (getClientAgreement: its text, made for the client)
 * and shows it as a page image; the download button saves the page among the device's pictures.
 */
public class AgreementPresenter {
    /** No order: the agreement the client signs with the company. */
    private static final long NO_ORDER = 0;
    /**
     * The page is 1240 px wide with a 100 px margin, so text wraps at 1240 − 2·100 = 1040 px;
     * TEXT_SIZE is in pixels, as TextPaint.setTextSize takes it.
     */
    private static final int PAGE_WIDTH = 1240, MARGIN = 100, TEXT_SIZE = 32;

    private final Context context;
    private final SessionManager session;
    private AgreementViewContract view;
    private Bitmap agreement;
    /**
     * Kept so release can dispose the request; each retry replaces it.
     */
    private Disposable loading;

    @Inject
    public AgreementPresenter(Context context, SessionManager session) {
        this.context = context;
        this.session = session;
    }

    /** Where the screen is logged as shown. */
    public AddressSource getRouter() {
        return AddressSource.getInstance();
    }

    public void attachView(AgreementViewContract view) {
        this.view = view;
    }

    public void start() {
        view.setOnShareListener(this::download);
        load();
    }

    public void release() {
        if (loading != null) loading.dispose();
        view = null;
    }

    private void load() {
        view.setLoading(true);
        loading = TaxophoneApi.data(TaxophoneApi.service().getClientAgreement(TaxophoneApi.url("getClientAgreement"),
                        session.getSessionId(), NO_ORDER))
                .subscribe(data -> {
                    // The answer's "text" member is the whole agreement; the bitmap is stored for
                    // download before it is shown.
                    agreement = render(data.get("text").getAsString());
                    view.setLoading(false);
                    view.showAgreementImage(agreement);
                }, error -> {
                    AppLogger.getInstance().logException(error);
                    view.setLoading(false);
                    // The error's action reloads, showing the loader again.
                    view.showError(context.getString(R.string.download_agreement_error), null, this::retry);
                });
    }

    /** The agreement as a page: its text laid out on white. */
    private static Bitmap render(String text) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(TEXT_SIZE);
        // The width-limited layout wraps the text, and its height sets the bitmap's height: a
        // layout 3000 px tall gives a 1240×3200 page.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, PAGE_WIDTH - 2 * MARGIN).build();
        Bitmap page = Bitmap.createBitmap(PAGE_WIDTH, layout.getHeight() + 2 * MARGIN, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(page);
        canvas.drawColor(Color.WHITE);
        // Shifting the canvas by the margin places the layout inside the white border on the left
        // and top.
        canvas.translate(MARGIN, MARGIN);
        layout.draw(canvas);
        return page;
    }

    private Unit retry() {
        load();
        // Returns Unit because the view takes Kotlin Function0 callbacks.
        return Unit.INSTANCE;
    }

    private Unit download() {
        // Before any successful load, a tap on download does nothing.
        if (agreement == null) return Unit.INSTANCE;
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, context.getString(R.string.offer_site_title) + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // MediaStore places the file under Pictures through RELATIVE_PATH, which it honours from
        // Android 10.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A null Uri from insert leaves the stream null, which try-with-resources accepts; the
        // check below sends that case down the same IOException path as a failed compress.
        try (OutputStream out = uri == null ? null : context.getContentResolver().openOutputStream(uri)) {
            if (out == null || !agreement.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("not saved");
            view.showError(context.getString(R.string.download_agreement_done), null, null);
        } catch (IOException e) {
            AppLogger.getInstance().logException(e);
            // The action repeats the whole save, including a new insert.
            view.showError(context.getString(R.string.download_agreement_error), null, this::download);
        }
        return Unit.INSTANCE;
    }
}
