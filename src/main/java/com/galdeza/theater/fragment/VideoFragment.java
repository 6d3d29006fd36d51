/*
 * Builds a tabbed video screen from a navigation list fetched from the server. onCreateView wires
 * the views and calls loadNavs; its success callback stores navList and calls setupPages, which
 * turns each usable entry into a child page and a tab title. Any failed or unusable reply shows
 * the no-network layout, and tapping that layout calls loadNavs again. titles is filled by
 * setupPages and read by the page-change listener to report the selected tab to analytics, so it
 * must stay index-aligned with the pager's pages.
 */
package com.galdeza.theater.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galdeza.theater.R;
import com.galdeza.theater.activity.SearchActivity;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.base.FragmentAdapter;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.VideoTypeInfoBean;
import com.galdeza.theater.fragment.main_left.VideoItemFragment;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 视频
 *
 */

public class VideoFragment extends Fragment {
    /**
     * Kept so setupPages can still find the tab indicator when the asynchronous load finishes.
     */
    private View rootView;
    /**
     * Shown on every failed or unusable load and hidden by a successful one; tapping it is the
     * retry path.
     */
    private LinearLayout noNetLayout;
    private ImageView searchIcon;
    private ViewPager viewPager;
    /**
     * Tab titles in pager order, built by setupPages; null until the first successful load.
     */
    private ArrayList<String> titles;
    /**
     * Entries from the last successful response; only setupPages reads them.
     */
    private ArrayList<VideoTypeInfoBean.DataList> navList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_video, null);

        noNetLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_net);
        noNetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNavs();
            }
        });
        searchIcon = (ImageView) rootView.findViewById(R.id.iv_search);

        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(getActivity(), "search");
                startActivity(new Intent(getActivity(), SearchActivity.class));
            }
        });

        viewPager = (ViewPager) rootView.findViewById(R.id.vp_video);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // titles is null until a load succeeds, and the catch swallows any exception from
                // the analytics call, so selecting a page cannot fail here.
                try {
                    MobclickAgent.onEvent(CommonUtils.getContext(), "视频", titles.get(position));
                } catch (Exception e) {
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The first request starts as soon as the view exists; the tabs appear only once the reply
        // arrives.
        loadNavs();
        return rootView;
    }

    //加载导航
    private void loadNavs() {
        // Tagging with this fragment lets OkGo requests be cancelled by tag. The callbacks touch
        // the fragment's views, so a reply after the fragment has gone is dropped.
        OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/vodnav/getvodNavs.do").tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        if (!isAdded()) {
                            return;
                        }
                        try {
                            Log.e("log--","剧目导航："+response.toString());
                            LogUtils.log("getvodNavs------" + s);
                            // The raw body is stored under "getvodNavs" before parsing, so it is
                            // kept even when the code is not "200" or the JSON does not parse.
                            PrefsStore.putString("getvodNavs",s);
                            VideoTypeInfoBean videoTypeInfoBean = JsonUtils.fromJson(s, VideoTypeInfoBean.class);
                            // A missing code throws here and lands in the catch, which treats it
                            // like any other bad reply.
                            if (videoTypeInfoBean.code.equals("200")) {
                                // An absent or empty list counts as bad data. Any tabs built by an
                                // earlier load stay in place.
                                if (videoTypeInfoBean.data != null && videoTypeInfoBean.data.size() > 0) {
                                    navList = videoTypeInfoBean.data;
                                    setupPages();
                                    noNetLayout.setVisibility(View.GONE);
                                } else {
                                    ToastUtils.showToast("数据异常");
                                    noNetLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                ToastUtils.showToast("数据异常");
                                noNetLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            noNetLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        if (!isAdded()) {
                            return;
                        }
                        ToastUtils.showToast("网络异常");
                        noNetLayout.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void setupPages() {
        ArrayList<Fragment> fragments = new ArrayList<>();
        titles = new ArrayList<>();
        // Only type 2 entries (a VideoItemFragment from id, searchType and navName) and type 1
        // entries (a WebFragment for link) become pages. Other types are skipped along with their
        // titles, which keeps fragments and titles at matching positions. Example: types [2, 3, 1]
        // give two pages, with titles at positions 0 and 1.
        for (int i = 0; i < navList.size(); i++) {
            if (navList.get(i).type == 2) {
                VideoItemFragment videoItemFragment = VideoItemFragment.newInstance(navList.get(i).id, navList.get(i).searchType, navList.get(i).navName);
                fragments.add(videoItemFragment);
                titles.add(navList.get(i).navName);
            } else if (navList.get(i).type == 1) {
                fragments.add(WebFragment.newInstance(navList.get(i).link));
                titles.add(navList.get(i).navName);
            }
        }
        // Each successful load builds a new adapter over the child fragment manager, replacing the
        // pages from any earlier load.
        FragmentAdapter fragmentAdapter = new FragmentAdapter(getChildFragmentManager(), fragments, titles);
        viewPager.setAdapter(fragmentAdapter);
        // The offscreen limit equals the page count, so each page is kept alive once created and
        // is not rebuilt when switching tabs.
        viewPager.setOffscreenPageLimit(fragments.size());
        // The indicator is made visible and bound to the pager only after the adapter is set.
        TabPageIndicator indicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
        indicator.setVisibility(View.VISIBLE);
        indicator.setViewPager(viewPager);
    }
}
