package photos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The photos the client picked for a ride's feedback: each one's file path and the short name
 * shown for it, at the same position in both lists; and how a photo is made ready for upload.
 */
public class PhotoSelectionProvider {
    private static final PhotoSelectionProvider instance = new PhotoSelectionProvider();

    /** Files of this many bytes or more are scaled down before upload. */
    private static final double MAX_FILE_SIZE = 2 * 1024 * 1024;
    private static final int JPEG_QUALITY = 80;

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

    /** Replaces the picked photos; each one is shown by its file's name. */
    public synchronized void setSelectedImages(List<String> paths) {
        selectedImages.clear();
        selectedImagesStubs.clear();
        for (String path : paths) {
            selectedImages.add(path);
            selectedImagesStubs.add(new File(path).getName());
        }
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

    public double getMaxFileSize() {
        return MAX_FILE_SIZE;
    }

    /** The file's size in bytes, 0 when it is missing. */
    public double getFileSize(String path) {
        return new File(path).length();
    }

    /** Null when the file is missing or no picture. */
    public Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** Decodes the picture at half, a quarter … of its size, until the file's share is under the limit. */
    public Bitmap decodeScaledFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        double size = getFileSize(path);
        while (size / ((double) options.inSampleSize * options.inSampleSize) >= MAX_FILE_SIZE) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /** The picture as JPEG, in Base64 on one line. */
    public String encodeBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
