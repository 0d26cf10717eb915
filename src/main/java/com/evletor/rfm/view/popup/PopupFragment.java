/*
 * Shows one item of the host's playlist as a single pager page. The page is picked by its position
 * argument. onCreateView sets the layout and the preview controller from the item's kind, its
 * media type, and its expanded and pinned flags. A tap on any preview goes to
 * host.onPageClicked(position). Media previews also listen for popup broadcasts so that playback
 * can be driven from outside. onDestroyView unregisters the listener and hides the pdf and web
 * controllers.
 */
package com.evletor.rfm.view.popup;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.PopupActivity;
import com.evletor.rfm.PopupInstance;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.view.player.PlayViewController;
import com.evletor.rfm.view.preview.PdfPreview;
import com.evletor.rfm.view.preview.PreviewIcon;
import com.evletor.rfm.view.preview.PreviewImage;
import com.evletor.rfm.view.preview.WebPreview;
import com.evletor.util.ScreenUtil;

public class PopupFragment extends Fragment {
    /**
     * The identity hash in the tag tells apart the log lines of the many fragment instances alive
     * at once.
     */
    private final String tag = "PopupFragment@" + Integer.toHexString(hashCode());
    private Context context;
    private PopupActivity host;
    private Item item;
    private int position;
    private PlayViewController previewController;
    private PdfPreview pdfController;
    private WebPreview webController;

    /**
     * Runs only while a media controller exists. The intent is handed on through the logger's
     * postDelayed with zero delay, so it is not handled inside onReceive.
     */
    private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (previewController != null) {
                host.getLogger().postDelayed(new JsRunnable() {
                    @Override
                    protected void execute() {
                        switch (intent.getAction()) {
                            case "com.evletor.rfm.free.POPUP_EVENT":
                                // Only a POPUP_EVENT whose "this" extra is true starts playback,
                                // and any other action is ignored.
                                if (intent.getBooleanExtra("this", false)) {
                                    previewController.playFromIntent(intent);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }, 0L);
            }
        }
    };

    /**
     * One shared listener is used by the root view and the media controller, so all plain clicks
     * report the same page position.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            host.onPageClicked(position);
        }
    };

    /**
     * Only the position goes into the arguments, and the item is looked up again in onCreateView,
     * so recreated fragments show what is at that slot now.
     */
    public static PopupFragment newInstance(final int position) {
        PopupFragment fragment = new PopupFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onCreate: " + savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        // The context is kept here for the bind helpers and the PopupInstance lookups later in the
        // lifecycle.
        context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // host is set in onAttach, which runs before this, so the playlist lookup can use it.
        position = getArguments().getInt("position");
        item = host.getPlaylist().getItem(position);
        // The item is tied to the current view list before any preview reads it.
        item.owner = PopupInstance.getInstance(context).getViewList();
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onCreateView: " + position + " " +
                    item.kind + " " + item + " " + savedInstanceState);
        }

        View rootView = null;
        // The branches choose as follows. For APK, the icon. For FILE video and audio, the player
        // when expanded, else the icon. For image, the image viewer. For text, the web view. For
        // application, the pdf or web view when pinned, else the icon. For any other type, the web
        // view when pinned, else the icon. A kind other than APK or FILE returns a null view.
        switch (item.kind) {
            case APK:
                rootView = inflater.inflate(R.layout.preview_icon, container, false);
                bindIconPreview(rootView, item);
                break;
            case FILE:
                switch (item.getMediaType()) {
                    case "video":
                        if (item.expanded) {
                            rootView = inflater.inflate(R.layout.preview_video, container, false);
                            bindMediaPreview(rootView, item);
                        } else {
                            rootView = inflater.inflate(R.layout.preview_icon, container, false);
                            bindIconPreview(rootView, item);
                        }
                        break;
                    case "audio":
                        if (item.expanded) {
                            rootView = inflater.inflate(R.layout.preview_audio, container, false);
                            bindMediaPreview(rootView, item);
                        } else {
                            rootView = inflater.inflate(R.layout.preview_icon, container, false);
                            bindIconPreview(rootView, item);
                        }
                        break;
                    case "image":
                        rootView = inflater.inflate(R.layout.preview_image, container, false);
                        bindImagePreview(rootView, item);
                        break;
                    case "text":
                        rootView = inflater.inflate(R.layout.preview_webview, container, false);
                        bindWebPreview(rootView, item);
                        break;
                    case "application":
                        if (item.pinned) {
                            // Only the subtype decides here. For example, application/pdf gives
                            // "pdf" and takes the pdf path, and any other pinned application type
                            // is shown in the web view.
                            switch (MimeTypes.getSubType(item.getMimeType())) {
                                case "pdf":
                                    rootView = inflater.inflate(R.layout.preview_pdf, container, false);
                                    // defaults to the normal icon view
                                    if (!bindPdfPreview(rootView, item)) {
                                        // pdfController stays assigned even when loading fails, so
                                        // onDestroyView() still calls hide on it.
                                        rootView = inflater.inflate(R.layout.preview_icon, container, false);
                                        bindIconPreview(rootView, item);
                                    }
                                    break;
                                default:
                                    rootView = inflater.inflate(R.layout.preview_webview, container, false);
                                    bindWebPreview(rootView, item);
                                    break;
                            }
                        } else {
                            rootView = inflater.inflate(R.layout.preview_icon, container, false);
                            bindIconPreview(rootView, item);
                        }
                        break;
                    default:
                        if (item.pinned) {
                            rootView = inflater.inflate(R.layout.preview_webview, container, false);
                            bindWebPreview(rootView, item);
                        } else {
                            rootView = inflater.inflate(R.layout.preview_icon, container, false);
                            bindIconPreview(rootView, item);
                        }
                        break;
                }
                break;
            default:
                break;
        }

        // With a null view, no click listener is set and the page shows nothing.
        if (rootView != null) {
            rootView.setOnClickListener(clickListener);
        }
        // Registering only when a media preview exists matches the same check in onDestroyView(). Both calls
        // pass the same item, so every registration is paired with an unregistration.
        if (previewController != null) {
            PopupInstance.getInstance(context).registerReceiver(eventReceiver, item);
        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onAttach " + context);
        }
        super.onAttach(context);
        // The cast needs a PopupActivity host, and any other activity throws ClassCastException
        // here.
        host = (PopupActivity) getActivity();
    }

    @Override
    public void onDestroyView() {
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onDestroyView: " + item);
        }
        super.onDestroyView();
        if (previewController != null) {
            PopupInstance.getInstance(context).unregisterReceiver(eventReceiver, item);
        }
        if (pdfController != null) {
            // This also runs for a pdf that failed to load, since the controller was assigned
            // before load was tried.
            pdfController.hide();
        }
        if (webController != null) {
            webController.hide();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(tag, "onConfigurationChanged: " + newConfig);
        }
        // Only the media player gets configuration changes, and other previews keep their state as
        // it is.
        if (previewController != null) {
            previewController.onConfigurationChanged(newConfig);
        }
    }

    private void bindMediaPreview(final View rootView, final Item item) {
        rootView.setBackgroundColor(Color.BLACK);
        final PopupInstance popupInstance = PopupInstance.getInstance(context);
        // The page position is written into the item's count field before the controller is built
        // from the item.
        item.count = position;
        // Assigning this field is what later turns on broadcast registration and the onDestroyView
        // cleanup.
        previewController = new PlayViewController(context, rootView, item, clickListener, popupInstance,
                host, host.getLogger(), false, false, getResources().getConfiguration().screenWidthDp);
    }

    private void bindImagePreview(final View rootView, final Item item) {
        rootView.setBackgroundColor(Color.BLACK);
        final PreviewImage imagePreview = new PreviewImage(context, rootView);
        // The image is loaded at full screen size, and taps on the zoomable view still count as
        // page clicks.
        ScreenUtil.Size size = ScreenUtil.screenSize(host);
        imagePreview.load(item, size.width, size.height, new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float v, float v1) {
                host.onPageClicked(position);
            }
        });
    }

    /**
     * Returns the load result, and false makes onCreateView replace the pdf layout with the icon
     * view.
     */
    private boolean bindPdfPreview(final View rootView, final Item item) {
        pdfController = new PdfPreview(rootView);
        return pdfController.load(item, new uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float v, float v1) {
                host.onPageClicked(position);
            }
        });
    }

    private void bindIconPreview(final View rootView, final Item item) {
        rootView.setBackgroundColor(Color.BLACK);
        new PreviewIcon(context, rootView, host.getHandler(), host.getLogger()).bind(item);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void bindWebPreview(final View rootView, final Item item) {
        // Taps reach the page through ClickTouchListener, so a drag or scroll inside the web view
        // does not count as a page click.
        webController = new WebPreview(rootView, new ClickTouchListener(new ClickTouchListener.TapCallback() {
            @Override
            public void onTap(final View view, final MotionEvent event) {
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(tag, "onTouch " + event.getAction());
                }
                host.onPageClicked(position);
            }
        }));
        webController.show(item);
    }
}
