package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ru.zenrenix.taxophone.R;

/**
 * Asks the client to accept the terms of binding a card before the card gate's authorisation page
 * opens. Accepting goes on to the authorisation path; declining tells the listener and leaves the
 * card unbound.
 */
public class CardAgreementDialog extends DialogFragment {

    /** Told of the choice by a payment list that adds cards. */
    public interface ConfirmDialogListener {
        /** A message (a string resource) for the client about the agreement. */
        void onAgreementChanged(int agreement);

        void onAgreementRejected();

        void onAuthorizationRequested(String authorizationPath);
    }

    private String authorizationPath;
    private ConfirmDialogListener confirmListener;

    /** Where the card is authorised once the terms are accepted; null when the gate gives none. */
    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setListener(ConfirmDialogListener listener) {
        this.confirmListener = listener;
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
        if (confirmListener != null) {
            confirmListener.onAuthorizationRequested(authorizationPath);
        }
    }

    private void onDeclined() {
        if (confirmListener != null) {
            confirmListener.onAgreementChanged(R.string.card_agreement_declined);
            confirmListener.onAgreementRejected();
        }
    }
}
