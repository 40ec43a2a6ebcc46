package ru.zenrenix.taxophone.provider.order_provider.internal;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Reads the text a shared link or file points at, such as an order handed over from another app.
 */
public class UriReader {
    private UriReader() {
    }

    public static String read(Uri uri) throws IOException {
        try (InputStream in = TaxophoneApplication.instance().getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("no content at " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name()).trim();
        }
    }
}
