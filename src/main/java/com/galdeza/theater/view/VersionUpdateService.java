/*
 * Runs an app update in two parts. The static start shows an update prompt in the calling
 * Activity, and its positive button starts this service with the download URL. onStartCommand
 * fetches the URL with OkHttp off the main thread, streams the body into update.apk, then hands
 * the file to the package installer and stops the service. A forced update keeps the prompt open
 * with its button disabled during the download; an optional one closes the prompt and shows a
 * toast.
 */
package com.galdeza.theater.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;

import com.galdeza.theater.util.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the new APK to the app's external files dir, then opens the installer.
 */
public class VersionUpdateService extends Service {

    /** Shows the update prompt; forceUpdate "1" means it cannot be dismissed. */
    public static void start(final Activity activity, final String url, String tips, String versionName, String forceUpdate) {
        // Any value other than "1", null included, makes the update optional.
        final boolean forced = "1".equals(forceUpdate);
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + versionName)
                .setMessage(tips)
                .setCancelable(!forced)
                .setPositiveButton("立即更新", null)
                .setNegativeButton(forced ? null : "以后再说", null)
                .show();
        // Set after show() so a forced prompt stays open once the download starts.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL travels in the "url" extra, which onStartCommand reads back.
                activity.startService(new Intent(activity, VersionUpdateService.class).putExtra("url", url));
                if (forced) {
                    ((Button) v).setText("正在下载...");
                    v.setEnabled(false);
                } else {
                    ToastUtils.showToast("正在后台下载");
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The file name is fixed, so each download overwrites the previous one.
        final File apk = new File(getExternalFilesDir(null), "update.apk");
        // enqueue runs the callbacks on OkHttp's worker threads, not on the main thread.
        new OkHttpClient().newCall(new Request.Builder().url(intent.getStringExtra("url")).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The toast is posted to the main looper because this callback runs on a worker
                // thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast("下载失败");
                    }
                });
                stopSelf();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes both streams whether the copy finishes or throws.
                try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(apk)) {
                    // Copies in 8 KB chunks until read returns -1 at the end of the body.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                install(apk);
                stopSelf();
            }
        });
        // Not sticky: a killed process does not bring the service back with a null intent.
        return START_NOT_STICKY;
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(this, "com.galdeza.goldenline.fileProvider", apk)
                : Uri.fromFile(apk);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
