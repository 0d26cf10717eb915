/*
 * Shows a three-page help screen that the user swipes through a ViewPager. The adapter builds one
 * fragment per position and passes it the index, and the fragment looks up its image in the static
 * pageInfos table. When a page is selected the activity looks up that page's toolbar title and
 * moves the filled dot of the page indicator. The time of onStart is handed to AnalyticsTracker
 * when the screen stops, and the toolbar's up button closes the screen.
 */
package com.evletor.rfm;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evletor.js.JsRunnable;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;

public class HelpActivity extends android.support.v7.app.AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Shared by the activity for titles, the fragments for images and the adapter for the page
     * count. onCreate binds exactly three dot views, so adding an entry needs a matching dot.
     */
    static PageInfo[] pageInfos = {
            new PageInfo(R.string.help_0, R.drawable.help_0),
            new PageInfo(R.string.help_1, R.drawable.help_1),
            new PageInfo(R.string.help_2, R.drawable.help_2),
    };

    private long startTime;

    Toolbar toolbar;
    ViewPager pager;
    ImageView[] dots = new ImageView[pageInfos.length];
    /**
     * Index of the filled dot, which onPageSelected must clear before moving it.
     */
    int currentPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(pageInfos[0].titleRes);
        toolbar.setNavigationIcon(R.drawable.ic_help_circle_white_24dp);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // 常にバックキーを表示する
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        pager = (ViewPager) findViewById(R.id.viewpager);
        pager.addOnPageChangeListener(this);

        HelpPagerAdapter adapter = new HelpPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        dots[0] = (ImageView) findViewById(R.id.image0);
        dots[1] = (ImageView) findViewById(R.id.image1);
        dots[2] = (ImageView) findViewById(R.id.image2);

        // Called from the UI thread, runOnUiThread runs this at once, so the first page's title is
        // set again before onCreate returns.
        runOnUiThread(new JsRunnable() {
            @Override
            protected void execute() {
                toolbar.setTitle(pageInfos[0].titleRes);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes this activity as the pager's listener once the activity is destroyed.
        pager.clearOnPageChangeListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the start time set in onStart, under the "help" key.
        AnalyticsTracker.getInstance().ignoreTiming("help", startTime);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button closes the screen; the superclass result is still returned.
                finish();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // Page scrolled
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    // Page selected: update title and page indicator
    @Override
    public void onPageSelected(int position) {
        // Example: moving from page 0 to page 2 sets dots[0] to the outline icon and dots[2] to
        // the filled one; currentPage changes in between so that the old dot is the one cleared.
        toolbar.setTitle(pageInfos[position].titleRes);
        dots[currentPage].setImageResource(R.drawable.ic_checkbox_blank_circle_outline_white_24dp);
        currentPage = position;
        dots[currentPage].setImageResource(R.drawable.ic_checkbox_blank_circle_white_24dp);
    }

    // Scroll state changed
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    static class PageInfo {
        int titleRes;
        int iconRes;

        PageInfo(int titleRes, int iconRes) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
        }
    }

    /**
     * Static so the framework can re-create it, and the page index is kept in its arguments
     * because those survive re-creation.
     */
    public static class HelpPageFragment extends Fragment {

        public static HelpPageFragment newInstance(int sectionNumber) {
            HelpPageFragment fragment = new HelpPageFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        // Creates the page view
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_help, container, false);
            ImageView imageView = (ImageView) rootView.findViewById(R.id.image);
            // n is always a position below getCount, so it indexes pageInfos safely.
            int n = this.getArguments().getInt("section_number");
            imageView.setImageResource(pageInfos[n].iconRes);
            return rootView;
        }
    }

    /**
     * FragmentPagerAdapter keeps created fragments in the FragmentManager and calls getItem only
     * for a position with no fragment yet.
     */
    public class HelpPagerAdapter extends FragmentPagerAdapter {

        HelpPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        // Fragment for the given position
        @Override
        public Fragment getItem(int position) {
            return HelpPageFragment.newInstance(position);
        }

        // Number of pages
        @Override
        public int getCount() {
            return pageInfos.length;
        }
    }
}
