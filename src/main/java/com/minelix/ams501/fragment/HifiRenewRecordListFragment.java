/*
 * Shows a paged list of renewal records fetched from the server, ten at a time, in a
 * pull-to-refresh list. The first resume after the view is created starts a load. Pulling down
 * restarts from offset zero, and reaching the last row fetches the next page while the server
 * reports more. Each successful page is appended to renewRecords, and the whole accumulated list
 * is rebuilt into OrderItem rows for one lazily created adapter. The loading flag lets only one
 * request run at a time, and every callback returns early once the view is gone.
 */
package com.minelix.ams501.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.tracklist.OrderItem;
import app.tracklist.OrderListAdapter;

import com.minelix.ams501.R;
import com.minelix.ams501.util.CommonUtils;
import com.minelix.library.ourams.data.RenewRecord;
import com.minelix.library.ourams.data.RenewRecordList;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.minelix.library.ourams.ApiClient;
import app.hifi.api.TripleHolder;
import com.minelix.ams501.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HifiRenewRecordListFragment extends BaseSupportFragment
{
    public View errorView;
    public View emptyView;
    public ListView listView;
    /**
     * Display rows rebuilt from renewRecords on each update; the adapter holds this same list
     * instance.
     */
    public List<OrderItem> items;
    public boolean loading;
    public boolean firstLoad;
    public boolean hasMore = false;
    public PullToRefreshListView pullList;
    public OrderListAdapter adapter;
    /**
     * Number of records received so far, sent as startItem for the next page.
     */
    public int itemOffset;

    /**
     * Every record received since the last reset, in arrival order; pages are appended, never
     * replaced.
     */
    public List<RenewRecord> renewRecords;

    // 下面两个方法是点击按钮的回调
    public OrderListAdapter.OrderActionListener itemListener = new OrderListAdapter.OrderActionListener()
    {

        @Override
        public void onEditClick(final int position)
        {
        }

        @Override
        public void onPlayAllClick(int position)
        {
        }
    };

    public HifiRenewRecordListFragment()
    {
        new Handler();
    }

    @Override
    public String getFragmentName() {
        return "HifiRenewRecordListFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_hifi_renew_record;
    }

    @Override
    public void onViewCreated(View v) {
        super.onViewCreated(v);

        // Resetting here means a recreated view starts again from the first page, and it gets a
        // new adapter attached to the new ListView.
        itemOffset = 0;
        hasMore = false;

        loading = false;
        firstLoad = true;

        items = new ArrayList<OrderItem>();

        renewRecords = new ArrayList<RenewRecord>();

        adapter = null;

        bindViews(v);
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
        super.onResume();

        if(isViewDestroyed()){
            return;
        }

        // Only the first resume after view creation loads; later resumes keep the list as it is.
        if(firstLoad){
            firstLoad = false;
            loadRenewRecords();
        }
    }

    public void bindViews(View v) {
        emptyView = v.findViewById(R.id.list_empty_view);
        errorView = v.findViewById(R.id.list_error_view);
        // 返回
        v.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With more than one fragment on the controller's stack it pops back; on the last
                // one it closes the activity instead.
                if (getMainController().getFragmentList().size() > 1) {
                    getMainController().popFragment();
                } else {
                    getActivity().finish();
                }
            }
        });

        // 滚动列表
        pullList = (PullToRefreshListView)v.findViewById(R.id.list_pullList);

        pullList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>(){
            @Override
            public void onRefresh(PullToRefreshBase<ListView> v) {
                String label = CommonUtils.getDateTimeString();
                v.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // If a request is still in flight, the list is not reset and the following load
                // call returns at once; the pending request then ends the refresh animation.
                if(!loading){
                    renewRecords.clear();
                    itemOffset = 0;
                }
                loadRenewRecords();
            }
        });

        pullList.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener(){
            @Override
            public void onLastItemVisible() {
                AppLog.d("HifiRenewRecordListFragment","mCurrentPage=" + itemOffset + ",mHasMore=" + hasMore);
                // hasMore stays false until a successful page says otherwise, so reaching the end
                // before the first result shows the no-more toast.
                if(hasMore){
                    loadRenewRecords();
                }
                if(!hasMore){
                    showToast(getActivity().getString(R.string.no_more_content));
                }
            }
        });

        listView = pullList.getRefreshableView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                AppLog.d("HifiRenewRecordListFragment","list_album position = " + (position - 1));

            }
        });
    }

    public Drawable getPlaceholderDrawable()
    {
        return getResources().getDrawable(R.drawable.icon_music);
    }

    public void loadRenewRecords()
    {
        // Guards against overlapping requests from refresh, scroll-to-end and resume; the flag is
        // cleared in both callbacks.
        if (loading) {
            return;
        }

        loading = true;

        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("startItem", itemOffset);
        // Page size is fixed at 10 records.
        params.put("maxItem", 10);
        ApiClient.getRenewRecords(params, new TripleHolder<RenewRecordList>() {
            @Override
            public void onError(int errorCode, String message) {
                AppLog.d("HifiRenewRecordListFragment","errorCode=" + errorCode
                        + ",message=" + message);

                // The response may arrive after the view was torn down; touching listView or
                // pullList then would act on views that are gone.
                if(isViewDestroyed()){
                    return;
                }

                loading = false;

                // The error view becomes the empty view and the rows are cleared, so the error
                // layout is shown; renewRecords and itemOffset are left as they were.
                listView.setEmptyView(errorView);
                updateRecordList(new ArrayList<RenewRecord>());
                pullList.onRefreshComplete();
            }

            @Override
            public void onSuccess(RenewRecordList renewRecordList) {
                AppLog.d("HifiRenewRecordListFragment", "renewRecordList=" + renewRecordList);

                if(isViewDestroyed()){
                    return;
                }

                // A null record list leaves the offset and hasMore unchanged, so the same page
                // would be requested again.
                if(renewRecordList.getRenewRecord() != null){
                    renewRecords.addAll(renewRecordList.getRenewRecord());
                    // hasMore uses the offset before it is advanced: with offset 10, a page of 10
                    // and total 25 it gives 20 < 25, true, and the offset becomes 20; a following
                    // page of 5 gives 25 < 25, false.
                    hasMore = itemOffset + renewRecordList.getRenewRecord().size() < renewRecordList.getTotal();
                    itemOffset += renewRecordList.getRenewRecord().size();
                }

                // emptyView replaces any error view set by an earlier failed load, so an empty
                // result shows the empty layout.
                listView.setEmptyView(emptyView);
                updateRecordList(renewRecords);

                loading = false;

                pullList.onRefreshComplete();
            }
        });
    }

    /**
     * Rebuilds every row from the given list rather than appending, so it must receive the full
     * accumulated list; albumList is only read.
     */
    public void updateRecordList(List<RenewRecord> albumList){
        AppLog.d("HifiRenewRecordListFragment", "updateAlbumListUi");
        items.clear();

        for(RenewRecord record : albumList){
            items.add(new OrderItem(record.getSubject(),
                    null, record.getRenewDateTime(),
                    record.getOutTradeNo(), record.getTryCount(),
                    record.getSubject(), record.getBody(),
                    record.getTotalFee(), record.getGmtPayment(),
                    record.getHiFiStatus()));
        }

        if (!items.isEmpty()) {
            // When there is at least one record, an extra OrderItem built from the record count is
            // added after them, e.g. three records give a fourth item constructed with 3; an empty
            // list gets no such item, leaving the empty or error view visible.
            items.add(new OrderItem(items.size()));
        }

        // The adapter is created once, on the first update, and reused; later updates pass the
        // same items list back through setItems.
        if (adapter == null) {
            adapter = new HifiRecordAdapter(getActivity(), items);
            adapter.setTextColorRes(R.color.yellow);
            adapter.setListener(itemListener);
            adapter.setDefaultCover(getPlaceholderDrawable());
            listView.setAdapter(adapter);
        } else {
            adapter.setItems(items);
        }
    }

    /**
     * Order adapter that returns an empty bottom text for every row.
     */
    public class HifiRecordAdapter extends OrderListAdapter{

        public HifiRecordAdapter(Context context, List<? extends OrderItem> items) {
            super(context, items);
        }

        @Override
        public String getBottomText(int position) {
            return "";
        }
    }
}
