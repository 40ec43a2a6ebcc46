/*
 * Drives the sign-in screen as a chain of steps, each success callback setting up the next.
 * requestCode sends the phone and switches the view to code entry; checkCode confirms the code and
 * moves on to e-mail and photo; saveEmail finishes at once for an empty address, or saves it and
 * waits for the view's result. Every server call goes through run, which keeps the loading flag
 * and the progress indicator in step and turns failures into a message. The view is held only
 * between attachView and detachView or release. All requests share one CompositeDisposable, which
 * back from the code step clears, and an SMS consent receiver is registered on the first code
 * request and kept until release.
 */
package app.auth.binding;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import analytics.AddressSource;
import app.order.OrderDataCache;
import app.payment.PaymentManager;
import auth.AuthProvider;
import base.ActionCallback;
import component.AppComponent;
import config.AppConfig;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import locale.LocaleManager;
import logging.AppLogger;
import ordering.OrderManager;
import push.AppPushSettings;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.order_provider.internal.ChatRepository;
import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import session.SessionManager;

/**
 * The sign-in presenter (AuthScreen): the phone (startAuth sends a code), the code (finishAuth
 * checks it and AuthProvider keeps the session), then the profile: a photo and an e-mail
 * (updateClientInfo). The SMS with the code comes in through the SMS retriever's user consent.
 * Its fields are those that RootFieldInjector sets; AuthModule sets them through it.
 */
public class RootTarget implements AuthScreen {
    /** AuthActivity's request codes for the photo pickers and the SMS consent. */
    static final int REQUEST_CODE_PHOTO = 845, REQUEST_CODE_CAMERA = 846, REQUEST_CODE_SMS = 848;
    /**
     * Four or more digits in a row; the first such run in the SMS is taken as the code, so "Your
     * code 52817" gives "52817".
     */
    private static final Pattern SMS_CODE = Pattern.compile("\\d{4,}");
    /**
     * The server's error code for a wrong code; other API errors show the server's own message.
     */
    private static final int WRONG_CODE = 2;

    /**
     * Package-private so the injector can assign them after construction; the constructor sets
     * none of them, so appLogger and session stay null until injection has run.
     */
    AddressSource session;
    AppComponent appComponent;
    AppConfig appConfig;
    OrderManager orderManager;
    LocaleManager localeManager;
    AppLogger appLogger;
    PaymentManager paymentManager;
    ChatRepository messageRepository;
    AppPushSettings appPushSettings;
    OrderDataCache orderDataCache;
    SessionManager sessionManager;

    private final Activity host;
    private final AuthProvider auth = AuthProvider.getInstance();
    /**
     * Cleared rather than disposed on back to the phone and on dismiss, so later requests can
     * still be added; only release disposes it for good.
     */
    private final CompositeDisposable requests = new CompositeDisposable();
    private AuthView2 view;
    private AuthScreenCallback callback;
    /**
     * The last phone a code was requested for; checkCode sends it with the code.
     */
    private String phone;
    private Uri photoUri;
    private boolean loading;
    private boolean photoLoading;
    private boolean photoSet;
    private BroadcastReceiver smsReceiver;

    public RootTarget(Activity host) {
        this.host = host;
    }

    /**
     * Wraps a Java consumer as the Kotlin text callback the view expects, always returning Unit.
     */
    private static Function1<String, Unit> action(Consumer<String> consumer) {
        return text -> {
            consumer.accept(text);
            return Unit.INSTANCE;
        };
    }

    @Override
    public void attachView(AuthView2 view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void start() {
        loadData();
    }

    /** The phone step. */
    @Override
    public void loadData() {
        // Passing the remembered phone pre-fills it when the screen returns here from the code
        // step.
        view.checkPhone(phone, false, action(this::requestCode));
    }

    private void requestCode(String phone) {
        // TextUtils.isEmpty treats null and "" alike, and no request is sent.
        if (TextUtils.isEmpty(phone)) {
            view.showMessage(host.getString(R.string.auth_phone_empty));
            return;
        }
        // Stored before the request, so a resend and the code check use this number.
        this.phone = phone;
        run(auth.startAuth(phone), () -> {
            view.checkCodeValid(phone, false, action(this::checkCode));
            // Resend calls requestCode again with the same phone, sending a fresh code and asking
            // for SMS consent again.
            view.requestCodeResend(0, true, () -> {
                requestCode(phone);
                return Unit.INSTANCE;
            });
            // Listening starts only after the server has accepted the phone, so a rejected number
            // raises no consent prompt.
            listenForSms();
        });
    }

    private void checkCode(String code) {
        if (TextUtils.isEmpty(code)) {
            view.showMessage(host.getString(R.string.auth_code_empty));
            return;
        }
        run(auth.finishAuth(phone, code, null), () -> {
            view.checkEmail("", false, action(this::saveEmail));
            // The photo step's continue action hands control back through the callback, which
            // setCallback must have supplied before it is tapped.
            view.setPhotoPicker(action(description -> callback.onConfirm()), null);
        });
    }

    private void saveEmail(String email) {
        // An empty e-mail skips the request and ends sign-in; email is expected to be non-null.
        if (email.isEmpty()) {
            finishSignIn();
            return;
        }
        // Saving shows CHECK_MAIL; run's error path sends the view back from this state to
        // INPUT_INFO.
        view.setDisplayState(AuthView.DisplayState.CHECK_MAIL);
        run(auth.updateEmail(email), () -> {
            view.setDisplayState(AuthView.DisplayState.MAIL_CONFIRMED);
            view.showMessage(host.getString(R.string.auth_email_saved, email));
            // Leaving waits for the view's result listener, so the saved-address message can be
            // seen first.
            view.setResultListener(saved -> {
                finishScreen();
                return Unit.INSTANCE;
            });
        });
    }

    /** Signed in: the screen closes the way back closes it from the profile step. */
    private void finishSignIn() {
        // Cleared before leaving, so isPhotoSet reports false once sign-in is done.
        photoSet = false;
        view.setDisplayState(AuthView.DisplayState.INPUT_INFO);
        host.onBackPressed();
    }

    /** Runs a request with the progress shown; a failure is shown in the view. */
    private void run(Completable request, Runnable done) {
        setLoading(true);
        // The flag and the view's progress are set together here and reset together on either
        // outcome, so isLoading matches what is shown.
        view.setStartAuthProgressState(true);
        // The request runs on the io scheduler and its results come back on the main thread, so
        // done and the view calls run on the UI thread.
        requests.add(request.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> {
            setLoading(false);
            view.setStartAuthProgressState(false);
            done.run();
        }, error -> {
            setLoading(false);
            view.setStartAuthProgressState(false);
            // A failed e-mail save returns the view from CHECK_MAIL to INPUT_INFO, so the address
            // can be edited and sent again.
            if (view.getDisplayState() == AuthView.DisplayState.CHECK_MAIL) {
                view.setDisplayState(AuthView.DisplayState.INPUT_INFO);
            }
            view.showMessage(errorText(error));
            // The error is logged after the message is shown; appLogger must have been injected by
            // then.
            appLogger.logError(error);
        }));
    }

    private String errorText(Throwable error) {
        if (error instanceof TaxophoneApi.ApiException) {
            // Only a wrong-code API error gets the local text; other API errors show their
            // message, and any other failure, such as a network one, shows the network text.
            return ((TaxophoneApi.ApiException) error).code == WRONG_CODE
                    ? host.getString(R.string.auth_code_wrong) : error.getMessage();
        }
        return host.getString(R.string.auth_network_error);
    }

    /** Asks the SMS retriever for the next SMS with the user's consent (AuthActivity gets it back). */
    private void listenForSms() {
        // On a resend the receiver is already registered, so only a new consent request is made
        // rather than a second registration.
        if (smsReceiver != null) {
            SmsRetriever.getClient(host).startSmsUserConsent(null);
            return;
        }
        smsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                // EXTRA_STATUS holds the retriever's Status; a missing bundle, a missing status or
                // a status other than success is ignored.
                Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS) {
                    // The consent intent opens the system prompt, whose result comes back to the
                    // host under REQUEST_CODE_SMS.
                    host.startActivityForResult((Intent) extras.get(SmsRetriever.EXTRA_CONSENT_INTENT), REQUEST_CODE_SMS);
                }
            }
        };
        // The send permission limits senders to those holding it; the receiver is exported because
        // the broadcast comes from outside the app.
        host.registerReceiver(smsReceiver, new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
                SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        // A null sender lets the consent request match a message from any number.
        SmsRetriever.getClient(host).startSmsUserConsent(null);
    }

    /** The SMS text (AuthActivity's SMS consent result): its code is entered and checked. */
    @Override
    public void showError(String message) {
        // find takes the first run of four or more digits; a message without one does nothing.
        Matcher code = SMS_CODE.matcher(message);
        // The code is entered only while a view is attached and still on the code step, so a late
        // SMS does not act on another step.
        if (view != null && code.find() && view.getDisplayState() == AuthView.DisplayState.CHECK_CODE) {
            view.validateField(code.group(), false, action(this::checkCode));
        }
    }

    /** Back from the code goes to the phone; from the e-mail steps the signed-in client leaves. */
    @Override
    public void finishScreen() {
        if (view.getDisplayState() == AuthView.DisplayState.CHECK_CODE) {
            // Clearing drops an in-flight request whose callback would otherwise move the view
            // forward after it returns to the phone step.
            requests.clear();
            loadData();
        } else {
            finishSignIn();
        }
    }

    @Override
    public void dismissScreen() {
        // Pending requests are dropped, but the SMS receiver stays registered until release.
        requests.clear();
    }

    @Override
    public AddressSource getScreenTracker() {
        return session;
    }

    @Override
    public void setCallback(AuthScreenCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setupTopBar(TopBarView topBarView, ActionCallback callback) {
        view.setupTopBarState(topBarView, View.VISIBLE, false, callback);
    }

    /** Whether back is offered in the top bar. */
    @Override
    public void setVisible(boolean visible) {
        // Maps the screen's visible flag onto the top bar's back button.
        view.setBackEnabled(visible);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    @Override
    public void showProgress() {
        view.showLoading();
    }

    @Override
    public void hideProgress() {
        view.hideAllProgress();
    }

    @Override
    public void hideKeyboard() {
        // Uses the decor view's window token, so the keyboard hides whichever field has focus.
        InputMethodManager imm = (InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(host.getWindow().getDecorView().getWindowToken(), 0);
    }

    @Override
    public void showCodeHint() {
        view.showHint(host.getString(R.string.auth_photo_hint));
    }

    /** The photo picker: the gallery or the camera, answered in AuthActivity.onActivityResult. */
    @Override
    public void showDialog(AppCompatActivity host) {
        // The activity passed in here launches the picker; item 0 is the gallery and any other
        // item the camera, each with its own request code.
        new AlertDialog.Builder(host)
                .setTitle(R.string.auth_photo)
                .setItems(new CharSequence[]{host.getString(R.string.auth_photo_gallery), host.getString(R.string.auth_photo_camera)},
                        (dialog, which) -> host.startActivityForResult(which == 0
                                ? new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                                : new Intent(MediaStore.ACTION_IMAGE_CAPTURE), which == 0 ? REQUEST_CODE_PHOTO : REQUEST_CODE_CAMERA))
                .show();
    }

    @Override
    public void showPhoto(Uri uri) {
        loadPhoto(uri);
    }

    @Override
    public void loadPhoto(Uri uri) {
        // The URI is kept before decoding, so getPhotoUri returns it even if decoding fails.
        photoUri = uri;
        photoLoading = true;
        // The stream is opened and decoded off the main thread and closed by try-with-resources.
        // An image that cannot be decoded makes decodeStream return null, which Single treats as
        // an error, so that case ends in the error branch with only the loading flag reset.
        requests.add(Single.fromCallable(() -> {
            try (InputStream in = host.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setProfileImage, error -> {
                    photoLoading = false;
                    appLogger.logError(error);
                }));
    }

    @Override
    public Uri getPhotoUri() {
        return photoUri;
    }

    /** The chosen photo is shown; it is set until the client continues or removes it. */
    @Override
    public void setProfileImage(Bitmap bitmap) {
        photoLoading = false;
        // photoSet follows whether a bitmap arrived.
        photoSet = bitmap != null;
        view.uploadProfileImage(bitmap, null);
    }

    @Override
    public boolean isPhotoLoaded() {
        // True while a decode is running, false once it has ended either way.
        return photoLoading;
    }

    @Override
    public boolean isPhotoSet() {
        return photoSet;
    }

    @Override
    public void clearPhoto() {
        photoSet = false;
        photoLoading = false;
        // A null bitmap removes the image from the view.
        view.uploadProfileImage(null, null);
    }

    @Override
    public void resetPhoto() {
        // Unlike clearPhoto, resetPhoto also forgets the URI.
        photoUri = null;
        clearPhoto();
    }

    @Override
    public void onPause() {
        hideKeyboard();
    }

    @Override
    public void pause() {
        // pause and onPause both only hide the keyboard.
        onPause();
    }

    @Override
    public void resume() {
    }

    @Override
    public void release() {
        // Disposing cancels pending requests and makes the container refuse new ones, so the
        // presenter is not reused after release.
        requests.dispose();
        // Unregistered only if listenForSms registered it; nulling it keeps a second release from
        // unregistering again.
        if (smsReceiver != null) host.unregisterReceiver(smsReceiver);
        smsReceiver = null;
        view = null;
    }
}
