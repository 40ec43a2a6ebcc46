/*
 * Inflates the profile layout with a read-only phone text and an editable email field. The
 * presenter styles the top bar through setupTopBar, wires saving with bind and fills the fields
 * with showUserInfo; pressing save hands the trimmed email to onSave.
 */
package ru.zenrenix.taxophone.ui.user_info

import android.content.Context
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import base.ActionCallback
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.base.BaseView
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView
import topbar.BackgroundType
import userinfo.UserInfoViewContract

/** The profile that UserInfoActivity shows and its presenter fills. */
class UserInfoView(context: Context) : BaseView(context), UserInfoViewContract {

    private val phone: TextView
    private val email: EditText
    private val saveButton: Button

    init {
        LayoutInflater.from(context).inflate(R.layout.layout_user_info_view, this, true)
        phone = findViewById(R.id.user_info_phone)
        email = findViewById(R.id.user_info_email)
        saveButton = findViewById(R.id.user_info_save)
    }

    /**
     * The back click runs callback only if it is non-null, and the tinted options icon calls
     * onMenu. refresh is called last, after every setting has been made.
     */
    override fun setupTopBar(topBarView: TopBarView, callback: ActionCallback?, onMenu: () -> Unit) {
        topBarView.setShouldShowTitle(true)
        topBarView.setButtonsVisibility(true, true)
        topBarView.resetButtons()
        topBarView.setBackgroundType(BackgroundType.WHITE)
        topBarView.setBackBackgroundType(BackgroundType.WHITE)
        topBarView.setClickListener { callback?.call() }
        topBarView.setActionIcon(BitmapUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.secondary_text_color), null)
        topBarView.getActionImageView().setOnClickListener { onMenu() }
        topBarView.setTitle(context.getString(R.string.user_info_title))
        topBarView.refresh()
    }

    override fun bind(onSave: (String) -> Unit) {
        saveButton.setOnClickListener { onSave(email.text.toString().trim()) }
    }

    override fun showUserInfo(phone: String?, email: String?) {
        this.phone.text = phone
        // Replaces whatever the user has typed into the email field.
        this.email.setText(email)
    }
}
