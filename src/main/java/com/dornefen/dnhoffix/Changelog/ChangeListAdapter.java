/*
 * Lists changelog entries as rows of version and description text. Double-tapping either text
 * writes a row to the local "notification" table and sends a local "pushnotification" broadcast
 * with module "others", which makes the Dashboard fragment redraw while it is resumed. The
 * constructor sets up the database helper and the url helper once, and every double-click handler
 * reuses them. DoubleClickListener tells single taps from double taps by how far apart the clicks
 * are.
 */
package com.dornefen.dnhoffix.Changelog;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornefen.dnhoffix.Notification.NotificationUtils;
import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.url;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ChangeListAdapter extends RecyclerView.Adapter<ChangeListAdapter.MyViewHolder> {

    private List<ChangeListModel> changeListModels;
    Activity c;
    url geturl;
    GlobalClass globalClass;
    Mydatabase mydatabase;

    public ChangeListAdapter(Activity c, List<ChangeListModel> changeListModels) {
        this.changeListModels = changeListModels;
        this.c = c;
        mydatabase = new Mydatabase(c);
        globalClass = new GlobalClass(c);
        // The url helper is built from the stored user id, and its meter URL is saved in the url
        // column of each notification row.
        geturl = new url(c, globalClass.getStringvalue("userid"));
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView version, desc;

        public MyViewHolder(View view) {
            super(view);
            version = (TextView) view.findViewById(R.id.version);
            desc = (TextView) view.findViewById(R.id.desc);

        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.change_list, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The model is final so that the listeners below can still read this position's entry when
        // a tap comes later.
        final ChangeListModel change = changeListModels.get(position);
        holder.version.setText(change.getVersion());
        holder.desc.setText(change.getDesc());

        // A new listener is attached on each bind, so a recycled view starts with fresh click
        // timing and a tap always acts on the entry bound last.
        holder.version.setOnClickListener(new DoubleClickListener() {

            @Override
            public void onSingleClick(View v) {
            }

            @Override
            public void onDoubleClick(View v) {
                // The current epoch time in milliseconds is passed as a string to
                // NotificationUtils.intodateandtime, and its result is stored as the row's time.
                String ts = NotificationUtils.intodateandtime(String.valueOf(Calendar.getInstance(Locale.ENGLISH).getTimeInMillis()));
                insert("others", change.getVersion(), change.getDesc(), geturl.getmeterurl(), "push", ts, "0");
                // The broadcast stays inside the app through LocalBroadcastManager, so only
                // receivers registered at that moment, such as a resumed Dashboard, react to it.
                Intent pushNotification = new Intent("pushnotification");
                pushNotification.putExtra("module", "others");
                LocalBroadcastManager.getInstance(c).sendBroadcast(pushNotification);
            }
        });
        holder.desc.setOnClickListener(new DoubleClickListener() {

            @Override
            public void onSingleClick(View v) {
            }

            @Override
            public void onDoubleClick(View v) {
                String ts = NotificationUtils.intodateandtime(String.valueOf(Calendar.getInstance(Locale.ENGLISH).getTimeInMillis()));
                insert("others", change.getVersion(), change.getDesc(), geturl.getmeterurl(), "push", ts, "0");
                Intent pushNotification = new Intent("pushnotification");
                pushNotification.putExtra("module", "others");
                LocalBroadcastManager.getInstance(c).sendBroadcast(pushNotification);
            }
        });

    }

    /**
     * Each call opens the database with createdb, inserts one row and closes the connection again.
     * The row is stored with read set to "1" and with the user id read from stored values at
     * insert time, not when the adapter was built.
     */
    private void insert(String module, String title, String body, String url, String type, String time, String imp) {
        mydatabase.createdb();
        ContentValues values = new ContentValues();
        values.put("module", module);
        values.put("title", title);
        values.put("message", body);
        values.put("url", url);
        values.put("type", type);
        values.put("time", time);
        values.put("read", "1");
        values.put("imp", imp);
        values.put("userid", globalClass.getStringvalue("userid"));
        mydatabase.sqldb.insert("notification", null, values);
        // Closing here means the next insert depends on its own createdb call to reopen sqldb.
        mydatabase.sqldb.close();
    }

    @Override
    public int getItemCount() {
        return changeListModels.size();
    }

    public abstract class DoubleClickListener implements View.OnClickListener {
        /**
         * Two clicks count as a double tap only if the second comes less than 300 ms after the
         * first.
         */
        private static final long DOUBLE_CLICK_TIME_DELTA = 300;//milliseconds

        /**
         * Starts at 0, so the first click always lands far beyond the window and counts as a
         * single tap.
         */
        long lastClickTime = 0;

        @Override
        public void onClick(View v) {
            long clickTime = System.currentTimeMillis();
            // The test is strictly less than, so clicks at 1000 ms and 1300 ms give a single tap,
            // while clicks at 1000 ms and 1299 ms give a double tap.
            if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                onDoubleClick(v);
            } else {
                onSingleClick(v);
            }
            // The time is stored after every click, including double taps. Three clicks 200 ms
            // apart therefore give a single tap and then two double taps.
            lastClickTime = clickTime;
        }

        public abstract void onSingleClick(View v);

        public abstract void onDoubleClick(View v);
    }
}
