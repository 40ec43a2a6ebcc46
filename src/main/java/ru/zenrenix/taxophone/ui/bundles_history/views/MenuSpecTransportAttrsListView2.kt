/*
 * Rebuilds its column from JaldaToProvider's current order bundle on every updateView call, so the
 * rows show the bundle as it stood at the last update and nothing is kept between calls.
 */
package ru.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.widget.LinearLayout
import app.jaldato.view.RequirementAttrView
import ru.zenrenix.taxophone.view.view.base.BaseView
import special_transport.JaldaToProvider

/** The attributes the selected bundle asked of its units, one row each. */
class MenuSpecTransportAttrsListView2(context: Context) : BaseView(context) {

    private val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    init {
        addView(rows)
    }

    override fun updateView() {
        // Clearing first stops repeated updates from stacking rows; with no bundle or no
        // attributes the column stays empty.
        rows.removeAllViews()
        JaldaToProvider.getInstance().orderBundle?.attributes?.forEach { attribute ->
            rows.addView(RequirementAttrView(context).apply {
                setRequirement(attribute)
                updateView()
            })
        }
    }
}
