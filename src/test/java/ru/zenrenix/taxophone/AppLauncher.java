package ru.zenrenix.taxophone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApi;
import stub.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Starts the app: the manifest's launcher with the real Application under Robolectric, then each
 * screen it starts in turn; prints every screen's view tree and the intent it ends on. The taxi
 * backend's stand-in (stubs/backend) serves in-process on a free loopback port, and the app's
 * server setting points at it.
 *   mvn -B -q -pl app -am verify -Plaunch -DskipTests
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.aClass(AppLauncher.class));
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.out.println("launch " + (result.wasSuccessful() ? "OK" : "FAILED"));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static BackendServer backend;

    @Test
    public void launch() throws Exception {
        pointAtBackend();
        run(5);
    }

    /** Starts the backend stand-in once, and points this test's app at it. */
    static BackendServer pointAtBackend() throws IOException {
        if (backend == null) backend = BackendServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString(TaxophoneApi.SERVER_URL, backend.url()).commit();
        networksNamed();
        return backend;
    }

    /** The device's networks named as a device names them (Robolectric leaves the names out). */
    static void networksNamed() {
        android.net.ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        for (android.net.NetworkInfo info : connectivity.getAllNetworkInfo()) {
            org.robolectric.util.ReflectionHelpers.setField(info, "mTypeName", info.getType() == android.net.ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
    }

    /** Starts the app against the stand-in, signs the given phone in there and keeps its token. */
    static String signIn(String phone) throws Exception {
        return signInAt(pointAtBackend(), phone);
    }

    /** As signIn, at the given stand-in (one of the test's own). */
    static String signInAt(BackendServer at, String phone) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString(TaxophoneApi.SERVER_URL, at.url()).commit();
        networksNamed();
        run(1);
        String token = TaxophoneApi.service().fastAuth(TaxophoneApi.url("fastAuth"), "ru.zenrenix.taxophone",
                "Ann", phone, "Y", null, null, false).execute().body()
                .getAsJsonObject("data").get("session_id").getAsString();
        session.SessionManager.getInstance().setSessionId(token);
        return token;
    }

    /** Signs the phone in (signIn) and picks the stand-in's default city and its first company. */
    static cities.City signInInDefaultCity(String phone) throws Exception {
        return signInInDefaultCityAt(pointAtBackend(), phone);
    }

    /** As signInInDefaultCity, at the given stand-in (one of the test's own). */
    static cities.City signInInDefaultCityAt(BackendServer at, String phone) throws Exception {
        signInAt(at, phone);
        waitFor(() -> {   // the app's start may still be loading the lists again
            session.SessionManager loading = session.SessionManager.getInstance();
            return loading.getDefaultCity() != null && !loading.getCompaniesForCity(loading.getDefaultCity()).isEmpty();
        });
        session.SessionManager current = session.SessionManager.getInstance();
        cities.City city = current.getDefaultCity();
        current.setCity(city);
        current.setCompany(current.getCompaniesForCity(city).get(0));
        return city;
    }

    /** Closes the order screens and the main screen a test opened, ends the order it placed and clears its route, its pre-order time and its order key, as the next test's app starts without them. */
    public static void endOrder() {
        SelectCrewTest.closeScreens();
        MainMenuTest.closeMainScreen();
        ordering.OrderManager manager = ordering.OrderManager.getInstance();
        manager.cancelOrderAsync().onErrorComplete().blockingAwait();
        manager.clearOrderPlaces();
        manager.resetArrivalTime();   // a new process's draft has no pre-order time
        manager.clearOrderUuid();
    }

    /** Lets the main looper run until the condition holds, at most 30 s (the backend answers on the io threads). */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /** As waitFor, with the main looper's clock moving on as time passes (the screen's delayed steps run). */
    static void waitWhileTimePasses(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** Runs the step, in which the app ends its process to restart (Runtime.exit): the exit is refused, and the test goes on as the next process. */
    static void endingTheProcess(Runnable step) {
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            step.run();
            org.junit.Assert.fail("the process went on");
        } catch (SecurityException exit) {
            // the process ended here
        } finally {
            System.setSecurityManager(before);
        }
    }

    static Intent launchIntent() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Follows the started screens from the launcher, at most {@code steps} of them; returns the last intent. */
    static Intent run(int steps) throws Exception {
        return run(steps, launchIntent());
    }

    static Intent run(int steps, Intent intent) throws Exception {
        for (int i = 0; i < steps && intent != null; i++) {
            Class<? extends Activity> screen;
            try {
                screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println("-> " + intent.getComponent().getClassName() + " (not in the build yet) " + intent.getExtras());
                return intent;
            }
            System.out.println("== " + screen.getName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(c.get()).getNextStartedActivity();
            // the screen may wait for the backend: give its answer up to 10 s to come in
            for (long end = System.currentTimeMillis() + 10_000; next == null && !c.get().isFinishing()
                    && System.currentTimeMillis() < end; next = shadowOf(c.get()).getNextStartedActivity()) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            dump(c.get().getWindow().getDecorView(), "");
            if (next == null) return intent;
            intent = next;
        }
        return intent;
    }

    static void dump(View v, String indent) {
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
