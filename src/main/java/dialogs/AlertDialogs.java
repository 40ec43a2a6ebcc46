/*
 * Builds the app's own alert dialog from a layout rather than from the platform's alert builder.
 * AlertDialogBuilder gathers texts, up to four buttons, a cancel flag and a dismiss callback;
 * build hands the whole builder to a new dialog, which reads it in onCreateView to fill or hide
 * the layout's title, message and button slots. A dialog the system recreates has no builder and
 * closes itself in onCreate. On dismissal the base class's onClosed runs first, then the builder's
 * onDismiss.
 */
package dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import android.content.DialogInterface;

import ru.zenrenix.taxophone.R;

/**
 * The app's alert dialog: a title, a message and up to four buttons. A button closes the dialog and
 * then runs its callback; a null callback only closes it. Made by {@link AlertDialogBuilder}.
 */
public class AlertDialogs extends AddressItem {
    /**
     * Returned alike by the builder's defaultStyle, defaultTag and getDefaultDismissListener.
     */
    private static final String DEFAULT_TAG = "ALERT_DIALOG_TAG";

    /**
     * Set only by AlertDialogBuilder.build; it is not put in the arguments, so it is null in a
     * fragment the system recreates.
     */
    private AlertDialogBuilder builder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No window title, since the layout has its own title view; a theme of 0 keeps the
        // default. DialogFragment only takes the style before its dialog is created, hence
        // onCreate.
        setStyle(STYLE_NO_TITLE, 0);
        // Recreated by the system: the callbacks are gone with the old screen.
        if (builder == null) dismissAllowingStateLoss();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_alert, container, false);
        // Without a builder the dialog is already closing (see onCreate), so the bare layout is
        // enough.
        if (builder == null) return view;
        // Each slot is filled or hidden: texts left empty and buttons never set end up GONE.
        bindText(view.findViewById(R.id.alert_title), builder.title);
        bindText(view.findViewById(R.id.alert_message), builder.message);
        bindButton(view.findViewById(R.id.alert_positive_button), builder.positive);
        bindButton(view.findViewById(R.id.alert_negative_button), builder.negative);
        bindButton(view.findViewById(R.id.alert_neutral_button), builder.neutral);
        bindButton(view.findViewById(R.id.alert_extra_button), builder.extra);
        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after the base class's onClosed, so both callbacks fire on one close.
        if (builder != null && builder.onDismiss != null) builder.onDismiss.run();
    }

    private static void bindText(TextView view, CharSequence text) {
        view.setText(text);
        // Null or empty text hides the view; a dialog with no title shows only its message.
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    private void bindButton(Button view, ButtonParams params) {
        if (params == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setText(params.text);
        // A color of 0 means none was set and the layout's color stays; any other value is a color
        // resource, resolved with the button's context.
        if (params.color != 0) view.setTextColor(ContextCompat.getColor(view.getContext(), params.color));
        view.setOnClickListener(v -> {
            // The dialog itself is closed: a dismiss listener a caller bound to it runs, and the
            // fragment's own closes the fragment.
            requireDialog().dismiss();
            // The callback runs after the dismissal was asked for, so it may show another dialog
            // or close the screen.
            if (params.callback != null) params.callback.run();
        });
    }

    private static final class ButtonParams {
        /**
         * A string resource id, passed to setText as it is.
         */
        final int text;
        final Runnable callback;
        /**
         * A color resource id; 0 leaves the button's default color.
         */
        int color;

        ButtonParams(int text, Runnable callback) {
            this.text = text;
            this.callback = callback;
        }
    }

    /** Closes the dialog shown under a tag, if there is one. */
    public static final class DialogDismisser {
        private DialogDismisser() {
        }

        public static void dismiss(FragmentManager manager, String tag) {
            Fragment fragment = manager.findFragmentByTag(tag);
            // A tag with no fragment, or a fragment that is not a dialog, is ignored;
            // dismissAllowingStateLoss also works after the screen's state is saved.
            if (fragment instanceof DialogFragment) ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
    }

    public static class AlertDialogBuilder {
        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private ButtonParams positive;
        private ButtonParams negative;
        private ButtonParams neutral;
        private ButtonParams extra;
        /**
         * True by default: back or a tap outside then closes the dialog without running any button
         * callback.
         */
        private boolean cancelable = true;
        private Runnable onDismiss;

        public AlertDialogBuilder(Context context) {
            this.context = context;
        }

        /** The tag a dialog is shown under when the caller has none of its own. */
        public static String defaultStyle() {
            return DEFAULT_TAG;
        }

        public static String defaultTag() {
            return DEFAULT_TAG;
        }

        public static String getDefaultDismissListener() {
            return DEFAULT_TAG;
        }

        public AlertDialogBuilder setTitle(int title) {
            // The resource is read into text at once, through the builder's context.
            this.title = context.getString(title);
            return this;
        }

        public AlertDialogBuilder setMessage(int message) {
            this.message = context.getString(message);
            return this;
        }

        public AlertDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public AlertDialogBuilder setMessageRes(int message) {
            // Same as setMessage(int): the resource is read into text at once.
            return setMessage(message);
        }

        public AlertDialogBuilder setPositiveButton(int text, Runnable callback) {
            positive = new ButtonParams(text, callback);
            return this;
        }

        public AlertDialogBuilder setNegativeButton(int text, Runnable callback) {
            negative = new ButtonParams(text, callback);
            return this;
        }

        public AlertDialogBuilder setNeutralButton(int text, Runnable callback) {
            neutral = new ButtonParams(text, callback);
            return this;
        }

        public AlertDialogBuilder setExtraButton(int text, Runnable callback) {
            extra = new ButtonParams(text, callback);
            return this;
        }

        /** Call after setPositiveButton. */
        public AlertDialogBuilder setPositiveButtonColor(int color) {
            // positive is null until setPositiveButton has run. The color lives in that button's
            // params, so a later setPositiveButton replaces them and the color is back to 0.
            positive.color = color;
            return this;
        }

        /** Call after setNeutralButton. */
        public AlertDialogBuilder setNeutralButtonColor(int color) {
            // Same rule as setPositiveButtonColor: neutral must already be set, and a later
            // setNeutralButton drops the color.
            neutral.color = color;
            return this;
        }

        public AlertDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialogBuilder setOnDismissListener(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }

        /** The dialog, not shown yet; the caller shows it under tag. */
        public AlertDialogs build(String tag) {
            AlertDialogs dialog = new AlertDialogs();
            dialog.builder = this;
            // The flag goes to the fragment, which applies it to its dialog.
            dialog.setCancelable(cancelable);
            return dialog;
        }

        public AlertDialogs show(String tag) {
            AlertDialogs dialog = build(tag);
            // context must be a FragmentActivity; the dialog is shown through its support fragment
            // manager.
            dialog.show(((FragmentActivity) context).getSupportFragmentManager(), tag);
            return dialog;
        }
    }
}
