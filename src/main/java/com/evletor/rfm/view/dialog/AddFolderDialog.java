/*
 * Shows a titleless dialog with one text field. When the keyboard's Done action fires, it asks
 * StorageManager to create a folder with the typed name inside the side menu's current file,
 * records whether that worked, hides the keyboard and dismisses. Callers read the outcome through
 * isConfirmed after dismissal.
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

import com.evletor.rfm.cache2.StorageManager;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.SideMenu;

public class AddFolderDialog extends EventDialog {

    private final View layout;
    /**
     * Stays false until a Done action runs, then holds the return value of createFolder, so a
     * failed creation also reads as not confirmed.
     */
    private boolean confirmed;

    public AddFolderDialog(final Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_add_folder);

        layout = findViewById(R.id.layout);
        ((EditText) findViewById(R.id.editText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        // Only IME_ACTION_DONE is handled; for any other action the listener
                        // returns false so the system applies its default behaviour.
                        confirmed = StorageManager.getInstance().createFolder(
                                context, SideMenu.getInstance().getFile(), v.getText().toString(), true);

                        hideKeyboard();
                        AddFolderDialog.this.dismiss();
                        return true;
                }
                return false;
            }
        });

        onColorChanged();
    }

    @Override
    public void onColorChanged() {
        layout.setBackgroundColor(ColorScheme.getInstance().getPalette().code);
    }

    public boolean isConfirmed() {
        return confirmed;
    }


    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = getCurrentFocus();
        // Hiding the soft keyboard needs the window token of a focused view, so with nothing
        // focused the method stops here.
        if (v == null)
            return;

        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
