/*
 * Drives the option strip of a storage listing. Icons either write a per-section AppSettings value
 * and ask the host to reload, or act on the browser's selection through its MessageBox and
 * clipboard. updateOptions redraws every icon. A global pending flag picks the sort panel or the
 * action panel. The action panel then depends on the section captured at construction, the
 * clipboard mode, the selection count, busy and multiMode. Listeners that change the panel call
 * updateOptions afterwards, and the constructor ends with one call so the first draw matches
 * stored settings.
 */
package com.evletor.rfm.view.storage;

import android.view.View;
import android.widget.ImageView;

import com.evletor.js.JsPredicate;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.message.MessageBox;
import com.evletor.util.ZipUtils;

import java.io.IOException;

public class StorageOptions {
    /**
     * Includes the identity hash so log lines from separate instances can be told apart.
     */
    private final String tag = "StorageOptions@" + Integer.toHexString(hashCode());
    private final HostActivity host;
    private final StorageHost browser;
    /**
     * Section read from the side menu once. Every setting read or written below is keyed by it, so
     * this instance keeps using it even if the side menu later changes section.
     */
    private final SideMenu.SectionType mode;

    private final ImageView imageTool;
    private final View layoutOptions;
    private final ImageView imageOptionSort;
    private final ImageView imageOptionSortUp;
    private final ImageView imageOptionSortDown;
    private final ImageView imageOptionSortName;
    private final ImageView imageOptionSortSize;
    private final ImageView imageOptionSortTime;
    private final ImageView imageOptionHidden;
    private final ImageView imageOptionGrid;
    private final ImageView imageOptionAlbum;
    private final ImageView imageOptionMulti;
    private final ImageView imageOptionAll;
    private final ImageView imageOptionExport;
    private final ImageView imageOptionZip;
    private final ImageView imageOptionUnzip;
    private final ImageView imageOptionCopy;
    private final ImageView imageOptionMove;
    private final ImageView imageOptionDelete;
    private final ImageView imageOptionRename;
    private final ImageView imageOptionCancel;

    /**
     * While true, media sections hide rename, delete and export. It is set by setBusy and only
     * takes effect on the next updateOptions.
     */
    private boolean busy;
    /**
     * Changed only through toggleMultiMode, which tells the list adapter and overlay about each
     * change.
     */
    private boolean multiMode;

    StorageOptions(HostActivity host, StorageHost browser, View itemView){
        this.host = host;
        this.browser = browser;
        this.mode = SideMenu.getInstance().getSection();

        imageTool = itemView.findViewById(R.id.imageTool);
        layoutOptions = itemView.findViewById(R.id.layoutOptions);
        imageOptionSort = itemView.findViewById(R.id.imageOptionSort);
        imageOptionSortUp = itemView.findViewById(R.id.imageOptionSortUp);
        imageOptionSortDown = itemView.findViewById(R.id.imageOptionSortDown);
        imageOptionSortName = itemView.findViewById(R.id.imageOptionSortName);
        imageOptionSortSize = itemView.findViewById(R.id.imageOptionSortSize);
        imageOptionSortTime = itemView.findViewById(R.id.imageOptionSortTime);
        imageOptionHidden = itemView.findViewById(R.id.imageOptionHidden);
        imageOptionGrid = itemView.findViewById(R.id.imageOptionGrid);
        imageOptionAlbum = itemView.findViewById(R.id.imageOptionAlbum);
        imageOptionMulti = itemView.findViewById(R.id.imageOptionMulti);
        imageOptionAll = itemView.findViewById(R.id.imageOptionAll);
        imageOptionExport = itemView.findViewById(R.id.imageOptionExport);
        imageOptionZip = itemView.findViewById(R.id.imageOptionZip);
        imageOptionUnzip = itemView.findViewById(R.id.imageOptionUnzip);
        imageOptionCopy = itemView.findViewById(R.id.imageOptionCopy);
        imageOptionMove = itemView.findViewById(R.id.imageOptionMove);
        imageOptionDelete = itemView.findViewById(R.id.imageOptionDelete);
        imageOptionRename = itemView.findViewById(R.id.imageOptionRename);
        imageOptionCancel = itemView.findViewById(R.id.imageOptionCancel);

        // Flips the persisted open flag and applies the matching icon and strip visibility. The
        // same mapping is applied below so the strip starts in its stored state.
        imageTool.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppSettings settings = AppSettings.getInstance();
                boolean enabled = !settings.isOptionsBarOpen(host);
                settings.setOptionsBarOpen(host, enabled);
                if(enabled) {
                    imageTool.setImageResource(R.drawable.ic_option_tool_a);
                    layoutOptions.setVisibility(View.VISIBLE);
                }
                else{
                    imageTool.setImageResource(R.drawable.ic_option_tool_i);
                    layoutOptions.setVisibility(View.GONE);
                }
            }
        });

        if(AppSettings.getInstance().isOptionsBarOpen(host)){
            imageTool.setImageResource(R.drawable.ic_option_tool_a);
            layoutOptions.setVisibility(View.VISIBLE);
        }
        else{
            imageTool.setImageResource(R.drawable.ic_option_tool_i);
            layoutOptions.setVisibility(View.GONE);
        }

        imageOptionSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the pending flag, which decides whether updateOptions draws the sort panel
                // or the action panel. Unlike the sort settings, it is not keyed by section.
                boolean pending = !AppSettings.getInstance().isPending();
                AppSettings.getInstance().setPending(pending);
                updateOptions();
            }
        });

        imageOptionSortUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The direction and key listeners write the setting for this section and reload
                // the storage view. They do not call updateOptions themselves.
                AppSettings.getInstance().writeSortDescending(host, mode,false);
                host.reloadStorage();
            }
        });

        imageOptionSortDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Down writes true. updateOptions draws the down arrow as active when
                // readSortDescending is true.
                AppSettings.getInstance().writeSortDescending(host, mode,true);
                host.reloadStorage();
            }
        });

        imageOptionSortName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.getInstance().writeSortKey(host, mode,"n");
                host.reloadStorage();
            }
        });

        imageOptionSortSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.getInstance().writeSortKey(host, mode,"s");
                host.reloadStorage();
            }
        });

        imageOptionSortTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings.getInstance().writeSortKey(host, mode,"t");
                host.reloadStorage();
            }
        });

        imageOptionHidden.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings settings = AppSettings.getInstance();
                // Toggles the per-section level flag that the hidden icon shows. Grid and album
                // below toggle their stored flags the same way before reloading.
                boolean enable = !settings.isLevelSet(mode);
                settings.setLevelSet(mode, enable);
                host.reloadStorage();
            }
        });

        imageOptionGrid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings settings = AppSettings.getInstance();
                boolean ongrid = !settings.readGridView(host, mode);
                settings.writeGridView(host, mode,ongrid);
                host.reloadStorage();
            }
        });

        imageOptionAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppSettings settings = AppSettings.getInstance();
                boolean onalbum = !settings.readAlbumView(host, mode);
                settings.writeAlbumView(host, mode,onalbum);
                host.reloadStorage();
            }
        });

        imageOptionMulti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Multi mode is flipped first so that showMultiOptions, reached through
                // updateOptions, draws the new state.
                toggleMultiMode();
                updateOptions();
            }
        });

        imageOptionAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                browser.toggleSelectAll();
            }
        });

        imageOptionExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export, zip, unzip and delete each stage the current folder and the adapter's
                // selection as TEMP before calling the MessageBox action. The clipboard therefore
                // holds the selection as it was at click time.
                MessageBox messageBox = browser.getFileList();
                messageBox.getClipBoard().setFromSelection(
                        SideMenu.getInstance().getFile(),
                        browser.getListAdapter().getSelection(),
                        MessageBox.ClipBoard.Mode.TEMP);
                messageBox.shareSelected(mode);
            }
        });

        imageOptionZip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageBox messageBox = browser.getFileList();
                messageBox.getClipBoard().setFromSelection(
                        SideMenu.getInstance().getFile(),
                        browser.getListAdapter().getSelection(),
                        MessageBox.ClipBoard.Mode.TEMP);
                messageBox.archiveSelected();
            }
        });

        imageOptionUnzip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageBox messageBox = browser.getFileList();
                messageBox.getClipBoard().setFromSelection(
                        SideMenu.getInstance().getFile(),
                        browser.getListAdapter().getSelection(),
                        MessageBox.ClipBoard.Mode.TEMP);
                messageBox.unarchiveSelected();
            }
        });

        imageOptionCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copy works in two steps. The first click stores the selection in COPY mode and
                // redraws, so STORAGE shows the copy icon with cancel. A click while in COPY runs
                // copySelected, whose callback redraws the strip and returns false. Move below
                // works the same way with MOVE and cutSelected.
                MessageBox messageBox = browser.getFileList();
                MessageBox.ClipBoard clipBoard = messageBox.getClipBoard();
                if(clipBoard.getMode() == MessageBox.ClipBoard.Mode.COPY){
                    messageBox.copySelected(new JsPredicate() {
                        @Override
                        public boolean test(Object... items) {
                            updateOptions();
                            return false;
                        }
                    });
                }
                else {
                    clipBoard.setFromSelection(
                            SideMenu.getInstance().getFile(),
                            browser.getListAdapter().getSelection(),
                            MessageBox.ClipBoard.Mode.COPY);
                    updateOptions();
                }
            }
        });

        imageOptionMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageBox messageBox = browser.getFileList();
                MessageBox.ClipBoard clipBoard = messageBox.getClipBoard();
                if(clipBoard.getMode() == MessageBox.ClipBoard.Mode.MOVE){
                    messageBox.cutSelected(new JsPredicate() {
                        @Override
                        public boolean test(Object... items) {
                            updateOptions();
                            return false;
                        }
                    });
                }
                else {
                    clipBoard.setFromSelection(
                            SideMenu.getInstance().getFile(),
                            browser.getListAdapter().getSelection(),
                            MessageBox.ClipBoard.Mode.MOVE);
                    updateOptions();
                }
            }
        });

        imageOptionDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageBox messageBox = browser.getFileList();
                messageBox.getClipBoard().setFromSelection(
                        SideMenu.getInstance().getFile(),
                        browser.getListAdapter().getSelection(),
                        MessageBox.ClipBoard.Mode.TEMP);
                messageBox.deleteSelected();
            }
        });

        imageOptionRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rename passes the selection straight to the MessageBox and leaves the clipboard
                // untouched.
                browser.getFileList().renameSelected(browser.getListAdapter().getSelection());
            }
        });

        imageOptionCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the staged entries and redraws. With the clipboard in neither COPY nor
                // MOVE, updateClipboardOptions lets the default STORAGE actions be drawn.
                browser.getFileList().getClipBoard().clear();
                updateOptions();
            }
        });

        // First draw from the stored settings, so the strip matches them before any click.
        updateOptions();
    }

    boolean isMultiMode() {
        return multiMode;
    }

    private void toggleMultiMode(){
        multiMode = !multiMode;
        // Notifies the adapter and refreshes the overlay so the list reflects the new mode. The
        // option icons are not redrawn here.
        browser.getListAdapter().notifyDataSetChanged();
        browser.getOverlay().refresh();
    }

    public void setBusy(boolean busy){
        // Only records the flag; call refresh or updateOptions for the buttons to change.
        this.busy = busy;
    }

    public void refresh(){
        updateOptions();
    }

    public void updateOptions(){
        if(RemoteLogger.isAvailable()){
            RemoteLogger.verbose(tag, "update");
        }
        AppSettings settings = AppSettings.getInstance();
        // sort keys: "n" name, "s" size, "t" time
        if(settings.isPending()){
            // The sort icon combines key and direction. Each key switch has no default, so a key
            // other than n, s or t leaves the icon as it was. Example: key s with descending true
            // draws the down size icon.
            switch (settings.readSortKey(host, mode)){
                case "n":
                    imageOptionSort.setImageResource(settings.readSortDescending(host, mode)?R.drawable.ic_option_sort_dn_name_a:R.drawable.ic_option_sort_up_name_a);
                    break;
                case "s":
                    imageOptionSort.setImageResource(settings.readSortDescending(host, mode)?R.drawable.ic_option_sort_dn_size_a:R.drawable.ic_option_sort_up_size_a);
                    break;
                case "t":
                    imageOptionSort.setImageResource(settings.readSortDescending(host, mode)?R.drawable.ic_option_sort_dn_time_a:R.drawable.ic_option_sort_up_time_a);
                    break;
            }

            // The arrows mirror readSortDescending: true makes down active and up inactive, false
            // does the reverse.
            imageOptionSortUp.setVisibility(View.VISIBLE);
            imageOptionSortDown.setVisibility(View.VISIBLE);
            if(settings.readSortDescending(host, mode)){
                imageOptionSortUp.setImageResource(R.drawable.ic_option_sort_up_i);
                imageOptionSortDown.setImageResource(R.drawable.ic_option_sort_dn_a);
            }
            else{
                imageOptionSortUp.setImageResource(R.drawable.ic_option_sort_up_a);
                imageOptionSortDown.setImageResource(R.drawable.ic_option_sort_dn_i);
            }

            imageOptionSortName.setVisibility(View.VISIBLE);
            imageOptionSortSize.setVisibility(View.VISIBLE);
            imageOptionSortTime.setVisibility(View.VISIBLE);

            // Exactly one of name, size and time is drawn active, matching the stored key.
            switch (settings.readSortKey(host, mode)){
                case "n":
                    imageOptionSortName.setImageResource(R.drawable.ic_option_sort_name_a);
                    imageOptionSortSize.setImageResource(R.drawable.ic_option_sort_size_i);
                    imageOptionSortTime.setImageResource(R.drawable.ic_option_sort_time_i);
                    break;
                case "s":
                    imageOptionSortName.setImageResource(R.drawable.ic_option_sort_name_i);
                    imageOptionSortSize.setImageResource(R.drawable.ic_option_sort_size_a);
                    imageOptionSortTime.setImageResource(R.drawable.ic_option_sort_time_i);
                    break;
                case "t":
                    imageOptionSortName.setImageResource(R.drawable.ic_option_sort_name_i);
                    imageOptionSortSize.setImageResource(R.drawable.ic_option_sort_size_i);
                    imageOptionSortTime.setImageResource(R.drawable.ic_option_sort_time_a);
                    break;
            }

            imageOptionHidden.setVisibility(View.VISIBLE);
            imageOptionHidden.setImageResource(settings.isLevelSet(mode)?R.drawable.ic_option_sort_hidden_a:R.drawable.ic_option_sort_hidden_i);

            imageOptionGrid.setVisibility(View.VISIBLE);
            imageOptionGrid.setImageResource(settings.readGridView(host, mode)?R.drawable.ic_option_sort_grid_a:R.drawable.ic_option_sort_grid_i);

            // Album view is offered only in the four media sections; every other section hides it.
            switch (mode){
                case VIDEO:
                case AUDIO:
                case IMAGE:
                case DOCUMENT:
                    imageOptionAlbum.setVisibility(View.VISIBLE);
                    imageOptionAlbum.setImageResource(settings.readAlbumView(host, mode)?R.drawable.ic_option_sort_album_a:R.drawable.ic_option_sort_album_i);
                    break;
                default:
                    imageOptionAlbum.setVisibility(View.GONE);
                    break;
            }

            // The sort panel hides every selection action, so within one draw the two panels never
            // show together.
            imageOptionMulti.setVisibility(View.GONE);
            imageOptionAll.setVisibility(View.GONE);
            imageOptionExport.setVisibility(View.GONE);
            imageOptionZip.setVisibility(View.GONE);
            imageOptionUnzip.setVisibility(View.GONE);
            imageOptionCopy.setVisibility(View.GONE);
            imageOptionMove.setVisibility(View.GONE);
            imageOptionDelete.setVisibility(View.GONE);
            imageOptionRename.setVisibility(View.GONE);
            imageOptionCancel.setVisibility(View.GONE);
        }
        else{
            // In the action panel the sort icon stays visible in its inactive form while every
            // sort control is hidden.
            switch (settings.readSortKey(host, mode)){
                case "n":
                    imageOptionSort.setImageResource(settings.readSortDescending(host, mode)?R.drawable.ic_option_sort_dn_name_i:R.drawable.ic_option_sort_up_name_i);
                    break;
                case "s":
                    imageOptionSort.setImageResource(settings.readSortDescending(host, mode)?R.drawable.ic_option_sort_dn_size_i:R.drawable.ic_option_sort_up_size_i);
                    break;
                case "t":
                    imageOptionSort.setImageResource(settings.readSortDescending(host, mode)?R.drawable.ic_option_sort_dn_time_i:R.drawable.ic_option_sort_up_time_i);
                    break;
            }

            imageOptionSortUp.setVisibility(View.GONE);
            imageOptionSortDown.setVisibility(View.GONE);
            imageOptionSortName.setVisibility(View.GONE);
            imageOptionSortSize.setVisibility(View.GONE);
            imageOptionSortTime.setVisibility(View.GONE);

            imageOptionHidden.setVisibility(View.GONE);
            imageOptionGrid.setVisibility(View.GONE);
            imageOptionAlbum.setVisibility(View.GONE);

            switch (mode){
                case DOCUMENT:
                case VIDEO:
                case AUDIO:
                case IMAGE: {
                    showMultiOptions();

                    // The arguments are rename, delete, zip and export. While busy, media sections
                    // show none of them, and zip is never offered here.
                    setActionVisibility(!busy, !busy, false, !busy);

                    imageOptionCopy.setVisibility(View.GONE);
                    imageOptionMove.setVisibility(View.GONE);
                    imageOptionCancel.setVisibility(View.GONE);

                    break;
                }
                case HOME:
                    // The home section hides the whole strip, overriding the tool toggle until it
                    // is clicked again.
                    layoutOptions.setVisibility(View.GONE);
                    break;
                case STORAGE: {
                    // With the clipboard in COPY or MOVE, updateClipboardOptions has already drawn
                    // the paste layout and returns false, so these defaults are skipped.
                    if(updateClipboardOptions()) {
                        showMultiOptions();

                        setActionVisibility(true, true, true, true);

                        StorageListAdapter listAdapter = browser.getListAdapter();
                        // Copy and move appear in their inactive icons only once something is
                        // selected, ready to stage that selection.
                        if(listAdapter != null && listAdapter.getSelectedCount() > 0){
                            imageOptionCopy.setVisibility(View.VISIBLE);
                            imageOptionCopy.setImageResource(R.drawable.ic_option_copy_i);
                            imageOptionMove.setVisibility(View.VISIBLE);
                            imageOptionMove.setImageResource(R.drawable.ic_option_cut_i);
                        }
                        else {
                            imageOptionCopy.setVisibility(View.GONE);
                            imageOptionMove.setVisibility(View.GONE);
                        }
                        imageOptionCancel.setVisibility(View.GONE);
                    }
                    break;
                }
                case RECENT: {
                    showMultiOptions();

                    // Recent offers export only; download below adds rename and delete but still
                    // no zip.
                    setActionVisibility(false, false, false, true);

                    imageOptionCopy.setVisibility(View.GONE);
                    imageOptionMove.setVisibility(View.GONE);
                    imageOptionCancel.setVisibility(View.GONE);
                    break;
                }
                case DOWNLOAD: {
                    showMultiOptions();

                    setActionVisibility(true, true, false, true);

                    imageOptionCopy.setVisibility(View.GONE);
                    imageOptionMove.setVisibility(View.GONE);
                    imageOptionCancel.setVisibility(View.GONE);
                    break;
                }
                case APPLICATION:
                case FAVORITE:
                case SHARE: {
                    // These sections offer only the multi and select-all buttons, with every file
                    // action hidden.
                    showMultiOptions();

                    imageOptionExport.setVisibility(View.GONE);
                    imageOptionZip.setVisibility(View.GONE);
                    imageOptionUnzip.setVisibility(View.GONE);
                    imageOptionDelete.setVisibility(View.GONE);
                    imageOptionRename.setVisibility(View.GONE);
                    imageOptionCopy.setVisibility(View.GONE);
                    imageOptionMove.setVisibility(View.GONE);
                    imageOptionCancel.setVisibility(View.GONE);
                    break;
                }
            }
        }
        StorageListAdapter listAdapter = browser.getListAdapter();
        // This check runs after both panels and every section, so an empty selection hides the
        // multi button even where showMultiOptions just showed it. When there is no adapter the
        // check is skipped.
        if(listAdapter != null && listAdapter.getSelection().getLength() < 1){
            imageOptionMulti.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the multi button. In multi mode it also shows select-all, drawn active when the
     * adapter reports every item selected.
     */
    private void showMultiOptions(){
        imageOptionMulti.setVisibility(View.VISIBLE);
        if(multiMode){
            imageOptionMulti.setImageResource(R.drawable.ic_option_select_a);
            imageOptionAll.setVisibility(View.VISIBLE);
            if(browser.getListAdapter().isAllSelected()){
                imageOptionAll.setImageResource(R.drawable.ic_option_select_all_a);
            }
            else{
                imageOptionAll.setImageResource(R.drawable.ic_option_select_all_i);
            }
        }
        else{
            imageOptionMulti.setImageResource(R.drawable.ic_option_select_i);
            imageOptionAll.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the file actions a section supports for the current selection. With nothing selected,
     * all five are hidden, and rename needs exactly one item. Example: three items selected with
     * zip supported gives export, delete and zip, but no rename or unzip.
     */
    private void setActionVisibility(boolean renameSupported, boolean deleteSupported, boolean zipSupported, boolean exportSupported){
        boolean singleSelect;
        StorageListAdapter listAdapter = browser.getListAdapter();
        if(listAdapter != null && listAdapter.getSelectedCount() > 0){
            singleSelect = 1 == browser.getListAdapter().getSelectedCount();
            imageOptionExport.setVisibility(exportSupported? View.VISIBLE: View.GONE);
            imageOptionDelete.setVisibility(deleteSupported? View.VISIBLE: View.GONE);
            imageOptionRename.setVisibility(renameSupported && singleSelect? View.VISIBLE: View.GONE);
            if(zipSupported){
                if(singleSelect){
                    // With a single selection, the adapter's last selected item is
                    // checked. A zip MIME summary swaps zip for unzip. Multiple selections always
                    // get zip.
                    Item item = (Item) listAdapter.getItem(listAdapter.getLastSelected());
                    if(MimeTypes.isZipMimeType(item.getMimeType())){
                        imageOptionZip.setVisibility(View.GONE);
                        imageOptionUnzip.setVisibility(View.VISIBLE);
                        // Logging the archive description is best effort. An IOException is logged
                        // at debug level and does not change which buttons show.
                        if(RemoteLogger.isAvailable()) {
                            try {
                                RemoteLogger.verbose(tag, ZipUtils.describeZip(item.getFile()));
                            } catch (IOException e) {
                                RemoteLogger.debug(tag, e);
                            }
                        }
                    }
                    else{
                        imageOptionZip.setVisibility(View.VISIBLE);
                        imageOptionUnzip.setVisibility(View.GONE);
                    }
                }
                else {
                    imageOptionZip.setVisibility(View.VISIBLE);
                    imageOptionUnzip.setVisibility(View.GONE);
                }
            }
            else {
                imageOptionZip.setVisibility(View.GONE);
                imageOptionUnzip.setVisibility(View.GONE);
            }
        }
        else{
            imageOptionExport.setVisibility(View.GONE);
            imageOptionZip.setVisibility(View.GONE);
            imageOptionUnzip.setVisibility(View.GONE);
            imageOptionDelete.setVisibility(View.GONE);
            imageOptionRename.setVisibility(View.GONE);
        }
    }

    /**
     * Draws the paste layout when the clipboard is in COPY or MOVE and returns false. It returns
     * true when neither is set, so the caller draws the default actions. Either paste mode first
     * leaves multi mode, which notifies the adapter and overlay. It then hides selection and file
     * actions, leaving only the matching copy or move icon plus cancel.
     */
    private boolean updateClipboardOptions(){
        boolean setDefaults = false;
        MessageBox fileList = browser.getFileList();
        MessageBox.ClipBoard clipBoard = fileList.getClipBoard();
        if(clipBoard.getMode() == MessageBox.ClipBoard.Mode.COPY){
            if(multiMode){
                toggleMultiMode();
            }
            imageOptionMulti.setVisibility(View.GONE);
            imageOptionAll.setVisibility(View.GONE);
            imageOptionExport.setVisibility(View.GONE);
            imageOptionZip.setVisibility(View.GONE);
            imageOptionUnzip.setVisibility(View.GONE);

            imageOptionCopy.setVisibility(View.VISIBLE);
            imageOptionCopy.setImageResource(R.drawable.ic_option_copy_i);
            imageOptionMove.setVisibility(View.GONE);
            imageOptionDelete.setVisibility(View.GONE);
            imageOptionRename.setVisibility(View.GONE);
            imageOptionCancel.setVisibility(View.VISIBLE);
            imageOptionCancel.setImageResource(R.drawable.ic_option_clear_i);

        }
        else if(clipBoard.getMode() == MessageBox.ClipBoard.Mode.MOVE){
            if(multiMode){
                toggleMultiMode();
            }
            imageOptionMulti.setVisibility(View.GONE);
            imageOptionAll.setVisibility(View.GONE);
            imageOptionExport.setVisibility(View.GONE);
            imageOptionZip.setVisibility(View.GONE);
            imageOptionUnzip.setVisibility(View.GONE);

            imageOptionCopy.setVisibility(View.GONE);
            imageOptionMove.setVisibility(View.VISIBLE);
            imageOptionMove.setImageResource(R.drawable.ic_option_cut_i);
            imageOptionDelete.setVisibility(View.GONE);
            imageOptionRename.setVisibility(View.GONE);
            imageOptionCancel.setVisibility(View.VISIBLE);
            imageOptionCancel.setImageResource(R.drawable.ic_option_clear_i);
        }
        else{
            setDefaults = true;
        }
        return setDefaults;
    }
}
