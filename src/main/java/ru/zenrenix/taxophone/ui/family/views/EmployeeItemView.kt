/*
 * Shows an employee's name, a phone formatted through the app's configured mask, and a remove
 * button. Callers set employee, call bind to fill the text, setRemoveVisible to show or hide the
 * button, and setOnRemoveEmployeeListener to pass the employee id to a callback on tap. The click
 * listener is attached only when employee is already set, so employee must be assigned before that
 * call.
 */
package ru.zenrenix.taxophone.ui.family.views

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import butterknife.BindView
import butterknife.ButterKnife
import app.mask.slots.PredefinedMasks
import app.mask.slots.Slot
import routing.MaskFactory
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.auth_provider.internal.AuthConstants
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import ru.zenrenix.taxophone.view.view.base.BaseView
import config.AppConfig

open class EmployeeItemView(context: Context) : BaseView(context) {

    /**
     * Returns null for an empty phone, leaving the field blank. Without a configured mask it falls
     * back to PredefinedMasks.SINGLE_SLOT. Otherwise placeholder characters are turned into slot characters, ignoring
     * case, before parsing.
     */
    private fun formatPhone(phoneValue: String): String? {
        var formatedPhone: String? = null
        if (!TextUtils.isEmpty(phoneValue)) {
            val maskSlots: Array<Slot>
            // The mask is read from config on every call, so a changed mask applies at the next
            // bind.
            val maskValue = AppConfig.getInstance().getPhoneMask()
            if (maskValue == null)
                maskSlots = PredefinedMasks.SINGLE_SLOT
            else
                maskSlots = app.mask.parser.UnderscoreDigitSlotsParser().parse(maskValue.replace(AuthConstants.MASK_PLACEHOLDER.toString(),
                        AuthConstants.MASK_SLOT.toString(), true))
            val maskFactory = MaskFactory.create(maskSlots)

            maskFactory.insertFront(phoneValue)
            // The formatted result is read back from the factory after insertFront.
            formatedPhone = maskFactory.toString()
        }
        return formatedPhone
    }

    @BindView(R.id.familyMemberName) lateinit var familyMemberName: TextView
    @BindView(R.id.familyMemberPhone) lateinit var familyMemberPhone: TextView
    @BindView(R.id.familyMemberRemove) lateinit var familyMemberRemove: TextView

    /**
     * Runs before the employee initializer below, which is harmless because initView touches only
     * views.
     */
    init {
        initView()
    }

    var employee: ClientInfo.Employee? = null

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.employee_item_view, this, true)
        ButterKnife.bind(this)
        // The button label is set once at construction, not on each bind.
        setupRemoveButton()
    }

    private fun setupRemoveButton() {
        familyMemberRemove.setText(R.string.order_history_delete_order)
    }

    override fun bind() {
        employee?.let {
            familyMemberName.text = it.name
            // Only the phone goes through the mask; the name is shown as given.
            familyMemberPhone.text = formatPhone(it.phone)
        }
    }

    fun setRemoveVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button takes no space in the row.
        familyMemberRemove.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnRemoveEmployeeListener(removeListener: (Int) -> Unit) {
        // If employee is null here, no click listener is set, even if employee is assigned later.
        employee?.let {
            familyMemberRemove.setOnClickListener {
                // The id is read from employee at click time, so reassigning employee after
                // registration changes which id is passed.
                removeListener.invoke(employee!!.id)
            }
        }
    }
}
