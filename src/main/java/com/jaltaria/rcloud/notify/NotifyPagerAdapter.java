/*
 * Supplies the two notification pages to a ViewPager2, tied to the hosting activity's fragment
 * manager and lifecycle.
 */
package com.jaltaria.rcloud.notify;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public final class NotifyPagerAdapter extends FragmentStateAdapter {

    public NotifyPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        switch (position) {
            case 0:
                return new NotifyFragment();
            case 1:
                return new InteractiveMessageFragment();
            // getItemCount limits positions to 0 and 1, so this branch is only a fallback that
            // repeats the first page.
            default:
                return new NotifyFragment();
        }
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
