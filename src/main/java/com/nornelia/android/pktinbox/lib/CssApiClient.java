/*
 * Sends GET requests under a base URL and stores each response body in the packet inbox as one
 * packet. For URLs containing "tws" or "esb" with no certificate stream supplied, it loads the
 * matching bundled certificate asset. From that certificate it builds a TLS context whose trust
 * manager holds only that CA and installs it on the HTTPS connection. getDownloadPackets and
 * removeStop only build request paths and delegate to getDataFromApi. Failures are printed and
 * swallowed, so callers get no result or error back. The base URL is a static field, so
 * constructing another client changes it for every instance.
 */
package com.nornelia.android.pktinbox.lib;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class CssApiClient {
    public static String UpdUrl = "";
    /**
     * Applied separately to connect and to read, so one request can wait up to about 60 s at each
     * stage.
     */
    public static int TIMEOUT = 60*1000;
    public CssPktInbox cssPktInbox = null;
    public Context ctx = null;

    public CssApiClient (String url, Context ctx) {
        cssPktInbox = new CssPktInbox(ctx);
        // This overwrites the shared static base URL used by apiUrl in every instance.
        UpdUrl = url;
        this.ctx = ctx;
    }

    public String apiUrl() {
        return UpdUrl+"/CheetahMobileAPI/";
    }


    public void getDataFromApi(String url, String requestType, String jsonStr, InputStream ins) {
        URL urlObj = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection connection = null;

        CertificateFactory cf = null;
        String response = "";
        KeyStore keyStore = null;
        Certificate ca = null;
        TrustManagerFactory tmf = null;
        SSLContext context = null;

        try {
            cf = CertificateFactory.getInstance("X.509");
            context = SSLContext.getInstance("TLS");

            // "tws" is checked first, so a URL containing both markers loads tws.crt, and the
            // "esb" check then skips because ins is set.
            if (ins == null && url.contains("tws")) {
                ins = ctx.getResources().getAssets().open("tws.crt");
            }

            if (ins == null && url.contains("esb")) {
                ins = ctx.getResources().getAssets().open("esb.crt");
            }

            if (ins != null) {
                BufferedInputStream bis = new BufferedInputStream(ins);
                try {
                    ca = cf.generateCertificate(bis);
                    System.out.println("ca="+((X509Certificate) ca).getSubjectDN());
                } finally {
                    bis.close();
                }

                // creating a KeyStore containing our trusted CAs
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

                // Loading with null initializes an empty keystore; without it, setCertificateEntry
                // would fail because the store is not initialized.
                keyStore.load(null, null);

                keyStore.setCertificateEntry("ca", ca);

                // creating a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();

                tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                tmf.init(keyStore);

                // creating an SSLSocketFactory that uses our TrustManager
                context.init(null, tmf.getTrustManagers(), null);
                
            }
            urlObj = new URL(url);
            connection = (HttpURLConnection) urlObj.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            

            // The custom factory is used only when a certificate was loaded and the URL has a
            // marker. When a caller passes a stream for any other URL, the context is built but
            // the connection keeps the default platform trust.
            if (connection instanceof HttpsURLConnection && ins != null && (url.contains("tws") || url.contains("esb")))
                ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());

            InputStream responseStream = connection.getInputStream();
            bufferedReader = new BufferedReader(new InputStreamReader(responseStream));

            String line = "";

            // readLine drops line terminators, so a multi-line body is stored as one joined line.
            while ((line = bufferedReader.readLine()) != null) {
               response += line;
            }
            // Kept in its own try so that a failed insert is only printed, and the outer finally
            // still disconnects and closes the reader.
            try {
                cssPktInbox.AddPacket(response);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                   Log.e("processResponse", "Error closing stream", ex);
                }
            }
        }
    }

    public void getDownloadPackets(InputStream ins, String macAddress, String pollingNumber) {
        getDataFromApi(apiUrl()+String.format("download/%s/%s", macAddress, pollingNumber), "GET", "", ins);
    }

    public void removeStop(InputStream ins, String storeNo, String routeNo, String stopNo) {
        getDataFromApi(apiUrl()+String.format("removestop/%s/%s/%s", storeNo, routeNo, stopNo), "GET", "", ins);
    }

}
