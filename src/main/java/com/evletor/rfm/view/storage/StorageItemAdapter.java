/*
 * Adapts a DelegatingList of items to a list or grid, drawing each slot as a grid or list cell
 * according to gridMode. Selection state lives in the model: the selection methods ask it, and
 * those that change it then call notifyDataSetChanged so cells redraw with their selected or
 * unselected colors. getView styles a possibly recycled cell in stages: extra icons by item kind,
 * then background and thumbnail by selection state, then texts through bindTexts and the share
 * indicators through bindShareFlags, both chosen by the section category. Clicks and long clicks
 * go to the ItemListener with the position as both position and id.
 */
package com.evletor.rfm.view.storage;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.js.ViewFinder;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.adaptive.DelegatingList;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemApk;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.view.preview.PreviewIcon;
import com.evletor.util.FileUtils;
import com.evletor.util.PackageUtils;
import com.evletor.util.TextUtil;

public class StorageItemAdapter extends StorageListAdapter {
    /**
     * Section shown by this list; it decides which text fields bindTexts fills and whether
     * bindShareFlags shows the indicator row.
     */
    private final SideMenu.SectionType category;
    private final DelegatingList model;
    /**
     * Fixed for the adapter's life; it picks the inflated layout and, in bindTexts, whether time,
     * size, extension and the count label are set.
     */
    private final boolean gridMode;
    private final HostActivity context;
    private final ItemListener itemListener;
    /**
     * Only its isMultiMode flag is read, to tint unselected cells while multi-selection is active.
     */
    private final StorageOptions selection;

    StorageItemAdapter(HostActivity context, final ItemListener itemListener, StorageOptions selection, DelegatingList model, SideMenu.SectionType category, boolean gridMode) {
        super();
        this.context = context;
        this.itemListener = itemListener;
        this.selection = selection;
        this.model = model;
        this.category = category;
        this.gridMode = gridMode;
    }

    public boolean isGridMode() {
        return gridMode;
    }

    @Override
    public DelegatingList getSelection() {
        return model;
    }

    @Override
    public int getSelectedCount() {
        return model.getSelectedCount();
    }

    @Override
    public int getLastSelected() {
        return model.getLastSelected();
    }

    @Override
    public boolean isAllSelected() {
        return model.isAllSelected();
    }

    public void selectAll() {
        model.selectAll();
        notifyDataSetChanged();
    }

    @Override
    public void clearSelection() {
        model.clearSelection();
        notifyDataSetChanged();
    }

    /**
     * Toggles: with everything selected it clears the selection, and otherwise selects all.
     */
    @Override
    public void toggleSelectAll() {
        if (isAllSelected()) {
            clearSelection();
        } else {
            selectAll();
        }
    }

    @Override
    public boolean isChecked(int position) {
        return model.isSelected(position);
    }

    /**
     * Each change re-renders the list, because getView picks colors from model.isSelected.
     */
    @Override
    public void setChecked(int position, boolean isChecked) {
        model.select(position, isChecked);
        notifyDataSetChanged();
    }

    @Override
    public void deselect(int position) {
        model.deselect(position);
        notifyDataSetChanged();
    }

    @Override
    public void toggleChecked(int position) {
        model.toggle(position);
        notifyDataSetChanged();
    }

    /**
     * Slot count as the model reports it; getView asks the model for an item at each position
     * below it.
     */
    @Override
    public int getCount() {
        return model.getSlotCount();
    }

    @Override
    public Object getItem(final int position) {
        return model.getItem(position);
    }

    @Override
    public long getItemId(final int position) {
        // Ids are plain positions, matching the id that getView passes with clicks.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // A recycled view keeps the layout it was first inflated with; since gridMode never
        // changes, recycled cells always have the right layout.
        if (convertView == null) {
            if (gridMode) {
                convertView = LayoutInflater.from(context).inflate(R.layout.storage_grid_item, parent, false);
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.storage_list_item, parent, false);
            }
        }

        // Click / Long Click Listener
        View boxEffect = ViewFinder.findView(convertView, R.id.layoutEffect);
        // Listeners are set on every bind, not only at inflation, because a recycled cell must
        // report its new position; the parent argument is passed as null.
        boxEffect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemListener.onItemClick(null, v, position, position);
            }
        });
        boxEffect.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return itemListener.onItemLongClick(null, v, position, position);
            }
        });

        ImageView iconView = (ImageView) ViewFinder.findView(convertView, R.id.imageItemIcon);
        // The second to fourth icons are null-checked below, so a layout that lacks them still
        // binds.
        ImageView iconView2 = (ImageView) ViewFinder.findView(convertView, R.id.imageItemIcon2);
        ImageView iconView3 = (ImageView) ViewFinder.findView(convertView, R.id.imageItemIcon3);
        ImageView iconView4 = (ImageView) ViewFinder.findView(convertView, R.id.imageItemIcon4);
        Item item = (Item) getItem(position);
        // Album cells show two extra icons rotated by 10 and 20 degrees; every other kind hides
        // them, which also clears them on a recycled cell.
        switch (item.kind) {
        case ALBUM:
            if (iconView2 != null) {
                iconView2.setVisibility(View.VISIBLE);
                iconView2.setRotation(10.0f);
            }
            if (iconView3 != null) {
                iconView3.setVisibility(View.VISIBLE);
                iconView3.setRotation(20.0f);
            }
            break;
        default:
            if (iconView2 != null)
                iconView2.setVisibility(View.GONE);
            if (iconView3 != null)
                iconView3.setVisibility(View.GONE);
            break;
        }
        if (iconView4 != null) {
            // The fourth icon marks APK items whose package is a system app; the cast to ItemApk
            // happens only after the kind check.
            if (item.kind == Item.Kind.APK && PackageUtils.isSystemApp(((ItemApk) item).info.packageInfo)) {
                iconView4.setVisibility(View.VISIBLE);
            } else {
                iconView4.setVisibility(View.GONE);
            }
        }
        // Icon loading starts here; the returned callback goes to loadThumbsWithCallback below, so
        // kinds that return early from the next switch never use it.
        Item.ResultCallback callback = PreviewIcon.loadIcon(context, context.getHandler(), iconView, item);
        ColorScheme.ColorPalette palette = ColorScheme.getInstance().getPalette();
        int nameColor = palette.textPrimary;
        int textColor = palette.textSecondary;
        // APK, MENU, ALBUM and FILE go on to the selection styling below; NULL and any other kind
        // get their texts and return early, skipping selection colors and thumbnail loading.
        switch (item.kind) {
        case APK:
        case MENU:
        case ALBUM:
            break;
        case FILE:
            // A file without a thumbnail gets a transparent grid-effect background; layouts
            // without that view are left alone.
            if (item.getThumbnail() == null) {
                View layoutEffectGrid = ViewFinder.findView(convertView, R.id.layoutEffectGrid);
                if (layoutEffectGrid != null) {
                    layoutEffectGrid.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            break;
        case NULL:
            // An empty slot is drawn as a new-folder placeholder on the base color, whatever its
            // selection state.
            convertView.setBackgroundColor(palette.base);
            iconView.setBackgroundColor(Color.TRANSPARENT);
            iconView.setImageResource(R.drawable.ic_option_new_folder_i);
            // fall through
        default:
            // Other kinds only get their texts, with the default colors
            bindTexts(category, convertView, item, nameColor, textColor);
            bindShareFlags(category, convertView, item, textColor);
            return convertView;
        }
        // Three states are checked in order: a selected cell gets inverse text on palette.code, an
        // unselected cell during multi-select gets inverse text on palette.selecting, and any
        // other cell gets normal text on palette.base. Only the last state passes 2 instead of 1,
        // and it passes palette.code rather than its own background color.
        if (model.isSelected(position)) {
            nameColor = palette.textPrimaryInverse;
            textColor = palette.textSecondaryInverse;
            convertView.setBackgroundColor(palette.code);
            Item.loadThumbsWithCallback(context, iconView, item, palette.code, 1, context.getHandler(), context.getWorkerOne(), context.getWorkerTwo(), callback, iconView2, iconView3);
        } else if (selection.isMultiMode()) {
            nameColor = palette.textPrimaryInverse;
            textColor = palette.textSecondaryInverse;
            convertView.setBackgroundColor(palette.selecting);
            Item.loadThumbsWithCallback(context, iconView, item, palette.selecting, 1, context.getHandler(), context.getWorkerOne(), context.getWorkerTwo(), callback, iconView2, iconView3);
        } else {
            nameColor = palette.textPrimary;
            textColor = palette.textSecondary;
            convertView.setBackgroundColor(palette.base);
            Item.loadThumbsWithCallback(context, iconView, item, palette.code, 2, context.getHandler(), context.getWorkerOne(), context.getWorkerTwo(), callback, iconView2, iconView3);
        }
        // Removes any touch listener left on a recycled icon view.
        iconView.setOnTouchListener(null);

        bindTexts(category, convertView, item, nameColor, textColor);
        bindShareFlags(category, convertView, item, textColor);
        return convertView;
    }

    /**
     * Sets the text fields in two passes: first by kind for NULL items, then by category and kind;
     * nameColor and textColor come from getView's selection state, while the type label always
     * uses the inverse primary color.
     */
    private void bindTexts(SideMenu.SectionType category, View convertView, Item item, int nameColor, int textColor) {
        ColorScheme.ColorPalette palette = ColorScheme.getInstance().getPalette();
        TextView nameView = (TextView) ViewFinder.findView(convertView, R.id.textItemName);
        TextView extView = (TextView) ViewFinder.findView(convertView, R.id.textItemExt);
        TextView timeView = (TextView) ViewFinder.findView(convertView, R.id.textItemTime);
        TextView sizeView = (TextView) ViewFinder.findView(convertView, R.id.textItemSize);
        TextView authView = (TextView) ViewFinder.findView(convertView, R.id.textItemAuth);
        TextView typeView = (TextView) ViewFinder.findView(convertView, R.id.textItemType);
        TextView countView = (TextView) ViewFinder.findView(convertView, R.id.textItemCount);
        if (gridMode) {
            // In grid mode the count label shows columnIndex when it is 0 or more, for example "3"
            // for 3, and receives null for -1 or below.
            if (-1 < item.columnIndex) {
                PreviewIcon.setTextOrHide(countView, "" + item.columnIndex, nameColor);
            } else {
                PreviewIcon.setTextOrHide(countView, null, nameColor);
            }
        }
        // A NULL item has every field set to null here; the category switch below still runs, and
        // under FAVORITE or SHARE it sets the name and alias again from the item.
        switch (item.kind) {
        case NULL:
            PreviewIcon.setTextOrHide(nameView, null, nameColor);
            PreviewIcon.setTextOrHide(extView, null, nameColor);
            PreviewIcon.setTextOrHide(timeView, null, textColor);
            PreviewIcon.setTextOrHide(sizeView, null, textColor);
            PreviewIcon.setTextOrHide(authView, null, textColor);
            PreviewIcon.setTextOrHide(typeView, null, 0);
            break;
        }

        // Media, storage, download, recent and application sections format by kind; FAVORITE and
        // SHARE show only the name and alias; other categories set no text beyond the count label.
        switch (category) {
        case APPLICATION:
        case STORAGE:
        case DOWNLOAD:
        case RECENT:
        case VIDEO:
        case AUDIO:
        case IMAGE:
        case DOCUMENT:
            switch (item.kind) {
            case ALBUM:
                PreviewIcon.setTextOrHide(nameView, item.getName(), nameColor, true);
                PreviewIcon.setTextOrHide(extView, "", nameColor);
                // Time and size are set only in list mode; the album's name gets true as its extra
                // flag, as a directory would.
                if (!gridMode) {
                    PreviewIcon.setTextOrHide(timeView, StorageManager.formatDateTime(item.modifiedTime), textColor);
                }
                if (!gridMode) {
                    PreviewIcon.setTextOrHide(sizeView, TextUtil.formatSize(item.getLength(), 1000.0, 0, true), textColor);
                }
                PreviewIcon.setTextOrHide(authView, "", textColor);
                PreviewIcon.setTextOrHide(typeView, item.getAlias(), palette.textPrimaryInverse);
                break;
            case FILE:
                // The directory flag given with the name is the same one that blanks the size
                // below.
                PreviewIcon.setTextOrHide(nameView, FileUtils.getDisplayName(item.getFile()), nameColor, item.isDirectory());
                if (!gridMode) {
                    PreviewIcon.setTextOrHide(extView, FileUtils.getExtension(item.getFile()), nameColor);
                }
                if (!gridMode) {
                    PreviewIcon.setTextOrHide(timeView, StorageManager.formatDateTime(item.modifiedTime), textColor);
                }
                if (!gridMode) {
                    // When isDirectory() is true the size is left blank; the same flag goes to the
                    // name.
                    PreviewIcon.setTextOrHide(sizeView, item.isDirectory() ? "" : TextUtil.formatSize(item.getLength(), 1000.0, 0, true), textColor);
                }
                PreviewIcon.setTextOrHide(authView, item.getTypeCode(), textColor);
                PreviewIcon.setTextOrHide(typeView, item.getAlias(), palette.textPrimaryInverse);
                break;
            case APK:
                // APK cells show the name and, in list mode, the time; the other fields receive
                // null.
                PreviewIcon.setTextOrHide(nameView, item.getName(), nameColor);
                PreviewIcon.setTextOrHide(extView, null, nameColor);
                if (!gridMode) {
                    PreviewIcon.setTextOrHide(timeView, StorageManager.formatDateTime(item.modifiedTime), textColor);
                }
                PreviewIcon.setTextOrHide(sizeView, null, textColor);
                PreviewIcon.setTextOrHide(authView, null, textColor);
                PreviewIcon.setTextOrHide(typeView, null, 0);
                break;
            case MENU:
                break;
            }
            break;
        case FAVORITE:
        case SHARE:
            // The name passes isDirectory as in the FILE case, so folders in favorites and shares
            // are handled like folders in the storage sections.
            PreviewIcon.setTextOrHide(nameView, item.getName(), nameColor, item.isDirectory());
            PreviewIcon.setTextOrHide(extView, null, nameColor);
            PreviewIcon.setTextOrHide(timeView, null, textColor);
            PreviewIcon.setTextOrHide(sizeView, null, textColor);
            PreviewIcon.setTextOrHide(authView, null, textColor);
            PreviewIcon.setTextOrHide(typeView, item.getAlias(), palette.textPrimaryInverse);
            break;
        }
    }

    // Each of the first five characters of the share flags toggles one indicator image.
    private void bindShareFlags(SideMenu.SectionType category, View convertView, Item item, int textColor) {
        // For SHARE, item.name must have at least five characters, or charAt throws. For example,
        // the name "ua-nd" shows images 1, 2, 4 and 5 and makes image 3 INVISIBLE, so it keeps its
        // place in the row.
        switch (category) {
        case SHARE:
            setVisible(ViewFinder.findView(convertView, R.id.layout1), View.VISIBLE);
            setVisible(ViewFinder.findView(convertView, R.id.image1), item.name.charAt(0) == 'u' ? View.VISIBLE : View.INVISIBLE);
            setVisible(ViewFinder.findView(convertView, R.id.image2), item.name.charAt(1) == 'a' ? View.VISIBLE : View.INVISIBLE);
            setVisible(ViewFinder.findView(convertView, R.id.image3), item.name.charAt(2) == 'r' ? View.VISIBLE : View.INVISIBLE);
            setVisible(ViewFinder.findView(convertView, R.id.image4), item.name.charAt(3) == 'n' ? View.VISIBLE : View.INVISIBLE);
            setVisible(ViewFinder.findView(convertView, R.id.image5), item.name.charAt(4) == 'd' ? View.VISIBLE : View.INVISIBLE);
            // The label text is passed through RecordStore.maskPath before it is shown.
            PreviewIcon.setTextOrHide((TextView) ViewFinder.findView(convertView, R.id.text1), RecordStore.maskPath(item.label), textColor);
            break;
        default:
            // Every other section hides the whole indicator row with GONE, which also resets
            // recycled cells that showed it.
            setVisible(ViewFinder.findView(convertView, R.id.layout1), View.GONE);
            break;
        }
    }

    /**
     * Skips a null view, so layouts without the indicator views still bind.
     */
    private static void setVisible(View v, int visibility) {
        if (v != null) {
            v.setVisibility(visibility);
        }
    }
}
