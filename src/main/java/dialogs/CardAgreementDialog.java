package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks the client to accept the terms of binding a card before the bank's authorisation page (the
 * card gate's authorization path) opens. Accepting hands the path on; declining tells why the card
 * is not added and gives the flow up.
 */
public class CardAgreementDialog extends DialogFragment {

    public interface ConfirmDialogListener {
        /** A message (string resource) for the client about the agreement. */
        void onAgreementChanged(int agreement);

        void onAgreementRejected();

        void onAuthorizationRequested(String authorizationPath);
    }

    private String authorizationPath;
    private ConfirmDialogListener listener;

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.card_agreement_title)
                .setMessage(R.string.card_agreement_message)
                .setPositiveButton(R.string.card_agreement_accept, (d, w) -> onAccepted())
                .setNegativeButton(R.string.card_agreement_decline, (d, w) -> onDeclined())
                .create();
    }

    private void onAccepted() {
        if (listener != null) listener.onAuthorizationRequested(authorizationPath);
    }

    private void onDeclined() {
        if (listener != null) {
            listener.onAgreementChanged(R.string.card_agreement_declined);
            listener.onAgreementRejected();
        }
    }
}
