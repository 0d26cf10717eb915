/*
 * Builds a developer test panel as a dialog of plain text buttons stacked in one layout, each
 * wired to a diagnostic action: switching the app locale, flipping static flags in AppConstants,
 * dumping database records, starting a local HTTP server, deleting media rows and clearing the
 * bitmap cache. Slow work runs on new threads, and results come back through the shared handler,
 * so button labels change on the thread that built the dialog. The server reference is shared by
 * toggleServer, updateServerLabel and onStop, which shuts the server down when the dialog stops.
 * The "message" button acts only after setStorageInfo has supplied a listener.
 */
package com.evletor.rfm.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.evletor.database.UsageRecord;
import com.evletor.database.UsageTracker;
import com.evletor.log.AppInfo;
import com.evletor.log.RemoteLogger;
import com.evletor.http.HttpServer;
import com.evletor.js.JsRunnable;
import com.evletor.media.MediaScanner;
import com.evletor.media.MediaScanner.FileStore;
import com.evletor.media.MediaScanner.ScanProgressListener;
import com.evletor.rfm.MainController;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.AppConstants.ThemeAction;
import com.evletor.rfm.item.AnalyticsTracker;
import com.evletor.rfm.item.BitmapCache;
import com.evletor.rfm.item.FavoriteRecord;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.LocaleManager;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.item.ScanManager;
import com.evletor.rfm.item.ScanRecord;
import com.evletor.rfm.item.ShareRecord;
import com.evletor.rfm.free.R;
import com.evletor.rfm.cache2.RequestRouter;
import com.evletor.rfm.view.storage.ItemListener;
import com.evletor.util.FileUtils;
import com.evletor.util.ScreenUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Locale;

import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.HttpContext;

public class DebugDialog2 extends Dialog {

	/**
	 * Bound to the constructing thread's Looper, so label updates posted from background threads
	 * or server callbacks run on the thread that owns the views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Stays null unless setStorageInfo is called, and while it is null the "message" button does
	 * nothing.
	 */
	private ItemListener storageInfo;
	/**
	 * Non-null from the moment toggleServer creates a server until toggleServer or onStop shuts it
	 * down.
	 */
	private HttpServer server;
	
	public DebugDialog2(final Context context) {
		
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_test);
    	
		AnalyticsTracker.getInstance().trackEvent("dialog", "test", null, null);
		
		ViewGroup layout = (ViewGroup)findViewById(R.id.layout);
		// This is the only view created with wrap-content height, so the label and the
		// configuration text appended after it can span several lines.
		TextView logView = addButton(context, layout, 
				LocaleManager.getInstance().getString(R.string.app_label) +" 44", true);
		logView.append("\n"+context.getResources().getConfiguration());

		// Locale buttons are added in this order below the log view. Tapping one rewrites the log
		// view's text with the app label in that locale.
		addLocaleButton(context, layout, Locale.ENGLISH, logView);
		addLocaleButton(context, layout, Locale.GERMAN, logView);
		addLocaleButton(context, layout, new Locale("es"), logView);
		addLocaleButton(context, layout, Locale.FRENCH, logView);
		addLocaleButton(context, layout, Locale.ITALIAN, logView);
		addLocaleButton(context, layout, Locale.JAPANESE, logView);
		addLocaleButton(context, layout, Locale.KOREAN, logView);
		addLocaleButton(context, layout, new Locale("pt"), logView);
		addLocaleButton(context, layout, new Locale("ru"), logView);
		addLocaleButton(context, layout, Locale.CHINESE, logView);
		addLocaleButton(context, layout, Locale.SIMPLIFIED_CHINESE, logView);
		
		// Hidden from the layout but still wired, so making it visible re-enables the toggle. The
		// cast requires the dialog's context to be an Activity.
		final TextView orientation = addButton(context, layout,
				String.format(Locale.ENGLISH, "%s", "orientation"));
		orientation.setVisibility(View.GONE);
		orientation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ScreenUtil.toggleOrientation((Activity)context);
			}
		});
		
		final TextView message = addButton(context, layout, 
				String.format(Locale.ENGLISH, "%s", "message"));
		message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the adapter's current selection into the file list's temporary selection.
				if(storageInfo != null){
					storageInfo.getFileList().setFromSelectionTemp(storageInfo.getListAdapter().getSelection());
				}
			}
		});
		
		// Created with no text because updateServerLabel labels it right away from the current
		// server state, which is "localhost" while no server runs.
		final TextView server = addButton(context, layout, null);
		server.setVisibility(View.GONE);
		
    	updateServerLabel(server);
		server.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleServer(server);
			}
		});
		
		// This and the toggle buttons below each flip a static AppConstants flag and relabel
		// themselves. The flags are process-wide, so a change outlives this dialog.
		final TextView encodeButton = addButton(context, layout, 
				AppConstants.encodeEnabled ? "Encode ON" : "Encode OFF");
		encodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConstants.encodeEnabled = !AppConstants.encodeEnabled;
				encodeButton.setText(AppConstants.encodeEnabled ? "Encode ON" : "Encode OFF");
			}
		});

		final TextView logging = addButton(context, layout, 
				AppConstants.debugLogging ? "Debug Web ON" : "Debug Web OFF");
		logging.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConstants.debugLogging = !AppConstants.debugLogging;
				logging.setText(AppConstants.debugLogging ? "Debug Web ON" : "Debug Web OFF");
			}
		});

		final TextView testing = addButton(context, layout, 
				AppConstants.scanOnStart ? "Test Web ON" : "Test Web OFF");
		testing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConstants.scanOnStart = !AppConstants.scanOnStart;
				testing.setText(AppConstants.scanOnStart ? "Test Web ON" : "Test Web OFF");
			}
		});
		
		final TextView info = addButton(context, layout, 
				AppConstants.playing ? "Test Info45 ON" : "Test Info45 OFF");
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConstants.playing = !AppConstants.playing;
				info.setText(AppConstants.playing ? "Test Info45 ON" : "Test Info45 OFF");
			}
		});
		
		TextView debug = addButton(context, layout, "Debug Dialog");
		debug.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the other debug dialog, whose dismiss listener does nothing.
				DebugDialog test = new DebugDialog(context);
		        test.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				test.show();
			}
		});
		
		TextView db = addButton(context, layout, "DB");
		db.setOnClickListener(new View.OnClickListener() {
			@Override 
			public void onClick(View v) {
				// The DebugDialog is shown before anything is appended to its log view. Records
				// are read on the calling thread in four sections (scans, favorites, shares,
				// usages), and each record's toString goes both to the view and to RemoteLogger.
				DebugDialog dialog = new DebugDialog(context);
				dialog.show();
				TextView log = dialog.getLogView();
				log.append("\nScans");
				for(ScanRecord item: ScanManager.getInstance().loadAll(context)){
					log.append("\n"+item);
					RemoteLogger.verbose("DialogTest", ""+item);
				}
				log.append("\n\nFavorites");
				for(FavoriteRecord item: Favorites.getInstance().getFavorites(context, true, true, null)){
					log.append("\n"+item);
					RemoteLogger.verbose("DialogTest", ""+item);
				}
				log.append("\n\nShares");
				for(ShareRecord item: RecordStore.getInstance().getItems(context, true, true, null)){
					log.append("\n"+item);
					RemoteLogger.verbose("DialogTest", ""+item);
				}
				log.append("\n\nAnalyses");
				for(UsageRecord item: UsageTracker.getInstance().getAllUsages(context)){
					log.append("\n"+item);
					RemoteLogger.verbose("DialogTest", ""+item);
				}
			}
		});
		
		final TextView clear = addButton(context, layout, "Reset Scan DB");
		clear.setVisibility(View.GONE);
		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// String.format with a bare "%s" returns its argument unchanged, so this label and
				// the similar ones are just the literal text.
				clear.setText(String.format(Locale.ENGLISH, "%s", "Resetting"));
				// Deleting every media row can take long, so it runs on a new thread. The
				// "Resetting Done" label is posted back through the handler because views are
				// changed only from the thread that owns them.
				new Thread(new JsRunnable() {
					@Override protected void execute(){
						deleteAllMedia();
						handler.post(new JsRunnable(){
							@Override protected void execute(){
								clear.setText(String.format(Locale.ENGLISH, "%s", "Resetting Done"));
							}
						});
					}
				}).start();
			}
		});
		
		final TextView file = addButton(context, layout, "Make a file");
		file.setVisibility(View.GONE);
		file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The file is written off the calling thread. An IOException is only printed, and
				// the button gives no feedback either way.
				new Thread(new JsRunnable(){
					@Override
					protected void execute(){
						try{
							createTestFile();
						} catch(IOException e){
							e.printStackTrace();
						}
					}
				}).start();
			}
		});
		
		// The label shows the current boolean, e.g. "Analytics true". Each tap flips
		// showNotifications and rewrites the label.
		final TextView event = addButton(context, layout, "Analytics "+AppConstants.showNotifications);
		event.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConstants.showNotifications = !AppConstants.showNotifications;
				event.setText(String.format(Locale.ENGLISH, "%s", "Analytics "+AppConstants.showNotifications));
			}
		});
		
		final TextView setUp = addButton(context, layout, "setUp");
		setUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setUp.setText(String.format(Locale.ENGLISH, "%s", "Setting Up"));
				// The shared handler is passed along as well. Only onFinish is acted on, by
				// posting the "Setting Done" label; count, start and per-file events are ignored.
				MainController.getInstance().setUp(context, false, true, new ScanProgressListener() {
					@Override
					public void onCount(int count) {
					}
					@Override
					public void onStart() {
					}
					@Override
					public void onFinish() {
						handler.post(new JsRunnable(){
							@Override
							protected void execute(){
								setUp.setText(String.format(Locale.ENGLISH, "%s", "Setting Done"));								
							}							
						});
					}
					@Override
					public void onFileScanned(int i, int count, String absolutePath, Uri uri) {
					}
				}, handler);
			}
		});
		
		final TextView clearCache = addButton(context, layout, "Clear Cache");
		clearCache.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCache.setText(String.format(Locale.ENGLISH, "%s", "Clear Cache ..."));
				// Cache clearing runs on a new thread and reports completion through the handler,
				// in the same way as the reset button.
				new Thread(new JsRunnable() {
					@Override
					protected void execute(){
						BitmapCache.getInstance().clear();
						handler.post(new JsRunnable(){
							@Override
							protected void execute(){
								clearCache.setText(String.format(Locale.ENGLISH, "%s", "Clear Cache Done"));
							}
						});
					}
				}).start();
			}
		});
	}
	
	/**
	 * Can be called any time after construction, because the "message" button reads the field only
	 * when it is tapped.
	 */
	public void setStorageInfo(ItemListener storageInfo){
		this.storageInfo = storageInfo;
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		// Stops a running server when the dialog stops and prints any IOException. The reference
		// is then cleared, so a later toggleServer builds a fresh server.
		if(server != null){
			try{
				server.shutdown();
			} catch (IOException e) {
				e.printStackTrace();
			}
			server = null;
		}
	}
	
	private TextView addButton(Context context, ViewGroup layout, String text){
		return addButton(context, layout, text, false);
	}
	
	/**
	 * Makes a centered TextView sized from test_width and test_height, or with wrap-content height
	 * when wrapContent is true, with base_margin on all four sides. It is appended to layout, so
	 * views appear in creation order, and a null text leaves the view empty.
	 */
	private TextView addButton(Context context, ViewGroup layout, String text, boolean wrapContent){
		TextView button = new TextView(context);
		if(text != null){
			button.setText(text);
		}
		button.setGravity(Gravity.CENTER);
		Resources resources = context.getResources();
		int w = resources.getDimensionPixelSize(R.dimen.test_width);
		int g = resources.getDimensionPixelSize(R.dimen.base_margin);
		int h = wrapContent ? ViewGroup.LayoutParams.WRAP_CONTENT :
			resources.getDimensionPixelSize(R.dimen.test_height);
		ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(w, h); 
		lp.setMargins(g, g, g, g);
		button.setLayoutParams(lp);
		layout.addView(button);
		return button;
	}
	
	private void addLocaleButton(Context context, ViewGroup layout, 
			final Locale locale, final TextView view){
		TextView button = addButton(context, layout, locale.toString());
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyLocale(locale, view);
			}
		});
	}
	
	/**
	 * Switches LocaleManager to the chosen locale and reads the app label again, so the log view
	 * shows it in that language. It then sends a local broadcast carrying the UPDATE_COLOR theme
	 * action, which reaches only receivers registered with LocalBroadcastManager for that intent
	 * action.
	 */
	private void applyLocale(final Locale locale, final TextView view){
		LocaleManager lm = LocaleManager.getInstance();
		lm.setLocale(getContext(), locale);
		view.setText(lm.getString(R.string.app_label));
		android.support.v4.content.LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(
				"com.evletor.rfm.free.COLOR_EVENT")
		.putExtra(ThemeAction.getActionKey(), ThemeAction.UPDATE_COLOR));
	}

	/**
	 * Shows "localhost" when there is no server or it is not listening yet. Otherwise it shows
	 * "open " plus the bound port, e.g. "open 8080" when the server socket is bound to 8080.
	 */
	private void updateServerLabel(TextView button){
		if(server == null || !server.isListening()){
			button.setText(String.format(Locale.ENGLISH, "%s", "localhost"));
		} else {
			button.setText(String.format(Locale.ENGLISH, "%s", "open "+server.getServerSocket().getLocalPort()));
		}
	}

	/**
	 * Tapping while the server is listening shuts it down and relabels at once. Otherwise a new
	 * server is built, given a header and a request router, and started; the label changes only
	 * when onListening fires.
	 */
	private void toggleServer(final TextView label){
		if(server != null && server.isListening()){
			try{
				if(server != null){
					server.shutdown();
					server = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			updateServerLabel(label);
		} else {
			server = new HttpServer(getContext(), true, 55555, 0, 10000, new HttpServer.ServerCallback() {
				@Override
				public void onOpenError(Exception e) {
				}
				@Override
				public void onListenError(Exception e) {
				}
				@Override
				public void onListening(final String pinName, final int port) {
					// Posting through the handler makes updateServerLabel touch the view on the
					// handler's thread, whatever thread reports the listening event.
					handler.post(new JsRunnable() {
						@Override
						protected void execute(){
							updateServerLabel(label);
						}
					});
				}
				@Override
				public void onConnectionError(HttpContext context, HttpServerConnection conn, Socket socket, InetAddress localAddress, int localPort, Exception e) {
				}
				@Override
				public void onConnected(HttpContext context, HttpServerConnection conn, Socket socket, InetAddress remoteAddress, int remotePort) {
				}
				@Override
				public void onDisconnected(HttpContext context, HttpServerConnection conn, Socket socket, InetAddress remoteAddress, int remotePort) {
				}				
			});
			// The header value is "rfm" followed by the app's version name.
			server.setServerHeader("rfm"+AppInfo.getVersionName());
        	server.addHandler(null, new RequestRouter(getContext(), null));
        	server.start();
		}
	}
	
	/**
	 * Walks every row FileStore returns, turns each _id into a content Uri and deletes it through
	 * MediaScanner. A null cursor means nothing is deleted, and the finally block closes the
	 * cursor even if a delete throws.
	 */
	private void deleteAllMedia(){
		Cursor cursor = FileStore.queryAll(getContext());
		if(cursor != null){
			try{
				if(cursor.moveToFirst()){
					do{
						long id = MediaScanner.getLongColumn(cursor, "_id");
						Uri uri = FileStore.getUriForId(id);
						MediaScanner.delete(getContext(), uri, null, null);
					} while(cursor.moveToNext());
				}
			} finally{
				cursor.close();
			}
		}
	}
	
	/**
	 * Writes the current time in milliseconds and the file's path into TestFiles/test.txt under
	 * externalStorageDir, creating the folder if needed. FileWriter without append replaces
	 * earlier content, and nothing is written when the folder can't be made.
	 */
	private void createTestFile() throws IOException {
		File folder = new File(FileUtils.externalStorageDir, "TestFiles");
    	if(folder.exists() || folder.mkdir()){
			File file = new File(folder, "test.txt");
    		BufferedWriter writer = new BufferedWriter(new FileWriter(file));
    		writer.write(System.currentTimeMillis()+" "+file);
    		writer.flush();
    		writer.close();
    	}
    }
}
