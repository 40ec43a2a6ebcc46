package dragparams

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

/** One touch on the bundle detail's draggable panel, with the views the drag resizes and fades. */
class DragParams {
    var rootView: ViewGroup? = null
    var draggableContainer: ViewGroup? = null
    var topContainer: ViewGroup? = null
    var middleContainer: ViewGroup? = null
    var bottomContainer: ViewGroup? = null
    var backgroundView: View? = null
    var event: MotionEvent? = null
}

/** Gives the parameters of a touch, for the caller to fill. */
object DragParamsFactory {
    @JvmStatic
    fun obtain() = DragParams()
}
