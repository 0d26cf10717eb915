/*
 * Fills an info panel with name and value rows describing an item, plus its alias and thumbnail.
 * showItem clears both columns, then adds rows chosen by the item kind; each row puts a bold name
 * view in one column and a plain value view in the other, so the two columns stay aligned by
 * index. For files, rows come from the media columns queried for the file when there are any, each
 * passed through localizeColumn, which relabels known columns, formats some values and drops the
 * rest.
 */
package com.evletor.rfm.view.preview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletor.log.RemoteLogger;
import com.evletor.media.MediaColumn;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemAlbum;
import com.evletor.rfm.item.Language;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.SideMenu;
import com.evletor.util.TextUtil;
import com.evletor.util.TimeUtil;
import com.evletor.rfm.free.R;

import java.util.List;

/**
 * <b>Usage</b> : Preview file info panel
 *
 */
public class PreviewInfoPanel
{
	private final HostActivity host;
	private final View rootView;
	private final LinearLayout nameColumn;
	private final LinearLayout valueColumn;
	private final ImageView imageView;
	private final TextView typeView;
	/**
	 * The identity hash in hex makes the log tag distinct per instance.
	 */
	private final String logTag = "PreviewInfo@" + Integer.toHexString(hashCode());

	public PreviewInfoPanel(HostActivity host, ViewGroup root)
	{
		this.host = host;
		this.rootView = root;
		nameColumn = (LinearLayout)rootView.findViewById(R.id.layoutPreviewInfoName);
		valueColumn = (LinearLayout)rootView.findViewById(R.id.layoutPreviewInfoValue);
		imageView = (ImageView)rootView.findViewById(R.id.imageGrid);
		typeView = (TextView)rootView.findViewById(R.id.textItemType);
	}

	public void hide()
	{
		rootView.setVisibility(View.GONE);
	}

	public void showItem(final Item item)
	{
		rootView.setVisibility(View.VISIBLE);
		nameColumn.removeAllViews();
		valueColumn.removeAllViews();

		final ColorScheme.ColorPalette palette = ColorScheme.getInstance().getPalette();
		PreviewIcon.setTextOrHide(typeView, item.getAlias(), palette.textPrimaryInverse);
		Item.loadThumbs(host, imageView, item, 0, 0, host.getHandler(), host.getWorkerOne(), host.getWorkerOne(), null, null);

		final int color = palette.textSecondaryInverse;
		// Kinds without a case add no rows, leaving only the alias and thumbnail.
		switch (item.kind) {
		case APK:
			addRow(color, R.string.name, item.getName());
			addRow(color, R.string.type, LocaleManager.getInstance().getCurrent().getText(R.string.apps));
			addRow(color, R.string.package_name, item.getPackageInfo().packageName + "");
			addRow(color, R.string.date_installed, StorageManager.formatDate(item.installTime));
			addRow(color, R.string.date_updated, StorageManager.formatDate(item.modifiedTime));
			addRow(color, R.string.version, item.getPackageInfo().versionName);
			addRow(color, R.string.size, TextUtil.formatNumber(item.getLength()));
			break;

		case ALBUM:
			addRow(color, R.string.name, item.getName());
			addRow(color, R.string.type, LocaleManager.getInstance().getCurrent().getText(R.string.album));
			addRow(color, R.string.date_modified, StorageManager.formatDate(item.modifiedTime));
			addRow(color, R.string.size, TextUtil.formatNumber(item.getLength()));
			addRow(color, R.string.file, ((ItemAlbum)item).album.count + "");
			break;

		case FILE:
			addRow(color, R.string.name, item.getName());

			// getParentFile is used without a check, so the item's file must have a parent.
			final String parentPath = item.getFile().getParentFile().getPath();
			final TextView view = addRow(color, R.string.path, parentPath);
			// The path row gets the primary color and a click handler that navigates there only
			// when SideMenu.isPath returns false for it; otherwise it stays plain secondary text.
			if (!SideMenu.getInstance().isPath(parentPath)) {
				view.setTextColor(palette.textPrimaryInverse);
				view.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v) {
						host.navigateTo(parentPath);
					}
				});
			}

			// Directories show just a modified date after the name and path; only files query
			// media columns.
			if (item.isDirectory())
				addRow(color, R.string.date_modified, StorageManager.formatDate(item.modifiedTime));
			else {
				final List<MediaColumn> cursor = MediaColumn.queryMediaColumns(host, item.getFile());
				// With no media columns, rows fall back to mime type, modified date and size taken
				// from the item itself.
				if (cursor == null || cursor.isEmpty()) {
					addRow(color, R.string.type, item.getMimeType());
					addRow(color, R.string.date_modified, StorageManager.formatDate(item.modifiedTime));
					addRow(color, R.string.size, TextUtil.formatNumber(item.getLength()));
				}
				else {
					final Language locale = LocaleManager.getInstance().getCurrent();
					// localizeColumn changes each column in place and returns null for empty
					// values or names it does not show, and bookmarks are allowed here because
					// hideBookmark is false.
					for (final MediaColumn item1 : cursor) {
						final MediaColumn column = localizeColumn(host, item1, locale, false);
						RemoteLogger.verbose(logTag, "column=" + column);
						// skip unexpected columns
						if (column == null)
							continue;

						addRowPair(color, column.name, "" + column.value);
					}
					cursor.clear();
				}
			}
			break;

		case MENU:
			addRow(color, R.string.name, item.getName());
			addRow(color, R.string.type, LocaleManager.getInstance().getCurrent().getText(R.string.menu));
			break;
		}
	}

	private TextView addRow(int color, int nameId, String value)
	{
		// The label is resolved from a string resource through the locale manager, then added like
		// any other pair.
		return addRowPair(color, LocaleManager.getInstance().getString(nameId), value);
	}

	private TextView addRowPair(int color, String name, String value)
	{
		// Name and value views are added together so that entry i of the name column always
		// matches entry i of the value column.
		nameColumn.addView(createValueView(color, name, Typeface.DEFAULT_BOLD));
		// Only the value view is returned, so callers can restyle it or make it clickable, as the
		// path row does.
		final TextView view = createValueView(color, value, Typeface.DEFAULT);
		valueColumn.addView(view);

		return view;
	}

	private TextView createValueView(int color, String value, Typeface fontStyle)
	{
		TextView view = new TextView(host);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		view.setTextColor(color);
		view.setTypeface(fontStyle);
		// Text size is in sp, so it scales with the user's font size setting.
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		view.setText(value);

		return view;
	}

	/**
	 * Maps a media column to a display label and formatted value, changing the given column in
	 * place and returning it, or returning null when the value is null or empty, the name is not
	 * listed, or the column is hidden. Labels come from the given Language, or from the context's
	 * resources when locale is null.
	 */
	public static MediaColumn localizeColumn(Context context, MediaColumn column, Language locale, boolean hideBookmark)
	{
		// Null and empty values are dropped here, before any of the casts below.
		if (column.value == null || "".equals(column.value))
			return null;

		final int resId;
		switch (column.name) {
		case "_display_name":
			resId = R.string.name;
			break;
		case "title":
			resId = R.string.title;
			break;
		case "_size":
			resId = R.string.size;
			// The raw byte count is replaced by formatted text, so the value changes from a number
			// to a string.
			column.value = TextUtil.formatNumber((long)column.value);
			break;
		case "date_modified":
			resId = R.string.date_modified;
			// date_modified is multiplied by 1000 before formatting, treating it as seconds, while
			// datetaken below is formatted unchanged; for example 1500 becomes 1500000.
			column.value = StorageManager.formatDate((long)column.value * 1000);
			break;
		case "datetaken":
			resId = R.string.date_taken;
			column.value = StorageManager.formatDate((long)column.value);
			break;
		case "parent":
			// parent and media_type are shown only while RemoteLogger.isAvailable returns true.
			if (!RemoteLogger.isAvailable())
				return null;
			resId = R.string.parent;
			break;
		case "media_type":
			if (!RemoteLogger.isAvailable())
				return null;
			resId = R.string.media_type;
			break;
		case "mime_type":
			resId = R.string.type;
			break;
		case "duration":
			resId = R.string.duration;
			column.value = TimeUtil.formatDuration((Long)column.value);
			break;
		case "bookmark":
			// A bookmark is dropped when the caller asks to hide it or when it is below 1, so a
			// zero bookmark adds no row.
			if (hideBookmark || (Long)column.value < 1)
				return null;
			resId = R.string.bookmark;
			column.value = TimeUtil.formatDuration((Long)column.value);
			break;
		case "bucket_display_name":
			resId = R.string.bucket;
			break;
		case "resolution":
			resId = R.string.resolution;
			break;
		case "width":
			resId = R.string.width;
			break;
		case "height":
			resId = R.string.height;
			break;
		case "description":
			resId = R.string.description;
			break;
		case "tags":
			resId = R.string.tags;
			break;
		case "category":
			resId = R.string.category;
			break;
		case "language":
			resId = R.string.language;
			break;
		case "latitude":
			resId = R.string.latitude;
			break;
		case "longitude":
			resId = R.string.longitude;
			break;
		case "orientation":
			resId = R.string.orientation;
			// A degree sign is appended, so 90 becomes the text 90°.
			column.value = column.value + "\u00b0";
			break;

		case "album":
			resId = R.string.album;
			break;
		case "artist":
			resId = R.string.artist;
			break;
		case "composer":
			resId = R.string.composer;
			break;
		case "track":
			resId = R.string.track;
			break;
		case "year":
			resId = R.string.year;
			break;

		default:
			// Unlisted names yield null, which showItem skips.
			return null;
		}

		// The raw column key is overwritten by the label, so the original name is no longer on the
		// column after this call.
		if (locale == null)
			column.name = context.getResources().getString(resId);
		else
			column.name = locale.getText(resId);

		return column;
	}
}
