/*
 * Drives a share toggle icon for the path currently open in the side menu. The constructor sets
 * the icon from the side menu's stored share state. A click resolves that path to an Item and
 * passes it to toggleShare. toggleShare removes an existing share record at once, or opens
 * ShareDialog and stores a record only when the dialog closes with non-empty text. The icon is
 * switched between the share section's active and inactive drawables to match RecordStore.
 */
package com.evletor.rfm.view.storage;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;

import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.item.SideMenu;
import com.evletor.rfm.free.R;
import com.evletor.rfm.view.dialog.ShareDialog;

public class ShareButton {
	private final Context context;
	private final ImageView shareButton;

	ShareButton(final Context context, final View parent) {
		this.context = context;

		shareButton = (ImageView) parent.findViewById(R.id.imagePathShare);
		// GONE hides the button and sets no listener; INACTIVE and ACTIVE install the same
		// listener and differ only in the starting icon.
		switch (SideMenu.getInstance().getStoredState(context)) {
			case GONE:
				shareButton.setVisibility(View.GONE);
				break;
			case INACTIVE:
				shareButton.setVisibility(View.VISIBLE);
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						// The item is resolved at click time from the side menu's current path, so
						// it follows navigation that happens after construction.
						final Item item = StorageManager.getInstance().resolveItem(ShareButton.this.context, SideMenu.getInstance().getPath(), false, false);
						toggleShare(ShareButton.this.context, shareButton, item);
					}

				});
				shareButton.setImageResource(SideMenu.itemFor(SideMenu.SectionType.SHARE).iconInactiveRes);
				break;
			case ACTIVE:
				shareButton.setVisibility(View.VISIBLE);
				shareButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						final Item item = StorageManager.getInstance().resolveItem(ShareButton.this.context, SideMenu.getInstance().getPath(), false, false);
						toggleShare(ShareButton.this.context, shareButton, item);
					}

				});
				shareButton.setImageResource(SideMenu.itemFor(SideMenu.SectionType.SHARE).iconActiveRes);
				break;
		}
	}

	/**
	 * Precondition: item must not be null, since its relative path is read first. RecordStore
	 * decides the direction: a shared path is unshared synchronously, and an unshared path goes
	 * through the dialog.
	 */
	public static void toggleShare(final Context context, final ImageView imageView, final Item item) {
		if (RecordStore.getInstance().hasPath(context, item.getRelativePath())) {
			RecordStore.getInstance().removeByPath(context, item.getRelativePath());

			imageView.setImageResource(SideMenu.itemFor(SideMenu.SectionType.SHARE).iconInactiveRes);
			AnalyticsTracker.getInstance().trackEvent("share", "app_sub", null, null);
		} else {
			final ShareDialog shareDialog = new ShareDialog(context);
			shareDialog.setItem(item);
			// Registered before show, so the text and selection are read only after the user
			// closes the dialog.
			shareDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog) {
					final String text = shareDialog.getText();
					// A null or empty text stores nothing and leaves the icon and analytics
					// untouched, so closing the dialog without text changes nothing.
					if (text != null && text.length() > 0) {
						RecordStore.getInstance().add(context, item.getRelativePath(), text, shareDialog.getSelection());

						imageView.setImageResource(SideMenu.itemFor(SideMenu.SectionType.SHARE).iconActiveRes);
						AnalyticsTracker.getInstance().trackEvent("share", "app_add", null, null);
					}
				}
			});
			shareDialog.show();
		}
	}
}
