/*
 * Feeds the pager the fragment list it is given, in list order, and labels page i with titles[i].
 */
package com.draradex.neka_adresse;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {
    /**
     * Titles are matched to fragments by index, so getPageTitle throws for any position past the
     * second if the list holds more than two fragments.
     */
    String titles[]={"Localiser","Mes adresses"};
    List<Fragment> myfragments;
    Context mycontext;
    public PagerAdapter(FragmentManager fm, List<Fragment> fragments, Context context) {
        super(fm);
        myfragments = fragments;
        mycontext = context;
    }

    @Override
    public Fragment getItem(int position) {
        return myfragments.get(position);
    }

    @Override
    public int getCount() {
        return myfragments.size();
    }


    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
