package com.galdeza.theater.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

/**
 * CenterDialog docked to the bottom of the screen.
 */
public class BottomDialogAlt extends CenterDialog {

    public BottomDialogAlt(Context context, View view, boolean isCancelable, boolean isBackCancelable) {
        // Identical to CenterDialog except the window sits at the bottom.
        super(context, view, isCancelable, isBackCancelable, Gravity.BOTTOM);
    }
}
