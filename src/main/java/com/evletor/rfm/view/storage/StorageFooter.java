/*
 * Renders the summary footer of a storage listing: counts of menus, albums, apps, files and
 * folders, plus a total size and a total duration. Callers fill a FooterInfo and pass it to bind,
 * which sets each text and visibility and then recolors everything. applyColors can also be called
 * on its own, and it reuses the selection flag left by the last bind.
 */
package com.evletor.rfm.view.storage;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.util.TextUtil;
import com.evletor.util.TimeUtil;

import java.util.Locale;

public class StorageFooter {

    /**
     * Adds the identity hash to the tag so log lines from several footer instances can be told
     * apart.
     */
    private final String tag = "StorageFooter@" + Integer.toHexString(hashCode());

    private final TextView timeText;
    private final TextView sizeText;
    private final TextView menuText;
    private final ImageView menuIcon;
    private final TextView folderText;
    private final ImageView folderIcon;
    private final TextView fileText;
    private final ImageView fileIcon;
    private final TextView apkText;
    private final ImageView apkIcon;
    private final TextView albumText;
    private final ImageView albumIcon;

    /**
     * Set only in bind. It starts false, so the colors applied by the constructor use the
     * secondary text color until a bind reports a selection.
     */
    private boolean hasSelection;

    public static class FooterInfo {
        /**
         * The counts are package-private while selectedCount, size and duration are public; bind
         * treats a count of zero or below as absent.
         */
        int albums, menus, apps, files, folders;
        public int selectedCount;
        public long size, duration;

        @Override
        public String toString() {
            return "Info{" +
                    "albums=" + albums +
                    ", menus=" + menus +
                    ", apps=" + apps +
                    ", files=" + files +
                    ", folders=" + folders +
                    ", selected=" + selectedCount +
                    ", size=" + size +
                    ", duration=" + duration +
                    '}';
        }
    }

    StorageFooter(View parent) {
        timeText = (TextView) parent.findViewById(R.id.textFooterTime);
        sizeText = (TextView) parent.findViewById(R.id.textFooterSize);
        menuText = (TextView) parent.findViewById(R.id.textFooterMenu);
        albumText = (TextView) parent.findViewById(R.id.textFooterAlbum);
        apkText = (TextView) parent.findViewById(R.id.textFooterApk);
        fileText = (TextView) parent.findViewById(R.id.textFooterFile);
        folderText = (TextView) parent.findViewById(R.id.textFooterFolder);
        menuIcon = (ImageView) parent.findViewById(R.id.imageFooterMenu);
        albumIcon = (ImageView) parent.findViewById(R.id.imageFooterAlbum);
        apkIcon = (ImageView) parent.findViewById(R.id.imageFooterApk);
        fileIcon = (ImageView) parent.findViewById(R.id.imageFooterFile);
        folderIcon = (ImageView) parent.findViewById(R.id.imageFooterFolder);
        applyColors();
    }

    public void applyColors(){
        ColorScheme.ColorPalette palette = ColorScheme.getInstance().getPalette();
        // Every label gets the same choice, code color while something is selected and secondary
        // text color otherwise; icons take it as a background color, and size and time have text
        // only.
        menuText.setTextColor(hasSelection ? palette.code : palette.textSecondary);
        menuIcon.setBackgroundColor(hasSelection ? palette.code : palette.textSecondary);
        albumText.setTextColor(hasSelection ? palette.code : palette.textSecondary);
        albumIcon.setBackgroundColor(hasSelection ? palette.code : palette.textSecondary);
        apkText.setTextColor(hasSelection ? palette.code : palette.textSecondary);
        apkIcon.setBackgroundColor(hasSelection ? palette.code : palette.textSecondary);
        fileText.setTextColor(hasSelection ? palette.code : palette.textSecondary);
        fileIcon.setBackgroundColor(hasSelection ? palette.code : palette.textSecondary);
        folderText.setTextColor(hasSelection ? palette.code : palette.textSecondary);
        folderIcon.setBackgroundColor(hasSelection ? palette.code : palette.textSecondary);
        sizeText.setTextColor(hasSelection ? palette.code : palette.textSecondary);
        timeText.setTextColor(hasSelection ? palette.code : palette.textSecondary);
    }

    public void bind(FooterInfo info){
        if(RemoteLogger.isAvailable())
            RemoteLogger.verbose(tag, "set " + info);

        // For example, selectedCount 3 gives true and the code color; 0 gives false.
        hasSelection = 0 < info.selectedCount;

        // A positive count shows its number, so files=4 shows "4". Zero or less clears the text
        // and sets both text and icon to GONE, so that pair takes no space.
        menuText.setText(0 < info.menus ? "" + info.menus : "");
        menuText.setVisibility(0 < info.menus ? View.VISIBLE : View.GONE);
        menuIcon.setVisibility(0 < info.menus ? View.VISIBLE : View.GONE);

        albumText.setText(0 < info.albums ? "" + info.albums : "");
        albumText.setVisibility(0 < info.albums ? View.VISIBLE : View.GONE);
        albumIcon.setVisibility(0 < info.albums ? View.VISIBLE : View.GONE);

        apkText.setText(0 < info.apps ? "" + info.apps : "");
        apkText.setVisibility(0 < info.apps ? View.VISIBLE : View.GONE);
        apkIcon.setVisibility(0 < info.apps ? View.VISIBLE : View.GONE);

        fileText.setText(0 < info.files ? "" + info.files : "");
        fileText.setVisibility(0 < info.files ? View.VISIBLE : View.GONE);
        fileIcon.setVisibility(0 < info.files ? View.VISIBLE : View.GONE);

        folderText.setText(0 < info.folders ? "" + info.folders : "");
        folderText.setVisibility(0 < info.folders ? View.VISIBLE : View.GONE);
        folderIcon.setVisibility(0 < info.folders ? View.VISIBLE : View.GONE);

            // A "+" is appended when any folder or menu is counted, so the same formatted size
            // gains a trailing "+" when folders is 2. The "%s" format passes the string through
            // unchanged.
            sizeText.setText(String.format(Locale.ENGLISH, "%s",
                    TextUtil.formatSize(info.size, 1000.0, 1,true)
            + (0 < info.folders || 0 < info.menus ? "+" : "")));
            // Size and time use INVISIBLE rather than GONE, so they keep their space when zero and
            // the footer layout does not shift.
            sizeText.setVisibility(0L < info.size ? View.VISIBLE : View.INVISIBLE);

            timeText.setText(TimeUtil.formatDuration(info.duration));
            timeText.setVisibility(0L<info.duration?View.VISIBLE:View.INVISIBLE);
        // Recoloring comes last so the hasSelection value just computed takes effect on this bind.
        applyColors();
    }
}
