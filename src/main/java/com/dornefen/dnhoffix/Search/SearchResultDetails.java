/*
 * Shows saved search results one per page in a horizontal, snapping list, filtered by a type
 * picked from a toolbar spinner. onCreate reads the starting type and search text from the intent,
 * sets up the list and a scroll listener that keeps currentpos on the visible page, then
 * getToolbaready fills the spinner, selects the starting type and loads its rows through show.
 * show joins a counted run of columns from each matching row into one string per page. The
 * navigation buttons and the number dialog all move the list using currentpos and the adapter's
 * item count.
 */
package com.dornefen.dnhoffix.Search;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;

import java.util.ArrayList;
import java.util.List;

public class SearchResultDetails extends AppCompatActivity {
    RecyclerView recycler;
    GlobalClass globalClass;
    String type = "";
    String stext = "";
    /**
     * Replaced by a new instance on each call to show.
     */
    private ConsumerDetailListAdapter consumerDetailListAdapter;
    private List<ConsumerDetailListModel> consumerDetailListModels = new ArrayList<>();
    LinearLayoutManager mLayoutManager;
    Spinner spinner;
    String spinnerfiller[];
    Mydatabase mydatabase;
    Toolbar toolbar;
    FloatingActionButton next, previous, gotoresult;
    FloatingActionButton first, last;
    /**
     * Zero-based position of the page in view, written only by the scroll listener and read by the
     * next and previous buttons.
     */
    int currentpos = 0;
    TextView result;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.searchresultdetails);
        // Both extras are read without a null check, so this screen expects to be started with
        // "type" and "stext" set.
        type = getIntent().getExtras().getString("type");
        stext = getIntent().getExtras().getString("stext");
        mydatabase = new Mydatabase(this);
        globalClass = new GlobalClass(this);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        mLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        recycler.setLayoutManager(mLayoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With one page per screen this is the page in view; during a scroll it follows
                // the page entering from the right.
                currentpos = mLayoutManager.findLastVisibleItemPosition();

                // The label is one-based, so last visible position 2 in a list of 10 reads "Result
                // 3 of 10". The result field is assigned below, before any layout or scroll can
                // fire this.
                result.setText("Result " + (mLayoutManager.findLastVisibleItemPosition() + 1) + " of " + recycler.getAdapter().getItemCount());

            }
        });
        // Pager snapping settles every fling on exactly one item, so the list behaves like pages.
        SnapHelper mSnapHelper = new PagerSnapHelper();
        mSnapHelper.attachToRecyclerView(recycler);
        result = (TextView) findViewById(R.id.result);
        // Must run after recycler and result are set, because it calls show, which attaches the
        // adapter the scroll listener reads.
        getToolbaready();


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, passing this class name to the login check.
        globalClass.checkLogin(this.getClass().getName());
    }

    public void getToolbaready() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        previous = (FloatingActionButton) findViewById(R.id.previous);
        first = (FloatingActionButton) findViewById(R.id.first);
        next = (FloatingActionButton) findViewById(R.id.next);
        last = (FloatingActionButton) findViewById(R.id.last);
        gotoresult = (FloatingActionButton) findViewById(R.id.gotoresult);
        spinner = (Spinner) findViewById(R.id.spinner);
        // Must come before the listener and setSelection below, since both read spinnerfiller.
        fillspinner();
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Child 0 is the view showing the current choice; it can be null before the
                // spinner is laid out.
                TextView selectedText = (TextView) adapterView.getChildAt(0);
                if (selectedText != null) {
                    selectedText.setTextColor(Color.WHITE); // Set the Text Color to White
                }
                // While firstime is true the setup block below loads the list itself, so the
                // listener skips its own reload.
                if (!firstime) {
                    // The lowercased label becomes the type used by show as its filter.
                    type = spinnerfiller[i].toLowerCase();
                    show();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        if (firstime) {
            // getquenumber returns 0 when nothing matches, so an unknown type selects the first
            // entry.
            spinner.setSelection(getquenumber(spinnerfiller, type.toLowerCase()));
            show();
            firstime = false;
        }
        gotoresult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchResultDetails.this);
                builder.setTitle("Enter Number");

                final EditText input = new EditText(SearchResultDetails.this);
                InputFilter[] filterArray = new InputFilter[1];
                // Ten digits at most keeps the typed number well inside the long range parsed
                // below.
                filterArray[0] = new InputFilter.LengthFilter(10);
                input.setFilters(filterArray);
                input.setInputType(InputType.TYPE_CLASS_NUMBER);
                builder.setView(input);
                builder.setPositiveButton("Goto", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (input.getText().toString().trim().length() > 0) {
                            // Input is one-based; zero is turned away here.
                            // Read as a long: ten digits can pass the int range.
                            if (Long.parseLong(input.getText().toString()) <= 0) {
                                Toast.makeText(getApplicationContext(), "Results start from 1.You cannot enter 0", Toast.LENGTH_LONG).show();
                            } else if (Long.parseLong(input.getText().toString()) > recycler.getAdapter().getItemCount()) {
                                // A single result gets its own message instead of "from 1 to 1".
                                if (recycler.getAdapter().getItemCount() == 1) {
                                    globalClass.toastishort("Only one result is available.");
                                } else {
                                    Toast.makeText(getApplicationContext(), "Only " + recycler.getAdapter().getItemCount() + " Results are available. Enter a number from 1 to " + recycler.getAdapter().getItemCount(), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                // Earlier checks bound the value by the item count, so it fits an
                                // int here; subtracting one makes it zero-based, so typing 5
                                // scrolls to position 4.
                                recycler.scrollToPosition((Integer.parseInt(input.getText().toString()) - 1));
                            }
                        } else {
                            globalClass.toastitlong("Empty! You should enter the result number.");
                        }
                    }
                });

                builder.show();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The runnable reads currentpos when it runs, 100 ms after the tap, not at the
                // moment of the tap.
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                // No scroll from the last index; with 10 results nothing happens
                                // at position 9.
                                if(currentpos!=recycler.getAdapter().getItemCount() - 1) {
                                    recycler.smoothScrollToPosition(currentpos + 1);
                                }
                            }
                        },
                        100);
                globalClass.logit("First->", "0");

            }
        });
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                // No scroll when already on the first page.
                                if(currentpos!=0) {
                                    recycler.smoothScrollToPosition(currentpos - 1);
                                }
                            }
                        },
                        100);

                globalClass.logit("First->", "0");

            }
        });
        first.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                // More than 20 pages from the start, the list jumps at once
                                // instead of animating past each page.
                                if(currentpos>20) {
                                    recycler.scrollToPosition(0);
                                }else{
                                    recycler.smoothScrollToPosition(0);
                                }
                            }
                        },
                        100);
                globalClass.logit("First->", "0");
            }
        });
        last.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new android.os.Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                // With more than 20 results the list jumps straight to the last
                                // index, so 25 results land on position 24 without animation.
                                if(recycler.getAdapter().getItemCount()>20) {
                                    globalClass.logit("LastGREATER->", recycler.getAdapter().getItemCount() + "");
                                    recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
                                }else{
                                    globalClass.logit("LastSMAKER->", recycler.getAdapter().getItemCount() + "");
                                    recycler.smoothScrollToPosition(recycler.getAdapter().getItemCount());
                                }
                            }
                        },
                        100);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the spinner with one entry per type by grouping the search result table on its type
     * column. Column 1 of each row goes through getfullform to give the label.
     */
    public void fillspinner() {
        // Called before each query so the database handle is ready.
        mydatabase.createdb();
        Cursor c = mydatabase.sqldb.query(mydatabase.searchresult, null, null, null, "type", null, null);

        // Sized by the grouped row count, so each type gets one slot in order.
        spinnerfiller = new String[c.getCount()];
        int i = 0;
        while (c.moveToNext()) {
            spinnerfiller[i] = globalClass.getfullform(c.getString(1));
            i++;
        }
        c.close();
        // Uses the toolbar spinner layout so the entries match the toolbar style.
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getApplicationContext(), R.layout.custom_spinner_toolbar, spinnerfiller);

        // Set Adapter to Spinner
        spinner.setAdapter(aa);
    }

    /**
     * True only until the first load in getToolbaready.
     */
    boolean firstime = true;

    /**
     * Loads every row whose type equals the current type and builds one string per row. Column 2
     * holds how many content columns follow from column 3, and those are joined in order; a row
     * with "3" in column 2 gives columns 3, 4 and 5 joined. A count of 0 leaves that entry null.
     * The new adapter always starts the list again at the first page.
     */
    public void show() {
        mydatabase.createdb();
        Cursor c = mydatabase.sqldb.query(mydatabase.searchresult, null, "type=?", new String[]{type}, null, null, null);

        String[] values = new String[c.getCount()];

        int i = 0;
        while (c.moveToNext()) {

            // Column 2 is parsed as an int, so it must hold a whole number.
            for (int k = 0; k < Integer.parseInt(c.getString(2)); k++) {
                if (k == 0) {
                    // The first column starts the string; later ones are appended after passing
                    // through checknull.
                    values[i] = globalClass.checknull(c.getString(k + 3));

                } else
                    values[i] += globalClass.checknull(c.getString(k + 3));
            }


            i++;
        }
        c.close();
        // The search text goes to the adapter with each page's text.
        consumerDetailListAdapter = new ConsumerDetailListAdapter(this, values, stext);
        recycler.setAdapter(consumerDetailListAdapter);
        consumerDetailListAdapter.notifyDataSetChanged();
    }

    /**
     * Compares each entry with que, ignoring case, and returns the index of the last match, or 0
     * when there is none; an empty array also gives 0.
     */
    public int getquenumber(String[] array, String que) {
        int aPosition = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i].toLowerCase().equalsIgnoreCase(que)) {
                aPosition = i;
            }
            globalClass.logit("FOUND IT->", array[i].toLowerCase() + "----" + que);
        }
        return aPosition;
    }

}
