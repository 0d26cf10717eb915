/*
 * Static helpers for answering requests with Apache HttpCore. Conditional GETs become 304
 * responses when ETag or date headers match, Range headers become 206 responses, and files,
 * strings, bitmaps, app resources and attachments become response entities. Every body-producing
 * path calls updateKeepAlive, which relies on the "timeout", "count" and "max" attributes that
 * ConnectionHandler puts in the context. The class also extracts the data of a single
 * multipart/form-data part and sorts User-Agent strings into platform, browser and mobile by
 * ordered substring tables.
 */
package com.evletor.http;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.evletor.bitmap.BitmapUtils;
import com.evletor.js.JsPredicate;
import com.evletor.log.RemoteLogger;
import com.evletor.media.MimeTypes;
import com.evletor.util.CryptoUtils;
import com.evletor.util.FileUtils;
import com.evletor.util.TimeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public final class HttpUtil {

    private static final String TAG = "JSHttpUtil";

    public static class ClientInfo {

        public final String platform;
        public final String browser;
        public final boolean mobile;

        public ClientInfo(String platform, String browser, boolean mobile) {
            this.platform = platform;
            this.browser = browser;
            this.mobile = mobile;
        }

        /**
         * Without a User-Agent header all fields keep their defaults: "???", "???" and false.
         */
        public static ClientInfo fromRequest(HttpRequest request) {
            String platform = "???";
            String browser = "???";
            boolean mobile = false;
            Header agentHeader = request.getFirstHeader(HTTP.USER_AGENT);
            String agent = null;
            if (agentHeader != null && agentHeader.getValue() != null) {
                agent = agentHeader.getValue();
                platform = matchPattern(PLATFORMS, agent);
                browser = matchPattern(BROWSERS, agent);
                mobile = isMobileAgent(agent);
            }
            return new ClientInfo(platform, browser, mobile);
        }
    }

    static class NamePattern {

        public final String name;
        public final String pattern;

        public NamePattern(String name, String pattern) {
            this.name = name;
            this.pattern = pattern;
        }
    }

    /**
     * Reads the first Range header only, filling range as described for parseRangeHeader.
     */
    public static boolean parseRangeRequest(HttpRequest request, long[] range) {
        return parseRangeHeader(request.getFirstHeader("Range"), range);
    }

    /**
     * Every slot of range is reset to -1 first, so -1 means the bound is absent. Values containing
     * a comma (several ranges) are refused, and a non-numeric bound throws NumberFormatException.
     */
    public static boolean parseRangeHeader(Header header, long[] range) {
        boolean done = false;
        // Range: bytes=12345-23456
        for (int i = 0; i < range.length; ++i) {
            range[i] = -1;
        }
        if (header != null && header.getName().equalsIgnoreCase("Range")
                && header.getValue().indexOf(',') < 0) {
            // Split on '=' and '-': "bytes=500-999" gives [bytes, 500, 999] and range {500, 999},
            // while "bytes=-500" gives [bytes, "", 500] and range {-1, 500}. For "bytes=500-"
            // split drops the trailing empty string, giving {500, -1}.
            String[] byte2random = header.getValue().split("[=-]");
            if (byte2random[0].equalsIgnoreCase("bytes")) {
                for (int i = 1; i < byte2random.length; ++i) {
                    if (!(byte2random[i].equals(""))) {
                        range[i - 1] = Long.parseLong(byte2random[i]);
                    }
                }
                done = true;
            }
        }
        return done;
    }

    public static String dumpRequest(HttpRequest req) {
        return dumpRequest(req, false);
    }

    /**
     * Builds a multi-line log text: the request line, then one numbered line per header unless
     * skipHeaders is set.
     */
    public static String dumpRequest(HttpRequest req, boolean skipHeaders) {
        String dump = "";
        if (req != null) {
            dump += ">> Request: " + req.getRequestLine();
            if (!skipHeaders) {
                Header[] headers = req.getAllHeaders();
                for (int i = 0; i < headers.length; ++i) {
                    dump += "\nrequest header[" + i + "]=" + headers[i];
                }
            }
        } else {
            dump += ">> Request: " + "null";
        }
        return dump;
    }

    public static String dumpResponse(HttpResponse resp, boolean skipHeaders) {
        String dump = "";
        if (resp != null) {
            dump += "<< Response: " + resp.getStatusLine();
            if (!skipHeaders) {
                Header[] headers = resp.getAllHeaders();
                for (int i = 0; i < headers.length; ++i) {
                    dump += "\nresponse header[" + i + "]=" + headers[i];
                }
            }
        } else {
            dump += "<< Response: " + "null";
        }
        return dump;
    }

    /**
     * Return true if server file modified
     */
    public static boolean isEtagModified(HttpRequest req, String etag) {
        // Only an If-None-Match value exactly equal to etag counts as unmodified. A missing header
        // or a null etag always reads as modified.
        boolean newer = false;
        Header h = req.getFirstHeader("If-None-Match");
        if (h == null || h.getValue() == null || etag == null
                || !h.getValue().equals(etag)) {
            newer = true;
        }
        return newer;
    }

    /**
     * Return true if server file modified
     */
    public static boolean isModifiedSince(HttpRequest req, long lastModifiedMillis) {
        // Compares text, not dates: the header must contain TimeUtil.rfcDate of the given time. A
        // time of 0 always reads as modified.
        boolean newer = false;
        Header h = req.getFirstHeader("If-Modified-Since");
        if (h == null || h.getValue() == null || lastModifiedMillis == 0
                || !h.getValue().contains(TimeUtil.rfcDate(lastModifiedMillis))) {
            // e.g. If-Modified-Since: Mon, 26 Mar 2012 13:32:43 GMT
            newer = true;
        }
        return newer;
    }

    public static void setLastModified(HttpResponse resp, long lastModifiedMillis) {
        if (0 != lastModifiedMillis) {
            resp.setHeader("Last-Modified", TimeUtil.rfcDate(lastModifiedMillis));
        }
    }

    public static void setEtag(HttpResponse resp, String etag) {
        if (etag != null && !etag.isEmpty()) {
            resp.setHeader("ETag", etag);
        }
    }

    /**
     * The tag depends only on the file name and modification time, so a rewritten file with a new
     * timestamp gets a new tag. It is null when the file is absent.
     */
    public static String computeEtag(File file) {
        String etag = null;
        if (file != null && file.exists()) {
            String key = file.getName() + "-" + file.lastModified();
            etag = CryptoUtils.hashIterated(key, 0);
        }
        return etag;
    }

    /**
     * Precondition: the context holds Integer attributes "timeout", "count" and "max". With count
     * 100 the header is "timeout=5, max=100" and 99 is stored. When count reaches 0 the response
     * says close and count is refilled from max.
     */
    public static void updateKeepAlive(HttpContext context, HttpResponse resp) {
        int keepAliveSec = (Integer) context.getAttribute("timeout");
        int keepAliveCount = (Integer) context.getAttribute("count");
        if (keepAliveCount > 0) {
            resp.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_KEEP_ALIVE);
            resp.setHeader("Keep-Alive", "timeout=" + keepAliveSec + ", max=" + keepAliveCount);
            --keepAliveCount;
        } else {
            resp.setHeader(HTTP.CONN_DIRECTIVE, "close");
            keepAliveCount = (Integer) context.getAttribute("max");
        }
        context.setAttribute("count", keepAliveCount);
    }

    public static void sendFile(Context context, HttpContext httpContext,
            HttpRequest req, HttpResponse resp,
            File file, String path) throws IOException {
        String mime = MimeTypes.getMimeTypeWithCharset(context, file, path);
        sendFileResponse(httpContext, req, resp, file, mime, computeEtag(file), file.lastModified(), null);
    }

    /**
     * Streams content for sendAttachment when there is no file. Unlike the HttpCore writers, it
     * declares no IOException.
     */
    public static interface ContentWriter {

        void writeTo(OutputStream outstream);
    }

    /**
     * Returns false for 404, 403 and 304, which leave no entity, and true once a body is set. The
     * fault predicate runs only when the entity is written: test(true) before writing, where true
     * aborts with an IOException, and test(false) afterwards in every case.
     */
    public static boolean sendFileResponse(HttpContext httpContext,
            HttpRequest req, HttpResponse resp,
            File file, String mime, String etag, long lastModifiedMillis,
            JsPredicate fault) throws IOException {
        boolean sent = true;
        if (!file.exists()) {
            sent = false;
            resp.setStatusCode(HttpStatus.SC_NOT_FOUND);
        } else if (file.isDirectory()) {
            sent = false;
            resp.setStatusCode(HttpStatus.SC_FORBIDDEN);
        } else if (!HttpUtil.isEtagModified(req, etag)
                && !HttpUtil.isModifiedSince(req, lastModifiedMillis)) { // Etag and 304
            sent = false;
            resp.setStatusCode(HttpStatus.SC_NOT_MODIFIED);
            HttpUtil.setEtag(resp, etag);
            HttpUtil.setLastModified(resp, file.lastModified());
            updateKeepAlive(httpContext, resp);
        } else { // range
            long[] range = new long[2];
            // Empty files skip range handling and are sent whole with status 200.
            if (0 < file.length() && HttpUtil.parseRangeRequest(req, range)) {
                sent = true;
                sendRange(httpContext, resp, new FileInputStream(file), file.length(),
                        range, mime, etag, lastModifiedMillis, fault);
            } else { // full download
                if (RemoteLogger.isAvailable()) {
                    RemoteLogger.verbose(HttpUtil.TAG,
                            "handle: file=" + file + " type=" + mime
                            + " etag=" + etag + " time=" + lastModifiedMillis);
                }
                // FileEntity streams the file lazily; nothing is read until HttpCore writes the
                // response.
                FileEntity fileEntity = new FileEntity(file, mime) {
                    @Override
                    public void writeTo(OutputStream outstream) throws IOException {
                        try {
                            if (fault != null && fault.test(true)) {
                                throw new IOException("error on " + file);
                            }
                            super.writeTo(outstream);
                        } finally {
                            if (fault != null) {
                                fault.test(false);
                            }
                        }
                    }
                };
                resp.setEntity(fileEntity);
                resp.setStatusCode(HttpStatus.SC_OK);
                setEtag(resp, etag);
                setLastModified(resp, lastModifiedMillis);
                updateKeepAlive(httpContext, resp);
                // partially data download enabled
                if (0 < file.length()) {
                    // Range support is advertised only when the file has bytes to split.
                    resp.setHeader("Accept-Ranges", "bytes");
                }
            }
        }
        return sent;
    }

    // if range == null, send full
    public static void sendRange(HttpContext httpContext, HttpResponse resp,
            InputStream remote, long total, long[] range,
            String mime, String etag, long lastModifiedMillis,
            JsPredicate fault) throws IOException {
        long length = total;
        if (range == null) {
            resp.setStatusCode(HttpStatus.SC_OK);
        } else {
            // Worked cases with total 2000: {500,999} gives 500-999; suffix {-1,500} gives
            // 1500-1999; open {500,-1} gives 500-1999; {-1,-1} gives 0-1999.
            long low = range[0] < 0 ? (range[1] < 0 ? 0 : Math.max(0, total - range[1])) : range[0];
            long high = range[0] < 0 || range[1] < 0 ? total - 1 : range[1];
            if (0 < low) {
                // low becomes the count skip really managed, so the Content-Range header and the
                // length describe where the stream actually stands.
                low = remote.skip(low);
            }
            resp.setStatusCode(HttpStatus.SC_PARTIAL_CONTENT);
            String rangeDesc = "bytes " + low
                    + "-" + high
                    + "/" + total;
            // e.g. bytes 409600-819199/2606592
            resp.setHeader("Content-Range", rangeDesc);
            // The bounds are inclusive, so 500-999 gives 500 bytes. The entity is given this
            // length, not the total.
            length = high + 1 - low;

            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(HttpUtil.TAG,
                        "handle: bytes= " + low
                        + "-" + high
                        + "/" + length
                        + " type=" + mime + " etag=" + etag
                        + " time=" + lastModifiedMillis);
            }
        }

        // Same fault protocol as the file entity in sendFileResponse, applied when the response is
        // written.
        InputStreamEntity entity = new InputStreamEntity(remote, length) {
            @Override
            public void writeTo(OutputStream outstream) throws IOException {
                try {
                    if (fault != null && fault.test(true)) {
                        throw new IOException("error");
                    }
                    super.writeTo(outstream);
                } finally {
                    if (fault != null) {
                        fault.test(false);
                    }
                }
            }
        };

        resp.setEntity(entity);
        // mime must not be null; an empty string leaves Content-Type unset.
        if (!mime.isEmpty()) {
            resp.setHeader(HTTP.CONTENT_TYPE, mime);
        }
        setEtag(resp, etag);
        setLastModified(resp, lastModifiedMillis);
        updateKeepAlive(httpContext, resp);

        resp.setHeader("Accept-Ranges", "bytes");
    }

    public static void sendString(HttpContext httpContext, HttpResponse resp,
            String bulk, String mime, String charset) throws IOException {
        StringEntity entity = null;
        // A null or empty charset leaves the choice of encoding to StringEntity's single-argument
        // constructor. Otherwise it encodes the body with the charset and adds it to the header as
        // "; charSet=".
        if (charset == null || charset.length() < 1) {
            entity = new StringEntity(bulk);
        } else {
            entity = new StringEntity(bulk, charset);
        }
        if (!mime.isEmpty()) {
            resp.setHeader(HTTP.CONTENT_TYPE,
                    charset == null || charset.isEmpty()
                    ? mime
                    : mime + "; charSet=" + charset);
        }
        resp.setEntity(entity);
        resp.setStatusCode(HttpStatus.SC_OK);
        updateKeepAlive(httpContext, resp);
    }

    public static void sendBitmap(HttpContext httpContext,
            HttpRequest req, HttpResponse resp,
            final Bitmap bmp,
            String mime, String etag, long timeMillis) {
        // Same 304 rule as sendFileResponse; on a match nothing is compressed.
        if (!HttpUtil.isEtagModified(req, etag)
                && !HttpUtil.isModifiedSince(req, timeMillis)) { // Etag and 304
            resp.setStatusCode(HttpStatus.SC_NOT_MODIFIED);
            HttpUtil.setEtag(resp, etag);
            HttpUtil.setLastModified(resp, timeMillis);
            updateKeepAlive(httpContext, resp);
        } else { // full download
            // Compression happens at write time and always produces PNG at quality 100, whatever
            // mime says. mime only labels the entity. A failed compress surfaces as an IOException
            // while the response is written.
            EntityTemplate entity = new EntityTemplate(new ContentProducer() {
                @Override
                public void writeTo(OutputStream outstream) throws IOException {
                    Bitmap.CompressFormat fmt = Bitmap.CompressFormat.PNG;
                    int qual = 100;
                    if (!bmp.compress(fmt, qual, outstream)) {
                        throw new IOException("failed to compress");
                    }
                }
            });
            entity.setContentType(mime);
            resp.setEntity(entity);
            resp.setStatusCode(HttpStatus.SC_OK);
            setEtag(resp, etag);
            setLastModified(resp, timeMillis);
            updateKeepAlive(httpContext, resp);
            // partially data download enabled
            resp.setHeader("Accept-Ranges", "bytes");
        }
    }

    public static void sendDrawable(HttpContext httpContext,
            HttpRequest req, HttpResponse resp,
            final Drawable drawable,
            String mime, String etag, long timeMillis) {
        Bitmap bmp = BitmapUtils.drawableToBitmap(drawable);
        sendBitmap(httpContext, req, resp, bmp, mime, etag, timeMillis);
    }

    public static boolean sendResource(Context context, HttpContext httpContext,
            HttpRequest req, HttpResponse resp,
            String type,
            String id,
            String mime, String etag, long timeMillis) throws IOException {
        boolean done = false;
        if (!HttpUtil.isEtagModified(req, etag)
                && !HttpUtil.isModifiedSince(req, timeMillis)) { // Etag and 304
            done = true;
            resp.setStatusCode(HttpStatus.SC_NOT_MODIFIED);
            HttpUtil.setEtag(resp, etag);
            HttpUtil.setLastModified(resp, timeMillis);
            updateKeepAlive(httpContext, resp);
        } else { // full download
            Resources res = context.getResources();
            String packageName = context.getPackageName();
            // getIdentifier returns 0 when no resource has this name and type, which becomes a 404
            // and a false result.
            int resId = res.getIdentifier(id, type, packageName);
            if (resId == 0) {
                resp.setStatusCode(HttpStatus.SC_NOT_FOUND);
            } else {
                InputStream inputStream = res.openRawResource(resId);
                // available() on the opened resource stream is taken as the full body length, and
                // range is null, so sendRange answers 200 with the whole resource.
                long total = inputStream.available();
                long[] range = null;
                HttpUtil.sendRange(httpContext, resp, inputStream, total, range,
                        mime, etag, timeMillis, null);
                done = true;
            }
        }
        return done;
    }

    public static void sendAttachment(Context context, HttpContext httpContext,
            HttpRequest req, HttpResponse resp,
            File file,
            String fileName,
            final ContentWriter writer) throws IOException {
        // An empty MIME lookup falls back to application/octet-stream.
        String mime = MimeTypes.queryMimeType(context, file);
        if (mime.isEmpty()) {
            mime = HTTP.OCTET_STREAM_TYPE;
        }
        // Without fileName or file the name is "", giving filename="".
        if (fileName == null) {
            fileName = file != null ? file.getName() : "";
        }
        // The second argument lists characters Uri.encode leaves unescaped; others, such as spaces
        // or non-ASCII letters, are percent-encoded.
        String encoded = Uri.encode(fileName, "`~!@#$%^&*()_-+={}[]|\\;\"'?//<>");
        resp.setHeader("Cache-control", "private");
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + encoded + "\"");
        // With no file the writer supplies the body and must be non-null. This path sets no ETag,
        // date or keep-alive headers.
        if (file == null) {
            EntityTemplate entity = new EntityTemplate(new ContentProducer() {
                @Override
                public void writeTo(OutputStream outstream) {
                    writer.writeTo(outstream);
                }
            });
            entity.setContentType(mime);
            resp.setEntity(entity);
            resp.setStatusCode(HttpStatus.SC_OK);
        } else {
            // With a null etag and time 0, both conditional checks read as modified, so an
            // existing file is never answered with 304.
            sendFileResponse(httpContext, req, resp, file, mime, null, 0, null);
        }
    }

    /**
     * Expects the entity to hold exactly one part laid out as a boundary line, a
     * Content-Disposition line, a Content-Type line, a blank CRLF line, the data, then CRLF, "--"
     * + boundary + "--" and CRLF. A deviation in the header lines throws IOException. Only the
     * data is copied to outstream.
     */
    public static void writeMultipartPart(HttpEntity entity, OutputStream outstream) throws IOException {
        String boundary = getMultipartBoundary(entity);
        if (boundary == null || boundary.length() < 1) {
            throw new IOException("no boundary");
        }
        String boundaryStart = "--" + boundary;
        if (RemoteLogger.isAvailable()) {
            RemoteLogger.verbose(TAG, "boundary=" + boundaryStart);
        }

        InputStream in = entity.getContent();
        // LineReader reads one byte at a time without buffering ahead, so after the header lines
        // in is positioned exactly at the first data byte for copyStreamRange.
        LineReader reader = new LineReader(in);

        // BOUNDARY "\r\n"
        String line1 = reader.readLine();
        if (!boundaryStart.equals(line1)) {
            throw new IOException("not found boundary");
        }
        long readSize = 0;
        // getLastLength counts bytes without the stripped CR, so adding 2 restores the CRLF.
        // Multi-byte UTF-8 header text is counted in bytes, not chars.
        readSize += reader.getLastLength() + 2; // line plus "\r\n"

        String content1 = "Content-Disposition";
        // Content-Disposition: form-data; name="age"
        String line2 = reader.readLine();
        if (line2 == null || line2.length() < content1.length()) {
            throw new IOException("no disposition");
        }
        if (!(content1.equalsIgnoreCase(line2.substring(0, content1.length())))) {
            throw new IOException("no disposition");
        }
        readSize += reader.getLastLength() + 2;

        String content2 = HTTP.CONTENT_TYPE;
        String line3 = reader.readLine();
        if (line3 == null || line3.length() < content2.length()) {
            throw new IOException("no type");
        }
        if (!(content2.equalsIgnoreCase(line3.substring(0, content2.length())))) {
            throw new IOException("no type");
        }
        readSize += reader.getLastLength() + 2;

        String line4 = reader.readLine();
        // Only a CRLF blank line yields "", since LineReader returns null for a bare "\n".
        if (!("".equals(line4))) {
            throw new IOException("no line");
        }
        readSize += 2; // empty line

        // The entity must report its length. Example with boundary "AB": header lines of 4, 40 and
        // 24 bytes give readSize 6 + 42 + 26 + 2 = 76, and a 1000-byte entity leaves 1000 - 76 - 4
        // - 6 = 914 data bytes, copied as offsets 0 to 913.
        long partSize = entity.getContentLength();
        long contentSize = partSize - readSize;
        contentSize -= boundaryStart.length();
        contentSize -= 6; // "\r\n" before the closing boundary, "--" and "\r\n" after it
        long last = contentSize - 1; // copyStreamRange() is inclusive
        try {
            long copied = FileUtils.copyStreamRange(in, outstream, 0, last);
            if (RemoteLogger.isAvailable()) {
                RemoteLogger.verbose(TAG, "size=" + contentSize + " bytes=" + copied);
                line1 = reader.readLine();
                line2 = reader.readLine();
            }
        } catch (SocketTimeoutException ex) {
            RemoteLogger.debug(TAG, ex);
            throw ex;
        } catch (Exception ex) {
            RemoteLogger.error(TAG, ex);
            if (ex instanceof IOException) {
                throw (IOException) ex;
            }
            throw new IOException(ex);
        }
    }

    /**
     * Prefixes are matched case-insensitively after trimming. "multipart/form-data; boundary=XyZ"
     * yields "XyZ", and any other content type yields null.
     */
    public static String getMultipartBoundary(HttpEntity entity) {
        String boundary = null;
        Header ctype = entity.getContentType();
        if (ctype != null && ctype.getValue() != null) {
            String content = ctype.getValue().trim();
            String content1 = "multipart/form-data;";
            String content2 = "boundary=";
            if (content.length() >= content1.length()
                    && content1.equalsIgnoreCase(content.substring(0, content1.length()))) {
                content = content.substring(content1.length()).trim();
                if (content.length() >= content2.length()
                        && content2.equalsIgnoreCase(content.substring(0, content2.length()))) {
                    // Everything after "boundary=" is returned verbatim, including quotes or later
                    // parameters.
                    boundary = content.substring(content2.length());
                }
            }
        }
        return boundary;
    }

    /**
     * Reads CR/LF-terminated lines straight from the stream into an 8192-byte buffer. It decodes
     * them as UTF-8 and records each line's byte length for offset arithmetic.
     */
    public static class LineReader {

        private final byte[] buf;
        private int len;
        private final InputStream in;

        public LineReader(InputStream in) {
            this.in = in;
            this.buf = new byte[8192];
        }

        public int getLastLength() {
            return len;
        }

        /**
         * A line stops at '\n', end of stream or 8192 bytes, and the rest of a longer line comes
         * back on the next call. One trailing CR is dropped. Null means no bytes came before the
         * '\n' or end of stream.
         */
        public String readLine() throws IOException {
            String line = null;
            int ch = 0;
            for (len = 0; len < buf.length; ++len) {
                ch = in.read();
                if (ch < 0 || ch == '\n') {
                    break;
                }
                buf[len] = (byte) ch;
            }
            if (len > 0) {
                if (buf[len - 1] == '\r') {
                    --len;
                }
                if (len > 0) {
                    line = new String(buf, 0, len, "UTF-8");
                    if (RemoteLogger.isAvailable()) {
                        RemoteLogger.verbose(TAG, "line[" + len + "/" + line.length() + "] " + line);
                    }
                } else {
                    line = "";
                }
            }
            return line;
        }
    }

    static boolean isMobileAgent(String agent) {
        boolean yes = false;
        // Matching is a case-sensitive substring test, so "mini" matches any agent containing that
        // lowercase word.
        for (String kw : MOBILE_KEYWORDS) {
            if (agent.contains(kw)) {
                yes = true;
                break;
            }
        }
        return yes;
    }

    /**
     * Table order decides ties: the first entry with any '|'-separated key contained in the header
     * wins. A Chrome agent that also mentions Safari is reported as Chrome, and "???" means no
     * entry matched.
     */
    static String matchPattern(NamePattern[] pats, String header) {
        for (NamePattern pat : pats) {
            for (String key : pat.pattern.split("\\|")) {
                if (header.contains(key)) {
                    return pat.name;
                }
            }
        }
        return "???";
    }

    static final String[] MOBILE_KEYWORDS = new String[]{
        "Mobile",
        "Android",
        "iPhone", // iOS
        "iPad",
        "iPod",
        "mini", // kindle
        "Fennec" // Firefox
    };

    static final NamePattern[] BROWSERS = new NamePattern[]{
        // IE 11: Trident
        new NamePattern("Edge", "Edge"),
        new NamePattern("MSIE", "MSIE|Trident"),
        new NamePattern("Chrome", "Chrome"), // MacOS Safari: AppleWebKit, WinFF: Gecko
        new NamePattern("Firefox", "Firefox"),
        new NamePattern("Opera", "Opera|OPR"),
        new NamePattern("Safari", "Safari"),
    };

    /**
     * Matched top to bottom by matchPattern, so earlier entries win. Android is listed before
     * Linux, so an agent naming both counts as Android.
     */
    static final NamePattern[] PLATFORMS = new NamePattern[]{
        new NamePattern("Windows", "Windows|Win"),
        new NamePattern("Mac OS", "Macintosh|MacIntel|MacPPC|Mac_PowerPC"), // old
        new NamePattern("Mac OS X", "Mac OS X"),
        new NamePattern("Android", "Android"),
        new NamePattern("iOS", "iPhone|iPad|iPod"),
        new NamePattern("Linux", "Linux|X11"),
        new NamePattern("UNIX", "UNIX"),
        new NamePattern("Sun OS", "SunOS"),
        new NamePattern("Open BSD", "OpenBSD"),
        new NamePattern("QNX", "QNX"),
        new NamePattern("BeOS", "BeOS"),
        new NamePattern("OS/2", "OS/2"),
        new NamePattern("Search Bot", "nuhk|Googlebot|Yammybot|Openbot|Slurp|MSNBot|Ask Jeeves/Teoma|ia_archiver")
    };
}
