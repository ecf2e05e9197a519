/*
 * Keeps the Android WebView cookie store as the one place the app keeps cookies. A java.net
 * CookieHandler reads from it and writes into it, and static helpers read, set and expire cookies
 * by domain and name. Values are URL-encoded on write and decoded on read, so a value stored
 * through setCookie comes back unchanged from getCookie. Each write ends in syncCookie, which
 * persists the store. Before Lollipop, startSync must run before stopSync or any write, since
 * those calls fetch the CookieSyncManager instance that only startSync creates.
 */
package com.galvivo.base;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebCookieManager {
	// Shares the WebView cookie store with java.net HTTP connections.
	static CookieHandler HttpClientCookieHandler = new CookieHandler() {
		private CookieManager webviewCookieManager = CookieManager.getInstance();

		@Override
		public Map<String, List<String>> get(URI uri, Map<String, List<String>> map) throws IOException {
			String url = uri.toString();
			// The whole cookie string for the URL is returned under one Cookie header. With no
			// cookies the header is still returned, holding an empty string, rather than left out.
			String cookieValue = webviewCookieManager.getCookie(url);
			if (cookieValue == null) {
				cookieValue = "";
			}

			Map<String, List<String>> cookies = new HashMap<String, List<String>>();
			cookies.put("Cookie", Arrays.asList(cookieValue));
			return cookies;
		}

		@Override
		public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
			String url = uri.toString();
			for (String header : responseHeaders.keySet()) {
				// Response header maps can hold a null key (HttpURLConnection files the status
				// line there), and calling equalsIgnoreCase on it would throw.
				if (header == null) {
					continue;
				}

				if (header.equalsIgnoreCase("Set-Cookie") || header.equalsIgnoreCase("Set-Cookie2")) {
					List<String> cookies = responseHeaders.get(header);
					for (String cookie : cookies) {
						// Each header value goes in whole, attributes included, so several cookies
						// in one reply are stored one by one against the request URL.
						webviewCookieManager.setCookie(url, cookie);
					}
				}
			}
		}
	};

	public static void startSync(Context context) {
		// Before Lollipop the store only syncs through a CookieSyncManager that has to be created
		// first. Later releases use flush in syncCookie instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager syncManager = CookieSyncManager.createInstance(context);
			syncManager.startSync();
		}

		// Installs the shared handler whenever another handler, or none, is the default.
		if (CookieHandler.getDefault() == null || CookieHandler.getDefault() != HttpClientCookieHandler) {
			CookieHandler.setDefault(HttpClientCookieHandler);
		}
	}
	public static void stopSync(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			CookieSyncManager syncManager = CookieSyncManager.getInstance();
			syncManager.stopSync();
		}
	}

	/**
	 * Splits a string such as "sid=abc%20d; lang=en" into an ordered map {sid=abc d, lang=en}.
	 * Parts without '=' are skipped, a later duplicate name overwrites an earlier one, and a part
	 * that fails to decode is logged and dropped.
	 */
	public static Map<String, String> getCookie(String domain) {
		Map<String, String> values = new LinkedHashMap<>();
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(domain);

		if (cookie != null) {
			String arr[] = cookie.split(";");
			for (String node : arr) {
				String[] tmp = node.split("=");
				if (tmp.length > 1) {
					try {
						String key = tmp[0];
						String value = tmp[1];

						key = URLDecoder.decode(key, "UTF-8");
						value = URLDecoder.decode(value, "UTF-8");

						// Every part after the first follows "; ", so its key starts with one
						// space.
						if (key.startsWith(" ")) {
							key = key.substring(1);
						}

						values.put(key, value);
					} catch (UnsupportedEncodingException | IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		}

		return values;
	}

	/**
	 * Returns every value whose name matches case-insensitively after trimming, since the store
	 * can hold one name more than once. The name is compared before decoding, unlike in the map
	 * version. An empty list means no match or no cookies.
	 */
	public static List<String> getCookie(String domain, String name) {
		List<String> values = new ArrayList<>();
		CookieManager cookieManager = CookieManager.getInstance();
		String cookie = cookieManager.getCookie(domain);

		if (cookie != null) {
			String arr[] = cookie.split(";");
			for (String node : arr) {
				String[] tmp = node.split("=");
				if (tmp.length > 1) {
					if (name.equalsIgnoreCase(tmp[0].trim())) {
						String s = tmp[1];
						try {
							String value = URLDecoder.decode(s, "UTF-8");
							values.add(value);
						} catch (UnsupportedEncodingException | IllegalArgumentException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

		return values;
	}

	public static void setCookie(String domain, String name, String value) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		try {
			// Example: ("example.com", "lang", "en US") writes "lang=en+US; path=/;
			// domain=example.com". Only the value is encoded, and URLDecoder in getCookie turns
			// '+' back into a space.
			String cookie = String.format("%s=%s; path=/; domain=%s", name, URLEncoder.encode(value, "UTF-8"), domain);
			cookieManager.setCookie(domain, cookie);
		} catch (Exception e) {
			e.printStackTrace();
		}
		syncCookie();
	}

	public static void setCookie(String domain, Map<String, String> mapCookie) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		for (Map.Entry<String, String> mapItem : mapCookie.entrySet()) {
			String key = mapItem.getKey();
			String value = mapItem.getValue();
			// A null value is stored as an empty one. An entry whose encoding or storing throws is
			// logged, and the remaining entries are still written.
			if(value == null) value = new String();

			try {
				value = URLEncoder.encode(value, "UTF-8");
				String cookie
						= String.format("%s=%s; path=/; domain=%s;", key, value, domain);
				cookieManager.setCookie(domain, cookie);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		syncCookie();
	}

	public static void removeCookie(String domain, String name) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		String cookie = cookieManager.getCookie(domain);
		if (cookie != null) {
			String arr[] = cookie.split(";");
			for (String node : arr) {
				String[] tmp = node.split("=");
				if (tmp.length > 0) {
					if (name.equalsIgnoreCase(tmp[0].trim())) {
						// Expiry is forced by rewriting the cookie with an empty value and a past
						// date. A second copy repeats the path and domain used by setCookie.
						String newCookie
								= tmp[0].trim() + "=;"
								+ "expires=Sat, 1 Jan 2000 00:00:01 UTC;";
						cookieManager.setCookie(domain, newCookie);
						cookieManager.setCookie(domain, newCookie + " path=/; domain=" + domain + ";");
					}
				}
			}

			// Persists only when the store had cookies for the domain. With none, nothing is
			// rewritten or synced.
			syncCookie();
		}
	}

	/**
	 * Expires every cookie visible for the domain, in both the bare form and the form with path=/
	 * and the domain, as in the single-name version.
	 */
	public static void removeCookie(String domain) {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		String cookie = cookieManager.getCookie(domain);
		if (cookie != null) {
			String arr[] = cookie.split(";");
			for (String node : arr) {
				String[] tmp = node.split("=");
				if (tmp.length > 0) {
					String newCookie
							= tmp[0].trim() + "=;"
							+ "expires=Sat, 1 Jan 2000 00:00:01 UTC;";
					cookieManager.setCookie(domain, newCookie);
					cookieManager.setCookie(domain, newCookie + " path=/; domain=" + domain + ";");
				}
			}

			syncCookie();
		}
	}

	private static void syncCookie() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			// Drops already-expired entries before pushing the store to disk.
			CookieManager.getInstance().removeExpiredCookie();
			CookieSyncManager.getInstance().sync();
		} else {
			// Writes the in-memory store to persistent storage at once.
			CookieManager.getInstance().flush();
		}
	}
}
