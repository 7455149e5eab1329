/*
 * Holds the four strings of one permission row: a title, an explanation, status text compared
 * against "granted" or "notgranted", and the Android permission name passed to the request, which
 * is empty for the overlay row.
 */
package com.dornefen.dnhoffix.Permission;

public class permission_list_model {
    String title;
    String message;
    String status;

    public String getPermission() {
        return permission;
    }

    String permission;

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public String getTitle() {
        return title;
    }

    public permission_list_model(String title, String message, String status, String permission) {
        this.title = title;
        this.message = message;
        this.status = status;
        this.permission = permission;
    }
}
