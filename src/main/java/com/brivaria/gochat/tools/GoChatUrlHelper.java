package com.brivaria.gochat.tools;

import com.brivaria.tools.JavaTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GoChatUrlHelper {
	private final static int TIMEOUTCONNECTION = 1000;
	private final static int TIMEOUTSOCKET = 5000;
	
	// Download file
	public static boolean downloadFile(String url, String directory, int cacheMaxSize) throws FileNotFoundException{
		String idUrl = GoChatShareTools.extractID(url);
		File localFile = new File(directory + idUrl);
		if(localFile.exists()){
			return true;
		}else{
			JavaTools.deleteFirst(directory, cacheMaxSize);
		}
		HttpResponse response = null;
		DefaultHttpClient httpclient = null;
		if(!url.contains("http://") && !url.contains("https://"))
			url = "http://"+url;
		// The ".3gp" suffix is added to the request URL only; the cached file name stays the bare
		// ID.
		url = url+".3gp";
		try{
			//We create the httpclient and execute and download the url.
			if(!url.equals("")){
				HttpGet httpget = new HttpGet(url);
	            HttpParams httpParameters = new BasicHttpParams();
	            HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUTCONNECTION);
	            HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUTSOCKET);
	            httpclient = new DefaultHttpClient(httpParameters);
	            response = httpclient.execute(httpget);	
			}
		}catch(IOException e){
			if(httpclient != null)
				httpclient.getConnectionManager().shutdown();
			localFile.delete();
			return false;
		}
		
		//If the status code isn't 200 it means there is error.
		if(!response.getStatusLine().toString().matches(".*200.*")){
			localFile.delete();
			httpclient.getConnectionManager().shutdown();
			//A 301 status is reported as a missing file; other statuses follow the Location header when one is present.
			if(response.getStatusLine().toString().matches(".*301.*")){
				throw new FileNotFoundException();
			}
			if(response.getHeaders("Location").length == 0)
				return false;
			String newurl2 = response.getHeaders("Location")[0].getValue();
			return downloadFile(newurl2, directory, cacheMaxSize);
		}
		
		//If everything was correct we obtain the content of the response
		HttpEntity entity = response.getEntity();
		FileOutputStream fos = null;
		InputStream is = null;
		int current = 0;

		//We create a file to save the content
		if (entity != null) {
			try{
		    	is = entity.getContent();
		    	fos = new FileOutputStream(directory+idUrl);
		    	byte[] buffer = new byte[5000];
		    	// read returns -1 at end of stream, which ends the loop. Only the byte count it
		    	// reports is written from the buffer.
		    	while((current = is.read(buffer, 0, buffer.length)) > 0) {
		    		if(current > 0) {
		    	    	fos.write(buffer, 0, current);
		    	    }
		    	}
		    	fos.close();
		    	is.close();
			}catch(IOException e){
				// Archivo mal, lo eliminamos
				if(fos != null){
					try{
						fos.close();
					}catch(IOException ex){}
				}
				if(is != null){
					try{
						is.close();
					}catch(IOException ex){}
				}
				
				localFile.delete();
				return false;
			}finally{
				httpclient.getConnectionManager().shutdown();
			}
			return true;
		}
		// Archivo mal, lo eliminamos
		else{
			httpclient.getConnectionManager().shutdown();
			localFile.delete();
			return false;
		}
	}
}
