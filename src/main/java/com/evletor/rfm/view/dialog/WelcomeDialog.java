/*
 * Dialog that edits the saved welcome text. It is prefilled from AppSettings, and both the
 * keyboard's done action and a tap on image1 pass the current text to saveName. The background
 * follows the current palette color.
 */
package com.evletor.rfm.view.dialog;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evletor.rfm.item.AppSettings;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.free.R;

public class WelcomeDialog extends EventDialog {

	/**
	 * Package-private, so only code in this package can create it.
	 */
	WelcomeDialog(Context context) {
		super(context);
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_welcome);
    	
		final EditText editText = (EditText)findViewById(R.id.editText);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				switch(actionId){
				case EditorInfo.IME_ACTION_DONE:
					saveName(v.getText().toString());
					handled = true;
					break;
				}
				return handled;
			}
		});
		editText.setText(AppSettings.getInstance().getWelcomeText(context));
		
		findViewById(R.id.image1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveName(editText.getText().toString());
			}
		});

		onColorChanged();
	}
	
    @Override
	public void onColorChanged() {
    	findViewById(R.id.layout).setBackgroundColor(ColorScheme.getInstance().getPalette().code);
	}

	/**
	 * Null or empty text is not saved, but the keyboard is hidden and the dialog dismissed either
	 * way, so confirming an empty field keeps the previous welcome text.
	 */
	private void saveName(String name){
		if(name != null && !name.isEmpty()){
			AppSettings.getInstance().setWelcomeText(getContext(), name);
		}
		hideKeyboard();
		dismiss();
	}

	private void hideKeyboard(){
		InputMethodManager inputMethodManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		View v = getCurrentFocus();
		if (v != null) inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
