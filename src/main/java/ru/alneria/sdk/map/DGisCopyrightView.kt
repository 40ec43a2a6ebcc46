/*
 * A wrap-content overlay that inflates a layout holding a notice text, an API text and a logo.
 * Clicks on the API text or the logo pass one fixed address to uriOpener, but only while
 * interactive is true. By default that address is opened with an ACTION_VIEW intent. The notice is
 * shown on creation and hidden again after a delay, unless the delay is zero or negative.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.lang.ref.WeakReference
import ru.alneria.sdk.R

internal class DGisCopyrightView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var openstreetmapNotice: TextView
    private lateinit var apiVersion: TextView
    private lateinit var logo: ImageView

    private val apiUri get() = "https://dev.mapvendor.example"

    /**
     * When false, taps on the API text and logo are ignored, although both views still receive the
     * clicks.
     */
    var interactive: Boolean = true

    /**
     * Can be replaced to change how the address is opened; the default starts an activity from
     * this view's context with no options bundle.
     */
    var uriOpener: (String) -> Unit = { uri: String ->
        val openURI = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        ContextCompat.startActivity(context, openURI, null)
    }

    init {
        inflate(context, R.layout.dgis_copyright_layout, this)
        openstreetmapNotice = findViewById(R.id.tvOsm)
        apiVersion = findViewById(R.id.tvApi)
        logo = findViewById(R.id.ivLogo)

        apiVersion.setOnClickListener {
            if (interactive) uriOpener.invoke(apiUri)
        }

        logo.setOnClickListener {
            if (interactive) uriOpener.invoke(apiUri)
        }

        this.layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        showOsmString()
    }

    fun showApiVersionInCopyrightView(show: Boolean) {
        if (show) {
            apiVersion.visibility = View.VISIBLE
            apiVersion.text = "API v1.6.14"
        } else {
            apiVersion.visibility = View.GONE
        }
    }

    /**
     * With the default 2000 ms, the notice shows at once and turns INVISIBLE two seconds later, so
     * it keeps its layout space; a delay of 0 or less leaves it visible.
     */
    fun showOsmString(showOsmDelay: Long = 2000) {
        openstreetmapNotice.visibility = View.VISIBLE
        if (showOsmDelay > 0) {
            // The delayed task holds the notice only weakly and changes it only while it is still
            // attached to a window, so a detached or collected view is left alone.
            val noticeRef = WeakReference(openstreetmapNotice)
            val task = Runnable {
                val notice: TextView? = noticeRef.get()
                if (notice?.isAttachedToWindow == true) {
                    notice.visibility = View.INVISIBLE
                }
            }
            postDelayed(task, showOsmDelay)
        }
    }
}
