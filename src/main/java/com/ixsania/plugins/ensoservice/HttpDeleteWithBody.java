package com.ixsania.plugins.ensoservice;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * A DELETE request that carries a body, as EnsoRest sends its parameters in one.
 */
public class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

	public HttpDeleteWithBody(String url) {
		super();
		setURI(URI.create(url));
	}

	@Override
	public String getMethod() {
		return "DELETE";
	}
}
