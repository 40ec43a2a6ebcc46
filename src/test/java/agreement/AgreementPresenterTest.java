package agreement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import ru.zenrenix.taxophone.ui.agreement.AgreementView;
import session.SessionManager;
import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AgreementPresenterTest {
    @Test
    public void theSignedInClientsAgreementIsShown() throws Exception {
        BackendServer backend = BackendServer.start(0);
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                    .putString(TaxophoneApi.SERVER_URL, backend.url()).commit();
            JsonObject answer = TaxophoneApi.service().fastAuth(TaxophoneApi.url("fastAuth"), "ru.zenrenix.taxophone",
                    "Ann", "+7 900 000-00-01", "Y", null, null, false).execute().body();
            SessionManager.getInstance().setSessionId(answer.getAsJsonObject("data").get("session_id").getAsString());
            AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
            AgreementView view = new AgreementView(activity);
            activity.setContentView(view);

            AgreementPresenter presenter = new AgreementPresenter(activity, SessionManager.getInstance());
            presenter.attachView(view);
            presenter.start();
            for (long end = System.currentTimeMillis() + 10_000; view.imageView.getVisibility() != View.VISIBLE
                    && System.currentTimeMillis() < end; ) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }

            assertEquals(View.VISIBLE, view.imageView.getVisibility());
            assertEquals(View.GONE, view.waitProgressBar.getVisibility());
            assertNotNull(view.imageView.getDrawable());
        } finally {
            backend.stop();
        }
    }
}
