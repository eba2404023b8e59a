/*
 * Shows the table of contents of one issue as a list of rubric headers, each followed by its
 * article titles and abstracts. newInstance stores the issue mid in the arguments. On first
 * creation, onCreate queries the issue's articles by position and turns their HTML into plain-text
 * items. After recreation it restores the same list from the saved state instead.
 * createContentView shows the items in a grid with two columns on tablets, where headers span the
 * full row.
 */
package com.evdarix.mlks.issue.cards;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdarix.lib.mlkc.model.KCIssueArticle;
import com.evdarix.lib.mlkc.utilities.RealmHelper;
import com.evdarix.mlks.AppResources;
import com.evdarix.mlks.actions.UiHelper;
import com.evdarix.mlks.ui.base.KioskFragment;
import com.evdarix.mlks.screens.kiosk.issue.cards.items.ArticleView;
import com.evdarix.mlks.screens.kiosk.issue.cards.items.RubricView;

import io.realm.RealmResults;

import java.util.ArrayList;

public final class IssueSummaryFragment extends KioskFragment
{
	/**
	 * Identifies the issue in the Realm query and is carried across recreation in the saved state.
	 */
	private String issueMid;
	
	/**
	 * Holds headers and articles in display order; a header always precedes the articles under it.
	 */
	private ArrayList<Parcelable> items = new ArrayList<>();
	
	public static IssueSummaryFragment newInstance (final String issueMid)
	{
		final Bundle bundle = new Bundle();
		
		bundle.putString("ISSUE_MID_KEY", issueMid);
		
		// The issue mid travels under "ISSUE_MID_KEY". Both branches of onCreate(Bundle) read that key.
		final IssueSummaryFragment fragment = new IssueSummaryFragment(); fragment.setArguments(bundle); return fragment;
	}
	
	@Override
	public void onCreate (final Bundle state)
	{
		super.onCreate(state);
		
		if (state == null)
		{
			// items is built from the database only when there is no saved state. Otherwise it
			// comes from "ITEMS_KEY", which onSaveInstanceState(Bundle) writes.
			this.issueMid = this.getArguments().getString("ISSUE_MID_KEY", null);
			
			// Retrieve the articles of the specified issue
			
			final RealmResults<KCIssueArticle> result = RealmHelper.getRealm()
					.where(KCIssueArticle.class)
					.equalTo("issue.mid", this.issueMid)
					.findAll()
					.sort("position");
			
			// Tracks the last header added, so consecutive articles with the same rubric share one
			// header. Rubrics A, A, B, A produce headers A, B, A.
			String previousRubricName = null;
			
			for (final KCIssueArticle article : result)
			{
				final String rubricName = article.getRubricName();
				// Articles whose rubric name is null add no item at all, not even a title.
				if (rubricName != null)
				{
					final String strippedRubricName = rubricName.trim();
					
					// From API 24 (N) the two-argument fromHtml is used with legacy mode; older
					// versions use the one-argument form. Both yield plain text via toString.
					String filteredRubricName; if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
						filteredRubricName = Html.fromHtml(strippedRubricName).toString();
					
					else filteredRubricName = Html.fromHtml(strippedRubricName, Html.FROM_HTML_MODE_LEGACY).toString();
					
					// The comparison uses the parsed text, so names that differ only in markup
					// share a header.
					if (!filteredRubricName.equals(previousRubricName))
					{
						this.items.add(new RubricItem(filteredRubricName));
						
						previousRubricName = filteredRubricName;
					}
					
					// A missing title becomes an empty string, so ArticleItem never holds a null
					// title from this path.
					String title = ""; if (article.getTitle() != null)
					{
						final String strippedTitle = article.getTitle().trim();
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
							title = Html.fromHtml(strippedTitle).toString();
						
						else title = Html.fromHtml(strippedTitle, Html.FROM_HTML_MODE_LEGACY).toString();
					}
					
					String abstractText = ""; if (article.getAbstractText() != null)
					{
						// The '\n' and '\r' characters are replaced by spaces before the HTML text is parsed
						
						final String strippedAbstractText = article.getAbstractText().replace("\n", " ").replace("\r", " ").trim();
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
							abstractText = Html.fromHtml(strippedAbstractText).toString();
						
						else abstractText = Html.fromHtml(strippedAbstractText, Html.FROM_HTML_MODE_LEGACY).toString();
					}
					
					// The article is added after any new header, which keeps it under its rubric.
					this.items.add(new ArticleItem(title, abstractText));
				}
			}
		}
		else
		{
			this.issueMid = state.getString("ISSUE_MID_KEY", null);
			
			// When the saved list is absent, items keeps the empty list from its initializer.
			final ArrayList<Parcelable> items = state.getParcelableArrayList("ITEMS_KEY"); if (items != null) this.items = items;
		}
	}
	
	@Override
	protected View createContentView (final LayoutInflater inflater, final ViewGroup container, final Bundle state)
	{
		if (this.context == null)
		{
			return null;
		}
		
		else
		{
			final RecyclerView recyclerView = new RecyclerView(this.context);
			{
				// Two columns on tablets, one elsewhere.
				final GridLayoutManager layoutManager = new GridLayoutManager(this.context, UiHelper.isTablet(this.context) ? 2 : 1);
				layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup()
				{
					@Override
					public int getSpanSize(final int position)
					{
						// Headers take every column so they start a new row. On tablets this
						// leaves articles paired two per row beneath each header.
						return (IssueSummaryFragment.this.items.get(position) instanceof RubricItem) ? layoutManager.getSpanCount() : 1;
					}
				});
				
				recyclerView.setLayoutManager(layoutManager);
				recyclerView.setAdapter(new RecyclerView.Adapter()
				{
					@Override
					public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
					{
						RecyclerView.ViewHolder result;
						
						switch (viewType)
						{
							// The view-type codes must match the values returned by
							// getItemViewType below.
							case 1992:
							{
								result = new RubricView.RubricViewHolder(new RubricView(IssueSummaryFragment.this.context));
								
								break;
							}
							
							case 2016:
							{
								result = new ArticleView.ArticleViewHolder(new ArticleView(IssueSummaryFragment.this.context));
								
								break;
							}
							
							// getItemViewType returns only the two codes above, so this branch
							// yields a blank view only for another code.
							default:
							{
								result = new RecyclerView.ViewHolder(new View(IssueSummaryFragment.this.context)) {  @Override public String toString() { return super.toString(); } };
								
								break;
							}
						}
						
						return result;
					}
					
					@Override
					public void onBindViewHolder (final RecyclerView.ViewHolder holder, final int position)
					{
						// The holder class follows from getItemViewType, so the item at this
						// position has the type the cast expects.
						if (holder instanceof RubricView.RubricViewHolder)
						{
							((RubricView.RubricViewHolder) holder).getView().setText(((RubricItem) IssueSummaryFragment.this.items.get(position)).getText());
						}
						else
						{
							final ArticleView view = ((ArticleView.ArticleViewHolder) holder).getView();
							final ArticleItem item = (ArticleItem) IssueSummaryFragment.this.items.get(position);
							
							view.setTitle(item.getTitle());
							view.setText(item.getAbstractText());
						}
					}
					
					@Override
					public int getItemCount()
					{
						return IssueSummaryFragment.this.items.size();
					}
					
					@Override
					public int getItemViewType(final int position)
					{
						return (IssueSummaryFragment.this.items.get(position) instanceof RubricItem) ? 1992 : 2016;
					}
				});
				
				return recyclerView;
			}
		}
	}
	
	@Override
	public void onSaveInstanceState (final Bundle state)
	{
		super.onSaveInstanceState(state);
		
		// Saving both the mid and the built items lets onCreate take its restore branch without
		// querying Realm again.
		state.putString("ISSUE_MID_KEY", this.issueMid);
		
		state.putParcelableArrayList("ITEMS_KEY", this.items);
	}
	
	@Override
	public String getTitle(final Context context)
	{
		return context.getString(AppResources.StringRes.ks_kiosk_front_issue_view_detail_action_summary);
	}
	
	/**
	 * Title and abstract are written and read in the same order, title first, so the parcel
	 * round-trips.
	 */
	private static final class ArticleItem implements Parcelable
	{
		private final String title;
		private final String abstractText;
		
		public ArticleItem (final String title, final String abstractText)
		{
			this.title = title; this.abstractText = abstractText;
		}
		
		private ArticleItem (final Parcel in)
		{
			this.title = in.readString();
			this.abstractText = in.readString();
		}
		
		@Override
		public void writeToParcel (final Parcel out, final int flags)
		{
			out.writeString(this.title);
			out.writeString(this.abstractText);
		}
		
		@Override
		public int describeContents ()
		{
			return 0;
		}
		
		public String getTitle ()
		{
			return this.title;
		}
		
		public String getAbstractText ()
		{
			return this.abstractText;
		}
		
		/**
		 * Lets the Bundle rebuild ArticleItem entries when getParcelableArrayList reads the saved
		 * list.
		 */
		public static final Creator<IssueSummaryFragment.ArticleItem> CREATOR = new Creator<IssueSummaryFragment.ArticleItem>()
		{
			@Override public IssueSummaryFragment.ArticleItem createFromParcel (final Parcel in) { return readArticleItem(in); }
			@Override public IssueSummaryFragment.ArticleItem[] newArray(final int size) { return createArray(size); }
			
			public IssueSummaryFragment.ArticleItem[] createArray (final int size) { return new IssueSummaryFragment.ArticleItem[size]; }
			public IssueSummaryFragment.ArticleItem readArticleItem (final Parcel in) { return new IssueSummaryFragment.ArticleItem(in); }
		};
	}
	
	/**
	 * A header item made of a single string, written to and read from the parcel as that one
	 * value.
	 */
	private static final class RubricItem implements Parcelable
	{
		private final String text;
		
		public RubricItem (final String text)
		{
			this.text = text;
		}
		
		private RubricItem (final Parcel in)
		{
			this.text = in.readString();
		}
		
		@Override
		public void writeToParcel (final Parcel out, final int flags)
		{
			out.writeString(this.text);
		}
		
		@Override
		public int describeContents ()
		{
			return 0;
		}
		
		public String getText ()
		{
			return this.text;
		}
		
		/**
		 * Lets the Bundle rebuild RubricItem entries from the saved list, alongside ArticleItem's
		 * creator.
		 */
		public static final Creator<IssueSummaryFragment.RubricItem> CREATOR = new Creator<IssueSummaryFragment.RubricItem>()
		{
			@Override public IssueSummaryFragment.RubricItem createFromParcel (final Parcel in) { return readRubricItem(in); }
			@Override public IssueSummaryFragment.RubricItem[] newArray(final int size) { return createArray(size); }
			
			public IssueSummaryFragment.RubricItem[] createArray (final int size) { return new IssueSummaryFragment.RubricItem[size]; }
			public IssueSummaryFragment.RubricItem readRubricItem (final Parcel in) { return new IssueSummaryFragment.RubricItem(in); }
		};
	}
}
