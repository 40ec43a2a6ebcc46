package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import app.crew.Crew;
import ordering.OrderManager;
import ru.zenrenix.taxophone.R;

/** A car tapped on the map: its car and driver, and ordering the ride with this very car. */
public class SelectCrewDialog extends AddressItem {

    public interface Listener {
        void onCreateOrderClick();
    }

    private static final String CREW = "crew";

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** The crew goes in the arguments, which the system hands on to the dialog it rebuilds. */
    public void setCrew(Crew crew) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(CREW, crew);
        setArguments(arguments);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {   // rebuilt by the system: the listener is the screen
            listener = (Listener) requireActivity();
        }
        Crew crew = (Crew) requireArguments().getSerializable(CREW);
        String message = getString(R.string.select_crew_dialog_msg, crew.getDriverNameOrDefault(), crew.getRatingText());
        return new AlertDialog.Builder(requireContext())
                .setTitle(crew.getCarLabel())
                .setMessage(message)
                .setPositiveButton(R.string.select_crew_dialog_order_btn, (d, w) -> {
                    OrderManager.getInstance().setOrderCrew(crew);
                    listener.onCreateOrderClick();
                })
                .setNegativeButton(R.string.app_cancel, null)
                .create();
    }
}
