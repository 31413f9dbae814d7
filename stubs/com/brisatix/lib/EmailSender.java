// Stand-in for the maker's e-mail helper: opens the user's mail app with to, subject and body.
package com.brisatix.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class EmailSender {

    // Tries a mailto: ACTION_SENDTO first, then an ACTION_SEND chooser for message/rfc822.
    public static void send(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (to == null ? "" : to)));
        fill(intent, to, subject, body);
        try {
            start(context, intent);
        } catch (ActivityNotFoundException e) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("message/rfc822");
            fill(send, to, subject, body);
            try {
                start(context, Intent.createChooser(send, subject));
            } catch (ActivityNotFoundException e2) {
                Log.e("EmailSender", "no e-mail app", e2);
            }
        }
    }

    private static void fill(Intent intent, String to, String subject, String body) {
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
