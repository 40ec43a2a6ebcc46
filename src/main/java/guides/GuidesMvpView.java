package guides;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** The guides screen: a pager of guide pages, a dismiss button, and a handler for the last page. */
public interface GuidesMvpView {

    /** Makes the page shown at a position. */
    interface PageLoader {
        Fragment loadPage(int position);
    }

    void setupPager(PageLoader loader, FragmentManager fragmentManager, int pagesCount);

    void setDismissButton(Function0<Unit> clickHandler);

    void setScrollHandler(Function0<Unit> scrollHandler);
}
