package dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * The base of the app's dialogs: shown and found again by tag, and told when it closes.
 */
public class AddressItem extends DialogFragment {
    private Runnable onClosed;

    /** Closes the dialog shown under a tag, if there is one. */
    public static void dismissByTag(FragmentManager manager, String tag) {
        Fragment fragment = manager.findFragmentByTag(tag);
        if (fragment instanceof DialogFragment) ((DialogFragment) fragment).dismissAllowingStateLoss();
    }

    public void display(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    /** Shows the dialog unless the screen it belongs to is already closing. */
    public void showDialog(FragmentManager manager, String tag, Activity activity) {
        if (activity.isFinishing() || manager.isStateSaved()) return;
        show(manager, tag);
    }

    /** Runs once the dialog has closed. */
    public void setOnClosed(Runnable onClosed) {
        this.onClosed = onClosed;
    }

    public boolean isShowing() {
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void dismiss() {
        // A dialog that was made but never shown has nothing to close.
        if (getFragmentManager() != null) super.dismiss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onClosed != null) onClosed.run();
    }
}
