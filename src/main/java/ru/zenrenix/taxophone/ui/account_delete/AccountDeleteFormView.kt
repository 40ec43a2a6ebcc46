/*
 * Shows the account deletion form: an explanation, a field the user types a confirmation into and
 * a delete button. The presenter calls bind to fill the text and register its callbacks, then
 * drives the button with setDeleteEnabled and reports failures through showError, which shows a
 * long snackbar. setupTopBar gives the screen a white bar with a title and a back button.
 */
package ru.zenrenix.taxophone.ui.account_delete

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import base.ActionCallback
import com.google.android.material.snackbar.Snackbar
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BackgroundType
import yi.AccountDeleteView

/** The account deletion form that AccountDeleteActivity shows and its presenter drives. */
class AccountDeleteFormView(context: Context) : BaseView(context), AccountDeleteView {

    private val explanation: TextView
    private val confirmEdit: EditText
    private val deleteButton: Button

    init {
        // Inflating with attachToRoot true adds the layout's views to this view, which the
        // findViewById calls below need.
        LayoutInflater.from(context).inflate(R.layout.layout_account_delete_view, this, true)
        explanation = findViewById(R.id.account_delete_text)
        confirmEdit = findViewById(R.id.account_delete_edit)
        deleteButton = findViewById(R.id.account_delete_button)
    }

    override fun getEditView(): View = confirmEdit

    override fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setButtonsVisibility(true, false)
        topBarView.resetButtons()
        topBarView.setBackgroundType(BackgroundType.WHITE)
        topBarView.setBackBackgroundType(BackgroundType.WHITE)
        // callback may be null; the back tap then does nothing.
        topBarView.setClickListener { callback?.call() }
        topBarView.setTitle(context.getString(R.string.account_delete_title))
        topBarView.refresh()
    }

    override fun bind(explanation: String, onTextChanged: (String) -> Unit, onDelete: () -> Unit) {
        this.explanation.text = explanation
        confirmEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Reports the whole text after every edit, with a null Editable passed on as an empty
            // string.
            override fun afterTextChanged(s: Editable?) = onTextChanged(s?.toString() ?: "")
        })
        // The click takes no input from the view; the presenter works from the text it got through
        // onTextChanged.
        deleteButton.setOnClickListener { onDelete() }
    }

    override fun setDeleteEnabled(enabled: Boolean) {
        deleteButton.isEnabled = enabled
    }

    override fun showError(message: String) {
        Snackbar.make(this, message, Snackbar.LENGTH_LONG).show()
    }
}
