/*
 * Shows an animated GIF inside a view. loadGif decodes the file into a Movie, either inline or on
 * a new thread, and records its width, height and duration. onDraw picks a frame from the time
 * elapsed since the first draw, then asks to be drawn again while a movie is loaded, so the
 * animation loops without end. After a background decode, a redraw is posted to the UI thread only
 * when decoding succeeded. The decode thread writes the movie and its dimensions, and onDraw reads
 * them.
 */
package com.evletor.media;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.evletor.js.JsPredicate;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;

import java.io.File;

public class JSAnimatedGIF extends View {
    private final String tag = "JSAnimatedGIF@" + Integer.toHexString(hashCode());
	private Movie movie;
    private long startTime;
    private long movieDuration;
    private int movieWidth;
    private int movieHeight;

	public JSAnimatedGIF(Context context) {
		super(context);
	}

	public JSAnimatedGIF(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JSAnimatedGIF(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public int getMovieWidth() {
        return movieWidth;
    }

    public int getMovieHeight() {
        return movieHeight;
    }

    public long getMovieDuration() {
        return movieDuration;
    }

	public void loadGif(final File file, final boolean asyncLoad, final JsPredicate callback) {
		// A missing file returns at once, and the callback is never called.
		if (!file.exists()) return ;

		// Forces software rendering for this view before any frame is drawn.
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setFocusable(true);
		if (asyncLoad) {
			Thread thread = new Thread(new JsRunnable() {
				@Override
				protected void execute() {
					// The callback runs on this worker thread, not on the UI thread.
					if (decodeMovie(file, callback)) {
                        JSAnimatedGIF.this.post(new JsRunnable() {
                            @Override
                            protected void execute() {
                                invalidate();
                            }
                        });
                    }
				}
			});
			thread.start();
		} else {
			decodeMovie(file, callback);
		}
	}

    private boolean decodeMovie(File file, JsPredicate callback) {
        movie = Movie.decodeFile(file.getPath());
        // decodeFile gives null for a file it cannot decode, which is a failure like a zero size.
        movieWidth = movie == null ? 0 : movie.width();
        movieHeight = movie == null ? 0 : movie.height();
        movieDuration = movie == null ? 0 : movie.duration();
        if (RemoteLogger.isAvailable()) RemoteLogger.verbose(tag, "decode: width=" + movieWidth + " height=" + movieHeight + " duration=" + movieDuration + " file=" + file);
        // A usable movie needs a positive width, height and duration; a GIF that decodes but
        // reports duration 0 still counts as a failure.
        boolean ok = 0 < movieWidth && 0 < movieHeight && 0 < movieDuration;
        if (callback != null) callback.test(ok);
        return ok;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);

        long now = SystemClock.uptimeMillis();

        // A startTime of 0 marks the first draw, so the animation clock starts at the first frame
        // shown, not at load time.
        if (startTime == 0) {
            startTime = now;
        }

        if (movie != null) {

            long duration = movie.duration();

            // A zero duration is replaced with 1000 ms so the modulo below never divides by zero.
            if (duration == 0) {
                duration = 1000;
            }

            // Example: 2500 ms after the start, a 1000 ms movie gets relTime 500, the middle of
            // its third loop.
            int relTime = (int)((now - startTime) % duration);

            movie.setTime(relTime);

            int x = (canvas.getWidth() - movieWidth) / 2;
            int y = (canvas.getHeight() - movieHeight) / 2;

            // A GIF larger than the view gives negative offsets; these are clamped to 0, so it is
            // drawn from the top-left corner and cropped instead of centred.
            if (x <= 0) x = 0;
            if (y <= 0) y = 0;

            movie.draw(canvas, x, y);

            // Asking for another draw from inside onDraw keeps frames coming for as long as a
            // movie is loaded.
            invalidate();
        }
    }

}
