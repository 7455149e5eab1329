/*
 * Tests the Trouble screen reached from Login (password reset, 2-step key reset, logout from other
 * devices) and the Permissions screen, against the in-process backend, checking on-screen texts,
 * dialogs and the backend's stored state after each step. Most tests first call signInAndOut so
 * the backend has a device entry for the account, then openTrouble to launch Splash, follow to
 * Login, type the userid, tap trouble and follow to Trouble. Server-side effects are read back
 * through backend.user and backend.outbox. The permissions test uses Robolectric shadows to deny
 * permissions and overlays, then grants them and resumes the activity.
 */
package com.dornefen.dnhoffix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dornefen.dnhoffix.Permission.Permissions;
import com.dornefen.dnhoffix.Trouble.SelectSecQue;
import com.dornefen.dnhoffix.Trouble.Trouble;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

/** Trouble (reset password, reset 2-step key, logout from other devices) and Permissions. */
public class TroubleTest extends AppTestBase {

    @Test
    public void resetPasswordFromARecordedDeviceThenSignInWithIt() {
        signInAndOut("DNH1001", "pass1001");
        // The id is typed in lower case; the assertion that follows expects Trouble to show it
        // upper-cased.
        Trouble trouble = openTrouble("dnh1001");
        assertEquals("DNH1001", text(trouble, R.id.userid));
        // After a sign-in from this same android id, tapping go with the default option opens a
        // new-password dialog rather than sending a mail.
        tap(trouble, R.id.go);
        MaterialDialog dialog = materialDialog();
        View form = dialog.getCustomView();
        ((EditText) form.findViewById(R.id.newpassword)).setText("fresh123");
        ((EditText) form.findViewById(R.id.cnewpassword)).setText("fresh124");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The error is checked right after the click with no wait, so the mismatch check must run
        // on the main thread before any request is made.
        assertEquals("Both password should match", ((TextInputLayout) form.findViewById(R.id.inputcnp)).getError().toString());
        // A failed check must keep the dialog open so the user can correct the field.
        assertTrue(dialog.isShowing());
        ((EditText) form.findViewById(R.id.cnewpassword)).setText("fresh123");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The update completes asynchronously, so the test polls for the success text before
        // checking that the dialog closed.
        waitFor(() -> text(trouble, R.id.description).equals("Your password has been updated successfully!"));
        assertFalse(dialog.isShowing());
        // Signing in with the new password proves the backend stored it; the stored id is read
        // only after Login finishes, because it is set on a successful sign-in.
        Login login = login("DNH1001", "fresh123");
        waitFor(login::isFinishing);
        assertEquals("1", prefs().id);
    }

    @Test
    public void unknownDeviceGetsResetMailsAndOfflineSendsNothing() {
        signInAndOut("DNH1001", "pass1001");
        // Changing ANDROID_ID after the sign-in makes this phone a device the backend has no entry
        // for, and the test expects Trouble to take the mail route.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-two");
        Trouble trouble = openTrouble("DNH1001");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline attempt.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app see no connection, so the first tap must show the
        // snackbar and send nothing.
        shadowOf(cm).setActiveNetworkInfo(null);
        tap(trouble, R.id.go);
        waitFor(() -> trouble.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals("Internet not connected", text(trouble, android.support.design.R.id.snackbar_text));
        shadowOf(cm).setActiveNetworkInfo(online);
        tap(trouble, R.id.go);
        // The password option is still selected here, so this tap sends the password reset mail.
        waitFor(() -> text(trouble, R.id.description).equals("Password reset link has been sent to your email successfully!"));
        // Selecting resetkey switches the next tap to the 2-step key reset mail.
        trouble.findViewById(R.id.resetkey).performClick();
        tap(trouble, R.id.go);
        waitFor(() -> text(trouble, R.id.description).equals("2 step verification reset link has been sent to your email successfully!"));
        // The outbox must hold exactly the two mails in order, proving the offline tap reached no
        // endpoint.
        assertEquals("[reset password mail to ravikumar@dnh.example, reset key mail to ravikumar@dnh.example]", backend.outbox().toString());
        // The mail route opens no dialog at all.
        assertTrue(ShadowDialog.getLatestDialog() == null);
    }

    @Test
    public void resetTwoStepKeyAsksTheCurrentPasswordThenClearsTheSecret() throws Exception {
        // pairAccount finds the account by comparing the salt with md5(md5(lower-case userid)), so
        // the salt is the lower-case userid hashed twice; the non-empty secret turns 2-step on.
        HttpURLConnection pair = (HttpURLConnection) new URL(backend.url() + "offix.apis/pairAccount/").openConnection();
        pair.setDoOutput(true);   // the desktop was paired earlier, as Authenticator does
        pair.getOutputStream().write(("salt=" + Login.convertPassMd5(Login.convertPassMd5("dnh1001")) + "&desktopId=desk-1&secret=s3cret").getBytes());
        // The backend answers 200 for every routed path, even with status false, so this only
        // proves the request was handled; the secret check below shows the pairing took effect.
        assertEquals(200, pair.getResponseCode());
        signInAndOut("DNH1001", "pass1001");
        Trouble trouble = openTrouble("DNH1001");
        trouble.findViewById(R.id.resetkey).performClick();
        tap(trouble, R.id.go);
        MaterialDialog dialog = materialDialog();
        // A wrong current password must be rejected by the dialog without the secret being
        // cleared.
        dialog.getInputEditText().setText("pass1002");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Invalid Password!", dialog.getInputEditText().getError().toString());
        // Running all pending main-looper work first makes sure nothing queued by the wrong
        // attempt could still clear the secret.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("s3cret", backend.user("DNH1001").getString("secret"));
        // With the correct password the reset goes through and the backend stores an empty secret,
        // which turns 2-step off.
        dialog.getInputEditText().setText("pass1001");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> text(trouble, R.id.description).equals("Your 2 step verification reset is successfull!"));
        assertEquals("", backend.user("DNH1001").getString("secret"));
    }

    @Test
    public void aRefusedKeyResetSaysSoAndOffersTheOptionsAgain() throws Exception {
        signInAndOut("DNH1001", "pass1001");
        Trouble trouble = openTrouble("DNH1001");
        trouble.findViewById(R.id.resetkey).performClick();
        tap(trouble, R.id.go);
        MaterialDialog dialog = materialDialog();
        // The port is read before stopping so the replacement server can bind the same address the
        // app already uses.
        int port = new URL(backend.url()).getPort();
        backend.stop();    // the server now refuses the reset
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path answers status false with HTTP 200, so the app receives a well-formed refusal
        // rather than a network error.
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"false\",\"msg\":\"Unknown account\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        try {
            dialog.getInputEditText().setText("pass1001");
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            waitFor(() -> text(trouble, R.id.description).equals("There was some error try again!!"));
            // After a refusal the screen must offer go again and hide the progress bar.
            assertEquals(View.VISIBLE, trouble.findViewById(R.id.go).getVisibility());
            assertEquals(View.GONE, trouble.findViewById(R.id.progress).getVisibility());
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            refusing.stop(0);
        }
    }

    @Test
    public void logoutFromOtherDevicesNeedsTheRightAnswer() throws Exception {
        // Signing in under "device-two" and then switching to DEVICE leaves the account with a
        // second device entry, signed in, for the logout to act on.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-two");
        signInAndOut("DNH1003", "pass1003");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        Trouble trouble = openTrouble("dnh1003");
        trouble.findViewById(R.id.logoutfromdevices).performClick();
        tap(trouble, R.id.go);
        SelectSecQue screen = (SelectSecQue) follow(trouble);
        // The logout button only appears once the security question has loaded.
        waitFor(() -> screen.findViewById(R.id.logout).getVisibility() == View.VISIBLE);
        assertEquals("What are the last 4 digits of your contact number?", text(screen, R.id.question));
        tap(screen, R.id.logout);
        // An empty answer is caught locally: the error is asserted with no wait.
        assertEquals("Empty answer", ((EditText) screen.findViewById(R.id.answer)).getError().toString());
        type(screen, R.id.answer, "1234");
        tap(screen, R.id.logout);
        // A wrong answer raises the backend attempt counter; the test waits on that counter
        // because the call is asynchronous.
        waitFor(() -> backend.user("DNH1003").optString("attempts").equals("1"));
        assertEquals("Wrong answer", text(screen, R.id.result));
        JSONObject other = backend.user("DNH1003").getJSONObject("devices").getJSONObject("device-two");
        // A wrong answer must leave the other device signed in.
        assertTrue(other.getBoolean("signedIn"));
        // This is the last four digits of the account's contact number, which the backend's
        // expectedAnswer accepts for this question.
        type(screen, R.id.answer, "6780");
        tap(screen, R.id.logout);
        waitFor(() -> text(screen, R.id.result).equals("Logged out from other devices"));
        other = backend.user("DNH1003").getJSONObject("devices").getJSONObject("device-two");
        // The backend signs out every device except the one whose android id the request carries,
        // so only "device-two" is affected.
        assertFalse(other.getBoolean("signedIn"));
        // The correct answer does not count as another attempt; the counter stays at one.
        assertEquals("1", backend.user("DNH1003").getString("attempts"));
    }

    @Test
    public void permissionsListsWhatIsMissingAndClosesOnceAllAreGranted() {
        // Camera and storage denied plus overlays off gives all three rows on the Permissions
        // list.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(false);
        follow(launch(Splash.class, new Intent()));
        Intent asked;
        do {
            asked = shadowOf(app).getNextStartedActivity();   // Login's start: the overlay request, then Permissions
        } while (asked.getComponent() == null || !asked.getComponent().getClassName().equals(Permissions.class.getName()));
        // Building the activity from the captured intent gives it the same extras that Login sent.
        ActivityController<Permissions> controller = Robolectric.buildActivity(Permissions.class, asked).setup();
        Permissions screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals("[Camera: Click to grant, Storage: Click to grant, Screen Overlay: Click to grant]", rows(list));
        list.getChildAt(0).findViewById(R.id.button).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is delivered by hand with request code 1, and the screen must answer it with
        // an alert dialog.
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog denied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(denied.isShowing());
        // The dialog's positive button must open the app details settings page.
        denied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Pausing and resuming makes the screen check the permissions again and drop the granted
        // rows.
        controller.pause().resume();
        assertEquals("[Screen Overlay: Click to grant]", rows(list));
        // The screen stays open while the overlay permission is still missing.
        assertFalse(screen.isFinishing());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        // Once every permission is granted, resuming finishes the screen.
        assertTrue(screen.isFinishing());
    }

    private String rows(RecyclerView list) {
        // Pending main-looper work is run first so adapter changes are applied before the list is
        // laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // RecyclerView creates no child rows until measured and laid out; 1000 by 4000 pixels is
        // tall enough for all three rows to be bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        StringBuilder rows = new StringBuilder("[");
        // Each row becomes "title: button text", joined with ", " inside brackets, e.g. "[Screen
        // Overlay: Click to grant]".
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.title)).getText())
                    .append(": ").append(((TextView) row.findViewById(R.id.button)).getText());
        }
        return rows.append("]").toString();
    }

    /** Signs in through Login (the stand-in records this device), then signs out as a logout does. */
    private void signInAndOut(String userid, String password) {
        Login login = login(userid, password);
        // Waiting for Login to finish makes sure the sign-in completed before the preferences are
        // cleared, so the next launch starts signed out.
        waitFor(login::isFinishing);
        prefs().clearallsharedpref();
    }

    /** Login's "trouble" view with the user id typed. */
    private Trouble openTrouble(String userid) {
        // Empties the queue of started-activity intents so older ones are not taken for the
        // screens this launch starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started before this launch
        }
        Login login = (Login) follow(launch(Splash.class, new Intent()));
        type(login, R.id.userid, userid);
        tap(login, R.id.trouble);
        return (Trouble) follow(login);
    }

    private MaterialDialog materialDialog() {
        // Dialogs appear after asynchronous work, so this waits until the newest dialog is a
        // MaterialDialog and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
