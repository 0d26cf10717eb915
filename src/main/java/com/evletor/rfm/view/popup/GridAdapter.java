/*
 * Feeds a RecyclerView grid of icon cells from an ItemSource. Each cell inflates the same icon
 * layout. Binding sets the cell's click target, its background state, its alias label and its
 * thumbnail. A tap on a cell reports its position to the hosting PopupActivity through
 * onIconSelected.
 */
package com.evletor.rfm.view.popup;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.rfm.PopupActivity;
import com.evletor.rfm.PopupInstance;
import com.evletor.rfm.adaptive.ItemSource;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.view.preview.PreviewIcon;

public class GridAdapter extends RecyclerView.Adapter {

    private final PopupActivity host;
    private final ItemSource items;

    public GridAdapter(final PopupActivity host, final ItemSource items) {
        this.host = host;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int position) {
        return createGridViewHolder(parent, position);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        bindItem((GridViewHolder) holder, position);
    }

    public GridViewHolder createGridViewHolder(final ViewGroup parent, final int position) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.icon, parent, false);
        return new GridViewHolder(view);
    }

    /**
     * Holders are recycled, so every visual property is set again here, even the default
     * transparent background.
     */
    public void bindItem(final GridViewHolder holder, final int position) {
        final Item item = items.getItem(position);
        View layout = holder.layout.findViewById(R.id.layoutGrid);
        final ColorScheme.ColorPalette palette = ColorScheme.getInstance().getPalette();
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition() is read when the click happens, so the position stays right
                // after the list shifts, whatever position was bound.
                host.onIconSelected(holder.getAdapterPosition());
            }
        });

        // A marked item takes the code colour even when it is also selected, and selection only
        // shows on unmarked items.
        if (PopupInstance.getInstance(host).getMarkedItems().contains(item)) {
            layout.setBackgroundColor(palette.code);
        } else if (items.isSelected(position)) {
            layout.setBackgroundColor(palette.active);
        } else {
            layout.setBackgroundColor(Color.TRANSPARENT);
        }

        // The alias text uses the inverse primary colour so it stays readable on the coloured
        // backgrounds above.
        PreviewIcon.setTextOrHide((TextView) holder.layout.findViewById(R.id.textItemType), item.getAlias(), palette.textPrimaryInverse);

        ImageView imageIcon = (ImageView) holder.layout.findViewById(R.id.imageGrid);
        Item.loadThumbs(host, imageIcon, item, 0, 0, host.getHandler(), host.getLogger(), host.getLogger(), null, null);
    }

    @Override
    public int getItemCount() {
        // Slot count bounds the positions, so getItem is asked only for 0 through count minus 1.
        return items.getSlotCount();
    }

    public static class GridViewHolder extends RecyclerView.ViewHolder {

        /**
         * Holds the inflated cell root, and bindItem looks up its child views through it on each
         * bind.
         */
        public View layout;

        GridViewHolder(final View layout) {
            super(layout);
            this.layout = layout;
        }
    }
}
