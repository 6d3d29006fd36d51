/*
 * Template for screens: onCreate sets the layout the subclass names, then calls initData and after
 * it initView. This order lets views use values read from the intent. hideKeyboard is shared by
 * subclasses.
 */
package com.galdeza.theater.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class BaseActivity extends AppCompatActivity {

    protected abstract int getLayoutResId();

    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // initData first: subclasses read their extras there and initView uses them.
        initData();
        initView(savedInstanceState);
    }

    /**
     * Falls back to the decor view when nothing has focus, so there is always a window token to
     * close the soft keyboard with.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
