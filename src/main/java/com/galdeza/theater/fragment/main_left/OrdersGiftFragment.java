/*
 * Shows the signed-in user's gift orders as a paged list, fetched ten at a time by POST. initViews
 * wires up two listeners: scrolling near the end of the list asks for the next page, and
 * pull-to-refresh clears the list and restarts at page one. Both call loadOrders. Its callback
 * appends the rows, sets noMoreData from the server's total, and switches between the content,
 * empty and network-error layouts. The listeners, the callback and the adapter all share
 * pageIndex, loading, noMoreData and orders. The adapter draws one row per order plus a trailing
 * footer.
 */
package com.galdeza.theater.fragment.main_left;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

public class OrdersGiftFragment extends Fragment {
    private View rootView;

    private RecyclerView recyclerView;
    private GiftAdapter adapter;
    private View loadingView;
    private RefreshLayout refreshLayout;

    /**
     * The 1-based page sent as page_index. Scrolling increments it, refresh and the first load
     * reset it to 1, and a failed later page decrements it.
     */
    private int pageIndex = 1;
    /**
     * Set while a request is running, so scrolling does not start a second page load; cleared
     * in onSuccess and onError.
     */
    private boolean loading = false;
    /**
     * Becomes true once the loaded row count reaches the server's page.total. It blocks further
     * paging and hides the footer spinner.
     */
    private boolean noMoreData = false;

    /**
     * Rows gathered across pages in arrival order. The adapter reads it directly, so positions
     * below its size are orders and position size is the footer.
     */
    private ArrayList<OrderListBean.Data> orders = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order, null);
        initViews();
        return rootView;
    }

    private void initViews() {
        loadingView = rootView.findViewById(R.id.fl_loading);
        // The loading overlay stays up until the first response or error hides it.
        CommonUtils.setVisible(loadingView, true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // itemCount includes the footer. With 10 orders the adapter reports 11; once the
                // last visible position reaches 9, 11 < 12 holds and page 2 is requested.
                int itemCount = layoutManager.getItemCount();
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                // request the next page once the end of the list comes near
                if (!loading && itemCount < lastPosition + 3 && !noMoreData) {
                    pageIndex = pageIndex + 1;
                    loadOrders();
                    // loadOrders only queues the request, so its callback runs later and resets
                    // this flag after it is set here.
                    loading = true;
                    // Rebinding lets the footer show its spinner while noMoreData is false.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is cleared before the request so that page 1 is appended to an empty
                // list rather than after the old rows.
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

        // First load when the view is built; the overlay shown above covers the list until it
        // returns.
        pageIndex = 1;
        loadOrders();
    }

    private void loadOrders() {
        // The request is tagged with this fragment instance, which is the key OkGo uses to look up
        // requests by tag.
        PostRequest request = OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/user_gift_order.do")
                .tag(this)
                .params("user_id", UserSession.getUserId())
                .params("page_index", pageIndex)
                .params("page_size", 10);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.log(pageIndex + "---------user_gift_order-------" + s);
                    // A parse failure, a missing field or a null code all fall into the catch and
                    // show the empty layout, even when earlier pages are already listed.
                    OrderListBean orderListBean = JsonUtils.fromJson(s, OrderListBean.class);
                    if (orderListBean.code.equals("200")) {
                        showContent();
                        orders.addAll(orderListBean.data.data_list);
                        // Example: page.total is 23 with pages of 10. After pages 1 and 2, orders
                        // holds 20 and 20 < 23, so paging continues. Page 3 brings the count to
                        // 23, noMoreData becomes true and the footer spinner hides.
                        if (orders.size() >= orderListBean.data.page.total) {
                            noMoreData = true;
                        } else {
                            noMoreData = false;
                        }
                        // The adapter is created on the first successful response. After that a
                        // notify is enough, because it reads orders directly.
                        if (adapter == null) {
                            adapter = new GiftAdapter();
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        // A successful response with no rows first passes through showContent and
                        // is then replaced by the empty layout.
                        if (orders.size() == 0)
                            showEmpty();
                    } else {
                        showEmpty();
                    }
                } catch (Exception e) {
                    showEmpty();
                }
                // This runs after the success branch, the error-code branch and the catch alike,
                // so the overlay, the flag and the refresh indicator are reset whatever the
                // outcome.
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
                    // Example: scrolling raised pageIndex to 3 and that request failed. It drops
                    // back to 2, so the next trigger increments it to 3 again.
                    pageIndex--;
                    adapter.notifyDataSetChanged();
                } else {
                    // With no rows, as after a failed first load or refresh, the whole list gives
                    // way to the network-error layout.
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
     * Used both for a real empty result and for any response that fails to parse. Its close button
     * finishes the host activity and posts a CloseEvent on the default EventBus.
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
     * Hides the list and the empty layout together, so only the network-error layout stays
     * visible.
     */
    private void showNetError() {
        refreshLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_no_net).setVisibility(View.VISIBLE);
    }

    /**
     * Caches the row views of one gift order; the price goes into the view with id tv_prize.
     */
    class GiftHolder extends RecyclerView.ViewHolder {
        private ImageView coverImage;
        private TextView timeText;
        private TextView nameText;
        private TextView priceText;
        private TextView payWayText;

        public GiftHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            priceText = (TextView) itemView.findViewById(R.id.tv_prize);
            payWayText = (TextView) itemView.findViewById(R.id.tv_pay_way);
        }
    }

    /**
     * Footer row: bottomLayout and a loading spinner shown below the last order.
     */
    class FooterHolder extends RecyclerView.ViewHolder {
        private LinearLayout bottomLayout;
        private View loadingView;

        public FooterHolder(View itemView) {
            super(itemView);
            bottomLayout = (LinearLayout) itemView.findViewById(R.id.ll_bottom);
            loadingView = itemView.findViewById(R.id.loading);
        }
    }

    private class GiftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final RecyclerView.ViewHolder holder;
            View view;
            // Type 1 is an order row and type 2 the footer, matching getItemViewType.
            switch (viewType) {
                case 1:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_gift, parent, false);
                    holder = new GiftHolder(view);
                    break;
                case 2:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    holder = new FooterHolder(view);
                    break;
                default:
                    holder = new GiftHolder(null);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof GiftHolder) {
                GiftHolder giftHolder = (GiftHolder) holder;
                try {
                    // Any failure here is swallowed by the catch: a bad index, a null field, or
                    // oper_money that does not parse. The row then keeps whatever its recycled
                    // views already showed.
                    OrderListBean.Data data = orders.get(position);
                    // Glide loads gift_img as a bitmap, falls back to the mrliwu drawable on
                    // error, and caches the transformed result on disk.
                    Glide.with(CommonUtils.getContext()).load(data.gift_img)
                            .asBitmap()
                            .error(R.drawable.mrliwu)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(giftHolder.coverImage);
                    giftHolder.timeText.setText(data.create_time);
                    // A null or empty gift name shows a fixed placeholder text instead.
                    if (data.gift_name == null || TextUtils.isEmpty(data.gift_name)) {
                        giftHolder.nameText.setText("该礼物已下线");
                    } else {
                        giftHolder.nameText.setText(data.gift_name);
                    }
                    // oper_money arrives as a string. It is parsed to a double, passed through
                    // CommonUtils.round2 and prefixed with a yuan sign.
                    giftHolder.priceText.setText("¥ " + CommonUtils.round2(Double.parseDouble(data.oper_money)));

                    // Channel codes "1", "2" and "3" map to three payment labels. Any other code
                    // leaves the previous text in place.
                    if (data.channel_type.equals("1")) {
                        giftHolder.payWayText.setText("支付宝支付");
                    } else if (data.channel_type.equals("2")) {
                        giftHolder.payWayText.setText("微信支付");
                    } else if (data.channel_type.equals("3")) {
                        giftHolder.payWayText.setText("ios支付");
                    }
                } catch (Exception e) {

                }
            } else if (holder instanceof FooterHolder) {
                FooterHolder footerHolder = (FooterHolder) holder;
                // bottomLayout is hidden in both branches; only the spinner follows noMoreData.
                if (noMoreData) {
                    footerHolder.bottomLayout.setVisibility(View.GONE);
                    footerHolder.loadingView.setVisibility(View.GONE);
                } else {
                    footerHolder.bottomLayout.setVisibility(View.GONE);
                    footerHolder.loadingView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The extra item is the footer, so even an empty list reports a count of 1.
            return orders.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 0 to size-1 are orders and position size is the footer. With 20 orders,
            // position 20 returns 2.
            if (position < orders.size()) {
                return 1;
            } else {
                return 2;
            }
        }
    }
}
