/*
 * Lets the user edit a file's base name and extension in two fields, then reports the edited name
 * back. loadFile fills the fields from a File, and pressing Done in either field copies the text
 * into baseName and extension, hides the soft keyboard and dismisses the dialog. After that,
 * hasChanged and buildFileName work from those stored strings. loadFile has to run before either
 * of them, because file, baseName and extension start as null.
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

import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.util.FileUtils;

import java.io.File;

public class RenameDialog extends EventDialog {

    private final View layout;
    private final EditText nameField;
    private final EditText extensionField;
    /**
     * Set only by loadFile. Until then hasChanged and buildFileName throw NullPointerException.
     */
    private File file;
    private String baseName;
    private String extension;

    public RenameDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_rename);

        layout = findViewById(R.id.layout);
        nameField = (EditText) findViewById(R.id.editText1);
        nameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        // Done in this field reads the name field and, when shown, the
                        // extension field.
                        baseName = v.getText().toString();
                        // For a directory the extension field is GONE, so extension keeps the
                        // value loadFile gave it.
                        if (extensionField.getVisibility() == View.VISIBLE) extension = extensionField.getText().toString();
                        hideKeyboard();
                        dismiss();
                        // Returning true consumes the Done action. Any other action id returns
                        // false, so the default editor handling still runs.
                        return true;
                }
                return false;
            }
        });

        extensionField = (EditText) findViewById(R.id.editText2);
        extensionField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        // Done here reads both the extension field and the name field.
                        extension = v.getText().toString();
                        baseName = nameField.getText().toString();
                        hideKeyboard();
                        dismiss();
                        return true;
                }
                return false;
            }
        });

        // Applies the current palette once at construction. Later palette changes come in through
        // the onColorChanged override.
        onColorChanged();
    }

    @Override
    public void onColorChanged() {
        layout.setBackgroundColor(ColorScheme.getInstance().getPalette().code);
    }

    public boolean hasChanged() {
        // An empty base name counts as no change. Otherwise the rebuilt name is compared with the
        // current one: for "notes.txt" edited to base "notes" and extension "md", buildFileName
        // gives "notes.md", which differs, so the result is true.
        return !baseName.isEmpty() && !file.getName().equals(buildFileName());
    }

    @SuppressWarnings("ConstantConditions")
    public void loadFile(File file) {
        this.file = file;

        baseName = FileUtils.getDisplayName(this.file);
        extension = FileUtils.getExtension(this.file);

        nameField.setText(baseName);

        // A directory gets no editable extension, and the extension field's text is left unset.
        if (this.file.isDirectory()) {
            extensionField.setVisibility(View.GONE);
        } else {
            extensionField.setText(extension);
        }
    }

    public String buildFileName() {
        // The dot is added only for a non-empty extension: base "a" with extension "" gives "a",
        // and with "gz" it gives "a.gz".
        return baseName + (extension.isEmpty() ? "" : "." + extension);
    }

    public File getFile() {
        return file;
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the focused view's window token. If no view has focus,
        // the keyboard is left as it is.
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
