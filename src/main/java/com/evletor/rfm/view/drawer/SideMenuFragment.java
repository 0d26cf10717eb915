/*
 * Hosts the navigation drawer. onCreateView installs a custom action bar view with a TopMenu,
 * builds one entry per SideMenu item and sends list taps to selectItem. The activity then calls
 * setUp, which finds the drawer container, creates the drawer toggle and selects the current
 * section. selectItem marks the row, closes the drawer and reports the section through
 * NavigationDrawerCallbacks, held between onAttach and onDetach. applyColorScheme repaints the
 * action bar, header and rows from the current palette.
 */
package com.evletor.rfm.view.drawer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.menu.TopMenu;
import com.evletor.rfm.view.message.MessageBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Navigation drawer.
 */
public class SideMenuFragment extends Fragment {
    /**
     * The instance's hash code in hex makes the tag differ per instance, so log lines from several
     * fragments can be told apart.
     */
    private final String tag = "SideMenuFragment@" + Integer.toHexString(hashCode());

    private TopMenu toolbarHelper;

    private DrawerBackground header;

    public TopMenu getTopMenu() {
        return toolbarHelper;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(tag, "onActivityCreated: " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        // Lets this fragment take part in the options menu, so onOptionsItemSelected receives
        // action bar taps, including the home icon.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(tag, "onCreate: " + savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private SideMenuAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(tag, "onCreateView: " + savedInstanceState);

        //init action bar
        final View actionBarLayout = inflater.inflate(R.layout.actionbar, container, false);

        // getTopMenu returns null until this method has run. The object from getActivity() must be a
        // HostActivity, or this cast throws.
        toolbarHelper = new TopMenu((HostActivity) getActivity(), actionBarLayout);

        // getActionBar casts the activity to AppCompatActivity, and the next line needs a support
        // action bar to be present.
        final android.support.v7.app.ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(ColorScheme.getInstance().getPalette().code));

        // The custom view replaces the title, and the home icon is enabled so the drawer toggle
        // can use it as its indicator.
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeButtonEnabled(true);


        actionBar.setCustomView(actionBarLayout);



        final List<SideMenuAdapter.MenuEntry> items = new ArrayList<>();
        for (final SideMenu.MenuItem2 menuItem : SideMenu.getItems()) {
            items.add(new SideMenuAdapter.MenuEntry(menuItem));
        }
        // Rows are inflated with the action bar's themed context, so they follow that theme.
        adapter = new SideMenuAdapter(actionBar.getThemedContext(), items);


        View result = inflater.inflate(R.layout.fragment_side_menu, container, false);

        // The view with id layout inside the fragment view becomes the drawer background, which
        // starts hidden.
        header = new DrawerBackground(result.findViewById(R.id.layout));

        ListView listView = (ListView) result.findViewById(R.id.list);
        //init callbacks
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final SideMenuAdapter.MenuEntry entry = (SideMenuAdapter.MenuEntry) adapter.getItem(position);
                // Entries without data are titles: a tap on one is only logged, and the selection
                // stays as it is.
                if (entry.data == null) {//skip title
                    if (RemoteLogger.isAvailable()) RemoteLogger.verbose(tag, "title");
                } else {
                    selectItem(entry.data.section);
                }
            }
        });

        listView.setAdapter(adapter);

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The object from getActivity() must implement NavigationDrawerCallbacks. If it doesn't, this
        // rethrows with a message that names the requirement.
        try {
            callbacks = (SideMenuFragment.NavigationDrawerCallbacks) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem stops reporting to an activity that is no longer attached.
        callbacks = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home icon tap first by opening or closing the drawer; returning
        // true ends the handling there.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // The action_example item shows a short toast; any other item goes to the superclass.
        if (item.getItemId() == R.id.action_example) {
            Toast.makeText(getContext(), "Example action.", Toast.LENGTH_SHORT).show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private android.support.v7.app.ActionBar getActionBar() {
        return ((android.support.v7.app.AppCompatActivity) getActivity()).getSupportActionBar();
    }


    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final MessageBox messageBox) {
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(tag, "setUp");

        // fragmentId names the container that the drawer opens and closes; isDrawerOpen and
        // closeDrawer act on it. setUp needs the fragment to be attached, since it reads
        // getActivity.
        fragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // leave room for the ad banner
        if (AppConstants.adsEnabled) {
            // With ads enabled, the container's bottom margin becomes the banner height so the
            // drawer ends above the banner; the container's layout params must be
            // MarginLayoutParams or this cast throws.
            final ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) fragmentContainerView.getLayoutParams();
            marginLayoutParams.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.banner_height);
            fragmentContainerView.setLayoutParams(marginLayoutParams);
        }
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon

        drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(
                getActivity(),                    //Host activity
                mDrawerLayout,           //DrawerLayout object
                R.string.navigation_drawer_open,  //open drawer description for accessibility
                R.string.navigation_drawer_close  //close drawer description for accessibility
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can close after the fragment is removed, when getActivity may be
                // null, so it returns early.
                if (!SideMenuFragment.this.isAdded()) return;
                // Rebuilds the options menu so it matches the drawer state.
                SideMenuFragment.this.getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!SideMenuFragment.this.isAdded()) return;
                SideMenuFragment.this.getActivity().supportInvalidateOptionsMenu();
                // Opening the drawer also hides the message box if it is showing.
                messageBox.hideIfVisible();
            }
        };

        // From here on the toggle receives the drawer's slide, open and close events.
        mDrawerLayout.setDrawerListener(drawerToggle);
        // Selects the section SideMenu currently holds, so the activity gets its first callback
        // during setup.
        selectItem(SideMenu.getInstance().getSection());
    }

    public void syncState() {
        // Does nothing before setUp has created the toggle; otherwise brings the indicator in line
        // with whether the drawer is open.
        if (drawerToggle != null) drawerToggle.syncState();
    }

    private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

    private DrawerLayout mDrawerLayout;
    private View fragmentContainerView;
    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks callbacks;

    public boolean isDrawerOpen() {
        // False until setUp has set the drawer layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(fragmentContainerView);
    }

    public void closeDrawer() {
        if (isDrawerOpen()) mDrawerLayout.closeDrawer(fragmentContainerView);
    }

    /**
     * Needs onCreateView to have run, since header and adapter are created there;
     * notifyDataSetChanged makes getView read the new palette.
     */
    public void applyColorScheme() {
        getActionBar().setBackgroundDrawable(new ColorDrawable(ColorScheme.getInstance().getPalette().code));
        header.updateColor();
        adapter.notifyDataSetChanged();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(SideMenu.SectionType section);
    }

    /**
     * Marks the row, closes the drawer, then notifies the activity; the null checks let this run
     * before onCreateView or after onDetach.
     */
    public void selectItem(SideMenu.SectionType section) {
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(tag, "select: " + section);
        if (adapter != null) {
            adapter.markSelected(section);
        }
        closeDrawer();
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(section);
        }
    }
}
