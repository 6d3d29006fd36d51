/*
 * Shows one video category as a scrolling three-column grid: a full-width header with a banner
 * carousel, recommended items, sub-type labels and newest/hottest tabs, then the video cells, then
 * a full-width footer that shows either a loading spinner or an end-of-list bar. The list is
 * filled page by page from a POST endpoint, and each page is appended to videoList, while
 * loadNavInfo fetches the labels and a module list whose first two modules feed the banner and the
 * recommendation strip. Every network callback writes into the fragment's shared lists and flags
 * and then asks the single adapter to rebind, so the header shows whichever replies have arrived
 * so far. Scrolling near the end, pulling to refresh and switching the sort tab all reset or
 * advance the same page, isLoading and isLastPage state before calling loadVideos. Taps open
 * detail, web or search screens, and a tap on a video also records it in a JSON history kept in
 * PrefsStore.
 */
package com.galdeza.theater.fragment.main_left;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galdeza.theater.R;
import com.galdeza.theater.activity.SearchVideoActivity;
import com.galdeza.theater.activity.VideoTypeDetailsActivity;
import com.galdeza.theater.activity.WebViewActivity;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.NavInfoDetailsBean;
import com.galdeza.theater.bean.NavModuleItemsBean;
import com.galdeza.theater.bean.NavModulesBean;
import com.galdeza.theater.bean.VideoHistoryListBean;
import com.galdeza.theater.bean.VideoTypeListInfoBean;
import com.galdeza.theater.util.CarouselHandler;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.DensityUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.TimeUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.view.refresh.RefreshLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * The fragment owns all of the screen's state, and both inner adapters read it directly, so every
 * change to a list must be followed by a notify call on the adapter.
 */
public class VideoItemFragment extends Fragment {

    private View rootView;
    /**
     * navId arrives under the "type" argument and is used as the id for nav detail and module
     * requests, searchType is sent as vodFirType when listing videos, and name is only passed on
     * to the search screen as typeName.
     */
    private String navId,searchType,name;
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    /**
     * The field starts at 0, but initView sets it to 1 before the first request, so requests count
     * pages from 1.
     */
    private int page = 0;                              //页码
    /**
     * Starting true keeps the scroll listener from asking for page 2 before the reply to page 1
     * has arrived.
     */
    private boolean isLoading = true;                  //是否正在加载中
    /**
     * Incremented by every loadVideos call; each callback captures its own value and compares it
     * with this one.
     */
    private int listRequests;
    /**
     * Set when the rows collected reach the total the server reports; the scroll listener stops
     * paging and the footer switches to its end bar when it is true.
     */
    private boolean isLastPage = false;                //是否第后一页
    private RefreshLayout refreshLayout;               //刷新控件
    /**
     * Rows shown in the grid, in server order. Adapter position p maps to videoList.get(p - 1)
     * because the header occupies position 0.
     */
    private ArrayList<VideoTypeListInfoBean.DataList> videoList = new ArrayList<>();           //视频列表
    private View noDataLayout, noNetLayout;            //无数据、无网络时显示的布局
	public int sortType = 1;                           //1：最新 2：最热
    /**
     * Stays null until the nav detail reply is parsed; label and "all" clicks serialise whatever
     * it holds into PrefsStore for the search screen.
     */
    private NavInfoDetailsBean navInfo;                //筛选条件
    /**
     * Filled from the second module returned by vodNavModules.do; the header rebuilds the
     * recommendation row from it on every bind.
     */
    private ArrayList<NavModuleItemsBean.List> moduleTwoItems = new ArrayList<>();//当前选中模块或栏目的推荐信息
    private View loadingView;
    /**
     * Filled from the first module; BannerAdapter maps its 100 virtual pages onto this list with a
     * modulo.
     */
    private ArrayList<NavModuleItemsBean.List> bannerItems = new ArrayList<>();    //当前选中模块或栏目的banner信息
    /**
     * Only the first four entries become labels in the header.
     */
    private ArrayList<NavInfoDetailsBean.List> subTypes = new ArrayList<>();//当前选中模块或栏目的标签
    /**
     * Assigned inside the HeaderHolder constructor rather than here, so it stays null until the
     * grid has created a header holder.
     */
    public ViewPager bannerPager;
    /**
     * Created on the first header bind that has banners; later binds only call
     * notifyDataSetChanged on it.
     */
    private BannerAdapter bannerAdapter;
    /**
     * The page listener and the header bind post what codes 1 to 4 to this handler, which is built
     * with a reference to this fragment.
     */
    public CarouselHandler handler=new CarouselHandler(this);

    /**
     * The argument keys written here must match the ones onCreateView reads; navId is stored under
     * "type".
     */
    public static VideoItemFragment newInstance(String navId,String searchType,String name) {
        VideoItemFragment fragment = new VideoItemFragment();
        Bundle args = new Bundle();
        args.putString("type", navId);
        args.putString("searchType",searchType);
        args.putString("name",name);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_video_item, null);
        // Arguments are read before initView because initView sends the first requests, which use
        // navId and searchType.
        if (getArguments() != null) {
            navId = getArguments().getString("type");
            LogUtils.log("type-----"+navId);
            searchType=getArguments().getString("searchType");
            name=getArguments().getString("name");
        }
        initView();
        return rootView;
    }

    /**
     * Wires the grid, the scroll paging and pull-to-refresh, then starts the first video page and
     * the header requests.
     */
    private void initView() {

        loadingView=rootView.findViewById(R.id.fl_loading);
        CommonUtils.setVisible(loadingView,true);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        // Header (type 0) and footer (type 2) span all 3 columns, while each video cell (type 1)
        // takes one, which gives three videos per row. The lookup is only called at layout time,
        // after adapter has been assigned below.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                switch (adapter.getItemViewType(i)) {
                    case 0:
                        return gridLayoutManager.getSpanCount();
                    case 1:
                        return 1;
                    case 2:
                        return gridLayoutManager.getSpanCount();
                }
                return 1;
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The cast holds because GridLayoutManager extends LinearLayoutManager. Worked
                // case: with 15 videos, itemCount is 15 + 2 = 17, so 17 < last + 3 needs the last
                // visible position to be at least 15, which is the last video cell.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int itemCount = layoutManager.getItemCount();
                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                // Loading starts once the last visible position comes within 3 items of the end.
                // isLoading stops a second request from firing on every scroll event while one
                // page is still in flight. It starts true and is cleared when the latest loadVideos
                // request succeeds or fails.
                if (!isLoading && itemCount < lastVisiblePosition + 3 && !isLastPage) {
                    // page is advanced before the request so loadVideos sends the next page
                    // number; onError steps it back if that page fails.
                    page++;
                    loadVideos();
                    isLoading = true;
                    // Rebinding lets the footer show its spinner while the next page loads.
                    adapter.notifyDataSetChanged();
                }
            }
        });
        noDataLayout = rootView.findViewById(R.id.ll_no_data);
        noNetLayout = rootView.findViewById(R.id.ll_no_net);
        ((TextView) rootView.findViewById(R.id.tv_intro)).setText("暂无数据");

        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        // Pull-to-refresh empties the list and restarts at page 1. It also reloads the header
        // data, which the sort tabs do not.
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                videoList.clear();
                adapter.notifyDataSetChanged();
                isLastPage = false;
                isLoading = true;
                page = 1;
                loadNavInfo();
                loadVideos();
            }
        });
        // The adapter is created after the listeners are attached but before the first request, so
        // any reply that calls notifyDataSetChanged finds it set.
        adapter = new VideoListAdapter();
        recyclerView.setAdapter(adapter);
        // Videos are requested before nav info; the two sets of replies may arrive in any order,
        // and each one rebinds the adapter.
        page = 1;
        loadVideos();
        loadNavInfo();
    }

    /**
     * Posts one page request with the current page and sortType. A success appends rows and
     * updates isLastPage, and either outcome clears isLoading, hides the full-screen loader and
     * ends the refresh animation.
     */
    private void loadVideos() {
        String url=ApiConfig.BASE_URL + "/20/api/mwlive/newvod/selectVodsList.do";
        // Requests are tagged with this fragment so they can be grouped under it in OkGo. Only the
        // latest request's reply counts: one that a sort change or refresh replaced is dropped.
        final int requested = ++listRequests;
        PostRequest request = OkGo.post(url).tag(this);
        request.params("vodFirType", searchType);
        request.params("vodSedType", "");
        request.params("page_index", page);
        // A fixed page size of 15 is sent with every list request.
        request.params("page_size", 15);
        request.params("sortType", sortType);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                if (requested != listRequests) {
                    return;
                }
                try {
                    Log.e("log--", "剧目子页面  ："+response.toString());
                    Log.e("log--","剧目子页面内容  ："+s);
                    LogUtils.log(navId+"---------selectVodsList-------"+s);
                    // A reply that fails to parse or lacks fields lands in the empty catch, and
                    // execution still continues to the view-state choice below.
                    VideoTypeListInfoBean bean = JsonUtils.fromJson(s, VideoTypeListInfoBean.class);
                    if (bean.code.equals("200")) {
                        // Rows are only appended, never replaced, so a new sort or refresh must
                        // clear videoList before calling this method.
                        if (bean.data.list.size() > 0)
                            videoList.addAll(bean.data.list);
                        // Worked case: total 40 with pages of 15 gives 15, then 30, then 40 rows;
                        // only after the third page does 40 >= 40 set isLastPage.
                        if (videoList.size() >= bean.data.total)
                            isLastPage = true;
                        else
                            isLastPage = false;
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
                // The screen state depends only on how many rows exist, so a failed later page
                // still keeps the content that was already loaded.
                if (videoList.size() == 0) {
                    showNoData();
                } else {
                    showContent();
                }
                CommonUtils.setVisible(loadingView,false);
                isLoading = false;
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                // A reply to a request that has been replaced leaves all state alone, including
                // isLoading, which the newer request still owns.
                if (requested != listRequests) {
                    return;
                }
                ToastUtils.showToast("网络异常");
                isLoading = false;
                // A later page that fails keeps the rows shown; the next scroll asks for it again.
                if (videoList.size() > 0) {
                    // Worked case: page 3 fails, page goes back to 2, and the next near-end scroll
                    // increments it to 3 again.
                    page--;
                    adapter.notifyDataSetChanged();
                } else {
                    // With no rows at all, the no-network layout replaces the list area.
                    showNoNet();
                }
                refreshLayout.setRefreshing(false);
                CommonUtils.setVisible(loadingView,false);

            }
        });
    }
    /**
     * Sends two independent requests for the header: the nav detail, which fills the labels, and
     * the module list, which starts the banner and recommendation requests.
     */
    private void loadNavInfo() {
        PostRequest request = OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/vodnav/vodNavInfoDetail.do").tag(this);
        request.params("id",navId);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.log(navId+"---------vodNavInfoDetail-------"+s);
                    // The parsed bean is kept in navInfo even when its code is not "200", because
                    // label clicks serialise whatever is stored there.
                    navInfo = JsonUtils.fromJson(s, NavInfoDetailsBean.class);
                    if (navInfo.code.equals("200")) {
                        subTypes.clear();
                        // clear before addAll means a refresh replaces the labels instead of
                        // adding duplicates.
                        subTypes.addAll(navInfo.data.subTypes);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
            }
        });
        String url = ApiConfig.BASE_URL + "/20/api/mwlive/vodmodule/vodNavModules.do";
        PostRequest request3 = OkGo.post(url).tag(this);
        request3.params("navId", navId);
        request3.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.log(navId+"---------vodNavModules-------"+s);
                    NavModulesBean bean = JsonUtils.fromJson(s, NavModulesBean.class);
                    if (bean.code.equals("200")) {
                        // Only module 0 (banner) and module 1 (recommendations) are used; any
                        // further modules are ignored, and a list with only one module leaves the
                        // recommendation row hidden.
                        if (bean.data.size() > 0)
                            loadBanner(bean.data.get(0).id);
                        if(bean.data.size()>1)
                        loadModule(bean.data.get(1).id);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
            }
        });
    }

    /**
     * Fetches the items of the banner module and replaces bannerItems with them; the header bind
     * then builds the carousel from the new list.
     */
    private void loadBanner(String id){
        String url = ApiConfig.BASE_URL + "/20/api/mwlive/vodmodule/vodModuleItems.do";
        PostRequest request = OkGo.post(url).tag(this);
        request.params("moduleId", id);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.log(navId+"---------vodModuleItems-------"+s);
                    NavModuleItemsBean bean = JsonUtils.fromJson(s, NavModuleItemsBean.class);
                    if (bean.code.equals("200")) {
                        // The list is replaced rather than appended, so a repeated loadNavInfo
                        // after a refresh does not duplicate banners.
                        bannerItems.clear();
                        bannerItems.addAll(bean.data);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
            }
        });
    }
    /**
     * Posts the same endpoint as loadBanner with the second module's id, and its result replaces
     * moduleTwoItems instead of bannerItems.
     */
    private void loadModule(String id){
        String url = ApiConfig.BASE_URL + "/20/api/mwlive/vodmodule/vodModuleItems.do";
        PostRequest request = OkGo.post(url).tag(this);
        request.params("moduleId", id);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.log(navId+"---------vodModuleItems-------"+s);
                    NavModuleItemsBean bean = JsonUtils.fromJson(s, NavModuleItemsBean.class);
                    if (bean.code.equals("200")) {
                        moduleTwoItems.clear();
                        moduleTwoItems.addAll(bean.data);
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
            }
        });
    }

    /**
     * Fakes a looping carousel: there are always 100 pages, and each page shows bannerItems at
     * position % size.
     */
    class BannerAdapter extends PagerAdapter {

        /**
         * Holds only the image view of the page that was instantiated most recently.
         */
        private ImageView imageView;

        @Override
        public int getCount() {
            // The count is fixed at 100 whatever the number of banners; the header starts the
            // pager at page 50 so there is room to swipe both ways.
            return 100;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup parent, final int position) {
            View view = CommonUtils.inflateView(R.layout.item_iv_video);
            imageView = (ImageView) view.findViewById(R.id.iv);
            try {
                // Worked case: with 3 banners, page 50 shows item 50 % 3 = 2 and page 7 shows item
                // 1. With an empty list the modulo divides by zero and throws ArithmeticException,
                // which the catch absorbs, so the page is added with no image and no click
                // listener.
                Glide.with(CommonUtils.getContext()).load(bannerItems.get(position % bannerItems.size()).pic).asBitmap().error(R.drawable.quesheng_1).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESULT).into(imageView);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 1 opens the details screen with link as the video id, type 2 opens
                        // a web view with link as the URL, and any other type does nothing on a
                        // tap.
                        if(bannerItems.get(position % bannerItems.size()).type==1){
                            Intent intent = new Intent(getActivity(), VideoTypeDetailsActivity.class);
                            intent.putExtra("id", bannerItems.get(position % bannerItems.size()).link);
                            startActivity(intent);
                        }
                        else if(bannerItems.get(position % bannerItems.size()).type==2){
                            Intent intent=new Intent(CommonUtils.getContext(),WebViewActivity.class);
                            intent.putExtra("url",bannerItems.get(position % bannerItems.size()).link);
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {
            }

            // The page view must be added to the parent here and removed in destroyItem;
            // isViewFromObject relies on the returned object being that view.
            parent.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Lays out one header at position 0, then one cell per entry of videoList, then one footer;
     * positions and view types are derived from videoList.size() on every call.
     */
    private class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view;
            // The view type numbers match getItemViewType and the span lookup: 0 header, 1 video,
            // 2 footer.
            switch (viewType) {
                case 0:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_type_header, parent, false);
                    return new HeaderHolder(view);
                case 1:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_video_new, parent, false);
                    return new VideoHolder(view);
                case 2:
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    return new FooterHolder(view);
            }
            return new VideoHolder(null);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof VideoHolder) {
                VideoHolder h = (VideoHolder) holder;
                // Subtracting 1 skips the header; getItemViewType only gives type 1 for positions
                // 1..size, so the index is always in range.
                final VideoTypeListInfoBean.DataList item = videoList.get(position - 1);
                try {
                    // Duration arrives as a numeric string and is truncated toward zero, so
                    // "125.9" becomes 125; any parse failure, including null, shows "00:00".
                    int duration = (int) Double.parseDouble(item.duration);
                    h.duration.setText(TimeUtils.formatDuration(duration));
                } catch (Exception e) {
                    h.duration.setText("00:00");
                }
                h.title.setText(item.video_name);
                Glide.with(CommonUtils.getContext()).load(item.vertical_cover_img).error(R.drawable.quesheng_2).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(h.cover);
                h.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // History is one JSON-encoded VideoHistoryListBean under
                        // "HISTORY_LIST_INFO". It is read, changed and written back in full each
                        // tap, before the details screen opens.
                        String historyStr = PrefsStore.getString("HISTORY_LIST_INFO");
                        if (!TextUtils.isEmpty(historyStr)) {                 //如果有历史记录，不再保存重复的
                            VideoHistoryListBean videoHistoryListBean=JsonUtils.fromJson(historyStr,VideoHistoryListBean.class);
                            boolean isHaveTheSame=false;
                            // The scan compares ids over the whole list, so a video already
                            // present is not added again, and the list is still written back
                            // unchanged.
                            for(int i=0;i<videoHistoryListBean.data.size();i++){
                                if(videoHistoryListBean.data.get(i).id.equals(item.id)){
                                    isHaveTheSame=true;
                                }
                            }
                            if(!isHaveTheSame)
                                videoHistoryListBean.data.add(item);
                            PrefsStore.putString("HISTORY_LIST_INFO", JsonUtils.toJson(videoHistoryListBean));
                        } else {
                            VideoHistoryListBean videoHistoryListBean=new VideoHistoryListBean();
                            ArrayList<VideoTypeListInfoBean.DataList> historyList=new ArrayList<>();
                            historyList.add(item);
                            videoHistoryListBean.data=historyList;
                            PrefsStore.putString("HISTORY_LIST_INFO", JsonUtils.toJson(videoHistoryListBean));
                        }
                        // The details screen receives the video id and its cover_img, while the
                        // grid cell itself shows vertical_cover_img.
                        Intent intent = new Intent(getActivity(), VideoTypeDetailsActivity.class);
                        intent.putExtra("id", item.id);
                        intent.putExtra("cover",item.cover_img);
                        startActivity(intent);
                    }
                });
            } else if (holder instanceof HeaderHolder) {
                final HeaderHolder header = (HeaderHolder) holder;
                header.newTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Both tabs repeat the refresh reset (clear rows, page 1, isLoading true,
                        // isLastPage false), but change sortType and show the full-screen loader
                        // rather than the pull indicator.
                        header.newTab.setTextColor(Color.parseColor("#F90A3A"));
                        header.hotTab.setTextColor(Color.parseColor("#282828"));
                        CommonUtils.setVisible(loadingView,true);
                        sortType = 1;
                        videoList.clear();
                        adapter.notifyDataSetChanged();
                        isLastPage = false;
                        isLoading = true;
                        page = 1;
                        loadVideos();
                    }
                });
                header.hotTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        header.newTab.setTextColor(Color.parseColor("#282828"));
                        header.hotTab.setTextColor(Color.parseColor("#F90A3A"));
                        CommonUtils.setVisible(loadingView,true);
                        sortType = 2;
                        videoList.clear();
                        adapter.notifyDataSetChanged();
                        isLastPage = false;
                        isLoading = true;
                        page = 1;
                        loadVideos();
                    }
                });

                // The banner block only appears once loadBanner has filled bannerItems; until then
                // the container stays GONE.
                if (bannerItems!=null&&bannerItems.size()>0) {
                    header.bannerContainer.setVisibility(View.VISIBLE);
                    // The adapter and the starting page 50 are set only once, so rebinding the
                    // header does not move the carousel back to its middle page.
                    if(bannerAdapter==null){
                        bannerAdapter=new BannerAdapter();
                        bannerPager.setAdapter(bannerAdapter);
                        bannerPager.setCurrentItem(50);
                    }
                    else bannerAdapter.notifyDataSetChanged();

                    // The offscreen limit equals the number of banners, so with 3 banners up to 3
                    // pages on each side stay attached.
                    bannerPager.setOffscreenPageLimit(bannerItems.size());
                    // Dots are rebuilt from scratch on every header bind, with the first dot
                    // marked as current.
                    addDots(header.dotsLayout, bannerItems.size());
                    // Paging and the timed messages are only set up when there is more than one
                    // banner; a single banner stays still.
                    if (bannerItems.size() > 1) {
                        // Each header bind replaces the listener of the bind before.
                        bannerPager.clearOnPageChangeListeners();
                        bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                            }

                            @Override
                            public void onPageSelected(int position) {
                                // Posts what=4 with the newly selected page number in arg1 to the
                                // shared handler.
                                handler.sendMessage(Message.obtain(handler,
                                        4, position, 0));
                                for (int n = 0; n < header.dotsLayout.getChildCount(); n++) {
                                    // The dot index uses the same modulo as the banner pages, so
                                    // page 50 with 3 banners marks dot 2.
                                    if (n == position % bannerItems.size()) {
                                        header.dotsLayout.getChildAt(n).setBackgroundResource(R.drawable.border_point_white_2dp);
                                    } else {
                                        header.dotsLayout.getChildAt(n).setBackgroundResource(R.drawable.border_point_trans_4dp);
                                    }

                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {
                                switch (state) {
                                    case ViewPager.SCROLL_STATE_IDLE:
                                        // Settling posts what=1 after 2000 ms, while starting a
                                        // drag posts what=2 at once.
                                        handler.sendEmptyMessageDelayed(
                                                1,
                                                2000L);
                                        break;
                                    case ViewPager.SCROLL_STATE_DRAGGING:
                                        handler.sendEmptyMessage
                                                (2);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });
                        // Removing any pending what=3 before posting a new one keeps repeated
                        // header binds from queueing several of these messages.
                        handler.removeMessages(3);
                        handler.sendEmptyMessageDelayed(3,
                                2000L);
                    }
                }
                else   header.bannerContainer.setVisibility(View.GONE);

                if (moduleTwoItems!= null && moduleTwoItems.size() > 0) {
                    header.recommendAllLayout.setVisibility(View.VISIBLE);
                    // The recommendation row is emptied and rebuilt on every bind, so its children
                    // always match moduleTwoItems.
                    header.recommendLayout.removeAllViews();
                    for (int i = 0; i < moduleTwoItems.size(); i++) {
                        View v = CommonUtils.inflateView(R.layout.item_comment_video);
                        ImageView imageView = (ImageView) v.findViewById(R.id.iv_cover);
                        TextView tvName = (TextView) v.findViewById(R.id.tv_name);
                        tvName.setText(moduleTwoItems.get(i).title);
                        Glide.with(CommonUtils.getContext()).load(moduleTwoItems.get(i).pic).centerCrop().error(R.drawable.quesheng_1).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).into(imageView);
                        final int index =i;
                        // index is captured per loop pass so each tile opens its own item's link
                        // as the details id.
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getActivity(), VideoTypeDetailsActivity.class);
                                intent.putExtra("id", moduleTwoItems.get(index).link);
                                startActivity(intent);
                            }
                        });
                        header.recommendLayout.addView(v);
                    }
                } else {
                    header.recommendAllLayout.setVisibility(View.GONE);
                }
                if (subTypes!= null && subTypes.size() > 0) {
                    header.labelLayout.setVisibility(View.VISIBLE);
                    // Labels are also rebuilt on each bind; each child gets width 0 and weight 1,
                    // so all the labels share the row equally.
                    header.labelLayout.removeAllViews();
                    for (int i = 0; i < subTypes.size(); i++) {
                        // Only indexes 0 to 3 are used, so at most four labels appear.
                        if (i > 3)
                            break;
                        View v = CommonUtils.inflateView(R.layout.item_tv_label);
                        TextView textView = (TextView) v.findViewById(R.id.tv_name);

                        // Names longer than 4 characters are cut to first char, ellipsis and last
                        // char, for example "ABCDEF" becomes "A…F"; a name of 4 or fewer shows in
                        // full.
                        if(subTypes.get(i).name.length()>4)
                        textView.setText(subTypes.get(i).name.substring(0, 1) + "…" + subTypes.get(i).name.substring(subTypes.get(i).name.length() - 1, subTypes.get(i).name.length()));
                        else textView.setText(subTypes.get(i).name);
                        final int index =i;
                        v.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent=new Intent(getActivity(),SearchVideoActivity.class);
                                // navInfo is saved to PrefsStore under "vodNavInfoDetail" just
                                // before launch, and the chosen label name goes in the intent.
                                PrefsStore.putString("vodNavInfoDetail", JsonUtils.toJson(navInfo));
                                intent.putExtra("label",subTypes.get(index).name);
                                intent.putExtra("type",searchType);
                                intent.putExtra("typeName",name);
                                startActivity(intent);
                            }
                        });
                        header.labelLayout.addView(v);
                        v.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    }
                    // With more than three sub-types, a "more" icon is appended after the labels;
                    // with exactly four sub-types that makes four labels plus the icon.
                    if (subTypes.size() > 3) {
                        View v2 = CommonUtils.inflateView(R.layout.item_iv_label);
                        ImageView imageView = (ImageView) v2.findViewById(R.id.iv);
                        // The icon opens the same search screen as a label, but with an empty
                        // label.
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent=new Intent(getActivity(),SearchVideoActivity.class);
                                PrefsStore.putString("vodNavInfoDetail", JsonUtils.toJson(navInfo));
                                intent.putExtra("label","");
                                intent.putExtra("type",searchType);
                                intent.putExtra("typeName",name);
                                startActivity(intent);
                            }
                        });
                        header.labelLayout.addView(v2);
                        v2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    }
                }
                else header.labelLayout.setVisibility(View.GONE);
                // Both "all" controls open the search screen with an empty label and the same
                // stored navInfo.
                header.allButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(getActivity(),SearchVideoActivity.class);
                        PrefsStore.putString("vodNavInfoDetail", JsonUtils.toJson(navInfo));
                        intent.putExtra("label","");
                        intent.putExtra("type",searchType);
                        intent.putExtra("typeName",name);
                        startActivity(intent);
                    }
                });
                header.allIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(getActivity(),SearchVideoActivity.class);
                        PrefsStore.putString("vodNavInfoDetail", JsonUtils.toJson(navInfo));
                        intent.putExtra("label","");
                        intent.putExtra("type",searchType);
                        intent.putExtra("typeName",name);
                        startActivity(intent);
                    }
                });

            } else if (holder instanceof FooterHolder) {

                final FooterHolder footer = (FooterHolder) holder;

                // End of list with rows shows the bottom bar; end of list with no rows hides both;
                // otherwise the spinner stays visible, including while the first page loads.
                if (isLastPage) {
                    if(videoList.size()>0) {
                        footer.bottomLayout.setVisibility(View.VISIBLE);
                        footer.loadingView.setVisibility(View.GONE);
                    }
                    else{
                        footer.bottomLayout.setVisibility(View.GONE);
                        footer.loadingView.setVisibility(View.GONE);
                    }
                } else {
                    footer.bottomLayout.setVisibility(View.GONE);
                    footer.loadingView.setVisibility(View.VISIBLE);
                }
            }

        }

        @Override
        public int getItemCount() {
            // The + 2 counts the header and footer, so an empty list still gives 2 items and the
            // header tabs remain reachable.
            return videoList.size() + 2;
        }


        @Override
        public int getItemViewType(int position) {

            // Worked case with 15 videos: position 0 is the header, positions 1 to 15 are videos,
            // and position 16 is the footer.
            if (position == 0)
                return 0;
            else if (position < videoList.size() + 1)
                return 1;
            else
                return 2;
        }


        class VideoHolder extends RecyclerView.ViewHolder {

            private LinearLayout container;
            private ImageView cover;
            private TextView title;
            private TextView duration;

            public VideoHolder(View itemView) {
                super(itemView);
                container = (LinearLayout) itemView.findViewById(R.id.ll_all);
                cover = (ImageView) itemView.findViewById(R.id.iv_cover);
                title = (TextView) itemView.findViewById(R.id.tv_title);
                duration = (TextView) itemView.findViewById(R.id.tv_time_long);
            }
        }

        class HeaderHolder extends RecyclerView.ViewHolder {
            private LinearLayout dotsLayout, recommendLayout, labelLayout, recommendAllLayout;
            private TextView newTab, hotTab;
            private View allButton,allIcon;
            private RelativeLayout bannerContainer;

            public HeaderHolder(View view) {
                super(view);
                bannerContainer = (RelativeLayout) view.findViewById(R.id.rl_vp);
                // Storing the pager in the fragment field lets the header bind and the carousel
                // handler use whichever header holder was created last.
                bannerPager = (ViewPager) view.findViewById(R.id.vp_ad);
                dotsLayout = (LinearLayout) view.findViewById(R.id.ll_point);
                labelLayout = (LinearLayout) view.findViewById(R.id.ll_label);
                recommendLayout = (LinearLayout) view.findViewById(R.id.ll_commend);
                recommendAllLayout = (LinearLayout) view.findViewById(R.id.ll_commend_all);
                newTab = (TextView) view.findViewById(R.id.tv_xin);
                hotTab = (TextView) view.findViewById(R.id.tv_re);
                allButton = view.findViewById(R.id.tv_qb);
                allIcon = view.findViewById(R.id.iv_qb);
            }
        }

        class FooterHolder extends RecyclerView.ViewHolder {

            private LinearLayout bottomLayout;
            private View loadingView;

            public FooterHolder(View itemView) {
                super(itemView);
                bottomLayout = (LinearLayout) itemView.findViewById(R.id.ll_bottom);
                loadingView = itemView.findViewById(R.id.loading);
            }
        }
    }

    /**
     * Builds count square dots 4 dp wide, each with a 4 dp left margin, and marks only the first
     * as current.
     */
    private void addDots(LinearLayout dotsLayout, int count) {
        dotsLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View dot = new View(CommonUtils.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(DensityUtils.dp2px(4), DensityUtils.dp2px(4));
            params.setMargins(DensityUtils.dp2px(4), 0, 0, 0);
            dot.setLayoutParams(params);
            if (i == 0) {
                dot.setBackgroundResource(R.drawable.border_point_white_2dp);
            } else {
                dot.setBackgroundResource(R.drawable.border_point_trans_4dp);
            }

            dotsLayout.addView(dot);
        }
    }

    /**
     * Each of the three show methods makes exactly one of the list area, the no-data layout and
     * the no-network layout visible.
     */
    private void showContent() {
        refreshLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.GONE);
    }

    /**
     * Hiding refreshLayout here also hides the pull-to-refresh control with the list.
     */
    private void showNoData() {
        refreshLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.VISIBLE);
    }

    private void showNoNet() {
        refreshLayout.setVisibility(View.GONE);
        noDataLayout.setVisibility(View.GONE);
        noNetLayout.setVisibility(View.VISIBLE);
    }

}
