/*
 * Binds each permission_list_model to a row showing its title, its message and a status button,
 * and turns a button tap into the next step for that permission. A row whose status is "granted"
 * only answers with a dialog. The "Screen Overlay" row sends the user to the system overlay
 * settings through the host activity. Any other row calls Permissions.askpermission, whose answer
 * arrives in Permissions.onRequestPermissionsResult.
 */
package com.dornefen.dnhoffix.Permission;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dornefen.dnhoffix.R;
import com.dornefen.dnhoffix.Utils.GlobalClass;

import java.util.List;

public class permission_list_adapter extends RecyclerView.Adapter<permission_list_adapter.MyViewHolder> {
    private List<permission_list_model> permission_list_models;
    Context c;
    GlobalClass globalClass;
    Activity activity;

    /**
     * The list is held by reference, so a caller that refills it sees the change after a notify;
     * the context must be an Activity, because it is cast for startActivityForResult.
     */
    public permission_list_adapter(Context c, List<permission_list_model> permlist) {
        permission_list_models = permlist;
        this.c = c;
        globalClass = new GlobalClass(c);
        activity = (Activity) c;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, message;

        Button button;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            message = (TextView) view.findViewById(R.id.msg);

            button = (Button) view.findViewById(R.id.button);

        }
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.permissionlist, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // The listener below captures this row's model and is set again on every bind, because a
        // recycled holder may have shown another row.
        final permission_list_model permission = permission_list_models.get(position);
        holder.title.setText(permission.getTitle());
        // Status is compared to "granted" ignoring case; any other value, "notgranted" included,
        // gets the red "Click to grant" label.
        if (permission.getStatus().equalsIgnoreCase("granted")) {
            holder.button.setText("Granted");
            holder.button.setTextColor(c.getResources().getColor(R.color.colorPrimary));
        } else {
            holder.button.setText("Click to grant");
            holder.button.setTextColor(c.getResources().getColor(R.color.colorRed));
        }
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (permission.getStatus().equalsIgnoreCase("granted")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(c);
                    builder.setTitle("Permission Already Granted!")
                            .setCancelable(false)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {
                    // Matched by title, because the overlay row has no runtime permission string
                    // to request.
                    if (permission.getTitle().equalsIgnoreCase("Screen Overlay")) {
                        Toast.makeText(c, "We need overlay permission please turn it on to use our app", Toast.LENGTH_LONG).show();
                        AlertDialog.Builder builder = new AlertDialog.Builder(c);
                        builder.setTitle("Turn on permission");
                        builder.setMessage("Please turn on overlay permission.There are some functions in our app that uses it.")
                                .setCancelable(false)
                                .setPositiveButton("Turn On", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The package: URI opens the overlay switch for this app;
                                        // when the host is Permissions, the list refreshes in
                                        // onResume rather than through the 2084 result.
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + c.getPackageName()));
                                        activity.startActivityForResult(intent, 2084);
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    } else {
                        // Static call: the request is made on the activity held by
                        // Permissions.globalClass, not on this adapter's own context.
                        Permissions.askpermission(permission.getPermission());
                    }
                }
            }
        });


        holder.message.setText(permission.getMessage());
    }


    @Override
    public int getItemCount() {
        return permission_list_models.size();
    }

}
