/*
 * Bridges two cookie stores: cookies held by an Apache DefaultHttpClient are pushed into the
 * process-wide WebView CookieManager.
 */
package ru.tornevio.util;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;

public class CookiesUtil {

    /**
     * Copies every cookie of the HTTP client into the WebView cookie store, as "name=value" under
     * the cookie's domain, so pages opened in a WebView share the client's session.
     */
    public static void passCookie(Context ctx, DefaultHttpClient client) {
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : client.getCookieStore().getCookies()) {
            SLog.d("HITECH", "passCookie " + cookie.getDomain() + " " + cookie.getName());
            // Only the name and value are passed, with no path or expiry attributes, so each
            // cookie goes into the WebView store without an expiry.
            cookieManager.setCookie(cookie.getDomain(), cookie.getName() + "=" + cookie.getValue());
        }
        // CookieSyncManager.createInstance must have run before getInstance, which otherwise
        // throws; sync pushes the new cookies to persistent storage.
        CookieSyncManager.getInstance().sync();
    }

}
