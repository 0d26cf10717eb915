/*
 * Shows one side-menu section, either as the home page or as a file-style list or grid, and keeps
 * the selection, footer statistics and preview pane in step with it. onCreateView reads the
 * section from the arguments; for every section except HOME it builds the path bar, option bar,
 * footer, two DelegatingLists and an adapter that reads shownSet. The first load runs in onResume
 * on the host's worker: a loader picks the source for the section and sets it as resultSet's
 * delegate, then refreshList copies that delegate into shownSet on the main thread so the adapter
 * sees new data only there. Clicks and select-all calls update, in order, the adapter's checked
 * state, the selectedItems list, the option bar, the footer counts (computed on the worker and
 * bound on the main thread) and the active preview.
 */
package com.evletor.rfm.view.storage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evletor.js.JsPredicate;
import com.evletor.js.JsRunnable;
import com.evletor.media.MediaAlbum;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.adaptive.AdaptiveAlbumList;
import com.evletor.rfm.adaptive.AdaptiveApkList;
import com.evletor.rfm.adaptive.AdaptiveFavoriteList;
import com.evletor.rfm.adaptive.AdaptiveFileList;
import com.evletor.rfm.adaptive.AdaptiveShareList;
import com.evletor.rfm.adaptive.DelegatingList;
import com.evletor.rfm.adaptive.ItemSource;
import com.evletor.rfm.adaptive.SortOrders;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.FavoriteRecord;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemAlbum;
import com.evletor.rfm.item.ItemFile;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.AddFolderDialog;
import com.evletor.rfm.view.message.MessageBox;
import com.evletor.util.FileUtils;
import com.evletor.util.PackageUtils;
import com.evletor.util.ScreenUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Passed as this to the CaptureHolder, StorageOptions, adapter and both previews, and answers
 * their StorageHost calls with the parts built in onCreateView.
 */
public class ItemListener extends Fragment implements
        AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        StorageHost {

    /**
     * The hash suffix lets log lines from several instances of this fragment be told apart.
     */
    private final String tag = "StorageFragment@" + Integer.toHexString(hashCode());
    /**
     * A Handler built without a Looper binds to the constructing thread's looper; worker jobs post
     * their UI steps here, so the fragment has to be constructed on the main thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Items the user picked, in click order; buildSelection wraps them for the option bar and
     * other StorageHost callers.
     */
    private final List<Item> selectedItems = new ArrayList<>();

    private Context context;
    private HostActivity host;
    private SideMenu.SectionType menuId;
    /**
     * Written by the loaders on the worker thread; countItems and buildSelection read its delegate
     * directly.
     */
    private DelegatingList resultSet;
    /**
     * What the list shows: it takes resultSet's delegate on the main thread with each notice.
     */
    private DelegatingList shownSet;

    /**
     * Created for every section, with a flag telling whether this is HOME; the fields below stay
     * null for HOME because onCreateView only builds them for other sections.
     */
    private HomeSectionController homePage;
    private PathBar header;
    private MessageBox messageBox;
    private StorageFooter sideBar;
    private AbsListView listView;
    private View promptLayout;
    private TextView promptText;
    private View previewFooter;
    private View previewShow;
    private CaptureHolder resultHandler;
    private StorageOptions selectionMode;
    private StorageItemAdapter adapter;
    /**
     * Points at portPreview or landPreview, chosen by applyOrientation; it stays null until a
     * portrait or landscape orientation has been applied.
     */
    private StoragePreview activePreview;
    private StoragePreview portPreview;
    private StoragePreview landPreview;
    /**
     * Set once the first load has been started, so later resumes only begin a session instead of
     * loading again.
     */
    private boolean loaded;
    /**
     * One past the index of the last visible row, recorded only when the list is scrolled to its
     * end.
     */
    private int totalVisible;
    private boolean scrolling;

    /**
     * The section goes into the arguments under "side_menu_id"; onCreateView reads it back from
     * there, and onSaveInstanceState writes the same key.
     */
    public static ItemListener newInstance(SideMenu.SectionType mid){
        ItemListener instance = new ItemListener();
        Bundle args = new Bundle();
        args.putSerializable("side_menu_id", mid);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Requires onCreateView to have run, since promptText and promptLayout come from the inflated
     * view; a tap on the prompt hides it and then calls onDismiss.test().
     */
    public void showPrompt(int message, JsPredicate onDismiss){

        promptText.setText(message);
        promptLayout.setVisibility(View.VISIBLE);
        promptLayout.setBackgroundColor(ColorScheme.getInstance().getPalette().code);
        promptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptLayout.setVisibility(View.GONE);
                onDismiss.test();
            }
        });
    }

    /**
     * changed is true whenever the fragment is not detached; each part is null-checked because a
     * HOME fragment only has homePage.
     */
    public void updateTheme(){
        boolean changed =  !isDetached();
        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "updateTheme " + changed);
        }
        if(changed){
            if(homePage != null){
                homePage.notifyDataChanged();
            }
            if(selectionMode != null){
                selectionMode.refresh();
            }
            if(messageBox != null){
                messageBox.refreshColors();
            }
            if(sideBar != null){
                sideBar.applyColors();
            }
            // The adapter is null for HOME, so list rows are only redrawn for other sections.
            if(getListAdapter() != null){
                getListAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Only the HOME section reacts; every other section ignores the call.
     */
    public void showHomePage(){
        switch(menuId){
            case HOME:
                if(homePage != null) {
                    homePage.updateFavorites();
                }
                break;

            default:
                break;
        }
    }

    /**
     * HOME only refreshes its recent block; RECENT rebuilds its list on the worker; other sections
     * ignore the call.
     */
    public void reload(){
        switch(menuId){
            case HOME:
                if(homePage != null){
                    homePage.updateRecent();
                }
                break;

            case RECENT:
                host.getProgressView().show();
                host.getWorkerOne().postDelayed(new JsRunnable() {
                    @Override
                    protected void execute() {
                        try {
                            StorageManager.getInstance().getFolders().refresh(context, true);
                            loadRecent();
                            refreshList();
                        } finally {
                            // Posting from finally means the option bar is updated and the
                            // progress view hidden even when the refresh or load throws.
                            mainHandler.post(new JsRunnable() {
                                @Override
                                protected void execute() {
                                    selectionMode.updateOptions();
                                    host.getProgressView().hide();
                                }
                            });
                        }
                    }
                }, 0L);
                break;

            default:
                break;
        }
    }

    /**
     * Only the HOME section reacts; every other section ignores the call.
     */
    public void updateApplications(){
        switch(menuId){
            case HOME:
                if(homePage != null) {
                    homePage.updateApplications();
                }
                break;

            default:
                break;
        }
    }

    @Override
    public String toString() {
        return "StorageFragment{id=" + menuId + "}";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onCreate: " + savedInstanceState);
        }
        super.onCreate(savedInstanceState);

        context = getContext();
        if(savedInstanceState != null){
            // This restored value is replaced in onCreateView, which reads the section from the
            // arguments again.
            menuId = (SideMenu.SectionType) savedInstanceState.getSerializable("side_menu_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "onCreateView: " + savedInstanceState);
        }

        View view = inflater.inflate(R.layout.fragment_storage, container, false);

        // Fragment arguments are kept across recreation, so the section id is available here on
        // both first creation and restore.
        menuId = (SideMenu.SectionType) getArguments().getSerializable("side_menu_id");
        promptLayout = view.findViewById(R.id.layoutPrompt);
        promptText = (TextView) view.findViewById(R.id.textPrompt);
        homePage = new HomeSectionController(host, view.findViewById(R.id.layoutHomePage), menuId == SideMenu.SectionType.HOME);

        // For HOME the method stops after the prompt and home page, leaving the list, previews and
        // selection parts null.
        if(menuId != SideMenu.SectionType.HOME) {
            header = new PathBar(host, view);
            resultHandler = new CaptureHolder(context, view, this, host, savedInstanceState);
            new ShareButton(context, view);
            new FavoriteHolder(context, view);
            messageBox = host.getMessageBox();
            selectionMode = new StorageOptions(host, this, view);
            sideBar = new StorageFooter(view);
            resultSet = new DelegatingList();
            shownSet = new DelegatingList();
            // The adapter is given shownSet rather than resultSet, so the rows only change when
            // refreshList swaps the delegate on the main thread, not while a loader writes
            // resultSet on the worker.
            adapter = new StorageItemAdapter(
                    host,
                    this,
                    selectionMode,
                    shownSet,
                    menuId,
                    AppSettings.getInstance().readGridView(context, menuId));

            // Grid or list comes from the saved per-section setting; only the chosen widget is
            // made visible and receives the adapter, and listView holds it for setViewMode.
            if (adapter.isGridMode()) {
                GridView view2 = (GridView) view.findViewById(R.id.gridStorage);

                view2.setVisibility(View.VISIBLE);
                view2.setAdapter(adapter);
                listView = view2;
            }else{
                ListView view2 = (ListView) view.findViewById(R.id.listStorage);

                view2.setVisibility(View.VISIBLE);
                view2.setAdapter(adapter);
                listView = view2;
            }

            previewFooter = view.findViewById(R.id.imagePreviewPopupFooter);
            previewShow = view.findViewById(R.id.imagePreviewShow);
            landPreview = new StoragePreview(host, this, view.findViewById(R.id.layoutPreviewLand));
            portPreview = new StoragePreview(host, this, view.findViewById(R.id.layoutPreviewPort));
            // Picks the preview for the orientation at creation; onConfigurationChanged repeats
            // this when the orientation changes.
            applyOrientation(ScreenUtil.getOrientation(host));
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "onActivityCreated: " + savedInstanceState);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = (HostActivity) getActivity();
        host.onStorageFragmentAttached(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "onSaveInstanceState: " + outState);
        }
        super.onSaveInstanceState(outState);

        outState.putSerializable("side_menu_id", menuId);
        // resultHandler is null for HOME, which has nothing extra to save.
        if(resultHandler != null){
            resultHandler.saveState(outState);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "old configuration " + getResources().getConfiguration());
            RemoteLogger.verbose(tag, "new configuration: " + newConfig);
        }

        applyOrientation(newConfig.orientation);
    }

    @Override
    public void onDestroyView() {
        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "onDestroyView");
        }
        super.onDestroyView();

        if(activePreview != null){
            activePreview.hide();
        }
        clearSelected();
    }

    @Override
    public void onStart() {
        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "onStart");
        }
        super.onStart();
        // The section is marked visible in analytics on every start.
        AnalyticsTracker.getInstance().setSectionVisible(AnalyticsTracker.toSection(menuId), true);
    }

    @Override
    public void onStop() {
        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "onStop");
        }
        super.onStop();

        if(activePreview != null) {
            activePreview.refreshMedia();
        }
    }

    @Override
    public void onResume() {
        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "onResume");
        }
        super.onResume();

        if (menuId == SideMenu.SectionType.HOME) {
            homePage.refresh();
        } else {
            if(loaded) {
                host.beginSession();
            } else {
                // loaded is set before the job is posted, so a second resume during a slow load
                // does not start another one.
                loaded = true;
                host.getProgressView().show();
                host.getWorkerOne().postDelayed(new JsRunnable() {
                    @Override
                    protected void execute() {
                        try {
                            loadContent();
                            refreshList();
                        } finally {
                            // Posting from finally ensures the progress view is hidden and the
                            // session begun even if loadContent or refreshList throws.
                            mainHandler.post(new JsRunnable() {
                                @Override
                                protected void execute() {
                                    selectionMode.updateOptions();
                                    host.getProgressView().hide();
                                    host.beginSession();
                                }
                            });
                        }
                    }
                }, 0L);
            }
        }
    }

    @Override
    public void onPause() {
        if(RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onPause");
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultHandler != null){
            resultHandler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Item folder = (Item) getListAdapter().getItem(position);

        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "onItemClick: " + position + " " + folder);
        }
        AppSettings.getInstance().setPending(false);

        if(!handleNullItem(folder)){
            if(selectionMode.isMultiMode()){
                getListAdapter().toggleChecked(position);
                toggleSelected(folder);
                selectionMode.updateOptions();
                updateStatistics();
                activePreview.refresh();
            }else if(!handleAlbumClick(folder) && !handleFolderClick(folder)){
                if(AppSettings.getInstance().isAutoStart(context)){
                    // Example with auto-start on: if row 3 is the only checked row, tapping it
                    // unchecks it; tapping row 5 instead checks it and replaces selectedItems with
                    // that single item.
                    if(getListAdapter().isChecked(position) && getListAdapter().getSelectedCount() == 1) {
                        getListAdapter().deselect(position);
                        removeSelected(folder);
                    }else{
                        getListAdapter().setChecked(position, true);
                        addSelected(folder, true);
                    }
                    selectionMode.updateOptions();
                    updateStatistics();
                    activePreview.refresh();
                }else{
                    // With auto-start off, a plain tap runs the item through the preview helper
                    // without changing the selection.
                    StoragePreview.runItem(host, folder);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Item folder = (Item) getListAdapter().getItem(position);

        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "onItemLongClick: " + position + " " + folder);
        }
        AppSettings.getInstance().setPending(false);

        if(!handleNullItem(folder)){
            getListAdapter().toggleChecked(position);
            toggleSelected(folder);
            selectionMode.updateOptions();
            updateStatistics();
            activePreview.refresh();
        }
        // Returning true consumes the long press, so Android does not also deliver onItemClick for
        // it.
        return true;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "onScrollStateChanged: " + scrollState);
        }

        switch(scrollState){
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                if(scrolling){
                    scrolling = false;
                }
                break;

            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                if(!scrolling){
                    scrolling = true;
                }
                break;
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Example: first visible 20 and 10 rows shown in a list of 30 gives visible 30, equal to
        // the total, so totalVisible becomes 30.
        int visible = firstVisibleItem + visibleItemCount;
        if(visible == totalItemCount && totalVisible != visible){
            totalVisible = visible;
        }
    }

    @Override
    public void toggleSelectAll() {
        getListAdapter().toggleSelectAll();
        selectAllItems();
        selectionMode.updateOptions();
        updateStatistics();
        activePreview.refresh();
    }

    @Override
    public void clearSelection() {
        getListAdapter().clearSelection();
        clearSelected();
        selectionMode.updateOptions();
        updateStatistics();
        activePreview.refresh();
    }

    private void applyOrientation(int orientation) {
        // Both previews exist only for sections other than HOME; an orientation other than
        // portrait or landscape leaves the active preview as it was.
        if(landPreview != null && portPreview != null){

            switch(orientation){
                case Configuration.ORIENTATION_PORTRAIT:

                    if(RemoteLogger.isAvailable()){
                        RemoteLogger.verbose(tag, "set configuration port");
                    }
                    activePreview = portPreview;
                    // The footer and show buttons are rebound to the preview now in use, and the
                    // other preview is hidden so only one is on screen.
                    activePreview.bindToggleButtons(previewFooter, previewShow);
                    landPreview.hide();
                    portPreview.refresh();
                    break;

                case Configuration.ORIENTATION_LANDSCAPE:

                    if(RemoteLogger.isAvailable()){
                        RemoteLogger.verbose(tag, "set configuration land");
                    }
                    activePreview = landPreview;
                    activePreview.bindToggleButtons(previewFooter, previewShow);
                    portPreview.hide();
                    landPreview.refresh();
                    break;
            }
        }
    }

    private void loadContent(){
        // Runs on the worker thread; each case sets the path bar and then fills resultSet, while
        // HOME and other sections leave resultSet's delegate as it was.
        switch(menuId){
            case RECENT:
                header.addModePath(menuId);
                loadRecent();
                break;

            case STORAGE:
                // STORAGE lists the file the side menu points at and passes true for both flags,
                // while DOWNLOAD passes false for both.
                File file = SideMenu.getInstance().getFile();
                header.addFilePath(file);
                fillFiles(file, true, true);
                break;

            case FAVORITE:
                header.addModePath(menuId);
                loadFavorites();
                break;

            case SHARE:
                header.addModePath(menuId);
                loadShares();
                break;

            case DOWNLOAD:
                header.addModePath(menuId);
                fillFiles(FileUtils.downloadsDir, false, false);
                break;

            case VIDEO:
            case AUDIO:
            case IMAGE:
            case DOCUMENT:
                // Media sections set their own path inside loadMedia, since it depends on album
                // view.
                loadMedia();
                break;

            case APPLICATION:
                header.addModePath(menuId);
                loadApplications();
                break;

            default:
                break;
        }
    }

    private void fillFiles(File directory, boolean allowAdd, boolean splitFolders){
        // A missing directory leaves resultSet's delegate unchanged, so the list keeps whatever it
        // showed before.
        if(directory.exists()) {
            long start = System.currentTimeMillis();
            AppSettings settings = AppSettings.getInstance();
            // Sort order comes from the section's saved sort key and direction, turned into a
            // comparator by SortOrders.
            File[] files = FileUtils.listFilesSorted(
                    directory,
                    false,
                    splitFolders,
                    true,
                    settings.isLevelSet(menuId),
                    SortOrders.fileComparator(
                            settings.readSortDescending(context, menuId),
                            settings.readSortKey(context, menuId)));

            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(
                        tag,
                        "fillFiles: "
                                + directory
                                + " "
                                + files.length
                                + " "
                                + (System.currentTimeMillis() - start)
                                + "ms");
            }
            resultSet.setDelegate(new AdaptiveFileList(context, files, allowAdd));
        }
    }

    private void loadRecent(){
        AppSettings settings = AppSettings.getInstance();
        List<Item> items = StorageManager.getInstance().getFolders().getRecentItems(
                settings.isLevelSet(menuId),
                settings.readSortDescending(context, menuId),
                settings.readSortKey(context, menuId));

        // The empty case is split out because toArray into a one-slot array would return that slot
        // holding null, giving a one-row list with a null item.
        if(items.isEmpty()) {
            resultSet.setDelegate(new AdaptiveFileList(context, new Item[0], false));
        }else{
            // toArray fills the given array only when it fits exactly, otherwise allocating one of
            // list size; example: 3 recent items give an array of length 3.
            resultSet.setDelegate(new AdaptiveFileList(context, items.toArray(new Item[1]), false));
        }
    }

    private void loadMedia(){
        StorageManager manager = StorageManager.getInstance();
        AppSettings settings = AppSettings.getInstance();
        // In album view the second segment of the side-menu path selects an album: without one,
        // the album list is shown, otherwise the files of that album.
        if(settings.readAlbumView(context, menuId)){
            String path = StorageManager.getSecondSegment(SideMenu.getInstance().getPath());
            if(path == null){
                // The option bar is marked busy whenever the album list is shown.
                selectionMode.setBusy(true);
                header.addModePath(menuId);
                showMedia(
                        manager.getMediaList(menuId, settings.isLevelSet(menuId)),
                        settings.readSortDescending(context, menuId),
                        settings.readSortKey(context, menuId));
            }else{
                header.addItemPath(menuId, manager.getMediaItem(menuId, path));
                showSortedFiles(
                        manager.listFilesByType(context, menuId, path, settings.isLevelSet(menuId)),
                        settings.readSortDescending(context, menuId),
                        settings.readSortKey(context, menuId));
            }
        }else{
            header.addModePath(menuId);
            // Outside album view the null path asks for every file of the section's type rather
            // than one album's.
            showSortedFiles(
                    manager.listFilesByType(context, menuId, null, settings.isLevelSet(menuId)),
                    settings.readSortDescending(context, menuId),
                    settings.readSortKey(context, menuId));
        }
    }

    private void loadApplications(){
        AppSettings settings = AppSettings.getInstance();
        List<PackageUtils.PackageItem> fileList = PackageUtils.listPackages(
                context,
                settings.isLevelSet(menuId));

        // Packages are sorted before being copied out, so the array keeps the chosen order.
        try {
            Collections.sort(
                    fileList,
                    SortOrders.apkComparator(
                            settings.readSortDescending(context, menuId),
                            settings.readSortKey(context, menuId)));
            if (fileList.isEmpty()) {
                resultSet.setDelegate(new AdaptiveApkList(context, new PackageUtils.PackageItem[0]));
            } else {
                resultSet.setDelegate(new AdaptiveApkList(context, fileList.toArray(new PackageUtils.PackageItem[1])));
            }
        }finally{
            // The array already holds the references, so clearing the list afterwards leaves the
            // new delegate intact.
            fileList.clear();
        }
    }

    private void loadFavorites(){
        AppSettings settings = AppSettings.getInstance();
        // Favorites arrive already sorted by the given settings, so no comparator is applied here.
        List<FavoriteRecord> favorites = Favorites.getInstance().getFavorites(
                context,
                settings.isLevelSet(menuId),
                settings.readSortDescending(context, menuId),
                settings.readSortKey(context, menuId));

        try {
            if (favorites.isEmpty()) {
                resultSet.setDelegate(new AdaptiveFavoriteList(context, new FavoriteRecord[0]));
            } else {
                resultSet.setDelegate(new AdaptiveFavoriteList(context, favorites.toArray(new FavoriteRecord[1])));
            }
        }finally{
            favorites.clear();
        }
    }

    private void loadShares(){
        AppSettings settings = AppSettings.getInstance();
        // Shares come from the record store already sorted by the given settings.
        List<ShareRecord> shares = RecordStore.getInstance().getItems(
                context,
                settings.isLevelSet(menuId),
                settings.readSortDescending(context, menuId),
                settings.readSortKey(context, menuId));

        try {
            if (shares.isEmpty()) {
                resultSet.setDelegate(new AdaptiveShareList(context, new ShareRecord[0]));
            } else {
                resultSet.setDelegate(new AdaptiveShareList(context, shares.toArray(new ShareRecord[1])));
            }
        }finally{
            shares.clear();
        }
    }

    /**
     * The comparator is built from the flag and field the caller passes, which are the section's
     * saved sort direction and key.
     */
    private void showSortedFiles(List<File> fileList, boolean ascending, String field){
        try {
            // Sorting happens in place on the passed list, which is then copied out and cleared as
            // in the other loaders.
            Collections.sort(fileList, SortOrders.fileComparator(ascending, field));
            if (fileList.isEmpty()) {
                resultSet.setDelegate(new AdaptiveFileList(context, new File[0], false));
            } else {
                resultSet.setDelegate(new AdaptiveFileList(context, fileList.toArray(new File[1]), false));
            }
        }finally{
            fileList.clear();
        }
    }

    private void showMedia(List<MediaAlbum> albumList, boolean ascending, String field){
        // Albums are sorted in place, then copied out with the same empty-list split as the other
        // loaders.
        Collections.sort(albumList, SortOrders.mediaComparator(ascending, field));
        if (albumList.isEmpty()) {
            resultSet.setDelegate(new AdaptiveAlbumList(context, new MediaAlbum[0]));
        } else {
            resultSet.setDelegate(new AdaptiveAlbumList(context, albumList.toArray(new MediaAlbum[1])));
        }
    }

    private void refreshList(){
        // Called on the worker after a load; the footer totals are counted on this thread, and
        // only the swap and redraw are posted.
        if(!isDetached()) {
            // Zero selected means every item is counted, since a fresh load has no selection yet.
            countItems(0);
            mainHandler.post(new JsRunnable() {
                @Override
                protected void execute() {
                    // isDetached() is checked again because this post runs later than the first check.
                    if (!isDetached()) {
                        // shownSet takes the same delegate object as resultSet, so after this the
                        // adapter and the counters read the same source.
                        shownSet.setDelegate(resultSet.getDelegate());
                        getListAdapter().notifyDataSetChanged();
                    }
                }
            });
        }
    }

    private void updateStatistics(){

        if(!isDetached()) {

            host.getWorkerOne().postDelayed(new JsRunnable() {
                @Override
                protected void execute() {
                    countItems(getListAdapter().getSelectedCount());
                }
            }, 0L);
        }
    }

    private void countItems(int selectedCount){
        // A fresh info object is filled and handed to the main thread, so no counter is shared
        // between runs.
        final StorageFooter.FooterInfo info = new StorageFooter.FooterInfo();
        info.selectedCount = selectedCount;

        ItemSource sources = resultSet.getDelegate();

        // Each branch reads the typed array of the current source, assuming its index i matches
        // row i of resultSet.
        if(sources instanceof AdaptiveFileList){
            StorageManager storage = StorageManager.getInstance();
            File[] files = ((AdaptiveFileList)sources).getFiles();
            for(int i = 0; i < resultSet.getLength(); i++){
                // Example: 10 files, 3 selected, one of them a folder: folders 1, files 2, and
                // size and duration summed over those 2 files only.
                if(selectedCount == 0 || resultSet.isSelected(i)){
                    if(files[i].isDirectory()){
                        info.folders++;
                    }else {
                        info.files++;
                        info.size += files[i].length();
                        info.duration += storage.getFileDuration(context, files[i]);
                    }
                }
            }
        }else if(sources instanceof AdaptiveAlbumList){
            MediaAlbum[] albums = ((AdaptiveAlbumList)sources).getAlbums();
            for(int i = 0; i < resultSet.getLength(); i++){
                if(selectedCount == 0 || resultSet.isSelected(i)){
                    info.albums++;
                    info.size += albums[i].size;
                    info.duration += albums[i].duration;
                }
            }
        }else if(sources instanceof AdaptiveApkList){
            PackageUtils.PackageItem[] files = ((AdaptiveApkList)sources).getApks();

            for(int i = 0; i < resultSet.getLength(); i++){
                if(selectedCount == 0 || resultSet.isSelected(i)){
                    info.apps++;
                    info.size += files[i].getSize();
                }
            }
        }else if(sources instanceof AdaptiveFavoriteList || sources instanceof AdaptiveShareList){
            // Favorites and shares hold mixed kinds, so they are tallied per item instead of from
            // a typed array.
            tallySelection(info);
        }

        // The footer is bound on the main thread, and skipped if the fragment detached while the
        // count ran.
        mainHandler.post(new JsRunnable() {
            @Override
            protected void execute() {
                if(!isDetached()) {
                    sideBar.bind(info);
                }
            }
        });
    }

    private void tallySelection(StorageFooter.FooterInfo info) {
        for (int i = 0; i < resultSet.getLength(); i++) {
            // Uses the selected count stored in info, so zero again means all rows are tallied.
            if (info.selectedCount == 0 || resultSet.isSelected(i)) {
                Item file = resultSet.getItem(i);
                switch (file.kind) {
                    case FILE:
                        // Items reporting isDirectory() are counted as folders, matching
                        // handleFolderClick, which opens them as paths.
                        if (file.isDirectory()) {
                            info.folders++;
                        } else {
                            info.files++;
                            info.size += file.getLength();
                            info.duration += ((ItemFile) file).duration;
                        }
                        break;

                    // Albums add their reported length and duration but are not counted as files.
                    case ALBUM:
                        info.albums++;
                        info.size += file.getLength();
                        info.duration += ((ItemAlbum) file).duration;
                        break;

                    case APK:
                        info.apps++;
                        info.size += file.getLength();
                        break;

                    // Menu entries only raise their own count and add no size.
                    case MENU:
                        info.menus++;
                        break;

                }
            }
        }
    }

    /**
     * Returns true only for a NULL-kind item, telling both click handlers to stop after the
     * add-folder dialog opens.
     */
    private boolean handleNullItem(Item folder){
        boolean exit = false;
        switch(folder.kind){
            case NULL:
                final AddFolderDialog dialog = new AddFolderDialog(context);
                // The storage is reloaded only when the dialog was confirmed, not on every
                // dismissal.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog1) {
                        if(dialog.isConfirmed()){
                            host.reloadStorage();
                        }
                    }
                });
                dialog.show();
                selectionMode.updateOptions();
                exit = true;
                break;
        }
        return exit;
    }

    /**
     * Returns true for an album, after navigating to its relative path.
     */
    private boolean handleAlbumClick(Item folder){
        boolean handled = false;
        switch(folder.kind){
            case ALBUM:
                host.navigateTo(folder.getRelativePath());
                handled = true;
                break;
        }
        return handled;
    }

    /**
     * Returns true for an item that is a directory, after navigating to its relative path.
     */
    private boolean handleFolderClick(Item folder){
        boolean handled = false;
        if(folder.isDirectory()) {
            host.navigateTo(folder.getRelativePath());
            handled = true;
        }
        return  handled;
    }

    /**
     * Passing true makes this a single selection: the list is emptied first, as auto-start single
     * taps need.
     */
    private void addSelected(Item item, boolean clearPrevious){
        // No duplicate check is made here; toggleSelected checks contains first.
        if(clearPrevious) {
            selectedItems.clear();
        }
        selectedItems.add(item);
    }

    /**
     * List.remove(Object) drops the first element equal to the item under equals().
     */
    private void removeSelected(Item item){
        selectedItems.remove(item);
    }

    private void clearSelected(){
        selectedItems.clear();
    }

    private void toggleSelected(Item item){
        // Membership is decided by equals(), so the same item clicked twice is removed rather than
        // added again.
        if(selectedItems.contains(item)) {
            removeSelected(item);
        }else{
            addSelected(item, false);
        }
    }

    /**
     * The list is rebuilt from the adapter: filled with every row when all are now selected, left
     * empty when the toggle cleared them.
     */
    private void selectAllItems(){
        clearSelected();
        DelegatingList selection = getListAdapter().getSelection();
        if(selection.isAllSelected()) {
            for (int i = 0; i < selection.getLength(); i++) {
                addSelected(selection.getItem(i), false);
            }
        }
    }

    /**
     * Wraps selectedItems in the same list type as the current source, so callers get items of the
     * kind they expect.
     */
    private ItemSource buildSelection(){
        ItemSource sources = resultSet.getDelegate();
        ItemSource selectedItems;
        if(sources instanceof AdaptiveFileList){
            selectedItems = new AdaptiveFileList(
                    context,
                    this.selectedItems.toArray(new Item[0]));
        }else if(sources instanceof AdaptiveApkList){
            selectedItems = new AdaptiveApkList(
                    context,
                    this.selectedItems.toArray(new Item[0]));
        }else if(sources instanceof AdaptiveFavoriteList){
            selectedItems = new AdaptiveFavoriteList(
                    context,
                    this.selectedItems.toArray(new Item[0]));
        }else if(sources instanceof AdaptiveShareList){
            selectedItems = new AdaptiveShareList(
                    context,
                    this.selectedItems.toArray(new Item[0]));
        }else if(sources instanceof AdaptiveAlbumList){
            selectedItems = new AdaptiveAlbumList(
                    context,
                    this.selectedItems.toArray(new Item[0]));
        }else {
            // When the source is of another type, for example before any load, the whole resultSet
            // is returned instead of the picked items.
            selectedItems = resultSet;
        }
        return selectedItems;
    }

    public SideMenu.SectionType getMenuId() {
        return menuId;
    }

    /**
     * These StorageHost accessors return the parts built in onCreateView, so all but the adapter
     * and option bar can be null for HOME, and getOverlay follows the orientation.
     */
    @Override
    public MessageBox getFileList() {
        return messageBox;
    }

    @Override
    public StorageListAdapter getListAdapter() {
        return adapter;
    }

    @Override
    public StorageOptions getFooter() {
        return selectionMode;
    }

    @Override
    public StoragePreview getOverlay() {
        return activePreview;
    }

    @Override
    public PathBar getDialogs() {
        return header;
    }

    @Override
    public ItemSource getSelection(){
        return buildSelection();
    }

    @Override
    public void setViewMode(final int viewMode) {
        mainHandler.post(new JsRunnable() {
            @Override
            protected void execute() {
                if(listView.getLastVisiblePosition() < viewMode) {
                    listView.smoothScrollToPosition(viewMode);
                }
            }
        });
    }
}
