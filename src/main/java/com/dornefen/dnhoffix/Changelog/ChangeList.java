/*
 * Shows the changelog rows from the local database in a scrolling list with a back arrow on the
 * toolbar. onCreate sets up the toolbar and the RecyclerView, then calls show(). show() copies
 * each cursor row into a ChangeListModel, closes the cursor and the database, and hands the list
 * to a new ChangeListAdapter.
 */
package com.dornefen.dnhoffix.Changelog;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.Mydatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the stored changelog, newest entry first.
 */
public class ChangeList extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView recycler;
    Mydatabase mydatabase;
    /**
     * The same list object is reused across calls; show() clears it first, so calling show() again
     * replaces the rows instead of appending duplicates.
     */
    private List<ChangeListModel> changeListModels = new ArrayList<>();
    private ChangeListAdapter changeListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_log_list);
        mydatabase = new Mydatabase(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Change logs");
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recycler.setLayoutManager(mLayoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        // The divider follows the layout manager's orientation, which is vertical by default, so a
        // line is drawn between entries.
        recycler.addItemDecoration(new DividerItemDecoration(recycler.getContext(), mLayoutManager.getOrientation()));
        show();
    }

    public void show() {
        changeListModels.clear();
        // Columns are looked up by the names "version" and "desc", so the cursor from getchangelog
        // must contain both.
        Cursor c = mydatabase.getchangelog();
        while (c.moveToNext()) {
            changeListModels.add(new ChangeListModel(c.getString(c.getColumnIndex("version")),
                    c.getString(c.getColumnIndex("desc"))));
        }
        c.close();
        // The database is closed once the rows are copied, so any later read must open it again.
        mydatabase.sqldb.close();
        // A new adapter is built on each call and replaces the previous one.
        changeListAdapter = new ChangeListAdapter(this, changeListModels);
        recycler.setAdapter(changeListAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; super still gets the event.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
