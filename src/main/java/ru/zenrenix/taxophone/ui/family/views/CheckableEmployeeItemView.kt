/*
 * Shows an employee's name and unformatted phone next to a radio icon that reflects checked.
 * Callers set employee and checked, then call bind to refresh the row.
 */
package ru.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.utils.BitmapUtils
import ru.zenrenix.taxophone.view.view.base.BaseView

class CheckableEmployeeItemView(context: Context) : BaseView(context) {

    @BindView(R.id.familyOptionCheck) lateinit var familyOptionCheck: ImageView
    @BindView(R.id.familyMemberName) lateinit var familyMemberName: TextView
    @BindView(R.id.familyMemberPhone) lateinit var familyMemberPhone: TextView

    init {
        initView()
    }

    /**
     * Read only by bind, so a change shows after the next bind.
     */
    var checked = false
    var employee: ClientInfo.Employee? = null

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.checkable_employee_item_view, this, true)
        ButterKnife.bind(this)
    }

    public override fun bind() {
        // With no employee set, bind leaves the row as it was.
        employee?.let {
            familyMemberName.text = it.name
            familyMemberPhone.text = it.phone
            familyOptionCheck.setImageDrawable(
                    if (checked) BitmapUtils.getActiveDrawable(R.drawable.icon_radio_button_active)
                    else BitmapUtils.getTintedDrawable(R.drawable.icon_radio_button_inactive_empty,
                            R.color.auth_view_toolbar_action_color)
            )
        }
    }

    /**
     * Reads back the shown text, so it is empty before the first bind with an employee and
     * otherwise holds the bound phone with surrounding spaces trimmed.
     */
    fun getPhone(): String = familyMemberPhone.text.toString().trim()
}
