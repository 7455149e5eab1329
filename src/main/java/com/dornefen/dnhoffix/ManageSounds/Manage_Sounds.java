/*
 * Lists the rows of the sound table as cells, each with a push switch and a two-way sound choice,
 * and writes every toggle straight back to its row. show() refreshes the table with
 * refreshsoundlist, copies id, module, sound and push into String arrays, closes the database and
 * installs a new SoundAdapter. The adapter's listeners change those arrays in place and call
 * update(), which opens the database with createdb, changes one column of one row by id and closes
 * it again. This keeps the screen and the table in step without reloading.
 */
package com.dornefen.dnhoffix.ManageSounds;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-module push settings from the sound table: push on/off ("1"/"0") and the sound, "1" the
 * default notification sound or "2" the ringtone chosen in settings. Each change is stored at once.
 */
public class Manage_Sounds extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView recycler;
    GlobalClass globalClass;
    Mydatabase mydatabase;
    /**
     * Each element is a four-slot array that the adapter reads and its listeners change in place,
     * so the list always holds the latest choices.
     */
    private List<String[]> soundList = new ArrayList<>();
    private SoundAdapter soundAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.manage_sounds);
        globalClass = new GlobalClass(this);
        mydatabase = new Mydatabase(this);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Manage notifications");
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recycler.setLayoutManager(mLayoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.addItemDecoration(new DividerItemDecoration(recycler.getContext(), mLayoutManager.getOrientation()));
        show();
    }

    /**
     * Each entry is {id, module, sound, push} of one sound row.
     */
    public void show() {
        mydatabase.refreshsoundlist();
        soundList.clear();
        // The columns are requested in a fixed order, so indexes 0 to 3 are id, module, sound and
        // push, and the rows come sorted by id.
        Cursor c = mydatabase.sqldb.query(mydatabase.sound, new String[]{"id", "module", "sound", "push"},
                null, null, null, null, "id");
        while (c.moveToNext()) {
            // The id is kept as read because it is the key used by update(); the other three pass
            // through checknull before they are compared or shown.
            soundList.add(new String[]{c.getString(0), globalClass.checknull(c.getString(1)),
                    globalClass.checknull(c.getString(2)), globalClass.checknull(c.getString(3))});
        }
        c.close();
        // Closed here, which is why update() opens the database again with createdb before it
        // writes.
        mydatabase.sqldb.close();
        soundAdapter = new SoundAdapter();
        recycler.setAdapter(soundAdapter);
    }

    /**
     * Writes one value into one column of the sound row with this id. If no row matches, nothing
     * changes. The database is opened and closed on each call.
     */
    public void update(String id, String column, String value) {
        mydatabase.createdb();
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        // The id is passed as a bound argument of "id=?", not joined into the SQL text.
        mydatabase.sqldb.update(mydatabase.sound, cv, "id=?", new String[]{id});
        mydatabase.sqldb.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public class SoundAdapter extends RecyclerView.Adapter<SoundAdapter.MyViewHolder> {

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView module;
            public Switch push;
            public RadioGroup sound;

            public MyViewHolder(View view) {
                super(view);
                module = (TextView) view.findViewById(R.id.soundmodule);
                push = (Switch) view.findViewById(R.id.soundpush);
                sound = (RadioGroup) view.findViewById(R.id.soundchoice);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.sound_item, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final String[] row = soundList.get(position);
            // row[1] is the module code, shown under its display name.
            holder.module.setText(globalClass.getfullform(row[1]));
            // Listeners are cleared first so setting a reused row's state stores nothing.
            holder.push.setOnCheckedChangeListener(null);
            holder.sound.setOnCheckedChangeListener(null);
            // The switch is on only for exactly "1". Values such as "0" or "" show it off.
            holder.push.setChecked(row[3].equals("1"));
            // Only "2" selects the ringtone button. Any other value, including "", shows the
            // default sound. Nothing is written, because the listeners are still cleared at this
            // point.
            holder.sound.check(row[2].equals("2") ? R.id.soundringtone : R.id.sounddefault);
            holder.push.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The row array is updated before the write, so if this position is bound
                    // again it shows the new state even though soundList is not reloaded.
                    row[3] = isChecked ? "1" : "0";
                    update(row[0], "push", row[3]);
                }
            });
            holder.sound.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Any checked id other than the ringtone button stores "1", the default sound.
                    row[2] = checkedId == R.id.soundringtone ? "2" : "1";
                    update(row[0], "sound", row[2]);
                }
            });
        }

        @Override
        public int getItemCount() {
            return soundList.size();
        }
    }
}
