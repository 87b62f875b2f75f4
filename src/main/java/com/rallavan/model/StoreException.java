/*
 * Carries an error from the store server, with an HTTP-style status code, an application error
 * code and a server-supplied localized message. Instances come either from the constructors, which
 * set at most a status code, or from the JSON factories, which fill all four fields.
 * applicationMessage maps the error code to a string resource for display.
 */
package com.rallavan.model;

import android.content.Context;

import com.rallavan.androidtiendainglesa.R;
import com.rallavan.androidtiendainglesa.utils.AndroidResources;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String message;
	private int statusCode;
	private String localizedMessage;
	private int errorCode;

	public int getErrorCode() {
		return errorCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getMessage() {
		return message;
	}
	
	/**
	 * Returns only the JSON-supplied text and does not fall back to getMessage, so exceptions
	 * built by the constructors give null here.
	 */
	@Override
	public String getLocalizedMessage() {
		return localizedMessage;
	}

	public StoreException(String message) {
		super(message);
		this.message = message;
	}

	public StoreException(final int statusCode, String message,
			Exception ex) {
		super(message, ex);
		this.message = message;
		this.statusCode = statusCode;
	}
	
	public StoreException(final int statusCode, String message) {
		super(message);
		this.message = message;
		this.statusCode = statusCode;
	}

	/**
	 * Builds a resource name from the error code; for example, errorCode 404 gives "error_404".
	 * When the lookup returns -1, the generic server_error string is used instead. Locale.US keeps
	 * the digits ASCII whatever the device locale is. Constructor-built exceptions have errorCode
	 * 0 and so look up "error_0".
	 */
	public String applicationMessage(Context ctx) {
		String strMessage = String.format(Locale.US, "error_%d", this.errorCode);
		int id = AndroidResources.getStringId(strMessage);
		if (id == -1) {
			id = R.string.server_error;
		}
		
		return ctx.getString(id);
	}

	/**
	 * Constructs a StoreException from a JSON object.
	 */
	public static StoreException fromJsonObject(JSONObject jsonObject) throws JSONException {
		// All four keys are required, and getString and getInt throw JSONException when one is
		// missing or has the wrong type.
		String message = jsonObject.getString("message");
		StoreException ex = new StoreException(message);
		ex.localizedMessage = jsonObject.getString("localizedMessage");
		ex.statusCode = jsonObject.getInt("statusCode");
		ex.errorCode = jsonObject.getInt("errorCode");
		return ex;
	}

	/**
	 * Constructs a StoreException from JSON text.
	 */
	public static StoreException fromJson(String json) throws JSONException {
		return fromJsonObject(new JSONObject(json));
	}
}
