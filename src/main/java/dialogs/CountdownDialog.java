/*
 * Shows the seconds left before an action runs. The dialog starts with a placeholder message, and
 * the screen's timer calls updateSeconds each time the count changes.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/** Shows the seconds left before an action runs; the screen's timer updates it. */
public class CountdownDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.countdown_dialog_title)
                .setMessage(" ")
                .create();
    }

    public void updateSeconds(int seconds) {
        AlertDialog dialog = (AlertDialog) getDialog();
        // Before the dialog exists, or with a negative count, nothing changes. For 5 the plural
        // form for 5 is chosen and 5 is put into it.
        if (dialog != null && seconds >= 0)
            dialog.setMessage(getResources().getQuantityString(R.plurals.countdown_dialog_seconds, seconds, seconds));
    }
}
