/*
 * Shows a dialog without a title bar that fills optional slots from the message layout: top and
 * bottom icon rows, two left and right button panels, and a bottom caption. Every setter first
 * reveals the hidden container it uses, then goes through configureIcon, which reveals the image,
 * sets the drawable and attaches the click listener. Colors from the shared ColorScheme palette
 * are applied once at construction and again whenever onColorChanged is invoked. As an
 * ItemActions, it accepts buttons and an item whose name becomes the caption.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.view.message.ItemActions;

/**
 * Slots start hidden, so only the parts a caller sets become visible; calling a setter twice for
 * the same slot replaces the earlier image, text and listener.
 */
public class MessageDialog extends EventDialog implements ItemActions {
    /**
     * The title feature must be requested before setContentView, otherwise Android rejects the
     * request, so these steps keep this order.
     */
    public MessageDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message);

        // Runs after setContentView because onColorChanged looks up views that exist only once the
        // layout is inflated.
        onColorChanged();
    }

    /**
     * Paints the outer layout background and both panel captions with the single color code of the
     * current palette.
     */
    @Override
    public void onColorChanged() {
        ColorScheme.ColorPalette colorPalette = ColorScheme.getInstance().getPalette();

        findViewById(R.id.layout).setBackgroundColor(colorPalette.code);
        ((TextView) findViewById(R.id.text1)).setTextColor(colorPalette.code);
        ((TextView) findViewById(R.id.text2)).setTextColor(colorPalette.code);
    }

    /**
     * A zero imageId keeps whatever drawable the view already has, which lets callers such as
     * addButton set a bitmap afterwards on the returned view instead.
     */
    private ImageView configureIcon(int resourceId, int imageId, View.OnClickListener listener) {
        ImageView imageView = (ImageView) findViewById(resourceId);
        imageView.setVisibility(View.VISIBLE);
        if (imageId != 0) {
            imageView.setImageResource(imageId);
        }

        imageView.setOnClickListener(listener);

        return imageView;
    }

    void setCanceledOnOutside(boolean cancelable) {
        setCanceledOnTouchOutside(cancelable);
    }

    /**
     * The top row container is revealed as well, because an icon inside a hidden row would stay
     * invisible.
     */
    public void setTopLeftIcon(int imageId, View.OnClickListener listener) {
        findViewById(R.id.layoutTop).setVisibility(View.VISIBLE);

        configureIcon(R.id.imageTopLeft, imageId, listener);
    }

    public void setTopRightIcon(int imageId, View.OnClickListener listener) {
        findViewById(R.id.layoutTop).setVisibility(View.VISIBLE);

        configureIcon(R.id.imageTopRight, imageId, listener);
    }

    /**
     * Writes to the bottom caption view rather than the window title, since the title bar was
     * removed in the constructor.
     */
    @Override
    public void setTitle(String title) {
        TextView bottomView = (TextView) findViewById(R.id.textBottom);
        bottomView.setVisibility(View.VISIBLE);
        bottomView.setText(title);
    }

    /**
     * Shows only the item's name, by reusing setTitle.
     */
    @Override
    public void setItem(Item item) {
        setTitle(item.getName());
    }

    public void setBottomLeftIcon(int imageId, View.OnClickListener listener) {
        findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);

        configureIcon(R.id.imageBottom1, imageId, listener);
    }

    public void setBottomMiddleIcon(int imageId, View.OnClickListener listener) {
        findViewById(R.id.layoutBottom).setVisibility(View.VISIBLE);

        configureIcon(R.id.imageBottom2, imageId, listener);
    }

    /**
     * Unlike the other bottom setters, this one reveals only the icon and leaves the bottom row
     * container's visibility as it is.
     */
    public void setBottomRightIcon(int imageId, View.OnClickListener listener) {
        configureIcon(R.id.imageBottomRight, imageId, listener);
    }

    /**
     * Shares layout1, text1 and image1 with setLeftPanelWithIcon, so whichever of the two runs
     * last decides that panel's content; a null text or image keeps the current one.
     */
    @Override
    public void addButton(Bitmap image, String text, View.OnClickListener listener) {
        findViewById(R.id.layout1).setVisibility(View.VISIBLE);

        if (text != null) {
            ((TextView) findViewById(R.id.text1)).setText(text);
        }
        ImageView imageView = configureIcon(R.id.image1, 0, listener);
        if (image != null) {
            imageView.setImageBitmap(image);
        }
    }

    public void setLeftPanelWithIcon(int imageId, String text, View.OnClickListener listener) {
        findViewById(R.id.layout1).setVisibility(View.VISIBLE);

        if (text != null) {
            ((TextView) findViewById(R.id.text1)).setText(text);
        }
        configureIcon(R.id.image1, imageId, listener);
    }

    /**
     * Fills the second panel (layout2, text2, image2) the same way addButton fills the first.
     */
    @Override
    public void addActionButton(Bitmap image, String text, View.OnClickListener listener) {
        findViewById(R.id.layout2).setVisibility(View.VISIBLE);

        if (text != null) {
            ((TextView) findViewById(R.id.text2)).setText(text);
        }
        ImageView imageView = configureIcon(R.id.image2, 0, listener);
        if (image != null) {
            imageView.setImageBitmap(image);
        }
    }
}
