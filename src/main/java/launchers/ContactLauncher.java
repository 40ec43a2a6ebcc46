package launchers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens a support contact: a link as it is, anything else as a phone number to dial. */
public class ContactLauncher {
    public static void open(Context context, String contact) {
        Uri uri = Uri.parse(contact);
        if (uri.getScheme() == null) uri = Uri.parse("tel:" + contact);
        Intent intent = new Intent(uri.getScheme().equals("tel") ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // no app on the device can open it
        }
    }
}
