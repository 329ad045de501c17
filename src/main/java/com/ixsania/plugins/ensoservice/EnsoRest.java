/*
 * Builds and sends one HTTP request with form parameters through Apache HttpClient, using an
 * integer code to pick GET, POST, PUT or DELETE. Parameters pile up in a list until execute runs;
 * GET appends them as a query string, while the other methods send them URL-encoded in the body.
 * The response is kept on the instance so its status and body can be read afterwards. The callback
 * variant runs a copy on a new thread and hands that copy to the callback.
 */
package com.ixsania.plugins.ensoservice;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class EnsoRest {
	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;
	public static final int METHOD_PUT = 3;
	public static final int METHOD_DELETE = 4;
	public static final int HTTP_OK = 200;
	public static final int HTTP_CREATED = 201;
	public static final int HTTP_ACCEPTED = 202;
	public static final int HTTP_BAD_REQUEST = 400;
	public static final int HTTP_NOT_FOUND = 404;
	public static final int HTTP_UNAUTHORIZED = 401;
	public static final int HTTP_FORBIDDEN = 403;
	public static final int HTTP_ERROR = 500;
	public static final int HTTP_UNDEF = 0;
	List<NameValuePair> parameters;
	HttpResponse httpResponse;
	String url;
	int method;

	public EnsoRest(String _url, int _method) {
		this.url = _url;
		this.method = _method;
		clearParams();
	}

	public EnsoRest(EnsoRest ensoRest) {
		this.url = ensoRest.getUrl();
		this.method = ensoRest.getMethod();
		// The copy shares the same parameter list object, so parameters added to one show up in
		// the other; the response is not copied.
		this.parameters = ensoRest.getParameters();
		if (this.parameters == null)
			parameters = new ArrayList<NameValuePair>();
	}

	public void clearParams() {
		parameters = new ArrayList<NameValuePair>();
	}

	public void addParam(String key, String val) {
		parameters.add(new BasicNameValuePair(key, val));
	}

	public void addParam(List<NameValuePair> params) {
		parameters.addAll(params);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String _url) {
		this.url = _url;
	}

	public int getMethod() {
		return this.method;
	}

	public void setMethod(int _method) {
		this.method = _method;
	}

	public List<NameValuePair> getParameters() {
		return this.parameters;
	}

	public void setParameters(List<NameValuePair> _parameters) {
		this.parameters = _parameters;
	}

	public HttpResponse getHttpResponse() {
		return httpResponse;
	}

	public void setHttpResponse(HttpResponse httpResponse) {
		this.httpResponse = httpResponse;
	}

	/**
	 * Returns HTTP_UNDEF (0) when no request has run or the request left no response.
	 */
	public int getStatus() {
		return (getHttpResponse() != null && getHttpResponse().getStatusLine() != null ? getHttpResponse()
				.getStatusLine().getStatusCode() : HTTP_UNDEF);
	}

	/**
	 * Returns the status code, -1 when the request threw and produced no response, or 0 for an
	 * unknown method code, in which case the previous response is kept.
	 */
	public int execute() {
		int ret = -1;
		switch (method) {
		case METHOD_GET:
			this.httpResponse = getRequest();
			if (httpResponse != null)
				ret = this.httpResponse.getStatusLine().getStatusCode();
			break;
		case METHOD_POST:
			this.httpResponse = postRequest();
			if (httpResponse != null)
				ret = this.httpResponse.getStatusLine().getStatusCode();
			break;
		case METHOD_PUT:
			this.httpResponse = putRequest();
			if (httpResponse != null)
				ret = this.httpResponse.getStatusLine().getStatusCode();
			break;
		
		case METHOD_DELETE:
			this.httpResponse = deleteRequest();
			if (httpResponse != null)
				ret = this.httpResponse.getStatusLine().getStatusCode();
			break;
		default:
			ret = 0;
			break;
		}

		return ret;
	}

	public boolean execute(final EnsoRestCallback callback) {
		// The url, method and parameter list are captured here at call time and copied again on
		// the worker thread; the callback gets the inner copy, and this instance's httpResponse is
		// never set.
		final EnsoRest req = new EnsoRest(this);

		Thread thread = new Thread() {
			@Override
			public void run() {
				EnsoRest rest = new EnsoRest(req);
				rest.execute();
				// onFinish runs on the worker thread even when the request failed, and a failure
				// shows only as getStatus() returning HTTP_UNDEF.
				callback.onFinish(rest);
			}
		};

		thread.start();
		return true;
	}

	private HttpResponse getRequest() {
		HttpResponse ret = null;
		try {
			HttpClient client = new DefaultHttpClient();
			// Example: url "base" with a=1 and b="x y" gives "base?a=1&b=x+y"; with no parameters
			// the URL ends in a bare "?".
			HttpGet get = new HttpGet(url + "?"
					+ URLEncodedUtils.format(parameters, "UTF-8"));
			// Each request uses a new DefaultHttpClient; exceptions are logged under "PHONEGAP"
			// and become a null response.
			ret = client.execute(get);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		}
		return ret;
	}

	private HttpResponse postRequest() {
		HttpResponse ret = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(parameters));
			ret = client.execute(post);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		}
		return ret;
	}

	private HttpResponse putRequest() {
		HttpResponse ret = null;
		try {
			HttpClient client = new DefaultHttpClient();
			HttpPut put = new HttpPut(url);
			put.setEntity(new UrlEncodedFormEntity(parameters));
			ret = client.execute(put);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		}
		return ret;
	}

	private HttpResponse deleteRequest() {
		HttpResponse ret = null;
		try {
			HttpClient client = new DefaultHttpClient();
			// The DELETE is built with HttpDeleteWithBody so that it can carry the same form
			// entity that POST and PUT send.
			HttpDeleteWithBody del = new HttpDeleteWithBody(url);
			del.setEntity(new UrlEncodedFormEntity(parameters));
			ret = client.execute(del);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.i("PHONEGAP", e.toString());
		}
		return ret;
	}
	
	/**
	 * Reads the body line by line and ends each line with "\n", so a body with no final newline
	 * gains one; any failure, including having no response, returns the exception message instead,
	 * which may be null.
	 */
	public String getResponseData() {
		String result;
        try {
            InputStream in = httpResponse.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
            in.close();
            result = sb.toString();
        } catch (Exception ex) {
            result = ex.getMessage();
        }
        
        return result;	}
}
