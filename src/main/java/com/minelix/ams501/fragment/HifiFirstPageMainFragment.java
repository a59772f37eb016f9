/*
 * Builds the recommendation screen: a swipeable pager of menu pages under a scrolling row of
 * radio-button tabs. On the first resume, loadFirstPage requests the first page through HifiApi. A
 * successful callback hands the result to applyFirstPage, which drops excluded menus and paid or
 * excluded items, fills the tabs and sections lists in the same order, and then calls setupPager,
 * which attaches the adapter and inflates one tab button per TabItem. Tab i, section i and pager
 * page i are kept aligned by position. Page fragments are tracked weakly in pageFragments so that
 * hide and show events can be forwarded to them.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.minelix.ams501.R;
import com.minelix.ams501.hifi.data.FirstPage;
import com.minelix.ams501.hifi.data.Menu;
import com.minelix.ams501.hifi.data.SliderContent;

import app.hifi.api.HifiApi;
import app.hifi.api.ResultCallback;
import app.toast.ToastHelper;

import com.minelix.ams501.util.AppLog;

import com.minelix.dms500phone.upnp.utils.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HifiFirstPageMainFragment extends BaseSupportFragment {

	/**
	 * Gates loadFirstPage in onResume and is cleared before the request is sent, so later resumes
	 * skip the request unless something sets it back.
	 */
	public boolean firstResume = true;
	/**
	 * When true, onResume writes title onto the title bar; the caller sets it before the fragment
	 * is shown.
	 */
	public boolean autoSelectTitle;

	public MenuPagerAdapter pagerAdapter;
	public ViewPager pager;
	public ViewGroup titleContainer;
	public HorizontalScrollView titleScroll;
	public String title;
	public View busyView;
	public View errorView;
	public View emptyView;

	@Override
	public String getFragmentName() {
		return "HifiArtistMainFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_xm_music;
	}

	/**
	 * Tab labels and their pager positions, filled by applyFirstPage in the same order as
	 * sections.
	 */
	public List<TabItem> tabs;
	/**
	 * One entry per page; getCount returns its size, so this list decides how many pages the pager
	 * shows.
	 */
	public List<MenuSection> sections;

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		// New lists on each view creation, so a recreated view starts with no tabs or sections.
		tabs = new ArrayList<TabItem>();
		sections = new ArrayList<MenuSection>();
		new ToastHelper(getActivity());

		bindViews(view);
	}

	@Override
	public void onDestroyView() {

		super.onDestroyView();
	}

	public void setAutoSelectTitle(boolean autoSelect)
	{
		this.autoSelectTitle = autoSelect;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		
		// Forwards the visibility change to each page fragment the adapter created that has not
		// yet been garbage collected.
		if(pageFragments != null)
		{
			for(WeakReference<HifiFirstPageListFragment> refPage:pageFragments)
			{
				HifiFirstPageListFragment fragment = refPage.get();
				if(fragment!= null)
				{
					fragment.onHiddenChanged(hidden);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	
		if (isViewDestroyed()) {
			return;
		}

		if (firstResume) {
			firstResume = false;
			loadFirstPage();
			
		}

		// The title text is replaced only when autoSelectTitle is set; the title bar and bottom
		// bar are made visible either way.
		if (getTitleBarFragment() != null) {
			if(autoSelectTitle)
			{
				getTitleBarFragment().setTitleAndIcon(title, 0);
			}
			getTitleBarFragment().setParentVisible(true);
		}

		if (getBottomBarFragment() != null) {
			getBottomBarFragment().setBottomBarVisible(true);
		}

	}

	/**
	 * Weak references leave ownership of the pages with the child fragment manager; collected
	 * entries are skipped in onHiddenChanged. Cleared in applyFirstPage before new pages are
	 * created.
	 */
	public ArrayList<WeakReference<HifiFirstPageListFragment>> pageFragments = new ArrayList<WeakReference<HifiFirstPageListFragment> >();
	public class MenuPagerAdapter extends FragmentPagerAdapter {

		public MenuPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return sections.size();
		}

		@Override
		public Fragment getItem(int position) {

			// FragmentPagerAdapter calls getItem only when no fragment for this position exists
			// yet in the child fragment manager, so each page is built from its MenuSection and
			// recorded once per creation.
			MenuSection section = sections.get(position);

			HifiFirstPageListFragment fragment = new HifiFirstPageListFragment();
			fragment.setSliders(section.items);
			fragment.setAlbumId(section.menuId);
			fragment.setEmbedded(true);
			pageFragments.add(new WeakReference<HifiFirstPageListFragment>(fragment));
			return fragment;
		}

	}

	public void setupPager() {

		pager.setAdapter(pagerAdapter);
		// Keeps the tab row in step with swipes: the matching tab is checked and scrolled toward
		// the middle of the row.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {

				tabs.get(position).tabButton.setChecked(true);
				int titleWidth = titleScroll.getRight() - titleScroll.getLeft();
				int buttonWidth = tabs.get(position).tabButton.getRight()
						- tabs.get(position).tabButton.getLeft();
				// Offset that puts the button's centre at the scroll view's centre. Example: view
				// width 400, button left 500 and width 100 give 500 - 200 + 50 = 350; a button at
				// left 50 gives -100, which is clamped to 0.
				int left = tabs.get(position).tabButton.getLeft()
						- titleWidth / 2 + buttonWidth / 2;
				if (left < 0)
					left = 0;
				titleScroll.smoothScrollTo(left, 0);
			}

			public void onPageScrollStateChanged(int arg0) {
			}

			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

		});

		// Buttons are inflated only here, after applyFirstPage has filled tabs, and addTitleButton
		// is what gives each TabItem its RadioButton.
		for (TabItem button : tabs) {
			addTitleButton(button);
		}
		// Checks the first tab to match the pager's starting page 0; skipped when there are no
		// tabs.
		if(tabs.size()>0){
			tabs.get(0).tabButton.setChecked(true);
		}
	}

	/**
	 * The spinner starts here and is stopped when a request succeeds or fails.
	 */
	public void bindViews(View view) {

		emptyView = view.findViewById(R.id.list_empty_view);
		errorView = view.findViewById(R.id.list_error_view);
		
		pagerAdapter = new MenuPagerAdapter(getChildFragmentManager());
		pager = (ViewPager) view.findViewById(R.id.pager_media);

		titleContainer = (ViewGroup) view.findViewById(R.id.parent_title);
		titleScroll = (HorizontalScrollView)view.findViewById(R.id.scroll_title);

		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
		busyView = view.findViewById(R.id.img_busy);
		busyView.startAnimation(anim);
		busyView.setVisibility(View.VISIBLE);
	}

	/**
	 * Label and pager position of one tab; tabButton stays null until addTitleButton inflates it.
	 */
	public class TabItem {

		public String title;
		public int index;
		public RadioButton tabButton;

		public TabItem(String title, int index) {
			this.title = title;
			this.index = index;
		}
	}

	/**
	 * Data for one pager page: the filtered items and the menu id that getItem hands to
	 * HifiFirstPageListFragment.
	 */
	public class MenuSection {
		public List<SliderContent> items;
		public int menuId;
		
		public MenuSection(String menuName, List<SliderContent> xmItems, int menuId) {
			this.items = xmItems;
			this.menuId = menuId;
		}
	}

	/**
	 * True while a first-page request is in flight; stops loadFirstPage from sending a second
	 * request.
	 */
	public boolean loading = false;
	
	public void addTitleButton(final TabItem tab) {

		AppLog.debug("HifiFirstPageMainFragment",
				String.format("addTitleButtonView"));

		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View tabButtonView = inflater.inflate(R.layout.xm_viewpager_title_item,
				titleContainer, false);
		// The inflated layout root is cast to RadioButton, so the item layout must have a
		// RadioButton as its root.
		tab.tabButton = (RadioButton) tabButtonView;

		tabButtonView.setTag(tab);

		((RadioButton) tabButtonView).setText(tab.title);
		((RadioButton) tabButtonView).setTag(tab);
		((RadioButton) tabButtonView).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				RadioButton button = (RadioButton) v;
				boolean isChecked = button.isChecked();

				AppLog.debug("HifiFirstPageMainFragment", String.format(
						"onCheckedChanged,%s isChecked=%b", button.getText(),
						isChecked));
				// Only a click that leaves the button checked moves the pager; when the page
				// changes, onPageSelected re-checks the tab and scrolls it into view.
				if (isChecked) {
					TabItem tag = (TabItem) v.getTag();
					pager.setCurrentItem(tag.index);
				}
			}
		});

		titleContainer.addView(tabButtonView);
	}

	/**
	 * Sends the request with an empty parameter map. On error it shows the error view and the
	 * next resume requests again.
	 */
	public void loadFirstPage()
	{
		if(loading)
		{
			return;
		}
		loading = true;
		HashMap<String, Object> params = new HashMap<String, Object>();
		
		HifiApi.getFirstPage(params, new ResultCallback<FirstPage>()
		{
			@Override
			public void onSuccess(FirstPage result) {
				// The response can arrive after the view has been destroyed; returning here keeps
				// the callback from touching views that are gone.
				if(isViewDestroyed())
				{
					return;
				}

				// A null result or a null menu list leaves the views unchanged, but the spinner is
				// still stopped and loading cleared below.
				if(result != null && result.getMenus() != null)
				{
					if(result.getMenus().size()>0)
					{
						pager.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}
					else
					{
						pager.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}

					errorView.setVisibility(View.GONE);
					applyFirstPage(result);
				}

				busyView.clearAnimation();
				busyView.setVisibility(View.GONE);
				loading = false;
			}

			@Override
			public void onError(int taskId, String reason) {
				if(isViewDestroyed())
				{
					return;
				}
				loading = false;
				if(isViewDestroyed())
				{
					return;
				}
				
				// Shows the error view; the next resume requests again.
				firstResume = true;
				// The spinner is stopped here too, so either callback ends the busy state.
				errorView.setVisibility(View.VISIBLE);
				busyView.clearAnimation();
				busyView.setVisibility(View.GONE);
			}
		});
	}
	
	public void applyFirstPage(FirstPage result)
	{
		boolean hasData = false;

		// Copies of the kept menus; the result's own menus and item lists are left unchanged.
		List<Menu> validMenus = new ArrayList<Menu>();
		// 1、过滤掉部分菜单项
		for(Menu content: result.getMenus())
		{
			String menuName = content.getMenuname();
			// matches needs the whole name to match, so the surrounding .* turns the first test
			// into a contains test: a menu named "Pop Hi-Res" is skipped. The second name must
			// match exactly.
			if(menuName != null && (menuName.matches(".*Hi-Res.*") || menuName.equals("5.1环绕声")))
			{
				// 去掉Hi-Res,5.1环绕声
				continue;
			}
			if(content.getMenuname() != null && content.getMenuname().matches(".*DTS.*"))
			{
				// 如果菜单项的名字包含DTS,则去掉
				continue;
			}

			Menu menu = new Menu();
			menu.setMenuname(content.getMenuname());
			menu.setDisplayOrder(content.getDisplayOrder());
			menu.setSliderContent(new ArrayList<SliderContent>());
			menu.setMenuid(content.getMenuid());

			AppLog.debug("HifiFirstPageMainFragment", "menu="+content.getMenuname());
			List<SliderContent> items = menu.getSliderContent();
			// Set once any item passes the filter; a menu left with no items gets no tab and no
			// page.
			boolean validMenu = false;
			// 2、过滤菜单项中的付费资源
			for(SliderContent item:content.getSliderContent())
			{
				// An item is dropped if any test marks it: type goods or url, a nonzero price, or
				// DTS anywhere in its title. Example: of three items, two of type goods and one
				// free album, only the album is kept and the menu stays.
				boolean isPaid = false;
				if(StringUtils.isEqual(item.getType(), "goods"))
				{
					isPaid = true;
				}
				if(StringUtils.isEqual(item.getType(), "url"))
				{
					isPaid = true;
				}
				if(item.getPrice() != 0)
				{
					isPaid = true;
				}
				String title = item.getContentTitle();
				if(title!=null && title.matches(".*(DTS.*)"))
				{
					// 去掉带DTS字样的节目
					isPaid = true;
				}
				if(!isPaid)
				{
					validMenu = true;
					items.add(item);
					AppLog.debug("HifiFirstPageMainFragment", String.format("\titem[%s]=%s", item.getType(), item.getContentTitle()));
				}
			}
			if(validMenu)
			{
				validMenus.add(menu);
			}
		}
		
		// When every menu is filtered out, only a toast is shown; tabs and sections stay empty and
		// setupPager is not called.
		if(validMenus.size() == 0)
		{
			showToast(appContext.getString(R.string.list_empty_view));
			return;
		}
		// Old page references are dropped before pages for the new sections are created.
		pageFragments.clear();
		// Each tab's index is its position in validMenus, which matches the section added at the
		// same position in the next loop.
		int i = 0;
		for(Menu menu:validMenus)
		{
			tabs.add(new TabItem(menu.getMenuname(), i));
			i++;
		}
		
		for(Menu menu:validMenus)
		{
			// 3、最后添加到列表
			sections.add(new MenuSection(menu.getMenuname(), menu.getSliderContent(), menu.getMenuid()));
			hasData = true;
		}

		if(hasData)
		{
			setupPager();
		}
	}
}
