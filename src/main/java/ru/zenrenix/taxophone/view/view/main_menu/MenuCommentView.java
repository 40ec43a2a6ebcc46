/*
 * Holds the text field for the order's comment. onViewReady fills the field from OrderManager. The
 * done button hides the keyboard and tells the listener, which can read the trimmed text through
 * getOrderComment. Back puts the stored comment back into the field.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.EditText;

import ordering.OrderManager;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.base.BaseView;

/** The comment for the driver: typed here, taken into the order when done. */
public class MenuCommentView extends BaseView {

    public interface CommentListener {
        void onCrewSelectionDone();
    }

    private CommentListener listener;
    private final EditText commentInput;

    public MenuCommentView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_menu_comment_view, this, true);
        commentInput = findViewById(R.id.menu_comment_input);
        findViewById(R.id.menu_comment_done).setOnClickListener(v -> {
            hideKeyboard(commentInput);
            // The listener is optional; without one the done button only hides the keyboard.
            if (listener != null) listener.onCrewSelectionDone();
        });
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    public String getOrderComment() {
        // The text is trimmed, so a comment of only spaces comes back as an empty string.
        return commentInput.getText().toString().trim();
    }

    @Override
    protected void onViewReady() {
        commentInput.setText(OrderManager.getInstance().getComment());
    }

    /** Back drops what was typed since the comment was last taken. */
    public boolean onBackPressed() {
        String comment = OrderManager.getInstance().getComment();
        commentInput.setText(comment);
        hideKeyboard(commentInput);
        // Returning false leaves the back press unconsumed, so the caller can handle it further.
        return false;
    }
}
