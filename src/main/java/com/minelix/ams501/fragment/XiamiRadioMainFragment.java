/*
 * Fetches the radio categories once per created view and shows them as a strip of radio-button
 * titles above a ViewPager with one XiamiRadioListFragment per category. onResume triggers
 * loadCategories. On success that fills categories in pager-position order and fills pages, then
 * setupPager attaches the adapter and the title buttons. Tapping a title moves the pager, and
 * selecting a page checks its title and scrolls it toward the centre, so the strip and the pager
 * stay in step.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;

import com.minelix.ams501.util.AppLog;
import com.minelix.ams501.R;
import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.ams501.xiami.data.CategorieList;
import com.minelix.ams501.xiami.data.Category;
import com.minelix.library.util.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

public class XiamiRadioMainFragment extends BaseSupportFragment
{
	ViewPager viewPager;
	ViewGroup titleContainer;
	HorizontalScrollView titleScroll;
	PagerAdapter pagerAdapter;
	ActivityHelper loadingHelper;
	private boolean loadingCategories = false;

	View emptyView;
	View errorView;
	@Override
	public String getFragmentName()
	{
		return "XiamiRadioMainFragment";
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.minelix.ams501.mpc.MPD_CMD_RECEIVE".equals(action))
		{
			intent.getIntExtra("CMD", 0);
		}
	}

	@Override
	public void onViewCreated(View view)
	{
		super.onViewCreated(view);
		categories = new ArrayList<RadioCategory>();
		pages=new ArrayList<CategoryPage>();
		firstResume = true;
		loadingHelper = new ActivityHelper(getActivity());
		initViews(view);
	}


	/**
	 * index is the position in both the pager and the title strip; addTitleButton fills in button.
	 */
	public class RadioCategory
	{
		public String title;
		public int index;
		public String logo;
		public int categoryId;
		public RadioButton button;
		public RadioCategory(String title, int index,String logo,int categoryId)
		{
			this.title = title;
			this.index = index;
			this.logo=logo;
			this.categoryId=categoryId;
		}
	}

	
	/**
	 * onCategoriesLoaded stores the category id, not the position, in index, and getItem passes it
	 * on as the list's category id.
	 */
	class CategoryPage
	{
		public String title;
		public int index;
		public CategoryPage(int index, String title)
		{
			this.title=title;
			this.index=index;
		}
		
	}

	List<CategoryPage> pages;
	List<RadioCategory> categories;

	/**
	 * Inflates one title button, tags it with its category and appends it to the strip. A click
	 * that leaves the button checked selects the category's pager position.
	 */
	void addTitleButton(RadioCategory category)
	{
		AppLog.debug("XiamiRadioMainFragment", String.format("addTitleButtonView"));
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View vg = inflater.inflate(R.layout.xm_viewpager_title_item, titleContainer, false);
		RadioButton buttonTitleText = (RadioButton) vg;
		category.button = buttonTitleText;
		vg.setTag(category);
		buttonTitleText.setText(category.title);
		buttonTitleText.setTag(category);
		buttonTitleText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				boolean isChecked = ((RadioButton) v).isChecked();
				AppLog.debug("XiamiRadioMainFragment", String.format(
						"onCheckedChanged,%s isChecked=%b", ((RadioButton) v).getText(), isChecked));
				if (isChecked)
				{
					RadioCategory category = (RadioCategory) v.getTag();
					viewPager.setCurrentItem(category.index);
				}

			}

		});
		titleContainer.addView(vg);
	}
	private String titleText;
	/**
	 * Stored here and shown in the title bar on every onResume.
	 */
	public void setTitle(String title)
	{
		titleText=title;
	}
	
	/**
	 * Categories get consecutive positions 0, 1, 2 in list order, and each one gets a page
	 * carrying its id and title. Entries are added to the existing lists before the pager is set
	 * up.
	 */
	public void onCategoriesLoaded(List<Category> list)
	{
		int categoryId=0;
		for(Category c:list)
		{
			categories.add(new RadioCategory(c.getCategoryName(),categoryId,c.getRadioLogo(),c.getCategoryId()));
			categoryId++;
		}
		for(RadioCategory rc:categories)
		{
			XiamiRadioListFragment f=new XiamiRadioListFragment();
			f.setCategoryId(rc.categoryId);
			f.setEmbedded(true);
			pages.add(new CategoryPage(rc.categoryId, rc.title));
		}
		setupPager();
	}
	
	@Override
	public int getLayoutId()
	{
		return R.layout.fragment_xm_music;
	}

	protected void initViews(View view)
	{
		emptyView = view.findViewById(R.id.list_empty_view);
		errorView = view.findViewById(R.id.list_error_view);
		
		pagerAdapter = new PagerAdapter(this.getChildFragmentManager());
		viewPager = (ViewPager) view.findViewById(R.id.pager_media);
		titleContainer = (ViewGroup) view.findViewById(R.id.parent_title);
		titleScroll = (HorizontalScrollView) view.findViewById(R.id.scroll_title);

	}

	/**
	 * Page count comes from pages. For a position the child manager does not yet hold, getItem
	 * builds a fresh embedded list fragment for that page's category id.
	 */
	class PagerAdapter extends FragmentPagerAdapter
	{
		public PagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return pages.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			CategoryPage categoryPage=pages.get(position);
			XiamiRadioListFragment f=new XiamiRadioListFragment();
			f.setCategoryId(categoryPage.index);
			f.setEmbedded(true);
			return f;
		}

	}

	public void setAutoLoad(boolean als)
	{
		autoLoad=als;
	}
	private boolean firstResume = true;
	private boolean autoLoad;

	/**
	 * A call while a request is in flight is ignored. An error shows only the error view. Success
	 * with a list shows the pager, or the empty view for an empty list, and builds the pages. A
	 * null answer changes no view.
	 */
	public void loadCategories()
	{
		if(loadingCategories==true)
		{
			return;
		}
		loadingCategories=true;
		XiamiCommonRequest.getRadioCategories(null, new IXiamiDataCallback<CategorieList>()
		{
			@Override
			public void onError(int errorCode, String message)
			{
				AppLog.debug("XiamiRadioMainFragment", "getCategories error,code=" + errorCode
						+ ",message=" + message);
				if ( isViewDestroyed())
				{
					return;
				}
				loadingCategories=false;
				viewPager.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(CategorieList object)
			{
				AppLog.debug("XiamiRadioMainFragment", "getCategories ok,object=" + object);
				if ( isViewDestroyed())
				{
		            return;
		        }
				if (object!=null&&object.getCategories()!=null)						
				{
					AppLog.debug("XiamiRadioMainFragment", "getCategories ok,object.getCategories()=" + object.getCategories());
					if (object.getCategories().size() > 0)
					{
						viewPager.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					else
					{
						viewPager.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}

					errorView.setVisibility(View.GONE);

					XiamiRadioMainFragment.this.onCategoriesLoaded(object.getCategories());
				}
				loadingCategories=false;
			}

		});

	}
	protected void setupPager()
	{
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrollStateChanged(int arg0)
			{
			}		

			@Override
			public void onPageScrolled(int position, float arg1, int arg2)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				// Checking the title keeps the strip in step when the user swipes between pages.
				categories.get(position).button.setChecked(true);
				int scrollWidth = titleScroll.getRight()-titleScroll.getLeft(); 
				int titleWidth = categories.get(position).button.getRight()-categories.get(position).button.getLeft();
				
				// center the selected title in the scroll view
				int leftPos = categories.get(position).button.getLeft()-scrollWidth/2+titleWidth/2;
				// For a 400-wide strip and a 100-wide button at left 500, the result is 500 - 200
				// + 50 = 350. A button at left 50 gives -110, which is clamped to 0.
				if(leftPos<0)
				{
					leftPos=0;
				}
				titleScroll.smoothScrollTo(leftPos, 0);
				
			}
		});

		// Buttons are added in the order of categories, which matches pager positions. The first
		// button is checked to match page 0.
		for (RadioCategory category : categories)
		{
			addTitleButton(category);
		}
		if (categories.size() > 0)
		{
			categories.get(0).button.setChecked(true);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		// On every resume the title bar gets the stored text with the logo icon, and both bars are
		// shown.
		super.onResume();
		if (isViewDestroyed())
		{
			return;
		}

		// Categories are requested only on the first resume after the view is created. After an error, no further resume
		// asks again.
		if (firstResume)
		{
			firstResume=false;
			loadCategories();
		}
		if (getTitleBarFragment() != null)
		{
			getTitleBarFragment().setTitleAndIcon(titleText, R.drawable.icon_xiami_logo);
			getTitleBarFragment().setParentVisible(true);
		}
		if (getBottomBarFragment() != null)
		{
			getBottomBarFragment().setBottomBarVisible(true);
		}
	}
	
}
