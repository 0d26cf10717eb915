/*
 * Builds a java.net.URI from its parts, with a query encoded by HttpClient's URLEncodedUtils in
 * the platform default charset. UrlParam adapts a name and value to NameValuePair. The varargs
 * form copies its arguments into a list and delegates to the list form. A syntax error is logged
 * and gives null.
 */
package com.evletor.util;

import com.evletor.log.RemoteLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;

/** create urls */
public final class UrlUtil {
  
  /**
   * Resolved once when the class loads.
   */
  public static final String DEFAULT_CHARSET = Charset.defaultCharset().name();

  public static class UrlParam implements NameValuePair {
    private String name;
    private String value;
    
    public UrlParam(String name, String value) {
      this.name = name;
      // The value is stored as given; the query formatter encodes it.
      this.value = value;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getValue() {
      return value;
    }
    
  }

  public static URI createUri( String scheme, String host, int port, String path, List<UrlParam> parameters) {
    URI result = null;
    try {
      // A null list gives a URI without a query. Otherwise each name and value is form-encoded and
      // the pairs are joined with '&'.
      final String query = parameters != null 
          ? URLEncodedUtils.format(parameters,DEFAULT_CHARSET) : null;
      // The fragment is always null.
      result = URIUtils.createURI(scheme, host, port, path, query, null);
    }
    catch (URISyntaxException e) {
      RemoteLogger.error("JSUrlUtil",e);
    }
    return result;
  }
  
  public static URI createUri( String scheme, String host, int port, String path, UrlParam...parameters) {
    final List<UrlParam> list = new ArrayList<UrlParam>();
    try {
      // parameters must not be null; calling with no arguments passes an empty array.
      for ( int i=0; i<parameters.length; ++i ) {
        list.add( parameters[i] );
      }
      return createUri(scheme,host,port,path,list);
    } finally {
      // The query is already a string inside the returned URI, so clearing the list afterwards
      // does not change it.
      list.clear();
    }
  }
  
}
