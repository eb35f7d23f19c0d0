/*
 * Sends a request over HTTP or HTTPS and returns the server's m2Response text. sendM2Packets
 * builds a JSON body and passes it to getDataFromApi. That method optionally limits TLS trust to
 * one CA certificate, opens the connection, writes the body, reads the reply and hands the parsed
 * JSON to getM2PacketResponse. The base URL is held in the static UpdUrl, which every instance
 * shares. Failures yield null.
 */
package com.nornelia.android.conn.lib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * Sends message over TWS or Esb TLS connection.
 */

public class CssApiClient {
	

	
		/**
		 * Static, so it is shared by every instance. Only the two-argument constructor sets it, so
		 * a client built with just a Context uses the URL last given to any client.
		 */
		public static String UpdUrl = "";
		public Context ctx ;
		public CssApiClient(String url, Context ctx) {
			this.ctx = ctx;
			UpdUrl = url;
		}
		
		public CssApiClient(Context ctx) {
		this.ctx = ctx;
	 }
		
		public String apiUrl() {
			// For example, UpdUrl "x" gives "x/CheetahMobileAPI/". An unset UpdUrl leaves only the
			// path.
			return UpdUrl + "/CheetahMobileAPI/";
		}
		
		/**
		 * Calls the API and reads the response.
		 * 
		 * @param urlString	request URL
		 * @param urlType	request method
		 * @param reqType	request content type, "JSON" writes jsonStr as body
		 * @param resType	response content type, "JSON" parses the response
		 * @param is		certificate stream, or null to use the bundled one
		 * @param jsonStr	request body
		 * @param function	API function name
		 * @return the m2communication response, otherwise null
		 */
		public String getDataFromApi(String urlString, String urlType,
				String reqType, String resType, InputStream is, String jsonStr,
				String function) {
			HttpsURLConnection connHttps = null;
			HttpURLConnection conn = null;
			URL url = null;
			BufferedReader in = null;
			try {
				/*
				 * Load certification or special TLC
				 */
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				SSLContext context = SSLContext.getInstance("TLS");
				// The bundled certificate is picked by substring. "tws" is tested first, so a URL
				// containing both "tws" and "esb" loads tws.crt.
				if (is == null && urlString.contains("tws")) {
					is = ctx.getResources().getAssets().open("tws.crt");
				}
				if (is == null && urlString.contains("esb")) {
					is = ctx.getResources().getAssets().open("esb.crt");
				}
				if (is != null) {
					InputStream caInput = new BufferedInputStream(is);
					Certificate ca;
					try {
						ca = cf.generateCertificate(caInput);
						System.out
								.println("ca="
										+ ((X509Certificate) ca)
												.getSubjectDN());
					} finally {
						caInput.close();
					}

					// Create a KeyStore containing our trusted CAs
					String keyStoreType = KeyStore.getDefaultType();
					KeyStore keyStore = KeyStore.getInstance(keyStoreType);
					// Loading with null creates an empty keystore. The store must be loaded before
					// setCertificateEntry will accept the CA.
					keyStore.load(null, null);
					keyStore.setCertificateEntry("ca", ca);

					// Create a TrustManager that trusts the CAs in our KeyStore
					String tmfAlgorithm = TrustManagerFactory
							.getDefaultAlgorithm();
					TrustManagerFactory tmf = TrustManagerFactory
							.getInstance(tmfAlgorithm);
					// The resulting trust managers accept only chains ending at this single CA.
					tmf.init(keyStore);

					// Create an SSLContext that uses our TrustManager
					context.init(null, tmf.getTrustManagers(), null);
				}

				url = new URL(urlString);

				// Create connection
				if (urlString.contains("https")) {
					connHttps = (HttpsURLConnection) url.openConnection();
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
				HttpURLConnection timed = (connHttps != null) ? connHttps : conn;
				// Both the connect timeout and the read timeout are 60 seconds.
				timed.setConnectTimeout(60 * 1000);
				timed.setReadTimeout(60 * 1000);

				// The pinned socket factory is used only when a certificate was loaded and the URL
				// names tws or esb. In every other case the platform's default trust applies, and
				// the SSLContext is never used uninitialised.
				if (connHttps != null && is != null && (urlString.contains("tws") || urlString.contains("esb"))) {
					connHttps.setSSLSocketFactory(context.getSocketFactory());
				}

				// The method, Content-Type and body are set only for JSON requests, so any other
				// request keeps HttpURLConnection's default GET.
				if (reqType.contains("JSON")) {
					Writer writer = null;
					if (connHttps != null) {
						connHttps.setRequestMethod(urlType);
						connHttps.setDoOutput(true);
						connHttps.setRequestProperty("Content-Type",
								"application/json");
						writer = new BufferedWriter(new OutputStreamWriter(
								connHttps.getOutputStream(), "UTF-8"));

					} else if (conn != null) {
						conn.setRequestMethod(urlType);
						conn.setDoOutput(true);
						conn.setRequestProperty("Content-Type",
								"application/json");
						writer = new BufferedWriter(new OutputStreamWriter(
								conn.getOutputStream(), "UTF-8"));
					}

					if (writer != null) {
						writer.append(jsonStr);

						writer.flush();

						// Closing the writer finishes the request body before the response is
						// read.
						writer.close();
					}
				}

				InputStream headerStream = null;
				if (connHttps != null) {
					// getInputStream throws an IOException for error status codes. That exception
					// is caught below, so the method returns null.
					headerStream = connHttps.getInputStream();					
				} else if (conn != null) {
					headerStream = conn.getInputStream();
				}
				
				in = new BufferedReader(new InputStreamReader(headerStream));
				
				// Output to String; only m2communication responses are returned
				String inputLine;
				String result = "";
				if (resType.contains("JSON")) {
					// Lines are joined without separators, which is harmless for JSON.
					while ((inputLine = in.readLine()) != null) {
						result += inputLine;
					}

					// Invalid JSON throws here and also ends in a null result.
					JSONObject js = new JSONObject(result);
					
					if (function != null && function.contains("m2communication"))
						return getM2PacketResponse(js);
					
				} else {
					while ((inputLine = in.readLine()) != null) {
						result += inputLine;
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (connHttps != null) {
					connHttps.disconnect();
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						Log.e("processResponse", "Error closing stream", e);
					}
				}
			}
			return null;
		}
	
	
	
	

	
	/**
	 * <pre>
	 * {
	 * 	"success": "true", 	"errorMessage" : "",	"logID" : 10080,
	 *  "m2Response": "00001030600089|"
	 * }
	 * </pre>
	 */
	
	private String getM2PacketResponse(JSONObject json) {
		String result = null;
		try {
			// The value is discarded, but get throws if "errorMessage" is missing, which makes the
			// result null.
			json.get("errorMessage").toString();
			// getBoolean accepts a boolean or the string "true". With the sample above, the method
			// returns "00001030600089|".
			if (json.getBoolean("success") == true) {
				result = json.get("m2Response").toString();
			}
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}
	
	
	public String sendM2Packets(InputStream is, String mobileKey, String ip, String requestData) {
		// JSONObject.quote escapes and wraps each value. String.valueOf turns a null argument into
		// the text "null", which is then sent quoted.
		String jsonStr = String.format("{ \"mobileKey\": %s, \"ip\": %s, \"requestData\": %s }",
				JSONObject.quote(String.valueOf(mobileKey)), JSONObject.quote(String.valueOf(ip)),
				JSONObject.quote(String.valueOf(requestData)));
		// Passing "m2communication" as the function name makes getDataFromApi return the
		// m2Response field.
		return getDataFromApi(apiUrl() + "m2communication", "POST", "JSON", "JSON", is, jsonStr, "m2communication");
	}
	 
}
