/*
 * Entry point HttpCore calls for each request: handle wraps it in a RequestInfo, route picks a
 * handler by path and the "q" parameter, and failures become status codes. route first reads the
 * timestamp cookie and notifies the optional interceptor. It then serves /img/, /css/, /js/,
 * /favicon.ico and /logo.png without any credential check. Every other request except the bare
 * index page needs a matching cookie or a share key, or it gets 403. All handlers are created once
 * in the constructor and reused for every request.
 */
package com.evletor.rfm.cache2;

import android.content.Context;

import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;
import com.evletor.rfm.config.AppConstants;
import com.evletor.rfm.handler.HandleDownload;
import com.evletor.rfm.handler.HandleEvent;
import com.evletor.rfm.handler.HandleFile;
import com.evletor.rfm.handler.HandleFileSend;
import com.evletor.rfm.handler.HandleState;
import com.evletor.rfm.handler.HomeHandler;
import com.evletor.rfm.handler.ImageHandler;
import com.evletor.rfm.handler.ListHandler;
import com.evletor.rfm.handler.PreCheckHandler;
import com.evletor.rfm.handler.PreviewHandler;
import com.evletor.rfm.handler.RegisterHandler;
import com.evletor.rfm.handler.ReplayHandler;
import com.evletor.rfm.handler.UploadHandler;

import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

public class RequestRouter implements HttpRequestHandler {

	private final String logTag = "RequestHandler@" + Integer.toHexString(hashCode());

	private final Context appContext;
	private final LocalHostServer interceptor;
	private final ListHandler listHandler;
	private final HandleFile fileHandler;
	private final PreviewHandler viewHandler;
	private final ImageHandler imageHandler;
	private final RegisterHandler galleryHandler;
	private final HandleEvent editHandler;
	private final ReplayHandler renameHandler;
	private final HomeHandler indexHandler;
	private final HandleFileSend staticHandler;
	private final HandleDownload deleteHandler;
	private final HandleState connectHandler;
	private final UploadHandler upload;
	private final PreCheckHandler propertyHandler;

	/**
	 * The interceptor may be null; route checks it before use.
	 */
	public RequestRouter(Context appContext, LocalHostServer interceptor) {
		this.appContext = appContext;
		this.interceptor = interceptor;
		indexHandler = new HomeHandler();
		imageHandler = new ImageHandler();
		connectHandler = new HandleState();
		listHandler = new ListHandler();
		fileHandler = new HandleFile();
		deleteHandler = new HandleDownload();
		upload = new UploadHandler();
		viewHandler = new PreviewHandler();
		staticHandler = new HandleFileSend();
		propertyHandler = new PreCheckHandler();
		renameHandler = new ReplayHandler();
		editHandler = new HandleEvent();
		galleryHandler = new RegisterHandler();
	}

	@Override
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException {
		RequestInfo info = null;
		try {
			info = new RequestInfo(request, response, context);

			route(appContext, info);

		} catch (HttpException e) {
			RemoteLogger.error(logTag, e);
			throw e;
		} catch (URISyntaxException e) {
			RemoteLogger.debug(logTag, e);
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		} catch (Exception e) {
			RemoteLogger.error(logTag, e);
			response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
		} finally {
			if (RemoteLogger.isAvailable()) {
				// info is null when RequestInfo construction failed, so only the raw request is
				// dumped.
				if (info == null) {
					RemoteLogger.verbose(logTag, HttpUtil.dumpRequest(request));
				} else {
					String q = info.getParameter("q");
					// keep-alive and connect polls are not logged
					if (!"w".equals(q) && !"c".equals(q)) {
						// Full detail is dumped only when shuffleEnabled is set and the path is an
						// image or icon path.
						boolean detail = AppConstants.shuffleEnabled && (info.getPath().startsWith("/img/") || info.getPath().startsWith("/ico/"));
						RemoteLogger.verbose(logTag, HttpUtil.dumpRequest(request, detail));
						RemoteLogger.verbose(logTag, HttpUtil.dumpResponse(response, detail));
					}
				}
			}
		}
	}

	private void route(Context appContext, RequestInfo info) throws Exception {
		Authentication auth = Authentication.getInstance();
		// Runs for every request, static ones included, before the interceptor and before any
		// access check.
		auth.readTimestampCookie(info);

		if (interceptor != null) {
			interceptor.getInfo().onRequest(appContext, info);
		}

		if (info.getPath().startsWith("/img/")) {
			imageHandler.handle(appContext, info);
		} else if (info.getPath().startsWith("/css/")) {
			staticHandler.handle(appContext, info);
		} else if (info.getPath().startsWith("/js/")) {
			staticHandler.handle(appContext, info);
		} else if (info.getPath().equals("/favicon.ico")) {
			staticHandler.handle(appContext, info);
		} else if (info.getPath().equals("/logo.png")) {
			staticHandler.handle(appContext, info);
		} else {
			String q = info.getParameter("q");

			// "GET /" serves the index without credentials, while "GET /?q=l" falls through to the
			// cookie and share-key check.
			if ("/".equals(info.getPath()) && q == null) {
				indexHandler.handle(appContext, info);
			} else if (!auth.matchesCookie(info) && !auth.hasShareKey(info)) {
				info.getResponse().setStatusCode(HttpStatus.SC_FORBIDDEN);
			} else if ("/".equals(info.getPath())) {
				// q is never null here, because "/" with no q already took the index branch, so
				// the string switch cannot hit null.
				switch (q) {
					case "c":
						connectHandler.handle(appContext, info);
						break;
					case "w":
						// "w" gets a bare 200 and no handler runs.
						info.getResponse().setStatusCode(HttpStatus.SC_OK);
						break;
					case "l":
						listHandler.handle(appContext, info);
						break;
					case "f":
						fileHandler.handle(appContext, info);
						break;
					case "d":
						deleteHandler.handle(appContext, info);
						break;
					case "u":
						upload.handle(appContext, info);
						break;
					case "v":
						// "v" and "i" go to the same handler, differing only in the boolean flag.
						viewHandler.handle(appContext, info, false);
						break;
					case "i":
						viewHandler.handle(appContext, info, true);
						break;
					case "p":
						propertyHandler.handle(appContext, info);
						break;
					case "r":
						renameHandler.handle(appContext, info);
						break;
					case "e":
						editHandler.handle(appContext, info);
						break;
					case "g":
						galleryHandler.handle(appContext, info);
						break;
					default:
						// Any other q on "/" gets 404.
						info.getResponse().setStatusCode(HttpStatus.SC_NOT_FOUND);
						break;
				}
			} else if (info.getPath().startsWith("/ico/")) {
				// Unlike /img/, icons under /ico/ are only served after the access check.
				imageHandler.handleIcon(appContext, info);
			} else {
				// Any other path that passed the access check goes to the static file handler.
				staticHandler.handle(appContext, info);
			}
		}
	}

}
