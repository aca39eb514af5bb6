/*
 * Sends GET and POST requests through one Apache HttpClient and returns the response body as an
 * InputStream. The constructor reads scheme, host and port from Android string resources. It
 * builds either a pooled client with 40-second timeouts or a default one, and adds interceptors
 * that request gzip and unwrap gzip replies. Each call checks connectivity through NetworkUtil,
 * resolves relative paths against the configured server, accepts only status 200 and turns every
 * failure into a ServiceException. The last GET and POST stay in fields so that a non-pooled
 * instance can abort the previous request first.
 */
package org.belrenex.android.service.http;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.belrenex.android.rss.R;
import org.belrenex.android.service.ServiceException;
import org.belrenex.android.util.Logger;

/**
 * Responsible for performing HTTP GET/POST calls to specified URLs.
 *
 */
public class HttpRequester {
	
	/**
	 * When false, each new GET or POST aborts the request stored before it.
	 */
	private boolean threadSafe;
	private AbstractHttpClient httpClient;
	
	/**
	 * Overwritten by every fetchFromHost and post call, and read only for that abort.
	 */
	private HttpUriRequest currentGet;
	private HttpPost currentPost;
	
	private String scheme;
	private String host;
	private int port;
	
	private static BasicHeader acceptJsonHeader = new BasicHeader("Accept","application/json");

	
	public HttpRequester(Context context) {
		this(true, context);
	}

	public HttpRequester(boolean aThreadSafe, Context context) {
		this.threadSafe = aThreadSafe;
		
		loadServerConfig(context);
		
		if (aThreadSafe) {
			final HttpParams params = new BasicHttpParams();

			// 40 * 1000 = 40000 ms for connecting, for each socket read and for waiting on a
			// pooled connection; the other branch keeps the library defaults.
			HttpConnectionParams.setConnectionTimeout(params, 40 * 1000);
			HttpConnectionParams.setSoTimeout(params, 40 * 1000);
			ConnManagerParams.setTimeout(params, 40 * 1000);

			final SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

			final ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
			httpClient = new DefaultHttpClient(cm, params);
		}
		else {			
			httpClient = new DefaultHttpClient();
		}
		
		httpClient.addRequestInterceptor(new HttpRequestInterceptor() {
		    public void process(
		            final HttpRequest request,
		            final HttpContext context) throws HttpException, IOException {
		        // Keeps any Accept-Encoding the request already has, and otherwise asks for gzip.
		        if (!request.containsHeader("Accept-Encoding")) {
		            request.addHeader("Accept-Encoding", "gzip");
		        }
		    }
		});
		
		httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
		    public void process(
		            final HttpResponse response, 
		            final HttpContext context) throws HttpException, IOException {
		        HttpEntity entity = response.getEntity();
		        Header ceheader = entity.getContentEncoding();
		        if (ceheader != null) {
		            HeaderElement[] codecs = ceheader.getElements();
		            // On the first Content-Encoding element named gzip in any case, such as
		            // "GZIP", the entity is wrapped once and the loop stops; other encodings pass
		            // through unchanged.
		            for (int i = 0; i < codecs.length; i++) {
		                if (codecs[i].getName().equalsIgnoreCase("gzip")) {
		                    response.setEntity(
		                            new GzipEntity(response.getEntity()));
		                    return;
		                }
		            }
		        }
		    }       
		});
	}
	
	private void loadServerConfig(Context context) {
		this.scheme = context.getResources().getString(R.string.http_scheme);
		this.host = context.getResources().getString(R.string.http_host);
		// A non-numeric port string throws NumberFormatException out of the constructor.
		this.port = Integer.valueOf(context.getResources().getString(R.string.http_port));
	}

	/**
	 * Equals fetchJson with jsonResult true, so the JSON Accept header is always sent to the
	 * configured host.
	 */
	public InputStream fetch(final String url, Context context) throws ServiceException {
		return fetchFromHost(url, context, host, true);
	}
	
	public InputStream fetchJson(final String url, Context context, final boolean jsonResult) throws ServiceException { 
		return fetchFromHost(url, context, host, jsonResult);
	}

	/**
	 * Returns the open body of a 200 reply, which the caller must close; hostName is used only for
	 * relative paths.
	 */
	public InputStream fetchFromHost(final String url, Context context, final String hostName, final boolean jsonResult) throws ServiceException {
		
		if(!NetworkUtil.isNetworkAvailable(context)){
			throw new ServiceException(R.string.service_na);
		} else {
			// A client that is not thread safe aborts the request still in progress.
			if (currentGet != null && !threadSafe) currentGet.abort();
		}

		InputStream is = null;

		try {
			if (url.startsWith("http")) {
				Logger.debug("GET " + url);
				currentGet = new HttpGet(url);
			}
			else {
				URI uri = new URI(scheme, null, hostName, port, url, null, null);

				Logger.debug("GET " + uri.toString());
				currentGet = new HttpGet(uri);
			}
			if (jsonResult)
				currentGet.addHeader(acceptJsonHeader);
			
			HttpResponse response = httpClient.execute(currentGet);
			// Any status but 200, even 201 or 204, counts as failure; the HttpException thrown
			// here is caught below like every other error.
			if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
				response.getEntity().consumeContent(); // gives the connection back
				throw new HttpException("Server returned error: " + (response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : "unknown"));
			}
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

			return is;
		}
		catch (Exception e) {
			// Details are logged only with debug on; every cause ends in the same service_na
			// ServiceException.
			if (Logger.isDebugEnabled())
				Logger.infoWithError("Problem loading resource at url " + url, e);
			
			closeQuietly(is);
			throw new ServiceException(R.string.service_na);
		}
	}

	/**
	 * Posts aJsonObjectAsString as a JSON body; relative paths always go to the configured host,
	 * never to one the caller chooses.
	 */
	public InputStream post(final String url, final String aJsonObjectAsString, Context context) throws ServiceException {

		if(NetworkUtil.isNetworkAvailable(context) == false){
			throw new ServiceException(R.string.service_na);
		} else {
			// A client that is not thread safe aborts the request still in progress.
			if (currentPost != null && !threadSafe) {
				Logger.info("Aborting post request: " + currentPost + ", " + threadSafe);
				currentPost.abort();
			}
		}

		try {			
			if (url.startsWith("http")) {
				Logger.debug("POST " + url + "\n" + aJsonObjectAsString);
				currentPost = new HttpPost(url);
			}
			else {
				URI uri = new URI(scheme, null, host, port, url, null, null);

				Logger.debug("POST " + uri.toString() + "\n" + aJsonObjectAsString);
				currentPost = new HttpPost(uri.toString());
			}

			currentPost.setEntity(new StringEntity(aJsonObjectAsString));

			// setHeader replaces earlier values, so each POST carries one Accept header and one
			// Content-type header.
			currentPost.setHeader("Accept", "application/json");
			currentPost.setHeader("Content-type", "application/json");

			HttpResponse response = httpClient.execute(currentPost);
			if (response.getStatusLine() == null || response.getStatusLine().getStatusCode() != 200) {
				response.getEntity().consumeContent(); // gives the connection back
				throw new HttpException("Server returned error: " + (response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : "unknown"));
			}
			return response.getEntity().getContent();
		}
		catch (Exception e) {
			// Logged without the debug check that fetchFromHost uses.
			Logger.infoWithError("Problem posting resource at url " + url, e);
			throw new ServiceException(R.string.service_na);
		}
	}

	private static final class GzipEntity extends HttpEntityWrapper {
	    
		public GzipEntity(final HttpEntity entity) {
	        super(entity);
	    }

	    @Override
	    public InputStream getContent() throws IOException, IllegalStateException {
	        // Each getContent call wraps a fresh GZIPInputStream around the underlying body.
	        InputStream wrappedin = wrappedEntity.getContent();
	        return new GZIPInputStream(wrappedin);
	    }

	    @Override
	    public long getContentLength() {
	        // -1 marks the length as unknown, since the decompressed size differs from the
	        // compressed Content-Length.
	        return -1;
	    }
	}

    /**
     * Swallows any Throwable from close and logs its stack only when warn logging is on; a null
     * argument is ignored.
     */
    private static final void closeQuietly(final Closeable c) {
        try {
            if (c != null) c.close();
        }
        catch (Throwable t) {
            if (Logger.isWarnEnabled()) Logger.errorWithStack("Problem trying to close some object.", t);
        }
    }
}
