package ru.tornevio.util;

import android.content.Context;

import com.loopj.android.http.PersistentCookieStore;

import java.util.List;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.cookie.Cookie;
import org.apache.http.cookie.CookieOrigin;
import org.apache.http.cookie.CookieSpec;
import org.apache.http.cookie.CookieSpecFactory;
import org.apache.http.cookie.MalformedCookieException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicDomainHandler;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.params.HttpParams;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class RestTemplateFactory {

  private static RestTemplate restTemplate;
  private static HttpComponentsClientHttpRequestFactory clientHttpRequestFactory;
  private static DefaultHttpClient client;

  /**
   * Builds the shared client once; later calls only log, unless shutDownHttpClient ran in between.
   * Until it runs, the getters return null, and clearCookies and loggedIn throw
   * NullPointerException.
   */
  public static void init(Context context) {
    SLog.d("HITECH", "init resttemplate");
    if (restTemplate == null) {
      if (clientHttpRequestFactory == null) {
        // creating request factory
        clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        // creating default client
        DefaultHttpClient tempClient = new DefaultHttpClient();
        // taking its params
        HttpParams params = tempClient.getParams();
        // creating thread-safe client with same params
        client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, tempClient.getConnectionManager().getSchemeRegistry()), params);
        // setting persistent cookie store
        client.setCookieStore(new PersistentCookieStore(context));
        // Accepts cookies with any path and attributes, only the domain is validated against the origin host
        CookieSpecFactory csf = new CookieSpecFactory() {
          public CookieSpec newInstance(HttpParams params) {
            return new BrowserCompatSpec() {
              private final BasicDomainHandler domainHandler = new BasicDomainHandler();

              @Override
              public void validate(Cookie cookie, CookieOrigin origin)
                      throws MalformedCookieException {
                SLog.d("DEBUG", cookie.getName());
                domainHandler.validate(cookie, origin);
              }
            };
          }
        };

        // The name "easy" must match in both calls. COOKIE_POLICY selects the spec registered
        // under that name, which checks only the cookie's domain.
        client.getCookieSpecs().register("easy", csf);
        client.getParams().setParameter(ClientPNames.COOKIE_POLICY, "easy");
        clientHttpRequestFactory.setHttpClient(client);
      }
      // finally setting restTemplate with new client
      RestTemplateFactory.restTemplate = new RestTemplate(true, clientHttpRequestFactory);
    }
  }

  /**
   * Returns null until init has run.
   */
  public static RestTemplate getRestTemplateInstance(Context context) {
    return restTemplate;
  }

  /**
   * The factory shuts down the client's connection manager. The template and factory are cleared,
   * so a later init builds a new client.
   */
  public static void shutDownHttpClient() {
    if (clientHttpRequestFactory != null)
      clientHttpRequestFactory.destroy();
    clientHttpRequestFactory = null;
    restTemplate = null;
  }

  public static DefaultHttpClient getClient() {
    return client;
  }

  /**
   * PersistentCookieStore also erases the cookies it saved, so the login is gone in later sessions
   * too.
   */
  public static void clearCookies() {
    client.getCookieStore().clear();
  }

  /**
   * The only test is the presence of a cookie named ".ASPXAUTH"; its value and expiry are not
   * read.
   */
  public static boolean loggedIn() {
    List<Cookie> cookies = client.getCookieStore().getCookies();
    for (Cookie cookie : cookies) {
      if (".ASPXAUTH".equals(cookie.getName()))
        return true;
    }
    return false;
  }

}
