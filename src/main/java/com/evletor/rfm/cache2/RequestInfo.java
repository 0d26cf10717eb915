/*
 * Wraps one incoming HttpCore request together with its response and context, and parses what
 * handlers need once, in the constructor. That covers the remote address and port from context
 * attributes, an absolute URI built from the Host header, the query pairs and, for url-encoded
 * bodies, the form fields. Handlers then read values through getParameter, which prefers form
 * fields over the query, and can record a routing target with setTarget.
 */
package com.evletor.rfm.cache2;

import com.evletor.http.HttpConnection.HttpMethod;
import com.evletor.http.HttpUtil;
import com.evletor.log.RemoteLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class RequestInfo {

	private final String logTag = "RequestInfo@" + Integer.toHexString(hashCode());

	private final HttpRequest request;
	private final HttpResponse response;
	private final HttpContext httpContext;
	private final InetAddress remoteAddress;
	private final int remotePort;

	private final HttpMethod method;
	private final String rawUri;
	private final URI uri;

	private List<NameValuePair> queryParams;
	private List<NameValuePair> formParams;
	private boolean formParsed;
	private HttpEntity entity;
	private long[] timing = new long[2];
	private String target;

	public RequestInfo(HttpRequest request, HttpResponse response, HttpContext httpContext)
			throws URISyntaxException, IOException, HttpException {
		this.request = request;
		this.response = response;
		this.httpContext = httpContext;

		this.remoteAddress = (InetAddress) this.httpContext.getAttribute("address");
		// Both attributes must already be present on the context; the port is read from the key
		// "ip", and the Integer is unboxed here.
		this.remotePort = (Integer) this.httpContext.getAttribute("ip");
		this.method = HttpMethod.parse(this.request.getRequestLine().getMethod());
		this.rawUri = this.request.getRequestLine().getUri();
		this.uri = new URI("http://" + this.request.getFirstHeader("Host").getValue() +
				this.rawUri);
		// The query is decoded into name/value pairs, keeping duplicates in their original order.
		this.queryParams = URLEncodedUtils.parse(this.uri, "UTF-8");
		this.formParsed = HttpUtil.parseRangeRequest(this.request, timing);

		boolean isForm = false;
		String v = null;
		if (this.request instanceof HttpEntityEnclosingRequest) {
			this.entity = ((HttpEntityEnclosingRequest) this.request).getEntity();
			// A substring match, so "application/x-www-form-urlencoded; charset=UTF-8" counts as a
			// form; a body without a content type does not.
			isForm = this.entity.getContentType() != null &&
					this.entity.getContentType().getValue().contains("application/x-www-form-urlencoded");
			if (isForm) {
				this.formParams = new ArrayList<>();
				// only pairs with a non-empty name and value are kept
				for (String s : EntityUtils.toString(this.entity, "UTF-8").split("&")) {
					// Example: "a=1&b=&=x&c" keeps only a=1. Values are URL-decoded but names are
					// not. Reading the body here consumes the entity content, so a non-repeatable
					// entity from getEntity cannot be read again.
					int p = s.indexOf('=');
					if (0 < p) {
						String a = s.substring(p + 1);
						if (!a.isEmpty()) {
							try {
								this.formParams.add(new BasicNameValuePair(s.substring(0, p), URLDecoder.decode(a, "UTF-8")));
							} catch (UnsupportedEncodingException e) {
								RemoteLogger.debug(logTag, e);
							}
						}
					}
				}
			}
			if (RemoteLogger.isAvailable()) {
				v = "entity: " + isForm + " " + this.entity.getContentLength() + " " +
						this.entity.getContentType() + " " + this.entity.getContentEncoding() + " " +
						this.entity.isChunked() + " " + this.entity.isRepeatable() + " " +
						this.entity.isStreaming();
			}
		}
		// Requests with q "w" or "c" are not logged; the parameter lookup includes the form fields
		// just parsed.
		if (RemoteLogger.isAvailable()) {
			String q = getParameter("q");
			if (!"w".equals(q) && !"c".equals(q)) {
				RemoteLogger.verbose(logTag, this.remoteAddress + ":" + this.remotePort + " " + this.method + " " + this.uri + " ? " + paramsToString());
				if (v != null) {
					RemoteLogger.verbose(logTag, v);
				}
			}
		}
	}

	public HttpRequest getRequest() {
		return request;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public HttpEntity getEntity() {
		return entity;
	}

	/**
	 * Strips the query: "/?q=l" gives "/", and a target without '?' is returned whole.
	 */
	public String getPath() {
		int p = rawUri.indexOf('?');
		return -1 < p ? rawUri.substring(0, p) : rawUri;
	}

	// form parameters take precedence over query parameters
	public String getParameter(String key) {
		String val = findParameter(formParams, key);
		if (val == null) {
			val = findParameter(queryParams, key);
		}
		return val;
	}

	/**
	 * The first pair with the key wins among duplicates; a null list, as for a request without a
	 * form body, yields null.
	 */
	private String findParameter(List<NameValuePair> params, String key) {
		if (params != null) {
			for (NameValuePair p : params) {
				if (key.equals(p.getName())) {
					return p.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Query pairs come first, then form pairs, each prefixed with "&"; the result is "" when there
	 * are none.
	 */
	public String paramsToString() {
		String out = "";
		if (queryParams != null) for (NameValuePair p : queryParams) out += "&" + p;
		if (formParams != null) for (NameValuePair p : formParams) out += "&" + p;
		return out;
	}

}
