package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.evletor.rfm.free.R;

/**
 * Message dialog that touching outside can't cancel; its top-left control dismisses it. show sets
 * the title, then shows the bitmap as a button when iconResId is 0, or otherwise the resource as
 * the left panel icon.
 */
public class WarningDialog extends MessageDialog {

	public WarningDialog(Context context) {
		super(context);

		setCanceledOnOutside(false);
		
		setTopLeftIcon(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setTopRightIcon(R.drawable.ic_button_warning_w, null);
	}
	
	public void show(String name, int iconResId, Bitmap bitmap){
		setTitle(name);
		if(iconResId == 0){
			addButton(bitmap, null, null);
		} else {
			setLeftPanelWithIcon(iconResId, null, null);
		}
	}
}
