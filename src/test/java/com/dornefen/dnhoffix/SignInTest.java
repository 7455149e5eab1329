package com.dornefen.dnhoffix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dornefen.dnhoffix.Trouble.SecurityQuestion;
import com.dornefen.dnhoffix.Utils.GlobalClass;
import com.dornefen.dnhoffix.Utils.Mydatabase;

import org.junit.Test;

public class SignInTest extends AppTestBase {

    @Test
    public void launcherOpensLoginForNobody() {
        Activity login = follow(launch(Splash.class, new Intent()));
        assertTrue(login instanceof Login);
        assertTrue(login.findViewById(R.id.userid) instanceof EditText);
        assertTrue(login.findViewById(R.id.password) instanceof EditText);
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginbtn).getVisibility());
    }

    @Test
    public void signInStoresProfileAndOpensSecurityQuestion() {
        Login login = login("dnh1001", "pass1001");
        waitFor(login::isFinishing);
        assertTrue(follow(login) instanceof SecurityQuestion);
        GlobalClass prefs = prefs();
        assertEquals("DNH1001", prefs.userid);
        assertEquals("1", prefs.id);
        assertEquals(Login.convertPassMd5("pass1001"), prefs.getStringvalue(prefs.vpassword));
        assertEquals("9876543210", prefs.contactno);
        Mydatabase db = new Mydatabase(app);
        db.createdb();
        Cursor sound = db.sqldb.query(db.sound, null, "module=?", new String[]{"other"}, null, null, null);
        assertEquals(1, sound.getCount());
        assertTrue(backend.user("DNH1001").toString().contains("device-one"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Login login = login("DNH1001", "nope");
        TextView error = login.findViewById(R.id.error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertTrue(error.getText().length() > 0);
        assertTrue(!login.isFinishing());
    }
}
