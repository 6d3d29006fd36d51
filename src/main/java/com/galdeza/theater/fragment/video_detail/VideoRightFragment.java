/*
 * Shows a live's gift ranking in a RecyclerView. newInstance stores the live details in the
 * fragment arguments, and onCreateView reads them back, builds an adapter over rankList and calls
 * refresh. refresh posts the live id to the ranking endpoint and, on a "200" reply, replaces the
 * list contents and notifies the adapter. Rows show the rank number, with badge backgrounds on the
 * top three, plus the avatar, the name and the amount in cents turned into a ¥ value.
 */
package com.galdeza.theater.fragment.video_detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galdeza.theater.R;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.BangdanBean;
import com.galdeza.theater.bean.VideoMainDetailsInfoBean;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 榜单页面的Fragment: the live's gift ranking. rankList is read by the fullscreen panel too.
 */
public class VideoRightFragment extends Fragment {

    /**
     * Replaced in place rather than reassigned, so the adapter and outside readers keep seeing the
     * same list object.
     */
    public ArrayList<BangdanBean.List> rankList = new ArrayList<>();
    private VideoMainDetailsInfoBean detailsInfo;
    private RecyclerView.Adapter adapter;

    /**
     * Passes the details through the arguments Bundle, which is why the bean must be Serializable.
     */
    public static VideoRightFragment newInstance(VideoMainDetailsInfoBean detailsInfo) {
        VideoRightFragment fragment = new VideoRightFragment();
        Bundle args = new Bundle();
        args.putSerializable("info", detailsInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Set here, and refresh needs it. So refresh works only after onCreateView has run.
        detailsInfo = (VideoMainDetailsInfoBean) getArguments().getSerializable("info");
        RecyclerView rv = (RecyclerView) inflater.inflate(R.layout.fragment_detail_right, container, false);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_bangdan_full, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                BangdanBean.List info = rankList.get(position);
                TextView rankView = (TextView) holder.itemView.findViewById(R.id.tv_count);
                // Positions 0 to 2 take the three badge drawables in order. Any later row gets a
                // transparent background, so a recycled row loses an earlier badge.
                int[] badges = {R.drawable.border_b1_20dp, R.drawable.border_b2_20dp, R.drawable.border_b3_20dp};
                rankView.setBackgroundResource(position < 3 ? badges[position] : android.R.color.transparent);
                rankView.setText("" + (position + 1));
                // Avatar load errors show no_header. The prize divides the cent amount by 100
                // before round2, so "1250" becomes 12.5. A non-numeric or null amount throws while
                // binding.
                Glide.with(CommonUtils.getContext()).load(info.imgUrl).error(R.drawable.no_header)
                        .into((ImageView) holder.itemView.findViewById(R.id.iv_cover));
                ((TextView) holder.itemView.findViewById(R.id.tv_name)).setText(info.userName);
                ((TextView) holder.itemView.findViewById(R.id.tv_prize))
                        .setText("¥" + CommonUtils.round2(Double.parseDouble(info.amount) / 100.0));
            }

            @Override
            public int getItemCount() {
                return rankList.size();
            }
        };
        rv.setAdapter(adapter);
        // Loads the first ranking as soon as the view exists.
        refresh();
        return rv;
    }

    /**
     * Reloads the ranking, e.g. after a paid gift.
     */
    public void refresh() {
        // Posts only the live id, tagged with this fragment. There is no error callback, so a
        // failed request leaves the current list as it is.
        OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/live/gift_rank.do").tag(this)
                .params("live_id", detailsInfo.data.id)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            BangdanBean bean = JsonUtils.fromJson(s, BangdanBean.class);
                            // A null code or a parse failure throws here and ends in the catch
                            // below.
                            if (bean.code.equals("200")) {
                                // Clearing and refilling keeps the list object shared with the
                                // adapter before it is told to redraw.
                                rankList.clear();
                                rankList.addAll(bean.data);
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            // Failures are only logged; no message is shown to the user.
                            LogUtils.log("gift_rank---" + e.getMessage());
                        }
                    }
                });
    }
}
