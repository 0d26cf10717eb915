package com.evletor.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evletor.log.RemoteLogger;
import com.evletor.media.MimeTypes;

import java.util.ArrayList;

public class ShareUtil {

  /** share file by uri inside this application, MIME type is detected automatically if empty */
  public static boolean shareFile(Context context, String text, Uri uri, String mimeType, CharSequence chooserText) {
    // Passes a null subject, so no EXTRA_SUBJECT is added.
    return shareUri(context, null, text, uri, mimeType, chooserText);
  }
  
  /** share file by uri inside this application, MIME type is detected automatically if empty */
  public static boolean shareUri(Context context, String subject, String text, Uri uri, String mimeType, CharSequence chooserText) {
    boolean shared = true;
        
    // mimeType must not be null, because the empty check calls a method on it.
    if (mimeType.isEmpty()) {
      mimeType = MimeTypes.getMimeTypeFromUri(uri);
    }
    if (mimeType.isEmpty()) mimeType = "*/*";
    
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND);
    if ( subject != null ) intent.putExtra(Intent.EXTRA_SUBJECT,subject);
    if ( text != null ) intent.putExtra(Intent.EXTRA_TEXT,text);
    intent.putExtra(Intent.EXTRA_STREAM, uri);
    // The read grant lets the receiving app open a content URI without holding its own permission.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setType(mimeType);
    
    // Resolution is checked on the plain intent, so when no app handles the type the result is
    // false and nothing is started.
    boolean resolved = intent.resolveActivity(context.getPackageManager()) != null;
    
    try {
      if ( resolved ) {
        // A null chooserText starts the intent directly and leaves the choice of app to the
        // system.
        if ( chooserText == null ) context.startActivity(intent);
        else {
          context.startActivity(Intent.createChooser(intent,chooserText));
        }
      } else {
        shared = false;
      }
    } catch ( ActivityNotFoundException e ) {
      RemoteLogger.error("JSShare",e);
      shared = false;
    }
    
    return shared;
  }
  
  /** share files by uri inside this application, MIME type is detected automatically if empty */
  public static boolean shareFiles(Context context, String subject, ArrayList<Uri> uris, String mimeType, CharSequence chooserText) {
    boolean shared = true;
        
    if (mimeType.isEmpty()) {
      mimeType = MimeTypes.commonMimeType(uris);
    }
    if (mimeType.isEmpty()) mimeType = "*/*";
    
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
    if ( subject != null ) intent.putExtra(Intent.EXTRA_SUBJECT,subject);
    // The list travels as EXTRA_STREAM; this variant adds no EXTRA_TEXT.
    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,uris);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    intent.setType(mimeType);
    
    boolean resolved = intent.resolveActivity(context.getPackageManager()) != null;
    
    try {
      if ( resolved ) {
        if ( chooserText == null ) context.startActivity(intent);
        else {
          context.startActivity(Intent.createChooser(intent,chooserText));
        }
      } else {
        shared = false;
      }
    } catch ( ActivityNotFoundException e ) {
      RemoteLogger.error("JSShare",e);
      shared = false;
    }
    
    return shared;
  }
  
}
