/*
 * Sends a form-encoded POST to the API root joined with a subclass's path, with params as the
 * body, and parses the response string. Each subclass sets the path, adds fields to params and
 * assigns a parser in its constructor. execute runs the connection check and builds headers with
 * the same user-agent format as the GET base class. It then performs the exchange and logs the
 * response. No timeouts are set here, and no cookies are handed on.
 */
package ru.tornevio.command;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import ru.tornevio.R;
import ru.tornevio.command.parser.Parser;
import ru.tornevio.exception.RegistrationAndAuthException;
import ru.tornevio.network.ConnectionStatus;
import ru.tornevio.util.RestTemplateFactory;
import ru.tornevio.util.SLog;

public abstract class PostRestCommand<T extends Serializable> implements
		Command<T> {

	/**
	 * Same property and default as the GET base class, so both resolve to one API root.
	 */
	private static final String ROOT_URL = System.getProperty("tornevio.api", "https://api.newsportal.example/api/");

	protected static final String TAG = PostRestCommand.class.getSimpleName();
	protected String methodName;
	/**
	 * A multi-valued map: each add appends a value, so adding a key twice sends that field twice.
	 */
	protected MultiValueMap<String, Object> params;
	protected Parser<T> parser;

	public PostRestCommand(String methodName) {
		this.methodName = methodName;
		this.params = new LinkedMultiValueMap<String, Object>();
	}

	/**
	 * Only checked exceptions are declared; a RestClientException from the exchange is unchecked
	 * and still propagates to the caller.
	 */
	public T execute(Context context) throws JSONException,RegistrationAndAuthException {

        ConnectionStatus.internetConnectionNotAvailible(context);
		RestTemplate restTemplate = RestTemplateFactory
				.getRestTemplateInstance(context);
		// "app/post_comment/" becomes the root followed by that path.
		String requestUrl = ROOT_URL.concat(methodName);

        HttpHeaders requestHeaders = new HttpHeaders();
        // With this content type, the form converter writes params as name=value pairs joined by
        // &.
        requestHeaders.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        requestHeaders.setUserAgent(getUserAgentString(context));
		HttpEntity<MultiValueMap<String, Object>> requestEntity = new HttpEntity<MultiValueMap<String, Object>>(params, requestHeaders);
		
		SLog.d(TAG, "request: " + requestUrl);
		SLog.d(TAG, "request: " + requestEntity.toString());

		ResponseEntity<String> response = restTemplate
				.exchange(requestUrl, HttpMethod.POST, requestEntity,
						String.class);

		String responseString = response.getBody();
		SLog.d(TAG, "response: " + responseString);

		// A null parser yields null even when the POST succeeded.
		return (parser != null) ? parser.parse(responseString) : null;
	}

    /**
     * Formats user_agent_string with the same five arguments as the GET base class; both version
     * fields are empty strings when the package lookup fails.
     */
    private String getUserAgentString(Context ctx){
        String androidCodeName = Build.VERSION.CODENAME;
        String androidCode = "" + Build.VERSION.SDK_INT;
        String lang = Locale.getDefault().getLanguage();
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
