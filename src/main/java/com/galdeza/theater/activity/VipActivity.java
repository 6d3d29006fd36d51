/*
 * Shows the open-VIP layout; no views or listeners are wired up.
 */
package com.galdeza.theater.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galdeza.theater.R;

/**
 * @description:开通VIP
 */
public class VipActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_vip);

    }
}
