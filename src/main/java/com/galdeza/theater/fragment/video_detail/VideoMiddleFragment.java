/*
 * Builds the introduction tab of the video details screen from the VideoMainDetailsInfoBean passed
 * through newInstance's arguments and from fields of the hosting VideoDetailsActivity.
 * onCreateView shows a price row only for one access mode and labels whether replay is supported.
 * It then turns the live_text_imgs JSON into a vertical list of text and image rows, and finally
 * fills in the name, start time and appointment count. The price, intro and name sections each sit
 * in their own try block, so a failure in one leaves the others filled.
 */
package com.galdeza.theater.fragment.video_detail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.galdeza.theater.R;
import com.galdeza.theater.activity.VideoDetailsActivity;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.bean.VideoIntroBean;
import com.galdeza.theater.bean.VideoMainDetailsInfoBean;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.DensityUtils;
import com.galdeza.theater.util.JsonUtils;

/**
 * 简介页面的Fragment
 */
public class VideoMiddleFragment extends Fragment {

    private View rootView;
    /**
     * Read from the arguments in onCreateView; without arguments it stays null, and the sections
     * that read it fail inside their try blocks.
     */
    private VideoMainDetailsInfoBean detailsInfo;

    /**
     * Stores the bean as a Serializable under info, so it and its fields must be serializable.
     */
    public static VideoMiddleFragment newInstance(VideoMainDetailsInfoBean detailsInfo) {
        VideoMiddleFragment fragment = new VideoMiddleFragment();
        Bundle args = new Bundle();
        args.putSerializable("info", detailsInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_detail_middle, null);

        if (getArguments() != null) {
            detailsInfo = (VideoMainDetailsInfoBean) getArguments().getSerializable("info");
        }
        rootView.findViewById(R.id.ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity) getActivity()).hideKeyboard();
            }
        });
        LinearLayout llIsFufei = (LinearLayout) rootView.findViewById(R.id.ll_is_fufei);
        TextView tvPrize = (TextView) rootView.findViewById(R.id.tv_prize);

        try {
            VideoDetailsActivity videoDetailsActivity = (VideoDetailsActivity) getActivity();
            // live_permit 2 shows the paid row with view_pass as its text; any other value hides
            // it, and an exception leaves the row as the layout defines it.
            if (videoDetailsActivity.videoInfo.data.live_permit == 2) {
                llIsFufei.setVisibility(View.VISIBLE);
                tvPrize.setText("" + videoDetailsActivity.videoInfo.data.view_pass);
            } else {
                llIsFufei.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }

        TextView tvName = (TextView) rootView.findViewById(R.id.tv_name);
        TextView tvTime = (TextView) rootView.findViewById(R.id.tv_time);
        TextView tvCount = (TextView) rootView.findViewById(R.id.tv_appoint_count);
        LinearLayout ll_intro = (LinearLayout) rootView.findViewById(R.id.ll_intro);

        TextView tv_is_huifang = (TextView) rootView.findViewById(R.id.is_can_huifang);

        VideoDetailsActivity activity = (VideoDetailsActivity) getActivity();

        tv_is_huifang.setVisibility(View.VISIBLE);
        // recordFlag 0 shows replay supported in blue; any other value shows replay not supported
        // in orange-red.
        if (activity.recordFlag.equals("0")) {
            tv_is_huifang.setText("支持回放");
            tv_is_huifang.setTextColor(Color.parseColor("#2694FF"));
        } else {
            tv_is_huifang.setText("不支持回放");
            tv_is_huifang.setTextColor(Color.parseColor("#FF6634"));
        }

        try {
            // live_text_imgs holds a JSON array as text; wrapping it as {"data": ...} lets it
            // parse into VideoIntroBean's data list. Entries with a null img_text become image
            // rows and the rest become text rows, in list order.
            String data = "{\"data\":" + detailsInfo.data.live_text_imgs + "}";
            VideoIntroBean info = JsonUtils.fromJson(data, VideoIntroBean.class);

            for (int i = 0; i < info.data.size(); i++) {
                // Per-entry try: a bad entry is skipped and the loop goes on to the next.
                try {
                    VideoIntroBean.DataEntity item = info.data.get(i);
                    if (item.img_text == null) {
                        View child = CommonUtils.inflateView(R.layout.item_iv_details);
                        final ImageView iv = (ImageView) child.findViewById(R.id.iv);
                        Glide.with(this).load(item.img_url).asBitmap().listener(new RequestListener<String, Bitmap>() {
                            @Override
                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(final Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                int imageWidth = resource.getWidth();
                                int imageHeight = resource.getHeight();
                                int screenWidth = CommonUtils.getScreenWidth();
                                int width = screenWidth - DensityUtils.dp2px(30);
                                // Fits the image to the screen width minus 30dp while keeping its
                                // aspect ratio, e.g. a 600x400 image on a 1080 px screen at
                                // density 3 gets width 990 and height 400*990/600 = 660.
                                int height = imageHeight * width / imageWidth;
                                ViewGroup.LayoutParams para = iv.getLayoutParams();
                                para.width = width;
                                para.height = height;
                                iv.setLayoutParams(para);
                                iv.setImageBitmap(resource);
                                // Returning false lets Glide also deliver the bitmap to the
                                // ImageView target in the usual way.
                                return false;

                            }

                        }).into(iv);
                        // Rows are added right away; image rows only get their final size when the
                        // bitmap arrives.
                        ll_intro.addView(child);
                    } else {
                        View child = CommonUtils.inflateView(R.layout.item_tv_details);
                        ((TextView) child.findViewById(R.id.tv)).setText(item.img_text);
                        ll_intro.addView(child);
                    }
                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
        }

        try {
            tvTime.setText("" + CommonUtils.formatDate(detailsInfo.data.begin_time, "MM月dd日  HH:mm"));
            tvName.setText(detailsInfo.data.live_name);
            tvCount.setText(detailsInfo.data.appointCount + "人已预约");
        } catch (Exception e) {
        }

        return rootView;
    }
}
