/*
 * Builds the account screen in code as a vertical list inside a scroll view, choosing between two
 * layouts by whether KCMember reports a main authenticated member. rebuild clears and refills the
 * list from that member and AppSettings, and records the login it showed in shownLogin. While the
 * fragment is started it listens to the session's syncs, and onFinished rebuilds only when the
 * login differs from shownLogin. Buttons hand sign-in, sign-out and support mail to IssueActions,
 * and links open a WebFragment through the activity.
 */
package com.evdarix.mlks.ui.account;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdarix.lib.mlkc.core.sync.SyncTask;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.ui.base.BaseFragment;
import com.evdarix.mlks.ui.web.WebFragment;

/**
 * The account screen. Signed out: the subscriber texts, login and password fields, the sign-in
 * button, the forgot-password and registration links and, when enabled, the activation button.
 * Signed in: the member's login, sign-out and the support mail. Rebuilt after each account sync.
 */
public class AccountFragment extends BaseFragment implements SyncTask.Listener {

    /**
     * Holds every row. rebuild empties and refills it, and the add helpers append to it, so it
     * must exist before any of them run.
     */
    private LinearLayout content;
    /** The login of the member the screen shows, null when it shows the sign-in form. */
    private String shownLogin;

    /**
     * Returns no view when the fragment is not attached to a KioskActivity. The padding is twice
     * the configured padding on each side, so 8 px in AppSettings gives 16. rebuild runs only
     * after content is set, because it returns early while content is null.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (activity == null) {
            return null;
        }
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        final int padding = activity.getAppConfig().getPadding(activity) * 2;
        content.setPadding(padding, padding, padding, padding);
        rebuild();

        final ScrollView root = new ScrollView(activity);
        root.setBackgroundColor(activity.getAppConfig().getBackgroundColor());
        root.addView(content);
        return root;
    }

    /**
     * Syncs are heard only between onStart and onStop, and onStop removes the same listener.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (activity != null) {
            activity.getSession().addSyncListener(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (activity != null) {
            activity.getSession().removeSyncListener(this);
        }
    }

    /**
     * Does nothing until the view exists and an activity is attached. Removing the old rows first
     * means repeated calls never duplicate them. shownLogin is set before any row is added, so
     * onFinished compares against the layout actually built.
     */
    private void rebuild() {
        if (content == null || activity == null) {
            return;
        }
        content.removeAllViews();
        final AppSettings settings = activity.getAppConfig();
        final KCMember member = KCMember.getMainAuthenticatedMember();
        shownLogin = member != null ? member.getLogin() : null;

        // In the signed-in layout the early return skips the whole sign-in form.
        if (member != null) {
            addText(getString(R.string.ks_ui_account_signed_in_as, member.getLogin()), 1.2f);
            addButton(R.string.ks_ui_account_sign_out, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IssueActions.logout(activity);
                }
            });
            addButton(R.string.ks_ui_account_support_mail, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    IssueActions.emailSupport(activity, false, null);
                }
            });
            return;
        }

        // addText skips blank texts, so settings without subscriber texts lead straight to the
        // fields.
        addText(settings.getSubscriberLoginText(activity), 1.2f);
        addText(settings.getSubscriberLoginDetails(activity), 1f);

        final EditText login = addField(R.string.ks_ui_account_login_hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        final EditText password = addField(R.string.ks_ui_account_password_hint,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Surrounding spaces are dropped from the login. The password is passed exactly as typed,
        // since a space may be part of it.
        addButton(R.string.ks_ui_account_sign_in, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.closeKeyboard(v);
                IssueActions.loginMember(activity, login.getText().toString().trim(), password.getText().toString());
            }
        });

        // Each link appears only when the settings give its URL, because addLink adds nothing for
        // a null URL.
        addLink(R.string.ks_ui_account_forgot_password, settings.getForgotPasswordUrl());
        addLink(R.string.ks_ui_account_register, settings.getRegistrationUrl());
        if (settings.isAccountActivationEnabled()) {
            // Passing 0 leaves the button without a resource text, because its label is a string
            // from the settings that is set right after.
            final Button activation = addButton(0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWeb(activity.getAppConfig().getRegistrationUrl(), activity.getAppConfig().getActivationButtonText(activity));
                }
            });
            activation.setText(settings.getActivationButtonText(activity));
        }
    }

    /**
     * Adds no row for null, empty or whitespace-only text. The size is the configured size times
     * scale, so 14 with 1.2 gives 16.8.
     */
    private void addText(String text, float scale) {
        if (text == null || text.trim().length() == 0) {
            return;
        }
        final AppSettings settings = activity.getAppConfig();
        final TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(settings.getTextSize() * scale);
        view.setTypeface(settings.getTypeface(activity));
        view.setPadding(0, 0, 0, settings.getPadding(activity));
        content.addView(view);
    }

    private EditText addField(int hint, int inputType) {
        final EditText field = new EditText(activity);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setInputType(inputType);
        content.addView(field, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return field;
    }

    /**
     * A text of 0 means no resource text is set. Every button fills the width and sits one
     * configured padding below the row above it.
     */
    private Button addButton(int text, View.OnClickListener listener) {
        final Button button = new Button(activity);
        button.setAllCaps(false);
        if (text != 0) {
            button.setText(text);
        }
        button.setOnClickListener(listener);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = activity.getAppConfig().getPadding(activity);
        content.addView(button, params);
        return button;
    }

    /**
     * The label resource is read again on click so that it becomes the web screen's title.
     */
    private void addLink(final int text, final String url) {
        if (url == null) {
            return;
        }
        final TextView link = new TextView(activity);
        link.setText(text);
        link.setTextColor(activity.getAppConfig().getAccentColor());
        link.setPaintFlags(link.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        final int padding = activity.getAppConfig().getPadding(activity);
        link.setPadding(0, padding, 0, padding);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWeb(url, getString(text));
            }
        });
        content.addView(link);
    }

    /**
     * The click does nothing once the fragment is detached, since activity is null then.
     */
    private void openWeb(String url, String title) {
        if (activity != null) {
            activity.showFragment(WebFragment.newInstance(url, title));
        }
    }

    @Override
    public void onStarted(SyncTask task) {
    }

    @Override
    public void onUpdated(SyncTask task) {
    }

    @Override
    public void onFinished(SyncTask task) {
        // Rebuilt only for another member, so what is typed in the sign-in form stays.
        final KCMember member = KCMember.getMainAuthenticatedMember();
        // TextUtils.equals treats two nulls as equal, so a sync that leaves the user signed out
        // keeps the form. Signing in, signing out or switching login changes the value and
        // rebuilds the screen.
        if (!TextUtils.equals(member != null ? member.getLogin() : null, shownLogin)) {
            rebuild();
        }
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.ks_ui_account_title);
    }
}
