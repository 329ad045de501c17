package com.ixsania.plugins.ensohelper;

import org.json.JSONObject;

/**
 * utility class to encapsulate JavaScript responses
 *
 */
class EnsoHelperResponse {
	/**
	 * Cordova-compatible response code (extended HTTP codes)
	 */
	public static int OK = 200;
	/**
	 * execute sends a response to the error callback only when its code equals ERROR. Any other
	 * code goes to success.
	 */
	public static int ERROR = 500;

	/**
	 * data to pass to the cordova layer (response code, response value)
	 */
	private int code;
	private String value;

	/**
	 * creates a response to be returned to Cordova
	 * @param code
	 *            response code (OK or ERROR)
	 * @param value
	 *            textual data for this response
	 */
	public EnsoHelperResponse(int code, String value) {
		this.code = code;
		this.value = value;
	}

	/**
	 * JSON formatting and safe stringification of this response
	 *
	 * @param code
	 *            code number
	 * @param value
	 *            textual representation of the data for this response
	 * @return failsafe JSON-encoded response object
	 */
	public static String makeSimpleResponse(int code, String value) {
		String r = null;

		// For example, code 200 and value "done" give {"code":200,"value":"done"}. A null value
		// leaves the "value" key out, since org.json's put removes a key given null.
		try {
			JSONObject obj = new JSONObject();
			obj.put("code", code);
			obj.put("value", value);
			r = obj.toString();
		} catch (Exception e) {
			// returns null on failure
		}
		// Null on failure, which getJSONValue and the shortcuts pass on unchanged.
		return r;
	}

	/**
	 * returns this response object as JSON
	 * @return JSON-encoded response object
	 */
	public String getJSONValue() {
		return makeSimpleResponse(this.code, this.value);
	}

	/**
	 * shortcut to return an error message
	 *
	 * @param value
	 *            error description
	 * @return error response (as JSONObject string)
	 */
	public static String makeSimpleError(String value) {
		return makeSimpleResponse(ERROR, value);
	}

	/**
	 * shortcut to return an OK message
	 *
	 * @param value
	 *            message body
	 * @return OK response (as JSONObject string)
	 */
	public static String makeSimpleOK(String value) {
		return makeSimpleResponse(OK, value);
	}

	/**
	 * getter for this response object's code
	 *
	 * @return response object's code (see constructor for details)
	 */
	public int getCode() {
		return this.code;
	}

	/**
	 * getter for this response object's value
	 *
	 * @return response object's value
	 */
	public String getValue() {
		return this.value;
	}

}
