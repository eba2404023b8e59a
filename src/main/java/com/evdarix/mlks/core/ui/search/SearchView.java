/*
 * Builds a vertical panel of a single-line text field over a list. Each edit of the field runs
 * search, which refills the list adapter with matching catalog issues. A tap on a row opens that
 * issue's details through the activity given by setActivity and closes the drawer; until that
 * activity is set, taps do nothing. setListBackground only styles the list.
 */
package com.evdarix.mlks.core.ui.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.R;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.fragments.kiosk.issue.IssueDetailsFragment;

import io.realm.Sort;

import java.util.Locale;

/**
 * The end drawer's search: a field and the list of the catalog issues whose name holds the typed
 * text. A tap on an issue shows its details and closes the drawer.
 */
public class SearchView extends LinearLayout {

    private final EditText field;
    private final ListView list;
    private final ArrayAdapter<KCIssue> adapter;
    private KioskActivity activity;

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xffffffff);
        // Being clickable, the panel consumes touches on its blank parts instead of passing them
        // to views behind it.
        setClickable(true);

        field = new EditText(context);
        field.setSingleLine(true);
        field.setHint(R.string.ks_ui_search_hint);
        addView(field, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        adapter = new ArrayAdapter<KCIssue>(context, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super builds the row from simple_list_item_1; the text is then replaced with the
                // issue name, since the adapter would otherwise show the item's toString.
                final TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getName());
                view.setTextColor(0xffffffff);
                return view;
            }
        };
        list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (activity != null) {
                    activity.showFragment(IssueDetailsFragment.newInstance(adapter.getItem(position)));
                    activity.closeRightDrawer();
                }
            }
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, deletions included, so the list always follows the current
                // text.
                search(s.toString());
            }
        });
    }

    public void setActivity(KioskActivity activity) {
        this.activity = activity;
    }

    public void setListBackground(Drawable background) {
        list.setBackground(background);
    }

    /** Lists the catalog issues, newest first, whose name holds the text (any case). */
    public void search(String text) {
        // Cleared first, so a blank query leaves an empty list rather than the former results.
        adapter.clear();
        // Trimming and lower-casing with the default locale: "  Sport " becomes "sport", which
        // matches an issue named "Sports Weekly".
        final String query = text.trim().toLowerCase(Locale.getDefault());
        if (query.length() == 0) {
            return;
        }
        // All catalog issues are read newest date first and filtered here, so matches keep that
        // order; issues without a name never match.
        for (KCIssue issue : RealmHelper.getRealm().where(KCIssue.class).equalTo("inCatalog", true)
                .findAllSorted("date", Sort.DESCENDING)) {
            if (issue.getName() != null && issue.getName().toLowerCase(Locale.getDefault()).contains(query)) {
                adapter.add(issue);
            }
        }
    }
}
