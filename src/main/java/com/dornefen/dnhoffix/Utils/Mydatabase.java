/*
 * Keeps the app's local SQLite tables and the helpers that read and write them. Every method first
 * calls createdb, which closes any open handle in sqldb, reopens the file through the context and
 * runs idempotent CREATE TABLE IF NOT EXISTS statements, so tables dropped by cleardatabase come
 * back empty on the next call. Some methods close sqldb afterwards and others leave it open for
 * the next createdb to close. GETChangeLOGOnline posts to the server and, on success, replaces the
 * changelog table through clearchangelog and insertintochangelog.
 */
package com.dornefen.dnhoffix.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mydatabase extends SQLiteOpenHelper {

    /**
     * onCreate stamps this on the file with setVersion. onUpgrade only reruns the IF NOT EXISTS
     * creation, so raising the number adds missing tables but never alters existing ones.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "offix";
    Context context;
    /**
     * The queries below use these table names, and callers can read them because the fields are
     * public.
     */
    public String allinfo = "allinfo";
    public String subinfo = "subinfo";
    public String notification = "notification";
    public String tempnoti = "tempnoti";
    public String changelog = "changelog";
    public String searchresult = "searchresult";
    public String blockrequest = "blockrequest";
    public String pendingacess = "pendingacess";
    public String help = "help";
    public String sound = "sound";
    public String accesstable = "accesstable";
    /**
     * Each createdb call replaces this handle and closes the previous one first, so a handle taken
     * from here is closed by the next call into this class.
     */
    public SQLiteDatabase sqldb;
    GlobalClass globalClass;
    /**
     * Built once with the userid stored when this object is constructed, so its endpoints use the
     * base address chosen for that id.
     */
    url geturl;

    public Mydatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        globalClass = new GlobalClass(context);
        geturl = new url(context, globalClass.getStringvalue("userid"));
    }

    /**
     * Every method here calls this first. It reopens sqldb and makes sure the schema exists.
     */
    public void createdb() {
        onCreate(sqldb);
    }

    /**
     * Reopens, inserts one row and closes. GETChangeLOGOnline calls it once per entry after
     * clearchangelog has emptied the table.
     */
    public void insertintochangelog(String version, String desc) {
        createdb();
        ContentValues values = new ContentValues();
        values.put("version", version);
        values.put("desc", desc);
        sqldb.insert(changelog, null, values);
        sqldb.close();
    }

    /**
     * Counts every changelog row. Zero means no entries are stored.
     */
    public int checkdatabaseforchangelog() {
        createdb();
        Cursor c = sqldb.query(changelog, null, null, null, null, null, null);
        int rows = c.getCount();
        c.close();
        return rows;

    }

    /**
     * Grouping by version gives one row per version, highest id first. When a version appears
     * twice, SQLite picks which row's desc comes back. The cursor stays open and the caller must
     * close it.
     */
    public Cursor getchangelog() {
        createdb();
        Cursor c = sqldb.query(changelog, null, null, null, "version", null, "id DESC");
        return c;

    }

    public void clearchangelog() {
        createdb();
        String query2 = "DELETE FROM " + changelog;
        sqldb.execSQL(query2);
        sqldb.close();
    }

    /**
     * Leaves sqldb open, unlike clearchangelog.
     */
    public void clearsearchresulttable() {
        createdb();
        String query2 = "DELETE FROM " + searchresult;
        sqldb.execSQL(query2);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Each call opens a fresh handle (Search counts columns right after adding some): the
        // previous one is closed first, so handles do not pile up.
        if (sqldb != null && sqldb.isOpen()) {
            sqldb.close();
        }
        // Opens the file directly, so the sqLiteDatabase argument that SQLiteOpenHelper passes in
        // is ignored.
        sqldb = context.openOrCreateDatabase(DATABASE_NAME, SQLiteDatabase.CREATE_IF_NECESSARY, null);
        sqldb.setLocale(Locale.getDefault());
        // Sets the stored version to the current one, so SQLiteOpenHelper's own open path sees the
        // file neither as new nor as older.
        sqldb.setVersion(DATABASE_VERSION);
        // IF NOT EXISTS turns each statement into a no-op on an existing table. That lets this run
        // before every operation without touching existing rows.
        String query1 = "CREATE TABLE IF NOT EXISTS " + allinfo + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,module TEXT,value TEXT)";
        sqldb.execSQL(query1);

        String query2 = "CREATE TABLE IF NOT EXISTS " + subinfo + " (module TEXT,label TEXT,value TEXT)";
        sqldb.execSQL(query2);

        String query3 = "CREATE TABLE IF NOT EXISTS " + notification + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,module TEXT,title TEXT,message Text,url Text,type Text,time Text,read Text,imp TEXT,userid TEXT)";
        sqldb.execSQL(query3);

        String query4 = "CREATE TABLE IF NOT EXISTS " + tempnoti + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,module TEXT,title TEXT,message TEXT)";
        sqldb.execSQL(query4);

        String query5 = "CREATE TABLE IF NOT EXISTS " + changelog + " (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,version TEXT,desc TEXT)";
        sqldb.execSQL(query5);

        String query6 = "CREATE TABLE IF NOT EXISTS " + searchresult + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,type TEXT,fields TEXT)";
        sqldb.execSQL(query6);

        String query7 = "CREATE TABLE IF NOT EXISTS " + blockrequest + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,userid TEXT,username TEXT,blockfor TEXT,milli TEXT)";
        sqldb.execSQL(query7);

        String query8 = "CREATE TABLE IF NOT EXISTS " + pendingacess + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,userid TEXT,accessbyuserid TEXT,accessdate TEXT)";
        sqldb.execSQL(query8);

        String query9 = "CREATE TABLE IF NOT EXISTS " + help + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,title TEXT,videoid TEXT)";
        sqldb.execSQL(query9);

        String query10 = "CREATE TABLE IF NOT EXISTS " + sound + "(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,module TEXT,sound TEXT,push Text)";
        sqldb.execSQL(query10);
        // The time column has no declared type, so SQLite gives it no type affinity.
        String query11 = "CREATE TABLE IF NOT EXISTS " + accesstable + "(aid INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,id TEXT,userid TEXT,secret Text,time)";
        sqldb.execSQL(query11);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Only reruns table creation. Existing tables keep their columns and rows, whatever the
        // version gap.
        createdb();
    }

    /**
     * Posts ddApp=Android to the changelog endpoint with a 30-second timeout and the default retry
     * count. Volley delivers the reply on the main thread.
     */
    public void GETChangeLOGOnline() {
        String url = geturl.changelogurl;
        globalClass.log("Change log url - " + url);
        String tag_json_obj = "changeLog";
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json_data = new JSONObject(response);
                            Log.e("JSON DATA - ", json_data.toString());
                            String status = json_data.getString("status");
                            // Only a status of exactly "true" replaces the table. Any other
                            // status, a parse error or a network error keeps the rows already
                            // stored.
                            if (status.equals("true")) {
                                // The table is cleared before the loop, so an entry missing
                                // version or desc throws out of the loop and leaves only the
                                // entries inserted before it.
                                clearchangelog();
                                JSONArray jsonArray = json_data.getJSONArray("changeLog");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject ij = (JSONObject) jsonArray.get(i);
                                    Log.e("Version - ", ij.getString("version"));
                                    Log.e("DESC - ", ij.getString("desc"));
                                    insertintochangelog(ij.getString("version"), ij.getString("desc"));
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("We Got Error - ", "Error: " + error.getMessage());

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("ddApp", "Android");
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                30000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }


    /**
     * Returns true when at least one blockrequest row has this userid. sqldb is left open.
     */
    public Boolean checkforuserinblockrequest(String userid) {
        Boolean isuser = false;
        createdb();
        Cursor c = sqldb.query(blockrequest, null, "userid=?", new String[]{userid}, null, null, null);
        if (c.getCount() > 0) {
            isuser = true;
        }
        c.close();

        return isuser;
    }

    /**
     * Upsert keyed on userid: updates the matching rows if any exist, otherwise inserts. This path
     * therefore never adds a second row for the same userid.
     */
    public void insertintoblockrequest(String userid, String username, String blockfor, String milli) {
        if (!checkforuserinblockrequest(userid)) {
            createdb();
            ContentValues values = new ContentValues();
            values.put("userid", userid);
            values.put("username", username);
            values.put("blockfor", blockfor);
            values.put("milli", milli);
            sqldb.insert(blockrequest, null, values);
            sqldb.close();
        } else {
            createdb();
            ContentValues values = new ContentValues();
            values.put("userid", userid);
            values.put("username", username);
            values.put("blockfor", blockfor);
            values.put("milli", milli);
            sqldb.update(blockrequest, values, "userid=?", new String[]{userid});
            sqldb.close();
        }

    }

    /**
     * Column 4 is milli in the blockrequest layout id, userid, username, blockfor, milli. With
     * several matches the last row read wins, and no match gives an empty string.
     */
    public String getmillifromblockrequest(String userid) {
        String milli = "";
        createdb();
        Cursor c = sqldb.query(blockrequest, null, "userid=?", new String[]{userid}, null, null, null);
        while (c.moveToNext()) {
            milli = c.getString(4).trim();
        }
        c.close();

        return milli;
    }

    /**
     * tablename, where and fieldname are spliced into the query as identifiers, and only equalto
     * is bound as a parameter. fieldname must be a column of the table, or getColumnIndex returns
     * -1 and the read fails. Returns the last matching row's value, or an empty string when
     * nothing matches.
     */
    public String getonefield(String tablename, String fieldname, String where, String equalto) {
        String data = "";
        createdb();
        Cursor c = sqldb.query(tablename, null, where + "=?", new String[]{equalto}, null, null, null);
        while (c.moveToNext()) {
            data = c.getString(c.getColumnIndex(fieldname));
        }
        c.close();

        return data;
    }


    /**
     * The local broadcast goes out even when no row matched, so listeners refresh either way.
     * sqldb is left open.
     */
    public void removefromblock(String userid) {
        createdb();
        sqldb.delete(blockrequest, "userid=?", new String[]{userid});
        Intent pushNotification = new Intent("removefromblock");
        pushNotification.putExtra("module", "removefromblock");
        LocalBroadcastManager.getInstance(context).sendBroadcast(pushNotification);
    }

    /**
     * Plain insert with no duplicate check, so repeated calls add repeated rows until
     * clearpendingaccess runs.
     */
    public void insertintopendingaccess(String userid, String accessbyuserid, String accessdate) {
        createdb();
        ContentValues values = new ContentValues();
        values.put("userid", userid);
        values.put("accessbyuserid", accessbyuserid);
        values.put("accessdate", accessdate);
        sqldb.insert(pendingacess, null, values);
    }


    /**
     * Also inserts without checking for an existing id. The aid column supplies the row key.
     */
    public void insertintoaccesstable(String id, String userid, String secret, String time) {
        createdb();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("userid", userid);
        values.put("secret", secret);
        values.put("time", time);
        sqldb.insert(accesstable, null, values);
    }

    public void clearpendingaccess() {
        createdb();
        String query1 = "DELETE FROM " + pendingacess;
        sqldb.execSQL(query1);
    }


    public void insertintohelp(String title, String videoid) {
        createdb();
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("videoid", videoid);
        sqldb.insert(help, null, values);
        Log.e("TITLE---->INSERT", title);
        Log.e("TITLE---->INSERT", videoid);
    }

    public void clearhelp() {
        createdb();
        String query1 = "DELETE FROM " + help;
        sqldb.execSQL(query1);
    }

    /**
     * The table names are collected before any drop, so the schema cursor is fully read first.
     * Tables starting with sqlite_ are internal and notification is kept, so notifications
     * survive. Every other table is dropped, and the next createdb recreates it empty.
     */
    public void cleardatabase() {
        createdb();
        Cursor cursor = sqldb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        try {
            List<String> tables = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
            for (String table : tables) {
                if (table.startsWith("sqlite_") || table.equalsIgnoreCase("notification")) {
                    continue;
                }
                sqldb.execSQL("DROP TABLE IF EXISTS " + table);
                Log.v("DATABASE", "Dropped table " + table);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Adds a default sound row for each allinfo module (column 1) that has none. Module io gets
     * sound 1, any other gets 2, and push is 1 for all. Existing sound rows are never changed. The
     * lookup runs for each allinfo row, so a module listed twice gets one row: the first pass
     * inserts it and the second finds a count of 1.
     */
    public void refreshsoundlist() {
        createdb();
        Cursor c = sqldb.query(allinfo, null, null, null, null, null, null, null);
        while (c.moveToNext()) {
            Cursor c2 = sqldb.query(sound, null, "module=?", new String[]{c.getString(1)}, null, null, null);
            if (c2.getCount() == 0) {
                ContentValues values = new ContentValues();
                values.put("module", c.getString(1));

                if (c.getString(1).equalsIgnoreCase("io")) {
                    values.put("sound", "1");
                    Log.e("MODULE-" + c.getString(1), "PUSH - 1" + " " + "Sound - 2");
                } else {
                    values.put("sound", "2");
                    Log.e("MODULE-" + c.getString(1), "PUSH - 1" + " " + "Sound - 1");
                }
                values.put("push", "1");
                sqldb.insert(sound, null, values);
            }
            c2.close();
        }
        c.close();
    }

}
