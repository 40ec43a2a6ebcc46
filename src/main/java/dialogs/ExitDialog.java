/*
 * Tells the client the app must close; the only button, OK, runs the exit action.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/** Tells the client the app has to close; OK runs the exit. */
public class ExitDialog extends DialogFragment {
    public static final String TAG = "EXIT_DIALOG_TAG";

    /**
     * Runs when OK is pressed; the no-argument constructor makes it end the process.
     */
    private final Runnable onExit;

    public ExitDialog() {
        // The system rebuilds a fragment through this constructor, so a rebuilt dialog always uses
        // this default exit with status 0.
        this(() -> Runtime.getRuntime().exit(0));
    }

    public ExitDialog(Runnable onExit) {
        this.onExit = onExit;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.exit_dialog_msg)
                .setPositiveButton(android.R.string.ok, (d, w) -> onExit.run())
                .create();
    }
}
