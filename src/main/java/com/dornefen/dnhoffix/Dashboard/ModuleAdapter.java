/*
 * Binds ModuleModal entries to dashboard cells in a RecyclerView. Each bind turns the module code
 * into a display name through GlobalClass.getfullform, prints the count and the percent, and picks
 * colours from the adapter-wide color flag. The slide-in animation is limited by lastAnimated,
 * which records the furthest position already animated, so only positions not reached before are
 * animated.
 */
package com.dornefen.dnhoffix.Dashboard;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;

import java.util.List;

/**
 * Dashboard grid cells: the module's readable name, its pending count and its share in percent.
 * "red" draws the offline colours, anything else the normal white cells; animate "1" slides each
 * cell in the first time it is shown.
 */
public class ModuleAdapter extends RecyclerView.Adapter<ModuleAdapter.MyViewHolder> {
    Activity activity;
    private List<ModuleModal> moduleModalList;
    String color, animate;
    GlobalClass globalClass;
    /**
     * Highest position animated so far; it starts at -1 so position 0 qualifies. Example:
     * scrolling down to position 5 animates 0 to 5 once each, and scrolling back to 3 animates
     * nothing, because 3 is not above 5.
     */
    private int lastAnimated = -1;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, count, per;
        LinearLayout moduleitem;

        public MyViewHolder(View view) {
            super(view);
            moduleitem = (LinearLayout) view.findViewById(R.id.moduleitem);
            name = (TextView) view.findViewById(R.id.modulename);
            count = (TextView) view.findViewById(R.id.modulecount);
            per = (TextView) view.findViewById(R.id.moduleper);
        }
    }

    public ModuleAdapter(Activity activity, List<ModuleModal> moduleModalList, String color, String animate) {
        this.activity = activity;
        this.moduleModalList = moduleModalList;
        this.color = color;
        this.animate = animate;
        // Used only to turn module codes into their display names.
        globalClass = new GlobalClass(activity);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.module_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        ModuleModal module = moduleModalList.get(position);
        holder.name.setText(globalClass.getfullform(module.getModule()));
        holder.count.setText(module.getValue());
        // per holds the bare number, so "12" is shown as "12%".
        holder.per.setText(module.getPer() + "%");

        int background, text;
        // color and animate must not be null, because equals is called on them. Any value other
        // than "red", including "", gives the white cells with primary-coloured text.
        if (color.equals("red")) {
            background = activity.getResources().getColor(R.color.colorRed);
            text = activity.getResources().getColor(R.color.colorWhite);
        } else {
            background = activity.getResources().getColor(R.color.colorWhite);
            text = activity.getResources().getColor(R.color.colorPrimary);
        }
        // Both colour schemes set every view, so a reused holder never keeps colours from an
        // earlier bind.
        holder.moduleitem.setBackgroundColor(background);
        holder.name.setTextColor(text);
        holder.count.setTextColor(text);
        holder.per.setTextColor(text);

        // Animates only when the flag is exactly "1" and the position is beyond every one animated
        // before.
        if (animate.equals("1") && position > lastAnimated) {
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.slide_in_left));
            lastAnimated = position;
        }
    }

    @Override
    public int getItemCount() {
        return moduleModalList.size();
    }
}
