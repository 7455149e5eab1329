/*
 * Builds the server endpoint addresses for one user. The constructor resolves the base once
 * through geturl and stores each endpoint as that base plus a path. A url instance therefore keeps
 * these addresses even if the userid changes later.
 */
package com.dornefen.dnhoffix.Utils;

import android.content.Context;

public class url {
    public String changeLog;
    private String my_url = "http://api.example/offix.apis/";
    String uid = "";
    GlobalClass globalClass;

    public url(Context context, String uid) {
        globalClass = new GlobalClass(context);
        this.uid = uid;
        // Field initializers run before this body even though the fields are declared below, so
        // these assignments overwrite dashboardurl's empty default.
        dashboardurl = geturl() + "Dashboard/";
        changelogurl = geturl() + "changeLog/";
        searchurl = geturl() + "searchInSite/";
        updateChangeLog = geturl() + "updateChangeLog/";
        setAccessUser = geturl() + "setAccessUser/";
        loginurl = geturl() + "login/";
        logouturl = geturl() + "logout/";
        pushurl = geturl() + "push/";
        updateProfile = geturl() + "updateProfile/";
        getProfile = geturl() + "getProfile/";
        registerToken = geturl() + "register/";
        pairAccount = geturl() + "pairAccount/";

        AccessUsers = geturl() + "AccessUsers/";

        getAccessKey = geturl() + "getAccessKey/";
        SecurityAdd = geturl() + "SecurityAdd/";

        getSecurityQuestion = geturl() + "getSecurityQuestion/";
        validateIMEI = geturl() + "validateIMEI/";
        logOutFromDevice = geturl() + "logOutFromDevice/";
        UpdateLogoutAttempt = geturl() + "UpdateLogoutAttempt/";

    }

    public String dashboardurl = "";
    public String changelogurl;
    public String searchurl;
    public String updateChangeLog;
    public String setAccessUser;
    public String loginurl;
    public String logouturl;
    public String pushurl;
    public String updateProfile;
    public String getProfile;
    public String registerToken;
    public String pairAccount;

    public String AccessUsers;

    public String getAccessKey;
    public String SecurityAdd;

    public String getSecurityQuestion;
    public String validateIMEI;
    public String logOutFromDevice;
    public String UpdateLogoutAttempt;

    /**
     * A uid longer than two characters takes its base from geturlfromfile plus the API path. A
     * shorter uid returns my_url as it stands, which is the default API address from the field
     * initializer. Repeated calls do not stack the path, because getmeterurl overwrites my_url
     * first.
     */
    public String geturl() {
        if (uid.length() > 2) {
            my_url = getmeterurl() + "offix.apis/";
        }
        return my_url;
    }

    /**
     * Also overwrites my_url. For a short uid it sets the bare host, so a later geturl call
     * returns that host without the API path.
     */
    public String getmeterurl() {
        if (uid.length() <= 2) {
            my_url = "http://api.example/";
        } else {
            my_url = globalClass.geturlfromfile();
        }
        return my_url;
    }

}
