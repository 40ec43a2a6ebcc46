package mediaviewer;

import android.graphics.Bitmap;

import base.ActionCallback;
import mediagrid.MediaAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/** The media viewer: a grid of the order's pictures, one picture shown large, errors and the select action. */
public interface MediaViewerMvpView {

    /** Shows the picture over the grid; null hides it. */
    void showImage(Bitmap bitmap);

    void setGridAdapter(MediaAdapter adapter, int wantedColumns);

    void showError(String text);

    void hideError();

    void setupTopBar(TopBarView topBarView, ActionCallback callback, TopBarView.Config config);

    boolean isImageShown();

    void setEmptyListVisible(boolean visible);

    void setActionButtonVisible(boolean visible);
}
