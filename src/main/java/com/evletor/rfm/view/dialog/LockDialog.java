/*
 * Lets the user set or clear the app password. On opening, a stored password is shown as a fixed
 * placeholder and the icon shows locked. Focusing the field clears both the field and the stored
 * hash at once, so from then on the field holds the new password. savePassword stores the field's
 * text hashed, or clears the password when the field is empty. It does nothing while a stored hash
 * is still present because the field was never focused. The background follows the color palette
 * through onColorChanged.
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

import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.free.R;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.util.CryptoUtils;

public class LockDialog extends EventDialog {
    private final EditText passwordField;
    private final View layout;

    public LockDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_lock);

        layout = findViewById(R.id.layout);
        // The layout takes the focus given on opening, so only the user's tap focuses the field
        // below and clears the stored password.
        layout.setFocusableInTouchMode(true);

        // Set texts
        ((TextView) findViewById(R.id.text)).setText(LocaleManager.getInstance().getString(R.string.set_password));

        // Lock icon
        final ImageView lockIcon = (ImageView) findViewById(R.id.image);
        // An empty hash means no password is set. It decides the icon and whether the placeholder
        // appears.
        final String password = SettingsStore.getInstance().getPasswordHash(context);
        if (password.isEmpty()) {
            lockIcon.setImageResource(R.drawable.ic_icon_lock_open_w);
        } else {
            lockIcon.setImageResource(R.drawable.ic_icon_lock_w);
        }

        // Password
        passwordField = (EditText) findViewById(R.id.editText);
        if (!password.isEmpty()) {
            // The placeholder is only display text. savePassword never stores it, because the
            // stored hash is still non-empty while it shows.
            passwordField.setText(String.format("%s", "12345678"));
        }
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    passwordField.setText("");
                    // Clearing the stored hash here is what lets savePassword write later. For
                    // example, if the user taps the field, types nothing and closes, the password
                    // ends up cleared.
                    SettingsStore.getInstance().setPasswordHash(context, "");
                }
            }
        });
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length 0 shows the open icon and length 1 the locked one. Longer text leaves the
                // icon as the length-1 step set it.
                if (s.length() < 1) {
                    lockIcon.setImageResource(R.drawable.ic_icon_lock_open_w);
                } else if (s.length() < 2) {
                    lockIcon.setImageResource(R.drawable.ic_icon_lock_w);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean consumed = false;
                // Only the Done action is handled. Returning false for others leaves them to the
                // default editor handling.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        hideKeyboard();
                        dismiss();
                        consumed = true;
                }
                return consumed;
            }
        });
        onColorChanged();
    }

    public void savePassword() {
        // Empty input clears the password, anything else is stored hashed
        final String password = passwordField.getText().toString();
        final String newPassword;
        // A stored password is still there only when the field was never focused: the placeholder
        // is shown and the password stays as it is.
        if (!SettingsStore.getInstance().getPasswordHash(getContext()).isEmpty()) {
            return;
        } else if (password.isEmpty()) {
            newPassword = password;
        } else {
            // hashIterated gets 1000 as its second argument, and its result is what
            // getPasswordHash returns afterwards.
            newPassword = CryptoUtils.hashIterated(password, 1000);
        }
        SettingsStore.getInstance().setPasswordHash(getContext(), newPassword);
    }

    @Override
    public void onColorChanged() {
        layout.setBackgroundColor(ColorScheme.getInstance().getPalette().code);
    }

    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // With nothing focused there is no window token to pass, so the keyboard call is skipped.
        View focus = getCurrentFocus();
        if (focus != null) {
            inputManager.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
