/*
 * Binds the notifications of one list to rows, each showing time, module and HTML message. A row
 * whose unread value is "1" is bold on a grey background, and every other row is normal on white.
 * The star button reflects imp "1". Toggling the star updates both the model and the notification
 * table by id. Tapping a row opens NotiDetails with that id, and NotiDetails marks the row read.
 */
package com.dornefen.dnhoffix.Notification;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.like.LikeButton;
import com.like.OnLikeListener;

import java.util.List;

public class NotiListSubAdapter extends RecyclerView.Adapter<NotiListSubAdapter.MyViewHolder> {
    GlobalClass globalClass;
    Mydatabase mydatabase;
    /**
     * The caller's list itself is kept, so star toggles change these models in place and a rebind
     * shows the new state.
     */
    private List<NotiListModel> notificationModelList;
    Activity c;
    String dmodule="";
    private static final String SHOWCASE_ID = "NOTILIST";

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView msg, module, time;
        LinearLayout relativeLayout;
        LikeButton imp;

        public MyViewHolder(View view) {
            super(view);
            msg = (TextView) view.findViewById(R.id.msg);
            module = (TextView) view.findViewById(R.id.title);
            time = (TextView) view.findViewById(R.id.time);
            relativeLayout = (LinearLayout) view.findViewById(R.id.relative);
            imp = (LikeButton) view.findViewById(R.id.imp);
        }
    }

    public NotiListSubAdapter(Activity c, List<NotiListModel> notificationModelList) {
        this.notificationModelList = notificationModelList;
        this.c = c;
        mydatabase = new Mydatabase(c);
        globalClass = new GlobalClass(c);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.notilistsub, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        final NotiListModel noti = notificationModelList.get(position);
        // Rows are recycled, so each bind sets visibility, typefaces, background and star state in
        // both branches; setting them in only one branch would leave a reused row styled like its
        // previous item.
        holder.relativeLayout.setVisibility(View.VISIBLE);
        holder.time.setText(noti.getTime());
        holder.module.setText(noti.getModule());
        holder.msg.setText(Html.fromHtml(noti.getMsg()));
        // Here unreadcount holds the row's read flag. The value is trimmed and compared
        // case-insensitively, so " 1" also counts as unread.
        if (noti.getUnreadcount().trim().equalsIgnoreCase("1")) {
            holder.module.setTypeface(null, Typeface.BOLD);
            holder.msg.setTypeface(null, Typeface.BOLD);
            holder.time.setTypeface(null, Typeface.BOLD);
            holder.relativeLayout.setBackgroundColor(c.getResources().getColor(R.color.colorGreyunread));
        } else {
            holder.module.setTypeface(null, Typeface.NORMAL);
            holder.msg.setTypeface(null, Typeface.NORMAL);
            holder.time.setTypeface(null, Typeface.NORMAL);
            holder.relativeLayout.setBackgroundColor(c.getResources().getColor(R.color.colorWhite));
        }
        if (noti.getImp().equals("1")) {
            holder.imp.setLiked(true);
        } else {
            holder.imp.setLiked(false);
        }
        // The listener is replaced on each bind, so a recycled holder updates the notification it
        // now shows, not the one it held before.
        holder.imp.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                // The model is changed first, so scrolling away and back keeps the star without
                // reloading from the database.
                noti.setImp("1");
                markimp(noti.getId());
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                noti.setImp("0");
                marknoimp(noti.getId());
            }
        });

        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(c, NotiDetails.class);
                i.putExtra("id", noti.getId());
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
            }
        });
    }

    @Override
    public int getItemCount() {
        return notificationModelList.size();
    }

    /**
     * Writes imp "1" for one id. Errors are swallowed and the database is closed either way; the
     * caller has already changed the model.
     */
    public void markimp(String notiid) {
        mydatabase.createdb();
        try {
            ContentValues cv = new ContentValues();
            cv.put("imp", "1");
            mydatabase.sqldb.update("notification", cv, "id=?", new String[]{notiid});
        } catch (Exception e) {

        }
        mydatabase.sqldb.close();
    }

    /**
     * Same as markimp, but it writes imp "0".
     */
    public void marknoimp(String notiid) {
        mydatabase.createdb();
        try {
            ContentValues cv = new ContentValues();
            cv.put("imp", "0");
            mydatabase.sqldb.update("notification", cv, "id=?", new String[]{notiid});
        } catch (Exception e) {

        }
        mydatabase.sqldb.close();
    }

}
