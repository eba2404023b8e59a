/*
 * Gathers the string and drawable ids that shell screens use into two nested holder classes, each
 * field copied from the generated R class when its holder initializes. Field names match the
 * resource names exactly, so renaming a resource means renaming its field here too, or this class
 * stops compiling. Code refers to AppResources.StringRes or AppResources.DrawableRes instead of R
 * directly.
 */
package com.evdarix.mlks;

/**
 * Resource ids of the kiosk shell, named as the screens use them.
 */
public final class AppResources {

    /**
     * The private constructor keeps the class from being instantiated; only its nested holders
     * carry values.
     */
    private AppResources() {
    }

    /**
     * String ids grouped by prefix: ks_core for sign-in, issue status labels and error or warning
     * popups; ks_kiosk_front for the issue detail view; ks_library for the library screen; and
     * ks_popup and ks_support for purchase restore results, offline mode and the support email.
     */
    public static final class StringRes {
        public static final int ks_core_authentication_title = R.string.ks_core_authentication_title;
        public static final int ks_core_consumable_use_popup_message = R.string.ks_core_consumable_use_popup_message;
        public static final int ks_core_consumable_use_popup_title = R.string.ks_core_consumable_use_popup_title;
        /**
         * Issue status labels, seven in all, listed alphabetically like every other field in this
         * block.
         */
        public static final int ks_core_issue_status_downloadable = R.string.ks_core_issue_status_downloadable;
        public static final int ks_core_issue_status_downloaded = R.string.ks_core_issue_status_downloaded;
        public static final int ks_core_issue_status_downloading = R.string.ks_core_issue_status_downloading;
        public static final int ks_core_issue_status_installing = R.string.ks_core_issue_status_installing;
        public static final int ks_core_issue_status_purchasable = R.string.ks_core_issue_status_purchasable;
        public static final int ks_core_issue_status_purchasing = R.string.ks_core_issue_status_purchasing;
        public static final int ks_core_issue_status_read = R.string.ks_core_issue_status_read;
        public static final int ks_core_issue_status_waiting = R.string.ks_core_issue_status_waiting;
        public static final int ks_core_popup_error_title = R.string.ks_core_popup_error_title;
        public static final int ks_core_popup_fail_authentication_text = R.string.ks_core_popup_fail_authentication_text;
        public static final int ks_core_popup_issue_cannot_be_downloaded = R.string.ks_core_popup_issue_cannot_be_downloaded;
        public static final int ks_core_popup_release_access_failure_message = R.string.ks_core_popup_release_access_failure_message;
        public static final int ks_core_popup_release_access_failure_title = R.string.ks_core_popup_release_access_failure_title;
        public static final int ks_core_popup_warning_logout_will_cancel_download = R.string.ks_core_popup_warning_logout_will_cancel_download;
        public static final int ks_kiosk_front_issue_view_detail_action_addins = R.string.ks_kiosk_front_issue_view_detail_action_addins;
        public static final int ks_kiosk_front_issue_view_detail_action_summary = R.string.ks_kiosk_front_issue_view_detail_action_summary;
        public static final int ks_kiosk_front_issue_view_preview_button_title = R.string.ks_kiosk_front_issue_view_preview_button_title;
        public static final int ks_kiosk_front_issue_view_summary_button_title = R.string.ks_kiosk_front_issue_view_summary_button_title;
        public static final int ks_kiosk_title = R.string.ks_kiosk_title;
        /**
         * Labels for the library's delete mode: the delete button with a count, and select or
         * deselect all.
         */
        public static final int ks_library_delete_button_delete_with_count = R.string.ks_library_delete_button_delete_with_count;
        public static final int ks_library_delete_button_deselect_all = R.string.ks_library_delete_button_deselect_all;
        public static final int ks_library_delete_button_select_all = R.string.ks_library_delete_button_select_all;
        public static final int ks_library_empty_text = R.string.ks_library_empty_text;
        public static final int ks_library_navigation_filter_local = R.string.ks_library_navigation_filter_local;
        public static final int ks_library_navigation_filter_purchases = R.string.ks_library_navigation_filter_purchases;
        public static final int ks_library_title = R.string.ks_library_title;
        public static final int ks_popup_restore_purchases_failure = R.string.ks_popup_restore_purchases_failure;
        public static final int ks_popup_restore_purchases_success = R.string.ks_popup_restore_purchases_success;
        public static final int ks_popup_warning_offline_mode = R.string.ks_popup_warning_offline_mode;
        /**
         * Ids for the support email's content and title.
         */
        public static final int ks_support_email_content = R.string.ks_support_email_content;
        public static final int ks_support_email_title = R.string.ks_support_email_title;
    }

    /**
     * Drawable ids the shell uses directly: a delete icon and two 24 dp icons for lists and
     * visibility, named as in the drawable resources.
     */
    public static final class DrawableRes {
        public static final int ic_delete_black = R.drawable.ic_delete_black;
        public static final int ic_list_24dp = R.drawable.ic_list_24dp;
        public static final int ic_visibility_24dp = R.drawable.ic_visibility_24dp;
    }
}
