/*
 * Shows the sign-in flow one step at a time and keeps the step in displayState. A step method
 * (checkPhone, checkCodeValid or requestAuthCode, checkEmail) stores its callback in confirmAction
 * and switches the step, and setDisplayState then shows only that step's widgets and labels the
 * main button. A tap on the main button hands stepInput, the current step's text, to
 * confirmAction; the second button runs secondAction, which the resend and city methods replace.
 * Phone edits are also published through phoneInput, and the loading methods show the progress bar
 * and disable the main button.
 */
package ru.zenrenix.taxophone.ui.auth;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.auth.binding.AuthView2;
import app.mask.parser.UnderscoreDigitSlotsParser;
import app.route.RouteController;
import base.ActionCallback;
import config.AppConfig;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import routing.MaskFactory;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthConstants;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * The sign-in view: one step at a time (DisplayState) — the phone with its mask, the SMS code, the
 * profile (photo and e-mail), the e-mail being saved and saved. The main button hands the step's
 * input to the action the presenter set for it; the second button runs the step's other action
 * (a new code).
 */
public class AuthView extends BaseView implements AuthView2 {

    public enum DisplayState {
        INPUT_PHONE, CHECK_CODE, INPUT_INFO, CHECK_MAIL, MAIL_CONFIRMED
    }

    public enum ProgressBarMode {
        NONE, CENTER
    }

    final TextView message;
    final EditText phone;
    final EditText code;
    final TextView timer;
    final EditText email;
    final ImageView photo;
    final ProgressBar progress;
    final Button confirmButton;
    final Button secondButton;
    /**
     * Starts with "" and, as a BehaviorSubject, gives each new subscriber the latest phone text at
     * once.
     */
    private final BehaviorSubject<String> phoneInput = BehaviorSubject.createDefault("");
    private DisplayState displayState = DisplayState.INPUT_PHONE;
    /**
     * Replaced by each step method and by setResultListener; while null, the main button does
     * nothing.
     */
    private Function1<? super String, Unit> confirmAction;
    /**
     * Set by the resend and city methods; while null, the second button does nothing.
     */
    private Function0<Unit> secondAction;
    /**
     * Known only after setupTopBarState; until then the title and back methods do nothing.
     */
    private TopBarView topBarView;

    public AuthView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_auth_view, this, true);
        message = findViewById(R.id.auth_message);
        phone = findViewById(R.id.auth_phone);
        code = findViewById(R.id.auth_code);
        timer = findViewById(R.id.auth_timer);
        email = findViewById(R.id.auth_email);
        photo = findViewById(R.id.auth_photo);
        progress = findViewById(R.id.auth_progress);
        confirmButton = findViewById(R.id.auth_confirm);
        secondButton = findViewById(R.id.auth_second);
        // Turns the configured mask into the form UnderscoreDigitSlotsParser reads, with each
        // placeholder replaced by AuthConstants.MASK_SLOT.
        String mask = AppConfig.getInstance().getPhoneMask()
                .replace(AuthConstants.MASK_PLACEHOLDER, AuthConstants.MASK_SLOT);
        new RouteController(MaskFactory.create(new UnderscoreDigitSlotsParser().parse(mask))).attachTo(phone);
        phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Publishes the full text after each change, so subscribers see the field exactly
                // as it now reads.
                phoneInput.onNext(s.toString());
            }
        });
        confirmButton.setOnClickListener(v -> {
            if (confirmAction != null) confirmAction.invoke(stepInput());
        });
        secondButton.setOnClickListener(v -> {
            if (secondAction != null) secondAction.invoke();
        });
        // Applies the phone step's visibility and label at once; until setDisplayState runs the
        // widgets keep the layout's state.
        setDisplayState(DisplayState.INPUT_PHONE);
    }

    /** What the current step's main button hands on: the phone, the code or the e-mail. */
    private String stepInput() {
        // The phone is handed on as typed, the code and e-mail trimmed; every state past
        // CHECK_CODE reads the e-mail, so CHECK_MAIL and MAIL_CONFIRMED hand on the e-mail too.
        switch (displayState) {
            case INPUT_PHONE:
                return phone.getText().toString();
            case CHECK_CODE:
                return code.getText().toString().trim();
            default:
                return email.getText().toString().trim();
        }
    }

    private static int visibleIf(boolean visible) {
        return visible ? View.VISIBLE : View.GONE;
    }

    @Override
    public DisplayState getDisplayState() {
        return displayState;
    }

    @Override
    public void setDisplayState(DisplayState state) {
        displayState = state;
        // Each field shows only in its own step; e.g. CHECK_MAIL shows the e-mail but disabled,
        // and MAIL_CONFIRMED hides every input and the second button.
        phone.setVisibility(visibleIf(state == DisplayState.INPUT_PHONE));
        code.setVisibility(visibleIf(state == DisplayState.CHECK_CODE));
        timer.setVisibility(visibleIf(state == DisplayState.CHECK_CODE));
        secondButton.setVisibility(visibleIf(state == DisplayState.CHECK_CODE));
        photo.setVisibility(visibleIf(state == DisplayState.INPUT_INFO));
        email.setVisibility(visibleIf(state == DisplayState.INPUT_INFO || state == DisplayState.CHECK_MAIL));
        email.setEnabled(state == DisplayState.INPUT_INFO);
        // INPUT_PHONE asks for a code, CHECK_CODE signs in, and every later step continues.
        int button = state == DisplayState.INPUT_PHONE ? R.string.auth_get_code
                : state == DisplayState.CHECK_CODE ? R.string.auth_sign_in : R.string.auth_continue;
        confirmButton.setText(button);
    }

    /** The phone step: the main button hands the masked phone to callback. */
    @Override
    public void checkPhone(String phoneNumber, boolean keepText, Function1<? super String, Unit> callback) {
        confirmAction = callback;
        // With keepText true the field keeps what the user typed and phoneNumber is not written
        // into it.
        if (!keepText) phone.setText(phoneNumber);
        setDisplayState(DisplayState.INPUT_PHONE);
    }

    /** The code step for the phone; the main button hands the entered code to callback. */
    @Override
    public void checkCodeValid(String phoneNumber, boolean keepCode, Function1<? super String, Unit> callback) {
        // keepCode passes the code now typed as the prefilled code, so it survives the reset;
        // requiredLength 0 puts no limit on its length.
        requestAuthCode(phoneNumber, 0, getContext().getString(R.string.auth_code_sent, phoneNumber), callback,
                keepCode ? code.getText().toString() : null);
        // Without keepCode the field is emptied after requestAuthCode, which has already set the
        // message to auth_code_sent with the phone.
        if (!keepCode) code.setText("");
    }

    /** The code step expecting a code of requiredLength digits (0: any), with the hint shown. */
    @Override
    public void requestAuthCode(String phoneNumber, int requiredLength, String smsHint,
                                Function1<? super String, Unit> callback, String prefilledCode) {
        confirmAction = callback;
        // The filter is set before the prefilled text, so setText already trims it: with
        // requiredLength 4 a prefilled "12345" shows as "1234"; 0 removes any earlier limit.
        code.setFilters(requiredLength > 0 ? new InputFilter[]{new InputFilter.LengthFilter(requiredLength)} : new InputFilter[0]);
        code.setText(prefilledCode);
        message.setText(smsHint);
        setDisplayState(DisplayState.CHECK_CODE);
    }

    /** The code came in (the SMS): it is entered and handed on. */
    @Override
    public void validateField(String verificationCode, boolean fillOnly, Function1<? super String, Unit> callback) {
        setConfirmationCode(verificationCode);
        // The callback given here is called directly, not confirmAction; with fillOnly the code is
        // only entered and waits for the main button.
        if (!fillOnly) callback.invoke(verificationCode);
    }

    @Override
    public void setCodeCallback(String phoneNumber, int codeLength, String url, Function1<? super String, Unit> callback) {
        // url is shown as the step's message, in the place of the SMS hint.
        requestAuthCode(phoneNumber, codeLength, url, callback, null);
    }

    /** The profile step: the main button hands the e-mail to callback. */
    @Override
    public void checkEmail(String address, boolean keepText, Function1<? super String, Unit> callback) {
        confirmAction = callback;
        if (!keepText) email.setText(address);
        setDisplayState(DisplayState.INPUT_INFO);
    }

    @Override
    public void setResultListener(Function1<? super Boolean, Unit> callback) {
        // Replaces the step's action: the main button now reports only whether stepInput is
        // non-empty, e.g. a code of spaces trims to "" and gives false.
        confirmAction = text -> callback.invoke(!text.isEmpty());
    }

    /** The photo shows drawable; a tap on it calls callback with the photo's description. */
    @Override
    public void setPhotoPicker(Function1<? super String, Unit> callback, Drawable drawable) {
        // A null drawable keeps the current image.
        if (drawable != null) photo.setImageDrawable(drawable);
        // The description is read on each tap; without one, String.valueOf hands on "null".
        photo.setOnClickListener(v -> callback.invoke(String.valueOf(photo.getContentDescription())));
    }

    @Override
    public void setProfileDrawable(Drawable drawable, boolean animated, Function0<Unit> callback) {
        photo.setImageDrawable(drawable);
        // callback runs right after the image is set, and may be null.
        if (callback != null) callback.invoke();
    }

    @Override
    public Bitmap getProfileImage() {
        Drawable drawable = photo.getDrawable();
        // Only a bitmap drawable gives a bitmap; any other drawable, or none, gives null.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    @Override
    public void uploadProfileImage(Bitmap bitmap, Function0<Unit> callback) {
        // A null bitmap clears the photo, and callback still runs.
        setProfileDrawable(bitmap == null ? null : new BitmapDrawable(getResources(), bitmap), false, callback);
    }

    /** The second button (a new code) runs callback. */
    @Override
    public void requestCodeResend(int codeLength, boolean enabled, Function0<Unit> callback) {
        // Every resend, e-mail-code and city method below ends here, so whichever ran last owns
        // the second button and sets whether it can be tapped.
        secondAction = callback;
        secondButton.setEnabled(enabled);
    }

    @Override
    public void requestEmailCode(String address, boolean enabled, Function0<Unit> callback) {
        requestCodeResend(0, enabled, callback);
    }

    @Override
    public void requestPhoneCode(int index, boolean enabled, Function0<Unit> callback) {
        requestCodeResend(index, enabled, callback);
    }

    @Override
    public void requestCityCode(int codeLength, boolean enabled, Function0<Unit> callback) {
        requestCodeResend(codeLength, enabled, callback);
    }

    @Override
    public void resetCityByIndex(int index, Function0<Unit> callback) {
        requestCodeResend(index, true, callback);
    }

    @Override
    public void setCityResetBlock(String hint, boolean enabled, Function0<Unit> callback) {
        // The hint goes to the message line, replacing any code text shown there.
        showHint(hint);
        requestCodeResend(0, enabled, callback);
    }

    @Override
    public void setTimeToNextRequest(String time) {
        timer.setText(time);
    }

    @Override
    public void setNextRequestProgressState(boolean waiting) {
        // While waiting for the next allowed request the second button is disabled.
        secondButton.setEnabled(!waiting);
    }

    @Override
    public void setConfirmationCode(String verificationCode) {
        code.setText(verificationCode);
    }

    @Override
    public Observable<String> getPhoneInput() {
        return phoneInput;
    }

    @Override
    public void setTopBarTitle(String title) {
        if (topBarView != null) topBarView.setTitle(title);
    }

    @Override
    public void setupTopBarState(TopBarView topBar, int backVisibility, boolean actionVisible, ActionCallback callback) {
        // Kept so that setTopBarTitle and setBackEnabled can change the bar later.
        topBarView = topBar;
        topBar.setTitle(getContext().getString(R.string.auth_title));
        // The back button shows only for View.VISIBLE; INVISIBLE and GONE both hide it.
        topBar.setButtonsVisibility(backVisibility == View.VISIBLE, actionVisible);
        topBar.setClickListener(v -> callback.call());
    }

    @Override
    public void setBackEnabled(boolean enabled) {
        // Also hides the action button, whatever setupTopBarState chose.
        if (topBarView != null) topBarView.setButtonsVisibility(enabled, false);
    }

    @Override
    public void setButtonsEnabled(boolean secondEnabled, boolean confirmEnabled) {
        secondButton.setEnabled(secondEnabled);
        confirmButton.setEnabled(confirmEnabled);
    }

    @Override
    public void setMailConfirmedButtonState(boolean enabled) {
        confirmButton.setEnabled(enabled);
    }

    @Override
    public void setUpdateProfileButtonState(boolean enabled) {
        confirmButton.setEnabled(enabled);
    }

    @Override
    public void setCodeInputButtonsState(boolean enabled) {
        setButtonsEnabled(enabled, enabled);
    }

    @Override
    public void showLoading() {
        setCommonLoadProgress(true, ProgressBarMode.CENTER);
    }

    @Override
    public void hideAllProgress() {
        setCommonLoadProgress(false, ProgressBarMode.NONE);
    }

    @Override
    public void setStartAuthProgressState(boolean loading) {
        setCommonLoadProgress(loading, ProgressBarMode.CENTER);
    }

    @Override
    public void setProfileUpdateProgressState(boolean loading) {
        setCommonLoadProgress(loading, ProgressBarMode.CENTER);
    }

    /** While loading the progress shows (NONE: hidden) and the main button waits. */
    @Override
    public void setCommonLoadProgress(boolean loading, ProgressBarMode mode) {
        // Progress shows only when loading with CENTER; e.g. loading with NONE keeps it hidden yet
        // still disables the main button, and loading false enables the button again whatever a
        // state method set before.
        progress.setVisibility(visibleIf(loading && mode != ProgressBarMode.NONE));
        confirmButton.setEnabled(!loading);
    }

    @Override
    public void setCodeSendMessage(String text) {
        message.setText(text);
    }

    @Override
    public void showHint(String hint) {
        message.setText(hint);
    }

    @Override
    public void showMessage(String text) {
        message.setText(text);
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showKeyboard() {
        // Focuses the current step's field; every step after CHECK_CODE uses the e-mail field.
        View field = displayState == DisplayState.INPUT_PHONE ? phone : displayState == DisplayState.CHECK_CODE ? code : email;
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a hint, so the system may decline.
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void showCodeInput() {
        setDisplayState(DisplayState.CHECK_CODE);
    }

    @Override
    public void showLoginScreen() {
        setDisplayState(DisplayState.INPUT_PHONE);
    }

    @Override
    public void clearFields() {
        // Clears the texts only; the step, the actions and the photo stay, and clearing the phone
        // also publishes "" through phoneInput.
        phone.setText("");
        code.setText("");
        email.setText("");
        message.setText("");
    }
}
