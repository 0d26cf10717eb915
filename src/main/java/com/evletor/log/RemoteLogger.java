/*
 * Sends log records to a separate logging service over a Messenger, which it finds through a
 * content provider whose first row names the intent action, package and class. bind and unbind
 * keep a reference count: only the first counted bind queries the provider and binds, and only the
 * last unbind disconnects. Each record gets a sequence number and goes to the optional listener,
 * to logcat when enabled and, once connected, to the service as command 3. Commands 1 and 2 mark
 * connect and disconnect.
 */
package com.evletor.log;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public final class RemoteLogger {
    
    
    
    public static void setListener(LogListener listener) {
        RemoteLogger.listener = listener;
    }
    
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }
    
    public interface LogListener {
        
        void onLog(LogLevel level, String clazz, String msg, Throwable e);
        
    }
    
    /**
     * Counts outstanding bind calls; below 1, dispatch only notifies the listener.
     */
    private static volatile int refCount;
    private static volatile String action, servicePackage, serviceClass;
    private static volatile boolean bound;
    private static volatile ServiceConnection serviceConnection;
    private static volatile Messenger messenger;
    /**
     * Holds the last number handed out; the final unbind resets it to 0, so numbering restarts at
     * 1.
     */
    private static volatile int sequence;
    private static final Object sequenceLock = new Object();
    private static volatile PackageInfo packageInfo;
    private static volatile LogListener listener;
    
    /**
     * Clears old values first, so a failed lookup returns null; the client is acquired and
     * released only to check that the provider exists. Columns 1 to 3 of the first row hold
     * action, package and class.
     */
    private static String loadServiceInfo(Context context) {
        action = null;
        servicePackage = null;
        serviceClass = null;
        try {
            final Uri uri = AppInfo.getProviderUri();
            final ContentResolver resolver = context.getContentResolver();
            final ContentProviderClient client = resolver
                    .acquireContentProviderClient(uri);
            if (client != null) {
                client.release();
                final Cursor cursor = resolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        // On an empty cursor getString throws, and the catch below leaves the
                        // fields null.
                        cursor.moveToFirst();
                        action = cursor.getString(1);
                        servicePackage = cursor.getString(2);
                        serviceClass = cursor.getString(3);
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (final Exception e) {
            // Do nothing.
        }
        return action;
    }
    
    private static PackageInfo loadPackageInfo(Context context) {
        try {
            packageInfo = null;
            final String packageName = context.getPackageName();
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (final Exception e) {
            // Do nothing.
        }
        return packageInfo;
    }
    
    public static synchronized void bind(Context context) {
        // An existing session keeps its service info; later calls just raise the count.
        if (refCount > 0) {
            refCount++;
            return;
        }
        // A call without service or package info is dropped uncounted unless verbose mode is on;
        // because || short-circuits, a failed provider lookup skips loading package info.
        if ((loadServiceInfo(context.getApplicationContext()) == null && !AppInfo
                .isVerbose()) || (loadPackageInfo(context.getApplicationContext()) == null && !AppInfo
                .isVerbose())) {
            return;
        }
        Log.d("LOG", "start: " + refCount);
        if (refCount < 0) {
            refCount = 0;
        }
        // refCount is 0 here, so this raises it to 1 and continues.
        if (refCount++ > 0) {
            return;
        }
        // Only reachable in verbose mode: the count is kept so logcat and the listener work, but
        // nothing is bound.
        if (action == null || packageInfo == null) {
            return;
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                messenger = new Messenger(service);
                bound = true;
                // send reads messenger, so it and bound are set before command 1 announces the
                // client.
                send(1, null);
            }
            
            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                bound = false;
            }
        };
        // Flags 0 omit BIND_AUTO_CREATE, so the connection forms only once the service is running.
        context.getApplicationContext().bindService(createIntent(),
                serviceConnection, 0);
    }
    
    /**
     * Example: two binds leave refCount at 2; the first unbind lowers it to 1, and the second
     * reaches 0 and disconnects. Unmatched calls are ignored.
     */
    public static synchronized void unbind(Context context) {
        if (refCount < 1) {
            return;
        }
        if (--refCount > 0) {
            return;
        }
        if (serviceConnection == null) {
            return;
        }
        // Command 2 is sent before unbinding, while the messenger can still reach the service.
        if (isBound()) {
            send(2, null);
        }
        context.getApplicationContext().unbindService(serviceConnection);
        bound = false;
        serviceConnection = null;
        synchronized (sequenceLock) {
            sequence = 0;
        }
    }
    
    public static boolean isAvailable() {
        // Verbose mode counts as available, matching the case where bind counts a call without a
        // service.
        return AppInfo.isVerbose() || (action != null && packageInfo != null);
    }
    
    private static boolean isBound() {
        return bound;
    }
    
    private static int nextSequence() {
        synchronized (sequenceLock) {
            // Pre-incrementing under the lock gives concurrent callers distinct numbers, starting
            // at 1 after a reset.
            return ++sequence;
        }
    }
    
    /**
     * The number is drawn before dispatch, so it is used up even when nothing is sent.
     */
    public static void error(String clazz, Throwable e) {
        dispatch(LogLevel.ERROR, nextSequence(), clazz, null, e);
    }
    
    public static void error(String clazz, String msg) {
        dispatch(LogLevel.ERROR, nextSequence(), clazz, msg);
    }
    
    public static void warning(String clazz, Throwable e) {
        dispatch(LogLevel.WARNING, nextSequence(), clazz, null, e);
    }
    
    public static void warning(String clazz, String msg) {
        dispatch(LogLevel.WARNING, nextSequence(), clazz, msg);
    }
    
    public static void info(String clazz, String msg) {
        dispatch(LogLevel.INFO, nextSequence(), clazz, msg);
    }
    
    public static void debug(String clazz, Throwable e) {
        dispatch(LogLevel.DEBUG, nextSequence(), clazz, null, e);
    }
    
    public static void debug(String clazz, String msg) {
        dispatch(LogLevel.DEBUG, nextSequence(), clazz, msg);
    }
    
    public static void verbose(String clazz, Throwable e) {
        dispatch(LogLevel.VERBOSE, nextSequence(), clazz, null, e);
    }
    
    public static void verbose(String clazz, String msg) {
        dispatch(LogLevel.VERBOSE, nextSequence(), clazz, msg);
    }
    
    private static void dispatch(LogLevel level, int sequence, String clazz, String msg) {
        dispatch(level, sequence, clazz, msg, null);
    }
    
    private static void dispatch(LogLevel level, int sequence, String clazz, String msg,
            Throwable e) {
        // Runs before the refCount check, so the listener sees records even when no bind is
        // active.
        if (listener != null) {
            listener.onLog(level, clazz, msg, e);
        }
        if (refCount < 1) {
            return;
        }
        final String tag = AppInfo.getTag();
        final String tname = Thread.currentThread().getName();
        if (AppInfo.isLogcatEnabled()) {
            switch (level) {
            case VERBOSE:
                // msg is null for the Throwable overloads, so the line text ends in null.
                Log.v(tag, "[" + tname + "] " + clazz + " " + msg, e);
                break;
            case DEBUG:
                Log.d(tag, "[" + tname + "] " + clazz + " " + msg, e);
                break;
            case INFO:
                Log.i(tag, "[" + tname + "] " + clazz + " " + msg, e);
                break;
            case WARNING:
                Log.w(tag, "[" + tname + "] " + clazz + " " + msg, e);
                break;
            case ERROR:
                Log.e(tag, "[" + tname + "] " + clazz + " " + msg, e);
                break;
            }
        }
        if (!isBound()) {
            return;
        }
        try {
            final Intent data = createIntent();
            data.putExtra("timestamp", System.currentTimeMillis());
            data.putExtra("pid", android.os.Process.myPid());
            data.putExtra("tname", tname);
            data.putExtra("tag", tag);
            data.putExtra("class", clazz);
            data.putExtra("msg", msg);
            data.putExtra("tr", e);
            data.putExtra("level", level.ordinal());
            data.putExtra("index", sequence);
            // True when this process did not already write the record to logcat.
            data.putExtra("log", !AppInfo.isLogcatEnabled());
            send(3, data);
        } catch (final Exception dummy) {
            // Building or sending failed, so the record falls back to a verbose logcat line that
            // carries that failure.
            Log.v(tag, "[" + tname + "] " + clazz + " " + msg, dummy);
        }
    }
    
    /**
     * Sets an explicit component from the provider's package and class, plus this app's package
     * info.
     */
    private static Intent createIntent() {
        final Intent data = new Intent(action);
        data.setClassName(servicePackage, serviceClass);
        data.putExtra("package", packageInfo);
        return data;
    }
    
    private static void send(int cmd, Intent data) {
        try {
            // Records bring their own intent, while commands 1 and 2 get a fresh one. The command
            // goes into both the what extra and Message.what; a RemoteException drops the message
            // silently.
            final Intent intent = (data != null) ? data : createIntent();
            intent.putExtra("what", cmd);
            final Message msg = Message.obtain(null, cmd, intent);
            messenger.send(msg);
        } catch (final RemoteException dummy) {
        }
    }
}
