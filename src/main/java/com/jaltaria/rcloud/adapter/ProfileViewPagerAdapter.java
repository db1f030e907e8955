/*
 * Feeds a ViewPager2 from a list of ready-made fragments that setFragments replaces wholesale
 * before it refreshes every page. Each page's item id is its fragment's hash code, and getItemId
 * and containsItem both use that same rule, which lets FragmentStateAdapter tell which pages still
 * exist after the list changes.
 */
package com.jaltaria.rcloud.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ViewPager Adapter for the profile pages
 * Supports Fragment management
 */

public final class ProfileViewPagerAdapter extends FragmentStateAdapter {
    /**
     * Holds its own list; setFragments copies the caller's elements into it.
     */
    private final List<Fragment> fragments = new ArrayList<>();

    public ProfileViewPagerAdapter(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @Override
    public int getItemCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment createFragment(int position) {
        // Returns the stored instance instead of building a new one; position must be within 0 to
        // size minus 1.
        return (Fragment)this.fragments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The int hash code is widened to long, so a hash of 42 gives the id 42L.
        return (long)this.fragments.get(position).hashCode();
    }

    // Item ids are the fragments' hash codes, see getItemId
    @Override
    public boolean containsItem(long itemId) {
        if (this.fragments.isEmpty()) {
            return false;
        }

        Iterator<Fragment> iterator = this.fragments.iterator();
        while (iterator.hasNext()) {
            Fragment fragment = iterator.next();
            // The int hash is widened to long here as well, so the values match exactly those
            // returned by getItemId.
            if (fragment.hashCode() == itemId) {
                return true;
            }
        }

        return false;
    }

    public final void setFragments(List<? extends Fragment> fragments) {
        this.fragments.clear();
        this.fragments.addAll(fragments);
        // Every item counts as changed, because the whole list may have been replaced.
        this.notifyDataSetChanged();
    }
}
