/*
 * Controls the preview panel beside a storage listing. It picks one of the media, image, PDF, icon
 * or web sections for the selected Item, keeps the favorite and share icons and the info panel in
 * step, and launches the item or the popup view. The StorageHost supplies the list adapter, footer
 * and selection, and refresh combines these with the auto-start setting to choose between show and
 * hide. bindToggleButtons must run before refresh, show or the hide button is used, because those
 * dereference popupButton and previewToggle, which only it assigns. runItem and showNoAppDialog
 * are static and need no instance.
 */
package com.evletor.rfm.view.storage;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.js.JsRunnable;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MimeTypes;
import com.evletor.rfm.HostActivity;
import com.evletor.rfm.PopupInstance;
import com.evletor.rfm.config.ActivityRegistry;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.ItemApk;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.PopupList;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.MessageDialog;
import com.evletor.rfm.view.dialog.WarningDialog;
import com.evletor.rfm.view.preview.MediaPreview;
import com.evletor.rfm.view.preview.PdfPreview;
import com.evletor.rfm.view.preview.PreviewIcon;
import com.evletor.rfm.view.preview.PreviewImage;
import com.evletor.rfm.view.preview.PreviewInfoPanel;
import com.evletor.rfm.view.preview.WebPreview;
import com.evletor.util.FileUtils;
import com.evletor.util.PackageUtils;
import com.evletor.util.ScreenUtil;

public class StoragePreview {
	/**
	 * The identity hash in hex tells instances apart in the verbose log lines.
	 */
	private final String tag = "StoragePreview@" + Integer.toHexString(hashCode());

	private final HostActivity activity;
	private final StorageHost listener;

	private final View panel;
	private final MediaPreview mediaSection;
	private final PreviewImage imageSection;
	private final PdfPreview pdfSection;
	private final PreviewIcon iconSection;
	private final WebPreview webSection;
	private final PreviewInfoPanel infoSection;

	private final ImageView infoButton;
	private final ImageView favoriteButton;
	private final ImageView shareButton;
	private final TextView titleText;

	/**
	 * Assigned only by bindToggleButtons; null until then.
	 */
	private ImageView popupButton;
	private ImageView previewToggle;

	/**
	 * The item and list position last passed to show; item stays null until the first show, which
	 * the icon updaters check.
	 */
	private Item item;
	private int position;

	/**
	 * Builds every section over its own sub-layout and wires every button. It leaves the panel
	 * GONE, so nothing shows until refresh or show makes it visible.
	 */
	StoragePreview(final HostActivity activity, final StorageHost listener, final View panel) {
		this.activity = activity;
		this.listener = listener;
		this.panel = panel;

		// create all preview sections
		mediaSection = new MediaPreview(this.activity, (ViewGroup) panel.findViewById(R.id.layoutPreviewMedia), activity.getWorkerOne());
		imageSection = new PreviewImage(this.activity, (ViewGroup) panel.findViewById(R.id.layoutPreviewImage));
		pdfSection = new PdfPreview(this.activity, (ViewGroup) panel.findViewById(R.id.layoutPreviewPDF));
		iconSection = new PreviewIcon(this.activity, (ViewGroup) panel.findViewById(R.id.layoutPreviewIcon), activity.getHandler(), activity.getWorkerOne(), activity.getWorkerTwo());
		webSection = new WebPreview(this.activity, (ViewGroup) panel.findViewById(R.id.layoutPreviewWeb));
		infoSection = new PreviewInfoPanel(this.activity, (ViewGroup) panel.findViewById(R.id.layoutPreviewInfo));

		final View topLayout = panel.findViewById(R.id.layoutPreviewTop);
		final View bottomLayout = panel.findViewById(R.id.layoutPreviewBottom);

		// configure and activate top panel
		final ImageView tabButton = (ImageView) panel.findViewById(R.id.imagePreviewTab);
		final ImageView popupRunButton = (ImageView) panel.findViewById(R.id.imagePreviewPopupRun);
		final ImageView popupListButton = (ImageView) panel.findViewById(R.id.imagePreviewPopupList);
		infoButton = (ImageView) panel.findViewById(R.id.imagePreviewInfo);
		favoriteButton = (ImageView) panel.findViewById(R.id.imagePreviewFavorite);
		shareButton = (ImageView) panel.findViewById(R.id.imagePreviewShare);
		final ImageView hideButton = (ImageView) panel.findViewById(R.id.imagePreviewHide);
		titleText = (TextView) panel.findViewById(R.id.textPreview);

		tabButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// hidden holds the setting before the flip. When it was false, the bars are now
				// turned on and shown; when it was true, they are turned off and hidden.
				final boolean hidden = AppSettings.getInstance().isPreviewBarsShown(activity);
				AppSettings.getInstance().setPreviewBarsShown(StoragePreview.this.activity, !hidden);
				if (!hidden) {
					tabButton.setImageResource(R.drawable.ic_button_tab_a);
					topLayout.setVisibility(View.VISIBLE);
					bottomLayout.setVisibility(View.VISIBLE);
				} else {
					tabButton.setImageResource(R.drawable.ic_button_tab_i);
					topLayout.setVisibility(View.GONE);
					bottomLayout.setVisibility(View.GONE);
				}
			}
		});

		// Applies the saved bar setting once at construction, using the same icon and visibility
		// pairs as the click handler.
		if (AppSettings.getInstance().isPreviewBarsShown(this.activity)) {
			tabButton.setImageResource(R.drawable.ic_button_tab_a);
			topLayout.setVisibility(View.VISIBLE);
			bottomLayout.setVisibility(View.VISIBLE);
		} else {
			tabButton.setImageResource(R.drawable.ic_button_tab_i);
			topLayout.setVisibility(View.GONE);
			bottomLayout.setVisibility(View.GONE);
		}

		popupRunButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				runItem(StoragePreview.this.activity, StoragePreview.this.item);
			}
		});

		popupListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				openInPopup();
			}
		});

		infoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Flips the persisted info flag, updates the button icon and at once shows or
				// hides the info section for the current item.
				final boolean info = !AppSettings.getInstance().isPreviewInfoShown(StoragePreview.this.activity);
				AppSettings.getInstance().setPreviewInfoShown(StoragePreview.this.activity, info);
				infoButton.setImageResource(info ? R.drawable.ic_button_info_a : R.drawable.ic_button_info_i);
				updateInfoSection();
			}

		});
		infoButton.setImageResource(AppSettings.getInstance().isPreviewInfoShown(this.activity) ? R.drawable.ic_button_info_a : R.drawable.ic_button_info_i);

		favoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Reads the item field at click time, so it acts on whatever show last bound.
				FavoriteHolder.toggleFavorite(activity, favoriteButton, item.getRelativePath());
			}

		});
		// item is still null at this point, so this call and updateShareIcon return without
		// touching the icons; show repeats both once an item exists.
		updateFavoriteIcon();

		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				ShareButton.toggleShare(activity, shareButton, item);
			}
		});
		updateShareIcon();

		hideButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Turns auto-start off persistently, so later refresh calls go to hide instead of
				// reopening the panel. The toggle reappears with its off icon and the host's
				// selection is cleared.
				AppSettings.getInstance().setAutoStart(StoragePreview.this.activity, false);
				previewToggle.setImageResource(R.drawable.ic_button_preview_di);
				previewToggle.setVisibility(View.VISIBLE);
				listener.clearSelection();
			}

		});

		hideButton.setImageResource(R.drawable.ic_button_preview_a);

		// initially invisible
		panel.setVisibility(View.GONE);
	}

	/**
	 * Takes the host's two floating buttons, which the casts require to be ImageViews. The popup
	 * button opens the popup view; the toggle flips auto-start and re-runs refresh so the panel
	 * follows the new setting at once.
	 */
	void bindToggleButtons(final View popupButton, final View previewToggle) {
		this.popupButton = (ImageView) popupButton;
		this.popupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				openInPopup();
			}
		});

		this.previewToggle = (ImageView) previewToggle;
		this.previewToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final boolean auto = !AppSettings.getInstance().isAutoStart(activity);
				AppSettings.getInstance().setAutoStart(activity, auto);
				StoragePreview.this.previewToggle.setImageResource(auto ? R.drawable.ic_button_preview_da : R.drawable.ic_button_preview_di);
				refresh();
			}

		});

		this.previewToggle.setImageResource(AppSettings.getInstance().isAutoStart(activity) ? R.drawable.ic_button_preview_da : R.drawable.ic_button_preview_di);
		// With auto-start on, the toggle's visibility is left as it was, and refresh or show
		// adjusts it later.
		if (!AppSettings.getInstance().isAutoStart(activity))
			this.previewToggle.setVisibility(View.VISIBLE);
	}

	/**
	 * Both icon updaters skip work while the panel is not visible or no item is bound; show makes
	 * the panel visible before calling them.
	 */
	private void updateFavoriteIcon() {
		if (panel.getVisibility() != View.VISIBLE)
			return;
		if (item == null)
			return;
		if (Favorites.getInstance().isFavorite(activity, item.getRelativePath()))
			favoriteButton.setImageResource(SideMenu.itemFor(SideMenu.SectionType.FAVORITE).iconActiveRes);
		else
			favoriteButton.setImageResource(SideMenu.itemFor(SideMenu.SectionType.FAVORITE).iconInactiveRes);
	}

	private void updateShareIcon() {
		if (panel.getVisibility() != View.VISIBLE)
			return;
		if (item == null)
			return;
		if (RecordStore.getInstance().hasPath(activity, item.getRelativePath()))
			shareButton.setImageResource(SideMenu.itemFor(SideMenu.SectionType.SHARE).iconActiveRes);
		else
			shareButton.setImageResource(SideMenu.itemFor(SideMenu.SectionType.SHARE).iconInactiveRes);
	}

	/**
	 * Called by the host; while the panel is hidden the call does nothing, since hide already ran
	 * mediaSection.hide.
	 */
	void refreshMedia() {
		if (panel.getVisibility() == View.VISIBLE) {
			mediaSection.stop();
		}
	}

	public void refresh() {
		final boolean auto = AppSettings.getInstance().isAutoStart(activity);
		final int count = listener.getListAdapter().getSelectedCount();
		if (RemoteLogger.isAvailable())
			RemoteLogger.verbose(tag, "refresh " + auto + " " + count + " " + panel.getVisibility());
		// The panel opens only when auto-start is on, exactly one row is selected and the footer
		// is not in multi mode; the row shown is the adapter's last selected position. Example:
		// auto on with two rows selected goes to hide.
		if (auto && count == 1 && !listener.getFooter().isMultiMode()) {
			final int pos = listener.getListAdapter().getLastSelected();
			StoragePreview.this.show((Item) listener.getListAdapter().getItem(pos), pos);
		} else {
			hide();
		}

		// The popup button is offered only when something is selected but no preview is showing.
		// Continuing the example: count 2 with the panel GONE gives VISIBLE; count 1 with auto on
		// shows the panel, so the button becomes INVISIBLE.
		if (count > 0 && panel.getVisibility() != View.VISIBLE)
			popupButton.setVisibility(View.VISIBLE);
		else
			popupButton.setVisibility(View.INVISIBLE);
		// With auto-start on, the toggle is left alone; with it off, the toggle shows only when
		// nothing is selected.
		if (!auto) {
			if (count > 0)
				previewToggle.setVisibility(View.INVISIBLE);
			else
				previewToggle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing if the panel is already hidden; the info section is not hidden here.
	 */
	public void hide() {
		if (panel.getVisibility() == View.VISIBLE) {
			panel.setVisibility(View.GONE);
			mediaSection.hide();
			imageSection.hide();
			pdfSection.hide();
			iconSection.hide();
			webSection.hide();
		}
	}

	/**
	 * Rebinds the panel to _item. Every section is hidden first, so at most one of them ends up
	 * showing, and then the kind and media type pick the section. A kind outside the listed cases
	 * keeps the previous title and shows no section.
	 */
	public void show(final Item _item, final int pos) {
		if (RemoteLogger.isAvailable())
			RemoteLogger.verbose(tag, "show: " + pos + " " + _item);

		item = _item;
		position = pos;
		panel.setVisibility(View.VISIBLE);
		// The auto-start toggle stays hidden while a preview is up.
		previewToggle.setVisibility(View.INVISIBLE);
		mediaSection.hide();
		imageSection.hide();
		pdfSection.hide();
		iconSection.hide();
		webSection.hide();

		updateFavoriteIcon();
		updateShareIcon();

		switch (item.kind) {
			case ALBUM:
			case APK:
			case MENU:
				titleText.setText(item.getName());
				iconSection.bind(item);
				break;

			case FILE:
				titleText.setText((item.getDisplayName() != null) ? item.getDisplayName() : FileUtils.getDisplayName(item.getFile()));

				// getMediaType must not return null here, since a switch on a null String throws
				// NullPointerException.
				switch (item.getMediaType()) {
					case "video":
					case "audio":
						// Playback is set up only for expanded items; the others get the icon
						// view.
						if (item.expanded) {
							mediaSection.show(item);
						} else
							iconSection.bind(item);
						break;
					case "image":
						// Images are loaded at the screen size returned by ScreenUtil.
						final ScreenUtil.Size size = ScreenUtil.screenSize(activity);
						imageSection.load(item, size.width, size.height);
						break;
					case "text":
						webSection.show(item);
						break;
					case "application":
						// Application files that are not pinned fall back to the icon view. Pinned
						// PDFs use the PDF section and drop back to the icon view when its show
						// returns false; other pinned subtypes go to the web section.
						if (item.pinned) {
							switch (MimeTypes.getSubType(item.getMimeType())) {
								case "pdf":
									if (!pdfSection.show(item))
										iconSection.bind(item);
									break;
								default:
									webSection.show(item);
									break;
							}
						} else
							iconSection.bind(item);
						break;
					// Any other media type is web-previewed only when pinned.
					default:
						if (item.pinned)
							webSection.show(item);
						else
							iconSection.bind(item);
						break;
				}
				break;

			default:
				break;
		}

		// info panel
		updateInfoSection();

		// The host is given the shown position after the sections are set.
		listener.setViewMode(pos);
		switch (item.kind) {
			case ALBUM:
				logPreview("album");
				break;
			case APK:
				logPreview("apk");
				break;
			case MENU:
				logPreview("menu");
				break;
			case FILE:
				// Directories are logged as folder; other files are logged with the extension
				// string from MimeTypes.
				if (item.isDirectory())
					logPreview("folder");
				else
					logPreviewType("file", MimeTypes.getExtensionUpper(item.getMimeType(), item.getFile()));
				break;
			default:
				break;
		}
	}

	/**
	 * The analytics value is 1 when the info panel is on and 0 otherwise; for example,
	 * logPreview("album") with info off sends the label preview=album and value 0.
	 */
	private void logPreview(final String preview) {
		AnalyticsTracker.getInstance().trackEvent("preview", preview, "preview="+preview, AppSettings.getInstance().isPreviewInfoShown(activity) ? 1L : 0L);
	}

	/**
	 * The label joins preview and type with an underscore, so ("file", t) gives preview=file_
	 * followed by t.
	 */
	private void logPreviewType(final String preview, final String type) {
		AnalyticsTracker.getInstance().trackEvent("preview", preview, "preview="+preview+"_"+type, AppSettings.getInstance().isPreviewInfoShown(activity) ? 1L : 0L);
	}

	/**
	 * Reads the setting on every call, so it serves both show and the info button.
	 */
	private void updateInfoSection() {
		if (AppSettings.getInstance().isPreviewInfoShown(activity))
			infoSection.showItem(item);
		else
			infoSection.hide();
	}

	/**
	 * Posts a zero-delay task to the first worker. The task sets the popup's extension from the
	 * host's current selection, and builds a PopupList from the side menu path, that extension and
	 * the current dialog name. It then starts the popup activity with SINGLE_TOP and CLEAR_TOP, so
	 * an instance already in the task is brought forward instead of duplicated.
	 */
	private void openInPopup() {
		if (RemoteLogger.isAvailable())
			RemoteLogger.verbose(tag, "popup: " + position + " " + item);
		// The progress view is shown before the post, so it is visible while the worker builds the
		// payload.
		activity.getProgressView().show();
		activity.getWorkerOne().postDelayed(new JsRunnable() {
			@Override
			protected void execute() {
				final PopupInstance popup = PopupInstance.getInstance(activity);
				popup.setExtension(listener.getSelection());

				final PopupList payload = new PopupList(activity, SideMenu.getInstance().getPath(), popup.getExtension(), listener.getDialogs().getCurrentName());
				activity.startActivity(new Intent(activity, ActivityRegistry.getPopupActivity())
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
								.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
								.putExtra("extra_list", payload)
								.putExtra("extra_preview", true)
								.putExtra("extra_orientation", ScreenUtil.getOrientation(activity))
				);
				// The event value is the extension's getLength result, cast to long.
				AnalyticsTracker.getInstance().trackEvent("popup", "app_run", "popup_app_run", (long) popup.getExtension().getLength());
			}
		}, 0);
	}

	/**
	 * A null item is only logged. Otherwise the work is posted on the activity's handler. APKs get
	 * a dialog with settings and launch buttons and return early; files are opened with
	 * ACTION_VIEW and return on success. Every other path, including ALBUM and MENU, which only
	 * log, ends in the no-app warning and hides the progress view.
	 */
	public static void runItem(final HostActivity activity, final Item item) {
		if (RemoteLogger.isAvailable())
			RemoteLogger.verbose("StoragePreview", "run: " + item);

		if (item != null) {
			activity.getProgressView().show();

			activity.getHandler().post(new JsRunnable() {
				@Override
				protected void execute() {
					switch (item.kind) {
						case ALBUM:
							logRun("album", false);
							break;

						case APK:
							final ItemApk apk = (ItemApk) item;
							final MessageDialog messageDialog = new MessageDialog(activity);
							messageDialog.addButton(apk.icon, null, null);
							messageDialog.setItem(apk);
							messageDialog.setBottomLeftIcon(R.drawable.ic_button_settings,
									new View.OnClickListener() {
										@Override
										public void onClick(final View view) {
											messageDialog.dismiss();

											activity.getProgressView().show();
											// Both dialog buttons follow one pattern: dismiss,
											// show progress, then try the intent. A failure shows
											// the warning, hides progress and logs value 0; a
											// successful settings launch also invalidates
											// StorageManager's apps.
											if (PackageUtils.startIntentSafely(activity, PackageUtils.appDetailsIntent(apk.info.packageInfo.packageName))) {
												StorageManager.getInstance().getApps().invalidate();
												logRun("settings", true);
											} else {
												showNoAppDialog(activity);
												activity.getProgressView().hide();
												logRun("settings", false);
											}
										}
									});
							messageDialog.setBottomMiddleIcon(R.drawable.ic_button_popup_run_a,
									new View.OnClickListener() {
										@Override
										public void onClick(final View view) {
											messageDialog.dismiss();

											activity.getProgressView().show();
											if (PackageUtils.startIntentSafely(activity, PackageUtils.getLaunchIntent(activity, apk.info.packageInfo.applicationInfo))) {
												logRun("apk", true);
											} else {
												showNoAppDialog(activity);
												activity.getProgressView().hide();
												logRun("apk", false);
											}
										}
									});
							// Progress is hidden once the dialog is up, and return skips the
							// shared warning below.
							messageDialog.show();
							activity.getProgressView().hide();
							return;

						case MENU:
							logRun("menu", false);
							break;

						case FILE:
							// Expanded items carry their own uri; the others are opened through a
							// file uri built from getFile.
							final Uri uri = item.expanded ? item.uri : Uri.fromFile(item.getFile());

							if (PackageUtils.startIntentSafely(activity, new Intent(Intent.ACTION_VIEW)
											.setDataAndType(uri, item.getMimeType())
											.putExtra("extra_rfm", true)
											.putExtra("extra_orientation", ScreenUtil.getOrientation(activity))
							)) {
								logRunType("file", MimeTypes.getExtensionUpper(item.getMimeType(), item.getFile()), true);
								// Opening a package archive may lead to an install, so the apps
								// are invalidated after a successful launch.
								if ("application/vnd.android.package-archive".equals(item.getMimeType()))
									StorageManager.getInstance().getApps().invalidate();
								return;
							}

							// On failure the attempt is logged with value 0 before the break
							// reaches the warning.
							if (item.isDirectory())
								logRun("folder", false);
							else
								logRunType("file", MimeTypes.getExtensionUpper(item.getMimeType(), item.getFile()), false);
							break;

						default:
							break;
					}
					showNoAppDialog(activity);
					activity.getProgressView().hide();
				}
			});
		}
	}

	/**
	 * Value 1 marks a successful launch and 0 a failed or non-launching one; logRunType adds _type
	 * to the label the same way logPreviewType does.
	 */
	private static void logRun(final String run, final boolean value) {
		AnalyticsTracker.getInstance().trackEvent("run", run, "run="+run, value ? 1L : 0L);
	}

	private static void logRunType(final String run, final String type, final boolean value) {
		AnalyticsTracker.getInstance().trackEvent("run", run, "run="+run+"_"+type, value ? 1L : 0L);
	}

	/**
	 * Shows a warning dialog with the localized no_app string and its icon.
	 */
	public static void showNoAppDialog(final Context context) {
		final WarningDialog dialog = new WarningDialog(context);
		dialog.show(LocaleManager.getInstance().getString(R.string.no_app), R.drawable.ic_icon_no_app, null);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(final DialogInterface dialog) {

			}
		});
		dialog.show();
	}
}
