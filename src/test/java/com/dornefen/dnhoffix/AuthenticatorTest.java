/*
 * Drives pairing by QR code, the rotating keys, another user's key and general scanning through
 * the real screens, against the backend each test starts. Camera scans are simulated by scan(),
 * which encodes the text with zxing, decodes it again and feeds the result through Scanner back to
 * the waiting screen. Keys are checked with assertKey over every second from a start time to now,
 * because a key window can roll over while the test runs. Preferences are read through a fresh
 * prefs() each time, because GlobalClass loads its fields only when it is constructed.
 */
package com.dornefen.dnhoffix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.dornefen.dnhoffix.RequestKey.Key_Generation_Screen;
import com.dornefen.dnhoffix.RequestKey.RequestKey;
import com.dornefen.dnhoffix.Utils.AnyScan;
import com.dornefen.dnhoffix.Utils.FloatingViewService;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.Scanner;
import com.dornefen.dnhoffix.authenticator.Authenticator;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.ArrayList;

/** Jobs 16, 17 and 19: pairing by QR, the rotating keys, another user's key, any scan. */
public class AuthenticatorTest extends AppTestBase {
    /**
     * The salt the app accepts for user DNH1001: MD5 applied twice to the lowercase user id.
     */
    private static final String MINE = md5(md5("dnh1001"));
    /**
     * Secret that the keys of the user with id "2" are built from in these tests.
     */
    private static final String MEERA_KEY = "a1b2c3d4e5f60718";

    /** The camera: the code the run encodes with zxing, decoded by zxing, handed to Scanner, its result to the screen. */
    private void scan(Activity screen, String text, BarcodeFormat format) throws Exception {
        Intent request;
        // Skips results requested by other screens until it reaches the request for Scanner.
        do {
            request = shadowOf(screen).getNextStartedActivityForResult().intent;
        } while (!new ComponentName(app, Scanner.class).equals(request.getComponent()));
        // QR codes are drawn 300 by 300; other formats are drawn 1200 wide by 300 high.
        BitMatrix code = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 300 : 1200, 300);
        int w = code.getWidth(), h = code.getHeight();
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            // Row-major walk: with w at 300, index 301 is x 1, y 1. Set modules become opaque
            // black and the rest opaque white.
            pixels[i] = code.get(i % w, i / w) ? 0xFF000000 : 0xFFFFFFFF;
        }
        // Decoding the drawn image yields a real Result carrying the format, as the camera would
        // deliver it.
        Result seen = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
        Scanner scanner = launch(Scanner.class, request);
        scanner.handleResult(seen);
        assertTrue(scanner.isFinishing());
        // Passes Scanner's result code and intent back to the screen under the original request,
        // then runs the queued main-thread work so the screen finishes handling it.
        shadowOf(screen).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so the loop keeps only exact
        // matches.
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Idling runs whatever the button's listener queued before the test checks the outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Authenticator openAuthenticator(Home home) {
        // The menu is on Home's static toolbar; performing the item starts Authenticator, which
        // follow then opens.
        Home.toolbar.getMenu().performIdentifierAction(R.id.authen, 0);
        return (Authenticator) follow(home);
    }

    private int accessRows(String id) {
        Mydatabase db = new Mydatabase(app);
        // createdb runs before sqldb is queried.
        db.createdb();
        return db.sqldb.query(db.accesstable, null, "id=?", new String[]{id}, null, null, null).getCount();
    }

    @Test
    public void pairByQrShowsTheKeyAndQuickKeyThenUnpair() throws Exception {
        signIn("DNH1001", "pass1001");
        Authenticator auth = openAuthenticator(home());
        assertEquals("Not paired", text(auth, R.id.textView4));

        tap(auth, R.id.scancode);
        // A QR code without a secret pairs the desktop only: its id is stored both locally and by
        // the backend.
        scan(auth, "{\"salt\":\"" + MINE + "\",\"desktopId\":\"DESK-1\"}", BarcodeFormat.QR_CODE);
        waitFor(() -> text(auth, R.id.result).equals("Desktop paired successfully"));
        assertEquals("DESK-1", prefs().desktopid);
        assertEquals("DESK-1", backend.user("1").getString("desktopId"));

        // The second from which keys are accepted; any key valid from this second until the check
        // passes.
        long from = System.currentTimeMillis() / 1000;
        tap(auth, R.id.scancode);
        // Scanning again with a secret re-pairs; the stored secret is the first 16 hex digits of
        // the secret's MD5.
        scan(auth, "{\"salt\":\"" + MINE + "\",\"desktopId\":\"DESK-2\",\"secret\":\"s3cret\"}", BarcodeFormat.QR_CODE);
        waitFor(() -> shows(auth, "Paired successfully"));    // the Snackbar
        String secret = md5("s3cret").substring(0, 16);
        // servertime holds the offset that assertKey subtracts before rounding up to 50-second
        // windows.
        long diff = Long.parseLong(prefs().servertime);
        assertEquals(secret, prefs().secretkey);
        assertEquals(secret, backend.user("1").getString("secret"));
        assertEquals("DESK-2", backend.user("1").getString("desktopId"));
        assertKey(text(auth, R.id.time), "DNH1001", secret, diff, from);
        assertEquals(View.VISIBLE, auth.findViewById(R.id.quickkeylayout).getVisibility());

        // Declines the dialog that offers the quick key, so the switch can be tested instead.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);    // "Enable Quick Key": not now; the switch instead
        auth.findViewById(R.id.quickkey).performClick();
        Intent quick = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, FloatingViewService.class), quick.getComponent());
        // Robolectric records started services without running them, so the service is built here
        // to put up its overlay.
        Robolectric.buildService(FloatingViewService.class, quick).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertKey(overlay(R.id.floatingkey), "DNH1001", secret, diff, from);
        assertEquals("1", prefs().quickvalue);
        auth.findViewById(R.id.quickkey).performClick();
        assertEquals(quick.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
        assertEquals("0", prefs().quickvalue);
        // without the overlay right the switch asks for it; that settings screen gives no result code
        ShadowSettings.setCanDrawOverlays(false);
        auth.findViewById(R.id.quickkey).performClick();
        Intent ask = shadowOf(auth).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());
        ShadowSettings.setCanDrawOverlays(true);
        // The canceled code does not matter: the switch turns on because the right now exists, so
        // the app checks the right itself instead of trusting the result code.
        shadowOf(auth).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals("1", prefs().quickvalue);

        tap(auth, R.id.scancode);
        // Tapping scan while paired asks to unpair instead of opening the camera.
        assertEquals("This will unpair this device.", dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(auth, R.id.textView4).equals("Not paired"));
        // Unpairing clears the secret both in preferences and on the backend.
        assertEquals("", prefs().secretkey);
        assertEquals("", backend.user("1").getString("secret"));
    }

    @Test
    public void otherAccountsAndInvalidCodesDoNotPair() throws Exception {
        signIn("DNH1001", "pass1001");
        Authenticator auth = launch(Authenticator.class, new Intent(app, Authenticator.class));
        tap(auth, R.id.scancode);
        scan(auth, "{\"salt\":\"" + md5(md5("dnh1002")) + "\",\"desktopId\":\"D\",\"secret\":\"s\"}", BarcodeFormat.QR_CODE);
        // A salt for another user is refused, with the mismatch text shown on screen and in a
        // dialog.
        assertEquals(auth.getString(R.string.account_mismatch_error), text(auth, R.id.result));
        assertEquals(auth.getString(R.string.account_mismatch_error), dialogMessage());

        tap(auth, R.id.scancode);
        // Text that is not JSON counts as an invalid code.
        scan(auth, "pair DESK-1", BarcodeFormat.QR_CODE);
        assertEquals(auth.getString(R.string.invalid_qr), text(auth, R.id.result));
        assertEquals("This QR Code doesnt seems to be valid.Try to generate again.", dialogMessage());

        tap(auth, R.id.scancode);
        // A valid pairing payload inside a CODE_128 bar code is also rejected: only QR codes pair,
        // and nothing is stored.
        scan(auth, "{\"salt\":\"" + MINE + "\",\"desktopId\":\"D\"}", BarcodeFormat.CODE_128);
        assertEquals(auth.getString(R.string.invalid_qr), dialogMessage());
        assertEquals("", backend.user("1").getString("desktopId"));
        assertEquals("", prefs().secretkey);
    }

    @Test
    public void keysRunWhenTheServerTimeIsAnExactMultipleOf50() {
        signIn("DNH1001", "pass1001");
        GlobalClass prefs = prefs();
        prefs.updateStringvalue(prefs.vsecretkey, "0123456789abcdef");    // as pairing stores them
        // Gives user id "2" an access row whose expiry lies 60 seconds ahead, in milliseconds, so
        // the key screen can show a key without a request.
        new Mydatabase(app).insertintoaccesstable("2", "DNH1002", MEERA_KEY, String.valueOf(System.currentTimeMillis() + 60000));
        long now;
        Authenticator auth;
        Key_Generation_Screen other;
        do {
            now = System.currentTimeMillis() / 1000;
            // With diff equal to now mod 50, now minus diff is an exact multiple of 50, so ceil
            // leaves it unchanged: for now 1000012, diff is 12 and the window is 1000000, the
            // boundary case these keys must handle.
            prefs.updateStringvalue(prefs.vservertime, String.valueOf(now % 50));
            auth = launch(Authenticator.class, new Intent(app, Authenticator.class));
            other = launch(Key_Generation_Screen.class, new Intent(app, Key_Generation_Screen.class)
                    .putExtra("name", "Meera Shah").putExtra("userid", "2"));
            shadowOf(Looper.getMainLooper()).idle();
        } while (System.currentTimeMillis() / 1000 != now);
        assertKey(text(auth, R.id.time), "DNH1001", "0123456789abcdef", now % 50, now);
        assertKey(text(other, R.id.time), "DNH1002", MEERA_KEY, now % 50, now);
    }

    @Test
    public void requestKeyShowsAnotherUsersKeyForFiveMinutes() throws Exception {
        signIn("DNH1001", "pass1001");
        Authenticator auth = openAuthenticator(home());
        shadowOf(auth).clickMenuItem(R.id.requestkey);
        RequestKey users = (RequestKey) follow(auth);
        RecyclerView list = users.findViewById(R.id.userlist);
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // Advances the looper 100 ms so the list rows are laid out before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("DNH1002", text(users, R.id.userid));
        long from = System.currentTimeMillis() / 1000;
        // Opens the first user's key screen; keys are accepted from the second recorded just
        // above.
        assertTrue(list.getChildAt(0).performClick());
        Key_Generation_Screen keys = (Key_Generation_Screen) follow(users);
        waitFor(() -> text(keys, R.id.time).matches("[0-9]{6}"));
        // The title is the given name in capitals followed by " KEY".
        assertEquals("MEERA SHAH KEY", text(keys, R.id.textView));
        long diff = Long.parseLong(prefs().servertime);
        assertKey(text(keys, R.id.time), "DNH1002", MEERA_KEY, diff, from);
        // Fetching the key stores one access row for that user.
        assertEquals(1, accessRows("2"));

        // A second screen for the same user reuses the stored row, shows the same key and adds no
        // row.
        Key_Generation_Screen again = launch(Key_Generation_Screen.class, keys.getIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertKey(text(again, R.id.time), "DNH1002", MEERA_KEY, diff, from);
        assertEquals(1, accessRows("2"));

        // Five minutes and one second of looper time outlast the key, after which the screen asks
        // for a new request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5).plusSeconds(1));
        assertEquals("Request Again!", text(again, R.id.time));
        tap(again, R.id.requestkey);
        // Requesting again fetches a new key and stores a second row.
        waitFor(() -> text(again, R.id.time).matches("[0-9]{6}"));
        assertEquals(2, accessRows("2"));

        // The request for user id "3" is refused: a dialog says so and no row is stored.
        launch(Key_Generation_Screen.class, new Intent(app, Key_Generation_Screen.class)
                .putExtra("name", "Sunil Works").putExtra("userid", "3"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("You are not allowed to get this key", dialogMessage());
        assertEquals(0, accessRows("3"));
    }

    @Test
    public void anyScanShowsWhatTheCodeHolds() throws Exception {
        signIn("DNH1001", "pass1001");
        Home home = home();
        tap(home, R.id.scanall);
        AnyScan any = (AnyScan) follow(home);
        // Any scan accepts any text; the screen shows the format name and the decoded text.
        scan(any, "https://example.org/ticket/42", BarcodeFormat.QR_CODE);
        assertEquals("QR_CODE", text(any, R.id.codetype));
        assertEquals("https://example.org/ticket/42", text(any, R.id.codedata));
    }
}
