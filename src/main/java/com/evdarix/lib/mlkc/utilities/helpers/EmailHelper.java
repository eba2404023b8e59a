/*
 * Packs a mail into a send intent and shows the system chooser from the session's activity or,
 * failing that, its context. The listener then hears whether any app could take it.
 */
package com.evdarix.lib.mlkc.utilities.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;

import com.evdarix.lib.mlkc.session.Session;

/** Hands a mail to the user's mail app. */
public final class EmailHelper {

    public interface Listener {
        /** @param sent true when a mail app was offered the mail. */
        void onEmailResult(boolean sent);
    }

    public static void sendEmail(Session session, String to, String subject, String body, String supportInfo,
                                 boolean html, Listener listener) {
        // supportInfo is appended right after body with no separator; a null supportInfo adds
        // nothing.
        String text = body + (supportInfo != null ? supportInfo : "");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(html ? "text/html" : "message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // For HTML mail, newlines become <br/> before parsing so the line breaks survive; plain
        // mail keeps the raw text.
        intent.putExtra(Intent.EXTRA_TEXT, html ? Html.fromHtml(text.replace("\n", "<br/>")) : text);

        Context context = session.getActivity() != null ? session.getActivity() : session.getContext();
        Intent chooser = Intent.createChooser(intent, subject);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // sent turns false only when no app can take the chooser; the listener, when given, is
        // told in both cases.
        boolean sent = true;
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            sent = false;
        }
        if (listener != null) {
            listener.onEmailResult(sent);
        }
    }
}
