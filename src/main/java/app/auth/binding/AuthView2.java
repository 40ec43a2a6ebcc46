/*
 * View contract for the auth flow: it shows progress, toasts, hints and messages, switches display
 * states, enables or disables buttons, and collects phone, code and email input. Many requests
 * take a Kotlin Function0 or Function1 callback, and getPhoneInput exposes phone input as an
 * RxJava Observable of strings. The nested AuthViewDefaults fills in omitted arguments from a
 * bitmask before delegating to the real interface method.
 */
package app.auth.binding;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import base.ActionCallback;

import kotlin.Unit;

import io.reactivex.Observable;

import ru.zenrenix.taxophone.ui.auth.AuthView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthView2 {

    void checkCodeValid(String phone_number, boolean break_countdown, Function1<? super String, Unit> callback) ;

    void setCodeCallback(String phone_number, int code, String url, Function1<? super String, Unit> callback);

    void hideAllProgress();

    void setResultListener(Function1<? super Boolean, Unit> callback);

    void setStartAuthProgressState(boolean flag);

    void setConfirmationCode(String verification_code);

    void setTopBarTitle(String title);

    void showLoading();

    void setPhotoPicker(Function1<? super String, Unit> callback, Drawable drawable);

    AuthView.DisplayState getDisplayState();

    void setCodeSendMessage(String message);

    void setupTopBarState(TopBarView top_bar_view, int back_visibility, boolean is_vertical, ActionCallback callback);

    void setProfileDrawable(Drawable drawable, boolean interval_animated, Function0<Unit> callback);

    void setBackEnabled(boolean resend_enabled);

    void setButtonsEnabled(boolean resend_enabled, boolean ability_confirm);

    void showKeyboard();

    void showLoginScreen();

    void setCityResetBlock(String sms_hint, boolean interval_animated, Function0<Unit> callback);

    void showToast(String message);

    void clearFields();

    void setMailConfirmedButtonState(boolean state);

    void setProfileUpdateProgressState(boolean state);

    void setDisplayState(AuthView.DisplayState displayState);

    void requestEmailCode(String phone_number, boolean min_digits, Function0<Unit> callback);

    void requestCodeResend(int sms_length, boolean min_digits, Function0<Unit> callback);

    Bitmap getProfileImage();

    void resetCityByIndex(int index, Function0<Unit> callback);

    void showCodeInput();

    void refreshState();

    void setUpdateProfileButtonState(boolean state);

    void uploadProfileImage(Bitmap bitmap, Function0<Unit> unitCallback);

    void requestPhoneCode(int index, boolean ignore_invalid, Function0<Unit> callback);

    void requestAuthCode(String phone_number, int required_length, String sms_hint, Function1<? super String, Unit> callback, String param2);

    void setCommonLoadProgress(boolean state, AuthView.ProgressBarMode mode);

    void setNextRequestProgressState(boolean state);

    void setCodeInputButtonsState(boolean state);

    void validateField(String verification_code, boolean fill_from_count, Function1<? super String, Unit> callback);

    void setTimeToNextRequest(String full_time);

    Observable<String> getPhoneInput();

    void requestCityCode(int code, boolean interval_animated, Function0<Unit> callback);

    void checkPhone(String signature, boolean is_last_request, Function1<? super String, Unit> callback);

    void showHint(String hint);

    void showMessage(String message);

    void checkEmail(String email, boolean interval_animated, Function1<? super String, Unit> callback);

    /**
     * Static helpers that supply default argument values. Each takes the receiver, the explicit
     * arguments, a bitmask n that names which arguments to replace, and a marker o that must be
     * null.
     */
    final class AuthViewDefaults {
        public static void setCityResetBlockDefault(AuthView2 param, String exclude_city, boolean interval_animated, Function0 unitCallback, int n, Object o) {
            // A non-null marker stands for a super call, which the message says is not supported,
            // so the helper throws UnsupportedOperationException instead of delegating.
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCityResetBlock");
            } else {
                // Bit 1 selects the first argument, bit 2 the second and bit 4 the third. For
                // example, n = 5 sets exclude_city and unitCallback to null but keeps
                // interval_animated as passed.
                if ((n & 1) != 0) {
                    exclude_city = null;
                }

                if ((n & 2) != 0) {
                    interval_animated = false;
                }

                if ((n & 4) != 0) {
                    unitCallback = null;
                }

                // Delegates with the resolved values, so a null city or a null callback can reach
                // the implementation.
                param.setCityResetBlock(exclude_city, interval_animated, unitCallback);
            }
        }

        public static void setCommonLoadProgressDefault(AuthView2 param, boolean state, AuthView.ProgressBarMode current_center, int n, Object o) {
            if (o != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: setCommonLoadProgress");
            } else {
                // Only bit 2 is tested, because state has no default. With n = 2 any passed mode
                // is replaced by ProgressBarMode.NONE; with n = 0 the caller's mode is kept.
                if ((n & 2) != 0) {
                    current_center = AuthView.ProgressBarMode.NONE;
                }

                param.setCommonLoadProgress(state, current_center);
            }
        }
    }
}
