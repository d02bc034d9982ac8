/*
 * Collects the whole response body in memory and, on success, passes it to the listener decoded as
 * a string in the platform default charset.
 */
package com.renmera.network;

import java.io.ByteArrayOutputStream;

public class StringRequest extends Request<String> {

	private ByteArrayOutputStream output = new ByteArrayOutputStream();
	
	public StringRequest(String tag, String requestURI, RequestListener<String> listener) {
		super(tag, requestURI, listener);
	}

	@Override
	protected void onDataRead(byte[] data, int len) {
		this.output.write(data, 0, len);
	}

	@Override
	protected void onComplete() {
		this.listener.onSuccess(this.output.toString());
	}

}
