/*
 * Shows the signed-in user's saved videos as a paged list, fetched ten rows per request from the
 * favorites list endpoint and appended to dataList, which the inner adapter draws with one extra
 * footer row while a load is pending. Loading starts from page 1 on onResume and on
 * pull-to-refresh, and scrolling near the end asks for the next page. The page, loadingMore and
 * noMoreData fields together stop a new scroll request while one is pending and end paging once a
 * page comes back empty. An edit mode adds per-row check marks, a select-all toggle and a bottom
 * bar whose confirm removes the chosen rows locally and asks the server to delete each one,
 * reloading the list if a delete fails.
 */
package com.galdeza.theater.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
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
import com.galdeza.theater.bean.CollectStateInfoBean;
import com.galdeza.theater.bean.VideoCollectInfoBean;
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

import okhttp3.Call;
import okhttp3.Response;

/**
 * 我的历史收藏（视频）
 */

public class MyCollectActivity extends BaseActivity {
    /**
     * Next page to request, 1-based; raised before a scroll-triggered load, reset to 1 on refresh
     * or resume, and lowered again when a later page fails.
     */
    private int page=1;
    /**
     * loadingMore is true from the start of a request until its reply or error arrives; it both
     * blocks scroll paging and adds the footer row. noMoreData turns true only when a page comes
     * back with no rows.
     */
    private boolean loadingMore=false, noMoreData=false;//是否加载更多，没有更多数据
    private RecyclerView recyclerView;
    private RefreshLayout refreshLayout;
    private View emptyView, noNetView, loadingView, bottomLayout;
    private TextView deleteText, chooseText;
    private ImageView chooseIcon;
    private CollectAdapter adapter;
    /**
     * Rows in server order across all pages loaded so far; each row's isChoose flag holds its
     * selection in edit mode.
     */
    private ArrayList<VideoCollectInfoBean.DataList> dataList=new ArrayList<>();
    /**
     * While true, row taps toggle selection instead of opening the video, and the adapter shows
     * each row's check icon.
     */
    private boolean editMode=false;//是否处于编辑模式
    /**
     * Nothing is prepared here; the list is loaded from onResume.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_collect;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        MobclickAgent.onEvent(CommonUtils.getContext(), "collect_list");//统计  收藏列表

        loadingView= findViewById(R.id.fl_loading);
        // The loading overlay stays up until the first reply or error hides it.
        CommonUtils.setVisible(loadingView, true);

        deleteText=(TextView)findViewById(R.id.tv_delete);
        chooseText=(TextView)findViewById(R.id.tv_delete_choose);
        bottomLayout=findViewById(R.id.ll_bottom);
        emptyView=findViewById(R.id.ll_no_data);
        noNetView=findViewById(R.id.ll_no_net);
        TextView introText=(TextView)findViewById(R.id.tv_intro);
        introText.setText("暂无收藏记录");
        refreshLayout=(RefreshLayout)findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new RefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh resets to the same state as onResume: rows cleared, paging
                // reopened, page 1, with loadingMore set so a scroll cannot start a second request
                // meanwhile.
                dataList.clear();
                if(adapter!=null){
                    adapter.notifyDataSetChanged();
                }
                noMoreData=false;
                loadingMore=true;
                page=1;
                loadCollectList();
                // Fallback: if no reply has stopped the spinner after 5.5 seconds, it is stopped
                // here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(refreshLayout.isRefreshing()){
                            refreshLayout.setRefreshing(false);
                        }
                    }
                },5500);
            }
        });
        recyclerView=(RecyclerView)findViewById(R.id.rv);
        LinearLayoutManager llm=new LinearLayoutManager(this);
        // A linear layout, which the scroll handler below relies on when it casts the layout
        // manager.
        recyclerView.setLayoutManager(llm);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                //获取最后一个可见view的位置
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                //获取总数
                int totalItemCount = linearLayoutManager.getItemCount();
                if (!loadingMore) {
                    // Fires when the last visible row is within two of the end: with 10 rows, last
                    // visible index 8 gives 10 < 11 and loads the next page, while index 7 gives
                    // 10 < 10 and does not.
                    if (totalItemCount < (lastVisibleItem + 3) && (!noMoreData)) {
                        // page is raised before the call because loadCollectList sends and
                        // remembers the current value.
                        page++;
                        loadCollectList();
                        // Setting loadingMore makes getItemCount report one extra slot, and the
                        // notify below shows it as the footer.
                        loadingMore = true;
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same text view toggles edit mode; leaving it keeps the isChoose flags, which
                // are cleared on the next entry.
                if(editMode){
                    bottomLayout.setVisibility(View.GONE);
                    deleteText.setText("编辑");
                    editMode=false;
                    adapter.notifyDataSetChanged();
                }else{
                    bottomLayout.setVisibility(View.VISIBLE);
                    deleteText.setText("取消");
                    editMode=true;
                    // Entering always starts with nothing chosen, and updateSelectState resets the
                    // icon and the count to 0.
                    for(int i=0;i<dataList.size();i++){
                        dataList.get(i).isChoose=false;
                    }
                    adapter.notifyDataSetChanged();
                    updateSelectState();
                }
            }
        });
        //取消收藏
        chooseText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirmation is only asked for when at least one row is chosen.
                boolean needCancel=false;
                for(int i=0;i<dataList.size();i++){
                    if(dataList.get(i).isChoose){
                        needCancel=true;
                    }
                }
                if(needCancel){
                    new DialogBuilder(MyCollectActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true).addSheetItem("确认取消收藏?", DialogBuilder.DialogColor.Blue, new DialogBuilder.ActionSheetListener() {
                        @Override
                        public void onItemClick(int which) {
                            // Each chosen row is removed locally at once, without waiting for the
                            // server; i-- keeps the loop on the row that slid into the removed
                            // slot, so two adjacent chosen rows are both taken.
                            for(int i=0;i<dataList.size();i++){
                                if(dataList.get(i).isChoose){
                                    deleteFavorite(dataList.get(i).id);
                                    dataList.remove(i);
                                    i--;
                                }
                            }
                            adapter.notifyDataSetChanged();
                            bottomLayout.setVisibility(View.GONE);
                            deleteText.setText("编辑");
                            editMode=false;
                            ToastUtils.showToast("删除成功");
                            // The view follows what is left: removing every row switches to the
                            // empty view.
                            if (dataList.size() > 0) {
                                showContent();
                            } else {
                                showEmpty();
                            }
                        }
                    }).show();
                }else{
                    ToastUtils.showToast("请至少选择一项取消收藏");
                }
            }
        });
        //全选
        chooseIcon=(ImageView)findViewById(R.id.iv_choose);
        chooseIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With none selected, or with a mixed selection, every item becomes
                // selected; only when all are already selected does the tap clear them.
                boolean anyChosen=false, anyUnchosen=false;
                // The tally of the current flags picks one of the three branches below; on an
                // empty list the first branch runs and shows a count of 0.
                for(int i=0;i<dataList.size();i++){
                    if(dataList.get(i).isChoose){
                        anyChosen=true;
                    }else{
                        anyUnchosen=true;
                    }
                }
                if(!anyChosen){
                    for(int i=0;i<dataList.size();i++){
                        dataList.get(i).isChoose=true;
                    }
                    adapter.notifyDataSetChanged();
                    chooseIcon.setImageResource(R.drawable.choose_his);
                    chooseText.setText("取消收藏("+dataList.size()+")");
                }else if(!anyUnchosen){
                    for(int i=0;i<dataList.size();i++){
                        dataList.get(i).isChoose=false;
                    }
                    adapter.notifyDataSetChanged();
                    chooseIcon.setImageResource(R.drawable.no_choose_his);
                    chooseText.setText("取消收藏(0)");
                }else{
                    for(int i=0;i<dataList.size();i++){
                        dataList.get(i).isChoose=true;
                    }
                    adapter.notifyDataSetChanged();
                    chooseText.setText("取消收藏("+dataList.size()+")");
                    chooseIcon.setImageResource(R.drawable.choose_his);
                }

            }
        });
    }

    /**
        加载收藏列表
     */
    private void loadCollectList(){
        // A reply for a page that a reload has since replaced is dropped.
        final int requested=page;
        // Sends the current page with ten rows per page; tag(this) attaches the request to this
        // activity.
        OkGo.post(ApiConfig.BASE_URL+"/favorites/list")
                .tag(this)
                .params("uid", UserSession.getUserId())
                .params("page",page)
                .params("rows", 10)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if(requested!=page){
                            return;
                        }
                        try{
                            LogUtils.log(page+"---------get_live_make-------"+s);
                            // Parse or other failures in this block are swallowed; the view state
                            // below is still set from whatever rows are held.
                            VideoCollectInfoBean bean=JsonUtils.fromJson(s,VideoCollectInfoBean.class);
                            if (bean.code==200){
                                if(bean.data!=null&&bean.data.size()>0){
                                    dataList.addAll(bean.data);
                                }
                                // The end of the list is only known from an empty page: a last
                                // page of 4 rows leaves noMoreData false, so one more request is
                                // made, and its empty reply sets it.
                                if(bean.data!=null&&bean.data.size()!=0){
                                    noMoreData=false;
                                }else{
                                    noMoreData=true;
                                }
                                // The adapter is created on the first successful reply, which is
                                // why the refresh and resume paths check it for null before
                                // notifying.
                                if(adapter==null){
                                    adapter=new CollectAdapter();
                                    recyclerView.setAdapter(adapter);
                                }else{
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        }catch (Exception e){}
                        // A reply with a non-200 code leaves the rows as they were and also lands
                        // here.
                        if(dataList.size()==0){
                            showEmpty();
                        }else{
                            showContent();
                        }
                        CommonUtils.setVisible(loadingView, false);
                        // Clearing loadingMore here removes the footer row and re-enables paging
                        // by scroll; an error clears it too.
                        loadingMore=false;
                        refreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        if(requested!=page){
                            return;
                        }
                        ToastUtils.showToast("网络异常");
                        loadingMore=false;
                        // A later page that fails keeps the rows held; the next scroll asks for
                        // that page again.
                        if(dataList.size()>0){
                            page--;
                            adapter.notifyDataSetChanged();
                        }else{
                            // With no rows held there is nothing to keep, so the no-network view
                            // replaces the list.
                            showNoNet();
                        }
                        refreshLayout.setRefreshing(false);
                        CommonUtils.setVisible(loadingView, false);
                    }
                });
    }

    /**
     * 内容展示
     */
    private void showContent(){
        // The edit button is only shown when there are rows to edit.
        deleteText.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
    }
    /**
     * 内容为空展示
     */
    private void showEmpty(){
        deleteText.setVisibility(View.GONE);
        // Hiding refreshLayout also hides the list inside it, so pull-to-refresh cannot be used
        // while the empty view is up.
        refreshLayout.setVisibility(View.GONE);
        noNetView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    /**
     * 加载失败展示
     */
    private void showNoNet(){
        deleteText.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        noNetView.setVisibility(View.VISIBLE);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Each resume, including returning from a video opened from this list, discards the held
        // rows and any selection and reloads from page 1.
        CommonUtils.setVisible(loadingView, true);
        dataList.clear();
        if(adapter!=null){
            adapter.notifyDataSetChanged();
        }
        noMoreData=false;
        // Set before the call so the footer shows and scroll paging waits for the reply.
        loadingMore=true;
        page=1;
        loadCollectList();
    }
    /**
     * 更新选择状态
     */
    private void updateSelectState(){
        // Unlike the select-all handler, a mixed selection shows the unselected icon; the checked
        // icon appears only when every row is chosen. With 3 rows and 2 chosen the icon stays
        // unselected and the button reads 取消收藏(2).
        boolean anyChosen=false, anyUnchosen=false;
        int n=0;
        for(int i=0;i<dataList.size();i++){
            if(dataList.get(i).isChoose){
                anyChosen=true;
                n++;
            }else{
                anyUnchosen=true;
            }
        }
        if(!anyChosen){
            chooseIcon.setImageResource(R.drawable.no_choose_his);
        }else if(!anyUnchosen){
            chooseIcon.setImageResource(R.drawable.choose_his);
        }else{
            chooseIcon.setImageResource(R.drawable.no_choose_his);
        }
        chooseText.setText("取消收藏("+n+")");
    }
    //adapter
    private class CollectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        /**
         * View type 1 inflates a row and 2 the footer, matching the values getItemViewType
         * returns.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder=null;
            switch (viewType){
                case 1:
                    View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history,parent,false);
                    viewHolder=new ItemViewHolder(view);
                    break;
                case 2:
                    View view1=LayoutInflater.from(parent.getContext()).inflate(R.layout.footer,parent,false);
                    viewHolder=new FooterViewHolder(view1);
                    break;
                default:
                    viewHolder=new ItemViewHolder(null);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Only row holders are bound; the footer carries no data.
            if(holder instanceof ItemViewHolder){
                final ItemViewHolder item=(ItemViewHolder)holder;
                item.title.setText(dataList.get(position).vodName);
                // The cover is center-cropped, and Glide keeps both the source and the resized
                // image in its disk cache.
                Glide.with(CommonUtils.getContext()).load(dataList.get(position).vodCoverUrl).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(item.coverImage);
                String createTime = CommonUtils.formatDate(dataList.get(position).createTime, "MM月dd日  HH:mm");
                item.time.setText(createTime);
                item.showCount.setVisibility(View.GONE);
                try{
                    // duration arrives as a decimal string and is truncated before formatting, so
                    // "125.7" becomes 125; a null or non-numeric value throws and falls back to
                    // 00:00.
                    item.timeLong.setText(TimeUtils.formatDuration((int)Double.parseDouble(dataList.get(position).duration)));
                }catch (Exception e){
                    item.timeLong.setText("00:00");
                }
                // The listener keeps the position from this bind; list changes in this class are
                // followed by notifyDataSetChanged, which rebinds and renews it.
                item.llAll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In edit mode the tap flips the row's flag and its icon directly, without
                        // a rebind, then refreshes the bottom bar's icon and count.
                        if(editMode){
                            if(dataList.get(position).isChoose){
                                dataList.get(position).isChoose=false;
                                item.chooseIcon.setImageResource(R.drawable.no_choose_his);
                            }else{
                                dataList.get(position).isChoose=true;
                                item.chooseIcon.setImageResource(R.drawable.choose_his);
                            }
                            updateSelectState();
                        }else{
                            Intent intent=new Intent(CommonUtils.getContext(), VideoTypeDetailsActivity.class);
                            intent.putExtra("id",dataList.get(position).id);
                            startActivity(intent);
                        }
                    }
                });
                // Set on every bind because holders are reused: a recycled row must not keep
                // another row's icon state.
                if(editMode){
                    item.chooseIcon.setVisibility(View.VISIBLE);
                    if(dataList.get(position).isChoose){
                        item.chooseIcon.setImageResource(R.drawable.choose_his);
                    }else{
                        item.chooseIcon.setImageResource(R.drawable.no_choose_his);
                    }
                }else{
                    item.chooseIcon.setVisibility(View.GONE);
                }
                // This toggle does not check editMode, but the icon is only visible in edit mode,
                // so it only fires there.
                item.chooseIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(dataList.get(position).isChoose){
                            dataList.get(position).isChoose=false;
                            item.chooseIcon.setImageResource(R.drawable.no_choose_his);
                        }else{
                            dataList.get(position).isChoose=true;
                            item.chooseIcon.setImageResource(R.drawable.choose_his);
                        }
                        updateSelectState();
                    }
                });
            }else if(holder instanceof FooterViewHolder){

            }
        }

        @Override
        public int getItemCount() {
            // One extra slot while a load is pending holds the footer.
            return loadingMore?dataList.size()+1:dataList.size();
        }
        @Override
        public int getItemViewType(int position) {
            // The footer is always the slot just past the last row.
            if(loadingMore&&(position==dataList.size())){
                return 2;
            }else{
                return 1;
            }
        }
        @Override
        public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
            // With a grid layout the footer would span the full width; this screen sets a
            // LinearLayoutManager, so the branch is not taken here.
            super.onAttachedToRecyclerView(recyclerView);
            RecyclerView.LayoutManager lm=recyclerView.getLayoutManager();
            if(lm instanceof GridLayoutManager){
                final GridLayoutManager gridLayoutManager=(GridLayoutManager)lm;
                gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        if (getItemViewType(position) == 2) {
                            return gridLayoutManager.getSpanCount();
                        }
                        return 1;
                    }
                });
            }
        }
        class ItemViewHolder extends  RecyclerView.ViewHolder{
            TextView timeLong, time, title, showCount;
            ImageView coverImage, chooseIcon;
            LinearLayout llAll;
            public ItemViewHolder(View itemView) {
                super(itemView);
                // These ids are looked up inside the row's own view, so iv_choose here is the
                // row's check icon, not the activity's select-all icon of the same id.
                llAll=(LinearLayout)itemView.findViewById(R.id.ll_all);
                chooseIcon=(ImageView)itemView.findViewById(R.id.iv_choose);
                coverImage=(ImageView)itemView.findViewById(R.id.iv_cover);
                timeLong=(TextView)itemView.findViewById(R.id.tv_time_long);
                time=(TextView)itemView.findViewById(R.id.tv_time);
                title=(TextView)itemView.findViewById(R.id.tv_title);
                showCount=(TextView)itemView.findViewById(R.id.tv_show_count);
            }
        }
        /**
         * The footer needs no binding; its layout is shown as it is.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder{
            public FooterViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
    /**
     *取消收藏
     * */
    private void deleteFavorite(final String id)
    {
        // The video id is sent as vid. A delete the server refuses or that fails is shown, and
        // the list is loaded again, which brings the row back.
        OkGo.post(ApiConfig.BASE_URL + "/favorites/destroy")
                .params("uid", UserSession.getUserId())
                .params("vid", id)//视频id
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("favorites_no-----"+s);

                        try {
                            // Any code other than 200, or JSON that fails to parse, is handed to
                            // onError, so both end in the same toast and reload.
                            int code = JsonUtils.fromJson(s, CollectStateInfoBean.class).code;
                            if (code != 200) {
                                onError(call, response, null);
                            }
                        }catch (Exception e){
                            onError(call, response, e);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        ToastUtils.showToast("取消收藏失败");
                        // One reload from page 1 at a time, as onResume does it.
                        if (!loadingMore) {
                            // With three rows deleted in one batch and all three failing, three
                            // toasts appear but only the first starts a reload; the others find
                            // loadingMore already set.
                            dataList.clear();
                            adapter.notifyDataSetChanged();
                            noMoreData=false;
                            loadingMore=true;
                            page=1;
                            loadCollectList();
                        }
                    }
                });
    }
}
