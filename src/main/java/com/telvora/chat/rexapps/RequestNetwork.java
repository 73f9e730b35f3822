/*
 * Declares callbacks for a request's result: body and headers on success, a message on error, each
 * labelled with the caller's tag.
 */
package com.telvora.chat.rexapps;

import android.app.Activity;

import java.util.HashMap;

public class RequestNetwork {

	public RequestNetwork(Activity activity) {
	}

	public interface RequestListener {
		void onResponse(String tag, String response, HashMap<String, Object> responseHeaders);

		void onErrorResponse(String tag, String message);
	}
}
