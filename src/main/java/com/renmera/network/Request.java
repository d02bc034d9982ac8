/*
 * Base class for an HTTP request run as an AsyncTask: doInBackground opens the connection, sets
 * headers and sends the body for POST, then reads the response in 4096-byte chunks and hands each
 * one to the subclass through onDataRead. Outcomes travel as progress messages whose first value
 * is an UPDATE_ code. onProgressUpdate turns these messages into listener calls, unregisters the
 * request from its client on failure or success, and calls onComplete on success. Cancellation
 * stops the reading loop and is reported through onCancelled.
 */
package com.renmera.network;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class Request<T> extends AsyncTask<Object, Object, Object> {

	protected static final int UPDATE_START = 1;
    protected static final int UPDATE_PROGRESS = 2;
	protected static final int UPDATE_FAILURE = 3;
	protected static final int UPDATE_SUCCESS = 4;

	/**
	 * Minimum gap, in milliseconds, between two progress callbacks to the listener.
	 */
	protected static final int UPDATE_PROGRESS_RATE = 500;

	private HTTPClient client;
	
	private String tag;
	private String requestURI;
	private int connectionTimeout = 10000;
	private int readTimeout = 20000;

    private String method = "GET";

	protected RequestListener<T> listener;
	
	private Map<String, String> headers;

	private String data;
	
	private long lastUpdateProgressTime;
	
	public Request(String tag, String requestURI,
			RequestListener<T> listener) {
		headers = new HashMap<String, String>();
		this.tag = tag;
		this.requestURI = requestURI;
		this.listener = listener;
	}

    public void setMethod(String method) {
        this.method = method;
    }

	public String getTag() {
		return tag;
	}
	
	public String getRequestURI() {
		return requestURI;
	}
	
	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}
	
	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;
	}
	
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}
	
	public void setData(String data) {
		this.data = data;
		
		// Content-Length counts the bytes of the string in the platform default charset, the same
		// encoding used when the body is written, so each multi-byte character adds several bytes.
		this.addHeader("Content-Length", Integer.toString(data.getBytes().length));
	}
	
	void setClient(HTTPClient client) {
		this.client = client;
	}
	
	@Override
	protected Object doInBackground(Object... p) {
		InputStream is = null;
		HttpURLConnection connection = null;

		try {
			// A subclass can refuse to start. Nothing is published in that case, so onStart must
			// publish its own failure, which also unregisters the request.
			if (!onStart()) {
				return null;
			}
		
			publishProgress(UPDATE_START);
			
			URL url = new URL(this.getRequestURI());
			connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
			
			for (Map.Entry<String, String> el : headers.entrySet()) {
				connection.setRequestProperty(el.getKey(), el.getValue());
			}
			
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(readTimeout);

            // Only the exact method string POST sends the setData body; other methods send headers
            // only.
            boolean isPost = method.equals("POST");
			
			if (isPost) {
				connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                os.write(data.getBytes());
                os.flush();
			}
		
			connection.connect();
			
			// 200 and 206 both count as success; 206 is the partial reply that a range request
			// receives.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK || 
					connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
	           
                // getContentLength returns -1 when the length is unknown, so progress is published
                // only when the length is positive.
                final long len = connection.getContentLength();
				
				is = connection.getInputStream();
                final byte[] data = new byte[4096];
                long total = 0;

                int bytesRead = 0;
				
				while((bytesRead = is.read(data)) != -1) {
					// Cancellation is checked once per chunk; returning without publishing leaves
					// the reporting to onCancelled.
					if (isCancelled()) {
						is.close();
                        is = null;
						return null;
					}
					
					total += bytesRead;
					
					if (len > 0) {
						publishProgress(UPDATE_PROGRESS, total, len);
					}
					
					onDataRead(data, bytesRead);
				}
                publishProgress(UPDATE_SUCCESS);
	       }
	       else {

               // Other codes become a failure carrying the server's code and reason, such as 404
               // with its message, or a fixed text when the server sent no reason.
               String responseMessage = connection.getResponseMessage();

               if (responseMessage == null) {
                   responseMessage = "responseCode != 200 && responseCode != 206";
               }

	    	   publishProgress(UPDATE_FAILURE, connection.getResponseCode(), responseMessage, null);
	    	   
	       }
		}
		catch (Exception e) {
			e.printStackTrace();
			
			// Any exception, such as a timeout or a malformed URL, becomes a failure with code -1
			// and the exception attached.
			publishProgress(UPDATE_FAILURE, -1, e.getMessage(), e);
		} finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if(connection != null) {
                connection.disconnect();
            }
        }
		
		return null;
	}
		
	protected abstract void onDataRead(byte[] buffer, int len) throws IOException;
	protected abstract void onComplete();

	@Override
	protected void onCancelled() {
		
		super.onCancelled();
		
		if (this.client != null) {
			this.client.finishRequest(tag);
		}
		
		listener.onCancel();
		
	}
	
	@Override
	protected void onProgressUpdate(Object... params) {
		
		switch (Integer.valueOf(String.valueOf(params[0]))) {
		case UPDATE_START:
			listener.onStart();
			break;
		case UPDATE_PROGRESS:
			// Throttling example: an update arriving 300 ms after the last delivered one is
			// dropped, and delivery resumes only once more than 500 ms have passed.
			if((System.currentTimeMillis() - lastUpdateProgressTime) > UPDATE_PROGRESS_RATE){
				listener.onProgress((long) params[1], (long) params[2]);
				lastUpdateProgressTime = System.currentTimeMillis();
			}

			break;
		case UPDATE_FAILURE:

			if (this.client != null) {
				this.client.finishRequest(tag);
			}

			// A placeholder Throwable is passed when no exception accompanies the failure, as with
			// an HTTP error code.
			Throwable ex = new Throwable("None");
			
			if (params[3] instanceof Throwable) {
				ex = (Throwable) params[3];
			}

            int responseCode = (params[1] instanceof Integer ? (int) params[1] : 0);
            String responseMessage = (params[2] instanceof String ? (String) params[2] : "");

			listener.onFailure(responseCode, responseMessage, ex);
			
			break;
		case UPDATE_SUCCESS:

			if (this.client != null) {
				this.client.finishRequest(tag);
			}

			onComplete();

			break;
		}

		super.onProgressUpdate(params);
	}
	
	protected boolean onStart() {
		return true;
	}

	public void resetUpdateProgressTime() {
		this.lastUpdateProgressTime = 0;
	}
}
