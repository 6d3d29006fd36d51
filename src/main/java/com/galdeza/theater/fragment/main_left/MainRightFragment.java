/*
 * Builds a home screen list made of one header row, the paged video rows and a footer, all drawn
 * by one RecyclerView adapter from fields of this fragment. The header holds a looping banner
 * pager, a flipper of the user's appointments with live countdowns, tab buttons and a popup that
 * picks one of two row layouts. Four requests feed it: loadHomeConfig supplies two list URLs and
 * starts the first page, loadVideoList appends further pages on scroll, and loadBanners and
 * loadAppointments fill the header. Each successful load either creates the adapter or calls
 * notifyDataSetChanged, and that redraw also rebuilds the header's flipper and pager. No video
 * page loads until the config reply sets currentApiUrl, and the countdown animators live in
 * countdowns until a header rebind or onDestroy cancels them.
 */
package com.galdeza.theater.fragment.main_left;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdeza.theater.R;
import com.galdeza.theater.activity.MyAppointmentActivity;
import com.galdeza.theater.activity.SearchActivity;
import com.galdeza.theater.activity.VideoDetailsActivity;
import com.galdeza.theater.activity.WebViewActivity;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.MainInfoBean;
import com.galdeza.theater.bean.MainViewpageBean;
import com.galdeza.theater.bean.VideoListInfoBean;
import com.galdeza.theater.event.AppointRefreshEvent;
import com.galdeza.theater.event.AppointEvent;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.DensityUtils;
import com.galdeza.theater.util.FragmentHandler;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.CircularImage;
import com.galdeza.theater.view.FontSizePopupWindow;
import com.galdeza.theater.view.refresh.RefreshLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.PostRequest;
import com.umeng.analytics.MobclickAgent;
import com.zhy.magicviewpager.transformer.ScaleInTransformer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

import pl.droidsonroids.gif.GifImageView;

/**
 * Fragment for the home list; its inner adapter and holders read and write this class's fields
 * directly, so list state lives here and not in the adapter.
 */
public class MainRightFragment extends Fragment {

    /**
     * Set by the HeaderViewHolder constructor, so it stays null until a header holder exists and
     * then points at the pager of the latest header made.
     */
    public ViewPager adViewPager;
    private RefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private VideoListAdapter adapter;
    /**
     * One-based page number sent as page_index. The scroll listener raises it before a request,
     * and a failed request lowers it again when it is above 1.
     */
    private int pageIndex = 1;
    /**
     * Counts list requests; each callback compares its own number with this one and ignores itself
     * unless it is the newest.
     */
    private int listRequests;
    /**
     * True while a list page is requested, so that scrolling does not start another one; the list
     * callbacks and refresh, tab and config paths set or clear it.
     */
    private boolean loadingMore = false;
    /**
     * True once videoList holds at least the server's page.total rows; it stops paging and makes
     * the footer show the end view instead of the loading indicator.
     */
    private boolean noMoreData = false;
    /**
     * Chooses the row layout: true shows each row's smallContainer, false shows bigContainer. Only
     * the filter popup changes it.
     */
    private boolean isBigList = false;
    /**
     * Video rows in display order; row i sits at adapter position i + 1 because position 0 is the
     * header.
     */
    private ArrayList<VideoListInfoBean.DataList> videoList = new ArrayList<>();
    /**
     * Replaced by each successful banner reply; pager pages map onto it by position modulo its
     * size.
     */
    private ArrayList<MainViewpageBean.DataList> bannerList = new ArrayList<>();

    /**
     * The banner pager code posts messages with what values 1, 2, 3 and 4 to this handler.
     */
    public FragmentHandler handler = new FragmentHandler(this);

    /**
     * Appointments shown in the header flipper, with status 5 entries removed after each load;
     * countdown callbacks read it by index.
     */
    private ArrayList<VideoListInfoBean.DataList> appointList = new ArrayList<>();
    /**
     * Every countdown animator started by a header bind, kept so cancelCountdowns can stop them
     * all.
     */
    private ArrayList<ValueAnimator> countdowns = new ArrayList<>();
    /**
     * The page total from the appointments reply, shown as the count; the reply is asked for at
     * most 5 rows, so this can exceed appointList.size().
     */
    private int appointTotal = 0;
    /**
     * True while an appointments request is out; a countdown that reaches its start time reloads
     * only when this is false.
     */
    private boolean appointLoading = false;
    private View rootView;
    private View searchView;
    private View loadingView;
    /**
     * URL of the list being shown; null until the config reply arrives, and loadVideoList does
     * nothing while it is null.
     */
    private String currentApiUrl;
    /**
     * First and second API URLs from the home config; switchTab picks between them.
     */
    private String defaultApiUrl;
    private String altApiUrl;
    /**
     * Created on the first tap of the choose icon and reused after that.
     */
    private FontSizePopupWindow filterPopup;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy; a view made again before onDestroy finds
        // it registered already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);  //初始化EventBus
        }
        // The view is inflated with no parent, and initViews below finds every widget through
        // rootView, so the assignment has to come first.
        rootView = inflater.inflate(R.layout.fragment_main_left, null);
        MobclickAgent.onEvent(CommonUtils.getContext(), "videoList"); //视频列表入口
        // Sets up the widgets and starts the config, banner and appointment requests.
        initViews();
        return rootView;
    }


    /**
     * Wires the search button, the scroll paging and pull to refresh, then starts the first loads.
     * The first video page is not requested here; it waits for loadHomeConfig's reply.
     */
    private void initViews() {
        searchView = rootView.findViewById(R.id.iv_search);
        loadingView = rootView.findViewById(R.id.fl_loading);
        // The loading overlay stays up until a list callback or loadHomeConfig's list load hides
        // it.
        CommonUtils.setVisible(loadingView, true);
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "search"); //搜索入口
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        // Must stay a LinearLayoutManager: the scroll listener casts to it to find the last
        // visible position.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = (RefreshLayout) rootView.findViewById(R.id.refreshLayout);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Paging starts when the last visible position plus 3 exceeds the item count. With
                // 10 videos there are 12 items; last visible 9 gives 12, no load; last visible 10
                // gives 13, so page 2 is requested.
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int childCount = manager.getItemCount();       //item的条目数
                int lastIndex = manager.findLastVisibleItemPosition();  //加载出来的最后一个item的位置
                int totalCount = lastIndex + 3;
                // loadingMore stays true from the request until its callback, so scroll events in
                // between do not ask for the same page again. A failed page is asked for again by
                // the next scroll.
                if (!loadingMore) {
                    if (childCount < totalCount) {
                        if (!noMoreData) {
                            //如果当前加载的条目小于文章总数时才加载下一页
                            pageIndex++;
                            //加载下一页
                            loadVideoList();
                            loadingMore = true;
                            try {
                                // Rebinds the rows so the footer reflects the current noMoreData
                                // state; any exception here is ignored.
                                adapter.notifyDataSetChanged();
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            }
        });
        // Pull to refresh empties the list, goes back to page 1 of the current URL and reloads
        // appointments and banners as well.
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                videoList.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                noMoreData = false;
                // Set so scroll events during the reload do not also request a page.
                loadingMore = true;
                pageIndex = 1;
                loadVideoList();
                loadAppointments();
                loadBanners();
                // If no list callback stops the spinner within 5500 ms, this does, so the spinner
                // cannot stay up forever.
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
        // pageIndex starts at 1; loadHomeConfig resets it again before its own list load.
        pageIndex = 1;
        loadHomeConfig();
        loadBanners();
        loadAppointments();
    }

    /**
     * Requests page pageIndex of currentApiUrl with 10 rows, appends the rows and updates
     * noMoreData. With no URL yet it sends nothing and changes no flag.
     */
    private void loadVideoList() {
        //加载直播列表接口
        if (currentApiUrl != null) {
            // Only the latest request's reply counts: one that a tab switch or refresh replaced
            // is dropped.
            final int requested = ++listRequests;
            // The tag groups this request with the fragment's other requests in OkGo.
            GetRequest request = OkGo.get(currentApiUrl)
                    .tag(this)
                    .params("page_index", pageIndex)
                    .params("page_size", 10);
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    // A reply to a request replaced by a later tab switch, refresh or page is
                    // dropped here, before it can append rows or touch the flags.
                    if (requested != listRequests) {
                        return;
                    }
                    Log.e("log--", "首页 ： " + response.toString());
                    try {
                        LogUtils.log(pageIndex + "---------api-------" + s);
                        VideoListInfoBean videoListInfoBean = JsonUtils.fromJson(s, VideoListInfoBean.class);
                        // This reply's code is compared as the string "200".
                        if (videoListInfoBean.code.equals("200")) {
                            if (videoListInfoBean.data.data_list.size() > 0) {
                                videoList.addAll(videoListInfoBean.data.data_list);
                            }
                            // With page.total 25, after pages 1 to 3 videoList holds 25 rows, so
                            // noMoreData becomes true and paging stops.
                            if (videoList.size() >= videoListInfoBean.data.page.total) {
                                noMoreData = true;
                            } else {
                                noMoreData = false;
                            }
                            // Whichever load succeeds first creates the adapter and attaches it;
                            // later loads only notify it.
                            if (adapter == null) {
                                adapter = new VideoListAdapter();
                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                    }
                    CommonUtils.setVisible(loadingView, false);
                    loadingMore = false;
                    refreshLayout.setRefreshing(false);
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    if (requested != listRequests) {
                        return;
                    }
                    ToastUtils.showToast("网络异常");
                    loadingMore = false;
                    // Lowers the page number raised by the scroll listener, so the retry asks for
                    // the same page; page 1 is never lowered.
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    refreshLayout.setRefreshing(false);
                    CommonUtils.setVisible(loadingView, false);
                }
            });
        }
    }

    /**
     * Requests up to 8 banners with fixed parameters; a resultCode of "01" means success, anything
     * else shows the server's resultMsg.
     */
    private void loadBanners() {
        GetRequest request = OkGo.get(ApiConfig.BASE_URL + "/20/service/iBacManage.action")
                .tag(this)
                .params("appID", "1")
                .params("pageNo", "1")
                .params("pageSize", 8)
                .params("bizCode", "9024");
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.log("iBacManage---vp------" + s);
                    MainViewpageBean bean = JsonUtils.fromJson(s, MainViewpageBean.class);
                    if (bean.resultCode.equals("01")) {
                        // Only the reference changes here; the header bind that notify triggers
                        // builds a new pager adapter from this list.
                        bannerList = bean.params.list;
                        if (adapter == null) {
                            adapter = new VideoListAdapter();
                            recyclerView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        ToastUtils.showToast(bean.resultMsg);
                    }
                } catch (Exception e) {
                    // Any parse failure, such as a missing params object, shows a toast and keeps
                    // the previous banners.
                    ToastUtils.showToast("数据异常");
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
     * Lays out one header at position 0, videoList rows at 1 to size and a footer last. With 10
     * videos: header 0, rows 1 to 10, footer 11.
     */
    private class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Current time in milliseconds, written just before each countdown calculation.
         */
        private long nowMillis;


        @Override
        public int getItemViewType(int position) {
            // Type 0 is the header, 1 a video row, 2 the footer; with 3 videos, positions 1 to 3
            // give type 1 and position 4 gives type 2.
            if (position == 0) {
                return 0;
            } else if (position < videoList.size() + 1) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each view type inflates its own layout; the types match getItemViewType.
            switch (viewType) {
                case 0:
                    View header = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_main_header, parent, false);
                    HeaderViewHolder headerViewHolder = new HeaderViewHolder(header);
                    return headerViewHolder;
                case 1:
                    View item = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main_left, parent, false);
                    ItemViewHolder itemViewHolder = new ItemViewHolder(item);
                    return itemViewHolder;
                case 2:
                    View footer = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer, parent, false);
                    FooterViewHolder footerViewHolder = new FooterViewHolder(footer);
                    return footerViewHolder;
            }
            return new ItemViewHolder(null);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int i) {
            // Video rows read videoList at i - 1 to skip the header.
            if (viewHolder instanceof ItemViewHolder) {
                ItemViewHolder holder = (ItemViewHolder) viewHolder;
                // An exception while binding is caught and ignored, so the row keeps whatever was
                // set before it.
                try {
                    final VideoListInfoBean.DataList dataList = videoList.get(i - 1);
                    // A tap opens the detail screen with the row's id and isrecord.
                    holder.allContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CommonUtils.getContext(), VideoDetailsActivity.class);
                            intent.putExtra("id", dataList.id);
                            intent.putExtra("isrecord", dataList.isrecord);
                            startActivity(intent);
                        }
                    });
                    // isBigList true fills the small layout and hides the big one; the else branch
                    // does the reverse with the big layout's widgets.
                    if (isBigList) {
                        holder.smallContainer.setVisibility(View.VISIBLE);
                        holder.bigContainer.setVisibility(View.GONE);
                        String begin_time = CommonUtils.formatDate(dataList.begin_time, "MM月dd日  HH:mm");
                        holder.timesText.setText(begin_time);
                        holder.titlesText.setText(dataList.live_name);
                        // Status 0 shows the subscriber count; every other status shows the
                        // current viewer count.
                        if (dataList.live_status == 0) {
                            holder.showCountsText.setText(dataList.subscrib_num + "人已预约");
                        } else {
                            holder.showCountsText.setText(dataList.cur_viewers + "人已观看");
                        }
                        Glide.with(CommonUtils.getContext())
                                .load(dataList.live_cover_url)
                                .placeholder(R.drawable.quesheng_1)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.coversImage);
                        // live_permit 2 shows view_pass as a red price; any other value shows a
                        // fixed green label.
                        if (dataList.live_permit == 2) {
                            holder.priceText.setText("¥ " + dataList.view_pass);
                            holder.priceText.setTextColor(Color.parseColor("#F91D1D"));
                        } else {
                            holder.priceText.setText("免费");
                            holder.priceText.setTextColor(Color.parseColor("#7ED321"));
                        }
                        // Status 2, 1, 0 and 5 each set a background and the gif's visibility; any
                        // other status leaves what a recycled row had before.
                        if (dataList.live_status == 2) {
                            holder.statesContainer.setBackgroundResource(R.drawable.smallhf_home);
                            holder.liveLoadingGifSmall.setVisibility(View.VISIBLE);
                        } else if (dataList.live_status == 1) {
                            holder.statesContainer.setBackgroundResource(R.drawable.smallplay_home);
                            holder.liveLoadingGifSmall.setVisibility(View.VISIBLE);
                        } else if (dataList.live_status == 0) {
                            holder.statesContainer.setBackgroundResource(R.drawable.smallyy_home);
                            holder.liveLoadingGifSmall.setVisibility(View.GONE);
                        } else if (dataList.live_status == 5) {
                            // For status 5, isrecord "1" gets the end background with no gif; any
                            // other isrecord gets the same look as status 2.
                            if (dataList.isrecord.equals("1")) {
                                holder.liveLoadingGifSmall.setVisibility(View.GONE);
                                holder.statesContainer.setBackgroundResource(R.drawable.smallend_home);
                            } else {
                                holder.liveLoadingGifSmall.setVisibility(View.VISIBLE);
                                holder.statesContainer.setBackgroundResource(R.drawable.smallhf_home);
                            }

                        }
                    } else {
                        // The big layout sets a prefixed start time, the title, a bare count and,
                        // per status, a label, header image, button background and gif.
                        holder.smallContainer.setVisibility(View.GONE);
                        holder.bigContainer.setVisibility(View.VISIBLE);
                        String begin_time = CommonUtils.formatDate(dataList.begin_time, "MM月dd日  HH:mm");
                        holder.timeText.setText("开始时间：" + begin_time);
                        holder.titleText.setText(dataList.live_name);
                        if (dataList.live_status == 0) {
                            holder.showCountText.setText(dataList.subscrib_num + "");
                        } else {
                            holder.showCountText.setText(dataList.cur_viewers + "");
                        }
                        Glide.with(CommonUtils.getContext())
                                .load(dataList.live_cover_url)
                                .placeholder(R.drawable.quesheng_1)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.coverImage);
                        // The free icon view is shown only for live_permit 2, like the price in
                        // the small layout.
                        if (dataList.live_permit == 2) {
                            holder.freeIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.freeIcon.setVisibility(View.GONE);
                        }
                        if (dataList.live_status == 2) {
                            holder.showStateText.setText("精彩上演");
                            holder.headerImage.setImageResource(R.drawable.jcsy_home);
                            holder.showText.setBackgroundResource(R.drawable.guankan_blue);
                            holder.stateContainer.setBackgroundResource(R.drawable.huifang_home);
                            holder.liveLoadingGif.setVisibility(View.VISIBLE);
                        } else if (dataList.live_status == 1) {
                            holder.stateContainer.setBackgroundResource(R.drawable.play_home);
                            holder.liveLoadingGif.setVisibility(View.VISIBLE);
                            holder.showStateText.setText("云剧场");
                            holder.headerImage.setImageResource(R.drawable.zzsy_home);
                            holder.showText.setBackgroundResource(R.drawable.guankan_red);
                        } else if (dataList.live_status == 0) {
                            // 预约
                            holder.stateContainer.setBackgroundResource(R.drawable.yuyue_home);
                            holder.showStateText.setText("即将上演");
                            holder.liveLoadingGif.setVisibility(View.GONE);
                            holder.headerImage.setImageResource(R.drawable.jjsy_home);
                            holder.showText.setBackgroundResource(R.drawable.yuyue_green);
                        } else if (dataList.live_status == 5) {
                            holder.showStateText.setText("精彩上演");
                            holder.liveLoadingGif.setVisibility(View.VISIBLE);
                            holder.headerImage.setImageResource(R.drawable.jcsy_home);
                            holder.showText.setBackgroundResource(R.drawable.guankan_blue);
                            // The gif is made visible above and then hidden again here when
                            // isrecord is "1".
                            if (dataList.isrecord.equals("1")) {
                                holder.liveLoadingGif.setVisibility(View.GONE);
                                holder.stateContainer.setBackgroundResource(R.drawable.end_home);
                            } else {
                                holder.liveLoadingGif.setVisibility(View.VISIBLE);
                                holder.stateContainer.setBackgroundResource(R.drawable.huifang_home);
                            }
                        }
                        // The show state container is hidden on every big layout bind.
                        holder.showStateContainer.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
            } else if (viewHolder instanceof HeaderViewHolder) {
                // The header bind sets the click handlers, the avatar, the appointment flipper and
                // the banner pager, all of it again on every notify.
                final HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;

                // Opens the appointments screen only for a logged in user; otherwise a tap does
                // nothing.
                headerHolder.appointHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UserSession.isLoggedIn()) {
                            startActivity(new Intent(CommonUtils.getContext(), MyAppointmentActivity.class));
                        }
                    }
                });
                // Same holder as headerHolder, held in a second final variable for the listeners
                // below.
                final HeaderViewHolder header = headerHolder;
                // The right button switches to the second list URL, then hides the left and right
                // buttons and shows leftButton1 and rightButton1.
                headerHolder.rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchTab(1);
                        header.leftButton1.setVisibility(View.VISIBLE);
                        header.rightButton1.setVisibility(View.VISIBLE);
                        header.leftButton.setVisibility(View.GONE);
                        header.rightButton.setVisibility(View.GONE);
                    }
                });
                // leftButton1 switches back to the first URL and restores the first pair of
                // buttons.
                headerHolder.leftButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchTab(0);
                        header.leftButton.setVisibility(View.VISIBLE);
                        header.rightButton.setVisibility(View.VISIBLE);
                        header.leftButton1.setVisibility(View.GONE);
                        header.rightButton1.setVisibility(View.GONE);
                    }
                });
                // The popup is made on the first tap with the isBigList value at that moment;
                // later taps show the same instance below the icon.
                headerHolder.chooseIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (filterPopup == null) {
                            filterPopup = FontSizePopupWindow.create(getActivity(),
                                    (byte) (1 | 2),
                                    new FontSizePopupWindow.OnSizeSelectedListener() {
                                        @Override
                                        public void onSizeSelected(byte size) {
                                            // Size 1 sets isBigList to false and size 2 sets it to
                                            // true, each only on a change, then redraws the rows
                                            // and sets the icon to match; every pick dismisses the
                                            // popup.
                                            switch (size) {
                                                case 1:
                                                    if (isBigList) {
                                                        isBigList = false;
                                                        adapter.notifyDataSetChanged();
                                                        if (isBigList) {
                                                            header.chooseIcon.setImageResource(R.drawable.choose_tab);
                                                        } else {
                                                            header.chooseIcon.setImageResource(R.drawable.biglist_home);
                                                        }
                                                    }
                                                    break;
                                                case 2:
                                                    if (!isBigList) {
                                                        isBigList = true;
                                                        adapter.notifyDataSetChanged();
                                                        if (isBigList) {
                                                            header.chooseIcon.setImageResource(R.drawable.choose_tab);
                                                        } else {
                                                            header.chooseIcon.setImageResource(R.drawable.biglist_home);
                                                        }
                                                    }
                                                    break;
                                            }
                                            filterPopup.dismiss();
                                        }
                                    }, isBigList);
                        }
                        if (filterPopup != null) {
                            filterPopup.showAsDropDown(header.chooseIcon);
                        }

                    }
                });

                // A logged in user gets their icon URL as avatar, or the bundled default image
                // when the URL is empty; a logged out bind leaves the avatar unchanged.
                if (UserSession.isLoggedIn()) {
                    if (TextUtils.isEmpty(UserSession.getIconUrl())) {
                        Glide.with(CommonUtils.getContext())
                                .load(R.drawable.new_header)
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(headerHolder.coverImage);
                    } else {
                        Glide.with(CommonUtils.getContext())
                                .load(UserSession.getIconUrl())
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(headerHolder.coverImage);
                    }
                }
                // The countdowns of the rows of the bind before stop.
                cancelCountdowns();
                // The flipper shows only for a logged in user with at least one appointment;
                // otherwise the container is hidden.
                if (UserSession.isLoggedIn()) {
                    if (appointList.size() > 0) {
                        headerHolder.appointCountText.setText(appointTotal + "场");
                        // With one appointment the flipper does not start cycling on its own; with
                        // more it does.
                        if (appointList.size() == 1) {
                            headerHolder.marqueeFlipper.setAutoStart(false);
                        } else {
                            headerHolder.marqueeFlipper.setAutoStart(true);
                        }
                        headerHolder.appointContainer.setVisibility(View.VISIBLE);
                        // The flipper is rebuilt from scratch on every header bind, so rows do not
                        // pile up across refreshes.
                        headerHolder.marqueeFlipper.removeAllViews();
                        // One row per appointment; finalI keeps the index for the click handler
                        // and the countdown callback.
                        for (int i1 = 0; i1 < appointList.size(); i1++) {
                            View itemView = CommonUtils.inflateView(R.layout.item_main_appoint_small);
                            final int finalI = i1;
                            itemView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(CommonUtils.getContext(), VideoDetailsActivity.class);
                                    intent.putExtra("id", appointList.get(finalI).id);
                                    intent.putExtra("isrecord", appointList.get(finalI).isrecord);
                                    startActivity(intent);
                                }
                            });
                            final View ll_yuyue = itemView.findViewById(R.id.ll_yuyue);
                            final View ll_ing = itemView.findViewById(R.id.ll_ing);
                            GifImageView iv_state = (GifImageView) itemView.findViewById(R.id.iv_state);
                            GifImageView iv_states = (GifImageView) itemView.findViewById(R.id.iv_states);
                            TextView tv_state = (TextView) itemView.findViewById(R.id.tv_state);
                            final TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
                            final TextView tv_time = (TextView) itemView.findViewById(R.id.tv_time);
                            // These rows read beginTime, in milliseconds, not begin_time as the
                            // video rows do.
                            String begin_time = CommonUtils.formatDate(appointList.get(i1).beginTime, "MM月dd日  HH:mm");
                            tv_time.setText(begin_time);
                            tv_title.setText(appointList.get(i1).live_name);

                            final TextView shi = (TextView) itemView.findViewById(R.id.shi);
                            final TextView fen = (TextView) itemView.findViewById(R.id.fen);
                            final TextView miao = (TextView) itemView.findViewById(R.id.miao);
                            // Status 2 and 1 show the playing layout with one of two gifs; status
                            // 0 shows the countdown layout; other statuses keep the row layout's
                            // defaults.
                            if (appointList.get(i1).live_status == 2) {
                                ll_yuyue.setVisibility(View.GONE);
                                ll_ing.setVisibility(View.VISIBLE);
                                tv_state.setText("回放中");
                                iv_state.setVisibility(View.VISIBLE);
                                iv_states.setVisibility(View.GONE);
                                tv_state.setTextColor(Color.parseColor("#FF2694FF"));
                            } else if (appointList.get(i1).live_status == 1) {
                                ll_yuyue.setVisibility(View.GONE);
                                ll_ing.setVisibility(View.VISIBLE);
                                tv_state.setText("云剧场");
                                iv_state.setVisibility(View.GONE);
                                iv_states.setVisibility(View.VISIBLE);
                                tv_state.setTextColor(Color.parseColor("#FFFF6634"));
                            } else if (appointList.get(i1).live_status == 0) {
                                ll_yuyue.setVisibility(View.VISIBLE);
                                ll_ing.setVisibility(View.GONE);
                                // nowMillis is a field shared by every row and every animator. It is
                                // written right before each use, so no row relies on a value left
                                // by another.
                                nowMillis = System.currentTimeMillis();
                                // boundAt keeps the bind time, so the callback can tell a start
                                // that came during the countdown from one already past at bind.
                                final long boundAt = nowMillis;
                                // Draws the countdown once right away, before the animator's first
                                // frame.
                                formatCountdown(appointList.get(i1).beginTime - nowMillis, shi, fen, miao);
                                // The animated value is never read; the animator only serves as a
                                // per-frame tick, and each tick reads the clock again.
                                ValueAnimator animator = ValueAnimator.ofInt(1000 * 60, 0);
                                // 60000 * 1000 ms is 60,000,000 ms, about 16.7 hours; it repeats, so a
                                // countdown ticks until it is cancelled when the start time is
                                // reached, the header is bound again or the fragment goes.
                                animator.setDuration(60000 * 1000);
                                animator.setRepeatCount(ValueAnimator.INFINITE);
                                animator.setInterpolator(new LinearInterpolator());
                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        try {
                                            nowMillis = System.currentTimeMillis();
                                            formatCountdown(appointList.get(finalI).beginTime - nowMillis, shi, fen, miao);
                                            // The switch to the live look happens on the first
                                            // frame at or past a start that came while this row
                                            // counted down, however late that frame is; a start
                                            // already past at bind reloads nothing.
                                            if (appointList.get(finalI).beginTime - nowMillis <= 0 && appointList.get(finalI).beginTime > boundAt) {
                                                LogUtils.log("appoint_list.get(finalI1).beginTime - l----" + (appointList.get(finalI).beginTime - nowMillis));
                                                // At the start time the row switches to the playing
                                                // look on its own, and appointments reload unless a
                                                // load is already running.
                                                ll_yuyue.setVisibility(View.GONE);
                                                ll_ing.setVisibility(View.VISIBLE);
                                                tv_state.setText("云剧场");
                                                iv_state.setVisibility(View.GONE);
                                                iv_states.setVisibility(View.VISIBLE);
                                                tv_state.setTextColor(Color.parseColor("#FFFF6634"));
                                                if (!appointLoading) {
                                                    // The reload ends in notifyDataSetChanged, which
                                                    // rebinds this header and cancels every countdown,
                                                    // then builds them again from the new list.
                                                    loadAppointments();
                                                }
                                                // Stops this animator at once; it stays in
                                                // countdowns until the next cancelCountdowns.
                                                animation.cancel();
                                            }
                                        } catch (Exception e) {
                                        }
                                    }
                                });
                                animator.start();
                                // Kept so that the next header bind or onDestroy can cancel it.
                                countdowns.add(animator);

                            }
                            headerHolder.marqueeFlipper.addView(itemView);
                        }
                    } else {
                        headerHolder.appointContainer.setVisibility(View.GONE);
                    }
                } else {
                    headerHolder.appointContainer.setVisibility(View.GONE);
                }

                // The pager is set up only when banners exist; each header bind gives it a new
                // adapter.
                if (bannerList.size() > 0) {
                    BannerPagerAdapter adapter = new BannerPagerAdapter();
                    adViewPager.setAdapter(adapter);
                    // Starting at page 100 of 200 leaves room to swipe either way; with 4 banners
                    // page 100 maps to banner 100 % 4 = 0.
                    adViewPager.setCurrentItem(100);
                    // Keeps as many pages on each side alive as there are banners.
                    adViewPager.setOffscreenPageLimit(bannerList.size());

                    adViewPager.setPageTransformer(true, new ScaleInTransformer());

                    // One point per banner, rebuilt on every bind so the count follows bannerList.
                    addPointIndicators(headerHolder.pointContainer, bannerList.size());

                    // Each header bind replaces the listener of the bind before.
                    adViewPager.clearOnPageChangeListeners();
                    adViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            // Posts what 4 with the selected page in arg1.
                            handler.sendMessage(Message.obtain(handler, 4, position, 0));
                            for (int i1 = 0; i1 < header.pointContainer.getChildCount(); i1++) {
                                // The point for position % size turns red and all others plain;
                                // with 3 banners, page 101 lights point 2.
                                if (i1 == (position % bannerList.size())) {
                                    header.pointContainer.getChildAt(i1).setBackgroundResource(R.drawable.border_point_red_2dp);
                                } else {
                                    header.pointContainer.getChildAt(i1).setBackgroundResource(R.drawable.border_point_2dp);
                                }
                            }
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            // Dragging posts what 2 at once; going idle posts what 1 after 2000
                            // ms.
                            switch (state) {
                                case ViewPager.SCROLL_STATE_DRAGGING:
                                    handler.sendEmptyMessage(2);
                                    break;
                                case ViewPager.SCROLL_STATE_IDLE:
                                    handler.sendEmptyMessageDelayed(1, 2000);
                                    break;
                            }
                        }
                    });
                    // Any pending what 3 is removed first, so repeated binds leave only one
                    // scheduled at a time.
                    handler.removeMessages(3);
                    handler.sendEmptyMessageDelayed(3, 2000);
                }
            } else if (viewHolder instanceof FooterViewHolder) {
                FooterViewHolder footerHolder = (FooterViewHolder) viewHolder;
                // At the end of the list the footer shows its bottom view; otherwise it shows the
                // loading indicator.
                if (noMoreData) {
                    footerHolder.bottomContainer.setVisibility(View.VISIBLE);
                    footerHolder.loadingIndicator.setVisibility(View.GONE);
                } else {
                    footerHolder.bottomContainer.setVisibility(View.GONE);
                    footerHolder.loadingIndicator.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public int getItemCount() {
            // The header and footer add two items, so an empty list still yields 2 items.
            return videoList.size() + 2;
        }


    }

    /**
     * Holds the header widgets: the appointment block, the avatar, the two pairs of tab buttons,
     * the points and the choose icon.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView appointCountText;
        private ViewFlipper marqueeFlipper;
        private CircularImage coverImage;
        private View appointHeader;
        private LinearLayout pointContainer;
        private LinearLayout appointContainer;
        private View leftButton;
        private View rightButton;
        private View leftButton1;
        private View rightButton1;
        private ImageView chooseIcon;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            appointCountText = (TextView) itemView.findViewById(R.id.tv_appoint_count);
            marqueeFlipper = (ViewFlipper) itemView.findViewById(R.id.marquee_viewFlipper);
            coverImage = (CircularImage) itemView.findViewById(R.id.iv_cover);
            appointHeader = itemView.findViewById(R.id.rl_appoint_header);
            pointContainer = (LinearLayout) itemView.findViewById(R.id.ll_point);
            appointContainer = (LinearLayout) itemView.findViewById(R.id.ll_appoint);
            // The pager goes into the fragment field rather than the holder, so each new header
            // holder replaces the pager the fragment uses.
            adViewPager = (ViewPager) itemView.findViewById(R.id.vp_ad);
            leftButton = itemView.findViewById(R.id.rl_main_left);
            rightButton = itemView.findViewById(R.id.rl_main_right);
            leftButton1 = itemView.findViewById(R.id.rl_main_left1);
            rightButton1 = itemView.findViewById(R.id.rl_main_right1);
            chooseIcon = (ImageView) itemView.findViewById(R.id.tv_choose);
        }
    }

    /**
     * Holds the widgets of both row layouts; the fields with an extra s in their name belong to
     * the layout shown when isBigList is true.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        private GifImageView liveLoadingGif;
        private GifImageView liveLoadingGifSmall;
        private ImageView headerImage;
        private TextView priceText;
        private ImageView coverImage;
        private ImageView coversImage;
        private TextView titleText;
        private TextView titlesText;
        private TextView timeText;
        private TextView timesText;
        private TextView showCountText;
        private TextView showCountsText;
        private LinearLayout stateContainer;
        private LinearLayout statesContainer;
        private LinearLayout showStateContainer;
        private LinearLayout bigContainer;
        private LinearLayout smallContainer;
        private LinearLayout allContainer;
        private TextView showText;
        private ImageView freeIcon;
        private TextView showStateText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            liveLoadingGif = (GifImageView) itemView.findViewById(R.id.iv_loading_show);
            liveLoadingGifSmall = (GifImageView) itemView.findViewById(R.id.iv_loading_shows);
            headerImage = (ImageView) itemView.findViewById(R.id.iv_header);
            freeIcon = (ImageView) itemView.findViewById(R.id.iv_is_fufei);
            allContainer = (LinearLayout) itemView.findViewById(R.id.ll_all);
            bigContainer = (LinearLayout) itemView.findViewById(R.id.ll_big);
            smallContainer = (LinearLayout) itemView.findViewById(R.id.ll_small);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_cover);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            showCountText = (TextView) itemView.findViewById(R.id.tv_show_count);
            showStateText = (TextView) itemView.findViewById(R.id.tv_show_state);
            showText = (TextView) itemView.findViewById(R.id.tv_show);
            stateContainer = (LinearLayout) itemView.findViewById(R.id.ll_state);
            showStateContainer = (LinearLayout) itemView.findViewById(R.id.ll_show_state);
            priceText = (TextView) itemView.findViewById(R.id.tv_is_fufeis);
            coversImage = (ImageView) itemView.findViewById(R.id.iv_covers);
            titlesText = (TextView) itemView.findViewById(R.id.tv_titles);
            timesText = (TextView) itemView.findViewById(R.id.tv_times);
            showCountsText = (TextView) itemView.findViewById(R.id.tv_show_counts);
            statesContainer = (LinearLayout) itemView.findViewById(R.id.ll_states);
        }
    }

    //轮播图适配器
    class BannerPagerAdapter extends PagerAdapter {
        /**
         * Overwritten by every instantiateItem, so it holds only the image of the latest page
         * made.
         */
        private ImageView bannerImage;

        @Override
        public int getCount() {
            // A fixed count of 200 pages; every page maps back to a banner by position modulo
            // bannerList.size().
            return 200;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is the page view itself, as instantiateItem returns it.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Loads the image for position % size and wires the tap: type 0 opens the video
            // details with key as id, type 1 opens the web view with key as url, other types do
            // nothing.
            View view = CommonUtils.inflateView(R.layout.item_iv);
            bannerImage = (ImageView) view.findViewById(R.id.iv);
            // If bannerList is empty, position % 0 throws an ArithmeticException; it is caught and
            // an empty page is still added below.
            try {
                //加载轮播图片
                Glide.with(CommonUtils.getContext())
                        .load(bannerList.get(position % bannerList.size()).imageUrl)
                        .placeholder(R.drawable.quesheng_1)
                        .fitCenter()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(bannerImage);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (bannerList.get(position % bannerList.size()).type == 0) {
                            Intent intent = new Intent(CommonUtils.getContext(), VideoDetailsActivity.class);
                            intent.putExtra("id", bannerList.get(position % bannerList.size()).key);
                            startActivity(intent);
                        } else if (bannerList.get(position % bannerList.size()).type == 1) {
                            Intent intent = new Intent(CommonUtils.getContext(), WebViewActivity.class);
                            intent.putExtra("url", bannerList.get(position % bannerList.size()).key);
                            startActivity(intent);
                        }
                    }
                });
            } catch (Exception e) {

            }
            // The view is added to the container whether or not the binding above worked.
            container.addView(view);
            return view;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view returned for this position.
            container.removeView((View) object);
        }
    }

    /**
     * Holds the footer's end view and its loading indicator.
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout bottomContainer;
        private View loadingIndicator;

        public FooterViewHolder(View itemView) {
            super(itemView);
            bottomContainer = (LinearLayout) itemView.findViewById(R.id.ll_bottom);
            loadingIndicator = itemView.findViewById(R.id.loading);
        }
    }

    /**
     * Clears the container and adds count dots, each 11 by 4 dp with a 4 dp left margin; the first
     * starts red to match the first banner.
     */
    private void addPointIndicators(LinearLayout container, int count) {
        container.removeAllViews();
        for (int i = 0; i < count; i++) {
            View view = new View(CommonUtils.getContext());
            LinearLayout.LayoutParams pointParams = new LinearLayout.LayoutParams(DensityUtils.dp2px(11), DensityUtils.dp2px(4));
            pointParams.setMargins(DensityUtils.dp2px(4), 0, 0, 0);
            view.setLayoutParams(pointParams);
            if (i == 0) {
                view.setBackgroundResource(R.drawable.border_point_red_2dp);
            } else {
                view.setBackgroundResource(R.drawable.border_point_2dp);
            }
            container.addView(view);
        }
    }

    /**
     * Logged in users get page 1 with up to 5 appointments by POST; a logged out user gets an
     * empty list and a redraw, which hides the flipper.
     */
    private void loadAppointments() {
        if (UserSession.isLoggedIn()) {
            // Set before the request and cleared in both callbacks; the countdown callbacks read
            // it to skip a second load.
            appointLoading = true;
            PostRequest request = OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/live/get_live_make.do")
                    .tag(this)
                    .params("user_id", UserSession.getUserId())
                    .params("page_index", 1)
                    .params("page_size", 5);
            request.execute(new StringCallback() {
                @Override
                public void onSuccess(String s, Call call, Response response) {
                    LogUtils.log("getAppointData---" + s);
                    try {
                        VideoListInfoBean videoListInfoBean = JsonUtils.fromJson(s, VideoListInfoBean.class);
                        if (videoListInfoBean.code.equals("200")) {
                            // An empty response empties appointList too, which hides the marquee.
                            if (videoListInfoBean.data.data_list != null) {
                                // A null data_list keeps the previous appointments in place.
                                appointList = videoListInfoBean.data.data_list;
                            }

                            // Removes status 5 entries in place; the i-- rechecks the index that
                            // the next entry moved into. For statuses 0, 5, 5, 1, removing at 1
                            // moves the second 5 to 1, which is checked again.
                            for (int i = 0; i < appointList.size(); i++) {
                                if (appointList.get(i).live_status == 5) {
                                    appointList.remove(i);
                                    i--;
                                }
                            }

                            // The total counts the server's rows, including status 5 rows removed
                            // above.
                            appointTotal = videoListInfoBean.data.page.total;
                            if (adapter == null) {
                                adapter = new VideoListAdapter();
                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                    }
                    // Cleared after success or a parse failure alike.
                    appointLoading = false;
                }

                @Override
                public void onError(Call call, Response response, Exception e) {
                    super.onError(call, response, e);
                    appointLoading = false;
                }
            });
        } else {
            appointList.clear();
            if (adapter == null) {
                adapter = new VideoListAdapter();
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called from the header tabs: 0 selects the first config URL, any other value the second. It
     * empties the list, shows the overlay and loads page 1.
     */
    public void switchTab(int position) {
        CommonUtils.setVisible(loadingView, true);
        if (position == 0) {
            currentApiUrl = defaultApiUrl;
        } else {
            currentApiUrl = altApiUrl;
        }
        videoList.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        noMoreData = false;
        // Set so scrolling does not request pages while the new page 1 is out; an older list
        // request's reply is dropped by the request counter.
        loadingMore = true;
        pageIndex = 1;
        //加载直播列表接口
        loadVideoList();
    }

    /**
     * Fetches the home config; only a code of 200 with at least two entries sets the URLs, and
     * then page 1 of the first URL loads. Any other reply loads no list.
     */
    private void loadHomeConfig() {
        GetRequest request = OkGo.get(ApiConfig.BASE_URL + "/config/home").tag(this);
        request.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.log("home---" + s);
                    MainInfoBean mainInfoBean = JsonUtils.fromJson(s, MainInfoBean.class);
                    // Here the code is compared as a number, unlike the list and appointment
                    // replies.
                    if (mainInfoBean.code == 200) {
                        if (mainInfoBean.data.size() >= 2) {
                            // Entry 0 is the default list and entry 1 the alternative; entries
                            // after the second are not used.
                            defaultApiUrl = mainInfoBean.data.get(0).api;
                            altApiUrl = mainInfoBean.data.get(1).api;
                            currentApiUrl = defaultApiUrl;
                            videoList.clear();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            noMoreData = false;
                            loadingMore = true;
                            pageIndex = 1;

                            //加载直播列表接口
                            loadVideoList();
                        }
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                ToastUtils.showToast("网络异常");
            }
        });
    }


    /**
     * Splits a millisecond span into days, hours, minutes and seconds, builds a zero padded
     * "DD:HH:MM:SS:" string, then shows total hours, minutes and seconds. For 90061000 ms: 90061
     * s, 1501 min, 25 h, 1 day, so "01:01:01:01:", and shi gets 1*24+1 = 25, fen "01", miao "01".
     */
    public String formatCountdown(long times, TextView shi, TextView fen, TextView miao) {
        long second = times / 1000;
        long minute = second / 60;
        long hour = minute / 60;
        long day = hour / 24;
        String time = "";
        // Math.abs is used throughout, so a span past the start shows its size; -5000 ms shows 0
        // hours, 00 minutes and 05 seconds.
        if (Math.abs(day) > 0) {
            time = time + (Math.abs(day) < 10 ? "0" + Math.abs(day) + ":" : Math.abs(day) + ":");
        } else {
            time = time + "00:";
        }
        time = time + (Math.abs(hour % 24) < 10 ? "0" + Math.abs(hour % 24) + ":" : Math.abs(hour % 24) + ":");
        time = time + (Math.abs(minute % 60) < 10 ? "0" + Math.abs(minute % 60) + ":" : Math.abs(minute % 60) + ":");
        time = time + (Math.abs(second % 60) < 10 ? "0" + Math.abs(second % 60) + ":" : Math.abs(second % 60) + ":");
        // Splitting on ":" drops the trailing empty piece, leaving four parts: days, hours,
        // minutes and seconds.
        String[] split = time.split(":");
        shi.setText(Integer.parseInt(split[0]) * 24 + Integer.parseInt(split[1]) + "");
        fen.setText(split[2]);
        miao.setText(split[3]);
        // Returns the string with its trailing colon; the callers in this fragment ignore it.
        return time;
    }

    /**
     * Unregisters the event subscriber and stops every countdown so no animator keeps running for
     * a dead view.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);  //注销EventBus
        cancelCountdowns();
    }

    /**
     * Cancels each stored animator and then empties the list, so the next header bind starts with
     * none.
     */
    private void cancelCountdowns() {
        for (ValueAnimator countdown : countdowns) {
            countdown.cancel();
        }
        countdowns.clear();
    }

    /**
     * Registered with no threadMode, so EventBus calls it on the thread that posted the event; it
     * reloads the appointments.
     */
    @Subscribe
    public void onEventMainThread(AppointEvent model) {
        loadAppointments();
    }

    /**
     * A refresh event reloads the appointments the same way as AppointEvent.
     */
    @Subscribe
    public void onEventMainThread(AppointRefreshEvent model) {
        loadAppointments();
    }


}
