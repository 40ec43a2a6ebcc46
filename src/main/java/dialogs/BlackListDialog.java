/*
 * Tells a blocked client so and offers two buttons. Each button closes the dialog, as alert
 * buttons do, and then tells the listener, if one is set, which choice was made.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/** Tells a blocked client so; the client may contact support or close the screen. */
public class BlackListDialog extends DialogFragment {

    public interface Listener {
        void onContactSupport();

        void onClose();
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.black_list_dialog_title)
                .setMessage(R.string.black_list_dialog_msg)
                .setPositiveButton(R.string.dialog_contact_support_btn, (d, w) -> {
                    // With no listener set, either button only closes the dialog.
                    if (listener != null) listener.onContactSupport();
                })
                .setNegativeButton(R.string.dialog_close_btn, (d, w) -> {
                    if (listener != null) listener.onClose();
                })
                .create();
    }
}
