/*
 * Sends a GET request to the API root joined with a subclass's path and fills its {name}
 * placeholders from params. The response body goes to the subclass's parser. Each subclass sets
 * the path, fills params and assigns a parser in its constructor. execute then runs the connection
 * check and sets timeouts on the factory's template. It builds multipart headers with a formatted
 * user agent, performs the exchange and hands the factory's client to CookiesUtil before parsing.
 */
package ru.tornevio.command;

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
import ru.tornevio.command.parser.Parser;
import ru.tornevio.exception.InternetConnectionException;
import ru.tornevio.exception.RegistrationAndAuthException;
import ru.tornevio.network.ConnectionStatus;
import ru.tornevio.util.CookiesUtil;
import ru.tornevio.util.RestTemplateFactory;
import ru.tornevio.util.SLog;

/**
 *
 * Базовый каркас для запросов к серверу
 *
 */
public abstract class GetRestCommand<T extends Serializable> implements Command<T> {

	/**
	 * The root can be overridden with the system property tornevio.api; otherwise the built-in
	 * default is used, and the POST base class reads the same property.
	 */
	private static final String ROOT_URL = System.getProperty("tornevio.api", "https://api.newsportal.example/api/");

    /**
     * Read and connect timeout in milliseconds (10 seconds), applied again on every execute.
     */
    private static final int TIMEOUT = 10000;

	protected static final String TAG = GetRestCommand.class.getSimpleName();
	protected String methodName;
	/**
	 * Values are matched by name to the {name} segments of methodName, and UriTemplate.expand(Map)
	 * throws IllegalArgumentException when a placeholder has no entry.
	 */
	protected Map<String, Object> params;
	/**
	 * Assigned by subclasses; when left null, execute performs the request but returns null.
	 */
	protected Parser<T> parser;

	public GetRestCommand(String methodName) {
		this.methodName = methodName;
		this.params = new HashMap<String,Object>();
	}

	public T execute(Context context) throws JSONException,InternetConnectionException,RestClientException,RegistrationAndAuthException {

        // The connection check comes first, before the template is fetched or any request is
        // built.
        ConnectionStatus.internetConnectionNotAvailible(context);

        // The timeouts are set by casting the template's request factory, so this needs the
        // factory to hand out an HttpComponentsClientHttpRequestFactory; any other type throws
        // ClassCastException.
        RestTemplate restTemplate = RestTemplateFactory.getRestTemplateInstance(context);
        ((HttpComponentsClientHttpRequestFactory) RestTemplateFactory.getRestTemplateInstance(context).getRequestFactory()).setReadTimeout(TIMEOUT);
        ((HttpComponentsClientHttpRequestFactory) RestTemplateFactory.getRestTemplateInstance(context).getRequestFactory()).setConnectTimeout(TIMEOUT);
		// Plain concatenation, so methodName carries no leading slash: "get_trend_tags/" becomes
		// the root followed by get_trend_tags/.
		String requestUrl = ROOT_URL.concat(methodName);

        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setContentType(MediaType.MULTIPART_FORM_DATA);
        requestHeaders.setUserAgent(getUserAgentString(context));
		// The GET has no body; the entity only carries the headers.
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(null, requestHeaders);


		UriTemplate template = new UriTemplate(requestUrl);
		// For "search/?count=1&include=id&phrase={phrase}" with phrase "news", expansion yields
		// the path ending in phrase=news.
		URI uri = template.expand(params);
		SLog.d(TAG, "request: " + uri);
		SLog.d(TAG, "request: " + requestEntity.toString());

        // Passing the already expanded URI, not a String, keeps RestTemplate from treating the URL
        // as a template a second time.
        ResponseEntity<String> response = restTemplate.exchange(uri, HttpMethod.GET, requestEntity, String.class);

		SLog.d(TAG, "request OK ");
		String responseString = response.getBody();

		// Reached only after exchange returns; with RestTemplate's default error handler, 4xx and
		// 5xx responses throw before this point.
		CookiesUtil.passCookie(context, RestTemplateFactory.getClient());

		return (parser != null) ? parser.parse(responseString) : null;

	}

    /**
     * Formats the string resource user_agent_string with five arguments in this order: version
     * name, version code, codename, SDK level and language.
     */
    private String getUserAgentString(Context ctx){
        String androidCodeName = Build.VERSION.CODENAME;
        String androidCode = "" + Build.VERSION.SDK_INT;
        String lang = Locale.getDefault().getLanguage();
        // versionCode starts empty, so when the package lookup fails both version fields end up as
        // empty strings.
        String version, versionCode = "";

        try{
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
            versionCode = "" + pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            version = "";
        }

        String unformattedUserAgentStr = ctx.getString(R.string.user_agent_string);
        return String.format(unformattedUserAgentStr, version, versionCode, androidCodeName, androidCode, lang);
    }


}
