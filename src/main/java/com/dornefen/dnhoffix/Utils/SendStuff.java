/*
 * Fire-and-forget delivery of a text message to watches: the constructor does all the work, so
 * creating an instance is the call. It asks the node client for the connected nodes, then starts a
 * separate sendMessage of the same UTF-8 bytes on the given path for each node. Every outcome,
 * success or failure at either step, ends in a log line. Nothing is returned, and the constructor
 * returns before any of this completes.
 */
package com.dornefen.dnhoffix.Utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends a message on a path (e.g. "/showotppage") to every connected wear node.
 * Without Play services or a watch it only logs.
 */
public class SendStuff {
    private static final String TAG = "SendStuff";

    public SendStuff(final Context context, String message, final String path) {
        // A null message is sent as an empty payload instead of failing.
        final byte[] bytes = (message == null ? "" : message).getBytes(StandardCharsets.UTF_8);
        try {
            // Both calls return Tasks whose listeners run later on the main thread; an empty node
            // list simply sends nothing.
            Wearable.getNodeClient(context).getConnectedNodes()
                    .addOnSuccessListener(new OnSuccessListener<List<Node>>() {
                        @Override
                        public void onSuccess(List<Node> nodes) {
                            for (final Node node : nodes) {
                                // Each node has its own try, so a failure for one node does not
                                // stop the sends to the others.
                                try {
                                    Wearable.getMessageClient(context).sendMessage(node.getId(), path, bytes)
                                            .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                                @Override
                                                public void onSuccess(Integer requestId) {
                                                    Log.e(TAG, "Sent " + path + " to " + node.getDisplayName());
                                                }
                                            })
                                            .addOnFailureListener(new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception e) {
                                                    Log.e(TAG, "Sending to " + node.getDisplayName() + " failed: " + e.getLocalizedMessage());
                                                }
                                            });
                                } catch (Exception e) {
                                    Log.e(TAG, "Sending failed: " + e.getLocalizedMessage());
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.e(TAG, "No wear nodes: " + e.getLocalizedMessage());
                        }
                    });
        } catch (Exception e) {
            // Catches failures thrown before any Task exists, such as when the Wearable API cannot
            // be reached.
            Log.e(TAG, "Wearable API unavailable: " + e.getLocalizedMessage());
        }
    }
}
