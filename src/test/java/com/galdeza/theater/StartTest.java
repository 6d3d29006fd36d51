package com.galdeza.theater;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.galdeza.theater.activity.DialogActivity;
import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.activity.SplashActivity;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.PrefsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: the manifest's launcher starts as Android starts it, and reaches the main screen.
 * Run alone, this is the app's start command (README).
 */
public class StartTest extends AppTest {

    private SplashActivity launch() {
        // Takes the launcher intent from the package manager, so this checks the manifest's
        // launcher entry.
        Intent launcher = CommonUtils.getContext().getPackageManager()
                .getLaunchIntentForPackage(CommonUtils.getContext().getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** The first launch shows the four-page guide, whose button opens the main screen. */
    @Test
    public void firstLaunchShowsGuideThenMain() {
        SplashActivity splash = launch();
        // ll_3 holds the guide and ll_1 the splash image; only one shows.
        assertTrue(shown(splash.findViewById(R.id.ll_3)));
        assertFalse(shown(splash.findViewById(R.id.ll_1)));
        ViewPager pager = (ViewPager) splash.findViewById(R.id.vp);
        assertEquals(4, pager.getAdapter().getCount());
        // Index 3 is the last of the four pages.
        pager.setCurrentItem(3);
        ShadowLooper.idleMainLooper();
        // One dot a page: the fourth is lit.
        ViewGroup dots = (ViewGroup) splash.findViewById(R.id.ll);
        assertEquals(4, dots.getChildCount());
        // The current page's dot uses the red border and every other dot the plain border.
        assertEquals(R.drawable.border_red_18dp, shadowOf(dots.getChildAt(3).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.border_chat_18dp, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
        View page = pager.getChildAt(pager.getChildCount() - 1);
        page.findViewById(R.id.tv_go).performClick();
        // Stored as the string "true" so later launches skip the guide.
        assertEquals("true", PrefsStore.getString("splash_vp_show"));
        assertTrue(splash.isFinishing());
        MainActivity main = next(splash, MainActivity.class);
        // The first main screen also opens the login popup, once.
        assertEquals(DialogActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // This flag stops the popup from opening on later main screens.
        assertEquals("1", PrefsStore.getString("splash_init_frist"));
    }

    /** A later launch shows the splash image and opens the main screen after 2 s. */
    @Test
    public void laterLaunchShowsSplashThenMainWithThreeTabs() {
        // Both flags preset: no guide and no login popup.
        PrefsStore.putString("splash_vp_show", "true");
        PrefsStore.putString("splash_init_frist", "1");
        // Left with back within the 2 s, the splash opens nothing.
        ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
        // Leaving and destroying before the 2 s run out must cancel the delayed start.
        left.get().onBackPressed();
        left.pause().stop().destroy();
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(left.get()).getNextStartedActivity());

        SplashActivity splash = launch();
        assertTrue(shown(splash.findViewById(R.id.ll_1)));
        assertFalse(shown(splash.findViewById(R.id.ll_3)));
        // peek leaves the queue untouched, and nothing is started before the 2 s pass.
        assertNull(shadowOf(splash).peekNextStartedActivity());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        MainActivity main = next(splash, MainActivity.class);
        // No popup, because splash_init_frist is already set.
        assertNull(shadowOf(main).getNextStartedActivity());

        ViewPager pager = (ViewPager) main.findViewById(R.id.main_viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        // The selected tab is the one whose icon and text are enabled.
        assertTrue(main.findViewById(R.id.iv_main).isEnabled());
        main.findViewById(R.id.rl_video).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.tv_video).isEnabled());
        assertFalse(main.findViewById(R.id.tv_main).isEnabled());
        assertFalse(shown(main.loginLayout));
        main.findViewById(R.id.rl_my).performClick();
        assertEquals(2, pager.getCurrentItem());
        // Logged out, the Me tab shows the login panel over it.
        assertTrue(shown(main.loginLayout));
        main.findViewById(R.id.rl_main).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.iv_main).isEnabled());
    }
}
