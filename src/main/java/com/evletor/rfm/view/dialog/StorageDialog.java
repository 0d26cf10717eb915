/*
 * Shows a storage breakdown as seven rows of horizontal gauges. Total and free space are
 * refreshed, and used space is their difference. The app share is whatever is left of used after
 * documents, videos, audio and images. Each media row is offset by the sum of the rows before it,
 * so the bars line up one after another inside the used part.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.free.R;
import com.evletor.rfm.cache2.StorageManager;
import com.evletor.util.TextUtil;

public class StorageDialog extends EventDialog {

	public StorageDialog(Context context) {
		super(context);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_storage);

		StorageManager stats = StorageManager.getInstance();
		final long space = stats.refreshTotalSpace();
		final long free = stats.refreshFreeSpace();
		final long documents = stats.getDocumentsSize();
		final long videos = stats.getVideosSize();
		final long audio = stats.getAudiosSize();
		final long images = stats.getImagesSize();
		final long used = space - free;
		// Example: space 1000, free 400, documents 50, videos 100, audio 50 and images 100 give
		// used 600 and apps 300, so the video bar starts at 0.3 and spans 0.1. If the media sizes
		// add up to more than used, apps is negative and its bar keeps the layout default.
		final long apps = used - (documents + videos + audio + images);
		
		((TextView)findViewById(R.id.text)).setText(TextUtil.formatSize(space, 1000.0, 1, true));
		
		// The free row is offset by used, so its bar begins where the used part ends.
		fillRow(R.id.layout1, R.drawable.ic_icon_data_free, space, free, used);
		fillRow(R.id.layout2, R.drawable.ic_icon_data_used, space, used, 0);
		fillRow(R.id.layout3, R.drawable.ic_icon_application_w, space, apps, 0);
		fillRow(R.id.layout4, R.drawable.ic_icon_video_w, space, videos, apps);
		fillRow(R.id.layout5, R.drawable.ic_icon_audio_w, space, audio, apps + videos);
		fillRow(R.id.layout6, R.drawable.ic_icon_image_w, space, images, apps + videos + audio);
		fillRow(R.id.layout7, R.drawable.ic_icon_document_w, space, documents, apps + videos + audio + images);
	
		onColorChanged();
	}
	
    @Override
	public void onColorChanged() {
    	findViewById(R.id.layout).setBackgroundColor(ColorScheme.getInstance().getPalette().code);
	}

	/**
	 * size and offset become fractions of space, and both stay 0 when space is 0 or less. For example,
	 * space 1000 and size 250 give 0.25, shown as a percentage with 0 decimals.
	 */
	private void fillRow(int id, int icon, long space, long size, long offset){
		View layout = findViewById(id);
		float gauge = 0;
		if(0 < space){
			gauge = (float)size/(float)space;
		}
		float back = 0;
		if(0 < space){
			back = (float)offset/(float)space;
		}
		fillRowViews(layout, icon, back, gauge, TextUtil.percent(gauge, 1.0, 0, true), TextUtil.formatSize(size, 1000.0, 1, true));
	}

	/**
	 * Bar widths are LinearLayout weights taken from the fractions, and a back or gauge of 0 or
	 * less keeps the params from the XML layout. Icon id 0 hides the image but keeps its space,
	 * and the percentage text takes the current palette color.
	 */
	private void fillRowViews(View row, int image, float back, float gauge, String gaugeText, String sizeText){
    	ImageView view = (ImageView)row.findViewById(R.id.image);
    	if(image == 0){
    		view.setVisibility(View.INVISIBLE);
    	} else {
    		view.setImageResource(image);
    	}
    	
		if(0 < back){
	    	row.findViewById(R.id.layoutGaugeBack).setLayoutParams(
	    			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, back));
		}
		
		if(0 < gauge){
	    	row.findViewById(R.id.layoutGauge).setLayoutParams(
	    			new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, gauge));
		}
		
		if(gaugeText != null){
			TextView number = (TextView)row.findViewById(R.id.text1);
			number.setText(gaugeText);
			number.setTextColor(ColorScheme.getInstance().getPalette().code); 
		}

		if(sizeText != null){
			TextView size = (TextView)row.findViewById(R.id.text2);
			size.setText(sizeText);
		}
	}
}
