/*
 * Shows the orders history as a list of OrdersHistoryAddressView rows. setItems only stores the
 * list. onBindViewHolder hands the item at each position to its holder, which loads it into the
 * view in the LIST display type and redraws it.
 */
package app.orders.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import base.BaseAdapter
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import ru.zenrenix.taxophone.view.view.OrdersHistoryAddressView

class OrdersHistoryAdapter : BaseAdapter<OrdersHistoryAdapter.OrdersHistoryViewHolder>() {

    private var items: List<OrdersHistoryItem>? = null

    fun setItems(items: List<OrdersHistoryItem>?) {
        this.items = items
    }

    override fun getItemCount() = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrdersHistoryViewHolder {
        // The row is built in code rather than inflated, so these layout params are what make it
        // span the list's width and wrap its own height.
        val ordersHistoryAddressView: FrameLayout = OrdersHistoryAddressView(parent.context)
        ordersHistoryAddressView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        return OrdersHistoryViewHolder(ordersHistoryAddressView)
    }

    override fun onBindViewHolder(holder: OrdersHistoryViewHolder, position: Int) {
        // When items is null, getItemCount is 0, so no row is bound and the !! is not reached. The
        // range check skips positions outside the list.
        if (position >= 0 && position < items!!.size) {
            val item = items!![position]
            holder.bind(item, position)
        }
    }

    inner class OrdersHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast holds because onCreateViewHolder always builds holders around an
         * OrdersHistoryAddressView.
         */
        private val addressView = itemView as OrdersHistoryAddressView

        fun bind(item: OrdersHistoryItem?, position: Int) {
            if (item != null) {
                addressView.setOrdersHistoryItem(item)
                addressView.setDisplayType(OrdersHistoryAddressView.DisplayType.LIST)
                addressView.updateView()
                bindItemClick(addressView, position)
            }
        }
    }
}
