package com.galdeza.theater.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.galdeza.theater.R;

/**
 * Dialog showing the given view full width, centred on screen.
 */
public class CenterDialog extends Dialog {

    /** isCancelable: a touch outside closes it; isBackCancelable: the back key closes it. */
    public CenterDialog(Context context, View view, boolean isCancelable, boolean isBackCancelable) {
        this(context, view, isCancelable, isBackCancelable, Gravity.CENTER);
    }

    protected CenterDialog(Context context, View view, boolean isCancelable, boolean isBackCancelable, int gravity) {
        super(context, R.style.AppTheme_Dialog);
        // Must come before setContentView, or requestWindowFeature throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        // The argument names swap here on purpose: setCancelable governs the back key,
        // setCanceledOnTouchOutside the outside touch.
        setCancelable(isBackCancelable);
        setCanceledOnTouchOutside(isCancelable);
        Window window = getWindow();
        window.setGravity(gravity);
        // Fills the screen width; any side margins come from the dialog style.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }
}
