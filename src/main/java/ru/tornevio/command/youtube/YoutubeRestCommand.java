/*
 * Base for YouTube Data API GET commands. A subclass constructor passes a URI template path, fills
 * params with a value for each placeholder and sets parser. execute then expands the template
 * against ROOT_URL, sends the request with an app-specific User-Agent, and passes the response
 * body as a string to parser, returning its result. Parameters are logged without the API key.
 */
package ru.tornevio.command.youtube;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;

import ru.tornevio.R;
import ru.tornevio.command.Command;
import ru.tornevio.command.parser.Parser;
import ru.tornevio.exception.InternetConnectionException;
import ru.tornevio.exception.RegistrationAndAuthException;
import ru.tornevio.network.ConnectionStatus;
import ru.tornevio.util.RestTemplateFactory;
import ru.tornevio.util.SLog;

public abstract class YoutubeRestCommand<T extends Serializable> implements Command<T> {
    /**
     * When the tornevio.youtube system property is set, it replaces the default root. Method paths
     * are appended directly, so the root must end with a slash.
     */
    private static final String ROOT_URL = System.getProperty("tornevio.youtube", "https://www.googleapis.com:443/youtube/v3/");
    /**
     * Milliseconds, applied to both the read and the connect timeout, so 10000 means ten seconds.
     */
    private static final int TIMEOUT = 10000;

    protected static final String API_KEY = "YOUR_YOUTUBE_API_KEY";
    protected static final String CHANNEL_ID = "YOUR_YOUTUBE_CHANNEL_ID";

    protected static final String TAG = YoutubeRestCommand.class.getSimpleName();

    protected String methodName;

    /**
     * Keys must match the {name} placeholders in methodName, because the template expansion looks
     * values up by those names.
     */
    protected Map<String, Object> params;

    /**
     * Set by subclass constructors; if left null, execute still sends the request but returns
     * null.
     */
    protected Parser<T> parser;

    public YoutubeRestCommand(String methodName) {
        this.methodName = methodName;
        this.params = new HashMap<String, Object>();
    }

    @Override
    public T execute(Context context) throws JSONException, InternetConnectionException, RestClientException, RegistrationAndAuthException {
        ConnectionStatus.internetConnectionNotAvailible(context);

        // Timeouts are set on the request factory of the template obtained from
        // RestTemplateFactory, and the casts need that factory to be an
        // HttpComponentsClientHttpRequestFactory.
        RestTemplate restTemplate = RestTemplateFactory.getRestTemplateInstance(context);

        ((HttpComponentsClientHttpRequestFactory) RestTemplateFactory.getRestTemplateInstance(context).getRequestFactory()).setReadTimeout(TIMEOUT);
        ((HttpComponentsClientHttpRequestFactory) RestTemplateFactory.getRestTemplateInstance(context).getRequestFactory()).setConnectTimeout(TIMEOUT);

        String url = ROOT_URL.concat(methodName);

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
        requestHeaders.setUserAgent(getUserAgentString(context));
        // The entity has a null body, so only its headers, the content type and User-Agent, go
        // with the GET.
        HttpEntity<MultiValueMap<String, Object>> requestEntity =
                new HttpEntity<MultiValueMap<String, Object>>(null, requestHeaders);

        UriTemplate template = new UriTemplate(url);

        // UriTemplate substitutes placeholder values by name and URI-encodes them, so a page token
        // or date containing reserved characters is sent escaped.
        URI uri = template.expand(params);
        // the API key is kept out of the log
        Map<String, Object> loggedParams = new HashMap<String, Object>(params);
        loggedParams.remove("key");
        SLog.d(TAG, "request: " + loggedParams.toString());
        SLog.d(TAG, "request: " + url);
        SLog.d(TAG, "request: " + requestEntity.toString());
        ResponseEntity<String> response = restTemplate.exchange(uri, HttpMethod.GET, requestEntity, String.class);
        SLog.d(TAG, "request OK ");

       String  responseString = response.getBody();
        SLog.d(TAG, "response: "+responseString);


        return parser != null ? parser.parse(responseString) : null;
    }


    /**
     * Fills the user_agent_string format resource with the app version name, version code, Android
     * codename, SDK level and language, in that order. If the package lookup fails, both version
     * values are empty.
     */
    private String getUserAgentString(Context ctx) {
        String androidCodeName = Build.VERSION.CODENAME;
        String androidCode = "" + Build.VERSION.SDK_INT;
        String lang = Locale.getDefault().getLanguage();
        String version;
        String versionCode = "";
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = "" + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            version = "";
        }
        String unformattedUserAgentStr = ctx.getString(R.string.user_agent_string);
        return String.format(unformattedUserAgentStr, version, versionCode, androidCodeName, androidCode, lang);
    }

}
