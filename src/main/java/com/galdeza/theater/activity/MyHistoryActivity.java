/*
 * Shows the signed-in user's watch history as a paged list and lets them select rows and delete
 * them. initView wires the pull-to-refresh, the near-end scroll trigger, the edit toggle,
 * select-all and delete-confirm handlers, then calls loadHistory for page 1. Each reply is
 * appended to the shared dataList, which HistoryAdapter renders. The flags isLoading, isLoadedAll
 * and isEditMode are read by both the listeners and the adapter. Deleting removes the chosen rows
 * locally first, then posts their ids through deleteHistory.
 */
package com.galdeza.theater.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.bean.StateInfoBean;
import com.galdeza.theater.bean.VideohIstoryInfoBean;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.TimeUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.DialogBuilder;
import com.galdeza.theater.view.refresh.RefreshLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 观看记录
 */
public class MyHistoryActivity extends BaseActivity {


    private RecyclerView recyclerView;
    private View emptyView;
    private HistoryAdapter adapter;
    /**
     * One-based page number sent as page_index; refresh resets it to 1, a near-end scroll
     * increments it, and a failed later page decrements it again.
     */
    private int pageIndex = 1;
    /**
     * Rows from every page fetched so far, in arrival order; each row's isChoose flag carries its
     * selection while edit mode is on.
     */
    private ArrayList<VideohIstoryInfoBean.DataList> dataList = new ArrayList<>();
    /**
     * Set once the rows held reach the server's totalCount; while true, scrolling stops asking for
     * pages until a refresh clears it.
     */
    private boolean isLoadedAll = false;
    /**
     * While true the adapter adds a footer row after the data rows, and the scroll listener starts
     * no new request.
     */
    private boolean isLoading = false;
    /**
     * Switches row taps from opening the video to toggling selection, and shows the per-row choose
     * icons.
     */
    private boolean isEditMode = false;
    private TextView deleteText;
    private View bottomLayout;
    private TextView deleteChooseText;
    private ImageView chooseImage;
    private RefreshLayout refreshLayout;
    private View loadingView;//全屏加载视图

    /**
     * Gets the views, installs every listener, and starts the first page request last, once the
     * listeners that read the shared state are in place.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        MobclickAgent.onEvent(CommonUtils.getContext(), "history_list");
        loadingView = findViewById(R.id.fl_loading);
        CommonUtils.setVisible(loadingView, true);
        emptyView = findViewById(R.id.ll_no_data);
        TextView textView = (TextView) findViewById(R.id.tv_intro);
        textView.setText("暂无历史记录");
        deleteText = (TextView) findViewById(R.id.tv_delete);
        deleteChooseText = (TextView) findViewById(R.id.tv_delete_choose);
        bottomLayout = findViewById(R.id.ll_bottom);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh starts over from page 1: clearing the rows and resetting isLoadedAll
                // makes the reply rebuild the list, and isLoading shows the footer until it
                // arrives.
                dataList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                isLoadedAll = false;
                isLoading = true;
                pageIndex = 1;
                loadHistory();
                // Fallback that stops the refresh spinner after 5.5 seconds if no reply has
                // stopped it already.
                new Handler().postDelayed(new Runnable() {
                    @Override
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
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int count = layoutManager.getItemCount();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Loads the next page when the last visible position comes within two rows of the
                // end. Example: 10 items with the last visible at position 7 gives 10 >= 10, so
                // nothing happens; at position 8, 10 < 11 fires the request.
                if (isLoading || count >= lastVisiblePosition + 3 || isLoadedAll) {

                } else {
                    pageIndex++;
                    loadHistory();
                    // Setting isLoading before notifying makes the adapter count one extra row, so
                    // the footer appears under the list while the page loads.
                    isLoading = true;
                    adapter.notifyDataSetChanged();
                }
            }
        });
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving edit mode hides the bottom bar and rebinds rows so their choose icons
                // are hidden; selections stay in the rows until edit mode is entered again.
                if (isEditMode) {
                    bottomLayout.setVisibility(View.GONE);
                    deleteText.setText("编辑");
                    isEditMode = false;
                    adapter.notifyDataSetChanged();
                } else {
                    bottomLayout.setVisibility(View.VISIBLE);
                    deleteText.setText("取消");
                    isEditMode = true;
                    // Entering edit mode always starts with nothing selected, so the bottom bar's
                    // count and icon are refreshed to 0 afterwards.
                    for (int i = 0; i < dataList.size(); i++) {
                        dataList.get(i).isChoose = false;
                    }
                    adapter.notifyDataSetChanged();
                    updateChooseState();
                }
            }
        });

        deleteChooseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a comma-joined id list with a trailing comma; for chosen rows with ids 3
                // and 7 this gives "3,7,", which is sent unchanged as the ids parameter.
                String ids = "";
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).isChoose) {
                        ids = ids + dataList.get(i).id + ",";
                    }
                }
                // An empty string means no row is chosen, so the user is told to pick one and no
                // dialog opens.
                if (TextUtils.isEmpty(ids)) {
                    ToastUtils.showToast("请至少选择一项删除");
                } else {
                    // The id string is copied into a final local so that the anonymous dialog
                    // listener can capture it.
                    final String id = ids;
                    new DialogBuilder(MyHistoryActivity.this)
                            .builder()
                            .setCancelable(true)
                            .setCanceledOnTouchOutside(true)
                            .addSheetItem("确认删除?", DialogBuilder.DialogColor.Blue,
                                    new DialogBuilder.ActionSheetListener() {
                                        @Override
                                        public void onClick(int which) {
                                            // Only a confirm drops the selected rows; stepping i
                                            // back keeps the loop on the row that shifted into
                                            // the removed slot. Edit mode is then left and the
                                            // list or empty view is chosen from what remains.
                                            for (int i = 0; i < dataList.size(); i++) {
                                                if (dataList.get(i).isChoose) {
                                                    dataList.remove(i);
                                                    i--;
                                                }
                                            }
                                            adapter.notifyDataSetChanged();
                                            deleteHistory(id);
                                            bottomLayout.setVisibility(View.GONE);
                                            deleteText.setText("编辑");
                                            isEditMode = false;
                                            ToastUtils.showToast("删除成功");
                                            if (dataList.size() > 0) {
                                                showList();
                                            } else {
                                                showEmpty();
                                            }
                                        }
                                    }).show();
                }

            }
        });
        chooseImage = (ImageView) findViewById(R.id.iv_choose);
        chooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scans the rows once to learn whether any are chosen and whether any are not,
                // which sorts the list into none, all or mixed.
                boolean hasChoose = false;
                boolean hasNotChoose = false;
                for (int i = 0; i < dataList.size(); i++) {
                    if (dataList.get(i).isChoose) {
                        hasChoose = true;
                    } else {
                        hasNotChoose = true;
                    }
                }
                // None chosen selects all; all chosen clears all; a mixed selection also selects
                // all. With an empty list the first branch runs and shows the chosen icon with a
                // count of 0.
                if (!hasChoose) {
                    for (int i = 0; i < dataList.size(); i++) {
                        dataList.get(i).isChoose = true;
                    }
                    adapter.notifyDataSetChanged();
                    chooseImage.setImageResource(R.drawable.choose_his);
                    deleteChooseText.setText("删除历史记录(" + dataList.size() + ")");
                } else if (!hasNotChoose) {
                    for (int i = 0; i < dataList.size(); i++) {
                        dataList.get(i).isChoose = false;
                    }
                    adapter.notifyDataSetChanged();
                    chooseImage.setImageResource(R.drawable.no_choose_his);
                    deleteChooseText.setText("删除历史记录(0)");
                } else {
                    for (int i = 0; i < dataList.size(); i++) {
                        dataList.get(i).isChoose = true;
                    }
                    adapter.notifyDataSetChanged();
                    deleteChooseText.setText("删除历史记录(" + dataList.size() + ")");
                    chooseImage.setImageResource(R.drawable.choose_his);
                }
            }
        });
        loadHistory();

    }


    /**
     * Recomputes the bottom bar from the rows: how many are chosen and which select-all icon to
     * show. Row taps and entering edit mode call it after changing isChoose.
     */
    private void updateChooseState() {
        boolean hasChoose = false;
        boolean hasNotChoose = false;
        int count = 0;
        for (int i = 0; i < dataList.size(); i++) {
            if (dataList.get(i).isChoose) {
                hasChoose = true;
                count++;
            } else {
                hasNotChoose = true;
            }
        }
        // The select-all icon shows as chosen only when the list is non-empty and every row is
        // chosen; none chosen and mixed both show it unchosen.
        if (!hasChoose) {
            chooseImage.setImageResource(R.drawable.no_choose_his);
        } else if (!hasNotChoose) {
            chooseImage.setImageResource(R.drawable.choose_his);
        } else {
            chooseImage.setImageResource(R.drawable.no_choose_his);
        }
        // Example: 3 of 5 rows chosen gives "删除历史记录(3)" with the unchosen icon.
        deleteChooseText.setText("删除历史记录(" + count + ")");
    }


    /**
     * Renders dataList as view type 1, plus one footer of view type 2 at the end while isLoading
     * is true.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Type 1 inflates a history row and type 2 the loading footer, matching the values
            // returned by getItemViewType.
            switch (viewType) {
                case 1:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
                    return new HistoryViewHolder(view);
                case 2:
                    View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    return new FooterViewHolder(view1);
            }
            // Any unknown view type throws IllegalArgumentException: a holder cannot wrap a null view.
            return new HistoryViewHolder(null);
        }

        /**
         * Splits whole seconds into hours, minutes and seconds, leaving out the hour part when it
         * is zero. Example: 3725 gives "1时02分05秒" and 125 gives "02分05秒".
         */
        public String formatTime(long time) {
            int seconds = (int) (time % 60);
            int minutes = (int) ((time / 60) % 60);
            int hours = (int) (time / 3600);
            StringBuilder mFormatBuilder = new StringBuilder();
            Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
            if (hours > 0) {
                return mFormatter.format("%d时%02d分%02d秒", hours, minutes, seconds).toString();
            } else {
                return mFormatter.format("%02d分%02d秒", minutes, seconds).toString();
            }
        }

        /**
         * Only history rows are bound; the footer holder has no views to fill.
         */
        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof HistoryViewHolder) {
                final HistoryViewHolder viewHolder = (HistoryViewHolder) holder;
                viewHolder.titleText.setText(dataList.get(position).vodName);
                Glide.with(CommonUtils.getContext())
                        .load(dataList.get(position).vodCoverUrl).centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.coverImage);
                // The watched time arrives as a numeric string and is truncated to whole seconds.
                // Example: "125.6" becomes 125, shown as "已观看02分05秒".
                int showTime = (int) Double.parseDouble(dataList.get(position).watchs);
                viewHolder.timeText.setText("已观看" + formatTime(showTime));
                viewHolder.showCountText.setVisibility(View.GONE);
                // A duration that does not parse falls back to "00:00" instead of failing the
                // bind.
                try {
                    int durTime = (int) Double.parseDouble(dataList.get(position).duration);
                    viewHolder.durationText.setText(TimeUtils.formatDuration(durTime));
                } catch (Exception e) {
                    viewHolder.durationText.setText("00:00");
                }
                // The listener captures the bound position, so each tap acts on dataList at the
                // index the row had when it was last bound.
                viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In edit mode a tap toggles the row's selection and updates its icon
                        // directly, without a rebind. Outside edit mode it opens the detail screen
                        // with the row's vodId as "id".
                        if (isEditMode) {
                            if (dataList.get(position).isChoose) {
                                dataList.get(position).isChoose = false;
                                viewHolder.chooseImage.setImageResource(R.drawable.no_choose_his);
                            } else {
                                dataList.get(position).isChoose = true;
                                viewHolder.chooseImage.setImageResource(R.drawable.choose_his);
                            }
                            updateChooseState();
                        } else {
                            Intent intent = new Intent(CommonUtils.getContext(), VideoTypeDetailsActivity.class);
                            intent.putExtra("id", dataList.get(position).vodId);
                            startActivity(intent);
                        }
                    }
                });
                // The icon is redrawn from isChoose on every bind, so recycled views never keep
                // another row's checked state.
                if (isEditMode) {
                    viewHolder.chooseImage.setVisibility(View.VISIBLE);
                    if (dataList.get(position).isChoose) {
                        viewHolder.chooseImage.setImageResource(R.drawable.choose_his);
                    } else {
                        viewHolder.chooseImage.setImageResource(R.drawable.no_choose_his);
                    }
                } else {
                    viewHolder.chooseImage.setVisibility(View.GONE);
                }
                // The icon toggles the same isChoose flag as a row tap in edit mode; outside edit
                // mode the icon is hidden and gets no taps.
                viewHolder.chooseImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dataList.get(position).isChoose) {
                            dataList.get(position).isChoose = false;
                            viewHolder.chooseImage.setImageResource(R.drawable.no_choose_his);
                        } else {
                            dataList.get(position).isChoose = true;
                            viewHolder.chooseImage.setImageResource(R.drawable.choose_his);
                        }
                        updateChooseState();
                    }
                });
            }

        }

        /**
         * Example: 20 rows while a page loads gives 21, the last being the footer.
         */
        @Override
        public int getItemCount() {
            return isLoading ? dataList.size() + 1 : dataList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Only the slot just past the data becomes a footer, and only while a load is in
            // flight.
            if (isLoading && position == dataList.size()) {
                return 2;
            } else {
                return 1;
            }
        }

        /**
         * Looks up each sub-view once when the row is created, so binding does not search the
         * layout again.
         */
        class HistoryViewHolder extends RecyclerView.ViewHolder {
            LinearLayout itemLayout;
            ImageView chooseImage;
            ImageView coverImage;
            TextView durationText;
            TextView timeText;
            TextView titleText;
            TextView showCountText;

            public HistoryViewHolder(View itemView) {
                super(itemView);
                itemLayout = (LinearLayout) itemView.findViewById(R.id.ll_all);
                chooseImage = (ImageView) itemView.findViewById(R.id.iv_choose);
                coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
                durationText = (TextView) itemView.findViewById(R.id.tv_time_long);
                timeText = (TextView) itemView.findViewById(R.id.tv_time);
                titleText = (TextView) itemView.findViewById(R.id.tv_title);
                showCountText = (TextView) itemView.findViewById(R.id.tv_show_count);
            }
        }

        /**
         * Holds the footer layout only; onBindViewHolder leaves it unchanged.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * 显示列表
     */
    private void showList() {
        // The edit toggle is shown only together with the list, so edit mode cannot be entered
        // while the empty view is showing.
        deleteText.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * 显示空数据
     */
    private void showEmpty() {
        // Hiding the refresh layout also hides the list and the edit toggle, leaving only the
        // empty message.
        deleteText.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutResId() {
        // Layout that holds the list, bottom bar, empty view and full-screen loading view looked
        // up in initView.
        return R.layout.activity_my_hostory;
    }

    /**
     * 获取历史记录列表的请求
     */
    private void loadHistory() {
        // Requests carry this activity as their tag. Each page asks for 10 records at the current
        // pageIndex. A reply for a page that a refresh has since replaced is dropped.
        final int page = pageIndex;
        // Each call fetches the page pageIndex holds at call time; the value is copied into page
        // so that the reply can be matched to its request.
        OkGo.get(ApiConfig.BASE_URL + "/20/api/mwlive/userwatch/get_watch_his.do")
                .tag(this)
                .params("user_id", UserSession.getUserId())
                .params("page_index", pageIndex)
                .params("page_size", 10)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (page != pageIndex) {
                            return;
                        }
                        try {
                            LogUtils.log("---------get_watch_his-------" + s);
                            VideohIstoryInfoBean videohIstoryInfoBean = JsonUtils.fromJson(s, VideohIstoryInfoBean.class);
                            // Only a "200" code adds rows. Example: with totalCount 23 and pages
                            // of 10, rows reach 10, 20 and then 23, and the third reply marks
                            // paging complete.
                            if (videohIstoryInfoBean.code.equals("200")) {
                                showList();
                                if (videohIstoryInfoBean.data.data.size() > 0) {
                                    dataList.addAll(videohIstoryInfoBean.data.data);
                                }
                                // Paging is marked complete when the rows held reach the
                                // server's totalCount. Until then scrolling requests the next page.
                                if (dataList.size() >= videohIstoryInfoBean.data.totalCount) {
                                    isLoadedAll = true;
                                } else {
                                    isLoadedAll = false;
                                }
                                // The adapter is created on the first successful reply, so until
                                // then the scroll listener and edit handlers have no adapter to
                                // notify.
                                if (adapter == null) {
                                    adapter = new HistoryAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (Exception e) {

                        }
                        // List or empty view is chosen from the rows held even when parsing threw,
                        // so an unreadable first page shows the empty message.
                        if (dataList.size() == 0) {
                            showEmpty();
                        } else {
                            showList();
                        }
                        // Every reply for the current page hides the full-screen loader, clears
                        // isLoading so the footer is no longer counted, and stops the refresh
                        // spinner.
                        CommonUtils.setVisible(loadingView, false);
                        isLoading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        if (page != pageIndex) {
                            return;
                        }
                        ToastUtils.showToast("网络异常");
                        isLoading = false;
                        // A later page that fails keeps the rows held; the next scroll asks for
                        // that page again.
                        if (dataList.size() > 0) {
                            pageIndex--;
                            adapter.notifyDataSetChanged();
                        } else {
                            // With no rows held, a failed load shows the empty message instead of
                            // a blank list.
                            showEmpty();
                        }
                        refreshLayout.setRefreshing(false);
                        CommonUtils.setVisible(loadingView, false);
                    }
                });
    }

    /**
     * 删除历史记录
     *
     * @param ids id集合
     */
    private void deleteHistory(String ids) {
        // The request is sent only for a signed-in user; the local rows have already been removed
        // by the caller either way.
        if (UserSession.isLoggedIn()) {
            OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/userwatch/delete_watch_his.do")
                    .tag(this)
                    .params("user_id", UserSession.getUserId())
                    .params("ids", ids)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            LogUtils.log("create_watch_his-------" + s);
                            try {
                                StateInfoBean stateInfoBean = JsonUtils.fromJson(s, StateInfoBean.class);
                                // Reports success only when the server answers with code "200";
                                // any other code or a reply that does not parse reports failure.
                                if (stateInfoBean.code.equals("200")) {
                                    ToastUtils.showToast("删除成功");
                                } else {
                                    ToastUtils.showToast("删除失败");
                                }
                            } catch (Exception e) {
                                ToastUtils.showToast("删除失败");
                            }
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            ToastUtils.showToast("网络异常");
                        }
                    });
        }
    }
}
