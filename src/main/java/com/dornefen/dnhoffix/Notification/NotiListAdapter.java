package com.dornefen.dnhoffix.Notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists one row per module. A swipe-delete hides the row, offers undo for 3000 ms, then deletes
 * the module's notifications from the database.
 */
public class NotiListAdapter extends RecyclerView.Adapter<NotiListAdapter.MyViewHolder> {
    GlobalClass globalClass;
    Mydatabase mydatabase;
    public List<NotiListModel> notificationModelList;
    Activity c;
    private static final int PENDING_REMOVAL_TIMEOUT = 3000;
    private Handler handler = new Handler();
    /**
     * Both collections are keyed by the row's adapter position, kept current by remove(), not by
     * notification id.
     */
    HashMap<Integer, Runnable> pendingRunnables = new HashMap<>();
    private List<Integer> itemsPendingRemoval;
    String dmodule="";

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView msg, module, info, unread;
        public LinearLayout regularLayout;

        public MyViewHolder(View view) {
            super(view);
            regularLayout = (LinearLayout) view.findViewById(R.id.relative);
            msg = (TextView) view.findViewById(R.id.msg);
            module = (TextView) view.findViewById(R.id.title);
            unread = (TextView) view.findViewById(R.id.unread);
            info = (TextView) view.findViewById(R.id.info);
        }
    }

    public NotiListAdapter(Activity c, List<NotiListModel> notificationModelList) {
        this.notificationModelList = notificationModelList;
        this.c = c;
        itemsPendingRemoval = new ArrayList<>();
        mydatabase = new Mydatabase(c);
        globalClass = new GlobalClass(c);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notilist, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final NotiListModel module = notificationModelList.get(position);
        final Integer data = position;
        if (itemsPendingRemoval.contains(data)) {
            // hide the row and offer an undo
            holder.regularLayout.setVisibility(View.GONE);

            // The snackbar lasts PENDING_REMOVAL_TIMEOUT, so undo stays available for the whole
            // delay.
            Snackbar snackbar = Snackbar.make(c.findViewById(android.R.id.content), "Notification Deleted", PENDING_REMOVAL_TIMEOUT)
                    .setAction("Undo", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            undoOpt(data);
                        }
                    });
            snackbar.show();

        } else {
            holder.regularLayout.setVisibility(View.VISIBLE);
            // Capitalises the first letter, so "gst" shows as "Gst". The module name needs at
            // least one character.
            String upperString = module.getModule().substring(0, 1).toUpperCase() + module.getModule().substring(1);
            holder.module.setText(upperString);
            holder.msg.setText(Html.fromHtml(module.getMsg()));
            Log.e("IMP->", module.getImp());
            String unread, markimp;
            // Imp and unread counts must be numeric strings. For example, unread "3" and imp "2"
            // give a red "3 unread and 2 imp". Zero unread is shown in blue with no imp part.
            if (Integer.parseInt(module.getImp()) > 0) {
                markimp = "<b><font color=red> and " + module.getImp() + " imp</b></font>";
            } else {
                markimp = "";
            }
            if (Integer.parseInt(module.getUnreadcount()) > 0) {
                unread = "<b><font color=red>" + module.getUnreadcount() + " unread</b></font>";
            } else {
                unread = "<b><font color=blue>" + module.getUnreadcount() + " unread</b></font>";
            }
            holder.unread.setText(Html.fromHtml(unread + markimp));
            holder.regularLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(c, NotiByModule.class);
                    i.putExtra("module", module.getModule());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    c.startActivity(i);
                }
            });
            holder.info.setText("Last notification" + " : " + module.getTime());
        }
    }

    private void undoOpt(Integer position) {
        Runnable pendingRemovalRunnable = pendingRunnables.get(position);
        pendingRunnables.remove(position);
        // Cancelling the delayed runnable is what stops the database delete. Dropping the position
        // then rebinds the row as visible.
        if (pendingRemovalRunnable != null) handler.removeCallbacks(pendingRemovalRunnable);
        // Integer argument, so this removes by value, not by index.
        itemsPendingRemoval.remove(position);
        // this will rebind the row in "normal" state
        notifyItemChanged(position);
    }

    public void pendingRemoval(final Integer position, final String clear) {
        if (!itemsPendingRemoval.contains(position)) {
            itemsPendingRemoval.add(position);
            // this will redraw row in "undo" state
            notifyItemChanged(position);
            // The model is taken at swipe time, so an earlier removal cannot shift it. Its id (the
            // module name) is passed to deleteNoti, which matches it against the module column,
            // and the row is removed where the model now stands.
            final NotiListModel module = notificationModelList.get(position);
            // let's create, store and post a runnable to remove the data
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    dmodule = module.getId();
                    deleteNoti(dmodule, clear);
                    remove(notificationModelList.indexOf(module));
                }
            };
            handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
            pendingRunnables.put(position, pendingRemovalRunnable);

        }
    }

    public void remove(final Integer position) {

        // The removed row's mark goes and the marks of the rows below move up with their rows.
        List<Integer> marks = new ArrayList<>();
        HashMap<Integer, Runnable> runnables = new HashMap<>();
        for (Integer mark : itemsPendingRemoval) {
            if (mark.intValue() != position) {
                Integer moved = mark > position ? mark - 1 : mark;
                marks.add(moved);
                runnables.put(moved, pendingRunnables.get(mark));
            }
        }
        itemsPendingRemoval = marks;
        pendingRunnables = runnables;
        notificationModelList.remove((int) position);
        notifyItemRemoved(position);
        // Rebinds every row from the removed position onward, so their positions stay current.
        notifyItemRangeChanged(position, getItemCount());
    }

    public boolean isPendingRemoval(int position) {
        return itemsPendingRemoval.contains(position);
    }

    /**
     * With "yes", every row of the module is deleted. Otherwise only rows with imp "0" go, so
     * important ones stay. Only the signed-in user's rows, the ones the list shows, are touched.
     */
    private void deleteNoti(String name, String clearallnotiwithimp) {
        mydatabase.createdb();
        if (clearallnotiwithimp.equals("yes")) {
            mydatabase.sqldb.delete("notification", "module=? and userid=?", new String[]{name, globalClass.getStringvalue("userid")});
        } else {
            mydatabase.sqldb.delete("notification", "module=? and imp=? and userid=?", new String[]{name, "0", globalClass.getStringvalue("userid")});
        }
        // Sends on the same action the screens listen to for new pushes, with "clear" as the
        // module.
        Intent pushNotification = new Intent("pushnotification");
        pushNotification.putExtra("module", "clear");
        LocalBroadcastManager.getInstance(c).sendBroadcast(pushNotification);
    }

    @Override
    public int getItemCount() {
        return notificationModelList.size();
    }
}
