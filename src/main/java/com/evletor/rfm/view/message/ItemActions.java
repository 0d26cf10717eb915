/*
 * Declares the callbacks that MessageBox.updateSummary uses to describe a selection: setItem and
 * one thumbnail button for a single item, or count buttons and a size title for several.
 */
package com.evletor.rfm.view.message;

import android.graphics.Bitmap;
import android.view.View;

import com.evletor.rfm.item.Item;

/**
 * Callback for the MessageView class
 *
 */
public interface ItemActions {

    void addButton(
            Bitmap thumbnail,
            String text,
            View.OnClickListener onClickListener
    );//end addButton

    void setTitle(String title);

    void addActionButton(
            Bitmap thumbnail,
            String text,
            View.OnClickListener onClickListener
    );//end addActionButton

    void setItem(Item item);

}/*ItemActions*/
