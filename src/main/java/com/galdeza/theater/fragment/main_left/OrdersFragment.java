/*
 * Shows the signed-in user's orders as a paged list, with pull-to-refresh and loading of more
 * pages on scroll. loadOrders posts user_id, page and a page size of 10. Its success callback
 * appends the page to orderList, works out isLastPage from the server total and attaches or
 * redraws OrderAdapter; its failure callback rolls page back or shows the no-network view. page,
 * isLoading and isLastPage are shared by the scroll listener, the refresh listener and both
 * callbacks. isLoading stops scrolling from asking for another page while one is pending.
 * OrderAdapter lists every order plus one footer row, whose spinner shows until the last page
 * arrives.
 */
package com.galdeza.theater.fragment.main_left;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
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
import com.galdeza.theater.event.CloseEvent;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.OrderListBean;
import com.galdeza.theater.view.refresh.RefreshLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 订单
 *
 */

public class OrdersFragment extends Fragment {

    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    /**
     * One-based page index sent as page_index. It is raised before a scroll load and lowered again
     * if that load fails.
     */
    private int page = 1;
    /**
     * True from the moment a scroll or refresh load is requested until either callback runs. While
     * it is true, scrolling requests nothing.
     */
    private boolean isLoading = false;
    /**
     * Set from the server total after each successful page. It stops scroll loads and hides the
     * footer spinner.
     */
    private boolean isLastPage = false;
    /**
     * Created by the first successful response and null until then.
     */
    private OrderAdapter adapter;
    private View loadingView;
    private View rootView;
    /**
     * Each successful response adds its page; a refresh clears it first.
     */
    private ArrayList<OrderListBean.Data> orderList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_order, null);
        initViews();
        return rootView;
    }

    private void initViews() {
        loadingView = rootView.findViewById(R.id.fl_loading);
        // The loading overlay stays up until the first reply of either kind arrives.
        CommonUtils.setVisible(loadingView,true);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                /*获取Item的总数和最后一个Item的下标，用来控制加载更多*/
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int count = layoutManager.getItemCount();
                int lastPosition = layoutManager.findLastVisibleItemPosition();
                if (!isLoading) {
                    // A load starts when the last visible position is within the final two
                    // positions. Example: 10 orders plus the footer give a count of 11. Last
                    // visible position 9 gives 11 < 12, so page 2 is requested; position 8 gives
                    // 11 < 11, which is false.
                    if (count < lastPosition + 3 && !(isLastPage)) {
                        page++;
                        loadOrders();
                        isLoading = true;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh empties the list and redraws at once, then restarts from page 1 with
                // isLastPage cleared. isLoading is set so a scroll during the refresh does not
                // request another page.
                orderList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                isLastPage = false;
                isLoading = true;
                page = 1;
                loadOrders();
                // If no reply has hidden the spinner within 5.5 seconds, it is hidden here; the
                // request itself keeps running.
                new Handler().postDelayed(new Runnable() {//超时后收起刷新
                    @Override
                    public void run() {
                        if(refreshLayout.isRefreshing()){
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }, 5500);
            }
        });
        // The first page loads as soon as the views are set up.
        page = 1;
        loadOrders();
    }

    private void loadOrders() {
        OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/user_live_order.do")
                .tag(this)
                .params("user_id", UserSession.getUserId())
                .params("page_index", page)
                .params("page_size", 10)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.log(page + "---------user_live_order-------" + s);
                            OrderListBean orderListBean = JsonUtils.fromJson(s, OrderListBean.class);
                            // A missing code, data_list or page throws and is handled like a
                            // non-200 code: the empty view is shown.
                            if (orderListBean.code.equals("200")) {
                                // The list view is shown before any rows are added, so a
                                // successful reply replaces an empty or no-network view left by an
                                // earlier load.
                                showListView();
                                // Each page is added to the list, so the size check compares the
                                // orders held against page.total. Example: total 25 with 20 held
                                // means not the last page.
                                orderList.addAll(orderListBean.data.data_list);
                                // Example: with a total of 23 and pages of 10, pages 1 and 2 leave
                                // 10 and 20 held; page 3 brings the count to 23, and 23 >= 23
                                // marks the last page. A total of 0 with no orders gives 0 >= 0,
                                // so the first page is already the last.
                                if (orderList.size() >= orderListBean.data.page.total) {
                                    isLastPage = true;
                                } else {
                                    isLastPage = false;
                                }
                                // The first successful reply attaches the adapter; later replies
                                // only redraw it.
                                if (adapter == null) {
                                    adapter = new OrderAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                // A successful reply that leaves the list empty switches to the
                                // empty view, even though the list view was shown above.
                                if(orderList.size()==0){
                                    showEmptyView();
                                }
                            } else {
                                showEmptyView();
                            }
                        } catch (Exception e) {
                            showEmptyView();
                        }
                        // The loading flag, the spinner and the loading overlay are cleared on this
                        // path and in onError alike.
                        CommonUtils.setVisible(loadingView,false);
                        isLoading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        isLoading = false;
                        // A later page that fails keeps the rows shown; the next scroll asks for
                        // it again.
                        if (orderList.size() > 0) {
                            // Example: a scroll load of page 3 fails, so page drops back to 2, and
                            // the next qualifying scroll raises it to 3 again.
                            page--;
                            adapter.notifyDataSetChanged();
                        } else {
                            // With no rows held, a failed first page or refresh replaces the list
                            // with the no-network view.
                            showNoNetView();
                        }
                        refreshLayout.setRefreshing(false);
                        CommonUtils.setVisible(loadingView,false);
                    }
                });
    }

    private void showListView() {
        refreshLayout.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_no_net).setVisibility(View.GONE);
    }

    /**
     * The empty view gets its own image, text and a visible close button, and the no-network view
     * is hidden.
     */
    private void showEmptyView() {
        refreshLayout.setVisibility(View.GONE);

        ((ImageView) rootView.findViewById(R.id.iv_no_data)).setImageResource(R.drawable.wudd);
        ((TextView) rootView.findViewById(R.id.tv_intro)).setText("暂无订单");
        ((TextView) rootView.findViewById(R.id.tv_close)).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.tv_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close finishes the hosting activity and posts a CloseEvent on the default
                // EventBus for any subscribers.
                getActivity().finish();
                EventBus.getDefault().post(new CloseEvent());
            }
        });

        rootView.findViewById(R.id.ll_no_net).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_no_data).setVisibility(View.VISIBLE);
    }

    private void showNoNetView() {
        refreshLayout.setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_no_data).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_no_net).setVisibility(View.VISIBLE);
    }

    /**
     * Reads orderList directly, so every change to the list must be followed by a redraw. The
     * final position is always the footer.
     */
    private class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // Type 1 inflates an order row and type 2 the footer; these are the only two values
            // getItemViewType returns.
            switch (viewType) {
                case 1://条目
                    View orderItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false);
                    viewHolder = new OrderViewHolder(orderItem);
                    break;
                case 2://脚
                    View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    viewHolder = new FooterViewHolder(footer);
                    break;
                default:
                    viewHolder = new OrderViewHolder(null);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof OrderViewHolder) {
                OrderViewHolder viewHolder = (OrderViewHolder) holder;
                try {
                    // Any exception while binding is swallowed, for example a null channel_type
                    // throwing at equals. The fields set before it keep their values.
                    OrderListBean.Data data = orderList.get(position);
                    Glide.with(CommonUtils.getContext())
                            .load(data.file_url)
                            .asBitmap()
                            .error(R.drawable.zbjieshu)
                            .diskCacheStrategy(DiskCacheStrategy.RESULT)
                            .into(viewHolder.coverImage);
                    viewHolder.timeText.setText("支付时间：" + data.create_time);
                    viewHolder.titleText.setText(data.live_name);
                    viewHolder.orderNumText.setText(data.order_number);
                    viewHolder.payStateText.setText("支付成功");
                    viewHolder.priceText.setText("¥ " + data.oper_money);
                    // The channel "2" label is set first, so any channel_type other than "1", "2"
                    // or "3" keeps that label.
                    viewHolder.payWayText.setText("微信支付");
                    if (data.channel_type.equals("1"))
                        viewHolder.payWayText.setText("支付宝支付");
                    else if (data.channel_type.equals("2"))
                        viewHolder.payWayText.setText("微信支付");
                    else if (data.channel_type.equals("3"))
                        viewHolder.payWayText.setText("ios支付");

                } catch (Exception e) {
                }
            } else if (holder instanceof FooterViewHolder) {
                FooterViewHolder viewHolder = (FooterViewHolder) holder;
                // Both branches hide bottomLayout; only the loading spinner depends on isLastPage,
                // and it shows while more pages remain.
                if (isLastPage) {
                    viewHolder.bottomLayout.setVisibility(View.GONE);
                    viewHolder.loadingView.setVisibility(View.GONE);
                } else {
                    viewHolder.bottomLayout.setVisibility(View.GONE);
                    viewHolder.loadingView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra position for the footer, so an empty list still has a single footer row.
            return orderList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: with 10 orders, positions 0 to 9 are type 1 and position 10 is the footer,
            // type 2.
            if (position < orderList.size()) {
                return 1;//实体条目;
            } else {
                return 2;//底部视图
            }
        }
    }

    /**
     * Holds the item_order views, looked up once per holder and filled by onBindViewHolder.
     */
    class OrderViewHolder extends RecyclerView.ViewHolder {

        private ImageView coverImage;
        private TextView titleText, timeText, orderNumText, payStateText, priceText, payWayText;

        public OrderViewHolder(View itemView) {
            super(itemView);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            orderNumText = (TextView) itemView.findViewById(R.id.tv_order_num);
            payStateText = (TextView) itemView.findViewById(R.id.tv_pay_state);
            priceText = (TextView) itemView.findViewById(R.id.tv_prize);
            payWayText = (TextView) itemView.findViewById(R.id.tv_pay_way);
        }


    }

    /**
     * Holds the footer's bottom layout and spinner, whose visibility onBindViewHolder sets from
     * isLastPage.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout bottomLayout;
        private View loadingView;

        public FooterViewHolder(View itemView) {
            super(itemView);
            bottomLayout = (LinearLayout) itemView.findViewById(R.id.ll_bottom);
            loadingView = itemView.findViewById(R.id.loading);
        }
    }
}
