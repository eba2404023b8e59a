/*
 * Builds a web fragment for the configured authentication URL and gives it a listener that watches
 * each page load for the callback URL. It then shows the fragment either as the activity's new
 * root or on top of the current screen. A weak reference to the newest such fragment is kept in a
 * static field, so other code can reach it without keeping it alive.
 */
package com.evdarix.mlks.actions;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.evdarix.foundation.log.Logger;
import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.ui.web.BaseWebFragment;
import com.evdarix.mlks.ui.web.WebFragment;

import java.lang.ref.WeakReference;

public final class AuthWebViewHelper {
    public static final String TAG = AuthWebViewHelper.class.getSimpleName();

    /**
     * Starts empty, so get() returns null until showAuthWebView has run at least once; each call
     * replaces it with the newest fragment.
     */
    public static WeakReference<WebFragment> authWebViewRef = new WeakReference<>(null);

    public static void showAuthWebView(final KioskActivity activity, boolean replaceRoot) {
        final AppSettings settings = activity.getAppConfig();
        final WebFragment fragment = WebFragment.newInstance(settings.getAuthenticationUrl(), activity.getString(AppResources.StringRes.ks_core_authentication_title));

        // Intercepts the authentication callback URL and hands it to the app settings
        final BaseWebFragment.WebListenerAdapter listener = new BaseWebFragment.WebListenerAdapter() {

            @Override
            public boolean onPageStarted(WebView view, String url, Bitmap icon) {
                if (url.startsWith(settings.getAuthenticationCallbackUrl())) {
                    settings.handleAuthenticationCallback(activity, fragment, url);
                    return true;
                }

                return false;
            }
        };

        fragment.setToolbarTitle(activity.getString(AppResources.StringRes.ks_core_authentication_title));
        fragment.setListener(listener);
        fragment.setDisplayMode(2);

        // The reference is set before the fragment is shown, so it points at this fragment even
        // when the fragment transaction below throws.
        authWebViewRef = new WeakReference<>(fragment);

        try {
            if (replaceRoot) {
                activity.replaceRootFragment(fragment);
            } else {
                activity.showFragment(fragment);
            }
        } catch (IllegalStateException e) {
            Logger.error(TAG, e.toString() + " Probly call displayAuthWebView() in a callback");
        }
    }
}
