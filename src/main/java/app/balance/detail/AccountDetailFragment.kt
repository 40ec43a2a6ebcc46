/*
 * Shows one account as a detail page. The account travels in the fragment's arguments, and
 * onCreateView inflates the page. onViewCreated then finds the single AccountItemView and calls
 * bindAccount, which reads the account back and sets the label, description, icon and balance text
 * on that view. The balance format comes from the PaymentManager singleton.
 */
package app.balance.detail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.payment.PaymentManager
import fragments.BaseFragment
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import ru.zenrenix.taxophone.ui.balance_detail.views.AccountItemView
import ru.zenrenix.taxophone.utils.BitmapUtils

class AccountDetailFragment : BaseFragment() {
    companion object {
        private const val ACCOUNT = "account"

        /**
         * Use this factory: the account goes in the arguments, which the system hands on again to
         * the fragment it recreates (a rotation, a restored process).
         */
        fun newInstance(account: AccountModel) = AccountDetailFragment().apply {
            arguments = Bundle().apply { putSerializable(ACCOUNT, account) }
        }
    }

    /**
     * Set in onViewCreated and read by bindAccount, so calling bindAccount any earlier throws for
     * an uninitialized lateinit property.
     */
    private lateinit var itemView: AccountItemView

    /**
     * Read back from the arguments on every access. requireArguments throws when the fragment was
     * built without arguments, so instances must come from newInstance.
     */
    private val account get() = requireArguments().getSerializable(ACCOUNT) as AccountModel

    /**
     * This when and the icon when in bindAccount are both expressions with no else branch, so
     * adding an AccountModel.Type fails to compile until each has a branch for it.
     */
    private fun typeLabel(type: AccountModel.Type) = when (type) {
        AccountModel.Type.PERSONAL -> requireContext().getString(R.string.activity_balance_item_client_type_individual)
        AccountModel.Type.BUSINESS -> requireContext().getString(R.string.activity_balance_item_client_type_entity)
        AccountModel.Type.BONUS -> requireContext().getString(R.string.balance_detail_bonus_item)
        AccountModel.Type.FAMILY -> requireContext().getString(R.string.nav_item_favorites_family_msg)
    }

    private fun bindAccount() = with(itemView) {
        titleTextView.text = typeLabel(account.type)
        subtitleTextView.text = account.description
        iconImageView.setImageDrawable(
            when (account.type) {
                AccountModel.Type.PERSONAL -> R.drawable.ic_acc_personal
                AccountModel.Type.BUSINESS -> R.drawable.ic_acc_business
                AccountModel.Type.BONUS -> R.drawable.ic_bonus
                AccountModel.Type.FAMILY -> R.drawable.ic_acc_family
            }.let { BitmapUtils.getDrawable(it) }
        )
        PaymentManager.getInstance().run {
            // floatFormat is resolved on PaymentManager through run (so is its own account: the
            // fragment's is named). A hidden balance sets the text to null, which clears any shown value.
            val shown = this@AccountDetailFragment.account
            valueTextView.text = String.format(floatFormat, shown.balance).takeIf { shown.isBalanceVisible }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.layout_balance_detail_pager_fragment, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before bindAccount, which dereferences itemView.
        itemView = view.findViewById(R.id.item)

        bindAccount()
    }
}
