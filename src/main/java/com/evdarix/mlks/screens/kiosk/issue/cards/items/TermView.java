/*
 * Builds one row: the term's name at the start and a buy button at the end. The button's label
 * includes the localized price of the product that the term's product id names, when that product
 * is found, and a tap starts the purchase of the term through the activity's session.
 */
package com.evdarix.mlks.screens.kiosk.issue.cards.items;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCProduct;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.R;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;

/** One offer that sells an issue: its name, its price and a buy button. */
public class TermView extends LinearLayout {

    public TermView(final KioskActivity activity, final KCTerm term, KCIssue issue) {
        super(activity);
        final AppSettings settings = activity.getAppConfig();
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        final TextView name = new TextView(activity);
        name.setText(term.getName());
        name.setTextColor(settings.getTextColor());
        name.setTextSize(settings.getTextSize());
        name.setTypeface(settings.getTypeface(activity));
        // Weight 1 with width 0 lets the name take the free width, leaving the button at its
        // natural size on the end.
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        final Button buy = new Button(activity);
        buy.setAllCaps(false);
        // No query runs when the term has no product id; a missing product or price gives the
        // button the plain buy label.
        final KCProduct product = term.getProductId() == null ? null : RealmHelper.getRealm().where(KCProduct.class)
                .equalTo("objectId", term.getProductId()).findFirst();
        final String price = product != null ? product.getLocalizedPrice() : null;
        buy.setText(price != null ? activity.getString(R.string.ks_ui_term_buy_with_price, price) : activity.getString(R.string.ks_ui_term_buy));
        buy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                IssueActions.purchaseTerm(activity.getSession(), term);
            }
        });
        addView(buy, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }
}
