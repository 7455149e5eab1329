/*
 * Exercises the notification flow under Robolectric. Pushes go straight into the messaging
 * service, and then the Notifications tab, a module's list screen and the single-notification
 * screen are driven by clicks, swipes and menu actions. Results are checked on screen through
 * HomeTest's rows and tab helpers, and in the notification table through stored(), which renders
 * each row as "message|read|imp". Every test must sign in and call home() before openModule,
 * because openModule reads the home field. The main looper is idled or advanced after each action
 * so that posted work and the delayed deletes run in a fixed order.
 */
package com.dornefen.dnhoffix;

import static com.dornefen.dnhoffix.HomeTest.query;
import static com.dornefen.dnhoffix.HomeTest.rows;
import static com.dornefen.dnhoffix.HomeTest.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.dornefen.dnhoffix.Notification.MyFirebaseMessagingService;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.google.firebase.messaging.RemoteMessage;
import com.thefinestartist.finestwebview.FinestWebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** The Notifications tab, a module's notifications and one notification (jobs 11-13). */
public class NotificationsTest extends AppTestBase {
    /**
     * Set by each test from home(); openModule dereferences it, so it stays null until that call.
     */
    Home home;

    /** A push as Firebase delivers it. */
    static void push(Context app, String module, String title, String msg, String url) {
        // A new service is built for each push, and create() runs its lifecycle before the message
        // is handed over.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").addData("type", "push")
                .addData("module", module).addData("title", title).addData("msg", msg).addData("url", url).build());
        // Runs whatever the service posted to the main thread, so the caller sees its effects at
        // once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An unread consumer notification another user left on this phone. */
    static void otherUsersRow(Context app) {
        ContentValues row = new ContentValues();
        row.put("module", "consumer");
        row.put("message", "not mine");
        // A fresh push stores read as "1" and "mark all read" sets it to "0", so this row counts
        // as unread, and imp "0" means unstarred.
        row.put("read", "1");
        row.put("imp", "0");
        // Tests sign in as DNH1001, so this row belongs to a different user and must survive their
        // marks and deletes.
        row.put("userid", "DNH1002");
        Mydatabase db = new Mydatabase(app);
        // createdb must run first because it opens the sqldb handle used for the raw insert, which
        // bypasses the app's own code.
        db.createdb();
        db.sqldb.insert("notification", null, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(long millis) {
        // Advances the looper clock, so runnables delayed by up to millis fire. This is how the
        // tests step through the 3-second delete delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View row(RecyclerView list, int position) {
        // Lays the list out first; findViewHolderForAdapterPosition returns null for an unbound
        // position, so a bad position fails here with a NullPointerException.
        rows(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A left swipe through the list's own ItemTouchHelper callback. */
    private static void swipe(RecyclerView list, int position) throws Exception {
        // Reads ItemTouchHelper's private callback by reflection, so onSwiped runs as if the
        // gesture had finished, with no touch events simulated.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        // An ItemTouchHelper attaches itself as an item decoration, which is how it is found on
        // the list.
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i)))
                        .onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
            }
        }
        // Lays out the changed adapter and runs posted work, such as showing the undo snackbar,
        // before the caller asserts.
        rows(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void undo(Activity screen) {
        // performClick returns true only if a click listener ran, so this fails when no snackbar
        // with an action is showing.
        assertTrue(screen.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick());
    }

    private List<String> stored(String module) {
        // Ordered by id, so rows appear in insertion order and are not limited to the signed-in
        // user.
        return query(app, "select message, read, imp from notification where module=? order by id", module);
    }

    /** Opens the module's screen from its row in the Notifications tab. */
    private Activity openModule(int position) {
        // Tab 2 is the Notifications tab; the click target is the row's R.id.relative view, and
        // follow returns the activity that Home started.
        row(tab(home, 2).getView().findViewById(R.id.recycler), position).findViewById(R.id.relative).performClick();
        return follow(home);
    }

    @Test
    public void theTabListsModulesAndASwipeDeletesAfterThreeSecondsUnlessUndone() throws Exception {
        signIn("DNH1001", "pass1001");
        home = home();
        push(app, "Consumer", "Bill", "Bill one", "");
        // Differently cased module names land under one module: stored("consumer") holds both rows
        // below.
        push(app, "consumer", "Bill", "Bill two", "");
        push(app, "gst", "GST", "Filed", "");  // no dashboard module: filed under "others"
        push(app, "estimate", "Estimate", "Returned", "");
        // The gst push is stored as unread (read "1") and unstarred (imp "0") under "others".
        assertEquals(List.of("Filed|1|0"), stored("others"));
        // The tab lists modules by latest push. Estimate was pushed last and Consumer first, so
        // Consumer sits at position 2, matching the order checked below.
        Activity consumer = openModule(2);
        // In a module screen the newest row comes first, so position 1 is "Bill one"; starring it
        // makes it the row a later delete keeps.
        row(consumer.findViewById(R.id.recycler), 1).findViewById(R.id.imp).performClick();
        consumer.finish();

        tab(home, 0);
        RecyclerView list = tab(home, 2).getView().findViewById(R.id.recycler);
        List<String> shown = rows(list);
        assertEquals(3, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith("Estimate Returned 1 unread Last notification : "));
        assertTrue(shown.get(1), shown.get(1).startsWith("Others Filed 1 unread Last"));
        // A row shows the module, its latest message, the unread count and, when any are starred,
        // the imp count.
        assertTrue(shown.get(2), shown.get(2).startsWith("Consumer Bill two 2 unread and 1 imp Last"));

        // a swipe hides the row; undo brings it back and nothing goes
        swipe(list, 2);
        // A swiped row stays in the tab's adapter with empty text until its delete fires, so
        // positions below it do not shift.
        assertEquals("", rows(list).get(2));
        undo(home);
        assertTrue(rows(list).get(2).startsWith("Consumer"));
        // 3100 ms is just past the 3 s delay, so any pending delete would have run by now; both
        // consumer rows remain.
        idle(3100);
        assertEquals(2, stored("consumer").size());

        // two swipes within 3 s: each deletes its own module, the important one stays; the row
        // still waiting stays hidden after the first delete and the other row shows throughout;
        // another user's row of the module stays
        otherUsersRow(app);
        // Timeline: Others is swiped at t=0 and Consumer at t=1000. At t=3100 only Others' delete
        // has fired, leaving Estimate plus a blank Consumer row. At t=4100 Consumer's delete
        // fires.
        swipe(list, 1);
        idle(1000);
        swipe(list, 2);
        assertTrue(rows(list).get(0).startsWith("Estimate"));
        idle(2100);
        assertEquals(2, rows(list).size());
        assertTrue(rows(list).get(0).startsWith("Estimate"));
        assertEquals("", rows(list).get(1));
        idle(1000);
        // Only this user's unstarred consumer row is gone: the starred "Bill one" and the other
        // user's row survive.
        assertEquals(List.of("Bill one|1|1", "not mine|1|0"), stored("consumer"));
        assertEquals(List.of(), stored("others"));
        assertEquals(1, stored("estimate").size());
        shown = rows(list);
        assertEquals(2, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith("Estimate"));
        // Consumer shows again, now built from its one remaining row.
        assertTrue(shown.get(1), shown.get(1).startsWith("Consumer Bill one 1 unread and 1 imp"));
    }

    @Test
    public void aModulesScreenMarksOnlyThisUsersRowsReadStarsAndSwipeDeletes() throws Exception {
        signIn("DNH1001", "pass1001");
        home = home();
        // Each MediaPlayer creation is counted as a played sound. The one-element array lets the
        // lambda change the count.
        int[] players = new int[1];
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        push(app, "consumer", "Bill", "Bill one", "");
        push(app, "consumer", "Bill", "Bill two", "");
        // Snapshot taken after both pushes; the deletes later must not raise it.
        int sounds = players[0];
        otherUsersRow(app);

        Activity screen = openModule(0);
        assertEquals("CONSUMER", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The other user's row is not listed, only this user's two.
        assertEquals(2, rows(list).size());
        assertTrue(rows(list).get(0).contains("Bill two"));
        View star = row(list, 1).findViewById(R.id.imp);
        // Three clicks toggle imp 1, 0, 1, leaving "Bill one" starred.
        star.performClick();
        assertEquals("Bill one|1|1", stored("consumer").get(0));
        star.performClick();
        assertEquals("Bill one|1|0", stored("consumer").get(0));
        star.performClick();

        shadowOf(screen).clickMenuItem(R.id.read);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("All marked as read", ShadowToast.getTextOfLatestToast());
        // Only this user's rows get read "0"; the other user's row keeps "1".
        assertEquals(List.of("Bill one|0|1", "Bill two|0|0", "not mine|1|0"), stored("consumer"));
        // After this, "Bill one" is at position 0, so position 1 in the swipes below is "Bill
        // two".
        assertTrue(rows(list).get(0).contains("Bill one"));

        // the row goes at once; undo brings it back, else it is deleted after 3 s
        swipe(list, 1);
        // Unlike the tab, the module screen drops a swiped row from the list at once.
        assertEquals(1, rows(list).size());
        undo(screen);
        assertEquals(2, rows(list).size());
        idle(3100);
        // Three rows: this user's two plus the other user's.
        assertEquals(3, stored("consumer").size());
        swipe(list, 1);
        idle(3100);
        assertEquals(List.of("Bill one|0|1", "not mine|1|0"), stored("consumer"));
        // the "clear" broadcast a delete sends plays no new-notification sound at Home
        assertTrue(sounds > 0);
        assertEquals(sounds, players[0]);
    }

    @Test
    public void aNotificationIsMarkedReadAndItsLinkOpensHereOrOnThePairedPc() throws Exception {
        signIn("DNH1001", "pass1001");
        home = home();
        // pair a desktop from the dashboard's menu; the scanner reads the desktop's QR
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.authen, 0);
        Activity auth = follow(home);
        tap(auth, R.id.scancode);
        // The salt is the lower-cased user id put through convertPassMd5 twice; the desktop id is
        // the value the phone should keep.
        String qr = "{\"salt\":\"" + GlobalClass.convertPassMd5(GlobalClass.convertPassMd5("dnh1001")) + "\",\"desktopId\":\"DESK-7\"}";
        // Returns the scan result to the pairing screen through the scanner intent it started.
        shadowOf(auth).receiveResult(shadowOf(auth).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("DATA", qr).putExtra("CODETYPE", "QR_CODE"));
        // Pairing completes in the background, so the test waits for the stored desktop id.
        waitFor(() -> prefs().desktopid.equals("DESK-7"));

        push(app, "consumer", "Bill", "Your bill", "https://bills.example/42");
        // This push's url is plain text, not a link.
        push(app, "consumer", "Note", "Plain", "call the office");
        Activity screen = openModule(0);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Newest first, so position 1 is the "Bill" push that carries a link.
        row(list, 1).findViewById(R.id.relative).performClick();
        Activity details = follow(screen);
        assertEquals("Bill", ((TextView) details.findViewById(R.id.title)).getText().toString());
        assertEquals("Consumer", ((TextView) details.findViewById(R.id.module)).getText().toString());
        assertEquals("https://bills.example/42", ((TextView) details.findViewById(R.id.link)).getText().toString());
        // Opening a notification stores it as read ("0").
        assertEquals("Your bill|0|0", stored("consumer").get(0));
        Toolbar bar = details.findViewById(R.id.toolbar);
        assertNotNull(bar.getMenu().findItem(R.id.openinpc));
        bar.getMenu().performIdentifierAction(R.id.openinmobile, 0);
        // "Open in mobile" starts FinestWebViewActivity, with the URL passed as an extra.
        Intent web = shadowOf(details).getNextStartedActivity();
        assertEquals(FinestWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://bills.example/42", web.getStringExtra("com.thefinestartist.finestwebview.URL"));
        bar.getMenu().performIdentifierAction(R.id.openinpc, 0);
        // "Open in PC" reaches the paired desktop through the backend's push list for DESK-7, sent
        // in the background.
        waitFor(() -> backend.pushes("DESK-7").size() == 1);
        JSONObject sent = new JSONObject(backend.pushes("DESK-7").get(0));
        assertEquals("https://bills.example/42", sent.getString("url"));
        assertEquals("openinpc", sent.getString("type"));

        row(list, 0).findViewById(R.id.relative).performClick();
        Activity plain = follow(screen);
        // A url that is not a link gets this text and an empty toolbar menu, so neither open
        // action is offered.
        assertEquals("Not a valid link", ((TextView) plain.findViewById(R.id.link)).getText().toString());
        assertEquals(0, ((Toolbar) plain.findViewById(R.id.toolbar)).getMenu().size());
    }
}
