/*
 * Provides a search screen for live streams and plays. Pressing Enter with a term, or tapping a
 * saved history tag, fetches page 1 from the server, and scrolling near the end of the list
 * fetches further pages of ten. Results build up in dataList, which the inner adapter renders with
 * a section header on the first item of each type and a footer row while isLoading is set. The
 * key, tag, scroll and refresh listeners share isLoading, noMoreData and pageIndex with the
 * response callback, which resets or advances them. Past terms are stored as a JSON list in
 * PrefsStore and shown as tags, and each show method makes exactly one of four panels visible.
 */
package com.galdeza.theater.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdeza.theater.R;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.bean.SearchInfoBean;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.view.FlowlayoutTags;
import com.galdeza.theater.view.refresh.RefreshLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class SearchActivity extends BaseActivity {

    private EditText searchInput;
    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    private SearchAdapter adapter;
    /**
     * True from the moment a page is requested until a successful response is handled. While it is
     * set, the scroll listener requests nothing more and the adapter adds a footer row.
     */
    private boolean isLoading = false;
    /**
     * Set when the list size reaches the server's total, which stops the scroll listener from
     * asking for more pages.
     */
    private boolean noMoreData = false;//是否没有数据
    /**
     * A 1-based page number sent as page_index. It is reset to 1 for every new search, tag tap or
     * refresh, and the scroll listener raises it before each further request.
     */
    private int pageIndex = 1;
    // Whether the first type "2" and the first type "1" item of the whole result list are marked;
    // marking starts again with page 1.
    private boolean playHeaderShown = false;
    private boolean liveHeaderShown = false;
    /**
     * Holds the results of all pages loaded for the current term, and the adapter reads it
     * directly. It is cleared when page 1 arrives or the box is emptied.
     */
    private ArrayList<SearchInfoBean.DataList> dataList = new ArrayList<>();
    private TextView cancelText;
    private View loadingView;
    private View noDataView;
    private LinearLayout searchLayout;
    private LinearLayout removeAllLayout;
    private View noNetView;
    /** 历史记录数据 */
    ArrayList<String> historyList = new ArrayList<>();

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // The loading overlay is shown only by an Enter search and is hidden again by either
        // callback.
        loadingView = findViewById(R.id.fl_loading);
        CommonUtils.setVisible(loadingView, false);

        noDataView = findViewById(R.id.ll_no_data);
        noNetView = findViewById(R.id.ll_no_net);
        TextView introText = (TextView) findViewById(R.id.tv_intro);
        // The no-data view's text is set here to the no-result message.
        introText.setText("无搜索结果");

        searchInput = (EditText) findViewById(R.id.et_search);
        cancelText = (TextView) findViewById(R.id.tv_cancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        removeAllLayout = (LinearLayout) findViewById(R.id.ll_remove_all);

        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // The screen starts with only the history panel visible; results appear after a response
        // is handled.
        refreshLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
        bindListeners();
        // Fills the tag view from the saved history so past terms show as soon as the screen
        // opens.
        loadHistory();

        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Tapping the box asks for the soft keyboard explicitly, with flags 0.
                imm.showSoftInput(searchInput, 0);
            }
        });
    }

    @Override
    protected void initData() {
    }

    private void bindListeners() {
        removeAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writing an empty string makes loadHistory take its empty branch, which clears
                // the tag view.
                PrefsStore.putString("search_hostory", "");
                loadHistory();
                ToastUtils.showToast("历史记录删除成功");
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loads the next page when the last visible row is within two of the end. With 10
                // items, position 8 gives 10 < 11 and triggers; position 7 gives 10 < 10 and does
                // not.
                int itemCount = layoutManager.getItemCount();
                int lastItemPos = layoutManager.findLastVisibleItemPosition();
                if (!isLoading && itemCount < (lastItemPos + 3)) {
                    if (!noMoreData) {
                        // 加载更多
                        pageIndex++;
                        // pageIndex is raised before the call because requestSearch reads the
                        // field to build page_index.
                        requestSearch(searchInput.getText().toString().trim());
                        // The request runs asynchronously, so this flag is set before its callback
                        // runs and stops further scroll events from requesting the same page
                        // again.
                        isLoading = true;
                    }
                }
            }
        });

        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A pull to refresh restarts the current term from page 1 and allows paging again.
                noMoreData = false;
                isLoading = true;
                pageIndex = 1;
                requestSearch(searchInput.getText().toString().trim());
                // The delayed task only stops the spinner if no callback has done so within 5.5
                // seconds. It does not cancel the request.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //只用于终止显示刷新状态
                        if (refreshLayout.isRefreshing()) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                }, 5500);
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the key-down half of Enter with a non-blank term, so the key-up
                // does not start a second search. Other keys fall through by returning false.
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN) && (!TextUtils.isEmpty(searchInput.getText().toString().trim()))) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                    }
                    LogUtils.log("enter-------s");
                    noMoreData = false;
                    isLoading = true;
                    // Only this path shows the loading overlay; tag taps and paging do not.
                    CommonUtils.setVisible(loadingView, true);
                    pageIndex = 1;
                    requestSearch(searchInput.getText().toString().trim());
                    // History is a JSON array of strings. When nothing is stored, the list becomes
                    // just this term. Otherwise the term goes at the end unless the exact
                    // untrimmed text is already there, so "abc" and "abc " are kept as two
                    // entries.
                    String searchHistory = PrefsStore.getString("search_hostory");
                    if (TextUtils.isEmpty(searchHistory)) {
                        historyList.clear();
                        historyList.add(searchInput.getText().toString());
                        PrefsStore.putString("search_hostory", JsonUtils.toJson(historyList));
                    } else {
                        ArrayList<String> strings = JsonUtils.fromJson(searchHistory, ArrayList.class);
                        if (!strings.contains(searchInput.getText().toString())) {
                            strings.add(searchInput.getText().toString());
                            PrefsStore.putString("search_hostory", JsonUtils.toJson(strings));
                        }
                    }
                    // Rebuilds the tags so the new term shows at once.
                    loadHistory();
                    // Returning true consumes the Enter press.
                    return true;
                }
                return false;
            }

        });
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Emptying the box drops all results and returns to the history panel.
                if (TextUtils.isEmpty(s)) {
                    try {
                        dataList.clear();
                    } catch (Exception e) {
                    }
                    try {
                        // The first successful response is what creates the adapter, so before
                        // that this call would throw a NullPointerException, which the catch
                        // swallows.
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                    refreshLayout.setVisibility(View.GONE);
                    searchLayout.setVisibility(View.VISIBLE);
                    noDataView.setVisibility(View.GONE);
                    noNetView.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Reads the saved history and refills the tag view from historyList. Both branches bind the
     * same tag click handler and differ only in whether historyList is emptied or loaded from the
     * JSON.
     */
    private void loadHistory() {
        String searchHistory = PrefsStore.getString("search_hostory");
        if (TextUtils.isEmpty(searchHistory)) {
            historyList.clear();
            FlowlayoutTags flt_history = (FlowlayoutTags) findViewById(R.id.flt_history);
            showHistoryTags(flt_history, historyList);
            flt_history.setOnTagClickListener(new FlowlayoutTags.OnTagClickListener() {
                @Override
                public void onTagClick(String text) {
                    // Putting the tag into the box first matters, because parseResponse drops any
                    // response whose term differs from the box. The cursor then moves to the end
                    // and the search restarts at page 1.
                    searchInput.setText(text);
                    searchInput.setSelection(text.length());
                    pageIndex = 1;
                    requestSearch(text);
                }
            });
        } else {
            ArrayList arrayList = JsonUtils.fromJson(searchHistory, ArrayList.class);
            historyList.clear();
            historyList.addAll(arrayList);
            FlowlayoutTags flt_history = (FlowlayoutTags) findViewById(R.id.flt_history);
            showHistoryTags(flt_history, historyList);
            flt_history.setOnTagClickListener(new FlowlayoutTags.OnTagClickListener() {
                @Override
                public void onTagClick(String text) {
                    searchInput.setText(text);
                    searchInput.setSelection(text.length());
                    pageIndex = 1;
                    requestSearch(text);
                }
            });
        }
    }

    //设置历史
    public void showHistoryTags(FlowlayoutTags flt_tags, List<String> tagNames) {
        //清空操作
        flt_tags.removeAllViews();
        // Old tag views are removed first, so calling this again replaces the tags instead of
        // adding to them.
        flt_tags.setTags(tagNames);//设置数据
        flt_tags.setTagsUncheckedColorAnimal(false);
    }

    /**
     * Sends an asynchronous GET for one page of ten results matching searchKey, using the
     * pageIndex current at send time, tagged with this activity. Success runs parseResponse and
     * failure runs onError.
     */
    private void requestSearch(final String searchKey) {
        OkGo.get(ApiConfig.BASE_URL + "/20/api/mwlive/live/selectZZSYSearch.do")
                .tag(this)
                .params("page_index", pageIndex)
                .params("page_size", 10)
                .params("liveName", searchKey)
                .execute(new StringCallback() {

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        parseResponse(s, call, response);
                    }

                    public void parseResponse(String s, Call call, Response response) {
                        // The answer for a term no longer in the box is dropped; that of the new
                        // term fills the list.
                        if (!searchKey.trim().equals(searchInput.getText().toString().trim())) {
                            return;
                        }
                        try {
                            LogUtils.log("selectZzsySearch---" + s);
                            SearchInfoBean searchInfoBean = JsonUtils.fromJson(s, SearchInfoBean.class);
                            // code is compared as the string "200". Any other value goes to
                            // onError with a null exception, the same as a network failure.
                            if (searchInfoBean.code.equals("200")) {
                                // pageIndex is read when the response arrives, not when the
                                // request was sent.
                                if (pageIndex == 1) {
                                    dataList.clear();
                                    playHeaderShown = false;
                                    liveHeaderShown = false;
                                }
                                if (searchInfoBean.data.data_list.size() > 0) {
                                    dataList.addAll(searchInfoBean.data.data_list);
                                }
                                // Items are marked after addAll, which stores the same object
                                // references, so the marks show in dataList. Example: if page 1
                                // has types 1, 1, 2, items 0 and 2 are marked, and later pages
                                // mark nothing more for those types.
                                for (int i = 0; i < searchInfoBean.data.data_list.size(); i++) {
                                    if (searchInfoBean.data.data_list.get(i).type.equals("1")) {
                                        if (!liveHeaderShown) {
                                            liveHeaderShown = true;
                                            searchInfoBean.data.data_list.get(i).isFirst = true;
                                        }
                                    }
                                    if (searchInfoBean.data.data_list.get(i).type.equals("2")) {
                                        if (!playHeaderShown) {
                                            playHeaderShown = true;
                                            searchInfoBean.data.data_list.get(i).isFirst = true;
                                        }
                                    }
                                }
                                // Paging stops once the count so far equals the server total. With
                                // a total of 23, pages of 10, 10 and 3 give sizes 10, 20 and 23,
                                // so the third response sets noMoreData.
                                if (dataList.size() == searchInfoBean.data.page.total) {
                                    noMoreData = true;
                                } else {
                                    noMoreData = false;
                                }
                                // The adapter is created on the first success; later responses
                                // only tell it the data changed.
                                if (null == adapter) {
                                    adapter = new SearchAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                onError(call, response, null);
                                return;
                            }
                        } catch (Exception e) {
                            onError(call, response, e);
                            return;
                        }
                        // A reply that is not ok or does not parse is shown as the error above. An
                        // empty list shows the no-result view.
                        if (dataList.size() == 0) {
                            showEmptyView();
                        } else {
                            showResultView();
                        }

                        // These resets run only after a handled success. Clearing isLoading
                        // re-enables paging.
                        CommonUtils.setVisible(loadingView, false);
                        isLoading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("网络异常");
                        showNetErrorView();
                        CommonUtils.setVisible(loadingView, false);
                        refreshLayout.setRefreshing(false);
                    }
                });
    }

    /**
     * Like the other two show methods, this leaves exactly one of the four panels visible.
     */
    private void showResultView() {
        refreshLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        refreshLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
        noDataView.setVisibility(View.VISIBLE);
    }

    private void showNetErrorView() {
        refreshLayout.setVisibility(View.GONE);
        searchLayout.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
    }

    /**
     * Renders each dataList item as a type 1 row and, while isLoading is set, one type 2 footer
     * row after the last item.
     */
    private class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            // View type 1 uses the result row layout and type 2 the footer layout.
            switch (viewType) {
                case 1:
                    View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_change, parent, false);
                    holder = new ItemViewHolder(itemView);
                    break;
                case 2:
                    View footView = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    holder = new FooterViewHolder(footView);
                    break;
                default:
                    holder = new ItemViewHolder(null);
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                // The section header appears only on the first item of each type within the
                // result list. Type "1" is labelled 直播 and type "2" is labelled 剧目.
                if (dataList.get(position).type.equals("1") && dataList.get(position).isFirst) {
                    itemHolder.headerLayout.setVisibility(View.VISIBLE);
                    itemHolder.headerText.setText("直播");
                    itemHolder.headerIcon.setImageResource(R.drawable.jm);
                } else if (dataList.get(position).type.equals("2") && dataList.get(position).isFirst) {
                    itemHolder.headerLayout.setVisibility(View.VISIBLE);
                    itemHolder.headerText.setText("剧目");
                    itemHolder.headerIcon.setImageResource(R.drawable.zb);
                } else {
                    itemHolder.headerLayout.setVisibility(View.GONE);
                }

                // Only type "1" items show a state badge. Status 2 shows 回放, 1 shows 直播中 with the
                // extra state view, and 0 shows 预约, each with its own background.
                if (dataList.get(position).type.equals("1")) {
                    itemHolder.stateLayout.setVisibility(View.VISIBLE);
                    if (dataList.get(position).status == 2) {
                        itemHolder.stateText.setText("回放");
                        itemHolder.stateView.setVisibility(View.GONE);
                        itemHolder.stateLayout.setBackgroundResource(R.drawable.border_live3_6dp_full);
                    } else if (dataList.get(position).status == 1) {
                        itemHolder.stateText.setText("直播中");
                        itemHolder.stateView.setVisibility(View.VISIBLE);
                        itemHolder.stateLayout.setBackgroundResource(R.drawable.border_live2_6dp_full);
                    } else if (dataList.get(position).status == 0) {
                        itemHolder.stateText.setText("预约");
                        itemHolder.stateView.setVisibility(View.GONE);
                        itemHolder.stateLayout.setBackgroundResource(R.drawable.border_live1_6dp_full);
                    }
                } else {
                    itemHolder.stateLayout.setVisibility(View.GONE);
                }

                itemHolder.titleText.setText(dataList.get(position).name);
                // Covers are loaded from file_url through the app context, fitted to the view and
                // cached on disk.
                Glide.with(CommonUtils.getContext())
                        .load(dataList.get(position).file_url)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(itemHolder.coverImage);
                // position is captured at bind time. A type "1" item opens VideoDetailsActivity
                // and any other type opens VideoTypeDetailsActivity, each given the item id as
                // "id".
                itemHolder.allLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dataList.get(position).type.equals("1")) {
                            Intent intent = new Intent(CommonUtils.getContext(), VideoDetailsActivity.class);
                            intent.putExtra("id", dataList.get(position).id);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(CommonUtils.getContext(), VideoTypeDetailsActivity.class);
                            intent.putExtra("id", dataList.get(position).id);
                            startActivity(intent);
                        }

                    }
                });
            } else if (holder instanceof FooterViewHolder) {
            }
        }

        @Override
        public int getItemCount() {
            // Example: 10 items while loading gives 11 rows, the last one being the footer.
            int count = dataList.size();
            if (isLoading) {
                count++;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Only the row just past the data, at position dataList.size(), is the footer.
            if (isLoading) {
                if (position == dataList.size()) {
                    return 2;
                }
            }
            return 1;
        }

        class FooterViewHolder extends RecyclerView.ViewHolder {

            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            private ImageView headerIcon;
            private ImageView coverImage;
            private TextView stateText;
            private TextView titleText;
            private TextView headerText;
            private LinearLayout headerLayout;
            private LinearLayout allLayout;
            private View stateView;
            private LinearLayout stateLayout;

            /**
             * Looks up every child view once per inflated row, so binding does not search the tree
             * again.
             */
            public ItemViewHolder(View itemView) {
                super(itemView);
                headerIcon = (ImageView) itemView.findViewById(R.id.iv_header);
                coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
                stateText = (TextView) itemView.findViewById(R.id.tv_state);
                titleText = (TextView) itemView.findViewById(R.id.tv_title);
                headerText = (TextView) itemView.findViewById(R.id.tv_header);
                headerLayout = (LinearLayout) itemView.findViewById(R.id.ll_header);
                allLayout = (LinearLayout) itemView.findViewById(R.id.ll_all);
                stateView = itemView.findViewById(R.id.view_state);
                stateLayout = (LinearLayout) itemView.findViewById(R.id.ll_state);
            }
        }
    }
}
