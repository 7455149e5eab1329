/*
 * Lists one row per search result type, showing the type name and its record count. The list is
 * held by reference, so rows that Search adds show once it notifies the adapter. Tapping a row
 * opens SearchResultDetails with the lowercased type name and the search text given to this
 * adapter.
 */
package com.dornefen.dnhoffix.Search;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dornefen.dnhoffix.R;

import java.util.List;

public class SearchListAdapter  extends RecyclerView.Adapter<SearchListAdapter.MyViewHolder> {
    Activity c;
    private List<SearchListModel> searchListModels;
    String stext;

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView name, count;
        RelativeLayout relative;

        public MyViewHolder(View view) {
            super(view);

            name = (TextView) view.findViewById(R.id.name);
            count = (TextView) view.findViewById(R.id.count);
            relative = (RelativeLayout) view.findViewById(R.id.relative);

        }
    }


    public SearchListAdapter(Activity c,List<SearchListModel> searchListModels,String stext) {
        this.searchListModels = searchListModels;
        this.c = c;
        this.stext = stext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.searchresultcountlist, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The model is captured as final, so the click listener set on this bind opens the type
        // shown in this row.
        final SearchListModel module = searchListModels.get(position);
        holder.name.setText(module.getName());
        holder.count.setText(module.getCount());
        holder.relative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(c, SearchResultDetails.class);
                // Lowercased to match the type stored by Search.insertintosearchresult. stext is
                // whatever Search passed in, which is empty for the adapter created before any
                // results arrive.
                i.putExtra("type",module.getName().toLowerCase());
                i.putExtra("stext",stext);
                c.startActivity(i);

            }

        });
    }


    @Override
    public int getItemCount() {
        return searchListModels.size();
    }
}
