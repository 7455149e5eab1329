package com.dornefen.dnhoffix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dornefen.dnhoffix.Trouble.SecurityQuestion;
import com.dornefen.dnhoffix.Utils.GlobalClass;

/**
 * The launcher: a signed-in user goes Home once the security question was seen, to the question
 * before that, and everyone else to Login.
 */
public class Splash extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalClass globalClass = new GlobalClass(this);
        Intent i;
        if (!globalClass.isloggedin()) {
            i = new Intent(this, Login.class);
            i.putExtra("comingfrom", getClass().getName());
        } else if (globalClass.getStringvalue(globalClass.vlogoutquestionseen).equals("1")) {
            i = new Intent(this, Home.class);
        } else {
            i = new Intent(this, SecurityQuestion.class);
        }
        startActivity(i);
        finish();
    }
}
