package com.dornefen.dnhoffix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import com.dornefen.dnhoffix.Utils.AppController;
import com.dornefen.dnhoffix.Utils.GlobalClass;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.function.BooleanSupplier;

import standin.Backend;

/**
 * Each test gets a fresh stand-in backend that the app reaches through its own URL file, and a
 * device id; helpers drive the app's screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String DEVICE = "device-one";
    protected Backend backend;
    protected Application app;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = Backend.start(0);
        new GlobalClass(app).updateurlfile(backend.url());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.GET_ACCOUNTS,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void stopBackend() throws Exception {
        AppController.getInstance().getRequestQueue().stop();
        backend.stop();
        // The support library keeps one LocalBroadcastManager for the process: drop it, so screens
        // of an earlier test stop hearing this one's broadcasts.
        java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    protected GlobalClass prefs() {
        return new GlobalClass(app);
    }

    /** Runs the main looper until the condition holds (answers arrive on other threads). */
    protected void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen that {@code from} started, as the system would. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        try {
            return launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        assertTrue(view.performClick());
    }

    /** Login from the launcher: types, taps, answers the account picker; returns Login. */
    protected Login login(String userid, String password) {
        Login login = (Login) follow(launch(Splash.class, new Intent()));
        while (shadowOf(login).getNextStartedActivity() != null) {
            // Login's own start asks for the overlay and permission screens; nothing to show here
        }
        type(login, R.id.userid, userid);
        type(login, R.id.password, password);
        tap(login, R.id.loginbtn);
        Intent picker = shadowOf(login).getNextStartedActivity();
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        return login;
    }

    /** A user signed in through Login who has seen the security question. */
    protected void signIn(String userid, String password) {
        Login login = login(userid, password);
        waitFor(() -> login.isFinishing());
        prefs().updateStringvalue(prefs().vlogoutquestionseen, "1");
    }

    /** Home from the launcher once the Dashboard grid has arrived (its load stores the server time). */
    protected Home home() {
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens earlier steps started and nobody opened
        }
        Home home = (Home) follow(launch(Splash.class, new Intent()));
        android.support.v7.widget.RecyclerView grid = home.findViewById(R.id.recycler);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        return home;
    }

    protected static String md5(String text) {
        try {
            return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5")
                    .digest(text.getBytes(java.nio.charset.StandardCharsets.UTF_8))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /** The key is the 6-digit key (user id, secret, 50-second server-time window) of a second from {@code from} to now. */
    protected static void assertKey(String key, String userid, String secret, long diff, long from) {
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (long s = from; s <= System.currentTimeMillis() / 1000; s++) {
            String window = String.valueOf((long) Math.ceil((s - diff) / 50.0) * 50);
            keys.add(md5(userid.toUpperCase() + "@OiMs" + md5(secret) + window).replaceAll("[^0-9]", "").substring(0, 6));
        }
        assertTrue(key + " is none of " + keys, keys.contains(key));
    }

    /** The text of the view with this id in an overlay window the app put up (quick key, OTP). */
    protected String overlay(int id) {
        Object windows = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(android.content.Context.WINDOW_SERVICE));
        for (View window : ((org.robolectric.shadows.ShadowWindowManagerImpl) windows).getViews()) {
            android.widget.TextView text = window.findViewById(id);
            if (text != null) {
                return text.getText().toString();
            }
        }
        throw new AssertionError("no overlay shows that view");
    }
}
