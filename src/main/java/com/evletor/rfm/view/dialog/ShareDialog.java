/*
 * Dialog that collects a text entry and up to five on/off options for an item. setItem picks which
 * option icons show for the item's kind. Tapping a shown icon toggles its entry in selected and
 * swaps between its active and inactive drawables, and the keyboard's done action stores the text
 * and closes the dialog. Callers then read getText and getSelection.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletor.log.RemoteLogger;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Item;
import com.evletor.rfm.free.R;

public class ShareDialog extends EventDialog {

	private final String TAG = "DialogShare@"+Integer.toHexString(hashCode());
	
    private final View rootLayout;
    private String text;
    /**
     * Filled by setOption, so an entry stays null until setItem has handled that index.
     */
    private final ImageView[] optionIcons = new ImageView[5];
    /**
     * Character i is what getSelection reports for a selected option i. Its length sets the size
     * of selected, which matches the five option icons.
     */
    private final String letters = "uarnd";
    /**
     * Starts all false and is never reset by setItem, so toggles persist across calls on the same
     * dialog.
     */
    private boolean[] selected = new boolean[letters.length()];
	
	public ShareDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_share);
	
    	rootLayout = findViewById(R.id.layout);
    	
    	final ImageView image = (ImageView)findViewById(R.id.image);
    	EditText editText = (EditText)findViewById(R.id.editText);
    	editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the first two lengths change the icon. Empty text shows the open lock, one
				// character shows the closed lock, and longer text keeps whichever icon is already
				// set.
				if(s.length() < 1){
					image.setImageResource(R.drawable.ic_icon_lock_open_w);
				} else if(s.length() < 2){
					image.setImageResource(R.drawable.ic_icon_lock_w);
				}
			}
		});
    	editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				switch(actionId){
				// Only the done action is handled. The text is stored before dismiss so getText
				// returns it afterward, and other actions return false so default handling still
				// runs.
				case EditorInfo.IME_ACTION_DONE:
					text = v.getText().toString();
					hideKeyboard();
					dismiss();
					handled = true;
					break;
				}
				return handled;
			}
		});
	}

	public void setItem(Item item){
		if(RemoteLogger.isAvailable()) RemoteLogger.verbose(TAG, "set "+item);
		// Each kind enables a fixed subset of the five options, then repaints the background. A
		// directory gets all five, a FILE that is not a directory falls through to the ALBUM case
		// and gets options 2 to 4, and kinds not listed leave the icons unchanged.
		switch(item.kind){
		case MENU:
			setOption(0, false);
			setOption(1, false);
			setOption(2, false);
			setOption(3, false);
			setOption(4, true);
			onColorChanged();
			break;
		case FILE:
			if(item.isDirectory()){
				setOption(0, true);
				setOption(1, true);
				setOption(2, true);
				setOption(3, true);
				setOption(4, true);
				onColorChanged();
				break;
			}
			// a file that is not writable gets the album options
		case ALBUM:
			setOption(0, false);
			setOption(1, false);
			setOption(2, true);
			setOption(3, true);
			setOption(4, true);
			onColorChanged();
			break;
		case APK:
			setOption(0, false);
			setOption(1, false);
			setOption(2, false);
			setOption(3, false);
			setOption(4, true);
			onColorChanged();
			break;
		}
	}
	
	/**
	 * Maps index 0 to 4 onto image1 to image5, and any other index returns without change. Hiding
	 * an option does not clear its selected value, so getSelection still reports an earlier
	 * toggle.
	 */
	private void setOption(final int index, boolean enabled){
		int id = 0;
		switch(index){
		case 0:
			id = R.id.image1;
			break;
		case 1:
			id = R.id.image2;
			break;
		case 2:
			id = R.id.image3;
			break;
		case 3:
			id = R.id.image4;
			break;
		case 4:
			id = R.id.image5;
			break;
		default:
			return;
		}

		optionIcons[index] = (ImageView)findViewById(id);
		if(enabled){
			optionIcons[index].setVisibility(View.VISIBLE);
			optionIcons[index].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selected[index] = !selected[index];
					
					int res = 0;
					switch(index){
					case 0:
						res = selected[index] ? R.drawable.ic_icon_upload_a : R.drawable.ic_icon_upload_i;
						break;
					case 1:
						res = selected[index] ? R.drawable.ic_option_new_folder_a : R.drawable.ic_option_new_folder_i;
						break;
					case 2:
						res = selected[index] ? R.drawable.ic_option_delete_a : R.drawable.ic_option_delete_i;
						break;
					case 3:
						res = selected[index] ? R.drawable.ic_option_edit_a : R.drawable.ic_option_edit_i;
						break;
					case 4:
						res = selected[index] ? R.drawable.ic_icon_download_a : R.drawable.ic_icon_download_i;
						break;
					default:
						return;
					}
			    	optionIcons[index].setImageResource(res);
				}
			});
		} else {
			optionIcons[index].setVisibility(View.GONE);
		}
	}
	
    @Override
	public void onColorChanged() {
    	rootLayout.setBackgroundColor(ColorScheme.getInstance().getPalette().code);
	}

	/**
	 * Null until the done action has been pressed.
	 */
	public String getText(){
		return text;
	}
	
	/**
	 * Builds one character per option: the matching letter when it is selected, 'x' otherwise.
	 * With options 0 and 2 selected the result is "uxrxx".
	 */
	public String getSelection(){
		String selection = "";
		for(int i=0; i < selected.length; i++){
			selection += selected[i] ? letters.charAt(i) : 'x'; 
		}
		return selection;
	}
	
	private void hideKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if (v != null) inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
