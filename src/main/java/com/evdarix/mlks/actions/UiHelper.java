/*
 * Collects static helpers for the kiosk screens. They cover connectivity and offline-mode checks,
 * dialogs with the configured positive-button color, issue status text and action-button
 * visibility, and navigation to the account screen or the login web view. They also build support
 * info text and style text through a private span that draws with a given Typeface. State comes
 * from the arguments, the default shared preferences, the authenticated main member and the app
 * settings.
 */
package com.evdarix.mlks.actions;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.evdarix.foundation.log.Logger;
import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.lib.mlkc.utilities.CoreUtils;
import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.data.store.PurchaseOffers;
import com.evdarix.mlks.ui.account.AccountFragment;

import java.util.Locale;

/**
 * Helper methods that deal with Android specific features such as refreshing views.
 */
public final class UiHelper {

    private static final String TAG = UiHelper.class.getSimpleName();

    public static void applyTypefaceToMenuItem(Typeface tf, MenuItem item) {
        SpannableString title = new SpannableString(item.getTitle());
        // The span covers the whole title, so every character gets the typeface. The family name
        // is empty because drawing uses the span's own Typeface. With INCLUSIVE_INCLUSIVE, text
        // inserted at either end is styled too.
        title.setSpan(new CustomTypefaceSpan("", tf), 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        item.setTitle(title);
    }

    /**
     * A null issue or a missing default release returns early and leaves the view unchanged.
     * Otherwise the text can end up null, which clears the view: for example, an issue status of
     * NONE, or PURCHASABLE with no product.
     */
    public static void setIssueStatusText(Session session, KCIssue issue, TextView statusTextView) {
        if (issue == null) {
            return;
        }
        KCIssueRelease release = KCIssue.getDefaultRelease(session, issue);
        if (release == null) {
            return;
        }
        KCIssue.Status issueStatus = KCIssue.getStatus(issue);
        KCIssueRelease.Status releaseStatus = KCIssueRelease.getStatus(release);

        Context context = session.getContext();
        String text = null;


        switch (issueStatus) {
            case PURCHASABLE:
            case OWNED:
                switch (releaseStatus) {
                    // A paused download is shown with the same text as a downloadable one.
                    case DOWNLOADABLE:
                    case PAUSED:
                        text = context.getString(AppResources.StringRes.ks_core_issue_status_downloadable);
                        break;
                    case QUEUED:
                        text = context.getString(AppResources.StringRes.ks_core_issue_status_waiting);
                        break;
                    case DOWNLOADING:
                        text = context.getString(AppResources.StringRes.ks_core_issue_status_downloading);
                        break;
                    case DOWNLOADED:
                        text = context.getString(AppResources.StringRes.ks_core_issue_status_downloaded);
                        break;
                    case INSTALLING:
                        text = context.getString(AppResources.StringRes.ks_core_issue_status_installing);
                        break;
                    case AVAILABLE:
                        text = context.getString(AppResources.StringRes.ks_core_issue_status_read);
                        break;
                    // With no release status, only a purchasable issue gets text, which is the
                    // price; an owned issue falls through with null text.
                    case NONE:
                        if (issueStatus == KCIssue.Status.PURCHASABLE) {
                            KCProduct product = KCIssue.getProduct(issue);
                            if (product != null) {
                                // The product's localized price is inserted into the resource's
                                // format pattern.
                                text = String.format(context.getString(AppResources.StringRes.ks_core_issue_status_purchasable), product.getLocalizedPrice());
                            }
                        }
                        break;
                }
                break;
            case PURCHASING:
                text = context.getString(AppResources.StringRes.ks_core_issue_status_purchasing);
                break;
        }

        statusTextView.setText(text);
    }

    /**
     * The button is hidden when its text is empty or when a purchase is possible. It is visible
     * only when it has text and canBuyIssue is false. A null issue only logs a warning and leaves
     * visibility unchanged.
     */
    public static void updateActionButtonVisibility(AppSettings settings, KCIssue issue, TextView actionBtn) {
        if (issue == null) {
            Logger.warn(TAG, "updateActionButtonVisibility() failed because issue is null");
        } else if (actionBtn.getText().equals("") || canBuyIssue(settings, issue)) {
            actionBtn.setVisibility(View.GONE);
            actionBtn.requestLayout();
        } else {
            actionBtn.setVisibility(View.VISIBLE);
            actionBtn.requestLayout();
        }
    }

    /**
     * A negative maxLength turns truncation off. A truncated result keeps maxLength - 1 characters
     * and adds the ellipsis, so its length is maxLength. For example, "abcdefgh" with maxLength 5
     * becomes "abcd…".
     */
    public static Spanned ellipsize(Spanned str, int maxLength) {
        if (maxLength >= 0 && str.length() > maxLength) {
            return new SpannableStringBuilder(str.subSequence(0, maxLength - 1)).append("…");
        } else {
            return str;
        }
    }

    public static Drawable getTintedDrawable(Context context, int drawableRes, int color) {
        // The drawable is wrapped before tinting, and the wrapped drawable is the one that gets
        // the tint and is returned.
        Drawable iconDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes));
        DrawableCompat.setTint(iconDrawable, color);
        return iconDrawable;
    }

    public static boolean canBuyIssue(AppSettings settings, KCIssue issue) {
        // All four conditions must hold. For example, with purchases enabled, a logged-in member
        // and no right to the issue, an empty offer list still gives false.
        return settings.isInAppPurchaseEnabled() &&
                KCMember.getMainAuthenticatedMember() != null &&
                !issue.getHasRight() &&
                PurchaseOffers.getOffers().size() > 0;
    }

    public static void confirmConsumableUse(final KioskActivity activity, final KCIssue issue, final KCConsumable consumable) {
        // A missing parent version, parent title or issue name becomes an empty string in the
        // message. The coin count shown is fixed at 1; "yes" uses the consumable, and "no" only
        // dismisses.
        String issueLibraryName = (issue.getParentVersion() != null && issue.getParentVersion().getParentTitle() != null) ? issue.getParentVersion().getParentTitle().getName() : "";
        String issueName = issue.getName() != null ? issue.getName() : "";
        int usedCoins = 1;
        showDialog(activity,
                activity.getString(AppResources.StringRes.ks_core_consumable_use_popup_title),
                String.format(activity.getString(AppResources.StringRes.ks_core_consumable_use_popup_message), usedCoins, issueName, issueLibraryName),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KCConsumable.use(activity.getSession(), consumable, issue);
                        dialog.dismiss();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
    }

    public static void showLoginOrAccount(KioskActivity activity, boolean replaceRoot) {
        AppSettings settings = activity.getAppConfig();
        String authUrl = settings.getAuthenticationUrl();
        // This reads as (URL set and member logged in) or URL unset. So the account screen opens
        // when no authentication URL is configured or someone is logged in, and the auth web view
        // opens only when a URL exists and nobody is logged in.
        if (authUrl != null && KCMember.getMainAuthenticatedMember() != null || authUrl == null) {
            if (replaceRoot) {
                activity.replaceRootFragment(new AccountFragment());
            } else {
                activity.showFragment(new AccountFragment());
            }
        } else {
            if (replaceRoot) {
                AuthWebViewHelper.showAuthWebView(activity, true);
            } else {
                AuthWebViewHelper.showAuthWebView(activity, false);
            }
        }
    }

    public static boolean isTablet(Context context) {
        // The comparison is strictly greater, so a device whose smallest width is exactly 600dp is
        // not treated as a tablet.
        return context.getResources().getConfiguration().smallestScreenWidthDp > 600;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isOnline(Context context) {
        // Both must hold: a network is available and the offline-mode preference is off.
        return CoreUtils.isNetworkAvailable(context) && !isOfflineModeEnabled(context);
    }

    public static boolean isOfflineModeEnabled(Context context) {
        // Reads the flag from the default shared preferences and treats a missing key as false.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SP_OFFLINE_MODE_ENABLED", false);
    }

    public static boolean isConnectedToWifi(Context context) {
      return CoreUtils.isWifiConnected(context);
    }

    public static void showAlert(KioskActivity activity, int titleRes, int messageRes) {
        String title = activity.getString(titleRes);
        String message = activity.getString(messageRes);
        // Passing null for the negative listener still shows a "no" button; as with any
        // AlertDialog button, tapping it dismisses the dialog.
        showDialog(activity, title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }, null);
    }

    public static void showDialog(KioskActivity activity, String title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        AlertDialog alert = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, noListener)
                .show();
        // The color is set after show(), because AlertDialog.getButton returns null before the
        // dialog has been shown.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(activity.getAppConfig().getPositiveButtonColor());
    }

    /**
     * No scroll back to the top while the activity is coming back from a result (request 4242).
     */
    public static boolean canScrollToTop(KioskActivity activity) {
        return !activity.isPendingResult();
    }

    public static void scrollToTop(RecyclerView recyclerView, AppSettings settings) {
        // Jumps straight to the first item without a smooth-scroll animation.
        recyclerView.scrollToPosition(0);
    }

    public static String getPlayStoreUrl(String packageName) {
        // The package name is appended as-is to the Play Store details link.
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static String buildSupportInfo(Session session, String appVersionName, String appVersionCode) {
        KCMember mainMember = KCMember.getMainAuthenticatedMember();
        // Every line ends with a newline, and the member line appears only when someone is logged
        // in, so the block always ends with a newline.
        return "App Version : " + appVersionName + " (" + appVersionCode + ")\n" +
                "Device Type : " + Build.MODEL + " (" + Build.MANUFACTURER + " " + Build.PRODUCT + ")\n" +
                "OS Version : " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")\n" +
                "Device ID : " + session.getDeviceIdProvider().getDeviceId(session) + "\n" +
                "Preferred Language : " + Locale.getDefault().getDisplayLanguage() + " (" + Locale.getDefault().getDisplayCountry() + ")\n" +
                (mainMember != null ? "Member : " + mainMember.getLogin() + " (" + mainMember.getMid() + ")" + "\n" : "");
    }

    public static void showOfflineSnackbar(View view, AppSettings settings) {
        Snackbar snack = Snackbar.make(view, AppResources.StringRes.ks_popup_warning_offline_mode, Snackbar.LENGTH_LONG);
        int snackBackground = settings.getSnackbarBackgroundColor();
        // A value of -1 keeps the snackbar's default background.
        if(snackBackground != -1) {
            snack.getView().setBackgroundColor(snackBackground);
        }
        snack.show();
    }

    /**
     * A TypefaceSpan that draws with a given Typeface object instead of a family name, and
     * emulates the typeface's bold and italic style with fake bold and skew.
     */
    private static final class CustomTypefaceSpan extends TypefaceSpan {

        public static final Parcelable.Creator<CustomTypefaceSpan> CREATOR =
                new Parcelable.Creator<CustomTypefaceSpan>() {
                    @Override
                    public CustomTypefaceSpan createFromParcel(Parcel source) {
                        // Spans rebuilt from a parcel use Typeface.DEFAULT, not the typeface they
                        // were created with.
                        return new CustomTypefaceSpan(source);
                    }

                    @Override
                    public CustomTypefaceSpan[] newArray(int size) {
                        return new CustomTypefaceSpan[size];
                    }
                };
        private final Typeface typeface;

        public CustomTypefaceSpan(String family, Typeface type) {
            super(family);
            typeface = type;
        }

        public CustomTypefaceSpan(Parcel p) {
            super(p);
            typeface = Typeface.DEFAULT;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The typeface is applied when drawing and when measuring, so the measured width
            // matches the drawn text.
            applyTypeface(ds, typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyTypeface(paint, typeface);
        }

        /**
         * Fake bold and skew are each set or reset explicitly, so the result doesn't depend on
         * what the paint held before. An italic style gives a skew of -0.25, which slants the text
         * to the right.
         */
        private static void applyTypeface(Paint paint, Typeface tf) {
            int style = tf.getStyle();

            if ((style & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            } else {
                paint.setFakeBoldText(false);
            }

            if ((style & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            } else {
                paint.setTextSkewX(0);
            }

            paint.setTypeface(tf);
        }
    }
}
