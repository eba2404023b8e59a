/*
 * Builds a padded card listing one TermView per term that TermsProvider gives for the issue. The
 * terms are stacked vertically with a gap of one padding between neighbours.
 */
package com.evdarix.mlks.issue.cards;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.CardView;
import android.widget.LinearLayout;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCTerm;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.data.issues.TermsProvider;
import com.evdarix.mlks.screens.kiosk.issue.cards.items.TermView;

import java.util.ArrayList;

@SuppressLint("ViewConstructor")
public final class IssueTermsCard extends CardView
{
	public IssueTermsCard (final KioskActivity activity, final KCIssue issue)
	{
		super(activity);
		
		final AppSettings settings = activity.getAppConfig();
		
		this.setMaxCardElevation(10);
		
		this.setContentPadding(settings.getPadding(activity), settings.getPadding(activity), settings.getPadding(activity), settings.getPadding(activity));
		
		final LinearLayout termList = new LinearLayout(activity);
		{
			termList.setOrientation(LinearLayout.VERTICAL);
			// The transparent divider draws nothing; its intrinsic height equal to the padding is
			// what creates the gap.
			termList.setDividerDrawable(new ColorDrawable(Color.TRANSPARENT)
			{
				@Override
				public int getIntrinsicHeight()
				{
					return settings.getPadding(activity);
				}
			});
			// Dividers go only between terms, so no gap appears before the first term or after the
			// last.
			termList.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			
			// Terms are iterated from a copied list, and each term gets its own TermView built
			// with the issue.
			for (final KCTerm term : new ArrayList<>(TermsProvider.getTerms(issue)))
			{
				termList.addView(new TermView(activity, term, issue));
			}
			this.addView(termList);
		}
	}
}
