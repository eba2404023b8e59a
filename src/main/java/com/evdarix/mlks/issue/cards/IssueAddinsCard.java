/*
 * Shows a card with a label over a grid of issue cards built from live Realm results; tapping a
 * card downloads that issue. onMeasure stacks the label and the list by hand. It also recomputes
 * the grid's column count from the measured width, then fixes the card height to the label plus
 * the list plus one padding.
 */
package com.evdarix.mlks.issue.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.data.issues.IssueMapper;
import com.evdarix.mlks.core.ui.issue.IssueCardView;

import io.realm.RealmResults;

@SuppressLint("ViewConstructor")
public final class IssueAddinsCard extends CardView
{
	/**
	 * Supplies padding, item sizes, text style and fonts, and is read again on every measure pass.
	 */
	private final AppSettings style;
	
	private final TextView label;
	private final GridLayoutManager layoutManager;
	private final RecyclerView issueList;
	
	public IssueAddinsCard (final KioskActivity activity, final RealmResults<KCIssue> issues)
	{
		super(activity);
		
		this.style = activity.getAppConfig();
		
		// The vertical padding is half the horizontal padding, rounded. For example, 15 gives
		// round(7.5) = 8.
		final int hPadding = this.style.getPadding(activity), vPadding = Math.round(hPadding / 2f);
		
		this.setCardElevation(10);
		
		this.label = new TextView(activity);
		this.label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		this.label.setPadding(hPadding, vPadding, hPadding, vPadding);
		this.label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		this.label.setText(AppResources.StringRes.ks_kiosk_front_issue_view_detail_action_addins);
		this.label.setTextSize(this.style.getTextSize());
		this.label.setTextColor(this.style.getTextColor());
		this.label.setTypeface(this.style.getTypeface(activity));
		this.addView(this.label);
		
		// The single column is only a starting value; onMeasure sets the real span count.
		this.layoutManager = new GridLayoutManager(activity, 1);
		
		this.issueList = new RecyclerView(activity);
		this.issueList.setLayoutManager(this.layoutManager);
		this.issueList.setAdapter(new RecyclerView.Adapter()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
			{
				final IssueCardView cardView = new IssueCardView(activity);
				
				// Cards are 80% of the configured item height, matching the 0.8 width factor used
				// for the column count in onMeasure.
				cardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.round(IssueAddinsCard.this.style.getItemHeight(activity) * 0.8f)));
				
				return new IssueCardView.IssueViewHolder(cardView);
			}
			
			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position)
			{
				final IssueCardView cardView = ((IssueCardView
						.IssueViewHolder) holder).getCardView();
				
				// Each bind maps the Realm row with the current session, and the click listener
				// captures that mapped issue.
				final KCIssue issue = IssueMapper.map(activity.getSession(), issues.get(position));
				
				cardView.setIssue(issue);
				cardView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						IssueActions.downloadIssue(activity, issue);
					}
				});
			}
			
			@Override
			public int getItemCount()
			{
				// The count is read from the RealmResults on each call, so it follows the query's
				// current size.
				return issues.size();
			}
			
			// The card's reset() runs before the holder is bound to another position.
			@Override
			public void onViewRecycled(final RecyclerView.ViewHolder holder)
			{
				super.onViewRecycled(holder);
				
				((IssueCardView.IssueViewHolder) holder).getCardView().reset();
			}
		});
		this.addView(this.issueList);
	}
	
	@Override
	protected void onMeasure (final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final Context context = this.getContext();
		
		final int hPadding = this.style.getPadding(context);
		
		int measuredHeight = 0;
		
		// measuredHeight doubles as the running y offset: the label goes at 0 and the list goes
		// right below it.
		this.label.measure(widthMeasureSpec, 0);
		this.label.getLayoutParams().width = this.label.getMeasuredWidth();
		this.label.getLayoutParams().height = this.label.getMeasuredHeight();
		this.label.setX(0);
		this.label.setY(measuredHeight);
		measuredHeight += (this.label.getMeasuredHeight());
		
		this.issueList.measure(widthMeasureSpec, 0);
		this.issueList.getLayoutParams().width = this.issueList.getMeasuredWidth();
		this.issueList.getLayoutParams().height = this.issueList.getMeasuredHeight();
		this.issueList.setX(0);
		this.issueList.setY(measuredHeight);
		
		// Fit as many columns as the measured width allows, with at least one
		
		final int calculatedSpanCount = Math.round(this.issueList.getMeasuredWidth() / (hPadding * 2 + this.style.getItemWidth(context) * 0.8f));
		this.layoutManager.setSpanCount(calculatedSpanCount < 1 ? 1 : calculatedSpanCount);
		
		// The height is forced to EXACTLY the list height plus one padding plus the label height,
		// whatever the parent offered.
		super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(this.issueList.getMeasuredHeight() + this.style.getPadding(context) + measuredHeight, View.MeasureSpec.EXACTLY));
	}
}
