/*
 * Rates a finished trip from the order history through its feedback form. openTheFeedback starts a
 * separate backend whose orders advance each second, signs in there, loads crew types, and creates
 * an order. It waits until the order shows in the history, then opens its feedback form.
 * rateThePastTrip then taps through a rejected two-star rating and an accepted five-star one with
 * a chip, the favourite flag and a photo. The tests check what the history manager returns
 * afterwards, that the saved photo opens in the media viewer as a base64 JPEG, and that leaving
 * the form empties its picked-photo list. photo writes the JPEG the picker would hand over.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RatingBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import dialogs.AlertDialogs;
import history.OrdersHistoryManager;
import photos.PhotoSelectionProvider;
import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.Feedback;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;
import ru.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import ru.zenrenix.taxophone.ui.orders_history.OrdersHistoryActivity;
import stub.backend.BackendServer;

/** A past trip rated from the order history (stars, chip, favourite, photo), and its photo opened in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class PastTripFeedbackTest {

    @Test
    public void thePastTripIsRatedWithAChipTheFavouriteDriverAndAPhoto() throws Exception {
        OrdersHistoryActivity screen = rateThePastTrip("+7 900 000-00-33");

        OrdersHistoryItem rated = OrdersHistoryManager.getInstance().loadHistory().blockingGet().get(0);
        Feedback feedback = rated.getFeedback();
        assertEquals(5, feedback.getRating());
        assertEquals(3, feedback.getAttributes().get(0).getId());   // "Clean car", the first chip
        assertEquals("favourite", rated.getAssignedCrew().getFavoriteKind());
        assertEquals(1, feedback.getPhotos().size());
        // The thumbnail must also be laid out on the screen, not only stored, and the wait lets
        // time pass while it polls.
        AppLauncher.waitWhileTimePasses(() -> ((RecyclerView) screen.findViewById(R.id.order_history_photos)).getChildCount() == 1);
    }

    @Test
    public void thePhotoOfTheRatedTripOpensInTheViewer() throws Exception {
        OrdersHistoryActivity screen = rateThePastTrip("+7 900 000-00-34");
        RecyclerView photos = screen.findViewById(R.id.order_history_photos);
        // The adapter count is awaited first and then the laid-out child, since the click below
        // needs a real view.
        AppLauncher.waitFor(() -> photos.getAdapter().getItemCount() == 1);
        AppLauncher.waitWhileTimePasses(() -> photos.getChildCount() == 1);

        photos.getChildAt(0).performClick();
        Intent[] opened = new Intent[1];
        // The one-element array lets the lambda keep the intent it found; the wait ends once the
        // screen has started an activity.
        AppLauncher.waitFor(() -> (opened[0] = shadowOf(screen).peekNextStartedActivity()) != null);
        // The viewer is built from exactly that intent, so the test sees what it would show.
        MediaViewerActivity viewer = Robolectric.buildActivity(MediaViewerActivity.class, opened[0]).setup().get();

        // The photo reaches the viewer as a data URL in the mode extra, not as a file path.
        assertTrue(opened[0].getStringExtra("mode").startsWith("data:image/jpeg;base64,"));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.single_image_view).getVisibility());
        assertNotNull(((android.widget.ImageView) viewer.findViewById(R.id.single_image_view)).getDrawable());
    }

    @Test
    public void aPhotoPickedForFeedbackLeftUnsentGoesWithTheForm() throws Exception {
        OrdersHistoryActivity screen = openTheFeedback("+7 900 000-00-36");
        PhotoSelectionProvider.getInstance().setSelectedImages(Collections.singletonList(photo()));   // as the gallery picks it
        RecyclerView photos = screen.findViewById(R.id.selected_photos_recycler);

        // Going back leaves the form while the picked photo is still unsent.
        screen.onBackPressed();

        // The picked photo must be gone from the form's list once the form is left.
        assertEquals(0, photos.getAdapter().getItemCount());
    }

    /**
     * A ride placed at a stand-in of the test's own, whose orders move on every second, is over at
     * once; from the history (as the menu opens it) the client rates it by taps: first two stars
     * with no comment (the screen asks for one), then five stars, a chip, the driver as favourite
     * and a picked photo.
     */
    private static OrdersHistoryActivity rateThePastTrip(String phone) throws Exception {
        OrdersHistoryActivity screen = openTheFeedback(phone);
        RatingBar stars = screen.findViewById(R.id.order_rating);

        // Two stars and no comment: the send tap must bring up an alert instead of saving.
        stars.setRating(2f);
        screen.findViewById(R.id.send_comment_view).performClick();
        Fragment[] asked = new Fragment[1];
        // The alert is found by the tag the dialog builder uses for its default style, and the
        // array carries it out of the lambda.
        AppLauncher.waitFor(() -> (asked[0] = screen.getSupportFragmentManager().findFragmentByTag(AlertDialogs.AlertDialogBuilder.defaultStyle())) != null);
        ((androidx.fragment.app.DialogFragment) asked[0]).dismiss();
        // Waits until this dialog is really gone, so the next lookup by the same tag cannot find
        // it again.
        AppLauncher.waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(AlertDialogs.AlertDialogBuilder.defaultStyle()) == null);
        // A stored rating of 0 shows that the two-star attempt was not saved.
        assertEquals(0, OrdersHistoryManager.getInstance().loadHistory().blockingGet().get(0).getHistoryItemDetails().getRating());

        stars.setRating(5f);
        RecyclerView chips = screen.findViewById(R.id.choice_recycler_view);
        // Changing the rating lays the chips out anew, so the wait requires the first visible
        // child to be adapter position 0. That first chip is the one whose id 3 the first test
        // checks.
        AppLauncher.waitFor(() -> chips.getChildCount() > 0 && chips.getChildAdapterPosition(chips.getChildAt(0)) == 0);   // laid out anew
        chips.getChildAt(0).performClick();
        // This tap asks for confirmation, which is accepted below; afterwards the crew's favourite
        // kind is expected to read favourite.
        screen.findViewById(R.id.universal_button_text_view).performClick();
        Fragment[] confirm = new Fragment[1];
        AppLauncher.waitFor(() -> (confirm[0] = screen.getSupportFragmentManager().findFragmentByTag(AlertDialogs.AlertDialogBuilder.defaultStyle())) != null);
        confirm[0].requireView().findViewById(R.id.alert_positive_button).performClick();
        PhotoSelectionProvider.getInstance().setSelectedImages(Collections.singletonList(photo()));   // as the gallery picks it
        screen.findViewById(R.id.send_comment_view).performClick();
        // The details view showing again marks the feedback as sent and the form as closed.
        AppLauncher.waitFor(() -> screen.findViewById(R.id.order_history_details).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** The ride over at once, as above, and its feedback opened from the history. */
    private static OrdersHistoryActivity openTheFeedback(String phone) throws Exception {
        // The step property is set only around the start call and cleared at once, so backends
        // started later keep their own pace.
        System.setProperty("backend.order.stepSeconds", "1");
        BackendServer backend = BackendServer.start(0);
        System.clearProperty("backend.order.stepSeconds");
        String token = AppLauncher.signInAt(backend, phone);
        crewtypes.CrewTypesProvider.getInstance().load().blockingAwait();   // as the main screen loads them
        JsonObject order = JsonParser.parseString("{\"crew_group_id\":1,\"addresses\":["
                + "{\"lat\":54.98,\"lon\":73.36,\"address\":\"Lenina 1\"},{\"lat\":55.0,\"lon\":73.4,\"address\":\"Mira 5\"}]}").getAsJsonObject();
        TaxophoneApi.execute(TaxophoneApi.service().createOrder(TaxophoneApi.url("createOrder"), token, null, order));
        // With one-second steps the order finishes soon, and the history is polled until it
        // appears.
        AppLauncher.waitFor(() -> !OrdersHistoryManager.getInstance().loadHistory().blockingGet().isEmpty());

        // A bare activity calls start, and the intent it started, read back from its shadow,
        // builds the history screen as the menu would.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        OrdersHistoryActivity.start(host, false, null);
        OrdersHistoryActivity screen = Robolectric.buildActivity(OrdersHistoryActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView list = screen.findViewById(R.id.orders_history_list);
        AppLauncher.waitFor(() -> list.getChildCount() > 0);
        // Opens the first order, then its feedback form.
        list.getChildAt(0).performClick();
        screen.findViewById(R.id.order_history_feedback).performClick();
        return screen;
    }

    /** A picture in the app's files, as the gallery hands one. */
    static String photo() throws Exception {
        // The same cache file is written on each call, so every picked photo has one fixed path.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "trip.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40 by 30 bitmap compressed at quality 80 gives a small valid JPEG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file.getPath();
    }
}
