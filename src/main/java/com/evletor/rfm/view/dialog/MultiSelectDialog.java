/*
 * Action dialog built on MessageDialog that forwards taps on three icons, and on an optional
 * toggle-all button, to one ActionListener. Toggle-all flips a flag and swaps its icon between two
 * drawables before telling the listener. The listener can then read the new state through
 * isAllSelected. bindItem fills the dialog from an Item.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Item;

public class MultiSelectDialog extends MessageDialog {
    /**
     * May be null until setListener is called. Each click handler checks it, so taps before then
     * do nothing.
     */
    private ActionListener listener;
    private boolean allSelected;

    public MultiSelectDialog(Context context, boolean showToggleAll) {
        super(context);
        setCanceledOnOutside(false);

        setBottomLeftIcon(0, new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onPrimaryAction();
            }
        });

        setBottomMiddleIcon(0, new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onSecondaryAction();
            }
        });

        setTopLeftIcon(0, new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) listener.onTertiaryAction();
            }
        });

        setLeftPanelWithIcon(0, null, null);

        if (showToggleAll) {
            // No click listener is passed here, because the one set right after handles the click.
            setBottomRightIcon(0, null);
            final ImageView bottomRight = (ImageView) findViewById(R.id.imageBottomRight);
            bottomRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag starts false, so the first tap selects all and shows the done_all_w
                    // icon. It flips before the listener runs.
                    allSelected = !allSelected;
                    if (allSelected) {
                        bottomRight.setImageResource(R.drawable.ic_button_done_all_w);
                    } else {
                        bottomRight.setImageResource(R.drawable.ic_button_done_all_i);
                    }
                    if (listener != null) listener.onToggleAll();
                }
            });
        }
    }

    public void bindItem(Item item) {
        // Items without a thumbnail get no button, and setItem runs either way.
        if (item.getThumbnail() != null) {
            addButton(item.getThumbnail(), null, null);
        }
        setItem(item);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    public boolean isAllSelected() {
        return allSelected;
    }

    public interface ActionListener {
        void onPrimaryAction();

        void onSecondaryAction();

        void onTertiaryAction();

        void onToggleAll();
    }
}
