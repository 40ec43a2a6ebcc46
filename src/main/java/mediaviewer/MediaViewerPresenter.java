package mediaviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import analytics.AddressSource;
import mediagrid.MediaAdapter;
import photos.PhotoSelectionProvider;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import topbar.BackgroundType;

/**
 * Shows the order's pictures (the photos picked for its feedback): a grid, and one picture large
 * when tapped. A single picture opens alone, and back then leaves the screen.
 */
public class MediaViewerPresenter {

    /** What the host does for the presenter. */
    public interface Listener {
        void onFinishRequested();

        void setBackButtonType(BackgroundType type);

        void setTitleText(String title);

        void loadMedia();
    }

    private static final int GRID_COLUMNS = 3;

    private final Context context;
    private final List<String> paths = new ArrayList<>();
    private Listener listener;
    private MediaViewerMvpView view;
    private String mode;

    @Inject
    public MediaViewerPresenter(Context context) {
        this.context = context;
    }

    public AddressSource router() {
        return AddressSource.getInstance();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** What opened the viewer: a photo's link (a data: URL from the backend) shown alone, else null for the photos picked. */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public void attachView(MediaViewerMvpView view) {
        this.view = view;
    }

    public TopBarView.Config getTopBarConfig() {
        return new TopBarView.Config();
    }

    public void load() {
        listener.loadMedia();
    }

    /** Reads the pictures and shows them: alone when there is one, else as a grid. */
    public void loadMediaFor(Activity activity) {
        paths.clear();
        if (mode != null && mode.startsWith("data:")) {
            // a photo's link given by the backend (loadFeedbackPhoto), shown alone
            byte[] photo = Base64.decode(mode.substring(mode.indexOf(',') + 1), Base64.DEFAULT);
            view.setEmptyListVisible(false);
            view.showImage(BitmapFactory.decodeByteArray(photo, 0, photo.length));
            return;
        }
        paths.addAll(PhotoSelectionProvider.getInstance().getSelectedImages());
        view.setEmptyListVisible(paths.isEmpty());
        if (isRootScreen() && !paths.isEmpty()) {
            showImage(0);
        } else {
            showGrid();
        }
    }

    public void start() {
        listener.setTitleText(context.getString(R.string.image_viewer_title));
        listener.setBackButtonType(BackgroundType.WHITE);
    }

    public boolean isImageShown() {
        return view.isImageShown();
    }

    public boolean isRootScreen() {
        return paths.size() <= 1;
    }

    public boolean isGridMode() {
        return paths.size() > 1;
    }

    public void hideImage() {
        view.showImage(null);
    }

    public void showGrid() {
        List<Uri> uris = new ArrayList<>();
        for (String path : paths) uris.add(Uri.fromFile(new File(path)));
        MediaAdapter adapter = new MediaAdapter(uris);
        adapter.setOnItemClickListener(this::showImage);
        view.setGridAdapter(adapter, GRID_COLUMNS);
    }

    private void showImage(int position) {
        if (position < paths.size()) view.showImage(BitmapFactory.decodeFile(paths.get(position)));
    }

    public void destroy() {
        view = null;
        listener = null;
    }
}
