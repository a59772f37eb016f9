/*
 * Shows recommended collection tags as a grid of columns, and lets the user pick one as the
 * collection keyword. On the first resume after the view is created, loadTags requests the tag
 * lists and buildTagGrid adds one column per list, with a title, a logo and tag buttons laid out
 * three to a line. Tapping a tag or the All button writes the keyword and search mode into the
 * shared appContext, notifies each registered ChangeListener and pops this fragment. Column logos
 * download one at a time: loadNextCover restarts itself from the download callbacks, coverLoading
 * keeps a second chain from starting, and a pause stops the chain until onResume starts it again.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.minelix.ams501.R;
import com.minelix.ams501.xiami.IXiamiDataCallback;
import com.minelix.ams501.xiami.XiamiCommonRequest;
import com.minelix.ams501.xiami.data.RecommendTag;
import com.minelix.ams501.xiami.data.RecommendTagList;
import com.minelix.ams501.xiami.data.RecommendTagListList;
import com.minelix.library.network.NetBitmapInfo;
import com.minelix.library.network.NetBitmapDownloadListener;
import com.minelix.library.network.NetBitmapManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class XiamiCollectionTagsFragment extends BaseSupportFragment {
	private String logTag = "XiamiCollectionTagsFragment";
	ViewGroup gridContainer;
	View listContainer;
	View emptyView;
	View errorView;
	/**
	 * Set in onViewCreated and consumed by the next onResume, so tags are requested once per
	 * created view.
	 */
	private boolean needsLoad;
	/**
	 * Blocks overlapping tag requests until a callback clears it; onViewCreated resets it for a
	 * new view.
	 */
	boolean loading;
	/**
	 * One entry per column logo, appended in buildTagGrid and scanned in list order by
	 * loadNextCover.
	 */
	ArrayList<TagCover> tagCovers;
	/**
	 * True while one cover download is in flight.
	 */
	boolean coverLoading;

	public static interface ChangeListener {
		public void onChanged();
	}

	/**
	 * Called in the order they were added; duplicates are not filtered, so a listener added twice
	 * is called twice.
	 */
	public ArrayList<ChangeListener> changeListeners = new ArrayList<ChangeListener>();
	
	@Override
	public String getFragmentName() {
		return "XiamiCollectionTagsFragment";
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if ("com.minelix.ams501.mpc.MPD_CMD_RECEIVE".equals(action)) {
			intent.getIntExtra("CMD", 0);
		}
	}

	@Override
	public void onViewCreated(View view) {
		super.onViewCreated(view);

		needsLoad = true;
		loading = false;
		
		tagCovers = new ArrayList<XiamiCollectionTagsFragment.TagCover>();
		coverLoading = false;
		
		initViews(view);
	}

	public void addOnChangeListener(ChangeListener changeListener) {
		changeListeners.add(changeListener);
		com.minelix.ams501.util.AppLog.d(logTag, String.format("addOnChangeListener size=%d", changeListeners.size()));
	}

	// One column per tag list; its tags are laid out three to a line.
	void buildTagGrid(List<RecommendTagList> tagLists) {

		// Only appends to gridContainer and tagCovers; neither is cleared here.
		LayoutInflater inflater = (LayoutInflater) this.getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(RecommendTagList tagList: tagLists) {
			View gridColumnView = inflater.inflate(
					R.layout.xiami_grid_collection_tags, gridContainer, false);
			
			ImageView imgTitle = (ImageView) gridColumnView.findViewById(R.id.img_title);
			TextView textTitle = (TextView) gridColumnView.findViewById(R.id.text_title);
			
			textTitle.setText(tagList.getTitle());
			tagCovers.add(new TagCover(imgTitle, tagList.getLogo()));
			final ViewGroup parentColumn = (ViewGroup) gridColumnView.findViewById(R.id.parent_column);
			final View parentTitle = gridColumnView.findViewById(R.id.parent_title);
	        // Stretches the title area to the column's height whenever layout changes it;
	        // lastHeight skips unchanged heights, because setLayoutParams requests another layout
	        // pass and would otherwise repeat on every pass.
	        parentColumn.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    	int lastHeight;	
		    	
				@Override
				public void onGlobalLayout() {
					int height = parentColumn.getBottom() - parentColumn.getTop();
					if (lastHeight != height) {
						com.minelix.ams501.util.AppLog.d(logTag, "parentColumn height=" + height);
						ViewGroup.LayoutParams lp = parentTitle.getLayoutParams();
						lp.height = height;
						parentTitle.setLayoutParams(lp);
						lastHeight = height;
					}
				}
			});
			final int colsPerLine = 3;
			// Rounds up: 7 tags give (7 + 2) / 3 = 3 lines, with one tag on the last.
			int lineCount = (tagList.getItems().size() + colsPerLine - 1) / colsPerLine;
			for(int iLine = 0; iLine < lineCount; iLine++) {
				ViewGroup tagLine = (ViewGroup) inflater.inflate(
						R.layout.xiami_grid_line_collection_tags, parentColumn, false);
				// Declared outside the loop so the loop after it continues from the first slot
				// that has no tag.
				int iCol = 0;
				for(; iCol < colsPerLine; iCol++) {
					int iItem = iLine*colsPerLine + iCol;
					if (iItem >= tagList.getItems().size()) {
						break;
					}
					RecommendTag tag = tagList.getItems().get(iItem);
					// Expects each line layout to hold at least three Button children, in column
					// order.
					Button btnTag = (Button) tagLine.getChildAt(iCol);
					btnTag.setText(tag.getName());
					btnTag.setTag(tag);
			    	btnTag.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							RecommendTag tag = (RecommendTag) v.getTag();
							// Search mode with the tag's name as keyword; listeners are notified
							// before popFragment so they read the new values.
							XiamiCollectionTagsFragment.this.appContext.mXiamiCollectionIsLoadFromSearch = true;
							XiamiCollectionTagsFragment.this.appContext.mXiamiCollectionKeyWord = tag.getName();
							XiamiCollectionTagsFragment.this.notifyChangeListeners();
							XiamiCollectionTagsFragment.this.getMainController().popFragment();
						}
					});
				}
				// Unused slots on the last line become INVISIBLE, not GONE, so they keep their
				// width and the remaining buttons line up with the full lines above.
				for(; iCol < colsPerLine; iCol++) {
					View btnTag = tagLine.getChildAt(iCol);
					btnTag.setVisibility(View.INVISIBLE);
				}
				parentColumn.addView(tagLine);
			}
			gridContainer.addView(gridColumnView);
		}
		// Starts the logo chain once every column and its TagCover exist.
		loadNextCover();
	}

	@Override
	public int getLayoutId() {
		return R.layout.fragment_xiami_collection_tags;
	}

	protected void initViews(View view) {
		listContainer = view.findViewById(R.id.parent_list);
		emptyView = view.findViewById(R.id.list_empty_view);
		errorView = view.findViewById(R.id.list_error_view);
		gridContainer = (ViewGroup) view.findViewById(R.id.parent_grid_list);
		
		View btnAll = view.findViewById(R.id.btn_all);
		btnAll.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The All button turns search mode off and uses the localized "all" string as the
				// keyword.
				XiamiCollectionTagsFragment.this.appContext.mXiamiCollectionIsLoadFromSearch = false;
				XiamiCollectionTagsFragment.this.appContext.mXiamiCollectionKeyWord = getResources().getString(R.string.all);
				XiamiCollectionTagsFragment.this.notifyChangeListeners();
				XiamiCollectionTagsFragment.this.getMainController().popFragment();
			}
		});
	}
	
	public void loadTags() {
		if (loading) {
			return;
		}
		loading = true;
		
		XiamiCommonRequest.getCollectRecommendTags(new HashMap<>(), new IXiamiDataCallback<RecommendTagListList>() {
			@Override
			public void onError(int errorCode, String message) {
				com.minelix.ams501.util.AppLog.d(logTag, "errorCode=" + errorCode + ",message=" + message);
				// A late reply after the view is gone touches no views.
				if(isViewDestroyed()) {
					return;
				}
				loading = false;

				listContainer.setVisibility(View.GONE);
				emptyView.setVisibility(View.GONE);
				errorView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(RecommendTagListList tagList) {
				com.minelix.ams501.util.AppLog.d(logTag, "tagList=" + tagList);
				if (isViewDestroyed()) {
					return;
				}
				// An empty result shows the empty view; buildTagGrid then adds nothing and finds
				// no cover to load.
				if(tagList.getList().size() > 0) {
					listContainer.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					listContainer.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
				errorView.setVisibility(View.GONE);
				buildTagGrid(tagList.getList());
				loading = false;
			}
		});
	}
	
	/**
	 * Pairs a column's logo view with its URL; the bitmap is held through a SoftReference, so the
	 * garbage collector may reclaim it under memory pressure.
	 */
	class TagCover {
		public ImageView imageView;
		public SoftReference<Bitmap> bitmapRef;
		public String logoUrl;
		/**
		 * Set when the cover is handed to the downloader so later scans skip it.
		 */
		public boolean loading;
		public TagCover(ImageView imageView, String logoUrl) {
			this.imageView = imageView;
			this.logoUrl = logoUrl;
		}
	}
	
	// Loads the missing cover images one at a time.
	void loadNextCover() {
		if (coverLoading) {
			return;
		}
		// Stops while paused; onResume calls this method again to continue.
		if(paused) {
			return;
		}
		coverLoading = true;
		
		TagCover tagCoverToLoad = null;
		String url = null;
		// Picks the first cover that has no live bitmap, has a URL and has not been requested yet.
		for(TagCover tagCover: tagCovers) {
			if(tagCover.bitmapRef == null || tagCover.bitmapRef.get() == null) {
				String logoUrl = tagCover.logoUrl;
				if(logoUrl != null) {
					if(tagCover.loading) {
						continue;
					} else {
						tagCoverToLoad = tagCover;
						tagCoverToLoad.loading = true;
						url = logoUrl;
						break;
					}
				}
			}
		}
		if(url != null) {
			NetBitmapInfo httpRequest = new NetBitmapInfo(
					url);
			// The TagCover travels as the request tag so the callback knows which view to fill.
			httpRequest.setTag(tagCoverToLoad);
			httpRequest.setListener(new NetBitmapDownloadListener() {

				@Override
				public void onNetBitmapDownloaded(NetBitmapInfo request) {
					TagCover tagCover = (TagCover) request.getTag();
					tagCover.bitmapRef = new SoftReference<Bitmap>(request.getBitmap());
					tagCover.imageView.setImageDrawable(request.getDrawable());
					// Cleared before the recursive call so that call is not blocked by the guard;
					// the chain ends when a scan finds nothing.
					coverLoading = false;
					loadNextCover();
				}

				@Override
				public void onNetBitmapDownloadStarted(NetBitmapInfo request) {
				}

				@Override
				public void onNetBitmapNotFound(NetBitmapInfo request) {
					// A missing image still advances the chain; the cover stays marked and is not
					// requested again.
					coverLoading = false;
					loadNextCover();
				}
			});
			NetBitmapManager.getInstance().tryDownload(httpRequest);
		} else {
			coverLoading = false;
		}
	}

	public void notifyChangeListeners() {
		for(ChangeListener listener: changeListeners) {
			listener.onChanged();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Only the first resume per view requests tags.
		if(needsLoad) {
			needsLoad = false;
			loadTags();
		}
		loadNextCover();
		if (this.getTitleBarFragment() != null) {
			this.getTitleBarFragment().setParentVisible(true);
		}
		if (this.getBottomBarFragment() != null) {
			this.getBottomBarFragment().setBottomBarVisible(true);
		}
	}

}
