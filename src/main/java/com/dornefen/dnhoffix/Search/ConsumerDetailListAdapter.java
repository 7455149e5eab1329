/*
 * Shows an array of strings as a list, one TextView row per entry, and renders each entry as HTML
 * with the search text emphasised. getItemCount returns the array length, so each row position
 * indexes values directly.
 */
package com.dornefen.dnhoffix.Search;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dornefen.dnhoffix.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConsumerDetailListAdapter extends RecyclerView.Adapter<ConsumerDetailListAdapter.MyViewHolder> {
    Activity c;
    private String[] values;
    String stext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView uid;

        public MyViewHolder(View view) {
            super(view);
            uid = (TextView) view.findViewById(R.id.uid);
        }
    }


    public ConsumerDetailListAdapter(Activity c,String[] values,String stext) {
        this.values = values;
        this.c = c;
        this.stext = stext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.consumerdetaillist, parent, false);

        return new MyViewHolder(itemView);
    }



    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // highlight every case-insensitive occurrence of the search text
        String highlighted = values[position].replaceAll("(?i)"+Pattern.quote(this.stext), Matcher.quoteReplacement("<b><font color='red'>"+stext.toUpperCase()+"</font></b>"));
        // Pattern.quote makes the search text match literally, and quoteReplacement stops $ or \
        // in it from acting as group references. Each match is replaced by the upper-cased search
        // text, so "abc" found as "Abc" shows as bold red "ABC". An empty stext matches at every
        // position.
        holder.uid.setText(Html.fromHtml(highlighted));


    }

    @Override
    public int getItemCount() {
        return values.length;
    }
}
