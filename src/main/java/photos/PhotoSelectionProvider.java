package photos;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos the client picked for a ride's feedback: each one's file path and the short name
 * shown for it, at the same position in both lists.
 */
public class PhotoSelectionProvider {
    private static final PhotoSelectionProvider instance = new PhotoSelectionProvider();

    private final List<String> selectedImages = new ArrayList<>();
    private final List<String> selectedImagesStubs = new ArrayList<>();

    public static PhotoSelectionProvider getInstance() {
        return instance;
    }

    public synchronized List<String> getSelectedImages() {
        return new ArrayList<>(selectedImages);
    }

    public synchronized List<String> getSelectedImagesStubs() {
        return new ArrayList<>(selectedImagesStubs);
    }

    public synchronized void removeSelectedImage(int position) {
        selectedImages.remove(position);
        selectedImagesStubs.remove(position);
    }

    public synchronized void clearSelectedImages() {
        selectedImages.clear();
        selectedImagesStubs.clear();
    }

    /** A new feedback starts with no photos. */
    public void reset() {
        clearSelectedImages();
    }
}
