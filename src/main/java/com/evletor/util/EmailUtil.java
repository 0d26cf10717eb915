package com.evletor.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailUtil {

    /** opens a mail app with the addresses, subject and body filled in; false when none is installed */
    public static boolean sendEmail(Context context, String[] to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        return PackageUtils.startIntentSafely(context, intent);
    }
}
