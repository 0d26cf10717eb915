/*
 * Shows one page at a time of a PDF file in an ImageView through Android's PdfRenderer, with
 * optional previous and next buttons and an "n/total" counter. open() must succeed before
 * showPage() does anything, and close() releases the page, the renderer and the file descriptor.
 * showPage() renders either on a new thread or on the calling thread, then shows the bitmap,
 * updates the controls and calls the page listener with the shown index. A LoadingSpinner is shown
 * when rendering starts and hidden after the controls update, both through the handler. Every
 * public method does nothing, or returns false or -1, when DeviceUtil.isLollipopOrLater() is
 * false.
 */
package com.evletor.media;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.animation.LoadingSpinner;
import com.evletor.js.JsPredicate;
import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.util.DeviceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

public class PdfPageRenderer {
    /**
     * The identity hash in hex tells log lines from separate instances apart.
     */
    private final String tag = "JSPdfRenderer@" + Integer.toHexString(hashCode());

    /**
     * True renders on a new background thread; false renders on the thread that calls showPage.
     */
    private final boolean async;

    private final ImageView pageView;
    private final ImageView prevButton;
    private final ImageView nextButton;
    private final TextView pageCounter;
    private final LoadingSpinner renderCallback;

    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    /**
     * The only open page; renderPage closes it before opening another, and getCurrentIndex and the
     * buttons read its index.
     */
    private PdfRenderer.Page page;

    /**
     * A no-argument Handler binds to the looper of the constructing thread, and async results and
     * spinner changes are posted there, so the renderer should be built on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Kept from the latest showPage call so that button clicks report to the same listener.
     */
    private JsPredicate pageListener;

    public PdfPageRenderer(boolean async,
                           ImageView pageView,
                           ImageView prevButton,
                           ImageView nextButton,
                           TextView pageCounter,
                           LoadingSpinner renderCallback) {
        this.async = async;

        this.pageView = pageView;

        this.prevButton = prevButton;
        this.nextButton = nextButton;

        this.pageCounter = pageCounter;

        this.renderCallback = renderCallback;

        // Buttons start hidden; updateControls shows them once a document with more than one page
        // is displayed.
        if (prevButton != null) {
            prevButton.setVisibility(View.INVISIBLE);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DeviceUtil.isLollipopOrLater()) {
                        // Goes one page back from the open page; updateControls disables this
                        // button on index 0.
                        showPage(page.getIndex() - 1, pageListener);
                    }
                }
            });
        }

        if (nextButton != null) {
            nextButton.setVisibility(View.INVISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (DeviceUtil.isLollipopOrLater()) {
                        // showPage ignores the request when index + 1 reaches the page count.
                        showPage(page.getIndex() + 1, pageListener);
                    }
                }
            });
        }

        if (pageCounter != null) {
            pageCounter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true only when both the descriptor and the renderer were created.
     */
    public boolean open(File pdfFile) {
        if (DeviceUtil.isLollipopOrLater()) {
            try {
                descriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(descriptor);
                return true;
            } catch (FileNotFoundException e) {
                RemoteLogger.debug(tag, e);
            } catch (IOException e) {
                RemoteLogger.warning(tag, e);
                // The PdfRenderer constructor failed after the descriptor opened, so the
                // descriptor is released here.
                if (descriptor != null) {
                    try {
                        descriptor.close();
                    } catch (IOException ignored) {
                    }
                    descriptor = null;
                }
            }
        }
        return false;
    }

    public void close() {
        if (DeviceUtil.isLollipopOrLater() && renderer != null) {
            try {
                // The page is closed before the renderer that opened it, and the descriptor last.
                if (page != null) {
                    page.close();
                }
                renderer.close();
                descriptor.close();
            } catch (IOException e) {
                RemoteLogger.warning(tag, e);
            } finally {
                // Cleared in finally so that later calls treat the document as closed even if one
                // close threw.
                page = null;
                renderer = null;
                descriptor = null;
            }
        }
    }

    public void showPage(final int index, JsPredicate listener) {
        if (DeviceUtil.isLollipopOrLater()) {
            pageListener = listener;

            // A negative or too-high index is ignored here, as when renderer is null. For a 3-page
            // file, showPage(3) does nothing, but the listener is still stored.
            if (renderer != null && index < getPageCount()) {
                if (async) {
                    // Renders off the calling thread, then posts display, control update and the
                    // listener call to the handler; pageListener is read when the post runs, so a
                    // newer showPage's listener may receive this index.
                    new Thread(new JsRunnable() {
                        @Override
                        protected void execute() {
                            if (DeviceUtil.isLollipopOrLater()) {
                                final Bitmap bitmap = renderPage(index);
                                handler.post(new JsRunnable() {
                                    @Override
                                    protected void execute() {
                                        pageView.setImageBitmap(bitmap);
                                        updateControls();
                                        if (pageListener != null) {
                                            pageListener.test(index);
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    // Called on the handler's thread, the spinner's show and hide posts both run
                    // only after this method returns.
                    pageView.setImageBitmap(renderPage(index));
                    updateControls();
                    if (pageListener != null) {
                        pageListener.test(index);
                    }
                }
            }
        }
    }

    public int getPageCount() {
        // -1 means the device check failed or no document is open.
        return (DeviceUtil.isLollipopOrLater() && renderer != null ? renderer.getPageCount() : -1);
    }

    public int getCurrentIndex() {
        return (DeviceUtil.isLollipopOrLater() && renderer != null ? page.getIndex() : -1);
    }

    /**
     * Synchronized so that two background renders cannot close and open the shared page at the
     * same time. The bitmap takes the page's own width and height, and null clip and transform
     * fill it with the whole page.
     */
    private synchronized Bitmap renderPage(int index) {
        Bitmap bitmap = null;
        if (DeviceUtil.isLollipopOrLater()) {
            notifyRenderStart();
            if (page != null) {
                page.close();
            }
            page = renderer.openPage(index);
            bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(tag, "page: " + page.getWidth() + "x" + page.getHeight() + " bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            }
        }
        return bitmap;
    }

    /**
     * Example: 3 pages on index 2 enables prev, disables next because 3 < 3 is false, and shows
     * "3/3". For a single page the controls stay hidden while the counter text is still set to
     * "1/1".
     */
    private void updateControls() {
        final int pageCount = getPageCount();
        final int currentIndex = getCurrentIndex();

        if (prevButton != null) {
            if (1 < pageCount) {
                prevButton.setVisibility(View.VISIBLE);
            }
            prevButton.setEnabled(currentIndex != 0);
        }
        if (nextButton != null) {
            if (1 < pageCount) {
                nextButton.setVisibility(View.VISIBLE);
            }
            nextButton.setEnabled(currentIndex + 1 < pageCount);
        }
        if (pageCounter != null) {
            if (1 < pageCount) {
                pageCounter.setVisibility(View.VISIBLE);
            }
            pageCounter.setText(String.format(Locale.ENGLISH, "%d/%d", currentIndex + 1, pageCount));
        }

        // Hide is posted after the show posted by renderPage, so the spinner goes away once the
        // controls are updated.
        notifyRenderEnd();
    }

    /**
     * Posted because renderPage may run on the background thread.
     */
    private void notifyRenderStart() {
        if (renderCallback != null) {
            handler.post(new JsRunnable() {
                @Override
                protected void execute() {
                    renderCallback.show();
                }
            });
        }
    }

    private void notifyRenderEnd() {
        if (renderCallback != null) {
            handler.post(new JsRunnable() {
                @Override
                protected void execute() {
                    renderCallback.hide();
                }
            });
        }
    }
}
