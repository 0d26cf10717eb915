/*
 * Drives a slide-out stack of message views, each running one file operation on its own snapshot
 * of a shared clipboard. Public actions such as copySelected or deleteSelected check the request
 * through runOperation and often ask for confirmation. They then call pasteItem, which feeds the
 * trailing spare view a copy of the clipboard and appends a new spare. showItem then opens the box
 * and hands the view a callback that starts the StorageActionHandler call. toggle, wired to the
 * box, container, tab and scrim, shows or hides the stack and animates busy views over 500 ms.
 * onItemRemoved shifts later views and collapses back to the lone spare when no other live view
 * remains.
 */
package com.evletor.rfm.view.message;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.evletor.js.JsPredicate;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.adaptive.DelegatingList;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.dialog.ConfirmDialog;
import com.evletor.rfm.view.dialog.RenameDialog;
import com.evletor.rfm.view.dialog.WarningDialog;
import com.evletor.rfm.view.storage.StorageActionHandler;
import com.evletor.util.TextUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This view hosts action consoles
 *
 */
public class MessageBox {

    /**
     * Tag for RemoteLogger lines, made distinct per instance by the identity hash in hex.
     */
    private final String tag =
            "MessageBox@" + Integer.toHexString(hashCode());

    private final HostActivity activity;
    private final StorageActionHandler fileOps;
    /**
     * Height read from the message_height dimension and handed to every MessageView that addItem
     * creates.
     */
    private final float itemHeight;


    /**
     * tab and scrim take the palette color in refreshColors; panel is only shown or hidden, by
     * showItem and hideBox.
     */
    private final View tab, scrim, panel;
    private final ViewGroup box, container;


    /**
     * Views in creation order; the last entry is always the unfed spare that pasteItem hands out
     * next, so after construction the list never holds fewer than one entry.
     */
    private final List<MessageView> items = new ArrayList<>();
    /**
     * Shared selection the action methods read; each started operation works on the copy made by
     * pasteItem, so clearing this one afterwards leaves running views with their items.
     */
    private final ClipBoard clipBoard = new ClipBoard();
    /**
     * Holds the intended state, not the box's actual visibility, which lags by 500 ms after a hide
     * in toggle.
     */
    private boolean visible;
    /**
     * Views removed since the stack last collapsed; items.size() minus this count is the number
     * still live, spare included.
     */
    private int removedCount;


    public MessageBox(
            final HostActivity activity,
            final View view,
            final View panel,
            final View scrim
    ) {
        this.activity = activity;
        this.fileOps = new StorageActionHandler(activity);

        final Resources res = activity.getResources();
        this.itemHeight = res.getDimension(R.dimen.message_height);


        this.panel = panel;
        this.scrim = scrim;
        // The box starts invisible; toggle or showItem make it visible.
        box = view.findViewById(R.id.layoutMessageBox);
        box.setVisibility(View.INVISIBLE);
        container = view.findViewById(R.id.layoutMessageContainer);


        // All four click targets (box, container, tab, scrim) just flip visibility, so a tap
        // anywhere on the open stack closes it and a tap on the tab opens it.
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                toggle();
            }
        });


        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                toggle();
            }
        });


        this.tab = view.findViewById(R.id.layoutMessageTab);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                toggle();
            }
        });
        scrim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                toggle();
            }
        });


        // This first addItem creates the spare at position 0 before any operation runs;
        // refreshColors then tints tab, scrim and that view.
        addItem();
        refreshColors();
    }


    public ViewGroup getContainer() {
        return container;
    }


    public ClipBoard getClipBoard() {
        return clipBoard;
    }/*getClipBoard*/


    //public
    public void refreshColors() {
        // Reads the current palette on every call, so calling it after a scheme change recolors
        // tab, scrim and every existing view.
        final ColorScheme.ColorPalette palette =
                ColorScheme.getInstance().getPalette();

        tab.setBackgroundColor(palette.code);
        scrim.setBackgroundColor(palette.code);
        for (MessageView item : items) {
            item.applyColors();
        }//end for
    }/*refreshColors*/

    /**
     * With more than one entry, meaning at least one besides the spare, this flips visibility
     * (opening a hidden box as well as closing an open one) and returns false; with only the spare
     * it does nothing and returns true.
     */
    public boolean collapseIfMultiple() {
        boolean result = true;

        if (1 < items.size()) {
            toggle();
            result = false;
        }//end if

        return result;
    }/*collapseIfMultiple*/
    /**
     * Unlike collapseIfMultiple, this only ever closes, and only when the box is meant to be open.
     */
    public void hideIfVisible() {
        if (visible) {
            toggle();
        }//end if
    }/*hideIfVisible*/


    //private
    private void toggle() {
        // Flipping first lets the delayed runnable below read the latest state.
        visible = !visible;
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "toggle " + visible);
        }

        if (visible) {
            box.setVisibility(View.VISIBLE);
        }//end if
        else {
            // Hiding waits 500 ms, the same length as the busy views' hide animation; the runnable
            // rechecks visible, so toggling back within that time keeps the box shown.
            activity.getHandler().postDelayed(new JsRunnable() {
                @Override
                protected void execute() {
                    if (!visible) {
                        box.setVisibility(View.INVISIBLE);
                    }//end if
                }
            }, 500L);
        }//end else


        // Only busy views animate; the else pairs with the inner if, so the whole if/else forms
        // the body of the isBusy check.
        for (MessageView item : items) {
            if (item.isBusy())
                if (visible) {
                    item.show(500L, null);
                }//end if
                else {
                    item.hide(500L, null);
                }//end else
        }//end for
    }/*toggle*/

    /**
     * Adds the new view as the container's last child and places it after the current entries,
     * offset by removedCount; e.g. with 3 entries and 1 removed it is placed with 3 and 1.
     */
    private void addItem() {
        final MessageView item =
                new MessageView(activity, this, itemHeight);
        container.addView(item.getView());
        item.place(items.size(), removedCount, true);
        items.add(item);
    }

    /**
     * Feeds the current spare a private copy of xfer, appends a fresh spare and returns the fed
     * view; the copy is taken here, before any caller clears the clipboard.
     */
    private MessageView pasteItem(final ClipBoard xfer) {
        final MessageView lastItem = items.get(items.size() - 1);
        lastItem.setListener(xfer.copy());//feed message view
        addItem();

        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(
                    tag, "get " +
                            removedCount + " " +
                            items.size() + " " +
                            container.getChildCount() + " " +
                            lastItem
            );
        }//end if

        return lastItem;
    }/*pasteItem*/

    private void showItem(
            final MessageView item,
            final MessageView.Callback onStart
    ) {
        // Sets visible directly instead of calling toggle, so starting an operation always leaves
        // the box open even if it was closed.
        visible = true;


        panel.setVisibility(View.VISIBLE);
        box.setVisibility(View.VISIBLE);
        // Other busy views are brought in alongside; the new one is matched by index and skipped
        // here, because showAndRun receives the callback that starts its file operation.
        for (MessageView busyItem : items)
            if (busyItem.isBusy()) {
                if (busyItem.getIndex() != item.getIndex()) {
                    busyItem.show(500L, null);
                }//end if
            }//end if

        item.showAndRun(onStart);
    }

    /**
     * Closes at once, without the 500 ms delay that toggle uses.
     */
    private void hideBox() {
        visible = false;


        panel.setVisibility(View.INVISIBLE);
        box.setVisibility(View.INVISIBLE);
        // Removes every child but the last, which is the spare's view because addItem always
        // appends; e.g. 4 children become 1.
        if (1 < container.getChildCount()) {
            container.removeViews(0, container.getChildCount() - 1);
        }//end if
    }/*hideBox*/

    /**
     * Resets each view after the removed one up to, but not including, the spare, passing whether
     * the box is open.
     */
    public void onItemRemoved(final MessageView item) {
        for (int i = item.getIndex() + 1; i < items.size() - 1; i++) {
            items.get(i).reset(visible);
        }//end for


        // Example: entries A, B and spare with removedCount 0; removing A gives 1 and 3 - 1 = 2
        // live, so only the spare is reset; removing B gives 2 and 3 - 2 = 1, so the stack
        // collapses.
        removedCount++;
        final MessageView lastItem = items.get(items.size() - 1);
        if ((items.size() - removedCount) < 2) {
            // Only the spare is still live: hide, drop every other entry and put the spare back at
            // position 0 with no removals, so the next operation starts from a clean stack.
            hideBox();
            items.clear();
            items.add(lastItem);//keep the spare item
            removedCount = 0;
            lastItem.place(0, 0, true);
        }//end if
        else {
            lastItem.reset(false);
        }//end else


        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(
                    tag, "remove " +
                            removedCount + " " +
                            items.size() + " " +
                            container.getChildCount() + " " +
                            item + " " +
                            lastItem
            );
        }//end if
    }/*onItemRemoved*/






    //file actions
    public void copySelected(final JsPredicate onDone) {
        // Copies go from the clipboard's folder into the folder currently open in SideMenu.
        final File targetFrom = clipBoard.getPath();
        final File targetTo = SideMenu.getInstance().getFile();

        // A false result from runOperation means the request is allowed; when blocked, the warning
        // has already been shown and onDone is not called.
        if (!runOperation("c",
                clipBoard.getItems(), targetFrom, targetTo)
        ) {
            // Same folder: every item is marked checked and the copy starts at once without asking
            // about overwrites, then onDone runs.
            if (targetTo.equals(targetFrom)) {
                for (Item item : clipBoard.getItems()) {
                    item.checked = true;
                }//end for

                addCopyItem(targetFrom, targetTo);
                onDone.test();
            }//end if
            else if (!fileOps.checkRecursive(
                    clipBoard.getItems(), targetTo, targetFrom)
            ) {
                // Reached only when checkRecursive returns false; when it returns true nothing
                // starts. After confirmation the callback counts the items still checked and
                // starts the copy only if at least one is, e.g. 0 of 3 checked starts nothing and
                // skips onDone.
                fileOps.confirmOverwrite(
                        clipBoard.getItems(),
                        targetTo, 0,
                        new JsPredicate() {
                            @Override
                            public boolean test(final Object... param) {
                                int size = 0;
                                for (final Item item : clipBoard.getItems()) {
                                    if (item.checked) {
                                        size++;
                                    }//end if
                                }//end for

                                if (0 < size) {
                                    addCopyItem(targetFrom, targetTo);
                                    onDone.test();
                                }//end if

                                return false;
                            }
                        }
                );//confirmOverwrite
            }//end else if
        }//end if
    }/*copySelected*/

    /**
     * The clipboard is left filled, so the same selection can be pasted again into another folder.
     */
    private void addCopyItem(final File targetFrom, final File targetTo) {
        final MessageView item = pasteItem(clipBoard);
        // Summarizes the view's own copy of the items, not the shared clipboard.
        updateSummary(item.getListener().getItems(), item);
        item.setRightButton(R.drawable.ic_option_copy_w, (View.OnClickListener) null);

        // A tap on the view first clears its busy flag and is then allowed through.
        item.setClickFilter(new MessageView.ClickGuard() {
            @Override
            public boolean allowClick() {
                item.clearBusy();
                return true;
            }
        });//end setClickFilter

        // fileOps.copyFiles runs only when showItem has opened the box and the view calls back.
        showItem(item, new MessageView.Callback() {
            @Override
            public void run() {
                fileOps.copyFiles(item, targetTo, targetFrom);
            }
        });//end showItem
    }/*addCopyItem*/

    /**
     * Same flow as copySelected but moving, with the clipboard cleared once the view is fed; when
     * source and destination match, nothing happens and onDone is not called.
     */
    public void cutSelected(final JsPredicate onDone) {
        final File targetFrom = clipBoard.getPath();
        final File targetTo = SideMenu.getInstance().getFile();

        if (!runOperation("m",
                clipBoard.getItems(), targetFrom, targetTo)
        ) {
            if (targetTo.equals(targetFrom)) {
                /**
                 * no cut if same folder
                 */
            }//end if
            else if (!fileOps.checkRecursive(
                    clipBoard.getItems(), targetTo, targetFrom)
            ) {
                fileOps.confirmOverwrite(
                        clipBoard.getItems(),
                        targetTo, 0,
                        new JsPredicate() {
                            @Override
                            public boolean test(final Object... param) {
                                int size = 0;
                                for (final Item item : clipBoard.getItems()) {
                                    if (item.checked) {
                                        size++;
                                    }//end if
                                }//end for

                                if (0 < size) {
                                    addCutItem(targetTo);
                                    onDone.test();
                                }//end if

                                return false;
                            }
                        }
                );//confirmOverwrite
            }//end else if
        }//end if
    }/*cutSelected*/

    /**
     * pasteItem must come before clear, because the copy it makes is what the view moves; clearing
     * afterwards keeps the moved items from being pasted again.
     */
    private void addCutItem(final File targetTo) {
        final MessageView item = pasteItem(clipBoard);
        clipBoard.clear();
        updateSummary(item.getListener().getItems(), item);
        item.setRightButton(R.drawable.ic_option_cut_w, (View.OnClickListener) null);

        item.setClickFilter(new MessageView.ClickGuard() {
            @Override
            public boolean allowClick() {
                item.clearBusy();
                return true;
            }
        });//end setClickFilter

        showItem(item, new MessageView.Callback() {
            @Override
            public void run() {
                fileOps.moveFiles(item, targetTo);
            }
        });//end showItem
    }/*addCutItem*/

    /**
     * Items and path come from a clipboard that the caller has already filled.
     */
    public void deleteSelected() {
        final ConfirmDialog dialog = new ConfirmDialog(
                activity, R.drawable.ic_option_delete_w);
        updateSummary(clipBoard.getItems(), dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                // A blocked request returns early and skips the clear below, leaving the clipboard
                // filled; every other dismissal, confirmed or not, clears it.
                if (dialog.isConfirmed()) {
                    if (runOperation(
                            "r",
                            clipBoard.getItems(),
                            clipBoard.getPath(), null)
                    ) {
                        return;
                    }//end if

                    final MessageView item = pasteItem(clipBoard);
                    updateSummary(item.getListener().getItems(), item);
                    item.setRightButton(R.drawable.ic_option_delete_w, (View.OnClickListener) null);

                    item.setClickFilter(new MessageView.ClickGuard() {
                        @Override
                        public boolean allowClick() {
                            item.clearBusy();
                            return true;
                        }
                    });//end setClickFilter

                    showItem(item, new MessageView.Callback() {
                        @Override
                        public void run() {
                            fileOps.deleteFiles(item);
                        }
                    });//end showItem
                }//end if

                clipBoard.clear();
            }
        });//end setOnDismissListener

        dialog.show();
    }/*deleteSelected*/

    /**
     * Only the first selected slot is renamed; the loop breaks once its dialog is shown.
     */
    public void renameSelected(final DelegatingList list) {
        final int size = list.getSlotCount();

        for (int i = 0; i < size; i++) {

            if (list.isSelected(i)) {
                final RenameDialog dialog = new RenameDialog(activity);
                final Item item = list.getItem(i);

                dialog.loadFile(item.getFile());

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialogInterface) {
                        // Dismissing without a change does nothing.
                        if (dialog.hasChanged()) {
                            // One-item list for runOperation, with the parent of the dialog's file
                            // as source; it is emptied in finally on every path.
                            final List<Item> xfer = new ArrayList<>();
                            try {
                                xfer.add(item);

                                // Blocked renames fall into the empty branch: runOperation has
                                // already warned and nothing else happens.
                                if (runOperation(
                                        "n",
                                        xfer,
                                        dialog.getFile().getParentFile(),
                                        null)
                                ) {
                                } else {
                                    xfer.clear();//no conflict

                                    // New path: the same parent folder with the name from
                                    // buildFileName.
                                    final File targetTo = new File(
                                            dialog.getFile().getParentFile(),
                                            dialog.buildFileName());


                                    //rename if allowed
                                    if (targetTo.exists()) {
                                        // An existing target only raises a warning with its name
                                        // and a folder or file icon; no rename starts.
                                        final WarningDialog dialog = new WarningDialog(activity);
                                        dialog.show(
                                                targetTo.getName(),
                                                targetTo.isDirectory() ?
                                                        R.drawable.ic_icon_folder_w :
                                                        R.drawable.ic_icon_file_w,
                                                null);

                                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(final DialogInterface dialogInterface) {
                                                //unused
                                            }
                                        });//end setOnDismissListener

                                        dialog.show();
                                    }//end if
                                    else {
                                        // Refills the clipboard from the current selection in TEMP
                                        // mode just before addRenameItem copies it into the new
                                        // view.
                                        clipBoard.setFromSelection(
                                                SideMenu.getInstance().getFile(),
                                                list,
                                                ClipBoard.Mode.TEMP);
                                        addRenameItem(dialog.getFile(), targetTo);
                                    }//end else
                                }//end else
                            }//end try
                            finally {
                                xfer.clear();
                            }//end finally
                        }//end if
                    }//end onDismiss
                });//end setOnDismissListener

                dialog.show();
                break;
            }//end if
        }//end for
    }/*renameSelected*/

    /**
     * Same pattern as addCutItem; renameFiles gets the old and the new path.
     */
    private void addRenameItem(
            final File targetFrom,
            final File targetTo
    ) {
        final MessageView item = pasteItem(clipBoard);
        clipBoard.clear();
        updateSummary(item.getListener().getItems(), item);
        item.setRightButton(R.drawable.ic_option_edit_w, (View.OnClickListener) null);

        item.setClickFilter(new MessageView.ClickGuard() {
            @Override
            public boolean allowClick() {
                item.clearBusy();
                return true;
            }
        });//end setClickFilter

        showItem(item, new MessageView.Callback() {
            @Override
            public void run() {
                fileOps.renameFiles(item, targetFrom, targetTo);
            }
        });//end showItem
    }/*addRenameItem*/

    /**
     * Archives into the folder open in SideMenu and passes no source folder to runOperation; a
     * blocked request returns before clear, as in deleteSelected.
     */
    public void archiveSelected() {
        final ConfirmDialog dialog = new ConfirmDialog(
                activity, R.drawable.ic_option_archive_w);
        updateSummary(clipBoard.getItems(), dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                if (dialog.isConfirmed()) {
                    final File targetTo = SideMenu.getInstance().getFile();
                    if (runOperation("z",
                            clipBoard.getItems(), null, targetTo)
                    ) {
                        return;
                    }//end if

                    final MessageView item = pasteItem(clipBoard);
                    updateSummary(item.getListener().getItems(), item);
                    item.setRightButton(R.drawable.ic_option_archive_w, (View.OnClickListener) null);

                    item.setClickFilter(new MessageView.ClickGuard() {
                        @Override
                        public boolean allowClick() {
                            item.clearBusy();
                            return true;
                        }
                    });//end setClickFilter

                    showItem(item, new MessageView.Callback() {
                        @Override
                        public void run() {
                            fileOps.zipFiles(item, targetTo);
                        }
                    });//end showItem
                }//end if

                clipBoard.clear();
            }
        });//end setOnDismissListener

        dialog.show();
    }/*archiveSelected*/

    /**
     * Mirrors archiveSelected, with unzipFiles and its own icon.
     */
    public void unarchiveSelected() {
        final ConfirmDialog dialog = new ConfirmDialog(
                activity, R.drawable.ic_option_unarchive_w);
        updateSummary(clipBoard.getItems(), dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                if (dialog.isConfirmed()) {
                    final File targetTo = SideMenu.getInstance().getFile();
                    if (runOperation("u",
                            clipBoard.getItems(), null, targetTo)
                    ) {
                        return;
                    }//end if

                    final MessageView item = pasteItem(clipBoard);
                    updateSummary(item.getListener().getItems(), item);
                    item.setRightButton(R.drawable.ic_option_unarchive_w, (View.OnClickListener) null);

                    item.setClickFilter(new MessageView.ClickGuard() {
                        @Override
                        public boolean allowClick() {
                            item.clearBusy();
                            return true;
                        }
                    });//end setClickFilter

                    showItem(item, new MessageView.Callback() {
                        @Override
                        public void run() {
                            fileOps.unzipFiles(item, targetTo);
                        }
                    });//end showItem
                }//end if

                clipBoard.clear();
            }
        });//end setOnDismissListener

        dialog.show();
    }/*unarchiveSelected*/

    /**
     * Only a confirmed share clears the clipboard, in finally so it is emptied even if exportFiles
     * throws; a declined dialog leaves it filled.
     */
    public void shareSelected(final SideMenu.SectionType type) {
        final ConfirmDialog dialog = new ConfirmDialog(
                activity, R.drawable.ic_share_variant_white_24dp);
        updateSummary(clipBoard.getItems(), dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                if (dialog.isConfirmed()) {
                    // The launch guard is started before exporting and cancelled when exportFiles
                    // returns false, after the no-app warning is shown.
                    activity.getExternalLaunchGuard().start();

                    try {
                        if (!fileOps.exportFiles(
                                activity, clipBoard.getItems(), type)
                        ) {
                            final WarningDialog dialog = new WarningDialog(activity);
                            dialog.show(
                                    LocaleManager.getInstance().getString(R.string.no_app),
                                    R.drawable.ic_icon_no_app,
                                    null);

                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(final DialogInterface dialogInterface) {
                                    //unused
                                }
                            });//end setOnDismissListener

                            dialog.show();
                            activity.getExternalLaunchGuard().cancel();
                        }//end if
                    }//end try
                    finally {
                        clipBoard.clear();
                    }//end finally
                }//end if
            }//end onDismiss
        });//end setOnDismissListener

        dialog.show();
    }/*shareSelected*/

    /**
     * Checks whether the operation may run; shows a warning and
     * returns true when it is blocked.
     */
    @SuppressWarnings("UnusedAssignment")
    private boolean runOperation(
            final String code,
            final List<Item> srcItems,
            File srcFile, File dstFile
    ) {
        // With the server running, each given folder is mapped through StorageManager.getFileFor
        // using its path plus a trailing slash; otherwise both are passed as null.
        if (AppConstants.serverRunning) {
            final StorageManager manager = StorageManager.getInstance();
            if (null != srcFile) {
                srcFile = manager.getFileFor(activity, srcFile.getPath() + "/");
            }//end if

            if (null != dstFile) {
                dstFile = manager.getFileFor(activity, dstFile.getPath() + "/");
            }//end if
        }//end if
        else {
            dstFile = srcFile = null;
        }//end else


        final StorageManager.ActionResult result =
                StorageManager.getInstance().performAction(
                        code,
                        srcItems,
                        srcFile,
                        dstFile
                );//end method

        // OK is the only status that returns false. The two system statuses warn with
        // result.file's name and insufficient storage warns with a fixed message; any other status
        // returns true without a warning.
        switch (result.status) {
            case OK:
                return false;

            case FROM_SYSTEM:
            case INTO_SYSTEM:
                final WarningDialog dialog = new WarningDialog(activity);
                dialog.show(
                        result.file.getName(),
                        R.drawable.ic_icon_system,
                        null);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialogInterface) {
                        //unused
                    }
                });//end setOnDismissListener

                dialog.show();
                break;

            case INSUFFICIENT_STORAGE:
                final WarningDialog dialog1 = new WarningDialog(activity);
                dialog1.show(
                        LocaleManager.getInstance().getString(R.string.insufficient_storage),
                        R.drawable.ic_option_storage_w,
                        null);

                dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialogInterface) {
                        //unused
                    }
                });//end setOnDismissListener

                dialog1.show();
                break;
        }//end switch

        return true;
    }/*runOperation*/

    /**
     * ItemActions lets the same summary fill either a ConfirmDialog or a MessageView; an empty
     * list makes no calls at all.
     */
    private void updateSummary(
            final List<Item> items,
            final ItemActions list
    ) {
        // Items whose isDirectory() is true count toward folderCount and get action buttons; the
        // rest count as files and add File.length(), which is 0 for a missing file.
        int folderCount = 0;
        int fileCount = 0;
        long fileSize = 0L;


        for (final Item item : items) {
            if (item.isDirectory()) {
                folderCount++;
            }//end if
            else {
                fileCount++;
                fileSize += item
                        .getFile()
                        .length();
            }//end else

            // With exactly one item, that item is set on the target and gets a single thumbnail
            // button, action-style for a folder, and the loop stops.
            if (items.size() == 1) {
                list.setItem(item);

                if (item.isDirectory()) {
                    list.addActionButton(item.getThumbnail(), null, null);
                }//end if
                else {
                    list.addButton(item.getThumbnail(), null, null);
                }//end else


                break;
            }//end if
        }//end for

        // Several items: the file count goes on a plain button and the folder count on an action
        // button, zero counts skipped; the title is the summed file size with "+" appended when
        // folders are present and the size is non-zero. Example: files of 1500 and 500 bytes plus
        // 1 folder give buttons "2" and "1" and a title of 2000 bytes formatted, followed by "+".
        if (1 < items.size()) {
            String title = "";
            if (0L < fileSize) {
                title += TextUtil.formatSize(fileSize, 1000.0, 1, true);
            }//end if

            if (0 < fileCount) {
                list.addButton(null, "" + fileCount, null);
            }//end if
            if (0 < folderCount) {
                list.addActionButton(null, "" + folderCount, null);
                if (!title.equals("")) {
                    title += "+";
                }//end if
            }//end if

            list.setTitle(title);
        }//end if
    }/*updateSummary*/

    /**
     * Fills the clipboard from the current selection in TEMP mode and asks for confirmation; on
     * confirm a new view runs fileOps.processItems on its copy. A declined dialog leaves the
     * clipboard filled.
     */
    public void setFromSelectionTemp(final DelegatingList list) {
        clipBoard.setFromSelection(
                SideMenu.getInstance().getFile(),
                list,
                ClipBoard.Mode.TEMP);


        final ConfirmDialog dialog = new ConfirmDialog(
                activity, R.drawable.ic_option_delete_w);
        updateSummary(clipBoard.getItems(), dialog);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                if (dialog.isConfirmed()) {
                    final MessageView item = pasteItem(clipBoard);
                    // Cleared only after pasteItem has taken its copy, as in addCutItem.
                    clipBoard.clear();
                    updateSummary(item.getListener().getItems(), item);
                    item.setRightButton(R.drawable.ic_option_archive_w, (View.OnClickListener) null);


                    item.setClickFilter(new MessageView.ClickGuard() {
                        @Override
                        public boolean allowClick() {
                            item.clearBusy();
                            return true;
                        }
                    });//end setClickFilter


                    showItem(item, new MessageView.Callback() {
                        @Override
                        public void run() {
                            fileOps.processItems(item);
                        }
                    });//end showItem
                }//end if
            }//end onDismiss
        });//end setOnDismissListener

        dialog.show();
    }/*setFromSelectionTemp*/





    //helper
    public static class ClipBoard {

        /**
         * Per-instance log tag built the same way as MessageBox's.
         */
        private final String tag =
                "ClipBoard@" + Integer.toHexString(hashCode());


        /**
         * Within MessageBox only TEMP is ever set; NONE marks the state after clear.
         */
        public enum Mode {
            NONE, COPY, MOVE, TEMP
        }//end Mode


        private final List<Item> items =
                new ArrayList<>();
        /**
         * Null until first set and after clear; copy passes it to setFromList, which calls getPath
         * on it, so copying needs it set.
         */
        private File path;
        private Mode mode = Mode.NONE;

        ClipBoard() {
            /**
             * package private
             */
        }/*ClipBoard*/


        @Override
        public String toString() {
            return "ClipBoard{" +
                    "path=" + path +
                    ", type=" + mode +
                    ", size=" + items.size() +
                    '}';
        }/*toString*/


        /**
         * Empties the list in place, so anyone holding the list from getItems sees it empty too.
         */
        public void clear() {
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(tag, "clear " + toString());
            }//end if
            items.clear();
            path = null;
            mode = Mode.NONE;
        }/*clear*/

        /**
         * Replaces the contents with the selected slots in slot order and stores a new File built
         * from the given path string.
         */
        public void setFromSelection(
                final File path,
                final DelegatingList source,
                final Mode mode
        ) {
            items.clear();


            final int size = source.getSlotCount();
            for (int i = 0; i < size; i++) {
                if (source.isSelected(i)) {
                    items.add(source.getItem(i));
                }//end if
            }//end for


            this.path = new File(path.getPath());
            this.mode = mode;
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(tag, "set " + toString());
            }//end if
        }/*setFromSelection*/

        /**
         * Copies the element references into this list; the Item objects stay shared, so a flag
         * such as checked set through one clipboard shows through the other.
         */
        public void setFromList(
                final File path,
                final List<Item> source,
                final Mode type
        ) {
            items.clear();


            for (final Item item : source) {
                items.add(item);
            }//end for


            this.path = new File(path.getPath());
            this.mode = type;
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(tag, "copy " + toString());
            }//end if
        }/*setFromList*/

        public File getPath() {
            return path;
        }/*getPath*/

        /**
         * Returns the live list, not a copy; copySelected sets checked on these items directly.
         */
        public List<Item> getItems() {
            return items;
        }/*getItems*/

        public Mode getMode() {
            return mode;
        }//end getMode

        /**
         * The new clipboard gets its own list and File, so clearing this one afterwards leaves the
         * copy's contents intact.
         */
        public ClipBoard copy() {
            final ClipBoard xfer = new ClipBoard();
            xfer.setFromList(this.path, this.items, this.mode);
            return xfer;
        }//end copy


    }/*ClipBoard*/


}/*MessageBox*/
