/*
 * Streams a response body into a file: onStart prepares the file and its output stream, the base
 * request feeds each chunk it reads to onDataRead, and onComplete flushes and closes the stream
 * before handing the file to the listener. With resume enabled, the file is opened for appending
 * and a RANGE header asks the server to continue from the file's current length.
 */
package com.renmera.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileDownloadRequest extends Request<File> {

	private String saveToFile;
	private boolean isResume = false;
	private FileOutputStream output;
	
	public FileDownloadRequest(String tag, String requestURI, 
			String saveToFile, RequestListener<File> listener) {
		super(tag, requestURI, listener);
		this.saveToFile = saveToFile;
	}
	
	public FileDownloadRequest(String tag, String requestURI, 
			String saveToFile, Boolean isResume, RequestListener<File> listener) {
		super(tag, requestURI, listener);
		this.saveToFile = saveToFile;
		this.isResume = isResume;
	}

	@Override
	protected boolean onStart() {
		try {
			File f = new File(saveToFile);
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			output = new FileOutputStream(saveToFile, isResume);
			// Example: a resumed file already holding 1024 bytes sends bytes=1024-, so a 206 reply
			// is appended after the existing data.
			if (isResume && f.exists() && f.length() > 0) {
				this.addHeader("RANGE", "bytes=" + f.length() + "-");
			}
		} catch (IOException e) {
			// Published here because returning false ends doInBackground before any failure is
			// published; this also unregisters the request from its client.
			publishProgress(UPDATE_FAILURE, -1, e.getLocalizedMessage(), e);
			
			return false;
		}

		return true;
	}

	@Override
	protected void onDataRead(byte[] buffer, int length) throws IOException {
		output.write(buffer, 0, length);
	}

	@Override
	protected void onComplete() {
		try {
			output.flush();
			output.close();
			listener.onSuccess(new File(saveToFile));
		} catch (IOException e) {
			publishProgress(UPDATE_FAILURE, -1, e.getLocalizedMessage(), e);
		}
	}

}
