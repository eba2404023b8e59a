/*
 * Shows one issue's details in a scrolling column: a horizontal IssueCardView header, the actions
 * layout, an add-ins card and a terms card when there is data for them, and a button to spend a
 * credit. The issue is looked up by id in onCreate, the views are built in createContentView, and
 * between onStart and onStop a Realm change listener refreshes the header and hides the credit
 * button once the issue is owned.
 */
package com.evdarix.mlks.fragments.kiosk.issue;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.evdarix.lib.mlkc.model.KCConsumable;
import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCMember;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.actions.UiHelper;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.data.issues.TermsProvider;
import com.evdarix.mlks.core.ui.issue.IssueCardView;
import com.evdarix.mlks.issue.cards.IssueActionsLayout;
import com.evdarix.mlks.issue.cards.IssueAddinsCard;
import com.evdarix.mlks.issue.cards.IssueTermsCard;
import com.evdarix.mlks.ui.base.BaseFragment;

import io.realm.RealmChangeListener;
import io.realm.RealmResults;

/**
 * Details of one issue: cover, name, date, status and action button, then its summary and preview
 * buttons, its add-ins and the terms that sell it.
 */
public class IssueDetailsFragment extends BaseFragment implements RealmChangeListener<KCIssue> {

    private static final String ISSUE_OBJECT_ID_KEY = "ISSUE_OBJECT_ID_KEY";
    private static final String ISSUE_NAME_KEY = "ISSUE_NAME_KEY";

    private KCIssue issue;
    private IssueCardView header;
    private Button useCredit;

    public static IssueDetailsFragment newInstance(KCIssue issue) {
        final Bundle args = new Bundle();
        // The arguments hold only strings; onCreate looks the issue up again by this id.
        args.putString(ISSUE_OBJECT_ID_KEY, issue.getObjectId());
        // the activity titles the toolbar before onCreate
        args.putString(ISSUE_NAME_KEY, issue.getName());
        final IssueDetailsFragment fragment = new IssueDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // findFirst yields null when no issue has this id, and the fragment then builds no
        // content.
        issue = RealmHelper.getRealm().where(KCIssue.class)
                .equalTo("objectId", getArguments().getString(ISSUE_OBJECT_ID_KEY)).findFirst();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns no view when the activity or the issue is missing, so the code below may use
        // both freely.
        if (activity == null || issue == null) {
            return null;
        }
        final AppSettings settings = activity.getAppConfig();
        final int padding = settings.getPadding(activity);

        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);

        header = new IssueCardView(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setIssue(issue);
        // The header takes the kiosk's issue cell height and no top margin; each later block is
        // set apart by one padding.
        content.addView(header, params(settings.getIssueCellHeight(activity), 0));

        content.addView(new IssueActionsLayout(activity, issue), params(ViewGroup.LayoutParams.WRAP_CONTENT, padding));

        final RealmResults<KCIssue> addIns = KCIssue.getAddIns(issue);
        // The add-ins card is only added when the issue has add-ins, and the terms card below only
        // when terms sell it.
        if (addIns.size() > 0) {
            content.addView(new IssueAddinsCard(activity, addIns), params(ViewGroup.LayoutParams.WRAP_CONTENT, padding));
        }
        if (!TermsProvider.getTerms(issue).isEmpty()) {
            content.addView(new IssueTermsCard(activity, issue), params(ViewGroup.LayoutParams.WRAP_CONTENT, padding));
        }
        // A member's unused credit (the one that expires first) can be spent on an issue not owned.
        final KCMember member = KCMember.getMainAuthenticatedMember();
        // null when nobody is signed in or consumables are disabled; first(null) also gives null
        // when the member has no unused credit left.
        final KCConsumable credit = member == null || !settings.isConsumablesEnabled() ? null
                : RealmHelper.getRealm().where(KCConsumable.class).equalTo("member.objectId", member.getObjectId())
                .equalTo("isUsed", false).findAllSorted("expiresDate").first(null);
        // The button is only built for an issue not owned; onChange hides it later if the issue
        // becomes owned.
        if (credit != null && KCIssue.getStatus(issue) != KCIssue.Status.OWNED) {
            useCredit = new Button(activity);
            useCredit.setAllCaps(false);
            useCredit.setText(AppResources.StringRes.ks_core_consumable_use_popup_title);
            useCredit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the credit found when the view was built.
                    UiHelper.confirmConsumableUse(activity, issue, credit);
                }
            });
            content.addView(useCredit, params(ViewGroup.LayoutParams.WRAP_CONTENT, padding));
        }

        final ScrollView root = new ScrollView(activity);
        root.setBackgroundColor(settings.getBackgroundColor());
        root.addView(content);
        return root;
    }

    /**
     * Full-width layout params with the given height and top margin.
     */
    private static LinearLayout.LayoutParams params(int height, int topMargin) {
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = topMargin;
        return params;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (issue != null) {
            issue.addChangeListener(this);
            // Called at once so changes made while the fragment was stopped are shown before the
            // next Realm notification.
            onChange(issue);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (issue != null) {
            // Removed on stop so no updates reach the views while the fragment is not visible.
            issue.removeChangeListener(this);
        }
    }

    @Override
    public void onChange(KCIssue element) {
        if (header != null) {
            header.refresh();
        }
        // Only ever hides the button; it is not shown again if the status changes back.
        if (useCredit != null && KCIssue.getStatus(element) == KCIssue.Status.OWNED) {
            useCredit.setVisibility(View.GONE);
        }
    }

    @Override
    public String getTitle(Context context) {
        // Taken from the arguments, so the title is available even when the issue lookup found
        // nothing.
        return getArguments().getString(ISSUE_NAME_KEY);
    }
}
