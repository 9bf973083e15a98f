/*
 * Downloads a URL on its own thread into a fixed file name under `java.io.tmpdir`. `stopDownload`
 * clears `running` from another thread, and the copy loop stops at the next buffer. After the
 * loop, a stream that was not stopped marks the file executable and sets `completed`. A stopped
 * stream has its partial file deleted. Callers poll `isCompleted` and `getTempFilename` after
 * starting the thread.
 */
package org.galvilio.clients;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class VersionDownloader extends Thread {
	
	private static final Logger logger = Logger.getLogger(VersionDownloader.class);

	private String m_url=null;
	private boolean running = false;
	private boolean completed = false;
	String tempFilename = null;
		
	public VersionDownloader(String url) {
		super("VersionDownloader");
		this.m_url = url;
	}
		
	@Override
	public void run() {
		try {
			running = true;
			completed = false;
			download(m_url);
		} catch (IOException e) {
			logger.error("Problem downloading new version", e);
		}
	}		
		
	private void download(String onlineFile) throws IOException {
		URLConnection conn = new URL(onlineFile).openConnection();
		// `getContentLength` gives -1 when the server sends no length, so the logged size can be
		// -1.
		long contentLength = conn.getContentLength();
		logger.info("Downloading from " + onlineFile + " (" + contentLength + "b)");
		InputStream is = conn.getInputStream();
		byte[] buffer = new byte[4096];
		int length = -1;
		// The path is set before any bytes arrive, so `getTempFilename` returns it even for an
		// unfinished or deleted download. It returns null until the thread reaches this line.
		tempFilename = System.getProperty("java.io.tmpdir") + 
				File.separator + "axon-setup-"+"1.2"+".exe";
		FileOutputStream fos = new FileOutputStream(tempFilename);
		// stopDownload() ends the loop early by clearing the running flag
		while(running && (length = is.read(buffer, 0, 4096)) != -1) {
			fos.write(buffer, 0, length);
		}
		fos.close();
		is.close();
		// `running` is still true only when the loop ended because `read` returned -1, meaning end
		// of stream.
		if (running) {
			logger.info("Download complete");
			// the installer is run as a program, which needs the right to run on some systems
			new File(tempFilename).setExecutable(true);
			completed = true;
		}
		else {
			logger.info("Download interrupted");
			if (new File(tempFilename).delete())
			    logger.info("Partial setup.exe deleted");
			else
			    logger.info("Partial setup.exe not deleted");				
		}
	}

	public void stopDownload() {
		logger.info("Stopping download");
		running = false;
	}

	public boolean isCompleted() {
		return completed;
	}
	
	public String getTempFilename() {
		return tempFilename;
	}
	
}
