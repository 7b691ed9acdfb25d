/*
 * Supplies the three pages of a tabbed add-money screen to a ViewPager2 and builds a new fragment
 * for each page when the pager asks for it. One title array sets both the page count and the tab
 * labels, so adding a page means adding a title and a matching case in createFragment.
 */
package com.cylarix.userapp.pager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.cylarix.userapp.addmoney.AddMoney;
import com.cylarix.userapp.addmoney.AutoAddMoney;
import com.cylarix.userapp.addmoney.ManualAddMoney;

public class AddMoneyPagerAdapter extends FragmentStateAdapter {

    /**
     * Each title's index is the pager position it labels, and the array length is the page count.
     */
    private final String[] tabsName = {"Auto AddMoney", "Add Money", "Bank AddMoney"};

    public AddMoneyPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new AutoAddMoney();
            case 1:
                return new AddMoney();
            case 2:
                return new ManualAddMoney();
            // Reached only for a position outside 0–2, which the pager does not request while
            // getItemCount returns 3.
            default:
                return new AutoAddMoney();
        }
    }

    @Override
    public int getItemCount() {
        return tabsName.length;
    }

    /**
     * Called by the tab mediator once per tab; a position outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getTabTitle(int position) {
        return tabsName[position];
    }
}
