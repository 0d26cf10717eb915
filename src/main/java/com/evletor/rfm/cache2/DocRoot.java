/*
 * Installs the web client's static files from the APK assets under "docroot" into the app's
 * private files folder, then replaces the HTML pages' placeholders with versioned links.
 * installDocRoot does nothing unless overwrite is set or the root folder is missing. When it runs,
 * it makes each folder, copies every asset, and only then rewrites the login, main and popup
 * pages, because versionedUrl reads each version from the installed CSS and JS copies. CSS and JS
 * files are installed under the short name of each pair. getVersionedFile maps a versioned request
 * name back to the installed file.
 */
package com.evletor.rfm.cache2;

import android.content.Context;

import com.evletor.bitmap.BitmapUtils;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.free.R;
import com.evletor.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

public class DocRoot {

	/**
	 * Each instance gets its own tag from its identity hash code, so log lines can tell instances
	 * apart.
	 */
	private final String logTag = "StorageDocRoot@" + Integer.toHexString(hashCode());

	// {installed name, asset name}
	private static final String[] baseCssFiles = {"a.css", "base.css"};
	private static final String[] mainCssFiles = {"b.css", "main.css"};
	private static final String[] popupCssFiles = {"c.css", "popup.css"};
	private static final String[] base64JsFiles = {"d.js", "enc-base64.js"};
	private static final String[] constJsFiles = {"e.js", "const.js"};
	private static final String[] controlJsFiles = {"f.js", "control.js"};
	private static final String[] dataJsFiles = {"g.js", "data.js"};
	private static final String[] eventJsFiles = {"h.js", "event.js"};
	private static final String[] loginJsFiles = {"i.js", "login.js"};
	private static final String[] md5JsFiles = {"j.js", "md5.js"};
	private static final String[] popupJsFiles = {"k.js", "popup.js"};
	private static final String[] utilJsFiles = {"l.js", "util.js"};
	private static final String[] viewJsFiles = {"m.js", "view.js"};

	// {installed folder, asset folder}
	private static final String[] cssPrefixes = {"/css/", "/css/"};
	/**
	 * JS is read from the asset folder /js-min/ but installed into /js/, and the page links are
	 * built from the installed side.
	 */
	private static final String[] jsPrefixes = {"/js/", "/js-min/"};

	/**
	 * Created eagerly, and the constructor is private, so getInstance always returns this one
	 * object.
	 */
	private static DocRoot instance = new DocRoot();

	public static DocRoot getInstance() {
		return instance;
	}

	private DocRoot() {
	}

	/**
	 * With overwrite false and an existing root, nothing is touched, not even page rewriting. With
	 * overwrite true, every asset is copied again over the old files.
	 */
	public void installDocRoot(Context context, boolean overwrite) throws IOException {
		File root = getDocFile(context, "");

		if (overwrite || !root.exists()) {
			ensureDir(context, "");
			copyAsset(context, "/favicon.ico");
			// Passing true keeps an existing logo.png even on an overwrite install; it is only
			// written when missing.
			copyLogo(context, true);

			ensureDir(context, "/html");
			copyAsset(context, "/html/login.html");
			copyAsset(context, "/html/main.html");
			copyAsset(context, "/html/popup.html");

			ensureDir(context, "/css");
			copyAssetPair(context, cssPrefixes, baseCssFiles);
			copyAssetPair(context, cssPrefixes, mainCssFiles);
			copyAssetPair(context, cssPrefixes, popupCssFiles);

			ensureDir(context, "/js");
			copyAssetPair(context, jsPrefixes, base64JsFiles);
			copyAssetPair(context, jsPrefixes, constJsFiles);
			copyAssetPair(context, jsPrefixes, controlJsFiles);
			copyAssetPair(context, jsPrefixes, dataJsFiles);
			copyAssetPair(context, jsPrefixes, eventJsFiles);
			copyAssetPair(context, jsPrefixes, loginJsFiles);
			copyAssetPair(context, jsPrefixes, md5JsFiles);
			copyAssetPair(context, jsPrefixes, popupJsFiles);
			copyAssetPair(context, jsPrefixes, utilJsFiles);
			copyAssetPair(context, jsPrefixes, viewJsFiles);

			// Must come after all copies: each rewrite reads the freshly copied page with its
			// placeholders still present, and reads versions from the installed CSS/JS files.
			rewriteLoginPage(context);
			rewriteMainPage(context);
			rewritePopupPage(context);
		}
	}

	/**
	 * The name is appended as-is after "docroot", so it must start with '/': "/css/a.css" gives
	 * <filesDir>/docroot/css/a.css, "" gives the root itself, and "css" would give "docrootcss".
	 * Any segment equal to "..", split on either slash, throws IllegalArgumentException, e.g.
	 * "/css/../x".
	 */
	public static File getDocFile(Context context, String name) {
		for (String segment : name.split("[/\\\\]")) {
			if ("..".equals(segment)) {
				throw new IllegalArgumentException("Path outside docroot: " + name);
			}
		}
		return new File(context.getFilesDir(), "docroot" + name);
	}

	// falls back from a versioned name such as "a.123.css" to "a.css"
	public static File getVersionedFile(Context c, String name) {
		File f = getDocFile(c, name);
		if (!f.exists()) {
			// Example: "a.123.css" splits into [a, 123, css], so the file becomes "a.css" in the
			// same folder. "a.css" has only two parts and is kept, so the returned file may still
			// not exist.
			String[] v = f.getName().split("\\.");
			if (2 < v.length) {
				f = new File(f.getParentFile(), v[0] + "." + v[2]);
			}
			if (RemoteLogger.isAvailable()) {
				RemoteLogger.verbose("StorageDocRoot", "version: " + name + " " + f);
			}
		}
		return f;
	}

	/**
	 * With nocopy true the drawable is written only when logo.png is missing; with false it is
	 * always rewritten.
	 */
	public File copyLogo(Context context, boolean nocopy) throws IOException {
		File dest = getDocFile(context, "/logo.png");
		if (!nocopy || !dest.exists()) {
			if (RemoteLogger.isAvailable()) {
				RemoteLogger.verbose(logTag, "copy " + dest);
			}
			BitmapUtils.saveResourceToFile(context, dest, R.drawable.ic_logo);
		}
		return dest;
	}

	public File copyAsset(Context context, String name) throws IOException {
		return copyAssetTo(context, name, name, false);
	}

	/**
	 * With transcode false, as every caller here passes, the asset is always copied over the
	 * destination; with true, an existing destination is kept. The source is read from the asset
	 * path "docroot" + srcName.
	 */
	private File copyAssetTo(Context context, String srcName, String destName, boolean transcode) throws IOException {
		File destFile = getDocFile(context, destName);
		if (!transcode || !destFile.exists()) {
			if (RemoteLogger.isAvailable()) {
				RemoteLogger.verbose(logTag, "copy " + destFile);
			}
			FileUtils.copyAsset(context.getAssets(), "docroot" + srcName, destFile);
		}
		return destFile;
	}

	private File copyAssetPair(Context c, String[] p, String[] input) throws IOException {
		// Index 1 names the asset and index 0 the installed file, e.g. jsPrefixes with viewJsFiles
		// copies asset docroot/js-min/view.js to docroot/js/m.js.
		return copyAssetTo(c, p[1] + input[1], p[0] + input[0], false);
	}

	private void ensureDir(Context context, String name) throws IOException {
		File dir = getDocFile(context, name);
		// The exists check comes first so an existing folder is not an error; mkdirs also creates
		// missing parents.
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("Failed to make " + dir);
		}
	}

	/**
	 * Each placeholder is replaced by a script tag pointing at the installed short name plus its
	 * version, and the page is written back in place.
	 */
	private void rewriteLoginPage(Context context) throws IOException {
		File loginPageFile = getDocFile(context, "/html/login.html");
		String html = FileUtils.readFile(loginPageFile);
		html = linkScript(context, html, "%JS_MD5%", jsPrefixes[0] + md5JsFiles[0]);
		html = linkScript(context, html, "%JS_BASE64%", jsPrefixes[0] + base64JsFiles[0]);
		html = linkScript(context, html, "%JS_LOGIN%", jsPrefixes[0] + loginJsFiles[0]);
		FileUtils.writeString(html, loginPageFile);
	}

	private void rewriteMainPage(Context context) throws IOException {
		File mainPageFile = getDocFile(context, "/html/main.html");
		String html = FileUtils.readFile(mainPageFile);
		html = linkStylesheet(context, html, "%CSS_BASE%", cssPrefixes[0] + baseCssFiles[0]);
		html = linkStylesheet(context, html, "%CSS_MAIN%", cssPrefixes[0] + mainCssFiles[0]);
		html = linkScript(context, html, "%JS_MD5%", jsPrefixes[0] + md5JsFiles[0]);
		html = linkScript(context, html, "%JS_BASE64%", jsPrefixes[0] + base64JsFiles[0]);
		html = linkScript(context, html, "%JS_CONST%", jsPrefixes[0] + constJsFiles[0]);
		html = linkScript(context, html, "%JS_CONTROL%", jsPrefixes[0] + controlJsFiles[0]);
		html = linkScript(context, html, "%JS_DATA%", jsPrefixes[0] + dataJsFiles[0]);
		html = linkScript(context, html, "%JS_EVENT%", jsPrefixes[0] + eventJsFiles[0]);
		html = linkScript(context, html, "%JS_UTIL%", jsPrefixes[0] + utilJsFiles[0]);
		html = linkScript(context, html, "%JS_VIEW%", jsPrefixes[0] + viewJsFiles[0]);
		FileUtils.writeString(html, mainPageFile);
	}

	private void rewritePopupPage(Context context) throws IOException {
		File popupPageFile = getDocFile(context, "/html/popup.html");
		String html = FileUtils.readFile(popupPageFile);

		html = linkStylesheet(context, html, "%CSS_BASE%", cssPrefixes[0] + baseCssFiles[0]);
		html = linkStylesheet(context, html, "%CSS_POPUP%", cssPrefixes[0] + popupCssFiles[0]);
		html = linkScript(context, html, "%JS_MD5%", jsPrefixes[0] + md5JsFiles[0]);
		html = linkScript(context, html, "%JS_BASE64%", jsPrefixes[0] + base64JsFiles[0]);
		html = linkScript(context, html, "%JS_EVENT%", jsPrefixes[0] + eventJsFiles[0]);
		html = linkScript(context, html, "%JS_POPUP%", jsPrefixes[0] + popupJsFiles[0]);
		html = linkScript(context, html, "%JS_UTIL%", jsPrefixes[0] + utilJsFiles[0]);

		FileUtils.writeString(html, popupPageFile);
	}

	private String linkStylesheet(Context context, String html, String holder, String file) {
		String link = versionedUrl(context, file);
		// String.replace swaps every occurrence of the placeholder; a page without it comes back
		// unchanged.
		return html.replace(holder, "<link rel=\"stylesheet\" href=\"" + link + "\" />");
	}

	private String linkScript(Context context, String html, String holder, String file) {
		String link = versionedUrl(context, file);
		return html.replace(holder, "<script src=\"" + link + "\"></script>");
	}

	// inserts the file's version before its extension, e.g. "/js/a.js" -> "/js/a.123.js"
	private String versionedUrl(Context context, String file) {
		try {
			File resource = getDocFile(context, file);
			String extension = FileUtils.getExtension(resource);
			String version = readFileVersion(resource);
			// Example: "/js/m.js" with version "5" gives "/js/m" + ".5.js" = "/js/m.5.js", which
			// getVersionedFile later maps back to m.js. If reading fails, the unversioned path is
			// returned instead.
			file = file.replace("." + extension, "") + "." + version + "." + extension;
		} catch (IOException e) {
			RemoteLogger.error(logTag, e);
		}
		return file;
	}

	// the version is the second '#'-separated field within the first 32 chars, "0" if absent
	private String readFileVersion(File file) throws IOException {
		InputStreamReader reader = null;
		StringWriter head = null;
		try {
			reader = new InputStreamReader(new FileInputStream(file));
			head = new StringWriter();
			char[] cb = new char[32];
			// One read of at most 32 chars, so a marker beyond that, or cut off by a shorter read,
			// yields "0".
			head.write(cb, 0, reader.read(cb));
			String[] s = head.toString().split("#");
			if (2 < s.length) {
				return s[1];
			}
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				RemoteLogger.warning(logTag, e);
			}
			try {
				if (head != null) head.close();
			} catch (IOException e) {
				RemoteLogger.warning(logTag, e);
			}
		}
		return "0";
	}
}
