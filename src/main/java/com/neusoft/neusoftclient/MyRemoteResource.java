package com.neusoft.neusoftclient;

import org.json.JSONObject;

/**
 * A web resource the gateway grants the user, as listed in res.json: {"name", "type", "url"}.
 */
public class MyRemoteResource {
	private String name;
	private String type;
	private String url;

	/**
	 * optString gives "" for a missing key, so no field is left null; a null json throws.
	 */
	public static MyRemoteResource createInstance(JSONObject json) {
		MyRemoteResource resource = new MyRemoteResource();
		resource.name = json.optString("name");
		resource.type = json.optString("type");
		resource.url = json.optString("url");
		return resource;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}
}
