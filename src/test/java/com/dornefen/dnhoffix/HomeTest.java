/*
 * Robolectric tests that sign in, open Home and drive its bottom-navigation tabs, then check
 * screens, toasts, dialogs, preferences and database rows. The helpers are what the tests share.
 * tab switches a tab and idles the main looper before reading the fragment container. badge reads
 * a tab's notification text. query flattens SQLite rows into "a|b" strings. rows lays out a
 * RecyclerView and gathers each row's visible text. clickPref and clickDialog click a preference
 * or a positive button, then idle so the results can be read. Each test calls signIn before
 * opening Home, since the grid, menus and badges depend on the user who signed in.
 */
package com.dornefen.dnhoffix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.dornefen.dnhoffix.Dashboard.Dashboard;
import com.dornefen.dnhoffix.Notification.NotificationList;
import com.dornefen.dnhoffix.Search.Search;
import com.dornefen.dnhoffix.Utils.AppController;
import com.dornefen.dnhoffix.Utils.Mydatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Home's tabs, Dashboard, Search and its result pages, Profile, Settings (jobs 7-10, 20, 21). */
public class HomeTest extends AppTestBase {
    /**
     * The Home activity under test. Each test assigns it after signIn, and the helpers take it as
     * an argument.
     */
    Home home;

    /**
     * Selects the tab at position, then idles the main looper so posted work, such as the fragment
     * switch, runs before the container is read. The returned fragment is whatever now fills
     * R.id.fragmentContainer.
     */
    static Fragment tab(Home home, int position) {
        ((AHBottomNavigation) home.findViewById(R.id.bottom_navigation)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
        return home.getFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Reads the badge text of the tab view at position. An empty string means no badge, as the
     * Settings tab shows before any update is stored.
     */
    static String badge(Home home, int position) {
        return ((TextView) ((AHBottomNavigation) home.findViewById(R.id.bottom_navigation)).getViewAtPosition(position)
                .findViewById(com.aurelhubert.ahbottomnavigation.R.id.bottom_navigation_notification)).getText().toString();
    }

    /** Each row of the database's answer, its columns joined by "|". */
    static List<String> query(Context app, String sql, String... args) {
        Mydatabase db = new Mydatabase(app);
        // createdb must run before sqldb is used. Each call opens and closes its own connection,
        // so query can be polled inside waitFor without sharing state.
        db.createdb();
        List<String> rows = new ArrayList<>();
        try (Cursor c = db.sqldb.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                // Concatenating with "" turns a null first column into "null", matching how append
                // treats nulls in later columns. For example, a row (consumer, 3) becomes
                // "consumer|3".
                StringBuilder row = new StringBuilder(c.getString(0) + "");
                for (int i = 1; i < c.getColumnCount(); i++) {
                    row.append("|").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        // The cursor is already closed by try-with-resources at this point, so closing the
        // database releases the last handle.
        db.sqldb.close();
        return rows;
    }

    /** The visible texts of each row of a list, after laying it out. */
    static List<String> rows(RecyclerView list) {
        // Exact 1000x5000 measure and layout specs make the RecyclerView create holders for the
        // rows that fit. findViewHolderForAdapterPosition returns null for any position not laid
        // out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row == null) {  // off screen in a horizontal pager
                // Binding a detached holder gives every adapter item a text, so the list length
                // always equals getItemCount.
                row = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
            }
            // trim drops the trailing space text() adds after the last TextView. For example,
            // "Consumer " "3 " "50% " becomes "Consumer 3 50%".
            rows.add(text(row.itemView).trim());
        }
        return rows;
    }

    /**
     * Walks the view tree depth first. A hidden or gone view contributes nothing, including its
     * children, and a TextView contributes its text plus one space.
     */
    private static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder all = new StringBuilder();
        // The instanceof check sits in the loop condition, so a view that is neither a TextView
        // nor a ViewGroup yields "".
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Matches by identity against the Preference object that findPreference returns. An unknown
     * key clicks nothing, but the looper is still idled.
     */
    private static void clickPref(PreferenceFragment settings, String key) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, 0);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses the positive button, idles so its handler runs, and returns the text of the most
     * recent toast.
     */
    private static String clickDialog(DialogInterface dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void tabsSwitchAndTheNotificationBadgeCountsThisUsersUnread() {
        signIn("DNH1001", "pass1001");
        home = home();
        NotificationsTest.otherUsersRow(app);
        NotificationsTest.push(app, "consumer", "Bill", "Bill ready", "");
        NotificationsTest.push(app, "estimate", "Estimate", "Sanctioned", "");
        NotificationsTest.push(app, "gst", "GST", "Filed", "");
        assertEquals("3", badge(home, 2));
        assertEquals("", badge(home, 4));

        String[] titles = {"Home", "Search", "Notification", "Profile", "Settings"};
        Class<?>[] screens = {Dashboard.class, Search.class, NotificationList.class, Profile.class, Settings.class};
        // Dashboard is already showing, so it is visited last to check that returning to tab 0
        // restores its fragment and title.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            assertTrue(screens[i].isInstance(tab(home, i)));
            assertEquals(titles[i], ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString());
        }
    }

    @Test
    public void dashboardShowsStoresAndReloadsTheGrid() {
        signIn("DNH1001", "pass1001");
        home = home();
        RecyclerView grid = home.findViewById(R.id.recycler);
        // io has nothing pending; "Colors" and the "skip" entry are no counts; shares of all 6 items
        List<String> cells = rows(grid);
        // Percentages are each count over the total of 6, truncated. For example, 1/6 is shown as
        // 16, not 17.
        assertEquals(List.of("Consumer 3 50%", "Estimate 2 33%", "Material 1 16%"), cells);
        // io is stored with a value of 0 but has no grid cell, so the grid shows three cells from
        // four stored modules.
        assertEquals(List.of("consumer|3", "estimate|2", "io|0", "material|1"), query(app, "select module, value from allinfo"));
        assertEquals(List.of("New Connection|2", "Load Change|1", "Name Change|0"),
                query(app, "select label, value from subinfo where module='consumer'"));
        waitFor(() -> query(app, "select * from changelog").size() == 2);  // none was stored
        assertNotNull(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.authen));
        assertEquals(View.VISIBLE, home.findViewById(R.id.scanall).getVisibility());
        assertEquals(Color.WHITE, cellColor(grid));

        // pull to refresh: offline gives the red grid from the stored rows, online loads again
        Dashboard dashboard = (Dashboard) home.getFragmentManager().findFragmentById(R.id.fragmentContainer);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With a null active network the refresh falls back to the stored rows and paints the
        // cells red. The cell texts must stay the same.
        shadowOf(cm).setActiveNetworkInfo(null);
        dashboard.onRefresh();
        assertEquals(home.getResources().getColor(R.color.colorRed), cellColor(grid));
        assertEquals(cells, rows(grid));
        shadowOf(cm).setActiveNetworkInfo(network);
        Mydatabase db = new Mydatabase(app);
        db.createdb();
        // Emptying allinfo before the online refresh means the wait for 4 rows can only pass once
        // the load has stored them again.
        db.sqldb.execSQL("delete from allinfo");
        dashboard.onRefresh();
        waitFor(() -> query(app, "select * from allinfo").size() == 4);
        assertEquals(Color.WHITE, cellColor(grid));
        assertEquals(cells, rows(grid));
    }

    @Test
    public void leavingWhileTheDashboardLoadsLoadsItAgainOnReturn() {
        signIn("DNH1001", "pass1001");
        // Stopping the queue holds the load as pending, so the spinner is still refreshing when
        // the activity pauses.
        AppController.getInstance().getRequestQueue().stop();    // the load stays pending
        ActivityController<Home> screen = Robolectric.buildActivity(Home.class, new Intent(app, Home.class)).setup();
        SwipeRefreshLayout spinner = screen.get().findViewById(R.id.swipe_refresh_layout);
        assertTrue(spinner.isRefreshing());
        screen.pause();
        AppController.getInstance().getRequestQueue().start();
        // After resume, the grid fills only if the load is issued again. The spinner must then
        // stop.
        screen.resume();
        RecyclerView grid = screen.get().findViewById(R.id.recycler);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        assertFalse(spinner.isRefreshing());
    }

    /**
     * Lays the grid out through rows, then reads the background of the first cell only. All cells
     * are assumed to share its colour.
     */
    private static int cellColor(RecyclerView grid) {
        rows(grid);
        return ((ColorDrawable) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.moduleitem)
                .getBackground()).getColor();
    }

    @Test
    public void aContractorGetsNoScanButtonAndNoAuthenticateMenu() {
        // A contractor's grid shows only its own modules, 1 and 2 of 3, truncated to 33% and 66%.
        signIn("DNH1003", "pass1003");
        home = home();
        assertEquals(List.of("Estimate 1 33%", "Material 2 66%"), rows(home.findViewById(R.id.recycler)));
        assertEquals(View.INVISIBLE, home.findViewById(R.id.scanall).getVisibility());
        assertNull(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.authen));
    }

    @Test
    public void aStoredNewerVersionPromptsBadgesSettingsAndLabelsTheManualCheck() {
        signIn("DNH1001", "pass1001");
        // A stored newer version, "1.2.0", makes the Splash-to-Home launch show the update dialog
        // and put a badge of "1" on Settings.
        prefs().updateStringvalue("newversion", "1.2.0");
        home = (Home) follow(launch(Splash.class, new Intent()));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("1", badge(home, 4));
        clickDialog(dialog);
        // The positive button opens the store page built from this app's package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(home).getNextStartedActivity().getDataString());

        // auto update off: no prompt; the manual check offers the stored version until switched on
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_updates", false).apply();
        Home again = (Home) follow(launch(Splash.class, new Intent()));
        // With check_updates off, no new dialog appears, so the latest dialog is still the first
        // one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        Settings settings = (Settings) tab(again, 4);
        Preference manual = settings.findPreference("manual_check");
        assertTrue(manual.isEnabled());
        assertEquals("New version available", manual.getTitle().toString());
        assertEquals("Click to update to version - 1.2.0", manual.getSummary().toString());
        // Turning check_updates back on disables the manual check and resets its title. It also
        // stores true in the default preferences.
        clickPref(settings, "check_updates");
        assertFalse(manual.isEnabled());
        assertEquals("Check updates manually", manual.getTitle().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("check_updates", false));
    }

    @Test
    public void searchListsEachCategoryAndPagesItsRecordsHighlighted() {
        signIn("DNH1001", "pass1001");
        home = home();
        tab(home, 1);
        TextView year = home.findViewById(R.id.fy);
        assertEquals("Any Year", year.getText().toString());
        year.performClick();
        List<CharSequence> years = ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems();
        LocalDate today = LocalDate.now();
        // Years run from April, so January to March still belong to the year that began the
        // previous April. With end E, the list holds E-2016 entries, the second reads "(E-1) -
        // E%100", and the oldest is "2017 - 18".
        int end = today.getMonthValue() >= 4 ? today.getYear() + 1 : today.getYear();
        assertEquals(end - 2016, years.size());
        assertEquals((end - 1) + " - " + (end % 100), years.get(1).toString());
        assertEquals("2017 - 18", years.get(years.size() - 1).toString());
        ShadowDialog.getLatestDialog().dismiss();

        // no year picked
        type(home, R.id.value, "110203045");
        tap(home, R.id.search);
        RecyclerView list = home.findViewById(R.id.resultlist);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals(List.of("1 Consumer", "2 Meter Reading"), rows(list));
        // The match in each category is stored as a row with its field count: one consumer row
        // with 7 fields and two meter-reading rows with 6.
        assertEquals(List.of("consumer|7", "meter reading|6", "meter reading|6"), query(app, "select type, fields from searchresult"));

        // Opening the second category, Meter Reading, starts a details screen that pages its two
        // records.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.relative).performClick();
        Activity details = follow(home);
        RecyclerView pages = details.findViewById(R.id.recycler);
        List<String> texts = rows(pages);
        assertEquals(2, texts.size());
        assertTrue(texts.get(0).contains("Meter No - MTR884120"));
        Spanned page = (Spanned) ((TextView) pages.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.uid)).getText();
        List<String> red = new ArrayList<>();
        // Collects the text under each pure red span. Only the searched value, not other fields,
        // must be marked.
        for (ForegroundColorSpan mark : page.getSpans(0, page.length(), ForegroundColorSpan.class)) {
            if (mark.getForegroundColor() == Color.RED) {
                red.add(page.subSequence(page.getSpanStart(mark), page.getSpanEnd(mark)).toString());
            }
        }
        assertEquals(List.of("110203045"), red);
        // Page numbers outside 1 to 2 give a toast instead of moving.
        assertEquals("Only 2 Results are available. Enter a number from 1 to 2", goTo(details, "9999999999"));
        assertEquals("Results start from 1.You cannot enter 0", goTo(details, "0"));

        ((Spinner) details.findViewById(R.id.spinner)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        texts = rows(pages);
        assertEquals(1, texts.size());
        assertTrue(texts.get(0).contains("Name - Anil Desai"));
        assertEquals("Only one result is available.", goTo(details, "2"));
    }

    /**
     * The number field is taken as the first child of the dialog's custom frame. The returned text
     * is whatever toast the positive button leaves.
     */
    private static String goTo(Activity details, String number) {
        tap(details, R.id.gotoresult);
        Object dialog = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) ((AlertDialog) dialog).findViewById(android.support.v7.appcompat.R.id.custom))
                .getChildAt(0)).setText(number);
        return clickDialog((DialogInterface) dialog);
    }

    @Test
    public void searchRejectsAnEmptyValueReportsNoMatchAndCancels() throws Exception {
        signIn("DNH1001", "pass1001");
        home = home();
        tab(home, 1);
        TextView progress = home.findViewById(R.id.searchprogress);
        // A value of only spaces is refused before any search starts, with an error on the field.
        type(home, R.id.value, "   ");
        tap(home, R.id.search);
        assertEquals("Invalid value", ((EditText) home.findViewById(R.id.value)).getError().toString());

        type(home, R.id.value, "nobody-has-this");
        tap(home, R.id.search);
        // An unmatched value still completes and reports a count of zero.
        waitFor(() -> progress.getText().toString().equals("0 Record Found."));

        type(home, R.id.value, "Desai");
        tap(home, R.id.search);
        // Stopping right after starting must leave no results.
        tap(home, R.id.stopsearching);
        // A real-time sleep gives work off the main thread time to end before the looper is idled
        // and the state is read.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cancelled", progress.getText().toString());
        assertEquals(0, ((RecyclerView) home.findViewById(R.id.resultlist)).getAdapter().getItemCount());
    }

    @Test
    public void profileIsRefreshedWhenMarkedStaleAndSavesANewRoundPhoto() throws Exception {
        signIn("DNH1001", "pass1001");
        home = home();
        // signing in marked the stored profile stale: it is fetched again
        prefs().updateStringvalue(prefs().vcontactno, "1111111111");
        tab(home, 3);
        TextView contact = home.findViewById(R.id.profilecontactno);
        waitFor(() -> contact.getText().toString().equals("9876543210"));
        assertEquals("Ravi Kumar Patel", ((TextView) home.findViewById(R.id.profilename)).getText().toString());
        assertEquals("0", prefs().getStringvalue("updateprofile"));
        // With the flag cleared, reopening the tab shows the stored preference instead of fetching
        // again.
        prefs().updateStringvalue(prefs().vcontactno, "1111111111");
        tab(home, 0);
        tab(home, 3);
        assertEquals("1111111111", ((TextView) home.findViewById(R.id.profilecontactno)).getText().toString());
        // Saving without choosing a new photo only gives a hint toast.
        tap(home, R.id.saveprofile);
        assertEquals("Tap the photo to choose a new one", ShadowToast.getTextOfLatestToast());

        // pick, then crop: the crop screen writes its output file
        tap(home, R.id.user_profile_photo);
        // The first started activity is the picker. Its result leads to the crop request read
        // next.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/5")));
        Intent crop = shadowOf(home).getNextStartedActivity();
        File out = new File(app.getCacheDir(), "cropped");
        // A 40x30 PNG is written where the crop output Uri points.
        try (FileOutputStream file = new FileOutputStream(out)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        shadowOf(home).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
        // (Robolectric's MediaStore answers any Uri with its own 100x100 bitmap)
        Bitmap shown = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.user_profile_photo)).getDrawable()).getBitmap();
        // The displayed bitmap is the same instance as Profile.rbitmap and is square.
        assertSame(Profile.rbitmap, shown);
        assertEquals(shown.getWidth(), shown.getHeight());
        tap(home, R.id.saveprofile);
        waitFor(() -> "Profile updated".equals(ShadowToast.getTextOfLatestToast()));
        // The saved encoding of the shown bitmap must reach both the backend user record and the
        // local profile preference.
        assertEquals(Profile.getStringImage(shown), backend.user("DNH1001").getString("profile"));
        assertEquals(Profile.getStringImage(shown), prefs().getStringvalue(prefs().vprofile));
    }

    @Test
    public void settingsSetPushPerModuleAndFileAChangeLogAsANotification() {
        signIn("DNH1001", "pass1001");
        home = home();
        // Waiting for both change-log rows ensures the Settings list has entries to open.
        waitFor(() -> query(app, "select * from changelog").size() == 2);
        Settings settings = (Settings) tab(home, 4);
        assertEquals("v1.0.0", settings.findPreference("app_version").getSummary().toString());

        clickPref(settings, "all_change_log");
        RecyclerView entries = follow(home).findViewById(R.id.recycler);
        assertTrue(rows(entries).get(0).startsWith("1.1.0 Desktop pairing"));
        View desc = entries.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.desc);
        // Two clicks on one entry still file a single notification row, and the Notification badge
        // then reads 1.
        desc.performClick();
        desc.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("others|1.1.0|1|DNH1001"), query(app, "select module, title, read, userid from notification"));
        assertEquals("1", badge(home, 2));

        clickPref(settings, "manage_push");
        RecyclerView modules = follow(home).findViewById(R.id.recycler);
        // Each row repeats the same control labels, so they are stripped to compare module names
        // only.
        assertEquals("[Other, Consumer, Estimate, Inward Outward, Material]",
                rows(modules).toString().replace(" Push Default sound Settings ringtone", ""));
        // Row 1 is Consumer and row 2 is Estimate. The clicks turn Consumer's push off and set
        // Estimate's sound to 2, as the query shows.
        modules.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.soundpush).performClick();
        modules.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.soundringtone).performClick();
        assertEquals(List.of("other|2|1", "consumer|2|0", "estimate|2|1", "io|1|1", "material|2|1"),
                query(app, "select module, sound, push from sound order by id"));

        // in the background a push shows a system notification unless its module's push is off,
        // sounding the settings ringtone ("2") or the default sound ("1"); a module filed under
        // "others" sounds as the Other row
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("notifications_new_message_ringtone", "content://media/internal/audio/media/7").apply();
        // An empty process list makes the app count as in the background, so pushes raise system
        // notifications.
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of());
        NotificationsTest.push(app, "consumer", "Bill", "Bill ready", "");
        NotificationsTest.push(app, "estimate", "Estimate", "Returned", "");
        NotificationsTest.push(app, "io", "Inward", "Letter in", "");
        NotificationsTest.push(app, "payroll", "Payroll", "Slip out", "");
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> shown = shadowOf(manager).getAllNotifications();
        Map<String, String> sounds = new HashMap<>();
        for (android.app.Notification n : shown) {
            sounds.put(shadowOf(n).getContentTitle().toString(), manager.getNotificationChannel(n.getChannelId()).getSound().toString());
        }
        // Consumer is missing because its push is off. Estimate and Payroll, filed under others,
        // use the ringtone, while Inward uses the default sound.
        assertEquals(Map.of("Estimate", "content://media/internal/audio/media/7", "Inward", "content://settings/system/notification_sound",
                "Payroll", "content://media/internal/audio/media/7"), sounds);
        // All four pushes are stored even when not shown. With the change-log row, that makes 5.
        assertEquals(5, query(app, "select * from notification").size());
    }
}
