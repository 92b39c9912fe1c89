/*
 * Extends BasicRequest with a disk copy and a forced cache lifetime. A parsed object that passes
 * isJsonBeanValid has its raw text written to DiskCache. Unless the response already carries a
 * positive max-age, that object also gets a Cache-Control max-age of mExpiresSeconds before Volley
 * reads the cache headers. The setCacheExpiresTime methods change that lifetime and take effect
 * only if called before the response is parsed.
 */
package com.kk.union.net;

import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.kk.opensource.cache.DiskCache;
import com.kk.union.util.AppConfig;
import com.kk.union.util.AppManager;
import com.kk.union.util.DisplayUtils;
import com.kk.union.util.Logger2;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Keeps the last valid JSON body on disk under the hashed URL and request body and replays it when the network
 * request fails.
 */
public class CacheBasicRequest<T> extends BasicRequest<T> {
	private static final String TAG = "CacheBasicRequest";
	/**
	 * Defaults to 1800 seconds (30 minutes) and is applied only when the response has no positive
	 * max-age.
	 */
	private long mExpiresSeconds = 30 * 60;
	private static final String DEFAULT_PARAMS_ENCODING = "UTF-8";
	private static final String HEADER_CACHE_CONTROL = "Cache-Control";

	public CacheBasicRequest(int method, String url, Response.Listener<T> listener,
							 Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
	}

	public CacheBasicRequest(int method, String url, Map<String,String> params,
							 Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(method, url, params, listener, errorListener);
	}

	public CacheBasicRequest(String url, Response.Listener<T> listener,
							 Response.ErrorListener errorListener) {
		super(url, listener, errorListener);
	}

	/**
	 * Each unit is converted and passed down, so 2 days gives 48 hours, then 2880 minutes, then
	 * 172800 seconds. A zero or negative value at any step leaves the current lifetime unchanged.
	 */
	public void setCacheExpiresTimeDay(int days) {
		if (days > 0) {
			setCacheExpiresTimeHour(days * 24);
		}
	}

	public void setCacheExpiresTimeHour(int hours) {
		if (hours > 0) {
			setCacheExpiresTimeMinute(hours * 60);
		}
	}

	public void setCacheExpiresTimeMinute(int minutes) {
		if (minutes > 0) {
			mExpiresSeconds = minutes * 60;
		}
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {
		String jsonString = null;
		if (AppManager.isGzipEncoded(response.headers)){
			jsonString = AppManager.decodeBody(response);
		}else {
			try {
				jsonString = new String(response.data,
						HttpHeaderParser.parseCharset(response.headers));
			} catch (UnsupportedEncodingException e) {
				jsonString = new String(response.data);
			}
		}
		Response<T> jsonBean = null;
		try {
			if (Logger2.isDebug()) {
				Log.e(TAG, "resp json:" + jsonString);
			}
			T needJsonBean = jsonBeanParser(jsonString);
			if (needJsonBean == null) {
				jsonBean = Response.error(new ParseError(response));
			} else {
				// An object that fails validation is still delivered, but with a null cache entry,
				// so neither the disk copy nor Volley's cache is written.
				if (isJsonBeanValid(needJsonBean)) {
					try {
						DiskCache cache = DiskCache.getInstance(AppConfig.appContext);
						// A failed disk write is ignored and the response is still delivered.
						cache.put(getDiskCacheKey(), jsonString.getBytes());
					} catch (Exception e2) {
					}
					// Runs before HttpHeaderParser.parseCacheHeaders(response) so that call sees the rewritten header.
					doForceCacheIfNeed(response);
					jsonBean = Response.success(needJsonBean,
							HttpHeaderParser.parseCacheHeaders(response));
				} else {
					jsonBean = Response.success(needJsonBean,null);
				}
			}
		} catch (Exception e) {
			jsonBean = Response.error(new ParseError(e));
		}

		return jsonBean;
	}

	@Override
	public void deliverError(VolleyError error) {
		// Falls back to the disk copy stored under the same hashed URL and body. A missing, empty or
		// unparsable copy passes the original error on.
		DiskCache cache = DiskCache.getInstance(AppConfig.appContext);
		byte[] data = cache.getBytes(getDiskCacheKey());
		if (data != null && data.length > 0) {
			try {
				String jsonString = new String(data, DEFAULT_PARAMS_ENCODING);
				T needJsonBean = jsonBeanParser(jsonString);
				if (needJsonBean == null) {
					if (Logger2.isDebug()) {
						// This NullPointerException is caught by the handler below, so debug and
						// release builds both end up passing the original error on.
						throw new NullPointerException();
					} else {
						super.deliverError(error);
					}
				} else {
					Logger2.log(TAG, "ValueCacheBasicRequest: use disk cache ... ");
					// deliverResponse clears both listeners, so the cached object is the only
					// report the caller gets for this request.
					deliverResponse(needJsonBean);
				}
			} catch (Exception e) {
				super.deliverError(error);
			}
		} else {
			super.deliverError(error);
		}
	}

	@Override
	protected T jsonBeanParser(String jsonString) {
	    // Returning null turns every response into a ParseError and every disk copy into a
	    // fallback to the error, unless a subclass overrides this.
	    return null;
    };

	/**
	 * Returning false means nothing is written to disk or cached by Volley unless a subclass
	 * overrides this.
	 */
	protected boolean isJsonBeanValid(T jsonBeean) {
		return false;
	}

	/**
	 * A GET has no body, so its key is the hash of the full URL including the app parameter. A
	 * POST with params appends Volley's encoded body, so different params keep separate copies. If
	 * getBody throws, the key falls back to the URL alone.
	 */
	private String getDiskCacheKey() {
		String key = getUrl();
		try {
			byte[] body = getBody();
			if (body != null && body.length > 0) {
				key = key + new String(body, DEFAULT_PARAMS_ENCODING);
			}
		} catch (Exception e) {
		}
		return DisplayUtils.md5String(key);
	}

	/**
	 * Scans the Cache-Control options from left to right: a positive max-age marks the header as
	 * usable, and no-cache or no-store stops the scan. With the default lifetime, a missing
	 * header, "no-store" or "max-age=0" becomes "max-age=1800", while "public, max-age=600" is
	 * kept.
	 */
	private void doForceCacheIfNeed(NetworkResponse response) {
		boolean containMaxAge = false;
		String cacheControl = response.headers.get(HEADER_CACHE_CONTROL);
		if (cacheControl != null) {
			String[] controlOptions = cacheControl.split(",");

			for (int i = 0; i < controlOptions.length; i++) {
				String keyValuePairs = controlOptions[i].trim();
				if (keyValuePairs.equals("no-cache") || keyValuePairs.equals("no-store")) {
					break;
				} else if (keyValuePairs.startsWith("max-age=")) {
					try {
						// 8 is the length of "max-age=", so only the number remains.
						long age = Long.parseLong(keyValuePairs.substring(8));
						if (age > 0) {
							containMaxAge = true;
						}
					} catch (Exception ex) {
						// ignore an unparsable max-age
					}
				} else if (keyValuePairs.equals("must-revalidate")) {
				} else if (keyValuePairs.equals("proxy-revalidate")) {
				}
			}
		}
		if (!containMaxAge) {
			response.headers.put(HEADER_CACHE_CONTROL, "max-age=" + mExpiresSeconds);
		}
	}
}
