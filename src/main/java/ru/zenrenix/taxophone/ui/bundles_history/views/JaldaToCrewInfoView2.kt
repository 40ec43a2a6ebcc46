/*
 * Shows a status line above a swipeable pager of orders with a tab indicator, and reports the id
 * of the order whose page the user selects. Construction builds the adapter and page listener
 * once; setOrders stores the list and feeds it to the adapter, and the page listener reads that
 * same stored list to map a position to an order id.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import androidx.transition.AutoTransition
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.tabs.TabLayout
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import ru.zenrenix.taxophone.utils.animation_utils.AnimationTypes
import ru.zenrenix.taxophone.view.adapters.OrdersPagerAdapter
import ru.zenrenix.taxophone.view.view.CustomViewPager
import ru.zenrenix.taxophone.view.view.base.BaseView

class JaldaToCrewInfoView2(context: Context) : BaseView(context) {

    @BindView(R.id.status_text_view)
    lateinit var statusTextView: TextView

    @BindView(R.id.orders_indicator)
    lateinit var ordersIndicator: TabLayout

    @BindView(R.id.orders_pager)
    lateinit var ordersPager: CustomViewPager

    /**
     * Held so the page listener can turn a selected position into an order id; null until
     * setOrders is called.
     */
    private var orders: List<JaldaToOrder>? = null
    private lateinit var pagerAdapter: OrdersPagerAdapter
    /**
     * Created once in setupPager; rebindOrders removes and re-adds this same instance, so it is
     * not registered twice.
     */
    private lateinit var pageChangeListener: ViewPager.OnPageChangeListener

    private var listener: OrderSelectionListener? = null

    init {
        initView()
    }

    fun setListener(listener: OrderSelectionListener?) {
        this.listener = listener
    }

    /**
     * Does nothing until setOrders has stored a list, then refills the adapter and sets it on the
     * pager again so pages and tabs are rebuilt.
     */
    fun rebindOrders() {
        orders?.let {
            pagerAdapter.clear()
            pagerAdapter.setOrders(it)
            // With autoRefresh on, the indicator follows adapter changes, so its tabs refresh when
            // the adapter is set below.
            ordersIndicator.setupWithViewPager(ordersPager, true)
            ordersPager.removeOnPageChangeListener(pageChangeListener)
            ordersPager.setAdapter(pagerAdapter)
            ordersPager.addOnPageChangeListener(pageChangeListener)
            pagerAdapter.notifyDataSetChanged()
        }
    }

    fun setOrdersIndicatorVisible(visible: Boolean) {
        animateContentChange()
        // INVISIBLE keeps the indicator's space, so the surrounding layout does not shift.
        ordersIndicator.post { ordersIndicator.visibility = if (visible) View.VISIBLE else View.INVISIBLE }
    }

    /**
     * A null or empty list hides the pager and any other list shows it; the adapter is notified in
     * both cases.
     */
    fun setOrders(newOrders: List<JaldaToOrder>?) {
        orders = newOrders
        pagerAdapter.setOrders(orders)
        if (orders.isNullOrEmpty()) {
            hideOrders()
        } else {
            AnimationTypes.show(ordersPager)
            ordersPager.requestLayout()
        }
        pagerAdapter.notifyDataSetChanged()
    }

    fun setSingleLine(singleLine: Boolean) {
        if (singleLine) {
            statusTextView.setLines(1)
            statusTextView.maxLines = 1
        } else {
            statusTextView.setLines(2)
            statusTextView.maxLines = 2
        }
        statusTextView.isSingleLine = singleLine
    }

    fun setStatusText(text: String?) {
        animateContentChange()
        statusTextView.text = text
    }

    private fun hideOrders() {
        AnimationTypes.hide(ordersPager)
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_crew_info_view, this, true)
        ButterKnife.bind(this)
        setScrollableView(ordersPager)
        setupPager()
    }

    /**
     * Pauses every fragment the adapter holds, skipping null entries.
     */
    override fun onContentCleared() {
        pagerAdapter.getFragments().forEach { it?.pause() }
    }

    /**
     * Only animates while the view is on screen, and covers the layout changes made right after
     * it, which is why callers run it before changing text or visibility.
     */
    private fun animateContentChange() {
        if (isShown) {
            TransitionManager.beginDelayedTransition(findViewById(R.id.root_view), AutoTransition())
        }
    }

    private fun setupPager() {
        // The adapter is only created when hosted by an AppCompatActivity
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            pagerAdapter = OrdersPagerAdapter(activity.supportFragmentManager)
        }

        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // With no listener the selection is ignored. The bounds check skips positions past
                // the stored list, e.g. page 3 when the list now holds 2 orders.
                listener ?: return
                if (position < orders!!.size) {
                    listener!!.onOrderSelected(orders!![position].id)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {}
        }
    }

    interface OrderSelectionListener {
        fun onOrderSelected(orderId: Long)
    }
}
