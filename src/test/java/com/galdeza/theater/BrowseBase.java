package com.galdeza.theater;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.base.MainAdapter;
import com.galdeza.theater.util.PrefsStore;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the browsing tests (start, home, video tab, search). */
abstract class BrowseBase extends AppTest {

    static final String A = "/20/api/mwlive/";

    /** The main screen as a later launch opens it (the first-run popup already seen). */
    static MainActivity main() {
        // Must be set before the activity is built, since onCreate is what reads it.
        PrefsStore.putString("splash_init_frist", "1");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static View page(MainActivity main, int tab) {
        // Tab indexes the fragment manager's list in the order fragments were added; it throws if
        // the tab has no fragment yet.
        return main.getSupportFragmentManager().getFragments().get(tab).getView();
    }

    /** The video tab's page at this index, once its first reply is shown. */
    static View videoPage(MainActivity main, int index) {
        // Clicking the video tab is what brings page 1 into the fragment list.
        main.findViewById(R.id.rl_video).performClick();
        final ViewPager pager = (ViewPager) page(main, 1).findViewById(R.id.vp_video);
        waitFor(() -> pager.getAdapter() != null);
        // False skips the smooth scroll, so the page changes at once.
        pager.setCurrentItem(index, false);
        final Fragment page = ((MainAdapter) pager.getAdapter()).getItem(index);
        // The loading view going away is the sign that the first reply has been shown.
        waitFor(() -> page.getView() != null && !page.getView().findViewById(R.id.fl_loading).isShown());
        return page.getView();
    }

    /** The screen the given one started last, checked to be of this type. */
    static Intent opened(Activity from, Class<?> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // If nothing was started, the intent is null and this throws NullPointerException rather
        // than failing the assertion.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static RecyclerView list(View root) {
        return (RecyclerView) root.findViewById(R.id.rv);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    /** The texts of the shown views with this id under root, in screen order. */
    static List<String> texts(View root, int id) {
        List<String> out = new ArrayList<>();
        collect(root, id, out);
        return out;
    }

    private static void collect(View view, int id, List<String> out) {
        // A hidden view's whole subtree is skipped, even matching children below it. Pre-order
        // traversal gives screen order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /** The list's item at this position, scrolled into view. */
    static View item(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Without this idle no layout pass runs, and findViewByPosition returns null.
        ShadowLooper.idleMainLooper();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The page the banner pager shows now: pages sit side by side, one pager width apart. */
    static View shownBanner(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // If the pager is between pages, no child matches and this throws.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no banner page shown");
    }

    /** Scrolls the list to its end, as a fling would, and lets the next page's reply arrive. */
    static void scrollToEnd(final RecyclerView list) {
        final int before = list.getAdapter().getItemCount();
        list.scrollToPosition(before - 1);
        // Waits for the item count to change, so it fails after 10 s when there is no next page.
        waitFor(() -> list.getAdapter().getItemCount() != before);
    }

    /** A finger pulling the list down far enough to refresh, from its bottom (clear of banners). */
    static void pull(View refreshLayout) {
        list(refreshLayout).scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        // Starts 10 px above the bottom. 30 moves of 30 px pull 900 px down, and the up event is
        // at that same y + 900.
        int y = refreshLayout.getHeight() - 10;
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 30; i++) {
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y + 30 * i, 0));
        }
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y + 900, 0));
        // One second lets the refresh animation and its request start.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Runs body while the server answers this path with HTTP 500, as a failing server would. */
    static <T> T failing(String path, Callable<T> body) {
        return replying(path, null, body);
    }

    /** Runs body while the server answers this path with this reply (HTTP 500 when null). */
    static <T> T replying(String path, String reply, Callable<T> body) {
        try {
            Field field = server.getClass().getDeclaredField("http");
            field.setAccessible(true);
            HttpServer http = (HttpServer) field.get(server);
            // createContext throws if this exact path already has a context. The longest matching
            // prefix wins, so this overrides a shorter prefix the server handles.
            HttpContext context = http.createContext(path, x -> {
                byte[] bytes = reply == null ? null : reply.getBytes("UTF-8");
                // A length of -1 sends headers with no body.
                x.sendResponseHeaders(reply == null ? 500 : 200, reply == null ? -1 : bytes.length);
                if (bytes != null) {
                    x.getResponseBody().write(bytes);
                }
                x.close();
            });
            try {
                return body.call();
            } finally {
                // Removed even when body throws, so later calls get the server's normal replies.
                http.removeContext(context);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
