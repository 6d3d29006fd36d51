/*
 * Launch screen that picks one of two flows from the splash_vp_show preference. Once enterMain has
 * run and stored that flag, a single splash image shows for two seconds before MainActivity opens.
 * Before that, a four-page guide pager appears with dot indicators, and the go button on each page
 * enters the main screen. enterMain is the only exit: it records the flag, starts MainActivity
 * with a custom transition and finishes. At startup the screen also logs an MD5 digest of the
 * app's signing certificates.
 */
package com.galdeza.theater.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdeza.theater.R;
import com.galdeza.theater.util.DensityUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.base.BaseActivity;

import java.security.MessageDigest;

public class SplashActivity extends BaseActivity {
    private ImageView splashImage;
    private View splashLayout;
    private View enterLayout;
    private View guidePagerLayout;
    private LinearLayout indicatorLayout;
    /**
     * Bound to the main looper when the activity is constructed; it holds the delayed entry
     * runnable so that onDestroy can drop it.
     */
    private final Handler enterHandler = new Handler();
    /**
     * Drawables for the guide pages, in page order; its length sets the dot count, and the adapter
     * indexes it by page position.
     */
    int[] splashImages = new int[]{R.drawable.splash1, R.drawable.splash2, R.drawable.splash3, R.drawable.splash4};
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void initData() {

        // Logs the signature digest under the tag md5 on every launch; the returned value is not
        // otherwise used here.
        Log.e("md5", "md5=" + getAppMd5(this));

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        try{
            // Fullscreen is requested during view setup; a failure is only printed, and the window
            // keeps its normal mode.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch (Exception e){
            e.printStackTrace();
        }
        splashImage = (ImageView) findViewById(R.id.iv);
        View enterView = findViewById(R.id.tv_enter);
        View enterViews = findViewById(R.id.tv_enters);
        splashLayout = findViewById(R.id.ll_1);
        enterLayout = findViewById(R.id.ll_2);
        guidePagerLayout = findViewById(R.id.ll_3);

        // A non-empty flag means a previous run reached enterMain, so the guide is skipped.
        if (!TextUtils.isEmpty(PrefsStore.getString("splash_vp_show"))){
            splashLayout.setVisibility(View.VISIBLE);
            enterLayout.setVisibility(View.GONE);
            guidePagerLayout.setVisibility(View.GONE);

            // RESULT disk caching stores the transformed image, so later launches can reuse the
            // decoded splash.
            Glide.with(CommonUtils.getContext()).load(R.drawable.splash).diskCacheStrategy(DiskCacheStrategy.RESULT).into(splashImage);
            // The Handler is tied to the main looper. enterMain runs after 2000 ms unless the
            // screen has been closed first (onDestroy drops it).
            enterHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterMain();
                }
            }, 2000);

        }else{
            splashLayout.setVisibility(View.GONE);
            enterLayout.setVisibility(View.GONE);
            guidePagerLayout.setVisibility(View.VISIBLE);


            initViewPager();

            // tv_enter rebuilds and shows the pager, while tv_enters goes straight to the main
            // screen.
            enterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    splashLayout.setVisibility(View.GONE);
                    enterLayout.setVisibility(View.GONE);
                    guidePagerLayout.setVisibility(View.VISIBLE);
                    initViewPager();
                }
            });
            enterViews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterMain();
                }
            });
        }


    }

    private void enterMain() {
        // Writing the flag before leaving is what makes later launches take the short splash path.
        PrefsStore.putString("splash_vp_show", "true");
        startActivity(new Intent(SplashActivity.this, MainActivity.class));
        // Called right after startActivity so that the custom enter and exit animations apply to
        // this transition.
        overridePendingTransition(R.anim.main_in, R.anim.splash_out);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null clears every pending callback and message on this handler, not only the
        // entry runnable.
        enterHandler.removeCallbacksAndMessages(null);
    }

    private void initViewPager() {
        ViewPager viewPager = (ViewPager) findViewById(R.id.vp);
        viewPager.setAdapter(new ImagePagerAdapter());
        // A limit of 3 keeps all four pages alive from any position, so swiping does not re-create
        // pages.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0);
        indicatorLayout = (LinearLayout) findViewById(R.id.ll);
        // One dot for each of the four pages.
        addIndicators(indicatorLayout, splashImages.length);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //在这里处理小点的显示
                int actualPosition = position % splashImages.length;

                for (int i = 0; i < indicatorLayout.getChildCount(); i++) {
                    if (i == actualPosition) {
                        indicatorLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_18dp);
                    } else {
                        indicatorLayout.getChildAt(i).setBackgroundResource(R.drawable.border_chat_18dp);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
            }
        });
    }

    private void addIndicators(LinearLayout linearLayout, int count) {
        // Existing dots are cleared first because initViewPager can run again from the tv_enter
        // handler, which would otherwise append a second row of dots.
        linearLayout.removeAllViews();
        for (int i = 0; i < count; i++) {
            View view = new View(CommonUtils.getContext());
            // Each dot is 6dp square with 9dp of left spacing, converted to pixels; only the first
            // dot starts with the selected drawable, to match page 0.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(DensityUtils.dp2px(6), DensityUtils.dp2px(6));
            layoutParams.setMargins(DensityUtils.dp2px(9), 0, 0, 0);
            view.setLayoutParams(layoutParams);
            if (i == 0) {
                view.setBackgroundResource(R.drawable.border_red_18dp);
            } else {
                view.setBackgroundResource(R.drawable.border_chat_18dp);
            }
            linearLayout.addView(view);
        }
    }


    /**
     * Returns the uppercase hex MD5 of the package's signing certificates, or an empty string if
     * looking up the package info fails.
     */
    public static String getAppMd5 (Context context) {
        String signatureMd5 = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            // GET_SIGNATURES makes packageInfo.signatures hold the certificates the app was signed
            // with.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES);
            signatureMd5 = signaturesToMd5(packageInfo.signatures );
            Log.e("md5", String.format("pkg name=%s, sig=%s", packageInfo.packageName, signatureMd5));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signatureMd5;
    }

    /**
     * All signatures feed one digest in array order, so several certificates give one combined
     * hash rather than one per certificate; any exception yields an empty string.
     */
    public static String signaturesToMd5(Signature[] signatures) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            if (signatures != null) {
                for (Signature sig : signatures) {
                    md.update(sig.toByteArray());
                }
            }
            return bytesToHex(md.digest());
        } catch (Exception e) {
        }
        return "";
    }

    private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
    private static String bytesToHex(byte[] data) {
        // Two hex characters per byte, so a 16-byte MD5 digest becomes 32 characters.
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (int i=0; i < data.length; i++) {
            // High nibble first, then low nibble: byte 0x3C gives index 3 and then index 12,
            // appending "3C". Masking with 0xF0 before the shift keeps negative bytes from
            // sign-extending into an out-of-range index.
            sb.append(HEX_CHARS[(data[i] & 0xF0) >>> 4]);
            sb.append(HEX_CHARS[data[i] & 0x0F]);
        }
        return sb.toString();
    }
    /**
     * Fixed four-page adapter; each page is inflated from item_iv_match and filled from
     * splashImages by its position.
     */
    class ImagePagerAdapter extends PagerAdapter {
        /**
         * Overwritten on every instantiateItem call, so it holds the image of the most recently
         * created page.
         */
        private ImageView pagerImage;

        public ImagePagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View inflate = CommonUtils.inflateView(R.layout.item_iv_match);
            pagerImage = (ImageView) inflate.findViewById(R.id.iv);
            View go = inflate.findViewById(R.id.tv_go);
            // The go button is made visible on every page, so the user can leave the guide from
            // any page, not only the last. Load errors are ignored and the page is still added.
            try {
                Glide.with(CommonUtils.getContext())
                        .load(splashImages[position])
                        .diskCacheStrategy(DiskCacheStrategy.RESULT).into(pagerImage);
                go.setVisibility(View.VISIBLE);
                go.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        enterMain();
                    }
                });
            } catch (Exception e) {
            }
            // The page view itself is returned as the page key, which is why isViewFromObject
            // compares by identity and destroyItem casts the key back to a View.
            container.addView(inflate);
            return inflate;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

}
