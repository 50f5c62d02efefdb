/*
 * Shows a swipeable tutorial whose pages depend on the signed-in profile: no profile or a
 * non-admin business account gets the personnel pages, a business admin gets the business pages,
 * and any other account type gets the professional pages. onCreateView fills pageContent first and
 * only then wires the ViewPager, so the adapter's count comes from the list built for this view.
 * Every page change, whether from a swipe or from the next and previous buttons calling
 * setCurrentItem, reaches onPageSelected, which refreshes the footer icons and counter and records
 * the visible page with a timestamp. Moving past the last page or back from the first page records
 * page -1 and finishes the hosting activity.
 */
package com.eldano.merchant;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.eldano.merchant.TutorialPageLayoutFragment.LayoutContent;
import com.eldano.model.Profile;

import java.util.ArrayList;

public class TutorialViewerFragment extends SherlockFragment
{
	//
	// Constants
	//
	public static final int RESID_NEXT = R.drawable.arrow_right_b;
	public static final int RESID_PREVIOUS = R.drawable.arrow_left_b;
	/**
	 * DONE replaces the next arrow on the last page and SKIP replaces the previous arrow on the
	 * first page; updateFooter picks among these four icons.
	 */
	public static final int RESID_DONE = R.drawable.done_b;
	public static final int RESID_SKIP = R.drawable.x_b;
	
	//
	// Members
	//
	private View mainLayout;
	private ViewPager pager;
	private TutorialContentAdapter contentAdapter;
	private ImageButton nextButton;
	private ImageButton previousButton;
	private TextView pageCounterLabel;
	/**
	 * Ordered page descriptions that the adapter reads on each call, so the pager always reflects
	 * this list's current contents.
	 */
	private ArrayList<LayoutContent> pageContent;
	/**
	 * Wall-clock time of the last recorded page change, set together with lastVisiblePage by
	 * onTrackingSelectedPageChanged.
	 */
	private long msAtLastPageChange;
	/**
	 * Index of the page last recorded as visible; -1 is stored when the tutorial is closed from
	 * either end.
	 */
	private int lastVisiblePage;
	
	public TutorialViewerFragment()
	{
		// Created here so the list exists before any onCreateView, which only clears and refills
		// it.
		pageContent = new ArrayList<TutorialPageLayoutFragment.LayoutContent>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns true when back moved to an earlier page; on the first page it returns false after
	 * the activity has already been told to finish.
	 */
	public boolean onBackPressed()
	{
		return proceedPreviousPage();
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with a null parent, so layout params from a container are not applied; the lint
		// warning for that is suppressed above.
		mainLayout = inflater.inflate(R.layout.tutorial_viewer_fragment, null);
		
		// Data must come first: initializeUI builds the adapter and calls updateFooter(0), both of
		// which read pageContent's size.
		initializeData();
		initializeUI();
		
		return mainLayout;
	}
	
	private void initializeData()
	{
		// Cleared so that a recreated view does not append a second copy of the pages.
		pageContent.clear();
		
		// The cast requires the application object to be an EldanoApp, and getActivity is non-null
		// while the view is being created.
		EldanoApp app = (EldanoApp)this.getActivity().getApplication();
		Profile prof = app.getSession().getProfile();
		
		if(prof == null)
			initializePersonnelData();
		else
		{
			switch(prof.merchantAccountType)
			{
				// Only business accounts split on admin rights; non-admin business users see the
				// personnel tutorial.
				case Business:
					if(prof.isAdmin())
						initializeBusinessData();
					else
						initializePersonnelData();
					break;
				case Professional:
				// Professional and any unlisted account type share the professional pages.
				default:
					initializeProfessionalData();
					break;
			}
		}
	}
	
	private void initializeBusinessData()
	{
		// Only the first page of each set passes a title resource in addition to the image and
		// text.
		pageContent.add(new LayoutContent("biz_1", R.drawable.welcome_biz_1, R.string.tutorial_business_welcome, R.string.tutorial_business_welcome_title));
		pageContent.add(new LayoutContent("biz_2", R.drawable.welcome_biz_2, R.string.tutorial_business_menu));
		pageContent.add(new LayoutContent("biz_3", R.drawable.welcome_biz_3, R.string.tutorial_business_configuration));
		pageContent.add(new LayoutContent("biz_4", R.drawable.welcome_biz_4, R.string.tutorial_business_open_hours));
		pageContent.add(new LayoutContent("biz_5", R.drawable.welcome_biz_5, R.string.tutorial_business_help));
		pageContent.add(new LayoutContent("biz_6", R.drawable.welcome_biz_6, R.string.tutorial_business_business_online));
		pageContent.add(new LayoutContent("biz_7", R.drawable.welcome_biz_7, R.string.tutorial_business_business_pictures));		
	}
	
	private void initializeProfessionalData()
	{
		// Professional pages reuse the "biz_N" keys and some business strings (menu, help); only
		// their images and most texts differ.
		pageContent.add(new LayoutContent("biz_1", R.drawable.welcome_pro_1, R.string.tutorial_professional_welcome, R.string.tutorial_professional_welcome_title));
		pageContent.add(new LayoutContent("biz_2", R.drawable.welcome_pro_2, R.string.tutorial_business_menu));
		pageContent.add(new LayoutContent("biz_3", R.drawable.welcome_pro_3, R.string.tutorial_professional_configuration));
		pageContent.add(new LayoutContent("biz_4", R.drawable.welcome_pro_4, R.string.tutorial_professional_open_hours));
		pageContent.add(new LayoutContent("biz_5", R.drawable.welcome_pro_5, R.string.tutorial_business_help));
		pageContent.add(new LayoutContent("biz_6", R.drawable.welcome_pro_6, R.string.tutorial_professional_business_online));
		pageContent.add(new LayoutContent("biz_7", R.drawable.welcome_pro_7, R.string.tutorial_professional_pictures));
	}
	
	private void initializePersonnelData()
	{
		// The personnel set has six pages against seven for the other two, so the counter shows
		// "/6".
		pageContent.add(new LayoutContent("per_1", R.drawable.welcome_per_1, R.string.tutorial_personnel_welcome, R.string.tutorial_personnel_welcome_title));
		pageContent.add(new LayoutContent("per_2", R.drawable.welcome_per_2, R.string.tutorial_business_menu));
		pageContent.add(new LayoutContent("per_3", R.drawable.welcome_per_3, R.string.tutorial_personnel_open_hours));
		pageContent.add(new LayoutContent("per_4", R.drawable.welcome_per_4, R.string.tutorial_business_help));
		pageContent.add(new LayoutContent("per_5", R.drawable.welcome_per_5, R.string.tutorial_professional_business_online));
		pageContent.add(new LayoutContent("per_6", R.drawable.welcome_per_6, R.string.tutorial_personnel_pictures));		
	}
	
	private void initializeUI()
	{
		pager = (ViewPager)mainLayout.findViewById(R.id.tutorial_pager);
		nextButton = (ImageButton)mainLayout.findViewById(R.id.next_page);
		previousButton = (ImageButton)mainLayout.findViewById(R.id.previous_page);
		pageCounterLabel = (TextView)mainLayout.findViewById(R.id.page_counter_label);
		
		contentAdapter = new TutorialContentAdapter(getFragmentManager());
		
		// Keeps two pages on each side of the current one alive, so up to five page fragments
		// exist at once.
		pager.setOffscreenPageLimit(2);
		pager.setAdapter(contentAdapter);
		// Must follow setAdapter, because updateFooter reads pager.getAdapter().getCount().
		updateFooter(0);
		
		// Page 0 is recorded directly because the page-change listener is attached only afterwards
		// and would not report the initial page.
		lastVisiblePage = -1;
		msAtLastPageChange = 0;
		onTrackingSelectedPageChanged(0);
		
		pager.setOnPageChangeListener(new OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}
			
			@Override
			public void onPageSelected(int arg0)
			{
				// The footer is refreshed before tracking so icons and counter match the newly
				// selected page.
				updateFooter(arg0);
				onTrackingSelectedPageChanged(arg0);
			}
		});
		
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The returned flag is ignored here; only onBackPressed's caller uses the result
				// of page navigation.
				proceedNextPage();
			}
		});
		
		previousButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				proceedPreviousPage();
			}
		});
	}
	
	/**
	 * With seven pages the last index is 6; pressing next on page 6, where the button shows DONE,
	 * finishes the activity and returns false, while on pages 0 to 5 it advances by one and
	 * returns true.
	 */
	private boolean proceedNextPage()
	{
		boolean wasPageChanged = true;
		
		int selectedPage = pager.getCurrentItem();
		int maxPageNumber = pager.getAdapter().getCount() - 1;
		
		// Done button is enabled, the user reached the end.
		if(selectedPage >= maxPageNumber)
		{
			onTrackingSelectedPageChanged(-1);
			
			getActivity().finish();
			
			wasPageChanged = false;
		}
		else
		{
			int newPageNumber = Math.min(selectedPage + 1, maxPageNumber);
			
			pager.setCurrentItem(newPageNumber);
		}
		
		return wasPageChanged;
	}
	
	private boolean proceedPreviousPage()
	{
		boolean wasPageChanged = false;
		
		// On page 0 the button shows SKIP, so previous closes the tutorial; on page 3 it moves to
		// page 2.
		int selectedPage = pager.getCurrentItem();
		
		if(selectedPage == 0)
		{
			onTrackingSelectedPageChanged(-1);
			
			getActivity().finish();
		}
		else
		{
			int newPageNumber = Math.max(selectedPage - 1, 0);
			
			wasPageChanged = true;
			
			pager.setCurrentItem(newPageNumber);
		}
		
		return wasPageChanged;
	}
	
	/**
	 * Example with seven pages: selectedPage 6 shows DONE and "7/7", selectedPage 0 shows SKIP and
	 * "1/7", and page 3 shows both arrows and "4/7".
	 */
	private void updateFooter(int selectedPage)
	{
		int maxPageNumber = pager.getAdapter().getCount();
		
		if(selectedPage == maxPageNumber - 1)
			nextButton.setImageResource(RESID_DONE);
		else
			nextButton.setImageResource(RESID_NEXT);
		
		if(selectedPage > 0)
			previousButton.setImageResource(RESID_PREVIOUS);
		else
			previousButton.setImageResource(RESID_SKIP);
		
		pageCounterLabel.setText(String.format("%d/%d", selectedPage + 1, pager.getAdapter().getCount()));
	}
	
	/**
	 * Stores the page and the current time together so both always describe the same change.
	 */
	private void onTrackingSelectedPageChanged(int newPageNumber)
	{
		lastVisiblePage = newPageNumber;
		msAtLastPageChange = System.currentTimeMillis();
	}
	
	//
	// TutorialContentAdapter
	//
	public class TutorialContentAdapter extends FragmentStatePagerAdapter
	{
		public TutorialContentAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public int getCount()
		{
			// Read live from pageContent, so the pager's page count follows the list built in
			// initializeData.
			return pageContent.size();
		}
		
		@Override
		public Fragment getItem(int position)
		{
			// A new page fragment is built whenever the adapter asks for a position, and it is
			// handed the description at the same index in pageContent.
			TutorialPageLayoutFragment fragment = new TutorialPageLayoutFragment();
			
			LayoutContent data = pageContent.get(position);
			
			fragment.SetLayoutContent(data);
			
			return fragment;
		}
	}
}
