/*
 * Interface through which storage views reach their screen: selection source, message box, list
 * adapter, options footer, preview overlay and path bar, plus view-mode and selection commands.
 */
package com.evletor.rfm.view.storage;

import com.evletor.rfm.adaptive.ItemSource;
import com.evletor.rfm.view.message.MessageBox;

public interface StorageHost {

	ItemSource getSelection();

	void setViewMode(int viewMode);

	MessageBox getFileList();

	StorageListAdapter getListAdapter();

	StorageOptions getFooter();

	StoragePreview getOverlay();

	PathBar getDialogs();

	void toggleSelectAll();

	void clearSelection();

}
