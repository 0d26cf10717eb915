/*
 * Hosts the app's main screen: a drawer of sections, one content container holding the current
 * storage list fragment, a toolbar, a message box, a loading spinner and an optional banner ad.
 * onCreate builds these views, restores menu state on a real launch, and registers one receiver
 * for seven local broadcast actions plus one for connectivity changes. Both receivers feed
 * dispatchEvent, which refreshes labels, colors or the list, posting the UI work through the
 * main-thread handler. Navigation goes through navigateTo, which stores the path in the SideMenu
 * singleton and reselects the drawer item. The list fragment reports itself through
 * onStorageFragmentAttached, and onDestroy undoes the registrations and stops both worker
 * handlers.
 */
package com.evletor.rfm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evletor.animation.LoadingSpinner;
import com.evletor.database.UsageTracker;
import com.evletor.js.JsHandler;
import com.evletor.js.JsPredicate;
import com.evletor.js.JsReceiver;
import com.evletor.js.JsRunnable;
import com.evletor.log.AppInfo;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.ads.BannerAdManager;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.config.TaskRunner;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.FirebaseTracker;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.item.ScanManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.base.HackyDrawerLayout;
import com.evletor.rfm.view.dialog.SettingDialog;
import com.evletor.rfm.view.drawer.SideMenuFragment;
import com.evletor.rfm.view.menu.ToolBar;
import com.evletor.rfm.view.menu.TopMenu;
import com.evletor.rfm.view.message.MessageBox;
import com.evletor.rfm.view.storage.ItemListener;
import com.evletor.util.ScreenUtil;

public class HostActivity extends android.support.v7.app.AppCompatActivity
        implements SideMenuFragment.NavigationDrawerCallbacks
{

    /**
     * Appends the instance hash in hex, so log lines from two instances of this activity, such as
     * the old and new one around a recreation, can be told apart.
     */
    private final String logTag = "MainActivity@" + Integer.toHexString(hashCode());

    /**
     * Built on the thread that constructs the activity, which is the main thread, so runnables
     * posted from broadcast handlers touch views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Background handlers handed out through the getters below; both are quit in onDestroy, so
     * they live only as long as this instance.
     */
    private final JsHandler workerOne = new JsHandler(JsHandler.ThreadMode.WORK, "MainActivity", null);
    private final JsHandler workerTwo = new JsHandler(JsHandler.ThreadMode.WORK, "MainActivity", null);
    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy; its events go
     * through the same dispatchEvent as the local broadcasts.
     */
    private final MainReceiver connectivityReceiver = ActivityRegistry.createMainReceiver();
    private ViewGroup bannerLayout;
    /**
     * Passed to the banner manager's delayed load; when the first argument is true, analytics
     * tracking starts. The same instance is given to cancelLoad in onPause so that the pending
     * load can be matched and cancelled. It expects args[0] to be a Boolean.
     */
    private JsPredicate adCallback = new JsPredicate() {
        @Override
        public boolean test(Object... args) {
            if ((boolean) args[0])
            {
                AnalyticsTracker.getInstance().startTracking(HostActivity.this, true);
            }
            return false;
        }
    };

    public Handler getHandler() { return handler; }

    public JsHandler getWorkerOne()
    {
        return workerOne;
    }
    public JsHandler getWorkerTwo()
    {
        return workerTwo;
    }

    /**
     * Reads through sideMenu, so it can only be called after onCreate has looked up the drawer
     * fragment.
     */
    public TopMenu getSideMenuState()
    {
        return sideMenu.getTopMenu();
    }

    public ItemListener getStorageFragment()
    {
        return storageFragment;
    }
    public ToolBar getInfoWindow() { return infoWindow; }
    public MessageBox getMessageBox() { return messageBox; }
    public LoadingSpinner getProgressView() { return progressView; }
    public ExternalLaunchGuard getExternalLaunchGuard() { return externalLaunchGuard; }

    /**
     * Marks that another app is being opened from here (start) or that none took it (cancel).
     */
    public static class ExternalLaunchGuard
    {
        private boolean launching;
        public void start() { launching = true; }
        public void cancel() { launching = false; }
    }
    private final ExternalLaunchGuard externalLaunchGuard = new ExternalLaunchGuard();

    private SideMenuFragment sideMenu;
    private ItemListener storageFragment;
    private ToolBar infoWindow;
    private MessageBox messageBox;
    private LoadingSpinner progressView;

    private TaskRunner navigationHistory;

    /**
     * Looked up lazily by the first analysis event while notifications are enabled, and set back
     * to null when they are disabled, so the next enabled event looks them up again.
     */
    private TextView debugText1, debugText2;

    /**
     * A single receiver instance is registered for all seven local actions, so the one
     * unregisterReceiver call in onDestroy removes every registration.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatchEvent(intent);
        }
    };

    /**
     * Set in onStart and handed to ignoreTiming in onStop for the same visible period.
     */
    private long startTime;
    /**
     * Set once by beginSession; onResume reloads the banner only after this is true.
     */
    private boolean sessionBegun;
    /**
     * True from a fresh onCreate until the first onResume, which uses it to leave the spinner
     * visible on that first resume only.
     */
    private boolean isFreshLaunch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Bound before anything else so the saved state and configuration can be logged before
        // super.onCreate runs; it is unbound near the end of onDestroy.
        RemoteLogger.bind(this);
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "onCreate " + savedInstanceState);
            RemoteLogger.verbose(logTag, "configuration " + getResources().getConfiguration());
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // A null bundle means a real launch rather than a recreation, so orientation setup, menu
        // restore, flag reset and the launch count happen once per launch and not on every
        // rotation.
        if (savedInstanceState == null)
        {
            isFreshLaunch = true;

            ScreenUtil.initOrientation(this);
            SideMenu.getInstance().restore(this);
            AppSettings.getInstance().resetLevelFlags();
            // The reporter forwards each usage event to analytics with a label that joins category
            // and action with an underscore; for example, category a and action b give the label
            // a_b.
            UsageTracker.getInstance().incrementCount(this, "launch", new UsageTracker.EventReporter() {
                @Override
                public void report(String category, String action, long value) {
                    AnalyticsTracker.getInstance().trackEvent(category, action, category + "_" + action, value);
                }
            });
        }

        // Load views
        infoWindow = new ToolBar(this, findViewById(R.id.layoutInfoWindow));
        messageBox = new MessageBox(this,
                findViewById(R.id.layoutMessageBox),
                findViewById(R.id.layoutMessageBoxBack),
                findViewById(R.id.layoutMessageTabBack));
        progressView = new LoadingSpinner(findViewById(R.id.jsLayoutProgress));

        // Set up the drawer.
        sideMenu = (SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        // messageBox must already be built at this point, because the drawer setup receives it.
        sideMenu.setUp(R.id.navigation_drawer, (HackyDrawerLayout) findViewById(R.id.drawer_layout), messageBox);

        // Create broadcast receivers
        connectivityReceiver.setListener(new JsReceiver.ReceiverListener() {
            @Override
            public void receive(Context context, Intent intent) {
                dispatchEvent(intent);
            }
        });
        connectivityReceiver.register(this, ConnectivityManager.CONNECTIVITY_ACTION);
        // Each filter holds a single action, and all seven actions share eventReceiver, so
        // dispatchEvent tells them apart by intent action.
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver,
                new IntentFilter("com.evletor.rfm.free.SERVER_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver,
                new IntentFilter("com.evletor.rfm.free.CHECK_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver,
                new IntentFilter("com.evletor.rfm.free.COLOR_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver,
                new IntentFilter("com.evletor.rfm.free.ANALYSIS_EVENT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver,
                new IntentFilter("com.evletor.rfm.free.UPDATE_HOME_FAVORITES"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver,
                new IntentFilter("com.evletor.rfm.free.UPDATE_HOME_RECENT_FILES"));
        LocalBroadcastManager.getInstance(this).registerReceiver(eventReceiver,
                new IntentFilter("com.evletor.rfm.free.UPDATE_HOME_RECENT_APPS"));

        // Broadcast when the main activity starts running
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.evletor.rfm.free.ACTIVITY_EVENT")
                        .putExtra(AppConstants.ActivityLifecycle.getActionKey(),
                                AppConstants.ActivityLifecycle.ACTIVITY_CREATED));

        applyThemeColor();

        navigationHistory = new TaskRunner(this);
        navigationHistory.setCallback(new TaskRunner.Callback() {});

        // finish() only schedules teardown and does not return, so the banner setup below still
        // runs and onDestroy later detaches it.
        if (AnalyticsTracker.getInstance().checkInstallValid())
        {
            finish();
        }

        bannerLayout = (ViewGroup) findViewById(R.id.layoutBanner);

        // The banner is attached only when the feature is enabled; otherwise the layout keeps its
        // visibility from the XML.
        if (AnalyticsTracker.getInstance().isFeatureEnabled()) {
            bannerLayout.setVisibility(View.VISIBLE);
            BannerAdManager.getInstance().attach(this, bannerLayout, false);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Syncs the drawer indicator once the restored state has been applied; the null check
        // covers a drawer fragment that was never found.
        if (sideMenu != null) {
            sideMenu.syncState();
        }
    }

    @Override
    protected void onDestroy()
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "onDestroy");
        }

        // Called whether or not onCreate attached a banner, and before super.onDestroy, while
        // bannerLayout still holds the views.
        BannerAdManager.getInstance().detach(bannerLayout, false);
        super.onDestroy();

        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.evletor.rfm.free.ACTIVITY_EVENT")
                        .putExtra(AppConstants.ActivityLifecycle.getActionKey(),
                                AppConstants.ActivityLifecycle.ACTIVITY_DESTROYED));
        LocalBroadcastManager.getInstance(this).unregisterReceiver(eventReceiver);

        // Do final cleanup
        connectivityReceiver.unregister(this);
        // The singletons outlive the activity, so their per-screen state is released or reset
        // here.
        Favorites.getInstance().release();
        RecordStore.getInstance().init();

        // Reset scanner state
        ScanManager.getInstance().reset();

        // Stops both background loops; work posted to them after this point is not run by them.
        workerOne.quit();
        workerTwo.quit();
        RemoteLogger.unbind(this);

        navigationHistory.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both the toolbar and the settings dialog, and neither forward
        // depends on requestCode here.
        infoWindow.forwardActivityResult(requestCode, resultCode, data);

        SettingDialog.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "onNewIntent: " + intent);
        }

        // Navigate to the specified location
        navigateTo(intent.getStringExtra("extra_path"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Saves the new orientation and relays it to the toolbar, since the activity itself is not
        // recreated on this path.
        ScreenUtil.setOrientationExtra(this, newConfig.orientation);
        infoWindow.updateOrientation(newConfig.orientation);
    }

    @Override
    protected void onStart()
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "onStart");
        }

        super.onStart();

        // Opens a usage session and records its start; onStop closes the session and reports the
        // timing from startTime.
        UsageTracker.getInstance().startSession(this, "main");
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop()
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "onStop");
        }
        super.onStop();

        UsageTracker.getInstance().stopSession(this, "main", new UsageTracker.EventReporter() {
            @Override
            public void report(String category, String action, long value) {
                AnalyticsTracker.getInstance().trackEvent(category, action, category + "_" + action, value);
            }
        });

        // Marks the current drawer section as no longer visible to analytics, because the screen
        // is stopped.
        AnalyticsTracker.getInstance().setSectionVisible(AnalyticsTracker.toSection(SideMenu.getInstance().getSection()), false);
        AnalyticsTracker.getInstance().ignoreTiming("main", startTime);
    }

    @Override
    protected void onResume()
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "onResume " + isFreshLaunch);
        }

        /** Banner ad */
        BannerAdManager.getInstance().onResume();
        super.onResume();

        // On the first resume after a fresh launch the spinner stays as it is; every later resume
        // hides it.
        if (!isFreshLaunch)
        {
            progressView.hide();
        }
        isFreshLaunch = false;

        if (sessionBegun)
        {
            // After the session has begun, each resume schedules a banner load 10000 ms (10 s)
            // later; onPause cancels it if it is still pending.
            BannerAdManager.getInstance().loadDelayed(bannerLayout, adCallback, 10000L);
        }
    }

    @Override
    protected void onPause()
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "onPause");
        }

        BannerAdManager.getInstance().onPause();
        super.onPause();

        // Cancels a delayed load scheduled in onResume or beginSession, so it does not fire while
        // the screen is paused.
        BannerAdManager.getInstance().cancelLoad(bannerLayout, adCallback);
    }

    /**
     * The sessionBegun guard turns every call after the first into a no-op, so launch reporting,
     * the first banner load and the prompts happen once per activity instance.
     */
    public void beginSession()
    {
        if (!sessionBegun) {
            sessionBegun = true;
            StorageManager.getInstance().reportLaunch(this);

            if (MainController.getInstance().getInitResult() < 1) {
                AnalyticsTracker.getInstance().trackLaunch(SettingsStore.getInstance().isFirstLaunch(this));
            }

            BannerAdManager.getInstance().loadDelayed(bannerLayout, adCallback, 10000L);

            // Show dialogs in order of priority
            if (!showRateDialogIfNeeded())
            {
                showUpgradeDialogIfNeeded();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // The back key closes an open drawer first and only reaches the mode logic when the drawer
        // is closed.
        if (sideMenu.isDrawerOpen()) {
            // Exit drawer with back key
            sideMenu.closeDrawer();
        } else {
            switch (getSideMenuState().getMode()) {
                case MEMORY:
                    // Exit RFM when stack is empty
                    if (messageBox.collapseIfMultiple() && handleBackNavigation(false)) {
                        AppSettings.getInstance().setOptionsBarOpen(this, false);
                        super.onBackPressed();
                    }
                    break;
                case SERVER:
                case CLIENT:
                    // In the server and client modes, back returns to the list without reloading
                    // instead of leaving the activity.
                    showHomeFragment(false);
                    break;
                default:
                    // Ignore command
                    break;
            }
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(SideMenu.SectionType section) {
        // Stores the chosen section, clears the pending flag and forces a fresh fragment even when
        // the section is unchanged.
        SideMenu.getInstance().setSection(this, section);
        AppSettings.getInstance().setPending(false);

        // Update the unified main content fragment
        showHomeFragment(true);
    }

    /**
     * Does nothing until the storage fragment has attached; onStorageFragmentAttached then replays
     * the path from the launch intent.
     */
    public void navigateTo(String newPath)
    {
        if (storageFragment != null)
        {
            if (newPath != null && !newPath.isEmpty())
            {
                if (RemoteLogger.isAvailable())
                {
                    RemoteLogger.verbose(logTag, "go to " + newPath);
                }

                // Update the selected item and go
                SideMenu.getInstance().setPath(this, newPath);
                // Navigation is driven by reselecting the drawer item for the section that setPath
                // has just updated.
                sideMenu.selectItem(SideMenu.getInstance().getSection());
            }
        }
    }

    public void reloadStorage()
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "reload");
        }
        showHomeFragment(true);
    }

    public void goHome()
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "go home");
        }
        navigateTo(SideMenu.getInstance().getItem().path);
    }

    /**
     * Returns true only when there is nowhere to go back to, meaning showSelect is false and the
     * menu is at its default; otherwise it navigates to the parent and returns false. With
     * showSelect true it always goes to the parent, even at the default location.
     */
    public boolean handleBackNavigation(boolean showSelect)
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "go back " + "button=" + showSelect);
        }

        if (showSelect || !SideMenu.getInstance().isAtDefault())
        {
            navigateTo(SideMenu.getInstance().getParentPath());
            return false;
        }
        return true;
    }

    public void applyTopLevelMode(TopMenu.DataSource state)
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "top: " + state);
        }

        // Hide drawer
        sideMenu.closeDrawer();

        // The toolbar is shown only for the server and client sources; other values leave it
        // unchanged.
        switch (state)
        {
            case MEMORY:
                infoWindow.setVisible(false);
                break;
            case SERVER:
            case CLIENT:
                infoWindow.setVisible(true);
                break;
            default:
                // Ignore command
                break;
        }

        messageBox.hideIfVisible();
    }

    public void onStorageFragmentAttached(Fragment fragment)
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "onAttach: " + fragment);
        }

        // The fragment must implement ItemListener, otherwise this cast throws.
        storageFragment = (ItemListener) fragment;

        // Go to pending location and reset intent
        navigateTo(getIntent().getStringExtra("extra_path"));
        // Clears the path after use, so a later attach, such as after a fragment replace, does not
        // navigate there again; navigateTo ignores the empty value.
        getIntent().putExtra("extra_path", "");
    }

    /**
     * Uses the same collapse check as back in memory mode, but without stepping up a level: either
     * finish, or return to the list.
     */
    public void exitOrReturn()
    {
        if (messageBox.collapseIfMultiple()) {
            AppSettings.getInstance().setOptionsBarOpen(this, false);
            finish();
        } else {
            showHomeFragment(false);
        }
    }

    /**
     * Always resets the top menu to memory mode and hides the toolbar. The fragment is replaced
     * only on reload, when none is attached, or when its menu id differs from the current section;
     * for example, with reload false and matching ids, the current fragment is kept.
     */
    private void showHomeFragment(boolean reload)
    {
        if (RemoteLogger.isAvailable())
        {
            RemoteLogger.verbose(logTag, "show: " + getSideMenuState().getMode() +
                    " " + reload + " " + SideMenu.getInstance().getSection() + " " + storageFragment);
        }

        // Update top menu state
        getSideMenuState().applyMode(TopMenu.DataSource.MEMORY);
        infoWindow.setVisible(false);

        // Reuse current fragment when possible
        if (reload || storageFragment == null
                || storageFragment.getMenuId() != SideMenu.getInstance().getSection()) {
            // commit() schedules the replacement rather than performing it immediately.
            getSupportFragmentManager().beginTransaction().replace(R.id.container,
                    ItemListener.newInstance(SideMenu.getInstance().getSection())).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings item is consumed here without any further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Both receivers end here, so each action is handled the same way whichever receiver delivered
     * it. Server events refresh the top menu and toolbar, color events re-theme the views,
     * analysis events drive the two debug texts, and home update events refresh the list fragment.
     */
    private void dispatchEvent(Intent intent)
    {
        switch (intent.getAction())
        {
            case "com.evletor.rfm.free.SERVER_EVENT":
                switch (AppConstants.ServerEvent.fromIntent(intent))
                {
                    // Open, closed and error all refresh both labels and the whole toolbar; info
                    // refreshes only the client label and the connect and server parts; a storage
                    // update refreshes only the storage entry.
                    case LOCALHOST_OPEN:
                        getSideMenuState().refreshClientLabel();
                        getSideMenuState().refreshServerLabel();
                        infoWindow.refreshAll();
                        break;
                    case LOCALHOST_CLOSED:
                    case LOCALHOST_ERROR:
                        getSideMenuState().refreshClientLabel();
                        getSideMenuState().refreshServerLabel();
                        infoWindow.refreshAll();
                        break;
                    case LOCALHOST_INFO:
                        getSideMenuState().refreshClientLabel();
                        infoWindow.refreshConnectAndServer();
                        break;
                    case STORAGE_UPDATED:
                        getSideMenuState().refreshStorage();
                        break;
                    default:
                        // Ignore command
                        break;
                }
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                getSideMenuState().refreshServerLabel();
                infoWindow.refreshAll();
                break;
            // The check and color actions parse their extras with different enums, but both lead
            // to onColorUpdated.
            case "com.evletor.rfm.free.CHECK_EVENT":
                switch (AppConstants.AppearanceAction.fromIntent(intent))
                {
                    case UPDATE_COLOR:
                        onColorUpdated();
                        break;
                    default:
                        // Ignore command
                        break;
                }
                break;
            case "com.evletor.rfm.free.COLOR_EVENT":
                switch (AppConstants.ThemeAction.fromIntent(intent))
                {
                    case UPDATE_COLOR:
                        onColorUpdated();
                        break;
                    default:
                        // Ignore command
                        break;
                }
                break;
            case "com.evletor.rfm.free.ANALYSIS_EVENT":
                // When enabled, each debug view is looked up once and made visible, then text1 and
                // text2 are written independently; a missing extra leaves that view's text as it
                // was. When disabled, the views are hidden and their references dropped.
                if (AppConstants.showNotifications)
                {
                    if (debugText1 == null)
                    {
                        debugText1 = (TextView) findViewById(R.id.textDebug1);
                        if (debugText1 != null)
                        {
                            debugText1.setVisibility(View.VISIBLE);
                        }
                    }
                    if (debugText2 == null)
                    {
                        debugText2 = (TextView) findViewById(R.id.textDebug2);
                        if (debugText2 != null)
                        {
                            debugText2.setVisibility(View.VISIBLE);
                        }
                    }

                    String text = intent.getStringExtra("text1");
                    if (debugText1 != null && text != null)
                    {
                        setDebugText(debugText1, text);
                    }
                    text = intent.getStringExtra("text2");
                    if (debugText2 != null && text != null)
                    {
                        setDebugText(debugText2, text);
                    }
                }
                else
                {
                    if (debugText1 != null)
                    {
                        debugText1.setVisibility(View.GONE);
                        debugText1 = null;
                    }
                    if (debugText2 != null)
                    {
                        debugText2.setVisibility(View.GONE);
                        debugText2 = null;
                    }
                }
                break;
            case "com.evletor.rfm.free.UPDATE_HOME_FAVORITES":
                if (storageFragment != null)
                {
                    // The runnable reads storageFragment when it runs, so it acts on whichever
                    // fragment is attached at that moment, not the one seen by the null check.
                    handler.post(new JsRunnable()
                    {
                        @Override
                        protected void execute()
                        {
                            storageFragment.showHomePage();
                        }
                    });
                }
                break;
            case "com.evletor.rfm.free.UPDATE_HOME_RECENT_FILES":
                if (storageFragment != null)
                {
                    handler.post(new JsRunnable()
                    {
                        @Override
                        protected void execute()
                        {
                            storageFragment.reload();
                        }
                    });
                }
                break;
            case "com.evletor.rfm.free.UPDATE_HOME_RECENT_APPS":
                if (storageFragment != null)
                {
                    handler.post(new JsRunnable()
                    {
                        @Override
                        protected void execute()
                        {
                            storageFragment.updateApplications();
                        }
                    });
                }
                break;
            default:
                // Ignore command
                break;
        }
    }

    /**
     * Text updates are posted to the main handler rather than applied inside the broadcast
     * callback.
     */
    private void setDebugText(final TextView view, final String text)
    {
        handler.post(new JsRunnable()
        {
            @Override
            protected void execute()
            {
                view.setText(text);
            }
        });
    }

    private void applyThemeColor()
    {
        ScreenUtil.setStatusBarColor(this, ColorScheme.getInstance().getPalette().status);
    }

    /**
     * Posts one runnable that re-themes the status bar, top menu, drawer, toolbar and, if one is
     * attached, the list fragment, so all of them change in the same pass.
     */
    private void onColorUpdated()
    {
        // Run on main thread
        handler.post(new JsRunnable()
        {
            @Override
            protected void execute()
            {
                applyThemeColor();
                getSideMenuState().refreshBackground();
                sideMenu.applyColorScheme();
                infoWindow.refreshStatus();

                if (storageFragment != null)
                {
                    storageFragment.updateTheme();
                }
            }
        });
    }

    /**
     * Returns true when a prompt is scheduled. The prompt appears in the list fragment 1000 ms
     * later, and tapping it opens the rate dialog.
     */
    private boolean showRateDialogIfNeeded()
    {
        if (AnalyticsTracker.getInstance().maybePromptRate(this))
        {
            handler.postDelayed(new JsRunnable() {
                @Override
                protected void execute() {
                    storageFragment.showPrompt(R.string.rate_this_app_please, new JsPredicate() {
                        @Override
                        public boolean test(Object... args) {
                            AnalyticsTracker.getInstance().showRateDialog(HostActivity.this);
                            return false;
                        }
                    });
                }
            }, 1000L);

            return true;
        }
        return false;
    }

    private void showUpgradeDialogIfNeeded()
    {
        // Short-circuiting means checkUpgradePrompt is consulted only when the remote version_code
        // is higher than the installed one; for example, installed 40 and remote 41 pass the first
        // test, while 41 and 41 do not.
        if (AppInfo.getVersionCode() < FirebaseTracker.getInstance().getRemoteConfig().getLong("version_code")
                && AnalyticsTracker.getInstance().checkUpgradePrompt(this)) {
            handler.postDelayed(new JsRunnable() {
                @Override
                protected void execute() {
                    storageFragment.showPrompt(R.string.upgrade_to_new_version, new JsPredicate() {
                        @Override
                        public boolean test(Object... args) {
                            AnalyticsTracker.getInstance().showUpgradeDialog(HostActivity.this);
                            return false;
                        }
                    });
                }
            }, 1000L);
        }
    }
}
