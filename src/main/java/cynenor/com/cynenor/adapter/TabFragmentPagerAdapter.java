/*
 * Supplies the main tab pages and their titles, which are added from outside. There are four pages
 * in tablet mode (contacts, call log, messages, dial pad) and two otherwise (contacts, call log).
 */
package cynenor.com.cynenor.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cynenor.com.cynenor.AppPreferences;
import cynenor.com.cynenor.Fragment.CallLogFragment;
import cynenor.com.cynenor.Fragment.ContactFragment;
import cynenor.com.cynenor.Fragment.DialpadFragment;
import cynenor.com.cynenor.Fragment.MessageFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Main navigation view content status switch management 
 * */

public class TabFragmentPagerAdapter extends FragmentPagerAdapter {

    private List<CharSequence> titles = new ArrayList<>();

    public TabFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addTitle(String title) {
        // Titles are matched to pages by order, so one title must be added per page, in page
        // order, before getPageTitle is asked for that position.
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        if (AppPreferences.isPad()) {
            switch (position) {
                case 0:
                    return new ContactFragment();
                case 1:
                    return new CallLogFragment();
                case 2:
                    return new MessageFragment();
                case 3:
                    return new DialpadFragment();
            }
        } else {
            switch (position) {
                case 0:
                    return new ContactFragment();
                case 1:
                    return new CallLogFragment();
            }

        }
        
        return null;
    }

    @Override
    public int getCount() {
        // Must agree with the switch cases in getItem for the same mode.
        return AppPreferences.isPad() ? 4 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
