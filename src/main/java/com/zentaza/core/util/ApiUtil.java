package com.zentaza.core.util;

import android.net.Uri;
import android.util.Base64;

import com.zentaza.core.Const;
import com.zentaza.data.ZentazaApi;
import com.gardenex.utils.CryptoUtils;

import java.nio.charset.StandardCharsets;

/**
 * Builds reader API URLs: "<api url>?<params>" followed by the API key, language, device id and,
 * when a user is signed in, the user's credentials.
 */
public class ApiUtil {

	private static ApiUtil instance = null;

	private ZentazaApi.Config config;
	private ZentazaApi.Credentials credentials;

	public static ApiUtil getInstance() {
		if (instance == null) {
			instance = new ApiUtil();
		}
		return instance;
	}

	public void init(ZentazaApi.Config config, ZentazaApi.Credentials credentials) {
		this.config = config;
		this.credentials = credentials;
	}

	/**
	 * query is a query part such as "?a=b&c=d".
	 */
	public String getJsonRequest(String action, String query) {
		return build(query + "&action=" + action + "&format=json");
	}

	/**
	 * params are extra parameters such as "&a=b&c=d".
	 */
	public String getRequest(String action, String params) {
		return build("&action=" + action + params);
	}

	/**
	 * query holds the action and its parameters ("&action=getPdf&..."); page is the page number.
	 */
	public String getRequest(String query, int page) {
		return build(query + "&page=" + page);
	}

	/**
	 * The PDF password comes Base64-encoded from getPdfInfo.
	 */
	public String decodePassword(String encoded) {
		return new String(Base64.decode(encoded, Base64.DEFAULT), StandardCharsets.UTF_8);
	}

	private String build(String params) {
		String url = config.getApiUrl() != null ? config.getApiUrl() : Const.APIURL;
		StringBuilder request = new StringBuilder(url).append('?').append(params.substring(1));
		request.append("&apiKey=").append(Uri.encode(new String(config.getApiKey())));
		request.append("&lang=").append(config.getLanguage());
		request.append("&device=").append(config.getDeviceId());
		if (credentials.getEmail() != null && credentials.getPassword() != null) {
			String password = credentials.getPassword();
			if (credentials.isHashPassword()) {
				password = CryptoUtils.md5(password);
			}
			request.append("&email=").append(Uri.encode(credentials.getEmail()));
			request.append("&password=").append(Uri.encode(password));
		}
		return request.toString();
	}

}
