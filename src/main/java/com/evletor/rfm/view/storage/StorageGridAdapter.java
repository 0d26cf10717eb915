/*
 * Feeds a fixed array of Item objects into a grid whose cells come from storage_grid_item. getView
 * reuses or inflates a cell and fills name, alias and count texts per item kind. It starts icon
 * and thumbnail loading through PreviewIcon and Item on the host's handler and two workers. A
 * click listener on each cell's effect layer sends the click to onItemClick, which either
 * navigates the host to a path or opens the item through StoragePreview.
 */
package com.evletor.rfm.view.storage;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.js.ViewFinder;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemApk;
import com.evletor.rfm.item.ItemMenu;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.preview.PreviewIcon;
import com.evletor.util.FileUtils;
import com.evletor.util.PackageUtils;

/**
 * The array is held as given and never changed here, so the grid reflects it only as of each bind.
 */
public class StorageGridAdapter extends BaseAdapter {

    private final HostActivity context;
    private final Item[] items;

    StorageGridAdapter(HostActivity context, Item[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so the adapter gives the grid no stable way to tell items
        // apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (null == convertView) {
            // Inflated without attaching to parent; the grid adds the view itself.
            convertView = LayoutInflater.from(context).inflate(R.layout.storage_grid_item, parent, false);
        }
        final ColorScheme.ColorPalette palette = ColorScheme.getInstance().getPalette();

        // layoutEffect must exist in the layout, since it gets a click listener below with no null
        // check; the other icon views are checked before use.
        final View corner = ViewFinder.findView(convertView, R.id.layoutEffect);
        final ImageView imageItemIcon = (ImageView) ViewFinder.findView(convertView, R.id.imageItemIcon);
        final ImageView imageItemIcon2 = (ImageView) ViewFinder.findView(convertView, R.id.imageItemIcon2);
        final ImageView imageItemIcon3 = (ImageView) ViewFinder.findView(convertView, R.id.imageItemIcon3);
        final ImageView imageItemIcon4 = (ImageView) ViewFinder.findView(convertView, R.id.imageItemIcon4);
        final TextView textItemName = (TextView) ViewFinder.findView(convertView, R.id.textItemName);
        final TextView textItemType = (TextView) ViewFinder.findView(convertView, R.id.textItemType);
        final TextView textItemCount = (TextView) ViewFinder.findView(convertView, R.id.textItemCount);

        final Item item = (Item) getItem(position);

        // A new listener is set on every bind, so a recycled cell always reports the item now
        // bound to it, not the one it showed before.
        corner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StorageGridAdapter.this.onItemClick(item);
            }
        });

        // Recycled cells keep whatever the last bind left, so each case sets the visibility of the
        // second and third icons itself.
        switch (item.kind) {
            case MENU:
                if (null != imageItemIcon2) {
                    imageItemIcon2.setVisibility(View.GONE);
                }
                if (null != imageItemIcon3) {
                    imageItemIcon3.setVisibility(View.GONE);
                }
                PreviewIcon.setTextOrHide(textItemName, item.getName(), palette.textPrimary, item.isDirectory());
                PreviewIcon.setTextOrHide(textItemType, null, palette.textPrimaryInverse);
                break;

            case ALBUM:
                if (null != imageItemIcon2) {
                    imageItemIcon2.setVisibility(View.VISIBLE);
                    // Albums show two extra icons behind the main one, turned 10 and 20 degrees so
                    // they fan out like a stack.
                    imageItemIcon2.setRotation(10);
                }
                if (null != imageItemIcon3) {
                    imageItemIcon3.setVisibility(View.VISIBLE);
                    imageItemIcon3.setRotation(20);
                }
                PreviewIcon.setTextOrHide(textItemName, item.getName(), palette.textPrimary, true);
                PreviewIcon.setTextOrHide(textItemType, item.getAlias(), palette.textPrimaryInverse);
                break;

            case FILE:
                // Only FILE items touch the background colour, and only when no thumbnail is
                // present.
                if (null == item.getThumbnail()) {
                    // If icon image is not available, then reset corner background to transparent color.
                    final View gridBackground = ViewFinder.findView(convertView, R.id.layoutEffectGrid);
                    if (null != gridBackground) {
                        gridBackground.setBackgroundColor(Color.TRANSPARENT);
                        corner.setBackgroundColor(Color.TRANSPARENT);
                    }
                }
                if (null != imageItemIcon2) {
                    imageItemIcon2.setVisibility(View.GONE);
                }
                if (null != imageItemIcon3) {
                    imageItemIcon3.setVisibility(View.GONE);
                }
                // Files show their display name from FileUtils, while the MENU and APK cases use
                // the item's own name.
                PreviewIcon.setTextOrHide(textItemName, FileUtils.getDisplayName(item.getFile()), palette.textPrimary, item.isDirectory());
                PreviewIcon.setTextOrHide(textItemType, item.getAlias(), palette.textPrimaryInverse);
                break;

            case APK:
                if (null != imageItemIcon2) {
                    imageItemIcon2.setVisibility(View.GONE);
                }
                if (null != imageItemIcon3) {
                    imageItemIcon3.setVisibility(View.GONE);
                }
                PreviewIcon.setTextOrHide(textItemName, item.getName(), palette.textPrimary, item.isDirectory());
                PreviewIcon.setTextOrHide(textItemType, null, palette.textPrimaryInverse);
                break;
        }
        if (null != imageItemIcon4) {
            // The fourth icon marks APK items whose package info PackageUtils reports as a system
            // app; every other kind hides it.
            if (item.kind == Item.Kind.APK && PackageUtils.isSystemApp(((ItemApk) item).info.packageInfo)) {
                imageItemIcon4.setVisibility(View.VISIBLE);
            } else {
                imageItemIcon4.setVisibility(View.GONE);
            }
        }

        // The callback from loadIcon is handed to loadThumbsWithCallback, along with the handler,
        // both workers and the extra icon views, so thumbnail loading can report back into the
        // same cell.
        final Item.ResultCallback resultCallback = PreviewIcon.loadIcon(context, context.getHandler(), imageItemIcon, item);
        Item.loadThumbsWithCallback(context, imageItemIcon, item, palette.code, 2, context.getHandler(), context.getWorkerOne(), context.getWorkerTwo(), resultCallback, imageItemIcon2, imageItemIcon3);

        // columnIndex of -1 or below hides the count text; 0 and up are shown as digits, e.g. 3
        // shows "3".
        if (-1 < item.columnIndex) {
            PreviewIcon.setTextOrHide(textItemCount, "" + item.columnIndex, palette.textPrimary);
        } else {
            PreviewIcon.setTextOrHide(textItemCount, null, palette.textPrimary);
        }
        return convertView;
    }


    /**
     * Chooses what a tap does from the item kind: menu, album and directory items navigate the
     * host to a path, while plain files and APKs go to StoragePreview.runItem. Any other kind does
     * nothing.
     */
    private void onItemClick(Item item) {
        switch (item.kind) {
            case MENU:
                // A MENU item that is not an ItemMenu has no menuId to resolve, so the tap is
                // ignored.
                if (item instanceof ItemMenu) {
                    context.navigateTo(SideMenu.itemFor(((ItemMenu) item).menuId).path);
                }
                break;

            case ALBUM:
                context.navigateTo(item.getRelativePath());
                break;

            case FILE:
                if (item.isDirectory()) {
                    context.navigateTo(((item.getRelativePath())));
                } else {
                    StoragePreview.runItem(context, item);
                }
                break;

            case APK:
                StoragePreview.runItem(context, item);
                break;
        }
    }


}
