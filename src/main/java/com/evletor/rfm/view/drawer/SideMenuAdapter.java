/*
 * Feeds a ListView with side menu entries, each pairing a menu item with a selected flag. getView
 * inflates or reuses a row, fills in its icon and localized title, and colors it from the current
 * palette: selected rows get the code color with inverse text, others the base color with primary
 * text. markSelected sets the flag on every entry and notifies the list so the rows redraw.
 */
package com.evletor.rfm.view.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.js.ViewFinder;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;

import java.util.List;

/**
 *  side menu adapter
 */
public class SideMenuAdapter extends BaseAdapter {
    private final Context context;
    private final List<MenuEntry> items;


    SideMenuAdapter(final Context context, final List<MenuEntry> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // The position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // A recycled row is reused when the list offers one; inflating with attachToRoot false
        // leaves adding the row to the ListView.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.side_menu_item, parent, false);
        }
        final MenuEntry entry = (MenuEntry) getItem(position);

        final View layout = ViewFinder.findView(convertView, R.id.layout);
        final ImageView imageItemIcon = (ImageView) ViewFinder.findView(convertView, R.id.imageItemIcon);
        imageItemIcon.setImageResource(entry.data.iconActiveRes);
        final TextView textItemName = (TextView) ViewFinder.findView(convertView, R.id.textItemName);
        textItemName.setText(LocaleManager.getInstance().getString(entry.data.titleRes));

        final ColorScheme.ColorPalette scheme = ColorScheme.getInstance().getPalette();
        // Both branches set colors because a recycled row may still carry the previous entry's
        // selection colors.
        if (entry.selected) {
            layout.setBackgroundColor(scheme.code);
            textItemName.setTextColor(scheme.textPrimaryInverse);
        } else {
            layout.setBackgroundColor(scheme.base);
            textItemName.setTextColor(scheme.textPrimary);
        }

        return convertView;
    }


    void markSelected(SideMenu.SectionType section) {
        for (final MenuEntry item : items) {
            // Entries with null data are always cleared; the others are selected exactly when
            // their section is the given one.
            item.selected = item.data != null && (item.data.section == section);
        }
        // Makes the list call getView again for visible rows so the new colors show.
        notifyDataSetChanged();
    }


    /**
     * Pairs one menu item with the mutable selection state that getView reads.
     */
    public static class MenuEntry {
        public final SideMenu.MenuItem2 data;
        public boolean selected;

        public MenuEntry(final SideMenu.MenuItem2 data) {
            this.data = data;
        }
    }

}
