/*
 * Describes one file to fetch: its remote URL, local path, expected size and date. startDownload
 * runs DownloadFile on a background thread, which streams the URL into the local path, reports
 * percent progress through the listener and stamps the file with the given date. A listener must
 * be set before startDownload, since every callback goes to it.
 */
package fr.calvirel.happli_day;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class ServierFileToUpdate {
	
	
	
	private String local;
	private String distant;
	/**
	 * Expected byte count, used only as the divisor for percent progress.
	 */
	private double size;
	private Date date;
	private ServierFileToUpdateListener listener;
	
	public ServierFileToUpdate() {
		
	}
	
	public ServierFileToUpdate(String _local, String _distant, Date _date, double _size) {
		
		local = _local;
		distant = _distant;
		date = _date;
		size = _size;
	}
	
	public void setLocal(String _local) {
		
		local = _local;
	}
	
	public void setDistant(String _distant) {
		
		distant = _distant;
	}
	
	public void setDate(Date _date) {
		
		date = _date;
	}
	
	public void setSize(double _size) {
		
		size = _size;
	}
	
	public String getLocal() {
		
		return local;
	}
	
	public Date getDate() {
		
		return date;
	}
	
	public double getSize() {
		
		return size;
	}
	
	public void setOnFileToUpdateListener(ServierFileToUpdateListener _listener) {
		
		listener = _listener;
	}
	
	public void startDownload() {
		
		DownloadFile download = new DownloadFile();
		download.execute();
	}
	
	private class DownloadFile extends AsyncTask<Void, Integer, String> {
		
		@Override
		protected String doInBackground(Void... params) {
			try {
				// Instanciation.
				URL url = new URL(distant);
				URLConnection connection = url.openConnection();
				// Connection.
				connection.setConnectTimeout(15000);
			    connection.setReadTimeout(60000);
				connection.connect();
				// DownloadingFile.
				InputStream input = new BufferedInputStream(connection.getInputStream());
				// The text before the last "/" of local is created as the parent directory, so
				// local must contain a "/".
				File parentDirectory = new File(local.substring(0,local.lastIndexOf("/")));
				parentDirectory.mkdirs();
				OutputStream output = new FileOutputStream(local);
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
	                total += count;
	                // Percent of the expected size: 512 bytes read of a 2048-byte size gives 25. A
	                // size of 0 makes the quotient infinite, which the int cast turns into
	                // Integer.MAX_VALUE.
	                publishProgress((int)(total*100/size));
	                output.write(data, 0, count);
	            }
				output.flush();
				output.close();
				input.close();
				File downloadedFile = new File(local);
				downloadedFile.setLastModified(date.getTime());
			}
		    catch (MalformedURLException muex) {
		    	// The error is reported from the background thread. doInBackground then returns
		    	// null, so onPostExecute still calls onFileToUpdateFinish.
		    	listener.onFileToUpdateError();
		    }
		    catch (IOException ioex) {
		    	listener.onFileToUpdateError();
		    }
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			listener.onFileToUpdateProgress(values[0]);
		}		
		
		
		@Override
		protected void onPostExecute(String result) {
			listener.onFileToUpdateFinish();
		}
	}


}
