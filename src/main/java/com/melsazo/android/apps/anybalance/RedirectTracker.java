/*
 * Remembers, per thread, the target of the most recent redirect, while DefaultRedirectHandler
 * still decides how the redirect is followed.
 */
package com.melsazo.android.apps.anybalance;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/** Follows redirects as the client's default does, remembering the last target on each thread. */
class RedirectTracker extends DefaultRedirectHandler {
	/**
	 * Each thread sees only its own value, which stays until the next redirect on that thread sets
	 * it; nothing here clears it.
	 */
	final ThreadLocal lastRedirectUri = new ThreadLocal();

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
		URI uri = super.getLocationURI(response, context);
		lastRedirectUri.set(uri);
		return uri;
	}
}
