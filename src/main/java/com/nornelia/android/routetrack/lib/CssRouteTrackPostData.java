/*
 * Uploads one batch of recorded fixes on its own thread: start() runs sendData, which posts data
 * as a multipart field named DATA to urlToSendRequest. The response body is read and dropped, the
 * connection manager is shut down in every case, and failures are only logged.
 */
package com.nornelia.android.routetrack.lib;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CssRouteTrackPostData extends Thread {
	  public String data = "";	  

	  public String urlToSendRequest = "http://demo.tracker.example/cgi-bin/SaveRouteTrack.pl";
	  
	  
	  public CssRouteTrackPostData(String _data) {
		  this.data = _data;
	  }

	  @Override
	  public void run() {
		  super.run();
		  sendData();
	  }
	  
	  private void sendData() {
	    try {
	      DefaultHttpClient httpClient = new DefaultHttpClient();
	      HttpPost httpPost = new HttpPost(urlToSendRequest);
	      try {
	    	  StringBody stringBody = new StringBody(data);
		      MultipartEntity mpEntity = new MultipartEntity();
		      mpEntity.addPart("DATA", stringBody);
		      httpPost.setEntity(mpEntity);
	    	  HttpResponse response = httpClient.execute(httpPost);
		      HttpEntity entity = response.getEntity();
		      if (entity != null) {
		    	  // Reading the body fully consumes the entity before the connection manager is
		    	  // shut down.
		    	  EntityUtils.toByteArray(entity);
		      }

	      } catch (Exception e) {
	          Log.e("RTRK4", e.toString());
	      } finally {
	          httpClient.getConnectionManager().shutdown();
	      }
	    } catch (Exception e) {
	        Log.e("RTRK4", e.toString());
	    }
	  }	  
	}
