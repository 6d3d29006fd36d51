/*
 * Shows three order-list fragments in a ViewPager with a three-tab bar above it. Page 0 is
 * OrdersFragment under the left tab, page 1 is OrdersGiftFragment under the right tab, and page 2
 * is VipOrderFragment under the vip tab. A tab click jumps to its page, and onPageSelected
 * restyles the bar after a swipe. For each page the same rule applies: the active label is orange
 * (#EB6438) and shows its underline, while the other two labels are grey (#4A4A4A) with their
 * underlines gone.
 */
package com.galdeza.theater.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galdeza.theater.R;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.base.MainAdapter;
import com.galdeza.theater.fragment.main_left.OrdersFragment;
import com.galdeza.theater.fragment.main_left.OrdersGiftFragment;
import com.galdeza.theater.fragment.main_left.VipOrderFragment;

import java.util.ArrayList;

//订单
public class OrderListActivity extends BaseActivity {
    /**
     * Each tab has a view that takes the click, a label that is recolored and an underline that is
     * shown or hidden.
     */
    private ViewPager viewPager;
    private View leftTab;
    private View rightTab;

    private View vipTab;
    private TextView leftLabel;
    private TextView rightLabel;
    private TextView vipLabel;
    private View leftLine;
    private View rightLine;
    private View vipLine;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_order;

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        leftTab = findViewById(R.id.rl_main_left);
        rightTab = findViewById(R.id.rl_main_right);
        vipTab = findViewById(R.id.rl_main_vip);
        leftLabel = (TextView) findViewById(R.id.tv_main_left);
        rightLabel = (TextView) findViewById(R.id.tv_main_right);
        vipLabel = (TextView) findViewById(R.id.tv_main_vip);
        leftLine = findViewById(R.id.line_main_left);
        rightLine = findViewById(R.id.line_main_right);
        vipLine = findViewById(R.id.line_main_vip);
        viewPager = (ViewPager) findViewById(R.id.vp);

        // Must run after the findViewById calls above, because initTabs uses every one of these
        // fields.
        initTabs();
    }

    private void initTabs() {
        // A limit of 3 is above the page count, so all three fragments stay alive and are not
        // recreated when the user switches tabs.
        viewPager.setOffscreenPageLimit(3);
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(new OrdersFragment());
        fragments.add(new OrdersGiftFragment());
        fragments.add(new VipOrderFragment());

        // The list order fixes the page indexes that the tab handlers and onPageSelected rely on.
        MainAdapter adapter = new MainAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // Only the label colors are set here; the starting state of the underlines comes from the
        // layout.
        viewPager.setCurrentItem(0);
        leftLabel.setTextColor(Color.parseColor("#EB6438"));
        rightLabel.setTextColor(Color.parseColor("#4A4A4A"));
        vipLabel.setTextColor(Color.parseColor("#4A4A4A"));
        // When a click moves the pager to a different page, onPageSelected also fires and applies
        // the same styling again, so the two must stay in agreement.
        leftTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
                leftLabel.setTextColor(Color.parseColor("#EB6438"));
                rightLabel.setTextColor(Color.parseColor("#4A4A4A"));
                vipLabel.setTextColor(Color.parseColor("#4A4A4A"));
                leftLine.setVisibility(View.VISIBLE);
                rightLine.setVisibility(View.GONE);
                vipLine.setVisibility(View.GONE);
            }
        });
        rightTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
                rightLabel.setTextColor(Color.parseColor("#EB6438"));
                leftLabel.setTextColor(Color.parseColor("#4A4A4A"));
                vipLabel.setTextColor(Color.parseColor("#4A4A4A"));
                rightLine.setVisibility(View.VISIBLE);
                leftLine.setVisibility(View.GONE);
                vipLine.setVisibility(View.GONE);
            }
        });
        vipTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(2);
                vipLabel.setTextColor(Color.parseColor("#EB6438"));
                leftLabel.setTextColor(Color.parseColor("#4A4A4A"));
                rightLabel.setTextColor(Color.parseColor("#4A4A4A"));
                vipLine.setVisibility(View.VISIBLE);
                leftLine.setVisibility(View.GONE);
                rightLine.setVisibility(View.GONE);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Positions other than 0, 1 and 2 leave the bar unchanged; the adapter holds
                // exactly three pages.
                if (position == 0) {
                    leftLabel.setTextColor(Color.parseColor("#EB6438"));
                    rightLabel.setTextColor(Color.parseColor("#4A4A4A"));
                    vipLabel.setTextColor(Color.parseColor("#4A4A4A"));
                    leftLine.setVisibility(View.VISIBLE);
                    rightLine.setVisibility(View.GONE);
                    vipLine.setVisibility(View.GONE);
                } else if (position == 1) {
                    rightLabel.setTextColor(Color.parseColor("#EB6438"));
                    leftLabel.setTextColor(Color.parseColor("#4A4A4A"));
                    vipLabel.setTextColor(Color.parseColor("#4A4A4A"));
                    rightLine.setVisibility(View.VISIBLE);
                    leftLine.setVisibility(View.GONE);
                    vipLine.setVisibility(View.GONE);
                } else if (position == 2) {
                    rightLabel.setTextColor(Color.parseColor("#4A4A4A"));
                    leftLabel.setTextColor(Color.parseColor("#4A4A4A"));
                    vipLabel.setTextColor(Color.parseColor("#EB6438"));
                    rightLine.setVisibility(View.GONE);
                    leftLine.setVisibility(View.GONE);
                    vipLine.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void initData() {

    }
}
