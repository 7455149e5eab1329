/*
 * Covers sign-in through Login and the launcher's routing from Splash. The tests check field,
 * network and permission errors, the server's rejection message, the profile and database that a
 * successful sign-in leaves, and the security-question screen with its contact-number prompt.
 * launcherTarget drains started activities and relaunches Splash to see where a signed-in user is
 * sent.
 */
package com.dornefen.dnhoffix;

import static java.time.format.DateTimeFormatter.ofPattern;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dornefen.dnhoffix.Trouble.SecurityQuestion;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

public class SignInTest extends AppTestBase {

    @Test
    public void launcherOpensLoginForNobody() {
        // With nobody signed in, the launcher leads to Login.
        Activity login = follow(launch(Splash.class, new Intent()));
        assertTrue(login instanceof Login);
        assertTrue(login.findViewById(R.id.userid) instanceof EditText);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginbtn).getVisibility());
    }

    @Test
    public void signInStoresProfileAndOpensSecurityQuestion() {
        // A lower-case id is accepted and stored upper-case, as the check below shows.
        Login login = login("dnh1001", "pass1001");
        waitFor(login::isFinishing);
        assertTrue(follow(login) instanceof SecurityQuestion);
        GlobalClass prefs = prefs();
        assertEquals("DNH1001", prefs.userid);
        assertEquals("1", prefs.id);
        // The password is kept only as its convertPassMd5 hash.
        assertEquals(Login.convertPassMd5("pass1001"), prefs.getStringvalue(prefs.vpassword));
        assertEquals("9876543210", prefs.contactno);
        Mydatabase db = new Mydatabase(app);
        db.createdb();
        SQLiteDatabase handle = db.sqldb;
        // A second createdb closes the handle from the first, as the next check shows.
        db.createdb();
        assertFalse(handle.isOpen());    // each call's handle replaces the last one, not one more
        // Sign-in seeds one sound row, for module "other".
        Cursor sound = db.sqldb.query(db.sound, null, "module=?", new String[]{"other"}, null, null, null);
        assertEquals(1, sound.getCount());
        assertTrue(backend.user("DNH1001").toString().contains("device-one"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Login login = login("DNH1001", "nope");
        TextView error = login.findViewById(R.id.error);
        // The server's message arrives in the background, so the test waits for the error view.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Invalid user id or password", error.getText().toString());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void launcherRoutesASignedInUserByTheQuestionSeen() {
        // The first launch after sign-in opens SecurityQuestion; tapping gotohome marks it seen,
        // so the next launch goes to Home.
        waitFor(login("DNH1001", "pass1001")::isFinishing);
        Intent target = launcherTarget();
        assertEquals(SecurityQuestion.class.getName(), target.getComponent().getClassName());
        tap(launch(SecurityQuestion.class, target), R.id.gotohome);
        assertEquals(Home.class.getName(), launcherTarget().getComponent().getClassName());
    }

    @Test
    public void signInErrorsShowTheirMessagesAndSendNothing() throws Exception {
        Login login = login("", "pass1001");
        EditText userid = login.findViewById(R.id.userid), password = login.findViewById(R.id.password);
        assertEquals("Empty userid", userid.getError().toString());
        userid.setText("DNH1001");
        // Whitespace-only input counts as an empty password.
        password.setText(" ");
        tap(login, R.id.loginbtn);
        assertEquals("Empty password", password.getError().toString());
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the attempt stops with an error before any request.
        shadowOf(cm).setActiveNetworkInfo(null);
        password.setText("pass1001");
        tap(login, R.id.loginbtn);
        assertEquals("Internet not available!", ((TextView) login.findViewById(R.id.error)).getText().toString());
        shadowOf(app).denyPermissions(android.Manifest.permission.GET_ACCOUNTS);
        tap(login, R.id.loginbtn);
        // With GET_ACCOUNTS denied, Login asks for it, as the second entry of its permission
        // request.
        assertEquals(android.Manifest.permission.GET_ACCOUNTS, shadowOf(login).getLastRequestedPermission().requestedPermissions[1]);
        shadowOf(Looper.getMainLooper()).idle();
        // None of the failed attempts registered a device or stored an id.
        assertEquals(0, backend.user("DNH1001").getJSONObject("devices").length());
        assertEquals("", prefs().id);
    }

    @Test
    public void securityQuestionIsSavedThenAContactNumberIsRequiredBeforeHome() throws Exception {
        Login login = login("DNH1002", "pass1002");
        waitFor(login::isFinishing);
        SecurityQuestion screen = (SecurityQuestion) follow(login);
        // The app picks the question number and stores it; answers holds the expected hint for
        // each index, some built from today's date.
        int n = Integer.parseInt(prefs().logoutquestionnumber);
        String question = app.getResources().getStringArray(R.array.questions)[n];
        LocalDate today = LocalDate.now();
        String[] answers = {"", "", "meer", "eera", "2001HND", today.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH),
                "Mee", today.format(ofPattern("ddMM")), "1002", today.format(ofPattern("MMyyyy"))};
        assertEquals(question, ((TextView) screen.findViewById(R.id.question)).getText().toString());
        assertTrue(((TextView) screen.findViewById(R.id.answer)).getText().toString().endsWith("Will Be " + answers[n]));
        // DNH1002 has no contact number, so the question must not be one of the first two.
        assertTrue("no phone question without a number", n > 1);
        // The question is saved to the backend in the background, and "quesaved" turns "1" when
        // that finishes.
        waitFor(() -> prefs().getStringvalue("quesaved").equals("1"));
        JSONObject stored = backend.user("DNH1002");
        assertEquals(question, stored.getString("question"));
        assertEquals(String.valueOf(n), stored.getString("questionNo"));

        // Nine digits are rejected with a toast; the backend keeps an empty number and gotohome
        // does not move on.
        saveContact("987654321");
        assertEquals("Invalid Phone Number", ShadowToast.getTextOfLatestToast());
        assertEquals("", backend.user("DNH1002").getString("contactNo"));
        tap(screen, R.id.gotohome);
        assertTrue(shadowOf(app).getNextStartedActivity() == null);
        // Ten digits are accepted, saved in prefs and on the backend, and gotohome then opens
        // Home.
        saveContact("9988776655");
        waitFor(() -> prefs().contactno.equals("9988776655"));
        assertEquals("9988776655", backend.user("DNH1002").getString("contactNo"));
        tap(screen, R.id.gotohome);
        assertEquals(Home.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1", prefs().getStringvalue(prefs().vlogoutquestionseen));
        // A relaunch shows the same question rather than choosing a new one.
        assertEquals(question, ((TextView) launch(SecurityQuestion.class, new Intent()).findViewById(R.id.question)).getText().toString());
    }

    @Test
    public void securityQuestionOpensForAShortEmailAndANameWithoutLatinLetters() {
        waitFor(login("DNH1001", "pass1001")::isFinishing);
        GlobalClass prefs = prefs();
        prefs.updateStringvalue(prefs.vemail, "om@dnh.example");
        prefs.updateStringvalue(prefs.vname, "\u0930\u0935\u093f \u0915\u0941\u092e\u093e\u0930");
        // Question 2's hint comes from the email, which has only two characters before the "@".
        prefs.updateStringvalue(prefs.vlogoutquestionnumber, "2");
        SecurityQuestion screen = launch(SecurityQuestion.class, new Intent());
        assertTrue(((TextView) screen.findViewById(R.id.answer)).getText().toString().endsWith("First 4 Character Will Be om"));
    }

    /** Types the number into the showing contact prompt and presses Save. */
    private void saveContact(String number) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Fails unless the contact prompt is up.
        assertTrue(prompt.isShowing());
        ((EditText) find(prompt.getWindow().getDecorView(), EditText.class)).setText(number);
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, Class<?> type) {
        // Depth-first search for the first view of the given type, starting with the view itself;
        // returns null when none is found.
        if (type.isInstance(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** What the launcher opens now. */
    private Intent launcherTarget() {
        // Drains activities started earlier, so the next one read is the launcher's.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens started before this launch
        }
        launch(Splash.class, new Intent());
        return shadowOf(app).getNextStartedActivity();
    }
}
