/*
 * Exposes an HTTP, cookie, authentication, option and callback API as public methods, which
 * invokeRPC can also call by name from a JSON message. Requests go through one lazily built Apache
 * HttpClient that keeps cookies, credentials and redirect tracking across calls. Synchronous calls
 * record their outcome (last error, final URI, response headers) in the shared state object, and
 * getters such as getLastError and getLastResponseParameters read it back. When the options carry
 * a callback name, the request runs on a new thread with its own RequestState stored in
 * pendingRequests under that name, and restoreRequestParams later copies that outcome into the
 * shared state. Preference, result and captcha calls are forwarded to the listener only when it
 * implements the matching interface.
 */
package com.melsazo.android.apps.anybalance;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.melsazo.android.service.util.Base64Codec;
import com.melsazo.android.service.util.DebugConfig;

public class AnyBalanceAPI {
	/**
	 * Receiver of traces and forwarded calls; null after reset, removeListener or clear, in which
	 * case traces are dropped and forwarded calls fail or use defaults.
	 */
	ApiListener listener;
	/**
	 * Volatile so the double-checked locking in getHttpClient publishes a fully built client to
	 * other threads; null means the next request builds a new one.
	 */
	volatile DefaultHttpClient httpClient;
	/**
	 * Shared state used by synchronous requests and by every getter; asynchronous requests write
	 * to their own RequestState instead.
	 */
	RequestState state = new RequestState();
	/**
	 * Set only when getNewHttpClient builds the configured client; requests read its
	 * lastRedirectUri to learn the final URI after redirects.
	 */
	RedirectTracker redirectTracker;
	/**
	 * Maps callback or event names to the RequestState of that request.
	 */
	private final ConcurrentMap pendingRequests = new ConcurrentHashMap();
	
	/**
	 * reset runs first because it clears the listener; calling setListener afterwards makes the
	 * given listener stick.
	 */
	public AnyBalanceAPI(ApiListener listener) {
		reset();
		setListener(listener);
	}

	/**
	 * Dropping the client means the next request builds a new one with an empty cookie store and
	 * no credentials, and with the current cookiePolicy option. Options are replaced by an empty
	 * object, but lastResponse and lastUri are kept.
	 */
	public void reset(){
		removeListener();
		httpClient = null;
		state.lastError = null;
		state.options = new JSONObject();
	}

	public void setListener(ApiListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Raises the java.util.logging levels of the wire and header loggers and points
	 * commons-logging at SimpleLog at debug level. It is called once for each new client when
	 * verbose logging is on.
	 */
	private static void enableSocketLogs(){
		Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
		Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);

		System.setProperty("org.apache.commons.logging.Log","org.apache.commons.logging.impl.SimpleLog");
		System.setProperty("org.apache.commons.logging.simplelog.showdatetime","true");
		System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire","debug");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http","debug");
		System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers","debug");
	}
	
	/**
	 * Maps the cookiePolicy option to an HttpClient policy constant, for example "netscape" to
	 * CookiePolicy.NETSCAPE. An unknown or missing value leaves the library default in place and
	 * only an unknown one is traced. It is read only when a client is built, so a later setOptions
	 * change takes effect after reset.
	 */
	private void setCookiePolicy(HttpParams params) {
		String cookiePolicyType = state.options.optString("cookiePolicy", null);
		String policy = null;
		if(cookiePolicyType != null){
			if(cookiePolicyType.equals("rfc2109")) policy = CookiePolicy.RFC_2109;
			else if(cookiePolicyType.equals("rfc2965")) policy = CookiePolicy.RFC_2965;
			else if(cookiePolicyType.equals("compatibility")) policy = CookiePolicy.BROWSER_COMPATIBILITY;
			else if(cookiePolicyType.equals("netscape")) policy = CookiePolicy.NETSCAPE;
			if(policy != null)
				trace("Setting cookie policy to " + policy, TAG);
			else
				trace("Unknown cookie policy: " + cookiePolicyType, TAG);
		}
		if(policy != null)
			params.setParameter(ClientPNames.COOKIE_POLICY, policy);
	}
	
	private DefaultHttpClient getNewHttpClient() {
		DefaultHttpClient result;
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null creates an empty key store, which is handed to the socket factory
			// for HTTPS.
			trustStore.load(null, null);

			SSLSocketFactory sf = new KeyStoreSocketFactory(this, trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			setCookiePolicy(params);
			HttpClientParams.setRedirecting(params, true);

			// Sends all cookies in a single Cookie header, follows up to 20 redirects, and permits
			// a redirect chain that revisits a URI.
			params.setBooleanParameter("http.protocol.single-cookie-header", true);
			params.setIntParameter("http.protocol.max-redirects", 20);
			params.setBooleanParameter("http.protocol.allow-circular-redirects", true);
			

			// Set timeout to 3 minute
			HttpConnectionParams.setConnectionTimeout(params, 3*60*1000);
			// Set socket timeout to 5 minute
			HttpConnectionParams.setSoTimeout(params, 5*60*1000);
			// Set timeout to get a connection from the pool to 3 minute
			ConnManagerParams.setTimeout(params, 3*60*1000);

			// Registering schemes for both HTTP and HTTPS
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// A thread-safe connection manager is needed because callback requests run on their
			// own threads and share this client.
			ClientConnectionManager connMgr = new ThreadSafeClientConnManager(params, registry);
			
			if(AnyBalanceApplication.verboseLogging)
				enableSocketLogs();
			
			result = new DefaultHttpClient(connMgr, params);
			// A new tracker is created together with each configured client, so redirect state
			// never spans two clients.
			redirectTracker = new RedirectTracker();
			result.setRedirectHandler(redirectTracker);
		} catch (Exception e) {
			// Any setup failure falls back to a default client without the custom parameters,
			// schemes, timeouts or redirect handler.
			Log.e(TAG, Log.getStackTraceString(e));
			result = new DefaultHttpClient();
		}
		return result;
	}

	/**
	 * Double-checked locking: the unsynchronized test avoids locking on every call, and the second
	 * test inside the lock stops two threads from both building a client.
	 */
	private DefaultHttpClient getHttpClient() {
		if (httpClient == null) {
			synchronized (this) {
				if (httpClient == null)
					httpClient = getNewHttpClient();
			}
		}
		return httpClient;
	}

	public void trace(String message, String tag) {
		if(listener != null)
			listener.onTrace(message, TextUtils.isEmpty(tag) ? "" : tag);
	}

	public String getLastError() {
		return state.lastError;
	}

	public int getLevel() {
		return 8;
	}

	/**
	 * Returns true even when the client has no credentials provider; any exception is stored in
	 * lastError and gives false.
	 */
	public boolean clearAuthentication() {
		boolean result= false;
		try {
			DefaultHttpClient httpClient = getHttpClient();
			CredentialsProvider credentialsProvider = httpClient.getCredentialsProvider();
			if(credentialsProvider != null)
				credentialsProvider.clear();
			result = true;
		} catch (Exception e) {
			state.lastError= e.getMessage();
			trace(e.getMessage(), TAG + "::clearAuthentication");
		}
		return result;
	}

	/**
	 * The scope is either empty, meaning any host, port, realm and scheme, or a JSON object whose
	 * host, port, realm and scheme keys narrow it. For example {"port":8080} matches only port
	 * 8080 but any host, realm or scheme. Invalid JSON or a wrongly typed port is caught and
	 * returns false.
	 */
	public boolean setAuthentication(String user, String password, String scope) {
		boolean result = false;
		try {
			DefaultHttpClient httpClient = getHttpClient();
			CredentialsProvider credentialsProvider = httpClient.getCredentialsProvider();

			// If the client has no provider, a new one is created and installed by the
			// setCredentialsProvider call below.
			if(credentialsProvider == null)
				credentialsProvider = new BasicCredentialsProvider();

			AuthScope authScope;
			if(TextUtils.isEmpty(scope)){
				authScope = AuthScope.ANY;
			}else{
				JSONObject json = new JSONObject(scope);
				authScope = new AuthScope(
						json.has("host") ? json.getString("host") : AuthScope.ANY_HOST, 
						json.has("port") ? json.getInt("port") : AuthScope.ANY_PORT, 
						json.has("realm") ? json.getString("realm") : AuthScope.ANY_REALM, 
						json.has("scheme") ? json.getString("scheme") : AuthScope.ANY_SCHEME);				
			}
			
			credentialsProvider.setCredentials(authScope, new UsernamePasswordCredentials(user, password));
			httpClient.setCredentialsProvider(credentialsProvider);
			result = true;
		} catch (Exception e) {
			state.lastError= e.getMessage();
			trace(e.getMessage(), TAG +"::setAuthentication");
		}
		return result;
	}

	/**
	 * Headers come either as a JSON array of [name, value] pairs or as a JSON object mapping name
	 * to value. A null Accept-Encoding value suppresses that header entirely, and any other
	 * Accept-Encoding value replaces the default. Malformed JSON is rethrown unchecked, so the
	 * request is abandoned.
	 */
	private void setHeaders(HttpRequestBase httpRequest, String headers) {
		boolean addedEncoding = false;
		try {
			if (!TextUtils.isEmpty(headers)) {
				if(headers.startsWith("[")){
					JSONArray jsonHeaders = new JSONArray(headers);					
					for (int i = 0, i_max = jsonHeaders.length(); i < i_max; ++i) {
						// Array entries that are not themselves arrays are skipped without error.
						JSONArray header = jsonHeaders.optJSONArray(i);
						if (header == null)
							continue;
						String headerName = header.getString(0);
						String headerValue = header.isNull(1) ? null : header.getString(1);
						if(headerName.equals("Accept-Encoding"))
							if(headerValue == null){
								//Special code - do not add an Accept-Encoding header ever in this request
								addedEncoding = true;
							}else{
								addedEncoding = true;
								httpRequest.addHeader(headerName, headerValue);
							}
						else
							httpRequest.addHeader(headerName, headerValue);
					}
				}else{
					JSONObject jsonHeaders = new JSONObject(headers);				
					Iterator<String> i = jsonHeaders.keys();
					while (i.hasNext()) {
						String headerName = i.next();
						if(headerName.equals("Accept-Encoding"))
							if(jsonHeaders.isNull(headerName)){
								//Special code - do not add an Accept-Encoding header ever in this request
								addedEncoding = true;
								continue;
							}else
								addedEncoding = true;
						httpRequest.addHeader(headerName, jsonHeaders.getString(headerName));
					}
				}
			}
		} catch (JSONException e) {
			throw new RuntimeException(e);
		} finally{
			// Runs in finally, so the default gzip,deflate is added even when parsing failed part
			// way, unless an Accept-Encoding entry was already seen.
			if(!addedEncoding){
				httpRequest.addHeader("Accept-Encoding", "gzip,deflate");
			}
		}
	}
	
	/**
	 * Cleared before each request so a failed request leaves no stale response, and a redirect
	 * from an earlier request is not reported as this one's final URI.
	 */
	private void clearLastResponseParameters(RequestState state) {
		if(redirectTracker != null)
			redirectTracker.lastRedirectUri.set(null);
		state.lastResponse = null;
		state.lastUri = null;
	}

	/**
	 * With a non-empty callback option the request runs on a new thread and "" is returned at
	 * once. Otherwise the body is returned directly, and null is returned when the options cannot
	 * be parsed or the request fails, with lastError set.
	 */
	public String requestGet(String url, String headers, String options) {
		String result = null;

		try {
			JSONObject jsonOptions = TextUtils.isEmpty(options) ? null : new JSONObject(options);
			String callback = jsonOptions == null ? null : jsonOptions.optString("callback");
			if(jsonOptions != null && !TextUtils.isEmpty(callback)){
				//Spawning the thread
				RequestState requestState = new RequestState(state);
				// Registering before the thread starts means restoreRequestParams can find the
				// entry as soon as this call returns, even if the request has not finished.
				pendingRequests.put(callback, requestState);
				new Thread(new GetRequestTask(this, url, headers, jsonOptions, requestState, callback)).start();
				result = "";
			}else{
				result = requestGetInner(url, headers, jsonOptions, state);
			}
		} catch (Exception e) {
			handleRequestException(e, url, "AnyBalanceAPI::requestGet", state);
		}
		return result;
	}
	
	/**
	 * Unlike requestPostInner this throws on failure; the caller handles the exception. The body
	 * is read before the final URI and response are recorded, so a read failure leaves
	 * lastResponse null.
	 */
	final String requestGetInner(String url, String headers, JSONObject options, RequestState requestState) throws IOException {
		HttpGet httpGet = new HttpGet(url);
		HttpClient httpClient = getHttpClient();
		clearLastResponseParameters(requestState);
		setHeaders(httpGet, headers);
		HttpResponse response = httpClient.execute(httpGet);
		String res = getResponseContent(response, options, requestState);
		//Trying to get the last URI from redirection. If not available, the current URI is returned
		URI actualUri = (URI) redirectTracker.lastRedirectUri.get();
		requestState.lastUri = (actualUri==null) ? httpGet.getURI() : actualUri;
		saveResponseParams(response, requestState);
		return res;
	}

	/**
	 * The entity is dropped once the body has been read, so the stored response keeps only the
	 * status line and headers.
	 */
	private void saveResponseParams(HttpResponse response, RequestState state) {
		response.setEntity(null);
		state.lastResponse = response;
	}

	/**
	 * Produces JSON of the form {"url":..., "status":..., "headers":[[name, value], ...]} from the
	 * shared state. Headers stay as ordered pairs so repeated names such as Set-Cookie are all
	 * kept. Without a stored response it sets lastError and returns null.
	 */
	public String getLastResponseParameters() {
		String result = null;
		try {
			if (state.lastResponse == null) {
				state.lastError = "Previous request has not been made or it has failed";
			} else {
				JSONObject json = new JSONObject();
				json.put("url", state.lastUri.toString());
				json.put("status", state.lastResponse.getStatusLine());
				JSONArray headers = new JSONArray();
				for(Header header: state.lastResponse.getAllHeaders()){
					JSONArray jsonHeader = new JSONArray();
					jsonHeader.put(header.getName());
					jsonHeader.put(header.getValue());
					headers.put(jsonHeader);
				}
				json.put("headers", headers);
				result = json.toString();
			}
		} catch (Exception e) {
			state.lastError = e.getMessage();
		}

		return result;
	}
	
	/**
	 * The class name and message of the cause are used for the trace when one exists, while
	 * lastError prefers the message of the outer exception and falls back to the class name of the
	 * cause.
	 */
	final void handleRequestException(Exception ex, String url, String tag, RequestState requestState) {
		Throwable e = ex.getCause() == null ? ex : ex.getCause();
		
		String errorToDisplay = AnyBalanceApplication.getInstance().getString(R.string.problem_reading_url) + " " + url + ", " + e.getClass().getSimpleName() + ": " + e.getMessage();
		requestState.lastError = AnyBalanceApplication.getInstance().getString(R.string.problem_reading_url) + ": " + (ex.getMessage() != null ? ex.getMessage() : e.getClass().getSimpleName());
		trace(errorToDisplay, tag);
		
		if(DebugConfig.debug) Log.e(TAG, Log.getStackTraceString(ex));
	}
	
	/**
	 * Each cookie becomes a JSON object. putOpt omits null fields, so, for example, a session
	 * cookie has no "expires" key. Any failure sets lastError and returns null rather than a
	 * partial list.
	 */
	public String getCookies() {
		JSONArray result = new JSONArray();
		DefaultHttpClient httpClient = getHttpClient();
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
			try {
				for (Cookie cookie : cookies) {
					JSONObject jsonCookie = new JSONObject();
					jsonCookie.put("name", cookie.getName());
					jsonCookie.put("value", cookie.getValue());
					jsonCookie.putOpt("domain", cookie.getDomain());
					jsonCookie.putOpt("path", cookie.getPath());
					jsonCookie.putOpt("expires", cookie.getExpiryDate() == null ? null : cookie.getExpiryDate().toGMTString());
					jsonCookie.put("persistent", cookie.isPersistent());
					jsonCookie.put("secure", cookie.isSecure());
					jsonCookie.putOpt("port", cookie.getPorts() == null ? null : new JSONArray(cookie.getPorts()));
					jsonCookie.putOpt("comment", cookie.getComment());
					jsonCookie.putOpt("commenturl", cookie.getCommentURL());
					jsonCookie.put("version", cookie.getVersion());
					result.put(jsonCookie);
				} 
			}catch(Exception e){
				state.lastError = e.getMessage();
				trace("problem retrieving cookies (" + e.getClass().getSimpleName() + ": " + e.getMessage(), TAG + "::getCookies");
				return null;
			}
			return result.toString();
		}


	/**
	 * Returns true on success; any parsing or store failure sets lastError and returns false.
	 */
	public boolean setCookie(String domain, String cookieName,
			String cookieValue, String json) {
		boolean result = true;
		try {
			DefaultHttpClient httpClient = getHttpClient();

			BasicClientCookie cookie = new BasicClientCookie(cookieName, cookieValue);
			cookie.setDomain(domain);
			// An empty value gives an expiry one second after the epoch, which is in the past, so
			// the cookie is stored as already expired.
			if(TextUtils.isEmpty(cookieValue))
				cookie.setExpiryDate(new Date(1000));
			// The version, path and secure defaults apply only when a JSON string is given;
			// without one the cookie has no path set.
			if(!TextUtils.isEmpty(json)){
				JSONObject jsonCookie = new JSONObject(json);
				cookie.setVersion(jsonCookie.optInt("version", 1));
				cookie.setPath(jsonCookie.optString("path", "/"));
				cookie.setSecure(jsonCookie.optBoolean("secure", false));
				// The expires text is parsed by the Date(String) constructor, and a format it
				// rejects throws and makes the call return false.
				if(jsonCookie.has("expires"))
					cookie.setExpiryDate(new Date(jsonCookie.getString("expires")));
			}
			
			CookieStore cookieStore = httpClient.getCookieStore();
			cookieStore.addCookie(cookie);
		} catch (Exception e) {
			state.lastError= e.getMessage();
			trace("problem setting cookie " + cookieName + ":" + cookieValue + " " + json + " (" + e.getClass().getSimpleName() + ": " + e.getMessage(), TAG +"::setCookie");
			result = false;
		} 
		return result;
	}
	
	private static final String TAG = "AnyBalanceAPI";

	
	/**
	 * Candidates are tried in order: forceCharset option, response Content-Type, defaultCharset
	 * option, then windows-1251. Option values are wrapped as "text/html; charset=X" so one parser
	 * handles all of them. For example, a header "text/html" without a charset fails at index 1
	 * and, with no defaultCharset, windows-1251 is used. An image type yields base64 output
	 * instead of text. Because forceCharset is tried first and wrapped as text/html, setting it
	 * also decodes images as text.
	 */
	private String inputStreamWithContentTypeToString(InputStream inputStream, String ctype, RequestState state) {
		String charset = null;
		//Only images are not read as text
		boolean isText = true;
		String[] contentTypes = new String[] {state.options.optString("forceCharset", null), ctype, state.options.optString("defaultCharset", null), "windows-1251"};
		for(int i = 0; i < contentTypes.length; ++i){
			String contentType = contentTypes[i];
			if(contentType != null){
				if(i != 1)
					contentType = "text/html; charset=" + contentType;
				try{
					ContentTypeParser ctypeParser = new ContentTypeParser(contentType);
					if(ctypeParser.getType().equals("image")){
						charset = "base64";
						isText = false;
						break;
					}
					// A content type without charset counts as a failure so the loop falls through
					// to the next candidate.
					if(ctypeParser.isCharsetMissing())
						throw new Exception();
					charset = ctypeParser.getCharset();
					break;
				}catch(Exception e){
					// Traces the fallback only when a later candidate exists; if every candidate
					// fails, charset stays null.
					for(int j = i + 1; j < contentTypes.length; ++j)
						if(contentTypes[j] != null){
							trace("Couldn't retrieve charset from content-type '" + contentTypes[i] + "', falling back to '" + contentTypes[j] + "'. You can use AnyBalance.setOptions() to set charset explicitly.", TAG);
							break;
						}
				}
			}
		}
		
		return ContentDecoder.readToString(inputStream, charset, isText);
	}

	
	/**
	 * Follows the same sync or async split as requestGet. Because requestPostInner catches its own
	 * errors, this catch handles only failures in parsing the options or starting the thread.
	 */
	public String requestPost(String url, String postData, boolean contentType,String headers, String options) {
		String result = null;
		try {
			JSONObject jsonOptions = TextUtils.isEmpty(options) ? null : new JSONObject(options);
			String callback = jsonOptions == null ? null : jsonOptions.optString("callback");
			if(jsonOptions != null && !TextUtils.isEmpty(callback)){
				//Spawning the thread
				RequestState requestState = new RequestState(state);
				pendingRequests.put(callback, requestState);
				new Thread(new PostRequestTask(this, url, postData, contentType, headers, jsonOptions, requestState, callback)).start();
				result = "";
			}else{
				result = requestPostInner(url, postData, contentType, headers, jsonOptions, state);
			}
		} catch (Exception e) {
			handleRequestException(e, url, "AnyBalanceAPI::requestPost", state);
		}
		return result;
	}

	/**
	 * Catches every failure itself, records it in the given request state and returns null.
	 */
	final String requestPostInner(String url, String postData, boolean contentType, String headers, JSONObject options, RequestState requestState) {
		String result = null;
		try {
			HttpClient httpClient = getHttpClient();

			HttpPost httpPost = new HttpPost(url);
			clearLastResponseParameters(requestState);
			setHeaders(httpPost, headers);
			
			// The body charset is forceCharset, else defaultCharset, else windows-1251, which
			// matches the order in which responses are decoded.
			String charset = requestState.options.optString("forceCharset", requestState.options.optString("defaultCharset", "windows-1251"));
			if (!TextUtils.isEmpty(postData)) {
				// When the flag is true the data is sent URL-encoded as a form, built from either
				// [[name, value], ...] or {name: value}; otherwise the string is sent as is. Empty
				// post data sends no body.
				if (contentType) {
					List<NameValuePair> pairs = new ArrayList<NameValuePair>();
					if(postData.startsWith("[")){
						JSONArray json = new JSONArray(postData);
						for (int i = 0, i_max = json.length(); i < i_max; ++i) {
							JSONArray pair = json.optJSONArray(i);
							if (pair == null)
								continue;
							String name = pair.getString(0);
							String value = pair.getString(1);
							pairs.add(new BasicNameValuePair(name, value));
						}
					}else{
						JSONObject json = new JSONObject(postData);
						Iterator<String> i = json.keys();
						while (i.hasNext()) {
							String name = i.next();
							pairs.add(new BasicNameValuePair(name, json.getString(name)));
						}
					}
					httpPost.setEntity(new UrlEncodedFormEntity(pairs, charset));
				} else {
					StringEntity se = new StringEntity(postData, charset);
					httpPost.setEntity(se);
				}
			}
			
			if(AnyBalanceApplication.verboseLogging){
				Header[] headers2 = httpPost.getAllHeaders();
				Log.v("AnyBalance", "About to request: " + httpPost.getRequestLine().toString());
				for(int i=0; i<headers2.length; i++)
					Log.v("AnyBalance", headers2[i].getName() + ": " +headers2[i].getValue());
			}
			
			HttpResponse response = httpClient.execute(httpPost);

			//Trying to get the last URI from redirection. If not available, the current URI is returned
			URI actualUri = (URI) redirectTracker.lastRedirectUri.get();
			requestState.lastUri = (actualUri==null) ? httpPost.getURI() : actualUri;
			result = getResponseContent(response, options, requestState);
			saveResponseParams(response, requestState);
		} catch (Exception e) {
			handleRequestException(e, url, "AnyBalanceAPI::requestPost", requestState);
		}
		return result;
	}

	/**
	 * Handles gzip and raw deflate; Inflater(true) expects deflate data without the zlib header.
	 * Other encodings are read unchanged. A missing entity gives "". The stream is closed in
	 * finally even when decoding fails.
	 */
	private String getResponseContent(HttpResponse response, JSONObject options, RequestState requestState) throws IOException {
		if(response.getEntity() == null)
			return "";
		InputStream is = response.getEntity().getContent();
		
		Header encodingHeader = response.getFirstHeader("Content-Encoding");
		try{
			if(encodingHeader != null && encodingHeader.getValue().equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}else if(encodingHeader != null && encodingHeader.getValue().equalsIgnoreCase("deflate")) {
				is = new InflaterInputStream(is, new Inflater(true));
			}
			
			Header ctypeHeader = response.getEntity().getContentType();
			String ctype = ctypeHeader == null ? "" : ctypeHeader.getValue();
			return inputStreamWithContentTypeToString(is, ctype, requestState);
		}finally{
			is.close();
		}
	}

	/**
	 * Without a listener this returns true; an exception from the listener is recorded and gives
	 * false.
	 */
	public boolean onInitialLoad(long objectReference) {
		boolean result = true;
		try {
			if(listener != null)
				result = listener.onInitialLoad(objectReference);
		} catch (Exception e) {
			state.lastError= e.getMessage();
			trace(e.getMessage(), TAG + "::onInitialLoad");
			result = false;
		}
		return result;
	}

	/**
	 * The data is parsed first, so malformed JSON returns false even when there is no result
	 * listener. Without one, the data is only traced.
	 */
	public boolean setResult(long objectReference, String jsonData) {
		try {
			JSONObject jo = new JSONObject(jsonData);
			if(listener == null || !(listener instanceof ResultListener)){
				trace(jsonData, TAG + "::setResult");
			}else
				((ResultListener)listener).onResult(objectReference, jo);
			
			return true;
		} catch (Exception e) {
			state.lastError= e.getMessage();
			trace(e.getMessage(), TAG +"::setResult");
			return false;
		} 
	}

	/**
	 * An empty image string passes null image data to the listener. A missing ResultListener sets
	 * lastError and returns null, as does a Base64 decoding failure.
	 */
	public String retrieveCode(String description, String imageEncoded, String options) {
		String result = null;
		try {
			//Options are only validated, none are supported yet
			JSONObject jsonOptions = TextUtils.isEmpty(options) ? null : new JSONObject(options);
			
			if(listener == null || !(listener instanceof ResultListener)){
				state.lastError= "There is no code retriever implementation";
			}else{ 
				byte[] imageData = null;
				if(TextUtils.isEmpty(imageEncoded)){
					if(DebugConfig.debug) Log.v(TAG, "empty image.");
				}else{
					imageData = Base64Codec.decode(imageEncoded);
					if(DebugConfig.debug) Log.v(TAG, "retr code: " + imageEncoded.length() + " bytes: " + imageData.length);
				}
				result = ((ResultListener)listener).retrieveCode(description, imageData);
			}
		} catch (Exception e) {
			state.lastError= e.getMessage();
			trace(e.getMessage(), TAG +"::retrieveCode");
		} 
		
		return result;
	}

	/**
	 * Blocks the calling thread; an interrupt ends the wait early and returns false.
	 */
	public boolean sleep(long millis) {
		boolean result;
		try {
			Thread.sleep(millis);
			result = true;
		} catch (InterruptedException e) {
			state.lastError = "Waiting was interrupted!";
			result = false;
		}
		return result;
	}

	public void removeListener() {
		listener = null;
	}

	/**
	 * Merges into the current options rather than replacing them: a key with a null value is
	 * removed and any other value is added or overwritten. For example {"forceCharset":null}
	 * removes a forced charset. A failure part way through keeps the keys merged so far.
	 */
	public boolean setOptions(String options) {
		boolean result = true;
		try {
			JSONObject jsonOptions = new JSONObject(options);
			Iterator<String> keys = jsonOptions.keys();
			while(keys.hasNext()){
				String key = keys.next();
				if (jsonOptions.isNull(key))
					state.options.remove(key);
				else
					state.options.put(key, jsonOptions.get(key));
			}
			
		} catch (Exception e) {
			state.lastError= e.getMessage();
			trace(e.getMessage(), TAG +"::setOptions");
			result = false;
		}
		return result;
	}

	public void clear() {
		removeListener();
	}

	/**
	 * Callback names and event names share one map, so this is also true for a pending or finished
	 * callback request whose entry has not been removed.
	 */
	public boolean hasEvent(String eventName) {
		return pendingRequests.containsKey(eventName);
	}
	
	/**
	 * Subscribing stores the shared state under the name. A second subscription with the same
	 * name, or a name already used by a callback request, throws and returns false. Unsubscribing
	 * an unknown name still returns true.
	 */
	public boolean addEventListener(String eventName, boolean isAdd) {
		boolean result = true;
		try{
			if(!isAdd)
				pendingRequests.remove(eventName);
			else if(pendingRequests.putIfAbsent(eventName, state)!=null)
				throw new ApiException("There is already subscription for event "+eventName);
		} catch (Exception e) {
			state.lastError= e.getMessage();
			trace(e.getMessage(), TAG + "::addEventListener");
			result = false;
		}
		return result;
	}

	/**
	 * These preference methods return null or false and set lastError when the listener is not a
	 * PreferenceListener.
	 */
	public String getPreferenceProperty(String propName,
			String accountPrefix) {
		String result;
		try{
			if(listener == null || !(listener instanceof PreferenceListener)){
				state.lastError = "getPreferenceProperty is not implemented for this api!";
				trace(state.lastError, TAG +"::getPreferenceProperty");
				result = null;
			}else
				result = ((PreferenceListener)listener).getPreferenceProperty(propName, accountPrefix);
		} catch (Exception e) {
			state.lastError= e.getMessage();
			trace(e.getMessage(), TAG +"::getPreferenceProperty");
			result = null;
		} 
		return result;
	}

	public String callPreferenceMethod(String objectName, String methodName, String args) {
		String result;
		try{
			if(listener == null || !(listener instanceof PreferenceListener)){
				state.lastError = "callPreferenceMethod is not implemented for this api!";
				trace(state.lastError, TAG +"::callPreferenceMethod");
				result = null;
			}else
				result = ((PreferenceListener)listener).callPreferenceMethod(objectName, methodName, args);
		} catch (Exception e) {
			state.lastError= e.getMessage();
			trace(e.getMessage(), TAG +"::callPreferenceMethod");
			result = null;
		} 
		return result;
	}
	
	public boolean setPreferenceProperty(String propName, String value,
			String accountPrefix) {
		boolean result;
		try{
			if(listener == null || !(listener instanceof PreferenceListener)){
				state.lastError = "setPreferenceProperty is not implemented for this api!";
				trace(state.lastError, TAG +"::setPreferenceProperty");
				result = false;
			}else
				result = ((PreferenceListener)listener).setPreferenceProperty(propName, value, accountPrefix);
		} catch (Exception e) {
			state.lastError= "Error setting property: " + propName + ", " + value + ", " + accountPrefix + ": " + e.getMessage();
			trace(state.lastError, TAG + "::setPreferenceProperty");
			result = false;
		} 
		return result;
	}

	/**
	 * Copies the outcome of an asynchronous request into the shared state, so getLastError and
	 * getLastResponseParameters report it. The pending entry is not removed. An unknown name
	 * returns false.
	 */
	public boolean restoreRequestParams(String requestId) {
		boolean result;
		try{
			RequestState foundState = (RequestState)pendingRequests.get(requestId);
			if(foundState == null)
				throw new ApiException("Callback " + requestId + " not found! Can not restore request params.");
			result = true;
			// The found state's error is copied as is, so a request that succeeded clears any
			// error left in the shared state.
			state.lastError = foundState.lastError;
			state.lastUri = foundState.lastUri;
			state.lastResponse = foundState.lastResponse;
		} catch (Exception e) {
			state.lastError = e.getMessage();
			trace(e.getMessage(), TAG + "::restoreRequestParams");
			result = false;
		} 
		return result;
	}

	/**
	 * The data holds a 31-character call prefix followed by JSON {"method": name, "params":
	 * [...]}. JSON nulls become Java nulls before the reflective call. The return value is wrapped
	 * as {"result": value}; org.json drops a key put with null, so a void or null result gives {}.
	 * Any failure sets lastError and returns null.
	 */
	public JSONObject invokeRPC(String data) {
		assert !TextUtils.isEmpty(data) && data.startsWith("!@#$CallJavascriptInterface$#@!");
		//Skip the call prefix
		final String paramsSuffix = data.substring(31);
		JSONObject result = null;
		try {
			JSONObject paramsJSON = new JSONObject(paramsSuffix);
			JSONArray paramsJSONArray = paramsJSON.getJSONArray("params");
			final int totalParams = paramsJSONArray.length();
			final Object[] params = new Object[totalParams];
			for(int i=0; i<totalParams; i++){
				params[i] = paramsJSONArray.opt(i);
				if(params[i] == JSONObject.NULL) params[i] = null;
			}
			Method method = MethodLookup.findMethod(getClass(), paramsJSON.getString("method"));
			Object invokeResult = method.invoke(this, params);

			result = new JSONObject();
			result.put("result", invokeResult);
		} catch (JSONException e) {
			state.lastError = "Couldn't parse rpc call: " + paramsSuffix;
		} catch (NoSuchMethodException e) {
			state.lastError = "Can not find method: " + e.getMessage() + " on data " + paramsSuffix;
		} catch (InvocationTargetException | IllegalArgumentException e) {
			state.lastError = "Can not invoke method: " + e.getMessage() + " on data " + paramsSuffix;
		} catch (IllegalAccessException e) {
			state.lastError = "Can not access method: " + e.getMessage() + " on data " + paramsSuffix;
		}
		return result;
	}

	/**
	 * Both captcha and async depend on the listener being a ResultListener, and properties on it
	 * being a PreferenceListener, so a missing listener reports all three as false.
	 */
	public String getCapabilities() {
		String result;
		try{
			final boolean hasProperties = listener != null && listener instanceof PreferenceListener;
			final boolean hasResultCallback = listener != null && listener instanceof ResultListener;
			JSONObject caps = new JSONObject();
			caps.put("captcha", hasResultCallback);
			caps.put("properties", hasProperties);
			caps.put("async", hasResultCallback);
			result = caps.toString();
		} catch (JSONException e) {
			state.lastError = "getCapabilities: json error";
			result = null;
		} 
		return result;
	}
}
