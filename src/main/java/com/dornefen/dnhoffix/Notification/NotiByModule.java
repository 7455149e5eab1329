/*
 * Shows the signed-in user's stored notifications for one module, which is passed in the "module"
 * intent extra, and lets the user delete them by swiping or mark them all as read. show() is the
 * single reload path: it queries the notification table, rebuilds the list and installs a fresh
 * adapter, and it runs from onResume, after "mark all read", and whenever a matching push
 * broadcast arrives. A swipe-delete removes the row from the list at once but deletes it from the
 * database only after 3000 ms, so Undo can read the row back and reinsert it. The broadcast
 * receiver is registered in onResume and unregistered in onPause, so pushes are handled only while
 * the screen is in front.
 */
package com.dornefen.dnhoffix.Notification;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;
import com.dornefen.dnhoffix.Utils.SwipeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

public class NotiByModule extends AppCompatActivity {
    GlobalClass globalClass;
    RecyclerView recycler;
    private List<NotiListModel> notificationModelList = new ArrayList<>();
    private NotiListSubAdapter notificationAdapter;
    Toolbar toolbar;
    BroadcastReceiver mRegistrationBroadcastReceiver;
    Mydatabase mydatabase;
    /**
     * Name of the table that every query, update and delete here works on.
     */
    String TNAME="notification";
    /**
     * Trimmed copy of the "module" extra; it filters queries and is compared case-insensitively
     * with the module of incoming broadcasts.
     */
    String module="";
    String userid="";
    /**
     * True between onResume and onPause; the help-prompt chain checks it so that later prompts are
     * not shown after the screen has been paused.
     */
    public Boolean isloaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notibymodule);
        globalClass=new GlobalClass(this);
        mydatabase=new Mydatabase(this);
        // The activity needs a "module" extra to start; the Snackbar "Open" action below supplies
        // it in lower case.
        module=this.getIntent().getExtras().getString("module").trim();
        // Empties the tempnoti table each time this screen is created.
        cleartemp();
        userid=globalClass.userid;
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Three cases: a push for this module reloads the list; "clear", which deleteNoti
                // sends after a database delete, is ignored here; any other module plays a sound
                // and offers to open that module's screen.
                if (intent.getAction().equals("pushnotification")) {
                    String modulei=intent.getExtras().getString("module");
                    if(module.equalsIgnoreCase(modulei)) {
                        // new push notification is received
                        show();
                    }else if(modulei.equalsIgnoreCase("clear")){

                    }else{
                        globalClass.playNotificationSound();
                        // Open starts a new instance of this activity for the other module rather
                        // than reusing this one.
                        Snackbar snackbar =Snackbar.make(findViewById(android.R.id.content), "New Notification - " + modulei.toUpperCase(), Snackbar.LENGTH_LONG).setAction("Open", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i=new Intent(NotiByModule.this,NotiByModule.class);
                                i.putExtra("module",modulei.toLowerCase());
                                startActivity(i);
                            }
                        });
                        snackbar.show();
                    }
                }
            }
        };
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        loadmenu();
        // Bound to the same list that show() and the swipe handlers change; show() later replaces
        // this adapter with a new one.
        notificationAdapter = new NotiListSubAdapter(this, notificationModelList);
        recycler=(RecyclerView)findViewById(R.id.recycler);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recycler.setLayoutManager(mLayoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recycler.getContext(),
                ((LinearLayoutManager) mLayoutManager).getOrientation());
        recycler.addItemDecoration(dividerItemDecoration);
        toolbar.setTitle(module.toUpperCase());
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // Left swipe is the only direction enabled; the red "Delete" background is set up inside
        // the helper.
        setSwipeForRecyclerView();
        isloaded=true;
        helpshowing=false;
    }



    private void setSwipeForRecyclerView() {
        SwipeUtil swipeHelper = new SwipeUtil(0, ItemTouchHelper.LEFT, this) {
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The position is read before the item is removed, because startdelete and Undo
                // need the original index.
                int swipedPosition = viewHolder.getAdapterPosition();
                startdelete(swipedPosition,Integer.parseInt(notificationModelList.get(swipedPosition).getId()));
                // The item leaves the list immediately, but the database row stays until the
                // delayed runnable in startdelete runs.
                notificationModelList.remove(swipedPosition);
                notificationAdapter.notifyDataSetChanged();
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }
        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(swipeHelper);
        mItemTouchHelper.attachToRecyclerView(recycler);
        swipeHelper.setLeftSwipeLable("Delete");
        swipeHelper.setLeftcolorCode(ContextCompat.getColor(this, R.color.colorRed));
    }

    /**
     * Delays run on the main thread, so the delete runs on the UI thread and can be cancelled with
     * removeCallbacks.
     */
    private Handler handler = new Handler(); // handler for running delayed runnables
    /**
     * Maps a notification id to its pending delete runnable; entries are added in startdelete.
     */
    HashMap<Integer, Runnable> pendingRunnables = new HashMap<>();

    /**
     * Example: swiping position 2 with id 14 schedules deleteNoti("14") in 3000 ms; tapping Undo
     * before then cancels it and addnoti re-reads row 14 and puts it back at index 2.
     */
    public void startdelete(int swipepos,int notiid){
        final int swipepos1=swipepos;
        final int notiid1=notiid;
        Runnable pendingRemovalRunnable = new Runnable() {
            @Override
            public void run() {
                deleteNoti(String.valueOf(notiid1));
            }
        };
        handler.postDelayed(pendingRemovalRunnable, 3000);
        pendingRunnables.put(notiid1, pendingRemovalRunnable);
        // The Snackbar lasts 3000 ms, the same as the delete delay, so Undo is offered only while
        // the row still exists in the table.
        Snackbar snackbar =Snackbar.make(findViewById(android.R.id.content), "Notification Deleted", 3000).setAction("Undo", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeCallbacks(pendingRemovalRunnable);
                //undo deleting runnable
                addnoti(swipepos1,String.valueOf(notiid1));
            }
        });
        snackbar.show();

    }
    /**
     * Clears the toolbar menu first so that inflating it again does not add the mark-as-read items
     * twice.
     */
    public void loadmenu(){
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.maskasread);

    }
    private int lastFirstVisiblePosition;
    @Override
    protected void onPause() {
        super.onPause();
        isloaded=false;
        // Saved so that onResume can scroll back to it; before the first pause the field is still
        // 0, which scrolls to the top.
        lastFirstVisiblePosition = ((LinearLayoutManager)recycler.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // Pairs with the registration in onResume; without it the receiver would keep calling
        // show() and showing Snackbars while the screen is hidden.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mRegistrationBroadcastReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.maskasread, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes this class name to the login check each time the screen comes back to the front.
        globalClass.checkLogin(getClass().getName());
        isloaded=true;
        recycler.getLayoutManager().scrollToPosition(lastFirstVisiblePosition);
        // Reloads from the database so that changes made while the screen was paused, such as new
        // pushes or finished delayed deletes, appear.
        show();

        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mRegistrationBroadcastReceiver,
                new IntentFilter("pushnotification"));
        // Runs after the menu and list exist, because the help prompts point at the first toolbar
        // menu item and at list item views.
        showhelp();
    }
    /**
     * Opens the database, rebuilds the list for this module and user, sets a new adapter and
     * closes the cursor and the database, so every caller gets a fresh copy from the table.
     */
    public void show() {
        mydatabase.createdb();
        notificationModelList.clear();
        // Sort order: important first, then by read value descending, then newest id first; for
        // example rows (id 5, imp 1), (id 7, imp 1) and (id 9, imp 0) with equal read come out as
        // 7, 5, 9.
        Cursor c = mydatabase.sqldb.query(TNAME, null,"module=? and userid=?",new String[]{module,userid}, null,
                null,"imp DESC,read DESC,id DESC");
        int i = 0;
        while (c.moveToNext()) {
            // Every column read here must be non-null, otherwise trim() throws.
            NotiListModel nm= new NotiListModel(c.getString(0).trim(),
                    c.getString(2).trim(),
                    c.getString(3).trim(),
                    c.getString(6).trim(),
                    c.getString(7).trim(),
                    c.getString(8).trim());
            notificationModelList.add(nm);
            i++;
        }
        notificationAdapter = new NotiListSubAdapter(this, notificationModelList);
        recycler.setAdapter(notificationAdapter);
        notificationAdapter.notifyDataSetChanged();
        c.close();
        // Closed here, so every other method must call createdb() again before it touches sqldb.
        mydatabase.sqldb.close();
    }
    /**
     * Looks the row up by id alone and reads the same columns as show(); if the row is already
     * gone, the loop body never runs and nothing is reinserted.
     */
    public void addnoti(int swipepos,String notiid) {
        mydatabase.createdb();
        Cursor c = mydatabase.sqldb.query(TNAME, null,"id=?",new String[]{notiid}, null,
                null,null);

        while (c.moveToNext()) {
            Log.e("ADDNotiID-->", c.getString(0));
            NotiListModel nm = new NotiListModel(c.getString(0).trim(),
                    c.getString(2).trim(),
                    c.getString(3).trim(),
                    c.getString(6).trim(),
                    c.getString(7).trim(),
                    c.getString(8).trim());
            // The index is the one saved at swipe time, so the item goes back where it was as long
            // as the list has not changed in between.
            notificationModelList.add(swipepos, nm);
            notificationAdapter.notifyDataSetChanged();
        }
        c.close();
        mydatabase.sqldb.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
        }else if(item.getItemId()==R.id.read) {
            // The dialog is built on the context returned by globalClass.getcontext().
            final AlertDialog.Builder builder = new AlertDialog.Builder(globalClass.getcontext());
            builder.setTitle("Sure");
            builder.setMessage("This will mark all the notification's are read?");

            builder.setCancelable(false).
                    setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            update();
                            Toast.makeText(getApplicationContext(),"All marked as read",Toast.LENGTH_SHORT).show();
                        }
                    });
            builder.show();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Applies the update to every row of this module and user, then closes the database and
     * reloads through show() so that the order, which depends on read, is refreshed.
     */
    public  void update(){

        mydatabase.createdb();
        try {
            ContentValues cv=new ContentValues();
            // Writes "0" to the read column of the signed-in user's rows in this module.
            cv.put("read","0");
            // Any exception from the update is swallowed, so the database is still closed and the
            // list is still reloaded.
            mydatabase.sqldb.update(TNAME,cv,"module=? and userid=?", new String[]{module,userid});
        }catch(Exception e){

        }
        mydatabase.sqldb.close();
        show();
    }
    /**
     * Opens the database and leaves it open; no rows are loaded into the list here.
     */
    public void cleartemp(){
        mydatabase.createdb();
        String query2="DELETE FROM tempnoti";
        mydatabase.sqldb.execSQL(query2);
    }
    /**
     * Runs from the delayed handler. It removes only the row with this id, then broadcasts module
     * "clear", which the receiver above deliberately ignores.
     */
    private void deleteNoti(String notiid) {
        mydatabase.createdb();
        mydatabase.sqldb.delete(TNAME, "id=?", new String[]{notiid});
        Intent pushNotification = new Intent("pushnotification");
        pushNotification.putExtra("module", "clear");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(pushNotification);
    }
    /**
     * Set true before the first prompt and reset only in onCreate, so the tour starts at most once
     * per activity instance.
     */
    public boolean helpshowing;
    /**
     * Key passed to the help-shown checks, so each screen tracks its own tour.
     */
    String classname=this.getClass().getSimpleName();
    public void showhelp(){
        try {
            // Both conditions are needed: the flag stops repeats within this instance, and
            // globalClass decides whether this screen's tour is still pending.
            if(!helpshowing && globalClass.ifHelpNotShown(classname)) {
                helpshowing=true;
                // Three prompts are chained, each opening when the one before it is dismissed: the
                // first toolbar menu item, then the list row view, then the important marker.
                new MaterialTapTargetPrompt.Builder(NotiByModule.this)
                        .setTarget(findViewById(toolbar.getMenu().getItem(0).getItemId()))
                        .setPrimaryText("Read all")
                        .setIconDrawable(getResources().getDrawable(R.drawable.ic_done_all_blue_24dp))
                        .setSecondaryText("By using this you can mark all the notification's as read.")
                        .setBackgroundColour(getApplicationContext().getResources().getColor(R.color.colorAccent))
                        .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                            @Override
                            public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                // Checking isloaded stops the next prompt from opening after
                                // onPause, for example when the user leaves while a prompt is
                                // showing.
                                if (state == MaterialTapTargetPrompt.STATE_DISMISSED && isloaded) {
                                    new MaterialTapTargetPrompt.Builder(NotiByModule.this)
                                            .setTarget(findViewById(R.id.relative))
                                            .setPrimaryText("Notification")
                                            .setSecondaryText("You can click to open and swipe left to delete the notification's.")
                                            .setBackgroundColour(getApplicationContext().getResources().getColor(R.color.colorAccent))
                                            .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                                @Override
                                                public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                                    if (state == MaterialTapTargetPrompt.STATE_DISMISSED && isloaded) {
                                                        new MaterialTapTargetPrompt.Builder(NotiByModule.this)
                                                                .setTarget(findViewById(R.id.imp))
                                                                .setPrimaryText("Important")
                                                                .setSecondaryText("You can mark a notification important by using this.")
                                                                .setBackgroundColour(getApplicationContext().getResources().getColor(R.color.colorAccent))
                                                                .setPromptStateChangeListener(new MaterialTapTargetPrompt.PromptStateChangeListener() {
                                                                    @Override
                                                                    public void onPromptStateChanged(MaterialTapTargetPrompt prompt, int state) {
                                                                        // updateHelpShownSucessFully is called only when all
                                                                        // three prompts were dismissed while the screen was
                                                                        // loaded; a tour that is cut short skips this call.
                                                                        if (state == MaterialTapTargetPrompt.STATE_DISMISSED && isloaded) {
                                                                            globalClass.updateHelpShownSucessFully(classname);
                                                                        }
                                                                    }
                                                                })
                                                                .show();
                                                    }
                                                }
                                            })
                                            .show();
                                }
                            }
                        })
                        .show();

            }
        }catch (NullPointerException e){
            // A NullPointerException while building the prompts is only logged; helpshowing stays
            // true, so this instance does not try the tour again.
            e.printStackTrace();
        }
    }
}
