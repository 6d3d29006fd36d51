/*
 * Shows the signed-in user's membership orders as a paged list, fetched ten at a time by POST to
 * the member order endpoint. initViews wires up a scroll listener that requests the next page near
 * the end and a pull-to-refresh that clears the rows and restarts at page one. Both call
 * loadOrders, whose callback appends rows, sets noMoreData from the server's total, and switches
 * between the content, empty and network-error layouts. pageIndex, loading, noMoreData and orders
 * are shared by these paths and the adapter. The adapter has no footer: every position is an order
 * row showing time, duration and order number.
 */
package com.galdeza.theater.fragment.main_left;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdeza.theater.R;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.OrderListBean;
import com.galdeza.theater.event.CloseEvent;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.refresh.RefreshLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class VipOrderFragment extends Fragment {

    private View rootView;
    private RecyclerView recyclerView;
    private VipAdapter adapter;
    private View loadingView;
    private RefreshLayout refreshLayout;
    /**
     * The 1-based page sent as page_index. Scrolling raises it, refresh resets it to 1, and a
     * failed later page lowers it again.
     */
    private int pageIndex = 1;
    /**
     * Guards against overlapping page requests; set before paging or refresh and cleared when a
     * request succeeds or fails.
     */
    private boolean loading = false;
    /**
     * Becomes true once the loaded row count reaches page.total from the server, which stops
     * further paging.
     */
    private boolean noMoreData = false;
    /**
     * Rows from every page loaded so far; the adapter indexes into it one to one.
     */
    private ArrayList<OrderListBean.Data> orders = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_vip_order, null);
        initViews();
        return rootView;
    }

    private void initViews() {
        loadingView = rootView.findViewById(R.id.fl_loading);
        // The overlay covers the screen until the first callback hides it.
        CommonUtils.setVisible(loadingView, true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Here itemCount equals the order count, since the adapter adds no footer. With 10
                // orders, last position 7 gives 10 < 10, which is false; at position 8, 10 < 11
                // holds and page 2 is requested.
                int itemCount = layoutManager.getItemCount();
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                // request the next page once the end of the list comes near
                if (!loading && itemCount < lastPosition + 3 && !noMoreData) {
                    pageIndex = pageIndex + 1;
                    loadOrders();
                    // The request is asynchronous, so setting the flag after the call still comes
                    // before the callback clears it.
                    loading = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });

        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Old rows are dropped first so the page 1 response starts a fresh list.
                orders.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                noMoreData = false;
                loading = true;
                pageIndex = 1;
                loadOrders();
                // stop the refresh indicator if it is still showing after a while
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (refreshLayout.isRefreshing())
                            refreshLayout.setRefreshing(false);
                    }
                }, 5500);
            }
        });

        pageIndex = 1;
        loadOrders();
    }

    private void loadOrders() {
        // The request is tagged with this fragment instance, the key OkGo uses to group requests
        // by tag.
        PostRequest request = OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/member/user_member_order.do")
                .tag(this)
                .params("user_id", UserSession.getUserId())
                .params("page_index", pageIndex)
                .params("page_size", 10);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.log(pageIndex + "---------user_gift_order-------" + s);
                    // Logs the page number with both the response object and the raw body, at
                    // error level under the tag "log--".
                    Log.e("log--", pageIndex + "---------会员充值订单----1---" + response.toString());
                    Log.e("log--", pageIndex + "---------会员充值订单----2---" + s);
                    // A body that fails to parse, or a missing field, ends in the catch and shows
                    // the empty layout.
                    OrderListBean orderListBean = JsonUtils.fromJson(s, OrderListBean.class);
                    if (orderListBean.code.equals("200")) {
                        showContent();
                        orders.addAll(orderListBean.data.data_list);
                        // Example: page.total is 12. Page 1 gives 10 rows and 10 < 12, so
                        // noMoreData stays false; page 2 adds 2 more, making 12 >= 12, and paging
                        // stops.
                        if (orders.size() >= orderListBean.data.page.total) {
                            noMoreData = true;
                        } else {
                            noMoreData = false;
                        }
                        // The adapter is built on the first successful response and only notified
                        // after that.
                        if (adapter == null) {
                            adapter = new VipAdapter();
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        // A success with no rows shows the empty layout after showContent has
                        // already run.
                        if (orders.size() == 0)
                            showEmpty();
                    } else {
                        showEmpty();
                    }
                } catch (Exception e) {
                    showEmpty();
                }
                // Shared cleanup for the success branch, the error-code branch and the catch.
                CommonUtils.setVisible(loadingView, false);

                loading = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
                loading = false;
                // A later page that fails keeps the rows shown; the next scroll asks for it again.
                if (orders.size() > 0) {
                    // Example: a failed page 4 sets pageIndex back to 3, so the next scroll
                    // trigger asks for page 4 again.
                    pageIndex--;
                    adapter.notifyDataSetChanged();
                } else {
                    // Without rows to keep on screen, the network-error layout replaces the list.
                    showNetError();
                }
                refreshLayout.setRefreshing(false);
                CommonUtils.setVisible(loadingView, false);
            }
        });
    }

    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_no_net).setVisibility(View.GONE);
    }

    /**
     * Shown for an empty result and for any parse failure. The close button finishes the activity
     * and posts a CloseEvent on the default EventBus.
     */
    private void showEmpty() {
        refreshLayout.setVisibility(View.GONE);
        ((ImageView) rootView.findViewById(R.id.iv_no_data)).setImageResource(R.drawable.wudd);
        ((TextView) rootView.findViewById(R.id.tv_intro)).setText("暂无订单");
        ((TextView) rootView.findViewById(R.id.tv_close)).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.tv_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
                EventBus.getDefault().post(new CloseEvent());
            }
        });
        rootView.findViewById(R.id.ll_no_net).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);

    }

    /**
     * Hides both the list and the empty layout, leaving only the network-error layout.
     */
    private void showNetError() {
        refreshLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_no_net).setVisibility(View.VISIBLE);
    }

    private class VipAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final RecyclerView.ViewHolder holder;
            // viewType is ignored, so every holder is a VipHolder inflated from item_vip_order.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_order, parent, false);
            holder = new VipHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Every holder comes from onCreateViewHolder as a VipHolder, so this check always
            // passes.
            if (holder instanceof VipHolder) {
                VipHolder vipHolder = (VipHolder) holder;
                try {
                    // A bad index or a null field inside this block is swallowed by the empty
                    // catch.
                    OrderListBean.Data data = orders.get(position);
                    vipHolder.timeText.setText(data.create_time);
                    // An empty validity_date shows no duration, not that of the recycled row.
                    if (!TextUtils.isEmpty(data.validity_date)) {
                        // Example: validity_date "12" is shown as the duration prefix, then 12,
                        // then the months suffix.
                        vipHolder.durationText.setText("时长：" + data.validity_date + "个月");
                    } else {
                        vipHolder.durationText.setText("");
                    }
                    // order_number is shown after a fixed label prefix; a null value is
                    // concatenated as text, not thrown.
                    vipHolder.orderNumberText.setText("订单号：" + data.order_number);
                } catch (Exception e) {

                }
            }
        }

        @Override
        public int getItemCount() {
            // No extra footer row is counted, so an empty orders list gives 0 items.
            return orders.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Every position getItemCount allows is below the size, so this returns 1 for each of
            // them.
            if (position < orders.size()) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Holds the views of one membership row. The duration goes into the view with id tv_name and
     * the order number into tv_prize.
     */
    class VipHolder extends RecyclerView.ViewHolder {
        private TextView timeText;
        private TextView durationText;
        private TextView orderNumberText;

        public VipHolder(View itemView) {
            super(itemView);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            durationText = (TextView) itemView.findViewById(R.id.tv_name);
            orderNumberText = (TextView) itemView.findViewById(R.id.tv_prize);
        }
    }
}
