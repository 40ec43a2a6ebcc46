/*
 * Presenter contract for the auth screen, tied to an AuthView2 through BasePresenter. It declares
 * photo loading and clearing, progress and loading state, keyboard, dialog and top bar control,
 * error display, and a callback that reports confirm, select and cancel events.
 */
package app.auth.binding;

import android.graphics.Bitmap;
import android.net.Uri;

import base.ActionCallback;
import mvp.BasePresenter;

import analytics.AddressSource;

import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

public interface AuthScreen extends BasePresenter<AuthView2> {
    public interface AuthScreenCallback {
        /**
         * Cancel is optional for implementers; the default body does nothing.
         */
        default void onCancel() {
        }
        void onConfirm();
        void onSelect(int index);
    }

    void clearPhoto();
    void dismissScreen();
    void finishScreen();
    AddressSource getScreenTracker();
    Uri getPhotoUri();
    void hideKeyboard();
    void hideProgress();
    boolean isLoading();
    boolean isPhotoLoaded();
    boolean isPhotoSet();
    void loadPhoto(Uri uri);
    void resetPhoto();
    void setCallback(AuthScreenCallback callback);
    void setLoading(boolean loading);
    void setProfileImage(Bitmap bitmap);
    void setupTopBar(TopBarView topBarView, ActionCallback callback);
    void setVisible(boolean visible);
    void showCodeHint();
    void showDialog(androidx.appcompat.app.AppCompatActivity host);
    void showError(String message);
    void showPhoto(Uri uri);
    void showProgress();
}
