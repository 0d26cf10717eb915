/*
 * Supplies the popup's ViewPager with one PopupFragment per playlist slot. It also acts as the
 * pager's page-change listener, passing selection and scroll state on to the host. The two
 * collections track the fragments that are live now: instantiateItem adds them and destroyItem
 * removes them.
 */
package com.evletor.rfm.view.popup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.PopupActivity;

import java.util.ArrayList;
import java.util.List;

public class PopupPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {
    private final String tag = "PopupPagerAdapter@" + Integer.toHexString(hashCode());
    private final PopupActivity host;
    /**
     * Maps each live position to its fragment, so a position can be looked up without asking the
     * fragment manager.
     */
    private final SparseArray<PopupFragment> pages = new SparseArray<>();
    /**
     * Keeps the live positions in the order they were instantiated.
     */
    private final List<Integer> pageIndices = new ArrayList<>();
    /**
     * Stays -1 until the first selection, and it is read only for logging.
     */
    private int currentPage = -1;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public PopupPagerAdapter(final PopupActivity host) {
        super(host.getSupportFragmentManager());
        this.host = host;
    }

    /**
     * Only forgets the tracked pages, and the fragments themselves stay with the fragment manager.
     */
    public void clearPages() {
        pages.clear();
        pageIndices.clear();
    }

    public int getScrollState() {
        return scrollState;
    }

    // Returns the fragment for the page at the given position.
    @Override
    public Fragment getItem(final int position) {
        // Each call builds a fresh fragment that carries only its position, and the fragment loads
        // its item itself.
        return PopupFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        // Positions range from 0 to slot count minus 1, the same range GridAdapter uses.
        return host.getPlaylist().getSlotCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // The superclass may return a fragment that already exists, so it is recorded here whether
        // or not it is new.
        PopupFragment fragment = (PopupFragment) super.instantiateItem(container, position);
        pages.put(position, fragment);
        pageIndices.add(position);
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "instantiateItem: " + position + "/" + pages.size());
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, final int position, final Object page) {
        pages.remove(position);
        // The Integer cast selects List.remove(Object). For example, removing position 3 from [2,
        // 3, 4] leaves [2, 4], while remove(int) would try index 3 and throw.
        pageIndices.remove((Integer) position);
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "destroyItem: " + position + "/" + pages.size());
        }
        super.destroyItem(container, position, page);
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // do nothing
    }

    @Override
    public void onPageSelected(final int position) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onPageSelected: " + currentPage + "->" + position);
        }
        currentPage = position;
        host.selectPage(position);
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
        // The last state is kept so that getScrollState can report whether a swipe is under way.
        scrollState = state;
        host.onActionSelected(state);
    }
}
