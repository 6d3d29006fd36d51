/*
 * Checks what MainActivity does by itself. The back key hides an open login panel before asking
 * for a second press, and the privacy link opens the policy page in WebViewActivity. At start-up
 * the screen queries the version config and switch config, stores the results, drops a stored
 * login that has no mobile number and logs the deep link's parameters. When the installed version
 * is older it shows an update prompt that hands the download to VersionUpdateService, which opens
 * the installer. VERSION and SWITCH are the two query paths that the tests read back or make fail.
 */
package com.galdeza.theater;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.activity.WebViewActivity;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.VersionUpdateService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's own work: back, the privacy link, and what it does at start-up. */
public class MainScreenTest extends BrowseBase {

    /**
     * Both paths sit under the API prefix A; the tests read their latest parameters or make them
     * fail.
     */
    private static final String VERSION = A + "appinfo/appconfig.do", SWITCH = A + "switchconfig/getSWValueByKey.do";

    /** Back closes the login panel, then asks for a second press; the privacy link. */
    @Test
    public void backClosesPanelFirstAndPrivacyLinkOpensPolicy() {
        MainActivity main = main();
        main.findViewById(R.id.rl_my).performClick();
        assertTrue(main.loginLayout.isShown());
        // With the panel open, the first back press only hides it and shows no toast.
        main.onBackPressed();
        assertFalse(main.loginLayout.isShown());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The second press within 1 s would end the process (System.exit), so it is not made here.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.tv_yinsi).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The policy address is passed to WebViewActivity as the "url" extra.
        assertEquals("https://privacy.example/privacypolicy.html", page.getStringExtra("url"));
    }

    /** At start: version stored, no prompt when current; switch on; stale login gone; deep link read. */
    @Test
    public void startStoresVersionAndSwitchClearsStaleLoginAndReadsDeepLink() {
        // A stored login with an empty mobile: start-up drops it, so the user is logged out at the
        // end.
        UserSession.saveLoginInfo("{\"id\":\"7\",\"mobile\":\"\",\"user_title\":\"微信用户\"}");
        PrefsStore.putString("splash_init_frist", "1");
        // Without this the tag's debug lines are not kept by ShadowLog, and the deep-link checks
        // below would find nothing.
        ShadowLog.setLoggable("theater", Log.DEBUG);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("theater://main?name=live&page=2"));
        Robolectric.buildActivity(MainActivity.class, link).setup();
        // Both start-up replies are awaited before anything is read: version code 1 stored and the
        // sw_4 switch on.
        waitFor(() -> PrefsStore.getBoolean("SW_STATE") && "1".equals(UserSession.getVersionCode()));
        assertEquals("3", server.lastParams(VERSION).get("type"));
        assertEquals("sw_4", server.lastParams(SWITCH).get("key"));
        assertEquals("1.0 修复已知问题 0", UserSession.getVersionName() + " " + UserSession.getVersionDescription() + " "
                + UserSession.getVersionForceUpdate());
        // No prompt because the installed version is not older; the last test lowers it to 0 to
        // get one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(UserSession.isLoggedIn());
        assertTrue(ShadowLog.getLogsForTag("theater").stream().anyMatch(l -> l.msg.equals("name----live")));
        assertTrue(ShadowLog.getLogsForTag("theater").stream().anyMatch(l -> l.msg.equals("page----2")));

        // A login with a mobile number stays.
        logIn("13700070002");
        main();
        assertTrue(UserSession.isLoggedIn());
    }

    /** The version and switch queries failing: 网络异常, and the switch falls back to off. */
    @Test
    public void failedChecksShowNetworkErrorAndSwitchOff() {
        // Set to true first so that its fall to false can only come from the failed switch query.
        // Both queries fail, since the failing calls are nested.
        PrefsStore.putBoolean("SW_STATE", true);
        failing(SWITCH, () -> failing(VERSION, () -> {
            main();
            waitForToast("网络异常");
            waitFor(() -> !PrefsStore.getBoolean("SW_STATE"));
            return null;
        }));
    }

    /** An older install gets the update prompt; 立即更新 downloads the package and opens the installer. */
    @Test
    public void olderInstallIsPromptedAndDownloadsUpdate() {
        // The installed versionCode is lowered to 0, below the server's 1, which triggers the
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 0;
        main();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 1.0", shadowOf(prompt).getTitle().toString());
        assertEquals("修复已知问题", shadowOf(prompt).getMessage().toString());
        // 立即更新 closes the dialog, shows the toast and starts the service with the package's URL.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(prompt.isShowing());
        assertEquals("正在后台下载", ShadowToast.getTextOfLatestToast());
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(server.baseUrl() + "/page/download", download.getStringExtra("url"));

        // Robolectric records a started service without running it, so the service is built and
        // started here with the recorded intent.
        Robolectric.buildService(VersionUpdateService.class, download).create().startCommand(0, 1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is saved as update.apk in the external files directory before the installer
        // intent is sent.
        assertTrue(new File(CommonUtils.getContext().getExternalFilesDir(null), "update.apk").length() > 0);
        ShadowLooper.idleMainLooper();
    }
}
