/*
 * Builds a per-module summary of the notification table and keeps it current while the tab is
 * visible. show() reads this user's rows, groups them by trimmed module name in insertion-ordered
 * maps, and turns each group into a NotiListModel for a new NotiListAdapter. onResume checks the
 * login, reloads and registers a local receiver for GlobalClass.pushnotification. onPause
 * unregisters it, so pushes that arrive while paused show up through the reload on the next
 * resume. Swipes go through SwipeUtil to the adapter's pendingRemoval, and a row already waiting
 * for deletion cannot be swiped again.
 */
package com.dornefen.dnhoffix.Notification;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornefen.dnhoffix.Home;
import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.SwipeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Notifications tab: one row per module of the signed-in user's notifications, newest module
 * first, with its latest message and time and its unread and important counts. A left swipe
 * deletes the module's notifications except the important ones (with undo, in NotiListAdapter).
 */
public class NotificationList extends Fragment {
    GlobalClass globalClass;
    Mydatabase mydatabase;
    RecyclerView recycler;
    TextView nonoti;
    /**
     * The table that show() reads.
     */
    String TNAME = "notification";
    private List<NotiListModel> notiListModels = new ArrayList<>();
    private NotiListAdapter notiListAdapter;
    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause, so it exists
     * before the first registration.
     */
    BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        globalClass = new GlobalClass(getActivity());
        mydatabase = new Mydatabase(getActivity());
        // Removes any menu items left on Home's toolbar; this tab adds none of its own.
        Home.toolbar.getMenu().clear();

        nonoti = (TextView) view.findViewById(R.id.nonoti);
        recycler = (RecyclerView) view.findViewById(R.id.recycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(mLayoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.addItemDecoration(new DividerItemDecoration(recycler.getContext(), mLayoutManager.getOrientation()));
        // An empty adapter is attached at once, so the swipe helper and haspendingremoval have an
        // adapter before show() runs in onResume.
        notiListAdapter = new NotiListAdapter(getActivity(), notiListModels);
        recycler.setAdapter(notiListAdapter);
        setSwipeForRecyclerView();

        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A reload builds a new adapter, which would show rows still waiting for their
                // delete again; the broadcast sent after the last pending delete reloads instead.
                if (intent.getAction().equals(GlobalClass.pushnotification) && !haspendingremoval()) {
                    show();
                }
            }
        };
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        globalClass.checkLogin(getClass().getName());
        // Reloads on every resume, because the receiver was not registered while the tab was
        // paused.
        show();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter(GlobalClass.pushnotification));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    private void setSwipeForRecyclerView() {
        SwipeUtil swipeHelper = new SwipeUtil(0, ItemTouchHelper.LEFT, getActivity()) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int swipedPosition = viewHolder.getAdapterPosition();
                NotiListAdapter adapter = (NotiListAdapter) recycler.getAdapter();
                // "no": the module's important notifications are kept.
                adapter.pendingRemoval(swipedPosition, "no");
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                NotiListAdapter adapter = (NotiListAdapter) recyclerView.getAdapter();
                // Returning 0 makes a row that is already waiting for deletion unswipeable, so
                // pendingRemoval cannot be started twice for it.
                if (adapter.isPendingRemoval(viewHolder.getAdapterPosition())) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(swipeHelper);
        mItemTouchHelper.attachToRecyclerView(recycler);
        swipeHelper.setLeftSwipeLable("Delete");
        swipeHelper.setLeftcolorCode(ContextCompat.getColor(getActivity(), R.color.colorRed));
    }

    private boolean haspendingremoval() {
        // Checks every current row and reports true as soon as any one is waiting for deletion.
        for (int i = 0; i < notiListAdapter.getItemCount(); i++) {
            if (notiListAdapter.isPendingRemoval(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows come newest first, so the first row met for a module holds its latest message and time.
     */
    public void show() {
        mydatabase.createdb();
        // Only rows of the stored userid are read, sorted by id from highest to lowest.
        Cursor c = mydatabase.sqldb.query(TNAME, null, "userid=?", new String[]{globalClass.getStringvalue("userid")},
                null, null, "id DESC");
        // LinkedHashMap keeps first-seen order, so the module of the newest notification is listed
        // first.
        Map<String, String[]> latest = new LinkedHashMap<>();
        Map<String, int[]> counts = new LinkedHashMap<>();
        while (c.moveToNext()) {
            String module = globalClass.checknull(c.getString(c.getColumnIndex("module"))).trim();
            // Rows whose module is null, empty or only spaces are skipped and are not counted
            // anywhere.
            if (module.length() == 0) {
                continue;
            }
            if (!latest.containsKey(module)) {
                latest.put(module, new String[]{globalClass.checknull(c.getString(c.getColumnIndex("message"))),
                        globalClass.checknull(c.getString(c.getColumnIndex("time")))});
                // count[0] counts rows whose read column is "1" and count[1] counts rows whose imp
                // column is "1". Example: three "hr" rows with read "1","0","1" and imp
                // "0","1","0" give {2, 1}.
                counts.put(module, new int[2]);
            }
            int[] count = counts.get(module);
            // "1".equals(...) also handles a null column value, which counts as no.
            if ("1".equals(c.getString(c.getColumnIndex("read")))) {
                count[0]++;
            }
            if ("1".equals(c.getString(c.getColumnIndex("imp")))) {
                count[1]++;
            }
        }
        c.close();
        mydatabase.sqldb.close();

        // A new list is built instead of clearing the old one, so the adapter being replaced keeps
        // its own rows.
        notiListModels = new ArrayList<>();
        for (Map.Entry<String, String[]> entry : latest.entrySet()) {
            int[] count = counts.get(entry.getKey());
            // The module name fills both id and module, and the two counts become unreadcount and
            // imp.
            notiListModels.add(new NotiListModel(entry.getKey(), entry.getKey(), entry.getValue()[0], entry.getValue()[1],
                    String.valueOf(count[0]), String.valueOf(count[1])));
        }
        notiListAdapter = new NotiListAdapter(getActivity(), notiListModels);
        recycler.setAdapter(notiListAdapter);
        // The empty-state text is shown only when no module row was built.
        nonoti.setVisibility(notiListModels.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
