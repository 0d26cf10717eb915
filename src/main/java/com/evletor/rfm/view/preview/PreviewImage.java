/*
 * Shows an item's file as a zoomable still image, or plays it as an animated GIF when its
 * extension is gif. Like PreviewIcon, it either inflates into a container that it shows and hides
 * or binds to an existing layout. A GIF that reports false falls back to the still path, which
 * clears the old picture, decodes the file at the given size and attaches a PhotoViewAttacher with
 * the tap listener.
 */
package com.evletor.rfm.view.preview;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evletor.bitmap.BitmapUtils;
import com.evletor.js.JsPredicate;
import com.evletor.js.JsRunnable;
import com.evletor.media.JSAnimatedGIF;
import com.evletor.util.FileUtils;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Item;

public class PreviewImage {
    /**
     * Created on the constructing thread's looper; the GIF fallback posts to it, and it is passed
     * to bitmap loading.
     */
    private final Handler handler = new Handler();

    private final Context context;

    private final ViewGroup container;

    private final ImageView image;

    private final JSAnimatedGIF gifView;

    public PreviewImage(Context context, View fileLayout) {
        this.context = context;
        // Bound to an existing layout with no container, so load and hide don't change its
        // visibility.
        this.container = null;
        this.image = (ImageView) fileLayout.findViewById(R.id.image);
        this.gifView = (JSAnimatedGIF) fileLayout.findViewById(R.id.imageAnimatedGIF);

    }

    public PreviewImage(Context context, ViewGroup container) {
        this.context = context;
        this.container = container;


        final View result = LayoutInflater.from(this.context).inflate(R.layout.preview_image, this.container);

        image = (ImageView) result.findViewById(R.id.image);
        gifView = (JSAnimatedGIF) result.findViewById(R.id.imageAnimatedGIF);
    }

    public void load(Item item, int width, int height) {
        load(item, width, height, null);
    }

    public void load(final Item item, final int width, final int height, final uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener listener) {
        if (container != null) container.setVisibility(View.VISIBLE);

        // The extension is matched exactly against gif; any other value shows a still image.
        switch (FileUtils.getExtension(item.getName())) {
            case "gif":
                image.setVisibility(View.GONE);
                gifView.setVisibility(View.VISIBLE);
                gifView.loadGif(item.getFile(), true, new JsPredicate() {
                    @Override
                    public boolean test(Object... args) {
                        // show the still image when the GIF reports false
                        if (!(Boolean) args[0]) {
                            // Posted to the handler so the switch to the still image runs on its
                            // thread.
                            handler.post(new JsRunnable() {
                                @Override
                                protected void execute() {
                                    showImage(item, width, height, listener);
                                }
                            });
                        }
                        return false;
                    }
                });
                break;
            default:
                showImage(item, width, height, listener);
                break;
        }
    }

    private void showImage(Item item, int width, int height, final uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener listener) {
        image.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.GONE);
        // setImageFromFile leaves the view as it is when the file cannot be decoded, so the
        // previous item's picture is cleared first.
        image.setImageDrawable(null);
        BitmapUtils.setImageFromFile(context, image, item.getFile(), width, height, true, handler, new JsPredicate() {
            @Override
            public boolean test(Object... args) {
                // When decoding reports back, a PhotoViewAttacher adds zoom with fit-center
                // scaling and passes taps to the listener, which may be null.
                uk.co.senab.photoview.PhotoViewAttacher attacher = new uk.co.senab.photoview.PhotoViewAttacher(image, true);
                attacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
                attacher.setOnViewTapListener(listener);
                return false;
            }
        });
    }

    public void hide() {
        if (container != null) container.setVisibility(View.GONE);
    }
}
