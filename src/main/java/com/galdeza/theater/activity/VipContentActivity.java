/*
 * Shows the member's profile header and a paged list of watch records from the server. More pages
 * load as the list nears its end, and pull-to-refresh reloads from page one. onCreate fills the
 * header from UserSession, wires the list, then asks for page 1. loadRecords sends each page
 * request, and its callback appends to the shared records list, which RecordAdapter reads
 * directly. The scroll listener, the refresh listener and the callbacks share pageIndex, loading
 * and allLoaded, which decide when another page is requested and which replies are kept.
 */
package com.galdeza.theater.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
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
import com.galdeza.theater.bean.UserVipContent;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.CircularImage;
import com.galdeza.theater.view.refresh.RefreshLayout;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

public class VipContentActivity extends AppCompatActivity {
    private RefreshLayout refreshLayout;
    private RecordAdapter adapter;
    private RecyclerView recyclerView;
    LinearLayout vipPayLayout;

    TextView validTimeText;
    TextView watchCountText;
    private CircularImage coverImage;
    private TextView nameText;
    private ImageView backButton;
    private View loadingView;
    /**
     * Backing list for RecordAdapter; each successful current reply appends to it, and only
     * pull-to-refresh empties it.
     */
    private ArrayList<UserVipContent.DataList> records = new ArrayList<>();
    /**
     * One-based number of the most recently requested page; each callback compares its captured
     * page against this to drop replies that are no longer current.
     */
    private int pageIndex = 1;
    /**
     * True while a page request is pending; the scroll listener asks for no further page while it
     * is set.
     */
    private boolean loading = false;
    /**
     * Set once records holds at least the server's reported total, which stops scroll loading
     * until a refresh clears it.
     */
    private boolean allLoaded = false;
    private boolean isLoaded = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cont_vip);
        // initHeader has to run before setBackListener, because initHeader assigns backButton and
        // setBackListener dereferences it.
        initHeader();
        initViews();
        setBackListener();
    }

    private void initViews() {
        loadingView = findViewById(R.id.fl_loading);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        Log.e("log--", "会员观看记录 ："+"==1== ");
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                Log.e("log--", "会员观看记录 ："+"==2=== ");

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                // load the next page when the list is scrolled near its end
                if (!loading && totalItemCount < (lastVisibleItem + 3) && !allLoaded) {
                    Log.e("log--", "会员观看记录 ："+"==== ");

                    // The page number is advanced before loadRecords, so the request and the page
                    // captured in its callback both use the new value.
                    pageIndex++;
                    loadRecords();
                    loading = true;
                    adapter.notifyDataSetChanged();
                }
                Log.e("log--", "会员观看记录 ："+"====totalItemCount= " + totalItemCount + ",lastVisibleItem=" + lastVisibleItem+",isAll="+allLoaded+",loading="+loading);
            }
        });
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Emptying the rows and resetting the counters makes the next reply rebuild the
                // list from page 1; setting loading keeps the scroll listener from adding a page
                // in between.
                records.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                allLoaded = false;
                loading = true;
                pageIndex = 1;
                loadRecords();
                // stop the refresh indicator if it is still showing after the timeout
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
        // The first page is requested as soon as the list is wired, and its successful reply
        // creates the adapter.
        pageIndex = 1;
        loadRecords();
    }

    private void loadRecords() {
        Log.e("log--", "会员观看记录 ："+"去请求网络数据 ");
        // Tagging with this activity groups the request under it in OkGo; the callback reads
        // pageIndex, records and the views from the activity. A reply for a page that a refresh
        // has since replaced is dropped.
        final int page = pageIndex;
        OkGo.<String>get(ApiConfig.BASE_URL + "/20/api/mwlive/member/selectMemberConsumeRecordByPage.do").tag(this)
                .params("userId", UserSession.getUserId())
                .params("page_index", pageIndex)
                .params("page_size", 10)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        Log.e("log--", "会员观看记录 ： "+s);
                        if (page != pageIndex) {
                            return;
                        }

                        try {
                            LogUtils.log(pageIndex + "---------api-------" + s);
                            UserVipContent bean = JsonUtils.fromJson(s, UserVipContent.class);
                            // Only a code of "200" adds rows; any other code, or a parse exception
                            // caught below, leaves records unchanged but still clears the loading
                            // state after the try block.
                            if (bean.code.equals("200")) {
                                if(bean.data.data_list.size()>0){
                                    records.addAll(bean.data.data_list);
                                }
                                // Example: total 25 with pages of 10; after page 3, records holds
                                // 25, so allLoaded becomes true and scrolling stops requesting.
                                if (records.size() >= bean.data.page.total) {
                                    allLoaded = true;
                                } else {
                                    allLoaded = false;
                                }
                                // The adapter is created lazily on the first successful reply, so
                                // before that the RecyclerView has no adapter set.
                                if (adapter == null) {
                                    adapter = new RecordAdapter();
                                    recyclerView.setAdapter(adapter);
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                                int count = records.size();
                            }
                        } catch (Exception ignored) {
                        }
                        // These resets run for every reply that passes the page check, whether or
                        // not it parsed, so the spinner hides and scrolling can request again.
                        CommonUtils.setVisible(loadingView, false);
                        loading = false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        if (page != pageIndex) {
                            return;
                        }
                        ToastUtils.showToast("网络异常");
                        Log.e("log--", "会员观看记录 ：网络异常 ");
                        // A page that fails is asked for again by the next scroll or pull.
                        loading = false;
                        // Example: if page 3 fails, pageIndex goes back to 2, so the next scroll
                        // trigger increments it to 3 and requests that page again; page 1 is never
                        // decremented to 0.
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

    private void setBackListener() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Fills the header from UserSession. When logged in, the VIP end time and watch count appear
     * only if non-empty, the name falls back to the mobile number when the title is empty, and the
     * avatar falls back to a bundled drawable when no icon URL is stored. Otherwise it shows a
     * prompt in the plain typeface with that same drawable.
     */
    private void initHeader() {
        coverImage = (CircularImage) findViewById(R.id.civ_cover);
        nameText = (TextView) findViewById(R.id.tv_name);
        backButton = (ImageView) findViewById(R.id.iv_return);
        vipPayLayout = (LinearLayout) findViewById(R.id.vip_pay_layout);
        validTimeText = (TextView) findViewById(R.id.tv_time);
        watchCountText = (TextView) findViewById(R.id.tv_num_time);
        if (UserSession.isLoggedIn()) {
            nameText.setTypeface(Typeface.DEFAULT_BOLD);
            if (TextUtils.isEmpty(UserSession.getVipEndTime())) {
                validTimeText.setText("");
            } else {
                validTimeText.setText("有效期至：" + UserSession.getVipEndTime());
            }
            if (TextUtils.isEmpty(UserSession.getVipCount())) {
                watchCountText.setText("");
            } else {
                watchCountText.setText("有效观看次数：" + UserSession.getVipCount() + "次");
            }
            if (TextUtils.isEmpty(UserSession.getUserTitle())) {
                nameText.setText(UserSession.getMobile());
            } else {
                nameText.setText(UserSession.getUserTitle());
            }

            if (TextUtils.isEmpty(UserSession.getIconUrl())) {
                Glide.with(CommonUtils.getContext()).load(R.drawable.new_header).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImage);
            } else {
                Glide.with(CommonUtils.getContext()).load(UserSession.getIconUrl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImage);
            }
        } else {
            nameText.setText("请登录");
            nameText.setTypeface(Typeface.DEFAULT);
            Glide.with(CommonUtils.getContext()).load(R.drawable.new_header).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImage);
        }
    }

    /**
     * Binds one row per entry in the activity's records list, reading it at bind time, so changes
     * to records appear only after a notify call.
     */
    private class RecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        @NonNull
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vip_content, parent, false);
            RecordViewHolder holder = new RecordViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            RecordViewHolder holder = (RecordViewHolder) viewHolder;
            try {
                final UserVipContent.DataList record = records.get(position);
                // Tapping a row opens VideoDetailsActivity with the record's liveId under the "id"
                // extra.
                holder.llAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CommonUtils.getContext(),VideoDetailsActivity.class);
                        intent.putExtra("id",record.liveId);
                        startActivity(intent);
                    }
                });
                // createTime is unboxed to a long and formatted with a month, day, hour and minute
                // pattern.
                String t2 = CommonUtils.formatDate(record.createTime.longValue(), "MM月dd日  HH:mm");

                holder.timeText.setText("开始时间：" + t2);
                holder.titleText.setText(record.liveName);
                // Glide falls back to the quesheng_1 drawable when the cover URL fails to load.
                Glide.with(CommonUtils.getContext()).load(record.liveCoverUrl).error(R.drawable.quesheng_1).diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.coverImage);
            } catch (Exception e) {
            }
        }

        @Override
        public int getItemCount() {
            return records.size();
        }
    }

    /**
     * Holds the four row views, looked up once per inflated item_vip_content layout, so binding
     * does no view lookups.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout llAll;
        private TextView titleText;
        private TextView timeText;
        private ImageView coverImage;

        public RecordViewHolder(View itemView) {
            super(itemView);
            llAll = (LinearLayout) itemView.findViewById(R.id.ll_all);
            titleText = (TextView) itemView.findViewById(R.id.tv_title);
            timeText = (TextView) itemView.findViewById(R.id.tv_time);
            coverImage = (ImageView) itemView.findViewById(R.id.iv_covers);
        }
    }
}
