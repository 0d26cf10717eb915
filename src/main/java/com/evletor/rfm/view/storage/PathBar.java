/*
 * Builds the breadcrumb bar above a storage listing and keeps it scrolled to its newest crumb. The
 * constructor wires the home and back icons once, from the side menu state at that time. Each add
 * method posts work to the handler. That work appends clickable TextViews to pathLayout, records
 * the last crumb label in currentName and schedules a delayed scroll to the right edge. Since all
 * appends share one handler queue, crumbs appear in the order the add calls were made.
 */
package com.evletor.rfm.view.storage;

import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletor.js.JsRunnable;
import com.evletor.media.MediaAlbum;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;

import java.io.File;

public class PathBar {
    /**
     * Created without a Looper argument, so work is posted to the thread that built this bar and
     * runs one message at a time, in post order.
     */
    private final Handler handler = new Handler();
    private final HostActivity host;
    private final HorizontalScrollView scrollView;
    private final LinearLayout pathLayout;

    /**
     * Label of the last crumb added. It stays null until an add method has run, and addFilePath
     * leaves it unchanged for the root path.
     */
    private String currentName;

    PathBar(HostActivity host, View itemView){
        SideMenu sideMenu = SideMenu.getInstance();
        SideMenu.MenuItem2 item = sideMenu.getItem();

        this.host = host;

        ImageView imagePath = itemView.findViewById(R.id.imagePathHome);
        imagePath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PathBar.this.host.goHome();
            }
        });
        // Icon state and back-button visibility are read only here, so they show the side menu as
        // it was when the bar was built.
        imagePath.setImageResource(sideMenu.isAtDefault()? item.iconActiveRes : item.iconInactiveRes);

        scrollView = itemView.findViewById(R.id.scrollView);
        pathLayout = itemView.findViewById(R.id.viewPath);

        ImageView imageOptionBackward = itemView.findViewById(R.id.imageOptionBackward);
        imageOptionBackward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PathBar.this.host.handleBackNavigation(true);
            }
        });
        imageOptionBackward.setVisibility(sideMenu.canGoUp()? View.VISIBLE : View.GONE);
    }

    public String getCurrentName(){
        return currentName;
    }

    void addFilePath(final File file) {
        handler.post(new JsRunnable() {
            @Override
            protected void execute() {
                // Example: /storage/emulated/0 splits into "", storage, emulated and 0, and the
                // empty part is skipped. That gives device to /, /storage to /storage/, /emulated
                // to /storage/emulated/ and /0 to /storage/emulated/0/, and currentName ends as 0.
                // For "/" the split is empty, so only the device crumb is added.
                String[] pathNames = file.getPath().split("/");
                pathLayout.addView(createPathItem("device", "/"));
                String currentPath = "/";
                for (String pathName : pathNames) {
                    if (!pathName.isEmpty()) {
                        currentName = pathName;
                        currentPath += pathName + "/";
                        pathLayout.addView(createPathItem("/" + pathName, currentPath));
                    }
                }
                scrollToEnd();
            }
        });
    }

    void addModePath(final SideMenu.SectionType section) {
        handler.post(new JsRunnable() {
            @Override
            protected void execute() {
                SideMenu.MenuItem2 item = SideMenu.itemFor(section);
                currentName = LocaleManager.getInstance().getString(item.titleRes);
                pathLayout.addView(createPathItem(currentName, item.path));
                scrollToEnd();
            }
        });
    }

    void addItemPath(final SideMenu.SectionType section, final MediaAlbum album) {
        // The mode crumb is posted first and the album crumb second, so the section crumb always
        // comes before the album. The album path is the section path plus the album id and a
        // slash; for example, id 42 appends "42/".
        addModePath(section);
        if(album != null) {
            handler.post(new JsRunnable() {
                @Override
                protected void execute() {
                    SideMenu.MenuItem2 item = SideMenu.itemFor(section);
                    currentName = album.name;
                    pathLayout.addView(createPathItem("/" + album.name, item.path + String.valueOf(album.albumId) + "/"));
                    scrollToEnd();
                }
            });
        }
    }

    private TextView createPathItem(String text, final String path) {
        ColorScheme.ColorPalette palette = ColorScheme.getInstance().getPalette();
        TextView textView = new TextView(host);
        textView.setText(text);
        textView.setTextColor(palette.textPrimary);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // A null path gives a plain label with no click handling.
        if(path != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PathBar.this.host.navigateTo(path);
                }
            });
        }
        return textView;
    }

    private void scrollToEnd(){
        // The 100 ms delay lets the crumbs just added be laid out first; an immediate scroll could
        // stop short of the new right edge.
        handler.postDelayed(new JsRunnable() {
            @Override
            protected void execute() {
                scrollView.fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }
}
