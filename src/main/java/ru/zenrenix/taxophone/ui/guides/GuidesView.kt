/*
 * Shows the guides as a swipeable pager with dot indicators and a dismiss label. The layout is
 * inflated into this view and bound at construction. The presenter then fills it through the
 * GuidesMvpView calls: setupPager supplies the pages, setDismissButton supplies the label's
 * action, and setScrollHandler supplies a callback for reaching the last page.
 */
package ru.zenrenix.taxophone.ui.guides

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import butterknife.BindView
import butterknife.ButterKnife
import com.google.android.material.tabs.TabLayout
import guides.GuidesMvpView
import guidespager.GuidesPagerAdapter
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.view.view.base.BaseView

class GuidesView(context: Context) : BaseView(context), GuidesMvpView {
    @BindView(R.id.guides_pager) lateinit var guidesPager: ViewPager
    @BindView(R.id.guides_dots) lateinit var guidesDots: TabLayout
    @BindView(R.id.dismiss_view) lateinit var dismissView: TextView

    init {
        initViews()
    }

    private fun initViews() {
        // attachToRoot is true, so the inflated children go straight into this view before
        // ButterKnife looks them up.
        LayoutInflater.from(context)
            .inflate(R.layout.layout_guides_view, this, true)

        ButterKnife.bind(this)
        setScrollableView(guidesPager)
    }

    override fun onViewReady() {}

    override fun setupPager(loader: GuidesMvpView.PageLoader, fragmentManager: FragmentManager, pagesCount: Int) {
        // The dots are linked before the adapter is assigned; TabLayout follows the pager's
        // adapter change and then builds one dot per page.
        guidesDots.setupWithViewPager(guidesPager, true)
        guidesPager.adapter = GuidesPagerAdapter(loader, fragmentManager, pagesCount)
    }

    override fun setDismissButton(clickHandler: () -> Unit) {
        dismissView.setText(R.string.email_informing_available_dialog_negative)
        dismissView.setOnClickListener { invokeClickHandler(clickHandler, it) }
    }

    override fun setScrollHandler(scrollHandler: () -> Unit) {
        guidesPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                val adapter = guidesPager.adapter
                // Fires only on reaching the last index, for example position 3 with 4 pages, and
                // again each time that page is reselected. It never fires when there is no adapter
                // or when there are zero pages.
                if (adapter != null && position == adapter.count - 1) {
                    scrollHandler.invoke()
                }
            }
        })
    }

    private fun invokeClickHandler(clickHandler: () -> Unit, view: View) {
        clickHandler.invoke()
    }
}
