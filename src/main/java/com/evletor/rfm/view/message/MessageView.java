/*
 * Manages one message card in a stacked message box. It inflates the card's layout, colours it,
 * fills its buttons and captions, and positions it through its top margin. place records the
 * card's slot and works out the two margins that the show and hide animations move between; reset
 * moves the hidden margin one item height further. show and showAndRun bring the card in. dismiss
 * clears the click handler, hides the card, and then removes it through the container and clears
 * its clipboard listener. dismiss does its view work through posts to the host's handler, and
 * showAndRun runs its callback on a new thread.
 */
package com.evletor.rfm.view.message;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletor.animation.MarginAnimation;
import com.evletor.js.JsCallback;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;

public class MessageView implements ItemActions {
    private final String tag;
    private final HostActivity context;
    private final MessageBox container;

    private final Interpolator interpolator;

    private final float itemHeight;
    private int index;
    /**
     * Top margin worked out from the slot index; see place.
     */
    private float shownY;
    /**
     * Top margin worked out from the position passed to place and moved by each reset.
     */
    private float hiddenY;
    private final View root;
    private final View gauge;
    private MessageBox.ClipBoard listener;
    /**
     * Volatile because the callback started by showAndRun runs on a separate thread from the one
     * that sets and clears this flag.
     */
    private volatile boolean busy;

    MessageView(HostActivity context, MessageBox container, float height) {
        tag = "Message@" + Integer.toHexString(hashCode());
        interpolator = new LinearInterpolator();
        this.context = context;
        this.container = container;
        itemHeight = height;
        // Inflating against the container's view group without attaching gives root layout params
        // of that group's type, which place and toString cast to MarginLayoutParams; the container
        // still has to add root itself.
        root = LayoutInflater.from(context).inflate(R.layout.message, container.getContainer(), false);

        View buttons = root.findViewById(R.id.layoutGaugeBack);
        buttons.setVisibility(View.VISIBLE);

        gauge = root.findViewById(R.id.layoutGauge);

        applyColors();
    }

    @Override
    public String toString() {
        String foo = "";
        // Margin details are read only when remote logging is on, and place, reset, show and hide
        // log through this method.
        if (RemoteLogger.isAvailable()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
            foo = " top=" + params.topMargin + " bottom=" + params.bottomMargin;
        }
        return "Message{" +
                "" + index +
                " h=" + itemHeight +
                foo +
                '}';
    }

    public void applyColors() {
        // Reads the current palette each time, so calling this again after the scheme changes
        // recolours the card; the same palette code goes to the background, both captions and the
        // gauge.
        ColorScheme.ColorPalette palette = ColorScheme.getInstance().getPalette();
        (root.findViewById(R.id.layout)).setBackgroundColor(palette.code);
        ((TextView) root.findViewById(R.id.text1)).setTextColor(palette.code);
        ((TextView) root.findViewById(R.id.text2)).setTextColor(palette.code);
        gauge.setBackgroundColor(palette.code);
    }

    void setListener(MessageBox.ClipBoard listener) {
        this.listener = listener;
    }

    public MessageBox.ClipBoard getListener() {
        return listener;
    }

    public View getView() {
        return root;
    }

    public boolean isBusy() {
        return busy;
    }

    void clearBusy() {
        busy = false;
    }

    public int getIndex() {
        return index;
    }

    void place(int index, int position, boolean immediately) {
        this.index = index;
        // With itemHeight 100, index 0 gives 1 - 100 = -99 and index 2 gives -299, so each higher
        // slot sits one item height further up.
        shownY = 1f - itemHeight * (index + 1);
        // With position 3 and itemHeight 100, hiddenY is -300.
        hiddenY = (0f - (position * itemHeight));
        // When not immediate, the margin is left alone and only the stored values change, for
        // later animations to use.
        if (immediately) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) root.getLayoutParams();
            params.setMargins(0, (int) shownY, 0, 0);
            root.requestLayout();
        }
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "setIndex " + MessageView.this);
        }
    }

    public void reset(boolean animate) {
        // A removed card has index -1, so this skips it.
        if (0 <= index) {
            if (animate) {
                // Moves from the current hidden margin to one item height below it over 500 ms.
                MarginAnimation animation = new MarginAnimation(root, 0f, 0f, hiddenY, (hiddenY - itemHeight));
                animation.setDuration(500);
                animation.setInterpolator(interpolator);
                root.startAnimation(animation);
            }
            // Changes even when animate is false, so the next show or hide uses the new value; for
            // example -300 becomes -400 with itemHeight 100.
            hiddenY -= itemHeight;
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(tag, "reset " + MessageView.this);
            }
        }
    }


    public void show(long delay, final JsCallback callback) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "show " + MessageView.this);
        }
        // Passes the two stored margins in the opposite order from hide.
        MarginAnimation animation = new MarginAnimation(root, 0f, 0f, shownY, hiddenY);
        // With a delay of zero or less, the animation keeps its default duration and interpolator.
        if (0 < delay) {
            animation.setDuration(delay);
            animation.setInterpolator(interpolator);
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) {
                    callback.invoke();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        root.startAnimation(animation);
    }

    public void hide(long delay, final JsCallback callback) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "hide " + MessageView.this);
        }
        // Passes the two stored margins in the opposite order from show.
        MarginAnimation animation = new MarginAnimation(root, 0f, 0f, hiddenY, shownY);
        if (0 < delay) {
            animation.setDuration(delay);
            animation.setInterpolator(interpolator);
            if (callback != null) {
                // the callback is also run 500 ms after the animation should have ended
                JsRunnable runnable = new JsRunnable() {
                    @Override
                    protected void execute() {
                        callback.invoke();
                    }
                };
                // This runs only when both delay and callback are given, so in that case the
                // callback can be invoked from both here and onAnimationEnd.
                context.getHandler().postDelayed(runnable, 500L + delay);
            }
        }
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (callback != null) {
                    callback.invoke();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        root.startAnimation(animation);
    }

    public void showAndRun(final Callback callback) {
        // Stays true until dismiss or clearBusy.
        busy = true;
        show(500L, new JsCallback() {

            @Override
            public void invoke(Object... params) {
                // The callback runs on a new thread after the show animation ends, so it must not
                // touch views directly.
                new Thread(new JsRunnable() {
                    @Override
                    protected void execute() {
                        if (callback != null) {
                            callback.run();
                        }
                    }
                }).start();
            }
        });
    }

    public void dismiss(long time) {
        busy = false;
        // The click handler is cleared before the hide starts, so a click during the wait cannot
        // dismiss the card a second time.
        context.getHandler().post(new JsRunnable() {
            @Override
            protected void execute() {
                setClickFilter((ClickGuard) null);
            }
        });

        JsRunnable run = new JsRunnable() {
            @Override
            protected void execute() {
                hide(500L, new JsCallback() {

                    @Override
                    public void invoke(Object... params) {
                        context.getHandler().post(new JsRunnable() {
                            @Override
                            protected void execute() {
                                remove();
                            }
                        });
                    }
                });
            }
        };
        // A time of zero or less still goes through the handler and runs on a later turn, not
        // inline.
        if (0L < time) {
            context.getHandler().postDelayed(run, time);
        } else {
            context.getHandler().post(run);
        }
    }

    private void remove() {
        // Setting index to -1 makes this a one-time action, so the hide callback can fire twice
        // and still notify the container only once; reset then also ignores the card.
        if (-1 < index) {
            index = -1;
            container.onItemRemoved(MessageView.this);
            listener.clear();
        }
    }

    void setClickFilter(final ClickGuard guard) {
        if (guard == null) {
            // Passing resource 0 keeps the current image and sets only a null listener.
            setLeftButton(0, null);
        } else {
            setLeftButton(0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (guard.allowClick()) {
                        // A dismiss with zero delay hides the card on the next handler turn.
                        dismiss(0L);
                    }
                }
            });
        }
    }

    public void setGaugeWeight(float weight) {
        // Sets zero width with a weight, so in a horizontal LinearLayout the weight alone decides
        // the gauge's share of the width.
        gauge.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, weight));
    }

    private ImageView setImage(int t, int res, View.OnClickListener listener) {
        ImageView image = (ImageView) root.findViewById(t);
        image.setVisibility(View.VISIBLE);
        // A resource of 0 keeps whatever image is already shown, and the listener is always
        // replaced, so null removes it.
        if (res != 0) {
            image.setImageResource(res);
        }
        image.setOnClickListener(listener);
        return image;
    }

    public void setLeftButton(int res, View.OnClickListener listener) {
        // Showing either button also reveals the top row that holds both.
        setImage(R.id.imageTopLeft, res, listener);
        View top = root.findViewById(R.id.layoutTop);
        top.setVisibility(View.VISIBLE);
    }

    public void setRightButton(int res, View.OnClickListener listener) {
        setImage(R.id.imageTopRight, res, listener);
        View top = root.findViewById(R.id.layoutTop);
        top.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(String title) {
        // Reveals the bottom text on first use.
        TextView text = (TextView) root.findViewById(R.id.textBottom);
        text.setVisibility(View.VISIBLE);
        text.setText(title);
    }

    @Override
    public void setItem(Item item) {
        setTitle(item.getName());
    }

    @Override
    public void addButton(Bitmap bitmap, String caption, View.OnClickListener listener) {
        // There is one fixed slot, so a second call overwrites the first button; a null bitmap or
        // caption keeps the previous value.
        root.findViewById(R.id.layout1).setVisibility(View.VISIBLE);
        ImageView imageView = setImage(R.id.image1, 0, listener);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (caption != null) {
            TextView textView = (TextView) root.findViewById(R.id.text1);
            textView.setText(caption);
        }
    }

    @Override
    public void addActionButton(Bitmap bitmap, String caption, View.OnClickListener listener) {
        // Uses the second fixed slot, with the same overwrite rules as addButton.
        root.findViewById(R.id.layout2).setVisibility(View.VISIBLE);
        ImageView imageView = setImage(R.id.image2, 0, listener);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        if (caption != null) {
            TextView textView = (TextView) root.findViewById(R.id.text2);
            textView.setText(caption);
        }

    }

    /**
     * Work passed to showAndRun, run off the handler thread once the card has shown.
     */
    public interface Callback {
        public void run();
    }

    /**
     * Consulted on each left-button click to decide whether the click dismisses the card.
     */
    public interface ClickGuard {
        public boolean allowClick();
    }
}
