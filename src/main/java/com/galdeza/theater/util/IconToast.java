/*
 * Shows a centred toast with an icon and text, inflated from a layout on each call. A single
 * shared instance remembers the last toast, so each new one cancels the previous one and toasts do
 * not queue up.
 */
package com.galdeza.theater.util;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdeza.theater.R;

public class IconToast {
    private static IconToast instance;
    private Toast toast;

    public static IconToast getInstance() {
        if (instance == null) {
            instance = new IconToast();
        }
        return instance;
    }

    public void showIconToast(String text, int iconRes) {
        // Cancelling first makes a quick second call replace the first toast instead of waiting
        // behind it.
        if (toast != null) {
            toast.cancel();
        }
        View view = CommonUtils.inflateView(R.layout.toast_icon);
        ((ImageView) view.findViewById(R.id.iv_icon)).setImageResource(iconRes);
        ((TextView) view.findViewById(R.id.tv_text)).setText(text);
        // Built on the application context, so no activity is needed.
        toast = new Toast(CommonUtils.getContext());
        toast.setView(view);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
}
