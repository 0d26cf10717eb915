// Stand-in for Google Play services' AppInviteInvitation (the real library is not served): the
// invite intent names the invite action only, which no activity on the host handles.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public final class AppInviteInvitation {

    private AppInviteInvitation() {
    }

    public static String[] getInvitationIds(int resultCode, Intent result) {
        return new String[0];
    }

    public static final class IntentBuilder {

        public IntentBuilder(CharSequence title) {
        }

        public IntentBuilder setMessage(CharSequence message) {
            return this;
        }

        public IntentBuilder setDeepLink(Uri deepLink) {
            return this;
        }

        public Intent build() {
            return new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");
        }
    }
}
