/*
 * Drives the app's web server with real HTTP requests on the loopback address, one scenario per
 * test, and checks status codes, headers, JSON replies and the files left on disk. Each test
 * writes any files it needs into dir, starts the server, and usually logs in first. The session
 * value from login is sent as cookie, or as the t parameter. Requests are query strings in which q
 * changes with the job, a with the action, p carries a path and j a base64 JSON payload. The order
 * of calls matters: start, then login, then the job being tested.
 */
package com.evletor.rfm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.evletor.rfm.cache2.DocRoot;
import com.evletor.rfm.cache2.LocalHostInfo;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.config.SettingsStore;
import com.evletor.rfm.item.ColorScheme;
import com.evletor.rfm.item.Favorites;
import com.evletor.rfm.item.RecordStore;
import com.evletor.rfm.item.SideMenu;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The web server's jobs over real HTTP on loopback. */
@RunWith(RobolectricTestRunner.class)
public class ServerWebTest extends ServerTestBase {

    /**
     * Writes the text into a file in the test folder, creating or overwriting it, and returns that
     * file. The writer is closed before returning, so the content is on disk before the server
     * reads it.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(dir, name);
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    /**
     * The canonical path with a trailing slash. Listing replies report folders in this form, and
     * selections use it as their source folder, so comparing against getPath() alone could differ.
     */
    private String folder() throws Exception {
        return dir.getCanonicalPath() + "/";
    }

    /**
     * Collects the name of each entry in the listing's file.data array, in order. optString
     * returns an empty string for an entry without a name instead of throwing.
     */
    private static List<String> names(JSONObject listing) throws Exception {
        List<String> names = new ArrayList<>();
        JSONArray list = listing.getJSONObject("file").getJSONArray("data");
        for (int i = 0; i < list.length(); i++) names.add(list.getJSONObject(i).optString("name"));
        return names;
    }

    /**
     * Covers both ways the server stops: a second toggle of the connect control, and the idle
     * auto-close once its timeout is set.
     */
    @Test
    public void startStopAndIdleTimeout() throws Exception {
        startServer();
        assertTrue(AppConstants.serverRunning);
        assertEquals(200, get("/", null).code);
        toggle(connectIntent());                       // second tap on the connect control
        await(() -> !server().isRunning());
        assertFalse(AppConstants.serverRunning);

        SettingsStore.getInstance().setAutoCloseEnabled(app, true); // close when idle ...
        SettingsStore.getInstance().setWaitingTimeIndex(app, 0);     // ... after 1 minute
        startServer();
        // Waits until the server has taken in the auto-close setting. If the looper were advanced
        // before the timeout was set, nothing would stop the server.
        await(() -> server().getInfo().getTimeout() != 0);
        // Sixty-one seconds of main-looper time passes the one-minute limit by one second, without
        // any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        await(() -> !server().isRunning());
    }

    @Test
    public void loginWithSaltedIteratedHash() throws Exception {
        startServer();
        // A wrong password, hashed and wrapped the same way as a real login, must be refused. The
        // refusal is shown by the login page coming back, not by an error code.
        String wrong = loginValue(md5("wrong", 1001));
        Resp refused = get("/?login=" + enc(wrong), null);
        assertTrue(refused.body.contains("LGN.data"));            // the login page again
        // With no session, the q=w request is forbidden. This is the baseline that the session
        // checks at the end of the test compare against.
        assertEquals(403, get("/?q=w", null).code);
        String session = login();
        // Takes the first /js/ script path from the page that the successful login returned, so
        // that script can then be fetched without a session.
        java.util.regex.Matcher script = java.util.regex.Pattern.compile("src=\"(/js/[^\"]+)\"").matcher(lastPage);
        assertTrue(lastPage, script.find());                          // the main page's versioned scripts
        Resp js = get(script.group(1), null);
        assertEquals(200, js.code);
        assertTrue(js.conn.getContentType(), js.conn.getContentType().contains("javascript"));
        // The same session is accepted both as the cookie and, on the next request, as the t query
        // parameter.
        assertEquals(200, get("/?q=w", session).code);
        assertEquals(200, get("/?q=w&t=" + enc(session), null).code);
    }

    @Test
    public void statePollingColourAndPower() throws Exception {
        startServer();
        login();
        // A battery broadcast at level 42 of a scale of 100 gives the status block a known level
        // to check.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Lets the battery receiver run on the main looper before the state is requested.
        idle();
        // Sending colour index -1 asks for the state with an index the client does not have. The
        // reply is then checked for conf, menu and info.
        JSONObject full = get("/?q=c&j=" + b64("{\"conf\":{\"color\":{\"index\":-1}}}"), cookie).json();
        int index = full.getJSONObject("conf").getJSONObject("color").getInt("index");
        assertEquals(ColorScheme.getInstance().getIndex(), index);
        assertTrue(full.has("menu"));
        assertTrue(full.getJSONObject("info").has("storage"));
        JSONObject status = full.getJSONObject("info").getJSONObject("notification");   // battery and clock
        assertEquals(42, status.getInt("level"));
        // The clock string in the reply must match the controller's last minute.
        assertEquals(MainController.getInstance().getLastMinute(), status.getString("time"));

        // Each poll sends the current colour index and the last time stamp seen. A reply without
        // an info block means nothing changed since that stamp.
        String poll = "{\"conf\":{\"time\":%d,\"color\":{\"index\":" + index + "}}}";
        JSONObject state = get("/?q=c&j=" + b64(String.format(poll, 0)), cookie).json();
        // a new connection marks a change in the background: poll until the stamp settles
        for (int i = 0; i < 10 && state.has("info"); i++) {
            state = get("/?q=c&j=" + b64(String.format(poll, state.getJSONObject("info").getLong("time"))), cookie).json();
        }
        assertFalse(state.has("info")); // nothing new

        // Picks an index different from the current one: 0 becomes 1, and any other value becomes
        // 0.
        int other = index == 0 ? 1 : 0;
        // With update true, the server applies the sent index. Both the reply and the ColorScheme
        // singleton must then show it.
        JSONObject changed = get("/?q=c&j=" + b64("{\"conf\":{\"update\":true,\"color\":{\"index\":" + other + "}}}"), cookie).json();
        assertEquals(other, changed.getJSONObject("conf").getJSONObject("color").getInt("index"));
        assertEquals(other, ColorScheme.getInstance().getIndex());

        // The power flag stops the server, so the test waits until it is no longer running.
        assertEquals(200, get("/?q=c&j=" + b64("{\"conf\":{\"power\":true}}"), cookie).code);
        await(() -> !server().isRunning());
    }

    @Test
    public void listingFolderHomeAndSection() throws Exception {
        file("a.txt", "A");
        new File(dir, "sub").mkdir();
        startServer();
        login();
        // The raw dir path is sent, and the reply reports it back in canonical form with a
        // trailing slash. The o=an option is passed along with it.
        JSONObject folder = get("/?q=l&o=an&p=" + enc(dir.getPath()), cookie).json();
        assertEquals(folder(), folder.getJSONObject("file").getString("path"));
        assertTrue(names(folder).containsAll(List.of("a.txt", "sub")));
        assertTrue(folder.has("info"));

        // p=. resolves to the path of the HOME side-menu item.
        JSONObject home = get("/?q=l&p=.", cookie).json();
        assertEquals(SideMenu.itemFor(SideMenu.SectionType.HOME).path, home.getJSONObject("file").getString("path"));
        String video = SideMenu.itemFor(SideMenu.SectionType.VIDEO).path;
        // A side-menu section path can be listed like a folder.
        assertEquals(200, get("/?q=l&p=" + enc(video), cookie).code);
        // A path that does not exist inside dir answers 404.
        assertEquals(404, get("/?q=l&p=" + enc(dir.getPath() + "/none"), cookie).code);
    }

    @Test
    public void copyMoveRenameDeleteFavouriteShare() throws Exception {
        file("a.txt", "A");
        file("b.txt", "B");
        File to = new File(dir, "to");
        to.mkdir();
        startServer();
        login();
        String src = folder(), dst = to.getCanonicalPath() + "/";
        // The q=p copy check runs before anything is copied. For the single selected file it
        // reports code 0 and a count of 1.
        JSONObject check = get("/?q=p&a=c&p=" + enc(dst) + "&j=" + selection(src, "a.txt"), cookie).json();
        assertEquals(0, check.getJSONObject("file").getInt("code"));
        assertEquals(1, check.getJSONObject("file").getInt("count"));

        assertEquals(200, get("/?q=l&a=c&p=" + enc(dst) + "&j=" + selection(src, "a.txt"), cookie).code);
        // Copy (a=c) leaves the source in place.
        assertTrue(new File(to, "a.txt").exists() && new File(dir, "a.txt").exists());
        get("/?q=l&a=m&p=" + enc(dst) + "&j=" + selection(src, "b.txt"), cookie);
        // The move request (a=m) sent just above leaves b.txt only in the target folder.
        assertTrue(new File(to, "b.txt").exists() && !new File(dir, "b.txt").exists());
        get("/?q=l&a=n&r=c.txt&p=" + enc(dst) + "&j=" + selection(dst, "b.txt"), cookie);
        // Rename (a=n) takes the new name from r, with the selection made in the target folder
        // itself.
        assertTrue(new File(to, "c.txt").exists() && !new File(to, "b.txt").exists());
        get("/?q=l&a=r&p=" + enc(dst) + "&j=" + selection(dst, "c.txt"), cookie);
        // a=r deletes the selected file.
        assertFalse(new File(to, "c.txt").exists());

        get("/?q=g&a=f&p=" + enc(dst), cookie);
        // The q=g, a=f request just above marks dst as a favourite.
        assertTrue(Favorites.getInstance().isFavorite(app, dst));
        JSONObject favourites = get("/?q=l&p=" + enc(SideMenu.itemFor(SideMenu.SectionType.FAVORITE).path), cookie).json();
        // The FAVORITE section path lists favourites; here exactly one is expected.
        assertEquals(1, favourites.getJSONObject("file").getJSONArray("list").length());
        get("/?q=g&a=s&p=" + enc(dst) + "&k=key&s=rw", cookie);
        // The share request (a=s), with key "key" and option rw, records dst in RecordStore.
        assertTrue(RecordStore.getInstance().hasPath(app, dst));
    }

    @Test
    public void downloadOneAndZip() throws Exception {
        file("a.txt", "AAA");
        file("b.txt", "BB");
        startServer();
        login();
        // a=ds registers the selection and returns a key; a=dr then sends the content for that
        // key.
        String key = get("/?q=d&a=ds&j=" + selection(folder(), "a.txt"), cookie).json().getString("key");
        Resp one = get("/?q=d&a=dr&k=" + enc(key), cookie);
        assertEquals("AAA", one.body);
        assertTrue(one.conn.getHeaderField("Content-Disposition").contains("a.txt"));
        assertEquals(404, get("/?q=d&a=dr&k=" + enc(key), cookie).code);   // the key is one-shot

        // Two files under one key come back as a single zip attachment named web.zip.
        key = get("/?q=d&a=ds&j=" + selection(folder(), "a.txt", "b.txt"), cookie).json().getString("key");
        Resp zip = get("/?q=d&a=dr&k=" + enc(key), cookie);
        assertTrue(zip.conn.getHeaderField("Content-Disposition").contains("web.zip"));
        List<String> entries = new ArrayList<>();
        // Reads the entry names out of the raw response bytes.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.bytes))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // One zip entry for each selected file.
        assertEquals(2, entries.size());
    }

    @Test
    public void upload() throws Exception {
        startServer();
        login();
        String boundary = "XyZ123";
        // A hand-built multipart body with a single file part. It uses CRLF line endings, a blank
        // line before the content, and a closing boundary ending in --.
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nhello upload\r\n--" + boundary + "--\r\n";
        // The p path already includes the target file name; the part's content must land at that
        // path.
        Resp r = send("POST", "/?q=u&p=" + enc(folder() + "up.txt"), cookie, body.getBytes("UTF-8"),
                "multipart/form-data; boundary=" + boundary);
        assertEquals(200, r.code);
        assertEquals("hello upload", new String(Files.readAllBytes(new File(dir, "up.txt").toPath()), "UTF-8"));
    }

    @Test
    public void previewInfoPopupIconsImages() throws Exception {
        file("a.txt", "A");
        startServer();
        login();
        JSONObject info = get("/?q=i&p=" + enc(folder() + "a.txt"), cookie).json();
        // An info request on a file returns a list of more than two rows.
        assertTrue(info.getJSONArray("list").length() > 2);
        JSONObject menu = get("/?q=i&p=" + enc(SideMenu.itemFor(SideMenu.SectionType.VIDEO).path), cookie).json();
        assertTrue(menu.has("icon"));                                       // menu items have one icon slot
        // q=v returns an HTML page.
        assertTrue(get("/?q=v", cookie).body.contains("<html"));
        // The /ico/apk/ route with this app's package name returns a PNG.
        Resp icon = get("/ico/apk/" + app.getPackageName(), cookie);
        assertEquals("image/png", icon.conn.getContentType());
        // Bundled images are served without a session, and an unknown image name answers 404.
        Resp img = get("/img/ic_icon_file.png", null);
        assertEquals(200, img.code);
        assertEquals("image/png", img.conn.getContentType());
        assertEquals(404, get("/img/no_such_image.png", null).code);
    }

    @Test
    public void servedFileRangesAndLastModified() throws Exception {
        file("r.txt", "abcdefgh");
        startServer();
        login();
        String path = "/?q=f&p=" + enc(folder() + "r.txt");
        // On the eight bytes "abcdefgh", the suffix range -3 selects offsets 5 to 7, which is
        // "fgh", with status 206.
        Resp tail = send("GET", path, cookie, null, null, "Range", "bytes=-3");      // the last 3 bytes
        assertEquals(206, tail.code);
        assertEquals("fgh", tail.body);
        Resp multi = send("GET", path, cookie, null, null, "Range", "bytes=0-1,4-5"); // may be answered whole
        assertEquals(200, multi.code);
        assertEquals("abcdefgh", multi.body);

        // Sets the modification time of the favicon in the document root. The Last-Modified header
        // must then give that instant as an HTTP date in GMT.
        DocRoot.getDocFile(app, "/favicon.ico").setLastModified(Instant.parse("2020-01-02T00:30:00Z").toEpochMilli());
        assertEquals("Thu, 02 Jan 2020 00:30:00 GMT", get("/favicon.ico", null).conn.getHeaderField("Last-Modified"));
    }

    @Test
    public void bookmarkAndEvents() throws Exception {
        FakeMediaStore.clear();
        // Clears the fake media provider and registers it under the media authority, so the added
        // a.mp3 row can be found.
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        FakeMediaStore.add(file("a.mp3", "A").getCanonicalFile(), "audio/mpeg", 2, 60000);
        startServer();
        login();
        String song = "&p=" + enc(folder() + "a.mp3");
        assertEquals(200, get("/?q=r&b=1500" + song, cookie).code);                  // the player stores it
        // The stored position, 1500, comes back as play.bookmark.
        assertEquals(1500, get("/?q=r" + song, cookie).json().getJSONObject("play").getLong("bookmark"));
        // An event request carrying all of its fields (es, ec, ea, el, ev) answers 200.
        assertEquals(200, get("/?q=e&es=main&ec=file&ea=open&el=x&ev=1", cookie).code);
    }

    @Test
    public void guestByShareKeyAfterRestart() throws Exception {
        // Two read-only shares with different keys are created, so the guest listing after the
        // restart must contain both.
        File shared = new File(dir, "shared");
        shared.mkdir();
        startServer();
        login();
        get("/?q=g&a=s&p=" + enc(shared.getCanonicalPath()) + "&k=guestkey&s=r", cookie);
        File other = new File(dir, "other");
        other.mkdir();
        get("/?q=g&a=s&p=" + enc(other.getCanonicalPath()) + "&k=otherkey&s=r", cookie);
        toggle(connectIntent());
        await(() -> !server().isRunning());
        startServer();                                                 // new salt: shares are re-salted

        // A guest logs in with a share key alone, after the restart.
        Resp guest = get("/?login=" + enc(loginValue("guestkey")), null);
        String setCookie = String.valueOf(guest.conn.getHeaderField("Set-Cookie"));
        assertTrue(setCookie, setCookie.contains("timestamp="));
        // The guest's session is the value of the timestamp cookie from Set-Cookie.
        String session = setCookie.replaceAll(".*timestamp=([^;]*).*", "$1");
        JSONObject root = get("/?q=l&p=.", session).json();
        // A guest's root listing is the SHARE section.
        assertEquals(SideMenu.itemFor(SideMenu.SectionType.SHARE).path, root.getJSONObject("file").getString("path"));
        JSONArray list = root.getJSONObject("file").getJSONArray("list");
        assertEquals(2, list.length());                    // every share, as a SHARE row without key or option
        for (int i = 0; i < list.length(); i++) {
            assertEquals(SideMenu.SectionType.SHARE.ordinal(), list.getJSONObject(i).getInt("menu"));
            assertFalse(list.getJSONObject(i).has("key") || list.getJSONObject(i).has("opt"));
        }
        JSONObject state = get("/?q=c&j=" + b64("{\"conf\":{\"color\":{\"index\":-1}}}"), session).json();
        // The state marks the session as shared, and its client block carries no list for a guest.
        assertTrue(state.getJSONObject("conf").getBoolean("shared"));
        assertFalse(state.getJSONObject("info").getJSONObject("client").has("list"));
    }

    @Test
    public void clientList() throws Exception {
        startServer();
        login();
        get("/?q=w", cookie);
        // After a request with the session, waits until the server has recorded at least one
        // client.
        await(() -> !server().getInfo().getClients().isEmpty());
        LocalHostInfo.ClientInfo client = server().getInfo().getClients().get(0);
        assertEquals("127.0.0.1", client.address);
        assertFalse(client.guest);
        JSONObject state = get("/?q=c&j=" + b64("{\"conf\":{\"color\":{\"index\":-1}}}"), cookie).json();
        JSONArray list = state.getJSONObject("info").getJSONObject("client").getJSONArray("list");
        // In the state reply each client is an array, and its element at index 2 is the address.
        assertEquals("127.0.0.1", list.getJSONArray(0).getString(2));
    }

    @Test
    public void mistakes_noCookieForbiddenMoveOutRefusedSystemTargetWarned() throws Exception {
        file("a.txt", "A");
        File to = new File(dir, "to");
        to.mkdir();
        startServer();
        // A request with no session and one with a forged session are both forbidden.
        assertEquals(403, get("/?q=l&p=" + enc(dir.getPath()), null).code);
        assertEquals(403, get("/?q=l&p=.", "forged").code);
        login();
        // The selection's source folder is the target, and the name ../a.txt points back into dir.
        // The move below must leave a.txt where it is.
        String dst = to.getCanonicalPath() + "/";
        get("/?q=l&a=m&p=" + enc(folder()) + "&j=" + selection(dst, "../a.txt"), cookie);
        assertTrue(new File(dir, "a.txt").exists());                  // outside the selection's folder: not moved
        // An upload check (a=u) of 10 bytes into the root folder answers with a warning block.
        JSONObject warn = get("/?q=p&a=u&p=" + enc("/") + "&j=" + b64("{\"size\":10}"), cookie).json();
        assertEquals(4, warn.getJSONObject("warn").getInt("code"));   // INTO_SYSTEM while the server runs
        assertNotEquals(0, warn.getJSONObject("warn").getString("icon").length());
    }
}
