/*
 * Builds the action row under an issue, holding up to two buttons: one opens the issue's summary,
 * the other downloads and shows its preview. The summary button starts hidden when the issue has
 * no articles yet. In that case an article fetch is started, and the Realm change listener reveals
 * the button once the issue reports a non-zero article count. The release listener writes download
 * progress into two fields that the preview button's onDraw reads to tint the part not yet
 * downloaded. When the preview's distribution completes, the listener starts its download.
 * onDetachedFromWindow removes both listeners, and onMeasure places the buttons side by side or
 * alone.
 */
package com.evdarix.mlks.issue.cards;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import com.evdarix.lib.mlkc.model.KCIssue;
import com.evdarix.lib.mlkc.model.KCIssueRelease;
import com.evdarix.lib.mlkc.network.tasks.DistributionTask;
import com.evdarix.lib.mlkc.network.tasks.DownloadTask;
import com.evdarix.lib.mlkc.network.tasks.FetchArticlesTask;
import com.evdarix.lib.mlkc.session.Session;
import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.actions.IssueActions;
import com.evdarix.mlks.actions.UiHelper;
import com.evdarix.mlks.config.AppSettings;
import com.evdarix.mlks.core.KioskActivity;
import com.evdarix.mlks.core.data.downloads.ReleaseManager;
import com.evdarix.mlks.core.ui.buttons.IconTextButton;

import io.realm.RealmChangeListener;

@SuppressLint("ViewConstructor")
public final class IssueActionsLayout extends FrameLayout
{
	private static final String TAG = IssueActionsLayout.class.getSimpleName();
	
	private final KioskActivity host;
	
	private final KCIssue issue;
	
	private final IconTextButton summaryButton;
	
	private final KCIssue previewIssue;
	private final IconTextButton previewButton;
	/**
	 * One Paint is kept for the whole view and recolored in onDraw instead of being allocated on
	 * every draw.
	 */
	private final Paint progressPaint = new Paint();
	
	/**
	 * Written by releaseListener and read by the preview button's onDraw. While progressTotal is
	 * zero no overlay is drawn.
	 */
	private long progressPosition = 0;
	private long progressTotal = 0;
	
	/**
	 * Held in a field so onDetachedFromWindow can remove the same instance that was added to the
	 * issue.
	 */
	private final RealmChangeListener<KCIssue> issueListener;
	
	/**
	 * Registered with ReleaseManager for the preview issue's default release. Only the started,
	 * progress and distribution-completed callbacks act; the others are left empty.
	 */
	private final ReleaseListenerAdapter releaseListener = new ReleaseListenerAdapter()
	{
		@Override
		public void onDownloadStarted (final DownloadTask download, final KCIssue issue, final KCIssueRelease release, final boolean isError)
		{
			// Raising the total to at least 1 makes onDraw start painting before the first
			// progress callback. With position 0 and total 1 the overlay starts at x = 0 and
			// covers the whole button.
			IssueActionsLayout.this.progressTotal = Math.max(IssueActionsLayout.this.progressTotal, 1);
			if (IssueActionsLayout.this.previewButton != null)
			{
				IssueActionsLayout.this.previewButton.invalidate();
			}
		}
		@Override
		public void onDownloadCompleted (final DownloadTask download, final KCIssue issue, final KCIssueRelease release, final boolean isError)
		{
		}
		@Override
		public void onDownloadProgress (
				final DownloadTask download, final KCIssue issue, final KCIssueRelease release,
				final long bytesDownloaded, final long bytesTotal, final boolean isConnectionValid)
		{
			// Raw byte counts are stored here and scaled only at draw time. A callback whose
			// bytesTotal is 0 hides the overlay again.
			IssueActionsLayout.this.progressPosition = bytesDownloaded;
			IssueActionsLayout.this.progressTotal = bytesTotal;
			if (IssueActionsLayout.this.previewButton != null)
			{
				IssueActionsLayout.this.previewButton.invalidate();
			}
		}
		@Override
		public void onDownloadFailed (final DownloadTask download, final KCIssue issue, final KCIssueRelease release, final boolean isError)
		{
		}
		@Override
		public void onDistributionStarted (final DistributionTask demandDistribution, final KCIssue issue, final KCIssueRelease release)
		{
		}
		@Override
		public void onDownloadCancelled (final DownloadTask download, final KCIssue issue, final KCIssueRelease release, final boolean isError)
		{
		}
		@Override
		public void onDistributionFailed (final DistributionTask demandDistribution, final KCIssue issue, final KCIssueRelease release)
		{
		}
		@Override
		public void onDistributionCompleted (final DistributionTask demandDistribution, final KCIssue issue, final KCIssueRelease release)
		{
			// A completed distribution of the preview chains straight into its download through
			// IssueActions.
			if (IssueActionsLayout.this.previewIssue != null)
			{
				IssueActions.downloadIssue(IssueActionsLayout.this.host, IssueActionsLayout.this.previewIssue);
			}
		}
	};
	
	public IssueActionsLayout (final KioskActivity activity, final KCIssue issue)
	{
		super(activity);
		
		// Retrieve the specified host and issue
		
		this.host = activity; this.issue = issue;
		
		// Listen to changes that may occur on the database object
		
		this.issue.addChangeListener(this.issueListener = new RealmChangeListener<KCIssue>()
		{
			@Override
			public void onChange (final KCIssue element)
			{
				// summaryButton is null when the settings give no summary, and also if this
				// callback runs before the final field is assigned later in the constructor. The
				// listener only ever shows the button; it never hides it.
				if (IssueActionsLayout.this.summaryButton != null && element.getNumberOfArticles() != 0)
				{
					IssueActionsLayout.this.summaryButton.setVisibility(VISIBLE);
				}
			}
		});
		
		// Retrieve the current settings
		
		final AppSettings settings = host.getAppConfig();
		
		// Initialize the summary button or not if none
		
		if (settings.hasSummary(issue))
		{
			// Create and configure the summary button
			
			this.summaryButton = new IconTextButton(activity);
			{
				this.summaryButton.setText(AppResources.StringRes.ks_kiosk_front_issue_view_summary_button_title);
				this.summaryButton.setCompoundDrawablesWithIntrinsicBounds(
						UiHelper.getTintedDrawable(activity, AppResources.DrawableRes.ic_list_24dp, settings.getAccentColor()),
						null,
						null,
						null);
				
				this.summaryButton.setVisibility(GONE); // Hidden by default (see below for the reason)
				
				this.summaryButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick (final View view)
					{
						// The fragment receives only the issue mid and loads the articles itself.
						IssueActionsLayout.this.host.showFragment(IssueSummaryFragment.newInstance(IssueActionsLayout.this.issue.getMid()));
					}
				});
				
				this.addView(this.summaryButton);
			}
			
			// Check if the summary of the specified issue is available or not
			
			if (this.issue.getNumberOfArticles() == 0)
			{
				// With no articles stored yet, the articles are requested for the issue's object
				// id. The button stays GONE until issueListener sees a non-zero article count.
				final FetchArticlesTask request = new FetchArticlesTask(this.host.getLibraryApp().getSession());
				request.setIssueObjectId(this.issue.getObjectId());
				
				this.host.getLibraryApp().getSession().execute(request);
			}
			else
			{
				this.summaryButton.setVisibility(VISIBLE);
			}
		}
		else
		{
			this.summaryButton = null;
		}
		
		// getPreview can return null, and then no preview button exists even if the settings allow
		// a preview.
		this.previewIssue = KCIssue.getPreview(issue);
		if (settings.hasPreview(issue) && this.previewIssue != null)
		{
			// Kept as a final local so the click listener below can look up the default release at
			// click time.
			final Session session = this.host.getSession();
			
			this.previewButton = new IconTextButton(activity)
			{
				@Override
				protected void onDraw(final Canvas canvas)
				{
					super.onDraw(canvas);
					
					if (progressTotal != 0) // A progression value of zero indicates the download is not started yet
					{
						progressPaint.setColor(settings.getAccentColor());
						// An alpha of 90 out of 255 keeps the tint translucent, so the button text
						// stays readable under it.
						progressPaint.setAlpha(90);
						
						// The rectangle runs from the downloaded fraction of the width to the
						// right edge, so it shrinks as bytes arrive. For example, width 400,
						// position 250 and total 1000 give a left edge of 250 * 400 / 1000 = 100,
						// so x 100 to 400 stays tinted. The multiplication is done in long before
						// the division.
						canvas.drawRect(Math.round(progressPosition * canvas.getWidth() / progressTotal), 0, canvas.getWidth(), canvas.getHeight(), progressPaint);
					}
				}
			};
			{
				this.previewButton.setText(AppResources.StringRes.ks_kiosk_front_issue_view_preview_button_title);
				this.previewButton.setCompoundDrawablesWithIntrinsicBounds(
						UiHelper.getTintedDrawable(activity, AppResources.DrawableRes.ic_visibility_24dp, settings.getAccentColor()),
						null,
						null,
						null);
				
				this.previewButton.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick (final View view)
					{
						// A click starts a download only if a default release exists and it is not
						// already DOWNLOADING, so repeated taps do not queue another download.
						final KCIssueRelease defaultRelease = KCIssue.getDefaultRelease(session, previewIssue);
						if (defaultRelease != null && KCIssueRelease.getStatus(defaultRelease) != KCIssueRelease.Status.DOWNLOADING)
						{
							IssueActions.downloadIssue(activity, previewIssue);
						}
					}
				});
				this.addView(this.previewButton);
			}
			
			// The release is looked up once, here, so progress events are tied to the default
			// release that existed when the layout was built.
			ReleaseManager.getInstance(session).register(this.previewIssue, KCIssue.getDefaultRelease(session, this.previewIssue), this.releaseListener);
		}
		else
		{
			this.previewButton = null;
		}
	}
	
	@Override
	protected void onDetachedFromWindow ()
	{
		super.onDetachedFromWindow();
		
		// The layout leaves with its screen, which builds a new one when shown again: the issue and
		// the release manager let go of it.
		this.issue.removeChangeListener(this.issueListener);
		ReleaseManager.getInstance(this.host.getSession()).unregister(this.releaseListener);
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		final int sWidthMeasuredSize = MeasureSpec.getSize(widthMeasureSpec);
		final int hMargin = this.host.getAppConfig().getSpacing(this.getContext());
		
		// Define the MeasureSpec objects to span the view horizontally across the available space
		
		int childWidthMeasureSpec = widthMeasureSpec;
		// The width is split in half only when both buttons will show. For example, width 720 with
		// a margin of 16 gives each button round(704 / 2) = 352.
		if (this.summaryButton != null && this.summaryButton.getVisibility() != GONE && this.previewButton != null)
		{
			childWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.round((sWidthMeasuredSize - hMargin) / 2f), View.MeasureSpec.EXACTLY);
		}
		
		// Measure the summary button and position it accordingly
		
		if (this.summaryButton != null && this.summaryButton.getVisibility() != GONE)
		{
			// A height spec of 0 is UNSPECIFIED mode, so the button takes its natural height.
			this.summaryButton.measure(childWidthMeasureSpec, 0);
			// The measured size is copied into the layout params so FrameLayout's own measuring in
			// super.onMeasure keeps these sizes. Position is set through setX and setY rather than
			// gravity.
			this.summaryButton.getLayoutParams().width = this.summaryButton.getMeasuredWidth();
			this.summaryButton.getLayoutParams().height = this.summaryButton.getMeasuredHeight();
			this.summaryButton.setX(0);
			this.summaryButton.setY(0);
		}
		
		// Measure the preview button and position it accordingly
		
		if (this.previewButton != null)
		{
			this.previewButton.measure(childWidthMeasureSpec, 0);
			this.previewButton.getLayoutParams().width = this.previewButton.getMeasuredWidth();
			this.previewButton.getLayoutParams().height = this.previewButton.getMeasuredHeight();
			// Without a visible summary button the preview starts at x = 0. Otherwise it sits
			// after the summary plus the margin, at x = 16 + 352 = 368 in the example above.
			if (this.summaryButton == null || this.summaryButton.getVisibility() == GONE) this.previewButton.setX(0);
			else this.previewButton.setX(hMargin + this.summaryButton.getMeasuredWidth());
			this.previewButton.setY(0);
		}
		
		// Call super's onMeasure() method
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	/**
	 * Implements both listener interfaces so one object can be registered for download and
	 * distribution events. Each instance must supply every callback.
	 */
	private static abstract class ReleaseListenerAdapter implements DownloadTask.Listener, DistributionTask.Listener
	{
	}
}
