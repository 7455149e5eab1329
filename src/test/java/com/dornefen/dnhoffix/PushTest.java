/*
 * Feeds data messages straight into MyFirebaseMessagingService and sends the unlock broadcast. The
 * message types covered are push, profileUpdate, unpair, logout, changeurl, sendToken, update and
 * showMyOtp. The tests then check the notification table, posted system notifications,
 * preferences, started and stopped components, and the backend's record of this device.
 * Robolectric shadows set the app's foreground state, running services and keyguard. storePage
 * redirects the JVM's https connections to a local HTTP server, so the store check reads a chosen
 * page.
 */
package com.dornefen.dnhoffix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.dornefen.dnhoffix.ManageSounds.Manage_Sounds;
import com.dornefen.dnhoffix.Notification.MyFirebaseMessagingService;
import com.dornefen.dnhoffix.Utils.FloatingViewService;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.PhoneUnlockReceiver;
import com.dornefen.dnhoffix.Utils.Showmyotpservice;
import com.dornefen.dnhoffix.authenticator.Authenticator_Dialog;
import com.google.firebase.messaging.RemoteMessage;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.Backend;

/** Jobs 14, 15 and 18: the host's pushes and unlocks reaching MyFirebaseMessagingService and PhoneUnlockReceiver. */
public class PushTest extends AppTestBase {
    /**
     * Stored as the paired secret key; assertKey derives the expected code from it.
     */
    private static final String SECRET = "0123456789abcdef";
    /**
     * Created lazily on the first push and reused for the rest of the test.
     */
    private MyFirebaseMessagingService service;

    /** Firebase delivering a data message. */
    private void push(String... data) {
        if (service == null) {
            service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        }
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@gcm.googleapis.com");
        // data alternates key and value; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        service.onMessageReceived(message.build());
        // Runs the work the service posted before the caller checks its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityManager activities() {
        return (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
    }

    private void inFront(boolean front) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(),
                new String[]{app.getPackageName()});
        // The shadow reports one process for this package, either foreground or cached. In the
        // first test this decides whether a push is also posted as a system notification.
        process.importance = front ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        List<RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(process);
        shadowOf(activities()).setProcesses(processes);
    }

    /**
     * Counts matching notification rows for any user; where takes "?" placeholders filled from
     * args.
     */
    private int stored(String where, String... args) {
        Mydatabase db = new Mydatabase(app);
        db.createdb();
        try (Cursor c = db.sqldb.query("notification", null, where, args, null, null, null)) {
            return c.getCount();
        }
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        // Collects the titles of every notification the shadow NotificationManager holds, in its
        // order.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    private static String badge(Home home, int tab) {
        AHBottomNavigation tabs = home.findViewById(R.id.bottom_navigation);
        // The badge is the notification text view inside the tab at that bottom-navigation
        // position.
        return ((TextView) tabs.getViewAtPosition(tab).findViewById(R.id.bottom_navigation_notification)).getText().toString();
    }

    private static String device(Backend server, String field) {
        JSONObject d = server.user("1").optJSONObject("devices").optJSONObject(DEVICE);
        // Gives "" when this device has no entry under user "1", so callers can poll until the
        // entry appears.
        return d == null ? "" : d.optString(field);
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, PhoneUnlockReceiver.class));
    }

    @Test
    public void pushIsStoredUnderItsModuleAndShownByAppState() {
        signIn("DNH1001", "pass1001");
        Home home = home();
        inFront(true);
        // In front: the push is stored under lower-case "estimate" and counted on the
        // Notifications badge, but no system notification is posted.
        push("type", "push", "module", "Estimate", "title", "Estimate due", "msg", "EST/2025/0045 waits");
        assertEquals(1, stored("module=? and title=? and userid=?", "estimate", "Estimate due", "DNH1001"));
        assertEquals("1", badge(home, 2));
        assertTrue(shownTitles().isEmpty());

        inFront(false);
        // An unknown module is filed under "others"; with the app in the background the push is
        // also posted.
        push("type", "push", "module", "nosuch", "title", "Circular", "msg", "Office closed");
        assertEquals(1, stored("module=? and title=?", "others", "Circular"));
        assertEquals(List.of("Circular"), shownTitles());

        // the user switches Estimate's push off in Settings > Manage_Sounds
        Manage_Sounds sounds = launch(Manage_Sounds.class, new Intent(app, Manage_Sounds.class));
        RecyclerView rows = sounds.findViewById(R.id.recycler);
        // Lets the list bind its rows before the loop reads the visible children.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.soundmodule)).getText().toString().equals("Estimate")) {
                // Only Estimate's push toggle is switched, so other modules keep posting.
                row.findViewById(R.id.soundpush).performClick();
            }
        }
        push("type", "push", "module", "estimate", "title", "Quiet", "msg", "-");
        assertEquals(1, stored("module=? and title=?", "estimate", "Quiet"));
        // The muted push is still stored, but no new notification joins "Circular".
        assertEquals(List.of("Circular"), shownTitles());
    }

    @Test
    public void profileUpdateUnpairAndLogoutCommands() {
        signIn("DNH1001", "pass1001");
        // key carries the hash of the new password, which becomes the stored password.
        push("type", "profileUpdate", "module", "profile", "title", "Password changed", "msg", "By the office", "key", md5("new1001"));
        assertEquals(md5("new1001"), prefs().getStringvalue(prefs().vpassword));
        for (ShadowLog.LogItem line : ShadowLog.getLogs()) {
            assertFalse(line.msg, line.msg.contains(md5("new1001")));    // the password stays out of the log
        }
        // The profile push is kept with its type and filed under "others".
        assertEquals(1, stored("type=? and title=? and module=?", "profileUpdate", "Password changed", "others"));

        // Secret key, quick key flag and a running FloatingViewService set up the state that
        // unpair must undo.
        GlobalClass prefs = prefs();    // a paired phone with the quick key on
        prefs.updateStringvalue(prefs.vsecretkey, SECRET);
        prefs.updateStringvalue(prefs.vquickvalue, "1");
        ActivityManager.RunningServiceInfo quickKey = new ActivityManager.RunningServiceInfo();
        quickKey.service = new ComponentName(app, FloatingViewService.class);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        running.add(quickKey);
        shadowOf(activities()).setServices(running);
        push("type", "unpair");
        assertEquals("", prefs().secretkey);
        assertEquals("0", prefs().quickvalue);
        // The floating service was asked to stop.
        assertEquals(quickKey.service, shadowOf(app).getNextStoppedService().getComponent());

        inFront(true);
        // Drains activities started during sign-in, so only the one that logout starts is left.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens sign-in started
        }
        push("type", "logout");
        // Logout finishes in the background; the test waits until prefs show signed out.
        waitFor(() -> !prefs().isloggedin());
        assertEquals("false", device(backend, "signedIn"));
        assertEquals("", prefs().userid);
        // Logout drops the sound table from the "offix" database but keeps stored notifications,
        // as the next check shows.
        try (Cursor c = app.openOrCreateDatabase("offix", 0, null).rawQuery("SELECT name FROM sqlite_master WHERE name='sound'", null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(1, stored("title=?", "Password changed"));
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // After logout the unlock receiver is enabled again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
    }

    @Test
    public void signInSendsTheTokenAndAfterChangeurlSendTokenSendsItAgain() throws Exception {
        // A token stored before sign-in is sent during sign-in; the receiver is then disabled and
        // the send flag cleared.
        prefs().updateStringvalue("token", "token-2");
        signIn("DNH1001", "pass1001");
        waitFor(() -> receiverState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals("token-2", device(backend, "token"));
        assertFalse(prefs().getBooleanvalue(GlobalClass.sendtokentoserver));
        Backend second = Backend.start(0);
        try {
            // changeurl rewrites the stored server address, and sendToken then posts the token to
            // the new server.
            push("type", "changeurl", "url", second.url());
            assertEquals(second.url(), prefs().geturlfromfile());
            push("type", "sendToken");
            waitFor(() -> device(second, "token").equals("token-2"));
        } finally {
            // Stops the second backend even when a wait or an assertion fails.
            second.stop();
        }
    }

    @Test
    public void unlockSendsTheStoredTokenOnceThenTheReceiverIsOff() {
        signIn("DNH1001", "pass1001");
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        prefs().updateStringvalue("token", "token-1");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // The first unlock sends the stored token and then disables the receiver.
        waitFor(() -> receiverState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals("token-1", device(backend, "token"));
        assertFalse(prefs().getBooleanvalue(GlobalClass.sendtokentoserver));

        prefs().updateStringvalue("token", "token-9");
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // A predicate that turns true only after 500 ms makes a fixed wait for any stray send to
        // land.
        long until = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > until);
        // The receiver is off, so token-9 is never sent.
        assertEquals("token-1", device(backend, "token"));
    }

    /** The Play Store page on this machine: the app's https requests (only the store check makes one) reach it. */
    private static HttpServer storePage(String page) throws Exception {
        // Port 0 lets the system pick a free port, read back below.
        HttpServer store = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path returns the page as a 200 text/html response.
        store.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        store.start();
        // The port goes in a system property because the handler factory below is installed once,
        // while each test starts a new server.
        System.setProperty("store.port", String.valueOf(store.getAddress().getPort()));
        // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
        // second call, hence the guard property.
        if (System.getProperty("store.handler") == null) {
            System.setProperty("store.handler", "set");
            // Returning null for non-https protocols keeps their default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    // Rewrites the https request to plain http on the local server, keeping the
                    // path and query from getFile.
                    return new URL("http", "127.0.0.1", Integer.getInteger("store.port"), url.getFile()).openConnection();
                }
            });
        }
        return store;
    }

    @Test
    public void updatePushStoresTheStoresNewerVersionAndNotifies() throws Exception {
        signIn("DNH1001", "pass1001");
        HttpServer store = storePage("<div itemprop=softwareVersion>1.2.0</div><div class=recent-change>Faster search</div>");
        try {
            // Runs AsyncTasks inline, so the store fetch completes within push().
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            push("type", "update");
            // The version and release note are parsed out of the page's softwareVersion and
            // recent-change elements.
            assertEquals("1.2.0", prefs().newversion);
            assertEquals("Faster search", prefs().newversionmsg);
            assertEquals(List.of("Update Available"), shownTitles());
        } finally {
            store.stop(0);
        }
    }

    @Test
    public void showMyOtpPutsUpTheKeyUnlockedOrNotifiesLocked() {
        signIn("DNH1001", "pass1001");
        home();
        prefs().updateStringvalue(prefs().vsecretkey, SECRET);    // as pairing stores it
        // servertime is captured before the push and passed to assertKey along with the start
        // time, so the expected code can be matched against the app's clock.
        long diff = Long.parseLong(prefs().servertime);
        long from = System.currentTimeMillis() / 1000;
        push("type", "showMyOtp");
        // Unlocked: a showMyOtp push starts Authenticator_Dialog, which finishes at once and
        // starts Showmyotpservice.
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(Authenticator_Dialog.class.getName(), dialog.getComponent().getClassName());
        assertTrue(launch(Authenticator_Dialog.class, dialog).isFinishing());
        Intent otp = shadowOf(app).getNextStartedService();
        assertEquals(Showmyotpservice.class.getName(), otp.getComponent().getClassName());
        Robolectric.buildService(Showmyotpservice.class, otp).create();
        // The overlay text has a prefix in front of the key, which is stripped before comparing.
        assertKey(overlay(R.id.otp).replace("OFFIX OTP - ", ""), "DNH1001", SECRET, diff, from);

        // Locked: no activity starts; a wake lock is held and the key goes into notification
        // 1234478 instead.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        push("type", "showMyOtp");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1234478);
        assertKey(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)), "DNH1001", SECRET, diff, from);
    }
}
