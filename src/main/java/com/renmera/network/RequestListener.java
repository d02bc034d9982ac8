/*
 * Receives request events: start, progress in bytes, then success, failure or cancellation.
 */
package com.renmera.network;

public interface RequestListener<T> {
	
	public void onStart();

	public void onSuccess(T object);
	
	public void onFailure(int code, String message, Throwable ex);
	
	public void onProgress(long current, long total);
	
	public void onCancel();
}
