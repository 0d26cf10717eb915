/*
 * Builds and refreshes a home screen of four media tiles (video, audio, image, document) and three
 * item grids (favorites, recent folders, applications). View work always goes through the handler.
 * The recent and application grids first read their settings and optionally refresh their lists on
 * the host's second worker, then post their view work back to the handler. The progress view is
 * shown before each batch and hidden by a runnable posted after the binding posts, so on the
 * handler's queue the hide follows the bind. refresh does the full first bind once; the update
 * methods rebind one grid, and only while the root view is visible.
 */
package com.evletor.rfm.view.storage;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.js.ExpandableGridView;
import com.evletor.js.JsRunnable;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.menu.TopMenu;

import java.util.List;

public class HomeSectionController {
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the controller; every view change in this class is routed through it.
     */
    private final Handler handler = new Handler();
    private final HostActivity host;
    private final View rootView;
    /**
     * Set at the start of the first refresh, before any binding has run, so a second refresh that
     * arrives meanwhile already takes the light path.
     */
    private boolean loaded;
    /**
     * Each adapter stays null until its grid is first bound, and keeps its last value when its
     * section is later switched off in the settings.
     */
    private StorageGridAdapter favoriteAdapter;
    private StorageGridAdapter recentAdapter;
    private StorageGridAdapter applicationAdapter;

    HomeSectionController(HostActivity host, View rootView, boolean visible) {
        this.host = host;
        this.rootView = rootView;
        // notifyDataChanged and the three update methods check this visibility and do nothing
        // while the root is GONE.
        this.rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // The first call binds every home section; later calls only refresh the host.
    void refresh() {
        // On later calls beginSession always runs, and the application grid is rebound only when
        // the application list's count is 0.
        if (loaded) {
            host.beginSession();
            if (StorageManager.getInstance().getApps().getCount() == 0L) {
                updateApplications();
            }
        } else {
            loaded = true;
            host.getProgressView().show();
            // Media tiles and favorites have no worker step and bind directly on the handler; this
            // post is queued before anything the worker posts below, so it runs first.
            handler.post(new JsRunnable() {
                @Override
                protected void execute() {
                    bindCategory(SideMenu.SectionType.VIDEO);
                    bindCategory(SideMenu.SectionType.AUDIO);
                    bindCategory(SideMenu.SectionType.IMAGE);
                    bindCategory(SideMenu.SectionType.DOCUMENT);

                    bindFavorites();
                }
            });
            // Both calls pass force false, so no list is refreshed on the first load; only the
            // settings check runs on the worker, and the grids are posted back to the handler.
            host.getWorkerTwo().post(new JsRunnable() {
                @Override
                protected void execute() {
                    try {
                        bindRecent(false);
                        bindApplications(false);
                    } finally {
                        // Posted after the posts made inside bindRecent and bindApplications, so
                        // on the same queue both grids are bound before beginSession and hide
                        // run. The finally hides the progress even when binding throws.
                        handler.post(new JsRunnable() {
                            @Override
                            protected void execute() {
                                host.beginSession();
                                host.getProgressView().hide();
                                // The first-launch flag is cleared before the side menu switches
                                // to the SERVER data source, so this switch happens once per
                                // stored flag.
                                if (SettingsStore.getInstance().isFirstLaunch(host)) {
                                    SettingsStore.getInstance().setFirstLaunch(host, false);
                                    host.getSideMenuState().onModeSelected(TopMenu.DataSource.SERVER);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Redraws the bound grids from their current data without rebinding; adapters still null
     * because their grid was never bound are skipped.
     */
    public void notifyDataChanged() {
        if (rootView.getVisibility() == View.VISIBLE) {
            if (favoriteAdapter != null) {
                favoriteAdapter.notifyDataSetChanged();
            }
            if (recentAdapter != null) {
                recentAdapter.notifyDataSetChanged();
            }
            if (applicationAdapter != null) {
                applicationAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Favorites bind entirely on the handler thread; the hide runnable is posted from inside the
     * bind runnable, so it runs after the bind even if the bind throws.
     */
    void updateFavorites() {
        if (rootView.getVisibility() == View.VISIBLE) {
            host.getProgressView().show();
            handler.post(new JsRunnable() {
                @Override
                protected void execute() {
                    try {
                        bindFavorites();
                    } finally {
                        handler.post(new JsRunnable() {
                            @Override
                            protected void execute() {
                                host.getProgressView().hide();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Passes force true, so the folder list is refreshed on the worker before its grid is rebound;
     * the hide posted in finally lands after the bind post on the same queue.
     */
    void updateRecent() {
        if (rootView.getVisibility() == View.VISIBLE) {
            host.getProgressView().show();
            host.getWorkerTwo().post(new JsRunnable() {
                @Override
                protected void execute() {
                    try {
                        bindRecent(true);
                    } finally {
                        handler.post(new JsRunnable() {
                            @Override
                            protected void execute() {
                                host.getProgressView().hide();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same flow as updateRecent with the application list; refresh also calls it on later passes
     * when the application count is 0.
     */
    void updateApplications() {
        if (rootView.getVisibility() == View.VISIBLE) {
            host.getProgressView().show();
            host.getWorkerTwo().post(new JsRunnable() {
                @Override
                protected void execute() {
                    try {
                        bindApplications(true);
                    } finally {
                        handler.post(new JsRunnable() {
                            @Override
                            protected void execute() {
                                host.getProgressView().hide();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Runs on the handler thread and touches views directly; when the setting is off the section
     * is hidden, and favoriteAdapter keeps whatever it held before.
     */
    private void bindFavorites() {
        final View favoriteView = rootView.findViewById(R.id.layoutHomeFavorite);
        if (SettingsStore.getInstance().isHomeFavoritesEnabled(host)) {
            final SideMenu.MenuItem2 item = SideMenu.itemFor(SideMenu.SectionType.FAVORITE);
            setIcon(favoriteView, item.iconActiveRes);
            setTitle(rootView.findViewById(R.id.layoutHomeFavorite), item.titleRes);
            // Key "1" holds this grid's collapsed state; bindRecent uses "2" and bindApplications
            // uses "3".
            favoriteAdapter = bindGrid(StorageManager.getInstance().getFavorites().getItems(), favoriteView, "1");
            favoriteView.setVisibility(View.VISIBLE);
        } else {
            favoriteView.setVisibility(View.GONE);
        }
    }

    /**
     * Called on the worker: the setting check and the optional refresh run there, and each view
     * change is posted to the handler.
     */
    private void bindRecent(final boolean force) {
        final View recentView = rootView.findViewById(R.id.layoutHomeRecent);
        if (SettingsStore.getInstance().isHomeRecentFilesEnabled(host)) {
            if (force) {
                StorageManager.getInstance().getFolders().refresh(host, true);
            }
            handler.post(new JsRunnable() {
                @Override
                protected void execute() {
                    setIcon(recentView, R.drawable.ic_menu_recent_a);
                    setTitle(rootView.findViewById(R.id.layoutHomeRecent), R.string.recent_file_update);
                    // The folder list is read when the posted runnable runs, so it is read after
                    // the refresh call above has returned.
                    recentAdapter = bindGrid(StorageManager.getInstance().getFolders().getItems(), recentView, "2");
                    recentView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            handler.post(new JsRunnable() {
                @Override
                protected void execute() {
                    recentView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Same pattern as bindRecent, driven by isHomeRecentAppsEnabled; with force, the application list is
     * refreshed on the calling thread first.
     */
    private void bindApplications(final boolean force) {
        final View applicationView = rootView.findViewById(R.id.layoutHomeApplication);
        if (SettingsStore.getInstance().isHomeRecentAppsEnabled(host)) {
            if (force) {
                StorageManager.getInstance().getApps().refresh(host, true);
            }
            handler.post(new JsRunnable() {
                @Override
                protected void execute() {
                    setIcon(applicationView, R.drawable.ic_menu_application_a);
                    setTitle(rootView.findViewById(R.id.layoutHomeApplication), R.string.recent_app_update);
                    applicationAdapter = bindGrid(StorageManager.getInstance().getApps().getItems(), applicationView, "3");
                    applicationView.setVisibility(View.VISIBLE);
                }
            });
        } else {
            handler.post(new JsRunnable() {
                @Override
                protected void execute() {
                    applicationView.setVisibility(View.GONE);
                }
            });
        }
    }

    // The collapsed state of each section is stored under its key.
    private StorageGridAdapter bindGrid(List<Item> items, final View gridView, final String key) {
        // The size label shows the item count, for example "12" for twelve items and "0" for an
        // empty list.
        setSize(gridView, "" + items.size());
        // An empty list gets its own branch because toArray into a one-slot array would hand back
        // that array with null in slot 0, giving the adapter one null item; for one or more items
        // the result has exactly items.size() entries.
        final StorageGridAdapter adapter = items.isEmpty() ? new StorageGridAdapter(host, new Item[0]) : new StorageGridAdapter(host, items.toArray(new Item[1]));
        final HomeGridView grid = (HomeGridView) gridView.findViewById(R.id.homeGrid);
        grid.setMode(ExpandableGridView.ExpandMode.EXPANDED);
        grid.setAdapter(adapter);
        final ImageView upButton = (ImageView) gridView.findViewById(R.id.imageHomeUp);
        // Each click flips the grid's visibility and stores the new state under key, so the next
        // bindGrid for the same key restores it; expand_more marks a collapsed grid and
        // expand_less an open one.
        upButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (grid.getVisibility() == View.VISIBLE) {
                    grid.setVisibility(View.GONE);
                    upButton.setImageResource(R.drawable.ic_button_expand_more_a);
                    SettingsStore.getInstance().setHomeGridCollapsed(host, key, true);
                } else {
                    grid.setVisibility(View.VISIBLE);
                    upButton.setImageResource(R.drawable.ic_button_expand_less_a);
                    SettingsStore.getInstance().setHomeGridCollapsed(host, key, false);
                }
            }
        });
        // The stored state is applied after the listener is attached, so the arrow icon matches
        // the grid's starting visibility.
        if (SettingsStore.getInstance().isHomeGridCollapsed(host, key)) {
            grid.setVisibility(View.GONE);
            upButton.setImageResource(R.drawable.ic_button_expand_more_a);
        } else {
            grid.setVisibility(View.VISIBLE);
            upButton.setImageResource(R.drawable.ic_button_expand_less_a);
        }
        return adapter;
    }

    /**
     * Each of the four media types binds its tile the same way: an icon whose click opens the
     * type's side-menu path, the localized title and the visible item count; any other type is
     * ignored.
     */
    private void bindCategory(SideMenu.SectionType sectionType) {
        switch (sectionType) {
        case VIDEO:
            View videoView = rootView.findViewById(R.id.layoutHomeVideo);
            bindIconAndClick(videoView, R.drawable.ic_icon_video, SideMenu.itemFor(sectionType).path);
            setTitle(rootView.findViewById(R.id.layoutHomeVideo), SideMenu.itemFor(SideMenu.SectionType.VIDEO).titleRes);
            setSize(videoView, "" + StorageManager.getInstance().getVideos().getVisibleSize());
            break;
        case AUDIO:
            View audioView = rootView.findViewById(R.id.layoutHomeAudio);
            bindIconAndClick(audioView, R.drawable.ic_icon_audio, SideMenu.itemFor(sectionType).path);
            setTitle(rootView.findViewById(R.id.layoutHomeAudio), SideMenu.itemFor(SideMenu.SectionType.AUDIO).titleRes);
            setSize(audioView, "" + StorageManager.getInstance().getAudios().getVisibleSize());
            break;
        case IMAGE:
            View galleryView = rootView.findViewById(R.id.layoutHomeImage);
            bindIconAndClick(galleryView, R.drawable.ic_icon_image, SideMenu.itemFor(sectionType).path);
            setTitle(rootView.findViewById(R.id.layoutHomeImage), SideMenu.itemFor(SideMenu.SectionType.IMAGE).titleRes);
            setSize(galleryView, "" + StorageManager.getInstance().getImages().getVisibleSize());
            break;
        case DOCUMENT:
            View documentView = rootView.findViewById(R.id.layoutHomeDocument);
            bindIconAndClick(documentView, R.drawable.ic_icon_document, SideMenu.itemFor(sectionType).path);
            setTitle(rootView.findViewById(R.id.layoutHomeDocument), SideMenu.itemFor(SideMenu.SectionType.DOCUMENT).titleRes);
            setSize(documentView, "" + StorageManager.getInstance().getDocuments().getVisibleSize());
            break;
        default:
            break;
        }
    }

    private void setIcon(View layoutView, int resId) {
        ((ImageView) layoutView.findViewById(R.id.imageHomeIcon)).setImageResource(resId);
    }

    /**
     * The click shows the progress view before navigating, so progress is visible while the host
     * moves to key, which bindCategory fills with a side-menu path.
     */
    private void bindIconAndClick(View layoutView, int resId, final String key) {
        ((ImageView) layoutView.findViewById(R.id.imageHomeIcon)).setImageResource(resId);
        layoutView.findViewById(R.id.layoutHomeMedia).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.getProgressView().show();
                host.navigateTo(key);
            }
        });
    }

    private void setTitle(View layoutView, int resId) {
        ((TextView) layoutView.findViewById(R.id.textHomeName)).setText(LocaleManager.getInstance().getString(resId));
    }

    private void setSize(View layoutView, String s) {
        ((TextView) layoutView.findViewById(R.id.textHomeSize)).setText(s);
    }
}
