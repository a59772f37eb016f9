/*
 * Shows a search's collect results as a pull-to-refresh list and fills in row covers and avatars
 * one download at a time. updateCollectListUi rebuilds the list and adapter, then posts
 * loadVisibleCovers, which picks the first visible row still missing an image and requests it
 * through loadAlbumCover. CoverCallback turns success or failure into messages for uiHandler. The
 * handler writes the bitmap or a failure flag into every matching item and calls loadVisibleCovers
 * again, so requests chain until no visible row needs one. The shared coverLoading flag allows
 * only one request in flight.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.tracklist.TrackItem3;
import app.tracklist.TrackListAdapter2;
import app.toast.ToastHelper;

import com.minelix.ams501.R;
import com.minelix.dms500.cover.AlbumInfo;
import com.minelix.dms500.cover.CoverInfo;
import com.minelix.dms500.cover.CoverManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.dms500.cover.CoverListener;

import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.List;

public class AllSearchResultCollectsListFragment extends BaseSupportFragment {
	public String logTag = "AllSearchResultCollectsListFragment";

	public String searchKeyword;// 搜索关键字，为空时不加载收藏

	/**
	 * Set to 1 on view creation and only read for logging here.
	 */
	public int currentPage;

	public PullToRefreshListView pullToRefreshList;
	public ListView collectListView;
	public LinearLayout noResultLayout;

	/**
	 * While true, loadCollects returns without doing anything.
	 */
	public boolean isSearching;
	/**
	 * Cleared on the first onVisible, so loadCollects runs once per view creation; onViewCreated
	 * sets it back to true.
	 */
	public boolean needLoadCollects = true;
	/**
	 * True while one cover request is outstanding. loadVisibleCovers sets it, and it is cleared by
	 * the handler or when no row needs an image.
	 */
	public boolean coverLoading;

	public List<TrackItem3> collectItems;
	public CoverManager coverManager;

	/**
	 * Adapter that supplies an empty bottom text for every row.
	 */
	public class CollectListAdapter extends TrackListAdapter2 {

		public CollectListAdapter(Context context, List<? extends TrackItem3> list) {
			super(context, list);
		}

		@Override
		public String getBottomText(int position) {
			return "";
		}
	}

	/**
	 * The edit and play-all actions do nothing; a cover request just rescans the visible rows.
	 */
	public TrackListAdapter2.TrackActionListener adapterListener = new TrackListAdapter2.TrackActionListener() {
		@Override
		public void onEditClick(int position) {
		}

		@Override
		public void onPlayAllClick(int position) {
		}

		@Override
		public void onCoverNeeded(int position) {
			loadVisibleCovers();
		}
	};
	public TrackListAdapter2 adapter;
	public boolean showNoMoreHint = true;
	/**
	 * Decides whether reaching the last row loads more or shows the no-more label; reset to false
	 * in onViewCreated.
	 */
	public boolean hasMore = false;

	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that creates the fragment. What 1 is a downloaded cover and what 2 a failed one; any other
	 * code returns without starting a new request.
	 */
	public Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Results that arrive after the view is gone are dropped.
			if (viewDestroyed) {
				return;
			}
			switch (msg.what) {
			case 1: {
				CoverInfo coverInfo = (CoverInfo) msg.obj;
				// Only the first bitmap of the result is used.
				Bitmap cover = coverInfo.getBitmaps()[0];
				coverLoading = false;
				if (cover != null && getActivity() != null) {
					// One result may serve several rows: its path is matched against extraText for
					// covers and against subtitle for avatars.
					for (TrackItem3 item : collectItems) {
						if (coverInfo.getPath().equals(item.extraText)) {
							item.setCover(new BitmapDrawable(getActivity().getResources(), cover));
							adapter.notifyDataSetChanged();
						}
					}
					for (TrackItem3 item : collectItems) {
						if (coverInfo.getPath().equals(item.subtitle)) {
							item.setAvatar(new BitmapDrawable(getActivity().getResources(), cover));
							adapter.notifyDataSetChanged();
						}
					}
				}
				if (getActivity() == null) {
					return;
				}
			}
				break;
			case 2: {
				CoverInfo coverInfo = (CoverInfo) msg.obj;
				coverLoading = false;
				// Failures reuse checked for covers and selected for avatars, and
				// loadVisibleCovers reads these flags to skip the rows.
				for (TrackItem3 item : collectItems) {
					if (coverInfo.getPath().equals(item.extraText)) {
						// 记录封面加载失败，避免重复请求
						item.checked = true;
					}
				}
				for (TrackItem3 item : collectItems) {
					if (coverInfo.getPath().equals(item.subtitle)) {
						item.selected = true;
					}
				}
			}
				break;
			default:
				return;
			}
			// Starts the next request now that coverLoading is clear.
			loadVisibleCovers();
		}
	};

	public CoverCallback coverCallback = new CoverCallback();

	/**
	 * Forwards cover results to uiHandler as messages, so item and adapter updates happen in
	 * handleMessage and not in the callback.
	 */
	public class CoverCallback implements CoverListener {

		@Override
		public void onCoverStart(CoverInfo coverInfo) {
		}

		@Override
		public void onCoverFailed(CoverInfo cover) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = cover;
			uiHandler.sendMessage(msg);
		}

		@Override
		public void onAlbumRequested(AlbumInfo album) {
		}

		@Override
		public void onCoverDownloaded(CoverInfo cover) {
			AppLog.debug(logTag, String.format("onCoverDownloaded"));

			Message msg = new Message();
			msg.what = 1;
			msg.obj = cover;
			uiHandler.sendMessage(msg);
		}

	}

	public Drawable getLoadingDrawable() {
		return getResources().getDrawable(R.drawable.icon_music);
	}

	/**
	 * Returns early when there is no keyword or a search is running. In no-internet mode it only
	 * refreshes the list, and only while the fragment is visible.
	 */
	public void loadCollects() {
		AppLog.debug(logTag, this.getFragmentName() + " loadCollects");
		if (null == this.searchKeyword) {
			return;
		}
		if (this.isSearching) {
			return;
		}
		if (appContext.mIsNoInternet) {
			AppLog.debug(logTag, "In No Internet Mode,So Not to search xm and ximalay");
			if (isFragmentVisible()) {
				updateCollectListUi();
			}
		}
	}

	/**
	 * Puts the same text on the pull, refreshing and release labels, removes the loading icon and
	 * hides the view while refreshing.
	 */
	public final void setRefreshLabels(String action) {
		pullToRefreshList.getLoadingLayoutProxy().setPullLabel(action);
		pullToRefreshList.getLoadingLayoutProxy().setRefreshingLabel(action);
		pullToRefreshList.getLoadingLayoutProxy().setReleaseLabel(action);
		pullToRefreshList.getLoadingLayoutProxy().setLoadingDrawable(null);
		pullToRefreshList.setShowViewWhileRefreshing(false);
	}

	/**
	 * Issues at most one image request per call, so the handler must call back in to continue the
	 * chain.
	 */
	public void loadVisibleCovers() {

		AppLog.debug(logTag, "get collects , list_Collect.getFirstVisiblePosition() = "
				+ collectListView.getFirstVisiblePosition() + " list_Collect.getLastVisiblePosition() "
				+ collectListView.getLastVisiblePosition());
		String url = null;
		// Only one request may be in flight at a time.
		if (coverLoading) {
			return;
		}
		if (!isFragmentVisible()) {
			return;
		}
		coverLoading = true;
		// 列表第 0 行是下拉头，所以位置减一对应数据下标
		if (null != collectListView) {
			// The bounds are shifted by the header row. Example: first visible 0 and last visible
			// 5 give indexes -1 to 4; the bounds check skips -1, leaving data items 0 to 4.
			for (int i = collectListView.getFirstVisiblePosition() - 1; i <= collectListView
					.getLastVisiblePosition() - 1; i++) {
				if (i < 0 || i >= collectItems.size()) {
					continue;
				}
				// Covers are tried first. A row needs one when it has none, has a path in
				// extraText and has not failed before.
				if (collectItems.get(i).getCover() == null && collectItems.get(i).extraText != null
						&& collectItems.get(i).checked == false) {
					url = collectItems.get(i).extraText;
					break;
				}
			}
		}
		// Avatars are only tried when no visible row needs a cover.
		if (url == null) {
			if (null != collectListView) {
				for (int i = collectListView.getFirstVisiblePosition() - 1; i <= collectListView
						.getLastVisiblePosition() - 1; i++) {
					if (i < 0 || i >= collectItems.size()) {
						continue;
					}
					if (collectItems.get(i).getAvatar() == null && collectItems.get(i).subtitle != null
							&& collectItems.get(i).selected == false) {
						url = collectItems.get(i).subtitle;
						break;
					}
				}
			}
		}
		// coverLoading stays true until the result message arrives.
		if (url != null) {
			loadAlbumCover(url, true);
			return;
		}
		// Nothing to fetch, so the flag is released.
		coverLoading = false;
	}

	/**
	 * Clears collectItems, so the no-result page shows the no-collect text, then sets up or
	 * refreshes the adapter and schedules cover loading.
	 */
	public void updateCollectListUi() {
		AppLog.debug(this.logTag, "updateCollectListUi");
		this.collectItems.clear();
		if (this.collectItems.isEmpty()) {
			this.noResultLayout.setVisibility(0);
			TextView noResultText = (TextView) this.noResultLayout.findViewById(R.id.no_result_tv);
			noResultText.setText(getActivity().getString(R.string.no_collect_found));
		} else {
			this.noResultLayout.setVisibility(4);
			if (this.hasMore) {
				this.collectItems.add(new TrackItem3(this.collectItems.size()));
			}
		}
		// Built on the first update of each view with yellow text, the listener and the
		// placeholder cover; later updates only swap the items.
		if (adapter == null) {
			adapter = new CollectListAdapter(getActivity(), collectItems);
			adapter.setTextColorRes(R.color.yellow);
			adapter.setListener(adapterListener);
			adapter.setDefaultCover(getLoadingDrawable());
			collectListView.setAdapter(adapter);
		} else {
			adapter.setItems(collectItems);
		}
		// showNoMoreHint is never set back to true, so only the first update in the fragment's
		// life can set the no-more label, and only when hasMore is false.
		if (this.showNoMoreHint) {
			this.showNoMoreHint = false;
			if (!this.hasMore) {
				setRefreshLabels(getActivity().getString(R.string.no_more_content));
			}
		}
		// Posted, so the scan runs in a later message on uiHandler after this update has returned.
		this.uiHandler.post(new Runnable() {
			public void run() {
				loadVisibleCovers();
			}
		});
	}

	@Override
	public String getFragmentName() {
		return "AllSearchResultCollectsListFragment";
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_allsearch_collect_list;
	}

	/**
	 * Resets all per-view state, including a new empty item list and no adapter, before wiring up
	 * the list.
	 */
	@Override
	public void onViewCreated(View v) {
		super.onViewCreated(v);
		this.currentPage = 1;
		this.hasMore = false;
		this.isSearching = false;
		this.needLoadCollects = true;
		this.coverLoading = false;
		this.collectItems = new ArrayList<TrackItem3>();
		this.adapter = null;
		new ToastHelper(getActivity(), this.uiHandler);
		this.coverManager = CoverManager.getInstance();
		this.noResultLayout = ((LinearLayout) v.findViewById(R.id.no_result_page));

		initPullList(v);
	}

	/**
	 * Loads collects only on the first visit after view creation. Unless embedded, it hides the
	 * back button and shows the bottom bar, then resumes cover loading.
	 */
	@Override
	public void onVisible() {
		super.onVisible();
		if (needLoadCollects) {
			needLoadCollects = false;
			loadCollects();
		}
		if (!this.isEmbedded()) {
			if (getTitleBarFragment() != null) {
				getTitleBarFragment().setBackVisible(false);
			}
			if (getBottomBarFragment() != null) {
				getBottomBarFragment().setBottomBarVisible(true);
			}
		}
		loadVisibleCovers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping the adapter makes the next updateCollectListUi build a new one for the new
		// view.
		collectListView.setAdapter(null);
		adapter = null;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		checkVisibility();
	}

	/**
	 * Loading works from the end of the list: reaching the last row loads more when hasMore is
	 * true, otherwise it shows the no-more label.
	 */
	public void initPullList(View v) {
		this.pullToRefreshList = (PullToRefreshListView) v.findViewById(R.id.list_pullList);
		this.pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		this.pullToRefreshList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				AppLog.debug(logTag, "mCurrentPage=" + currentPage + ",mHasMore=" + hasMore);
				if (hasMore) {
					loadCollects();
				}
				if (hasMore == false) {
					setRefreshLabels(getActivity().getString(R.string.no_more_content));
				}
			}
		});
		this.collectListView = this.pullToRefreshList.getRefreshableView();
		this.collectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Logs the data index, one less than the row position because of the header row.
				AppLog.debug(logTag, "list_album position = " + (position - 1));
				collectItems.size();
			}
		});
	}

	/**
	 * Builds a path-only album request sized to the collect image dimension; allowAllNetworkState
	 * is passed to setDownload.
	 */
	public void loadAlbumCover(String httpUrl, boolean allowAllNetworkState) {

		AlbumInfo mAlbumInfo = new AlbumInfo(httpUrl, AlbumInfo.ALBUM_TYPE.ALBUM_TYPE_PATH_ONLY);
		CoverInfo coverInfo = new CoverInfo(mAlbumInfo);

		coverInfo.setSize(getResources().getDimensionPixelSize(R.dimen.collect_image_size));
		coverInfo.setDownload(allowAllNetworkState);
		coverInfo.setListener(coverCallback);

		coverCallback.onAlbumRequested(mAlbumInfo);

		AppLog.debug(logTag, "album =" + mAlbumInfo);
		// An invalid album fails at once through the callback, so the row is still marked and the
		// chain of requests continues.
		if (!mAlbumInfo.isValid()) {
			AppLog.debug(logTag, "album invalid");
			coverCallback.onCoverFailed(coverInfo);
		} else {
			AppLog.debug(logTag, "album valid");
			coverManager.requestCover(coverInfo);
		}
	}

}
