/*
 * Shows an item's icon preview in one of two layouts that share view ids: either inflated into a
 * container that bind shows and hide hides, or bound to views already in a parent layout. bind
 * picks the layout by item kind: albums show a stack of three icons with the back two rotated, and
 * load thumbnails with a callback that may resize the front icon; every other kind uses the single
 * image view. The static helpers size an icon view and set or hide a label.
 */
package com.evletor.rfm.view.preview;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.js.JsHandler;
import com.evletor.js.JsRunnable;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;

public class PreviewIcon {
    private final Context context;
    private final Handler handler;
    private final JsHandler fullLoader;
    private final JsHandler thumbLoader;

    private final ViewGroup container;


    private final View iconLayoutAlt;
    private final ImageView iconImage;
    private final TextView typeTextAlt;


    private final View iconLayout;
    private final ImageView itemIcon;
    private final ImageView itemIcon2;
    private final ImageView itemIcon3;
    private final TextView typeText;

    /**
     * inflates views for standard preview
     */
    public PreviewIcon(final Context context, final ViewGroup view, final Handler handler, JsHandler fullLoader, JsHandler thumbLoader) {
        this.context = context;

        this.container = view;
        this.handler = handler;
        this.fullLoader = fullLoader;
        this.thumbLoader = thumbLoader;

        // Inflates preview_icon with container as root, so the views attach to it and are looked
        // up from the returned view.
        final View result = LayoutInflater.from(this.context).inflate(R.layout.preview_icon, container);

        iconLayoutAlt = result.findViewById(R.id.layoutItemIcon2);
        iconImage = (ImageView) result.findViewById(R.id.image);
        typeTextAlt = (TextView) result.findViewById(R.id.textItemType2);

        iconLayout = result.findViewById(R.id.layoutItemIcon);
        itemIcon = (ImageView) result.findViewById(R.id.imageItemIcon);
        itemIcon2 = (ImageView) result.findViewById(R.id.imageItemIcon2);
        itemIcon3 = (ImageView) result.findViewById(R.id.imageItemIcon3);
        typeText = (TextView) result.findViewById(R.id.textItemType);
    }


    /**
     * binds to the views of an existing layout; one loader serves both roles
     */
    public PreviewIcon(final Context context, final View parentLayout,
                       final Handler handler, JsHandler thumbLoader) {
        this.context = context;

        // No container here, so bind and hide leave the parent's visibility to the caller.
        this.container = null;
        this.handler = handler;
        // The one loader is passed as both the full loader and the thumbnail loader.
        this.fullLoader = thumbLoader;
        this.thumbLoader = thumbLoader;

        iconLayoutAlt = parentLayout.findViewById(R.id.layoutItemIcon2);
        iconImage = (ImageView) parentLayout.findViewById(R.id.image);
        typeTextAlt = (TextView) parentLayout.findViewById(R.id.textItemType2);

        iconLayout = parentLayout.findViewById(R.id.layoutItemIcon);
        itemIcon = (ImageView) parentLayout.findViewById(R.id.imageItemIcon);
        itemIcon2 = (ImageView) parentLayout.findViewById(R.id.imageItemIcon2);
        itemIcon3 = (ImageView) parentLayout.findViewById(R.id.imageItemIcon3);
        typeText = (TextView) parentLayout.findViewById(R.id.textItemType);
    }

    public void bind(final Item item) {
        if (container != null) container.setVisibility(View.VISIBLE);

        final ColorScheme.ColorPalette scheme = ColorScheme.getInstance().getPalette();

        switch (item.kind) {
            case ALBUM:
                iconLayoutAlt.setVisibility(View.GONE);
                iconLayout.setVisibility(View.VISIBLE);

                // The second and third icons are null-checked in case the layout lacks them;
                // rotations of 10 and 20 degrees fan them out behind the first.
                if (itemIcon2 != null) {
                    itemIcon2.setVisibility(View.VISIBLE);
                    itemIcon2.setRotation(10);
                }
                if (itemIcon3 != null) {
                    itemIcon3.setVisibility(View.VISIBLE);
                    itemIcon3.setRotation(20);
                }

                // Shows the alias in the inverse text color, or hides the label when the alias is
                // null.
                setTextOrHide(typeText, item.getAlias(), scheme.textPrimaryInverse);
                // loadIcon either sizes itemIcon now or returns a callback that sizes it once
                // loading reports a result.
                final Item.ResultCallback callback = loadIcon(context, handler, itemIcon, item);
                // The callback, which may be null, goes to the loader together with the two back
                // icons.
                Item.loadThumbsWithCallback(context, itemIcon, item, scheme.code, 2, handler, fullLoader, thumbLoader, callback, itemIcon2, itemIcon3);
                break;
            default:
                iconLayoutAlt.setVisibility(View.VISIBLE);
                iconLayout.setVisibility(View.GONE);

                setTextOrHide(typeTextAlt, item.getAlias(), scheme.textPrimaryInverse);

                Item.loadThumbs(context, iconImage, item, 0,
                        0, handler, fullLoader, thumbLoader, null, null);
                break;
        }
    }

    public void hide() {
        // Only the inflating constructor sets container, so for a bound layout this does nothing.
        if (container != null) container.setVisibility(View.GONE);
    }


    /**
     * Three cases: with a thumbnail the icon is sized full right away; without one and not
     * expanded it is sized small right away; without one but expanded a callback is returned that
     * sizes the icon from the reported value. Only the last case returns non-null.
     */
    public static Item.ResultCallback loadIcon(final Context context, final Handler handler, final ImageView imageItemIcon, final Item item) {
        Item.ResultCallback callback = null;

        if (item.getThumbnail() == null) {
            if (item.expanded) {
                callback = new Item.ResultCallback() {
                    @Override
                    public void onResult(final boolean value) {
                        // Posting moves the layout change onto the handler's thread, whatever
                        // thread calls onResult.
                        handler.post(new JsRunnable() {
                            @Override
                            protected void execute() {
                                setIconSize(context, imageItemIcon, value);
                            }
                        });
                    }
                };
            } else {
                setIconSize(context, imageItemIcon, false);
            }
        } else {
            setIconSize(context, imageItemIcon, true);
        }
        return callback;
    }

    public static void setIconSize(final Context context, final ImageView imageView, final boolean fullPreview) {
        final ViewGroup.LayoutParams params = imageView.getLayoutParams();
        // A full preview fills the parent; otherwise both sides take the grid_24dp_icon dimension
        // in pixels, so the icon is square.
        if (fullPreview) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            final int dimension = context.getResources().getDimensionPixelSize(R.dimen.grid_24dp_icon);
            params.height = dimension;
            params.width = dimension;
        }
        // setLayoutParams makes the view request a new layout with the changed size.
        imageView.setLayoutParams(params);
    }


    public static void setTextOrHide(final TextView textView, final CharSequence value, final int color, final boolean bold) {
        if (textView != null) {
            // Only null hides the view; an empty string still shows it.
            if (value == null) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                textView.setText(value);
                textView.setTextColor(color);
                textView.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            }
        }
    }

    public static void setTextOrHide(final TextView view, final CharSequence value, final int color) {
        // Uses regular weight.
        setTextOrHide(view, value, color, false);
    }

}
