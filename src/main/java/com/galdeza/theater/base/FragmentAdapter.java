/*
 * Adds tab titles to MainAdapter's pages. getPageTitle reads titles at the same position, so
 * titles needs at least as many entries as there are fragments, or an IndexOutOfBoundsException is
 * thrown.
 */
package com.galdeza.theater.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.ArrayList;

public class FragmentAdapter extends MainAdapter {
    private ArrayList<String> titles;

    public FragmentAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ArrayList<String> titles) {
        super(fm, fragments);
        this.titles = titles;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
