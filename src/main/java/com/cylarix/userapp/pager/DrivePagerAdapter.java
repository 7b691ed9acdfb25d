/*
 * Feeds four tab pages to a ViewPager2: each page is a fragment chosen by position and given the
 * isRegular flag the adapter was built with. The flag travels as a fragment argument, so every
 * page from one adapter sees the same value, and the value is kept when the fragment is recreated.
 * The title array fixes the page count at four and supplies the tab labels, index for index with
 * the cases in createFragment.
 */
package com.cylarix.userapp.pager;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.cylarix.userapp.drive.Airtel;
import com.cylarix.userapp.drive.Banglalink;
import com.cylarix.userapp.drive.Grammen;
import com.cylarix.userapp.drive.Robi;

public class DrivePagerAdapter extends FragmentStateAdapter {

    private final String[] tabsName = {"Robi", "Grameen", "Banglalink", "Airtel"};
    /**
     * Assigned only in the constructor and copied into the arguments of every fragment this
     * adapter creates.
     */
    private boolean isRegular;

    public DrivePagerAdapter(@NonNull FragmentActivity fragmentActivity, boolean isRegular) {
        super(fragmentActivity);
        this.isRegular = isRegular;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment fragment;
        switch (position) {
            case 0:
                fragment = new Robi();
                break;
            case 1:
                fragment = new Grammen();
                break;
            case 2:
                fragment = new Banglalink();
                break;
            case 3:
                fragment = new Airtel();
                break;
            // Hit only for positions above 3, which the pager does not ask for while getItemCount
            // is 4.
            default:
                fragment = new Robi();
                break;
        }

        // Pass isRegular to the fragment using Bundle
        Bundle bundle = new Bundle();
        // Each fragment gets a fresh Bundle, so no two pages share one arguments object.
        bundle.putBoolean("isRegular", isRegular);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public int getItemCount() {
        return tabsName.length;
    }

    /**
     * Position must be 0–3; any other value throws ArrayIndexOutOfBoundsException.
     */
    public String getTabTitle(int position) {
        return tabsName[position];
    }
}
