/*
 * Shows the booked live streams of the user id taken from UserSession as a paged list. initView
 * wires pull-to-refresh and a scroll listener, and both drive loadData, which posts the page
 * number and appends the returned rows to dataList. dataList, pageIndex, isLoadingMore and
 * isLastPage are shared by the listeners, the network callbacks and the inner adapter, which reads
 * isLoadingMore to add a trailing footer row. Each reply switches between the list, empty and
 * network-error views and hides the full-screen loading view. Tapping a row opens
 * VideoDetailsActivity with that row's id and isrecord flag.
 */
package com.galdeza.theater.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdeza.theater.R;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.bean.VideoListInfoBean;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.refresh.RefreshLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 描述：剧院-我的预约
 */
public class MyAppointmentActivity extends BaseActivity {
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private View loadingView;
    private AppointmentAdapter adapter;
    private View noDataView, noNetView;
    /**
     * 1-based page number sent as page_index; the scroll listener moves it forward, a failed later
     * page moves it back by one, and a refresh resets it to 1.
     */
    private int pageIndex = 1;
    /**
     * True while a page request is out; it blocks further scroll-triggered loads and makes the
     * adapter append a footer row.
     */
    private boolean isLoadingMore = false;
    /**
     * Set once the rows held reach the server's reported total, which stops scroll paging.
     */
    private boolean isLastPage = false;
    /**
     * Rows of every page loaded so far, in page order; the adapter binds straight from this list,
     * so each change must be followed by a notify call.
     */
    private ArrayList<VideoListInfoBean.DataList> dataList = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_appointment;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.fl_loading);
        // The full-screen loading view stays up until the first reply, success or error, hides it.
        CommonUtils.setVisible(loadingView, true);
        MobclickAgent.onEvent(CommonUtils.getContext(), "subscribe_list");

        noDataView = findViewById(R.id.ll_no_data);
        noNetView = findViewById(R.id.ll_no_net);
        ((TextView) findViewById(R.id.tv_intro)).setText("暂无预约记录");
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh discards all rows and starts again from page 1; setting isLoadingMore
                // keeps the scroll listener from asking for another page meanwhile and gives the
                // adapter a footer slot.
                dataList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                isLastPage = false;
                isLoadingMore = true;
                pageIndex = 1;
                loadData();
                // Fallback that stops the spinner after 5.5 seconds if no reply has done so; both
                // callbacks also stop it.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }, 5500);
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int itemCount = linearManager.getItemCount();
                int lastVisiblePosition = linearManager.findLastVisibleItemPosition();
                // Loads the next page when the last visible row is within two of the end: with 10
                // items, position 8 triggers it (10 < 11) but position 7 does not (10 < 10 is
                // false).
                if (!isLoadingMore && (itemCount < lastVisiblePosition + 3) && (!isLastPage)) {
                    // Advanced before loadData so the request and its stale-reply check both use
                    // the new page.
                    pageIndex++;
                    loadData();
                    isLoadingMore = true;
                    // The notify lets the footer row appear now that isLoadingMore is set.
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Initial load of page 1; the adapter is only created when a successful reply arrives.
        pageIndex = 1;
        loadData();
    }

    @Override
    protected void initData() {

    }

    private void loadData() {
        // Each call posts the current pageIndex with a fixed page_size of 10. The request is
        // tagged with this activity so that OkGo can address it by tag. A reply for a page that
        // a refresh has since replaced is dropped.
        final int page = pageIndex;
        PostRequest request = OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/live/get_live_make.do")
                .tag(this)
                .params("user_id", UserSession.getUserId())
                .params("page_index", pageIndex)
                .params("page_size", 10);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                if (page != pageIndex) {
                    return;
                }
                // Parse errors and any other exception are swallowed, so the view state below is
                // still updated and the loading flags cleared.
                try {
                    LogUtils.log(pageIndex + "---------get_live_make-------" + s);
                    VideoListInfoBean videoLiveInfoBean = JsonUtils.fromJson(s, VideoListInfoBean.class);
                    // A reply with any other code leaves the rows unchanged.
                    if ("200".equals(videoLiveInfoBean.code)) {
                        if (videoLiveInfoBean.data.data_list.size() > 0) {
                            dataList.addAll(videoLiveInfoBean.data.data_list);
                        }
                        // Example: a total of 23 with pages of 10; after the third page dataList
                        // holds 23 rows, so isLastPage becomes true and paging stops.
                        if (dataList.size() >= videoLiveInfoBean.data.page.total) {
                            isLastPage = true;
                        } else {
                            isLastPage = false;
                        }
                        // Created lazily on the first successful reply; later replies only notify
                        // it.
                        if (adapter == null) {
                            adapter = new AppointmentAdapter();
                            recyclerView.setAdapter(adapter);
                        } else
                            adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
                // Reached whether or not parsing succeeded, so a reply that leaves no rows ends on
                // the empty view.
                if (dataList.size() == 0) {
                    showEmpty();
                } else {
                    showContent();
                }
                CommonUtils.setVisible(loadingView, false);
                // Clearing the flag drops the footer row on the next layout and lets scrolling
                // request another page.
                isLoadingMore = false;
                refreshLayout.setRefreshing(false);
            }

            // A later page that fails keeps the rows held and drops the footer; the next scroll
            // asks for that page again.
            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                if (page != pageIndex) {
                    return;
                }
                ToastUtils.showToast("网络异常");
                isLoadingMore = false;
                // With no rows there is nothing to keep on screen, so the network-error view
                // replaces the list.
                if (dataList.size() > 0) {
                    pageIndex--;
                    adapter.notifyDataSetChanged();
                } else {
                    showNetError();
                }
                refreshLayout.setRefreshing(false);
                CommonUtils.setVisible(loadingView, false);
            }
        });
    }

    private class AppointmentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 is a booked stream row and type 2 the loading footer, matching
            // getItemViewType.
            switch (viewType) {
                case 1:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_appointment, parent, false);
                    return new AppointmentViewHolder(view);
                case 2:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    return new FooterViewHolder(view);
            }
            // Any other view type throws IllegalArgumentException: a holder cannot wrap a null view.
            return new AppointmentViewHolder(null);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof AppointmentViewHolder) {
                AppointmentViewHolder vh = (AppointmentViewHolder) holder;
                // Only data positions reach here, since the footer position is bound as a
                // FooterViewHolder.
                final VideoListInfoBean.DataList item = dataList.get(position);
                vh.titleText.setText(item.live_name);//直播标题
                // Upcoming streams (status 0) show the booking count; every other status shows the
                // watch count.
                if (item.live_status == 0) {//预告
                    vh.showCountText.setText(item.subscrib_num + "观看");
                } else {
                    vh.showCountText.setText(item.watch_num + "观看");
                }
                Glide.with(CommonUtils.getContext()).load(item.live_cover_url).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(vh.coverImage);
                // The listener captures this row's item, so a recycled holder gets a fresh
                // listener on each bind.
                vh.layoutAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MyAppointmentActivity.this, VideoDetailsActivity.class);
                        intent.putExtra("id", item.id);
                        intent.putExtra("isrecord", item.isrecord);
                        startActivity(intent);
                    }
                });
                // create_time is what is shown as the start time.
                String data = CommonUtils.formatDate(item.create_time, "yyyy/MM/dd HH:mm");
                vh.timeText.setText("开始时间：" + data);
                // Picks the status badge; a status outside 0, 1, 2 and 5 leaves the background as
                // it was.
                if (item.live_status == 1) {//直播中
                    vh.stateLayout.setBackgroundResource(R.drawable.zhibo_small);
                } else if (item.live_status == 0) {//预告
                    vh.stateLayout.setBackgroundResource(R.drawable.yugao_small);
                } else if (item.live_status == 2) {//回放
                    vh.stateLayout.setBackgroundResource(R.drawable.huifang_small);
                } else if (item.live_status == 5) {//已结束
                    // Ended streams with isrecord "1" get their own badge; others use the replay
                    // badge.
                    if (item.isrecord.equals("1")) {
                        vh.stateLayout.setBackgroundResource(R.drawable.end_yuyue);
                    } else {
                        vh.stateLayout.setBackgroundResource(R.drawable.huifang_small);
                    }
                }

            } else if (holder instanceof FooterViewHolder) {

            }
        }

        @Override
        public int getItemCount() {
            // One extra slot for the footer while a request is out: with 10 rows the count is 11
            // and position 10 is the footer.
            if (isLoadingMore) {
                return dataList.size() + 1;
            } else {
                return dataList.size();
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isLoadingMore && position == dataList.size()) {
                return 2;
            }
            return 1;
        }

        class AppointmentViewHolder extends RecyclerView.ViewHolder {
            LinearLayout layoutAll, stateLayout;
            ImageView coverImage;
            TextView titleText;
            TextView showCountText;
            TextView timeText;

            /**
             * Looks up each child view once, so onBindViewHolder only sets values.
             */
            public AppointmentViewHolder(View itemView) {
                super(itemView);
                layoutAll = (LinearLayout) itemView.findViewById(R.id.ll_all);
                coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
                titleText = (TextView) itemView.findViewById(R.id.tv_title);
                showCountText = (TextView) itemView.findViewById(R.id.tv_show_count);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                stateLayout = (LinearLayout) itemView.findViewById(R.id.ll_state);
            }
        }

        /**
         * The footer has no fields, and binding leaves it as inflated.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

    }

    /**
     * The three show methods each set all three visibilities, so only one of list, empty view and
     * network-error view is ever visible.
     */
    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    private void showEmpty() {
        refreshLayout.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
    }

    private void showNetError() {
        refreshLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
    }
}
