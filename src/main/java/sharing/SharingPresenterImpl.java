/*
 * Fetches the client's referral program, keeps the last result in program and pushes it to the
 * attached view, which gets handlers for copying the code, sharing it and opening the rules.
 * loadData is reached from start, onStart and resume. attachView re-shows whatever program holds.
 * The disposables set holds the pending request and is cleared on pause, detach and release.
 */
package sharing;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Locale;

import analytics.AddressSource;
import analytics.Analytics;
import app.payment.PaymentManager;
import clients.ClientInfoProvider;
import helpers.UrlOpener;
import io.reactivex.disposables.CompositeDisposable;
import kotlin.Unit;
import logging.AppLogger;
import referral.ReferralProgram;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import session.SessionManager;

/**
 * The client's own referral code (getReferralProgram) with what the client and a friend get for it
 * and what it has brought so far. The code is copied when tapped and shared as text through the
 * system's share sheet; the rules link shows when the company gives one. The fields are set by
 * SharingPresenterFields.
 */
public class SharingPresenterImpl implements SharingPresenter {
    /**
     * Set from outside after construction. logger, timer and resources are used without null
     * checks, so all must be set before setShareType, attachView or a load result arrives.
     */
    AddressSource router;
    AppLogger timer;
    PaymentManager resources;
    Analytics logger;

    private final Context context;
    private final CompositeDisposable disposables = new CompositeDisposable();
    private SharingView view;
    private Listener listener;
    /**
     * Defaults to UNKNOWN, so sourceParams has a name to log even if setShareType was never
     * called.
     */
    private SharingActivity.StartMode shareType = SharingActivity.StartMode.UNKNOWN;
    /**
     * The last program loaded; null until the first load succeeds, and read by the copy, share and
     * rules handlers.
     */
    private ReferralProgram program;

    public SharingPresenterImpl(Context context) {
        this.context = context;
    }

    @Override
    public AddressSource getRouter() {
        return router;
    }

    @Override
    public void attachListener(Listener listener) {
        this.listener = listener;
    }

    /** Where the screen was opened from: logged now and with each share. */
    @Override
    public void setShareType(SharingActivity.StartMode shareType) {
        this.shareType = shareType;
        logger.logEvent("sharing_opened", sourceParams());
    }

    @Override
    public void attachView(SharingView view) {
        this.view = view;
        view.setShareClickHandler(this::share);
        // Re-shows the program kept from an earlier load, so a reattached view is filled at once.
        show(program);
    }

    @Override
    public void detachView() {
        disposables.clear();
        view = null;
    }

    @Override
    public void start() {
        loadData();
    }

    @Override
    public void onStart() {
        start();
    }

    /** Fetches the client's code and the program's numbers, then shows them. */
    @Override
    public void loadData() {
        if (view == null) return;
        // The response is parsed with Gson into a ReferralProgram; a success goes to show, and any
        // failure, network or parse, goes to onLoadFailed.
        disposables.add(TaxophoneApi.data(TaxophoneApi.service().getReferralProgram(TaxophoneApi.url("getReferralProgram"),
                        SessionManager.getInstance().getSessionId(), ClientInfoProvider.getInstance().getCurrentClientId()))
                .map(data -> new Gson().fromJson(data, ReferralProgram.class))
                .subscribe(this::show, this::onLoadFailed));
    }

    /** Without a program (not loaded yet) every line is hidden. A bonus of 0 hides its line. */
    private void show(ReferralProgram program) {
        // Stored before the view check, so the handlers and a later attachView see it.
        this.program = program;
        if (view == null) return;
        boolean loaded = program != null;
        view.showDialog(loaded ? program.getCode() : "", this::copyCode);
        view.setFirstLineValue(loaded ? amount(program.getFriendBonus()) : "");
        view.setSecondLineValue(loaded ? amount(program.getBonus()) : "");
        view.setThirdLineValue(loaded ? String.valueOf(program.getInvited()) : "");
        // Earned has no zero check, so an earned total of 0 is still formatted and shown; invited
        // goes out as a plain count, e.g. 3 becomes "3".
        view.setFourLineValue(loaded ? resources.formatAmount(program.getEarned()) : "");
        view.setLoading(loaded && !TextUtils.isEmpty(program.getRulesUrl()), this::openRules);
    }

    private String amount(double value) {
        // Zero and negative values give an empty string: a friend bonus of 0 shows nothing, while
        // 150 is formatted by resources.
        return value > 0 ? resources.formatAmount(value) : "";
    }

    private void onLoadFailed(Throwable error) {
        timer.logException(error);
        if (listener != null) listener.showMessage(context.getString(R.string.sharing_load_error));
    }

    private boolean hasCode() {
        return program != null && !TextUtils.isEmpty(program.getCode());
    }

    /**
     * Returns Unit so the method reference fits the view's Kotlin function-typed handlers; share
     * and openRules do the same. Nothing happens without a code.
     */
    private Unit copyCode() {
        if (hasCode()) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.sharing_screen_title), program.getCode()));
            logger.logEvent("sharing_code_copied", sourceParams());
            if (listener != null) listener.showMessage(context.getString(R.string.sharing_code_copied));
        }
        return Unit.INSTANCE;
    }

    /** The invitation with the code goes out as text, through the app the client picks. */
    private Unit share() {
        if (hasCode()) {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.sharing_text, context.getString(R.string.app_name), program.getCode()));
            context.startActivity(Intent.createChooser(send, context.getString(R.string.sharing_screen_btn_text)));
            logger.logEvent("sharing_share_click", sourceParams());
        }
        return Unit.INSTANCE;
    }

    private Unit openRules() {
        if (program != null && !TextUtils.isEmpty(program.getRulesUrl())) {
            UrlOpener.open(context, program.getRulesUrl(), timer);
        }
        return Unit.INSTANCE;
    }

    private Bundle sourceParams() {
        Bundle params = new Bundle();
        // Locale.ENGLISH keeps lowercasing independent of the device locale, e.g. UNKNOWN is
        // logged as "unknown" everywhere.
        params.putString("source", shareType.name().toLowerCase(Locale.ENGLISH));
        return params;
    }

    @Override
    public void onPause() {
        // Pausing cancels a pending load; resume starts a fresh one.
        disposables.clear();
    }

    @Override
    public void pause() {
        onPause();
    }

    @Override
    public void resume() {
        loadData();
    }

    @Override
    public void release() {
        disposables.clear();
    }
}
