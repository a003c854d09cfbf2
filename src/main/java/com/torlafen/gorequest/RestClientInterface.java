package com.torlafen.gorequest;

import org.json.JSONObject;

//An interface for rest client functions - restResponse() for responding to requests, 
//and GOLog() for logging from the activities...

public interface RestClientInterface 
{
	/**
	 * Logging hook that activities call through the client.
	 */
	public void GOLog(String text);
	public void restResponse(JSONObject result);

}
