/*
 * Shows a paged, three-column grid of videos that can be filtered by sort order, top-level type
 * and sub-type. initData seeds the filter from intent extras and from nav JSON cached in
 * PrefsStore. The list header then turns that filter into three tab rows whose listeners change
 * the shared filter fields and call loadVideos, which posts the filter and page to the list
 * endpoint and hands the reply to parseVideoList. Scrolling near the end increments page and
 * appends results; isLoading and isEnd gate that paging and drive the footer. Tapping a video adds
 * it to a history list cached in PrefsStore, then opens its detail screen.
 */
package com.galdeza.theater.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.GridLayoutManager;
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
import com.galdeza.theater.bean.NavInfoDetailsBean;
import com.galdeza.theater.bean.VideoHistoryListBean;
import com.galdeza.theater.bean.VideoTypeInfoBean;
import com.galdeza.theater.bean.VideoTypeListInfoBean;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.TabLayoutUtils;
import com.galdeza.theater.util.TimeUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.view.refresh.RefreshLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class SearchVideoActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    private VideoListAdapter adapter;
    private LinearLayout infoLayout;
    private LinearLayout noDataLayout;
    private LinearLayout searchLayout;
    private TextView infoText;
    /**
     * Starts true so that scroll events before the first reply cannot request a second page;
     * parseVideoList sets it to false once a reply has been handled.
     */
    private boolean isLoading = true;
    /**
     * Set when a page comes back empty, the reply is not "200", parsing fails or the request
     * errors. While true, the scroll listener stops paging and the footer shows its end state
     * instead of the spinner.
     */
    private boolean isEnd = false;
    /**
     * After initData, its data holds only entries of type 2, in the same order as typeNames after
     * that list's leading "全部". A type tab at position n therefore maps to data.get(n - 1).
     */
    private VideoTypeInfoBean typeInfo;
    private ArrayList<String> typeNames = new ArrayList<>();
    private View loadingView;
    private String sortName = "最新";
    /**
     * These indices only mirror the last selected tab positions; the fields that are actually sent
     * are typeId and subTypeId.
     */
    private int typeTabIndex = 0;
    private int subTabIndex = 0;
    /**
     * Its data.subTypes lines up with subTypeNames shifted by one, because subTypeNames always
     * starts with "全部". The sub-tab listener relies on that offset.
     */
    private NavInfoDetailsBean navInfo;
    private ArrayList<String> subTypeNames = new ArrayList<>();
    private String subTypeName = "全部";
    private String subTypeId = "";
    private String typeName = "全部";
    private String typeId = "";
    private String initialTypeName = "";
    private String navId = "";
    /**
     * Starts at 0, but initView and every reset set it to 1 before the first request, so the first
     * page requested is always 1.
     */
    private int page = 0;
    private ArrayList<VideoTypeListInfoBean.DataList> videoList = new ArrayList<>();
    /**
     * Sent as sortType: 1 for the first sort tab and 2 for the second. It is public, unlike the
     * other filter fields.
     */
    public int sortType = 1;
    /**
     * Makes the header build its tabs and attach its listeners once, on the first bind. A later
     * rebind of the header changes nothing, so listeners are never added twice.
     */
    private boolean tabsInitialized = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_search_video;
    }

    @Override
    protected void initData() {
        // Any of these extras may be absent, leaving the field null. TextUtils.isEmpty below
        // treats null as empty.
        subTypeName = getIntent().getStringExtra("label");
        typeId = getIntent().getStringExtra("type");
        initialTypeName = getIntent().getStringExtra("typeName");
        typeName = initialTypeName;
        String typeInfoRaw = PrefsStore.getString("getvodNavs");
        typeInfo = JsonUtils.fromJson(typeInfoRaw, VideoTypeInfoBean.class);
        typeNames.clear();
        typeNames.add("全部");
        // Builds the type tab names and, in the same pass, removes entries that are not type 2.
        // The i-- after a removal keeps the next entry from being skipped. Example: data [A(type
        // 2), B(type 1), C(type 2)] removes B, then re-reads index 1 as C, giving typeNames ["全部",
        // A, C].
        if (typeInfo.code.equals("200") && typeInfo.data != null && typeInfo.data.size() > 0) {
            for (int i = 0; i < typeInfo.data.size(); i++) {
                if (typeInfo.data.get(i).type == 2) {
                    typeNames.add(typeInfo.data.get(i).navName);
                    try {
                        // When the intent carries no type extra, typeId is null and equals throws.
                        // The catch lets the loop keep collecting names.
                        if (typeId.equals(typeInfo.data.get(i).searchType)) {
                            navId = typeInfo.data.get(i).id;
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                } else {
                    typeInfo.data.remove(i);
                    i--;
                }
            }
        }
        // With neither a type nor a label in the intent, only the "全部" sub-tab is offered, and the
        // cached sub-type details are not read.
        if (TextUtils.isEmpty(typeId) && TextUtils.isEmpty(subTypeName)) {
            subTypeNames.clear();
            subTypeNames.add("全部");
            subTypeName = "全部";
            typeName = "全部";
        } else {
            if (TextUtils.isEmpty(subTypeName)) {
                subTypeName = "全部";
            }
            String navInfoRaw = PrefsStore.getString("vodNavInfoDetail");
            subTypeNames.clear();
            subTypeNames.add("全部");
            navInfo = JsonUtils.fromJson(navInfoRaw, NavInfoDetailsBean.class);
            // The cached sub-types become the sub-tab names. The one whose name matches the label
            // extra supplies subTypeId. Example: label "X" with subTypes [W, X] gives tabs ["全部",
            // W, X] and the id of X.
            if (navInfo != null && navInfo.code.equals("200")) {
                for (int i = 0; i < navInfo.data.subTypes.size(); i++) {
                    subTypeNames.add(navInfo.data.subTypes.get(i).name);
                    if (subTypeName.equals(navInfo.data.subTypes.get(i).name)) {
                        subTypeId = navInfo.data.subTypes.get(i).id;
                    }
                }
            }
        }
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.fl_loading);
        CommonUtils.setVisible(loadingView, true);
        searchLayout = (LinearLayout) findViewById(R.id.ll_search);
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(SearchVideoActivity.this, "search");
                startActivity(new Intent(SearchVideoActivity.this, SearchActivity.class));
            }
        });
        noDataLayout = (LinearLayout) findViewById(R.id.ll_no_data);
        infoLayout = (LinearLayout) findViewById(R.id.ll_info);
        infoText = (TextView) findViewById(R.id.tv_info);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        // Three columns. The span lookup below gives the header (view type 0) and the footer (view
        // type 2) all three spans, so they fill whole rows while each video takes one cell.
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int type = adapter.getItemViewType(position);
                if (type == 0 || type == 2) {
                    return gridLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private int totalDy = 0;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because GridLayoutManager extends LinearLayoutManager.
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalCount = manager.getItemCount();
                int position = manager.findLastVisibleItemPosition();
                // Requests the next page once the last visible position is within two of the end.
                // Example: 30 videos give 32 items, and a last visible position of 30 gives 32 <
                // 33, so page 2 is requested. notifyDataSetChanged rebinds the footer so its
                // spinner reflects the new state.
                if (!isLoading && totalCount < position + 3 && !isEnd) {
                    page++;
                    loadVideos();
                    isLoading = true;
                    adapter.notifyDataSetChanged();
                }
                // The info bar fades in once the list has scrolled past the header
                float screenHeight = getResources().getDisplayMetrics().heightPixels;
                totalDy += dy;
                // totalDy sums every dy since the listener was attached. The subtraction is in
                // ints and the division in floats. Example: on a 1920-pixel screen the divisor is
                // 320, so totalDy 860 gives 0.5, 700 or less gives 0 or below (bar hidden), and
                // 1020 or more is clamped to 1.
                float alpha = (totalDy - 700) / (screenHeight / 6);
                LogUtils.log(totalDy + "----" + screenHeight + "----" + alpha);
                if (alpha > 1) {
                    infoLayout.setAlpha(1);
                } else {
                    infoLayout.setAlpha(alpha);
                }
                if (alpha <= 0) {
                    infoLayout.setVisibility(View.GONE);
                } else {
                    infoLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Tapping the info bar scrolls back to the header, where the filter tabs are.
        infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
            }
        });
        // Pull-to-refresh resets to page 1 with an empty list and reloads with the current filter.
        // parseVideoList and onError normally stop the spinner; the delayed check stops it after
        // 5.5 seconds if it is still running.
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                videoList.clear();
                adapter.notifyDataSetChanged();
                isEnd = false;
                isLoading = true;
                page = 1;
                loadVideos();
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
        // The adapter must exist before loadVideos, because parseVideoList calls
        // notifyDataSetChanged on it.
        page = 1;
        adapter = new VideoListAdapter();
        recyclerView.setAdapter(adapter);
        loadVideos();
    }

    /**
     * Both branches post to the same endpoint with page_size 30. The first branch omits the type
     * parameters when neither a type id nor a sub-type id is set; otherwise both are sent, even if
     * one is empty. updateTitle runs first so the info bar shows the new filter before the reply
     * arrives.
     */
    private void loadVideos() {
        updateTitle();
        LogUtils.log("typeid---" + typeId);
        LogUtils.log("labelID---" + subTypeId);
        if (TextUtils.isEmpty(typeId) && TextUtils.isEmpty(subTypeId)) {
            OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/newvod/selectVodsList.do").tag(this)
                    .params("page_index", page)
                    .params("page_size", 30)
                    .params("sortType", sortType)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            handleResponse(s, call, response);
                        }

                        public void handleResponse(String s, Call call, Response response) {
                            parseVideoList(s);
                        }

                        // isEnd is set here and isLoading is not cleared, so no further page is
                        // requested by scrolling after a failure until a refresh or tab change
                        // resets both. The no-data panel appears only if nothing has been loaded
                        // yet.
                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            ToastUtils.showToast("网络异常");
                            isEnd = true;
                            if (videoList.size() == 0) {
                                noDataLayout.setVisibility(View.VISIBLE);
                            } else {
                                noDataLayout.setVisibility(View.GONE);
                            }
                            refreshLayout.setRefreshing(false);
                            CommonUtils.setVisible(loadingView, false);
                            updateTitle();
                        }
                    });
        } else {
            OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/newvod/selectVodsList.do").tag(this)
                    .params("vodFirType", typeId)
                    .params("vodSedType", subTypeId)
                    .params("page_index", page)
                    .params("page_size", 30)
                    .params("sortType", sortType)
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(String s, Call call, Response response) {
                            handleResponse(s, call, response);
                        }

                        public void handleResponse(String s, Call call, Response response) {
                            parseVideoList(s);
                        }

                        @Override
                        public void onError(Call call, Response response, Exception e) {
                            super.onError(call, response, e);
                            ToastUtils.showToast("网络异常");
                            isEnd = true;
                            if (videoList.size() == 0) {
                                noDataLayout.setVisibility(View.VISIBLE);
                            } else {
                                noDataLayout.setVisibility(View.GONE);
                            }
                            refreshLayout.setRefreshing(false);
                            CommonUtils.setVisible(loadingView, false);
                            updateTitle();
                        }
                    });
        }
    }

    /**
     * Appends the page to videoList and derives isEnd from it. Example: a page of 30 items leaves
     * isEnd false; the next empty page sets it true, and the footer then shows its bottom layout.
     * The shared tail always runs, even after a parse failure, so the loading overlay, isLoading
     * and the refresh spinner are reset in every case.
     */
    private void parseVideoList(String s) {
        try {
            LogUtils.log(typeName + "---------selectVodsList-------" + s);
            VideoTypeListInfoBean bean = JsonUtils.fromJson(s, VideoTypeListInfoBean.class);
            if (bean.code.equals("200")) {
                if (bean.data.list.size() > 0) {
                    videoList.addAll(bean.data.list);
                }
                if (bean.data.list.size() == 0) {
                    isEnd = true;
                } else {
                    isEnd = false;
                }
                adapter.notifyDataSetChanged();
            } else {
                isEnd = true;
            }
        } catch (Exception e) {
            isEnd = true;
        }
        if (videoList.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }
        CommonUtils.setVisible(loadingView, false);
        // Clearing this reopens scroll paging; it is set back to true each time a new page or
        // reset is requested.
        isLoading = false;
        refreshLayout.setRefreshing(false);
        updateTitle();
    }

    /**
     * Builds "sort·type·sub-type" for the info bar, substituting "全部" for an empty part. Example:
     * sortName "最热", typeName "" (after choosing the first type tab) and subTypeName "X" give
     * "最热·全部·X".
     */
    private void updateTitle() {
        if (TextUtils.isEmpty(typeName) && TextUtils.isEmpty(subTypeName)) {
            String infoStr = sortName.trim() + "·全部·全部";
            infoText.setText(infoStr);
        } else if (TextUtils.isEmpty(typeName)) {
            String infoStr = sortName.trim() + "·全部·" + subTypeName;
            infoText.setText(infoStr);
        } else if (TextUtils.isEmpty(subTypeName)) {
            String infoStr = sortName.trim() + "·" + typeName + "·全部";
            infoText.setText(infoStr);
        } else {
            String infoStr = sortName.trim() + "·" + typeName + "·" + subTypeName;
            infoText.setText(infoStr);
        }
        LogUtils.log("types2trim-----" + infoText.getText().toString().trim());
    }

    /**
     * Position 0 is the header, positions 1 to videoList.size() are videos, and the last position
     * is the footer. That is why videos are read at position - 1 and the item count is size + 2.
     */
    private class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType only returns 0, 1 or 2, so the fallback after the switch is not
            // reached through it.
            switch (viewType) {
                case 0:
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_search_video_header, parent, false);
                    return new HeaderHolder(view);
                case 1:
                    View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_video_new, parent, false);
                    return new VideoHolder(view1);
                case 2:
                    View view2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    return new FooterHolder(view2);
            }
            return new VideoHolder(null);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof VideoHolder) {
                VideoHolder videoHolder = (VideoHolder) holder;
                final VideoTypeListInfoBean.DataList item = videoList.get(position - 1);
                try {
                    // Parsing as a double accepts fractional durations, which are truncated.
                    // Example: "125.7" becomes 125 seconds. Any missing or unparsable value shows
                    // "00:00".
                    int seconds = (int) Double.parseDouble(item.duration);
                    videoHolder.durationText.setText(TimeUtils.formatDuration(seconds));
                } catch (Exception e) {
                    videoHolder.durationText.setText("00:00");
                }
                videoHolder.titleText.setText(item.video_name);
                Glide.with(CommonUtils.getContext()).load(item.vertical_cover_img).error(R.drawable.quesheng_2).diskCacheStrategy(DiskCacheStrategy.ALL).into(videoHolder.coverImage);
                videoHolder.allLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Appends the tapped video to the cached history only if no entry has the
                        // same id, and then writes the list back in either case. With nothing
                        // cached yet, a new one-item list is stored. The history is written before
                        // the detail screen starts.
                        String cachedJson = PrefsStore.getString("HISTORY_LIST_INFO");
                        if (!TextUtils.isEmpty(cachedJson)) {
                            VideoHistoryListBean cachedInfo = JsonUtils.fromJson(cachedJson, VideoHistoryListBean.class);
                            boolean wasInHistory = false;
                            for (int i = 0; i < cachedInfo.data.size(); i++) {
                                if (cachedInfo.data.get(i).id.equals(item.id)) {
                                    wasInHistory = true;
                                }
                            }
                            if (!wasInHistory) {
                                cachedInfo.data.add(item);
                            }
                            PrefsStore.putString("HISTORY_LIST_INFO", JsonUtils.toJson(cachedInfo));
                        } else {
                            VideoHistoryListBean historyBean = new VideoHistoryListBean();
                            ArrayList<VideoTypeListInfoBean.DataList> list = new ArrayList<>();
                            list.add(item);
                            historyBean.data = list;
                            PrefsStore.putString("HISTORY_LIST_INFO", JsonUtils.toJson(historyBean));
                        }
                        Intent intent = new Intent(SearchVideoActivity.this, VideoTypeDetailsActivity.class);
                        intent.putExtra("id", item.id);
                        startActivity(intent);
                    }
                });
            } else if (holder instanceof FooterHolder) {
                FooterHolder footHolder = (FooterHolder) holder;
                // Three footer states: still paging shows the spinner; ended with videos shows the
                // bottom layout; ended with no videos hides both, leaving the no-data panel to
                // show.
                if (isEnd) {
                    if (videoList.size() > 0) {
                        footHolder.bottomLayout.setVisibility(View.VISIBLE);
                        footHolder.loadingIndicator.setVisibility(View.GONE);
                    } else {
                        footHolder.bottomLayout.setVisibility(View.GONE);
                        footHolder.loadingIndicator.setVisibility(View.GONE);
                    }
                } else {
                    footHolder.bottomLayout.setVisibility(View.GONE);
                    footHolder.loadingIndicator.setVisibility(View.VISIBLE);
                }
            } else if (holder instanceof HeaderHolder) {
                final HeaderHolder headerHolder = (HeaderHolder) holder;
                // Tabs are added and preselected before any listener is attached, so building and
                // preselecting the initial tabs does not start a reload.
                if (!tabsInitialized) {
                    tabsInitialized = true;
                    headerHolder.sortTabs.removeAllTabs();
                    headerHolder.sortTabs.addTab(headerHolder.sortTabs.newTab().setText("    最新    "));
                    headerHolder.sortTabs.addTab(headerHolder.sortTabs.newTab().setText("    最热    "));
                    headerHolder.typeTabs.removeAllTabs();
                    for (int i = 0; i < typeNames.size(); i++) {
                        headerHolder.typeTabs.addTab(headerHolder.typeTabs.newTab().setText("    " + typeNames.get(i) + "    "));
                        // A tab is preselected only when its name equals the current type name. If
                        // the intent's typeName matches no cached navName, no tab is selected
                        // explicitly.
                        if (!TextUtils.isEmpty(typeName) && typeName.equals(typeNames.get(i))) {
                            headerHolder.typeTabs.getTabAt(i).select();
                        }
                    }
                    // A sub-tab row holding only "全部" is hidden.
                    if (subTypeNames.size() == 1) {
                        headerHolder.subTabs.setVisibility(View.GONE);
                    } else {
                        headerHolder.subTabs.setVisibility(View.VISIBLE);
                    }
                    headerHolder.subTabs.removeAllTabs();
                    for (int i = 0; i < subTypeNames.size(); i++) {
                        headerHolder.subTabs.addTab(headerHolder.subTabs.newTab().setText("    " + subTypeNames.get(i) + "    "));
                        if (!TextUtils.isEmpty(subTypeName) && subTypeName.equals(subTypeNames.get(i))) {
                            headerHolder.subTabs.getTabAt(i).select();
                        }
                    }
                    TabLayoutUtils.removeTabPadding(headerHolder.sortTabs);
                    TabLayoutUtils.removeTabPadding(headerHolder.typeTabs);
                    TabLayoutUtils.removeTabPadding(headerHolder.subTabs);
                    // A sort change resets paging, clears the list and reloads page 1 with
                    // sortType 1 or 2.
                    headerHolder.sortTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            if (tab.getPosition() == 0) {
                                sortName = "最新";
                                sortType = 1;
                                updateTitle();
                            } else {
                                sortName = "最热";
                                sortType = 2;
                                updateTitle();
                            }
                            videoList.clear();
                            adapter.notifyDataSetChanged();
                            isEnd = false;
                            isLoading = true;
                            page = 1;
                            CommonUtils.setVisible(loadingView, true);
                            loadVideos();
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        }
                    });
                    headerHolder.typeTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            // Position 0 clears the type filter; any other position reads the
                            // filtered typeInfo.data at position - 1. The chosen type's sub-types
                            // are then fetched by navId and the sub-tab row is rebuilt with "全部"
                            // first.
                            int position = tab.getPosition();
                            typeTabIndex = position;
                            subTabIndex = 0;
                            if (typeTabIndex == 0) {
                                typeName = "";
                                typeId = "";
                                navId = "";
                            } else {
                                typeId = typeInfo.data.get(typeTabIndex - 1).searchType;
                                navId = typeInfo.data.get(typeTabIndex - 1).id;
                                typeName = typeInfo.data.get(typeTabIndex - 1).navName;
                            }
                            CommonUtils.setVisible(loadingView, true);
                            // The video list is not cleared here. A reload happens only if
                            // rebuilding the sub-tab row selects a tab and so runs the sub-tab
                            // listener, which resets paging and calls loadVideos.
                            OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/vodnav/vodNavInfoDetail.do").tag(this)
                                    .params("id", navId)
                                    .execute(new StringCallback() {
                                        @Override
                                        public void onSuccess(String s, Call call, Response response) {
                                            handleResponse(s, call, response);
                                        }

                                        public void handleResponse(String s, Call call, Response response) {
                                            try {
                                                LogUtils.log(typeName + "---------vodNavInfoDetail-------" + s);
                                                navInfo = JsonUtils.fromJson(s, NavInfoDetailsBean.class);
                                                // A "200" reply with no sub-types hides the row but
                                                // still rebuilds it with only "全部".
                                                if (navInfo.code.equals("200")) {
                                                    subTabIndex = 0;
                                                    subTypeName = "全部";
                                                    subTypeId = "";
                                                    subTypeNames.clear();
                                                    subTypeNames.add("全部");
                                                    if (navInfo.data.subTypes.size() == 0) {
                                                        headerHolder.subTabs.setVisibility(View.GONE);
                                                    } else {
                                                        headerHolder.subTabs.setVisibility(View.VISIBLE);
                                                        for (int i = 0; i < navInfo.data.subTypes.size(); i++) {
                                                            subTypeNames.add(navInfo.data.subTypes.get(i).name);
                                                        }
                                                    }
                                                    headerHolder.subTabs.removeAllTabs();
                                                    for (int i = 0; i < subTypeNames.size(); i++) {
                                                        headerHolder.subTabs.addTab(headerHolder.subTabs.newTab().setText("    " + subTypeNames.get(i) + "    "));
                                                    }
                                                    TabLayoutUtils.removeTabPadding(headerHolder.subTabs);
                                                } else {
                                                    subTypeName = "全部";
                                                    subTypeId = "";
                                                    subTypeNames.clear();
                                                    subTypeNames.add("全部");
                                                    subTabIndex = 0;
                                                    headerHolder.subTabs.setVisibility(View.GONE);
                                                    headerHolder.subTabs.removeAllTabs();
                                                    for (int i = 0; i < subTypeNames.size(); i++) {
                                                        headerHolder.subTabs.addTab(headerHolder.subTabs.newTab().setText("    " + subTypeNames.get(i) + "    "));
                                                    }
                                                    TabLayoutUtils.removeTabPadding(headerHolder.subTabs);
                                                }
                                            } catch (Exception e) {
                                                subTypeName = "全部";
                                                subTypeId = "";
                                                subTypeNames.clear();
                                                subTypeNames.add("全部");
                                                subTabIndex = 0;
                                                headerHolder.subTabs.setVisibility(View.GONE);
                                                headerHolder.subTabs.removeAllTabs();
                                                for (int i = 0; i < subTypeNames.size(); i++) {
                                                    headerHolder.subTabs.addTab(headerHolder.subTabs.newTab().setText("    " + subTypeNames.get(i) + "    "));
                                                }
                                                TabLayoutUtils.removeTabPadding(headerHolder.subTabs);
                                            }
                                            CommonUtils.setVisible(loadingView, false);
                                            updateTitle();
                                        }

                                        @Override
                                        public void onError(Call call, Response response, Exception e) {
                                            super.onError(call, response, e);
                                            ToastUtils.showToast("网络异常");
                                            subTabIndex = 0;
                                            subTypeName = "全部";
                                            subTypeId = "";
                                            subTypeNames.clear();
                                            subTypeNames.add("全部");
                                            headerHolder.subTabs.setVisibility(View.GONE);
                                            headerHolder.subTabs.removeAllTabs();
                                            for (int i = 0; i < subTypeNames.size(); i++) {
                                                headerHolder.subTabs.addTab(headerHolder.subTabs.newTab().setText("    " + subTypeNames.get(i) + "    "));
                                            }
                                            TabLayoutUtils.removeTabPadding(headerHolder.subTabs);
                                            CommonUtils.setVisible(loadingView, false);
                                            updateTitle();
                                        }
                                    });
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        }
                    });
                    headerHolder.subTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            // Position 0 means no sub-type filter. Other positions read
                            // navInfo.data.subTypes at position - 1, which matches because
                            // subTypeNames was built from that same navInfo with "全部" prepended.
                            int position = tab.getPosition();
                            subTabIndex = position;
                            if (subTabIndex == 0) {
                                subTypeName = "全部";
                                subTypeId = "";
                            } else {
                                subTypeName = navInfo.data.subTypes.get(subTabIndex - 1).name;
                                subTypeId = navInfo.data.subTypes.get(subTabIndex - 1).id;
                            }
                            videoList.clear();
                            adapter.notifyDataSetChanged();
                            isEnd = false;
                            isLoading = true;
                            page = 1;
                            updateTitle();
                            CommonUtils.setVisible(loadingView, true);
                            loadVideos();
                        }

                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {
                        }
                    });
                }
            }
        }

        @Override
        public int getItemCount() {
            // The 2 counts the header and the footer, so both appear even when no videos are
            // loaded.
            return videoList.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Example with 30 videos: 0 is the header, 1 to 30 are videos and 31 is the footer.
            if (position == 0) {
                return 0;
            } else {
                if (position < videoList.size() + 1) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }

        /**
         * Holds the views of one grid cell. allLayout takes the click that records history and
         * opens the detail screen.
         */
        class VideoHolder extends RecyclerView.ViewHolder {
            private LinearLayout allLayout;
            private ImageView coverImage;
            private TextView titleText;
            private TextView durationText;

            public VideoHolder(View itemView) {
                super(itemView);
                allLayout = (LinearLayout) itemView.findViewById(R.id.ll_all);
                coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
                titleText = (TextView) itemView.findViewById(R.id.tv_title);
                durationText = (TextView) itemView.findViewById(R.id.tv_time_long);
            }
        }

        /**
         * The three tab rows, in order: sort, top-level type and sub-type.
         */
        class HeaderHolder extends RecyclerView.ViewHolder {
            private TabLayout sortTabs;
            private TabLayout typeTabs;
            private TabLayout subTabs;

            public HeaderHolder(View itemView) {
                super(itemView);
                sortTabs = (TabLayout) itemView.findViewById(R.id.tab);
                typeTabs = (TabLayout) itemView.findViewById(R.id.tab1);
                subTabs = (TabLayout) itemView.findViewById(R.id.tab2);
            }
        }

        /**
         * bottomLayout marks the end of the results; loadingIndicator shows while more pages can
         * still arrive.
         */
        class FooterHolder extends RecyclerView.ViewHolder {
            private LinearLayout bottomLayout;
            private View loadingIndicator;

            public FooterHolder(View itemView) {
                super(itemView);
                bottomLayout = (LinearLayout) itemView.findViewById(R.id.ll_bottom);
                loadingIndicator = itemView.findViewById(R.id.loading);
            }
        }
    }
}
