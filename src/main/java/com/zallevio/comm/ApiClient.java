/*
 * Sends requests to remote HTTP or HTTPS JSON services and stores what the replies contain in the
 * shared M4Profile store, the MobilSend static fields, InactiveOrderList and RelayCenterManager.
 * Each public request method builds a URL and, for POSTs, a JSON body whose string values are
 * escaped by jsonText, then calls getDataFromApi. That method can limit trust to a single X.509
 * certificate, sends the request, reads the whole reply and runs it through a chain of field
 * checks that each stand alone. A missing field skips only its own check, and no method returns
 * data, so callers read the results from those stores or from a Handler message. Registration
 * replies are rewritten into the pipe-delimited "GOT=0|..." text that the static Register parser
 * reads. Every call blocks the calling thread for up to TIMEOUT in each network phase.
 */
package com.zallevio.comm;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zallevio.db.RelayCenterManager;
import com.zallevio.model.M4Flag;
import com.zallevio.model.M4Profile;
import com.zallevio.models.InactiveOrder;
import com.zallevio.models.InactiveOrderItem;
import com.zallevio.models.InactiveOrderList;
import com.zallevio.util.M4Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The instance holds only a Context, while UpdUrl and TIMEOUT are static, so instances built with
 * different URLs share the last base URL that was set.
 */
public class ApiClient {

    /**
     * Milliseconds, applied to both the connect timeout and the read timeout, so 60000 allows up
     * to 60 s to connect and another 60 s between reads. Because the field is static, a change
     * affects every later call on every instance.
     */
    public static int TIMEOUT = 60000;

    /**
     * Base address for apiUrl. The two-argument constructor overwrites it for every instance.
     * Until one is built, apiUrl yields only the path "/CheetahMobileAPI/".
     */
    public static String UpdUrl = "";
    /**
     * The server's DRSTATE field is compared to these as text and then parsed to an int before it
     * is passed to MobilSend.ServerRecovery.
     */
    private static final String DRSTATE_ERR = "1";
    private static final String DRSTATE_OK = "0";

    /**
     * Writes the static UpdUrl, so the most recently built client decides the base URL for all
     * instances.
     */
    public ApiClient(String url, Context ctx) {
        UpdUrl = url;
        this.ctx = ctx;
    }

    /**
     * Leaves UpdUrl as the previous construction set it.
     */
    public ApiClient(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Plain concatenation: a base of "X" gives "X/CheetahMobileAPI/", so a base that ends in a
     * slash gives a double slash.
     */
    public String apiUrl() {
        return UpdUrl + "/CheetahMobileAPI/";
    }

    /**
     * Fixed base for the register, recovery and getRegConfigs calls, which append "webapi/..." to
     * it.
     */
    public String registrationUrl() {
        return "https://mobile.fleetapp.example/CssMobileRegistration/";
    }

    public String mobileKeyLookupUrl() {
        return "https://mobile.fleetapp.example/"; // service name "CVSMobileKeyLookup" will be added in the method execution
    }

    /**
     * Used only in getDataFromApi, to open a bundled certificate asset when the caller passes no
     * certificate stream and the URL names one of the known hosts.
     */
    public Context ctx;

    /**
     * JSONObject.quote adds the surrounding quotes and escapes quotes, backslashes and control
     * characters, so a"b becomes "a\"b". String.valueOf turns a null argument into the text null,
     * which is then quoted, so the server receives the string "null" and not JSON null.
     */
    private static String jsonText(String value) {
        return JSONObject.quote(String.valueOf(value));
    }

    /**
     * Parses a pipe-delimited reply whose first element must start with GOT=0. Each later element
     * is read as key=value and stored in M4Profile. The method returns true only on that path.
     * Otherwise it returns false with the reason in MobilSend.ErrMsg. It is static and
     * synchronized, so two threads cannot interleave their profile writes through this method.
     */
    public static synchronized boolean
    Register(String clientid, String pubkey, String environment, String encryptionKey) {
        String data;
        boolean fret = false;
        // Set before any parsing, so the client id is kept in MobilSend even when the reply is
        // rejected.
        MobilSend.CSS_Key = clientid;
        Vector v1;
        String k, v;
        data = encryptionKey;
        try {
            // Element 0 holds the status (GOT=...), which is why the loop below starts at index 1.
            v1 = M4Util.ParseString(data, "|");
            if (data != null && data.startsWith("GOT=0")) {
                StringBuffer sb = new StringBuffer("");
                for (int i = 1; i < v1.size(); i++) {
                    // An element whose value itself contains "=" splits into three or more parts
                    // and matches neither branch, so it is not stored. It is still appended to sb.
                    String[] s = ((String) v1.elementAt(i)).split("=");
                    k = s[0];
                    // String.split drops trailing empty strings, so "BSK=" gives one part and BSK
                    // is stored as "". An empty FLG is skipped, which keeps the previously stored
                    // flags.
                    if (s.length == 1) {
                        if (!k.equals("FLG"))
                            M4Profile.setData(k, "", true);
                    } else if (s.length == 2) {
                        v = s[1];
                        if (k.equals("CGI")) {
                            String[] u = v.split(":");
                            String url = u[1].substring(2);
                            String port = u[2];
                            M4Profile.setData("CGI", url, true);
                            M4Profile.setData("UDP", port, true);
                            MobilSend.CSS_Host = url;
                            // A port that is not a number throws NumberFormatException, which is
                            // handled the same way as a missing port.
                            MobilSend.CSS_Port = Integer.parseInt(port);
                        } else if (k.equals("IP")) {
                            M4Profile.setData(k, v, true);
                            MobilSend.CSS_IP = v;
                        } else if (k.equals("FLG")) {
                            // Flags are stored in the form that M4Flag.initFlag returns, not as
                            // the raw text.
                            M4Profile.setData(k, M4Flag.initFlag(v), true);
                        } else if (k.equals("UDP")) {
                            // The UDP element goes under UDPURL because the UDP key already holds
                            // the port taken from the CGI element.
                            M4Profile.setData("UDPURL", v, true);
                        } else
                            M4Profile.setData(k, v, true);
                    }
                    sb.append(v1.elementAt(i));
                    sb.append("\n");
                }
                // CLI, initData and NS come after the loop, so initData runs only after every
                // element of the reply has been stored.
                M4Profile.setData("CLI", clientid, true);
                M4Profile.initData();
                M4Profile.setData("NS", "LOGIN", true);
                fret = true;
            } else {
                // On a rejected reply, the second element becomes the error text: "GOT=1|bad key"
                // sets ErrMsg to "bad key". A reply with a single element clears ErrMsg to null.
                if (v1.size() >= 2) {
                    MobilSend.ErrMsg = (String) v1.elementAt(1);
                } else
                    MobilSend.ErrMsg = null;
            }
        } catch (Exception e) {
            // Any parsing failure replaces ErrMsg with the exception text, and profile values
            // written before the failure are not rolled back.
            MobilSend.ErrMsg = e.toString();
        }
        return (fret);
    }

    /**
     * A body is written only when jsonKey contains "JSON", and the reply is parsed only when
     * contentType contains "JSON". The action text picks the action-specific branch, and handler
     * and clientId are used only by the register and key-lookup paths. Every exception is caught
     * and printed, so a caller cannot tell success from failure except through the stores this
     * method updates or a handler message.
     */
    public void getDataFromApi(final String url, final String method, final String jsonKey, final String contentType, final InputStream certInputStream, final String jsonParam, final Handler handler, final String clientId, final String action) {

        URL endpoint = null;
        HttpsURLConnection httpsUrlConnection = null;
        HttpURLConnection httpUrlConnection = null;
        BufferedReader in = null;

        try {
            // The TLS context is always created but is initialised only when a certificate is
            // found, and it is applied only to the known hosts below.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            SSLContext context = SSLContext.getInstance("TLS");
            InputStream caInput = null, cert = certInputStream;

            // Where the certificate comes from: the caller's stream first, then the tws.crt asset
            // if the URL contains "tws", then esb.crt if it contains "esb". A URL that contains
            // both names uses tws.crt.
            if (cert == null) {
                if (url.contains("tws"))
                    cert = ctx.getResources().getAssets().open("tws.crt");
            }
            if (cert == null) {
                if (url.contains("esb"))
                    cert = ctx.getResources().getAssets().open("esb.crt");
            }
            // Only one certificate is read from the stream. Closing the BufferedInputStream also
            // closes the underlying stream, so a caller's stream cannot be reused after this call.
            if (cert != null) {
                caInput = new BufferedInputStream(cert);
                Certificate ca;
                try {
                    ca = cf.generateCertificate(caInput);
                    System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
                } finally {
                    caInput.close();
                }

                // Create a KeyStore containing our trusted CAs
                String keyStoreType = KeyStore.getDefaultType();
                KeyStore keyStore = KeyStore.getInstance(keyStoreType);
                // Loading with null creates an empty in-memory key store, which then holds just
                // this one certificate under the alias "ca".
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                // Create a TrustManager that trusts the CAs in our KeyStore
                String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
                // The resulting trust managers accept only server chains that lead to this single
                // certificate.
                tmf.init(keyStore);

                // Create an SSLContext that uses our TrustManager
                context.init(null, tmf.getTrustManagers(), null);
            }

            endpoint = new URL(url);

            // The connection type depends on whether the text "https" appears anywhere in the URL.
            if (url.contains("https")) {
                httpsUrlConnection = (HttpsURLConnection) endpoint.openConnection();
            } else
                httpUrlConnection = (HttpURLConnection) endpoint.openConnection();
            // The timeouts are set on whichever of the two connections was opened.
            HttpURLConnection timedConnection = (httpsUrlConnection != null) ? httpsUrlConnection : httpUrlConnection;
            timedConnection.setConnectTimeout(TIMEOUT);
            timedConnection.setReadTimeout(TIMEOUT);

            // The pinned socket factory is installed only for tws or esb URLs that have a
            // certificate. Any other HTTPS URL uses the platform's default trust, even when the
            // caller passed a certificate stream.
            if (cert != null && (url.contains("tws") || url.contains("esb"))) {
                httpsUrlConnection.setSSLSocketFactory(context.getSocketFactory());
            }

            // GET callers pass "" as jsonKey, so nothing is written. setDoOutput and the headers
            // must come before getOutputStream, because that call opens the connection and request
            // headers can no longer be changed after it.
            if (jsonKey.contains("JSON")) {
                BufferedWriter bw = null;
                if (httpsUrlConnection != null) {
                    httpsUrlConnection.setRequestMethod(method);
                    httpsUrlConnection.setDoOutput(true);
                    httpsUrlConnection.setRequestProperty("Content-Type", "application/json");
                    // The AuthToken header is sent only on the HTTPS branch and only for the
                    // put-to-truck action. Its value is whatever CROSSDOCKKEY the register reply
                    // last stored.
                    if (action != null && action.contains("puttotruckcomp")) {
                        httpsUrlConnection.setRequestProperty("AuthToken", M4Profile.getData("CROSSDOCKKEY"));
                    }
                    bw = new BufferedWriter(new OutputStreamWriter(httpsUrlConnection.getOutputStream(), "UTF-8"));
                } else if (httpUrlConnection != null) {
                    httpUrlConnection.setRequestMethod(method);
                    httpUrlConnection.setDoOutput(true);
                    httpUrlConnection.setRequestProperty("Content-Type", "application/json");
                    bw = new BufferedWriter(new OutputStreamWriter(httpUrlConnection.getOutputStream(), "UTF-8"));
                }
                if (bw != null) {
                    bw.append(jsonParam);
                    bw.flush();
                    bw.close();
                }
            }

            // getInputStream throws when the server answers with an error status such as 404 or
            // 500. Control then jumps to the outer catch, and the error body is never parsed.
            InputStream inputStream = null;
            if (httpsUrlConnection != null) {
                inputStream = httpsUrlConnection.getInputStream();
            } else if (httpUrlConnection != null) {
                inputStream = httpUrlConnection.getInputStream();
            }

            in = new BufferedReader(new InputStreamReader(inputStream));

            // Lines are joined without their line breaks. This is enough for JSON, where line
            // breaks between tokens are only whitespace.
            if (contentType.contains("JSON")) {
                String line = "";
                String toParseString = "";
                while ((line = in.readLine()) != null) {
                    toParseString = toParseString.concat(line);
                }

                JSONObject jObject = null;
                String jsonData = toParseString;
                try {
                    // A reply that is not a JSON object throws here and skips every check below.
                    jObject = new JSONObject(jsonData);

                    // Action-specific handling is skipped when the status or required values are missing
                    try {
                        // Both fields are read before the action is checked, so msg is ready for
                        // the register failure path.
                        String msg = jObject.get("errorMessage").toString();
                        boolean success = jObject.getBoolean("success");

                        // Actions are matched with contains, and getserverstate is tested before
                        // register and getregconfigs.
                        if (action != null && action.contains("getserverstate")) {
                            int expected = 0;
                            String sDrer = "";
                            try {
                                // A missing DRER or DRSTATE field is stored as "", which
                                // overwrites the previous value.
                                sDrer = jObject.get("DRER").toString();
                            } catch (Exception ex) {
                            }

                            String sDrS = "";
                            try {
                                sDrS = jObject.get("DRSTATE").toString();
                            } catch (Exception ex) {
                            }

                            M4Profile.setData("DRER", sDrer, true);
                            M4Profile.setData("DRSTATE", sDrS, true);

                            // "1" maps to 1, and "0" or any other text, "" included, leaves
                            // expected at 0. Recovery runs every time the state is 1, and
                            // otherwise only when the state differs from MobilSend.ServerState.
                            // For example, DRSTATE "0" with ServerState 1 calls ServerRecovery(0),
                            // while "0" with ServerState 0 does nothing.
                            if (sDrS.equals(DRSTATE_ERR)) {
                                expected = Integer.valueOf(DRSTATE_ERR);
                            } else {
                                if (sDrS.equals(DRSTATE_OK)) {
                                    expected = Integer.valueOf(DRSTATE_OK);
                                }
                            }

                            if (expected == Integer.valueOf(DRSTATE_ERR) || (expected != MobilSend.ServerState)) {
                                MobilSend.ServerRecovery(expected);
                            }
                        } else if (action != null && action.contains("register")) {
                            // The five fields read first (type, URL, flags, media URL and IP) are
                            // required. If any is missing, the exception leaves the whole action
                            // block, so neither Register nor the handler message runs. The fields
                            // that follow fall back to defaults when absent.
                            if (success) {

                                String type = jObject.get("CHEETAH_M2_CLITYPE").toString();
                                String code = jObject.get("CHEETAH_M2_URL").toString();
                                String flags = jObject.get("CHEETAH_M2_FLAGS").toString();
                                String imagesUrl = jObject.get("CHEETAH_M2_MEDIAURL").toString();
                                String ip = jObject.get("IP").toString();

                                String code2 = "";
                                try {
                                    code2 = jObject.get("CHEETAH_M2_URL2").toString();
                                } catch (Exception ex) {
                                }

                                String labelName = "";
                                try {
                                    labelName = jObject.get("CHEETAH_M2_LABELNAME").toString();
                                } catch (Exception ex) {
                                }


                                String logoName = "";
                                try {
                                    logoName = jObject.get("CHEETAH_M2_LOGONAME").toString();
                                } catch (Exception ex) {
                                }

                                // When no separate UDP value is sent, UDPURL gets the main CGI
                                // URL.
                                String udp = code;
                                try {
                                    udp = jObject.get("CHEETAH_M2_UDP").toString();
                                } catch (Exception ex) {
                                }

                                String layout = "";
                                try {
                                    layout = jObject.get("CHEETAH_M2_ITEMLAYOUT").toString();
                                } catch (Exception ex) {
                                }

                                String stop = "";
                                try {
                                    stop = jObject.get("CHEETAH_M2_STOPLAYOUT").toString();
                                } catch (Exception ex) {
                                }

                                // Values of 5 characters or fewer, including "", leave the stored
                                // SSO URL unchanged. The crossdock and trip-summary checks below
                                // use the same threshold.
                                try {
                                    String ssoUrl = jObject.get("FXO_SSO_URL").toString();
                                    if (ssoUrl != null && ssoUrl.length() > 5) {
                                        M4Profile.setData("SSOURL", ssoUrl, true);
                                    }
                                } catch (Exception ex) {
                                }

                                try {
                                    String crossdockUrl = jObject.get("CROSSDOCK_URL").toString();
                                    if (crossdockUrl != null && crossdockUrl.length() > 5) {
                                        M4Profile.setData("CROSSDOCKURL", crossdockUrl, true);
                                    }
                                    // The key is read in the same try as the crossdock URL, so a
                                    // reply without CROSSDOCK_URL also leaves CROSSDOCKKEY
                                    // unchanged.
                                    String crossdockKey = jObject.get("CROSSDOCK_KEY").toString();
                                    if (crossdockKey != null && crossdockKey.length() > 5) {
                                        M4Profile.setData("CROSSDOCKKEY", crossdockKey, true);
                                    }
                                } catch (Exception ex) {
                                }

                                try {
                                    String tripSummaryUrl = jObject.get("CVS_TRIP_SUMMARY_URL").toString();
                                    if (tripSummaryUrl != null && tripSummaryUrl.length() > 5) {
                                        M4Profile.setData("TRIPSUMMURL", tripSummaryUrl, true);
                                    }
                                } catch (Exception ex) {
                                }

                                try {
                                    // Rebuilds the JSON reply in the pipe format that Register
                                    // parses, so both kinds of registration share one storage
                                    // path. Empty values such as "BSK=" are stored as "". A value
                                    // containing "|" would split into extra elements, and one
                                    // containing "=" would be skipped by Register.
                                    String registrationData =
                                            String.format("GOT=0|IP=%s|CGI=%s|UDP=%s|TYP=%s|BSK=|EVT=|FLG=%s|BAT=1|DIR=%s|MURL=%s|LOGO=%s|LABEL=%s|ITEMLAYOUT=%s|STOPLAYOUT=%s|", ip, code,
                                                    udp, type, flags, "http://secure12.fleetapp.example/cgi-bin/CssGetDrivingDirs.cgi", imagesUrl, logoName, labelName, layout, stop);
                                    // CGI2 is appended only when the secondary URL is longer than
                                    // 2 characters.
                                    if (code2 != null && code2.length() > 2) {
                                        registrationData = registrationData.concat(String.format("CGI2=%s|", code2));
                                    }
                                    // The handler message carries arg1 = 1 and no object.
                                    // Register's own outcome is left in M4Profile and
                                    // MobilSend.ErrMsg.
                                    Register(clientId, null, null, registrationData);
                                    if (handler != null) {
                                        Message msgToSend = handler.obtainMessage();
                                        msgToSend.arg1 = 1;
                                        handler.sendMessage(msgToSend);
                                    }
                                } catch (Exception ex) {
                                }
                            } else {
                                // A rejected registration puts the server's errorMessage into
                                // ErrMsg and reports arg1 = 0.
                                MobilSend.ErrMsg = msg;
                                if (handler != null) {
                                    Message msgToSend = handler.obtainMessage();
                                    msgToSend.arg1 = 0;
                                    handler.sendMessage(msgToSend);
                                }
                            }
                        } else if (action != null && action.contains("getregconfigs")) {
                            // Writes most of the same profile keys directly instead of going
                            // through Register. Unlike the register path, it does not touch IP,
                            // CLI or NS and does not call M4Profile.initData.
                            if (success) {
                                String type = jObject.get("CHEETAH_M2_CLITYPE").toString();
                                String code = jObject.get("CHEETAH_M2_URL").toString();
                                String flags = jObject.get("CHEETAH_M2_FLAGS").toString();
                                M4Profile.setData("FLG", M4Flag.initFlag(flags), true);

                                String imagesUrl = jObject.get("CHEETAH_M2_MEDIAURL").toString();

                                String code2 = "";
                                try {
                                    code2 = jObject.get("CHEETAH_M2_URL2").toString();
                                } catch (Exception ex) {
                                }

                                String labelName = "";
                                try {
                                    labelName = jObject.get("CHEETAH_M2_LABELNAME").toString();
                                } catch (Exception ex) {
                                }

                                String logoName = "";
                                try {
                                    logoName = jObject.get("CHEETAH_M2_LOGONAME").toString();
                                } catch (Exception ex) {
                                }

                                String udp = code;
                                try {
                                    udp = jObject.get("CHEETAH_M2_UDP").toString();
                                } catch (Exception ex) {
                                }

                                String layout = "";
                                try {
                                    layout = jObject.get("CHEETAH_M2_ITEMLAYOUT").toString();
                                } catch (Exception ex) {
                                }

                                String stop = "";
                                try {
                                    stop = jObject.get("CHEETAH_M2_STOPLAYOUT").toString();
                                } catch (Exception ex) {
                                }

                                try {
                                    String ssoUrl = jObject.get("FXO_SSO_URL").toString();
                                    if (ssoUrl != null && ssoUrl.length() > 5) {
                                        M4Profile.setData("SSOURL", ssoUrl, true);
                                    }
                                } catch (Exception ex) {
                                }

                                try {
                                    String[] u = code.split(":");
                                    String cgiUrl = u[1].substring(2);
                                    String port = u[2];
                                    M4Profile.setData("CGI", cgiUrl, true);
                                    M4Profile.setData("UDP", port, true);
                                    MobilSend.CSS_Host = cgiUrl;
                                    MobilSend.CSS_Port = Integer.parseInt(port);
                                    M4Profile.setData("UDPURL", udp, true);
                                    M4Profile.setData("TYP", type, true);

                                    M4Profile.setData("BSK", "", true);
                                    M4Profile.setData("EVT", "", true);
                                    M4Profile.setData("FLG", M4Flag.initFlag(flags), true);
                                    M4Profile.setData("BAT", "1", true);
                                    M4Profile.setData("DIR", "http://secure12.fleetapp.example/cgi-bin/CssGetDrivingDirs.cgi", true);
                                    M4Profile.setData("MURL", imagesUrl, true);
                                    M4Profile.setData("LOGO", logoName, true);
                                    M4Profile.setData("LABEL", labelName, true);
                                    M4Profile.setData("ITEMLAYOUT", layout, true);
                                    M4Profile.setData("STOPLAYOUT", stop, true);
                                    // CGI2 is stored even when empty, while the register path
                                    // leaves it out when it is 2 characters or shorter.
                                    M4Profile.setData("CGI2", code2, true);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // This check runs for every reply, whatever the action. When the reply has
                    // key, success and errorMessage and success is true, the handler receives the
                    // key in obj, with arg1 left at its default. A register reply that also has a
                    // key field therefore produces a second message.
                    try {
                        String cliToken = jObject.get("key").toString();
                        boolean success = jObject.getBoolean("success");
                        String errorMessage = jObject.get("errorMessage").toString();

                        if (success && handler != null) {
                            Message msgToSend = handler.obtainMessage();
                            msgToSend.obj = cliToken;
                            handler.sendMessage(msgToSend);
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        // Only a key field longer than 10 characters replaces the stored value.
                        String asKey = jObject.get("scanditKey").toString();
                        if (asKey != null && asKey.length() > 10) {
                            M4Profile.setData("SCANDIT", asKey, true);
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        String ssoUrl = jObject.get("SSOURL").toString();
                    } catch (Exception ex) {
                    }

                    try {
                        // The value is trimmed first, so an all-blank wait time leaves the stored
                        // trigger unchanged.
                        String custTrigger = jObject.get("CustContactWaitTime").toString();
                        if (custTrigger != null)
                            custTrigger = custTrigger.trim();
                        if (custTrigger != null && !custTrigger.equals("")) {
                            M4Profile.setData("CUSTWAITTIMETRIGGER", custTrigger, true);
                        }
                    } catch (Exception ex) {
                    }

                    try {
                        // Both lists are read in one try, so a reply without idnumber also skips
                        // kinship.
                        String idNumberTypes = jObject.get("idnumber").toString();
                        if (idNumberTypes != null) {
                            M4Profile.setData("IDNUMBERLIST", idNumberTypes, true);
                        }
                        String kinShipTypes = jObject.get("kinship").toString();
                        if (kinShipTypes != null) {
                            M4Profile.setData("KINSHIPLIST", kinShipTypes, true);
                        }

                    } catch (Exception ex) {
                    }

                    // The state list is read only for the idstatelist action, while the checks
                    // around it run for every reply.
                    if (action != null && action.contains("idstatelist")) {
                        try {
                            String idStateList = jObject.get("StateReqID").toString();
                            if (idStateList != null) {
                                M4Profile.setData("IDSTATELIST", idStateList, true);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    // As above, DeliveryImageTypes is read only when PickupImageTypes is present.
                    try {
                        String pickupList = jObject.get("PickupImageTypes").toString();
                        if (pickupList != null) {
                            M4Profile.setData("PICKUPIMAGETYPES", pickupList, true);
                        }
                        String deliveryList = jObject.get("DeliveryImageTypes").toString();
                        if (deliveryList != null) {
                            M4Profile.setData("DELIVERYIMAGETYPES", deliveryList, true);
                        }

                    } catch (Exception ex) {
                    }

                    try {
                        // Without a success flag the stop list is not read
                        jObject.getBoolean("success");

                        try {
                            jObject.getString("message");
                        } catch (Exception ex) {
                        }

                        // Any missing field in any stop or item aborts the whole list, and
                        // InactiveOrderList keeps its previous orders.
                        JSONArray jStops = jObject.getJSONArray("stops");
                        if (jStops != null) {
                            ArrayList<InactiveOrder> orders = new ArrayList<InactiveOrder>();
                            for (int i = 0; i < jStops.length(); i++) {
                                JSONObject jStop = jStops.getJSONObject(i);
                                InactiveOrder order = new InactiveOrder();
                                order.setDropNo(jStop.getInt("dropNo"));
                                order.setTicket(jStop.getString("ticket"));
                                order.setSchedDate(jStop.getString("schedDate"));
                                order.setAddress(jStop.getString("address"));
                                order.setCity(jStop.getString("city"));
                                order.setState(jStop.getString("state"));
                                order.setZip(jStop.getString("zip"));
                                order.setStatusMessage(jStop.getString("status"));
                                order.setCustomerName(jStop.getString("customerName"));
                                order.setStopType(jStop.getString("stopType"));
                                order.setSerialNo(jStop.getString("serialNo"));

                                JSONArray jItems = jStop.getJSONArray("items");
                                if (jItems != null) {
                                    ArrayList<InactiveOrderItem> items = new ArrayList<InactiveOrderItem>();
                                    for (int k = 0; k < jItems.length(); k++) {
                                        JSONObject jItem = jItems.getJSONObject(k);
                                        InactiveOrderItem item = new InactiveOrderItem();
                                        item.setLineNo(jItem.getInt("lineNo"));
                                        item.setModel(jItem.getString("model"));
                                        item.setDescription(jItem.getString("description"));
                                        // Each item keeps a reference back to its order, and the
                                        // order holds the item list, so the two refer to each
                                        // other.
                                        item.setOrder(order);

                                        items.add(item);
                                    }
                                    order.setItems(items);
                                }

                                orders.add(order);
                            }

                            // The shared list is replaced only after every stop has parsed.
                            InactiveOrderList.setOrders(orders);
                        }
                    } catch (Exception e) {
                        // Any reply without success or stops lands here and logs a stack trace.
                        e.printStackTrace();
                    }

                    try {
                        // errorCode, errorDescription, checkSumMatch and checkSum must all be
                        // present, or the relay-center block is skipped.
                        int errorCode = jObject.getInt("errorCode");
                        String errorDescription = jObject.getString("errorDescription");
                        boolean checkSumMatch = jObject.getBoolean("checkSumMatch");

                        String checkSum = jObject.getString("checkSum");
                        // The new checksum is saved as CSRC only when the server reports that the
                        // checksums differ.
                        if (checkSum != null && !checkSumMatch) {
                            M4Profile.setData("CSRC", checkSum, true);
                        }
                        if (!checkSumMatch) {
                            JSONArray jRelayCenters = jObject.getJSONArray("relayCenters");
                            if (jRelayCenters != null) {
                                String[] centers = new String[jRelayCenters.length()];
                                for (int i = 0; i < jRelayCenters.length(); i++) {
                                    JSONObject jCenter = jRelayCenters.getJSONObject(i);
                                    String marketId = jCenter.getString("marketID");
                                    if (marketId != null)
                                        marketId = marketId.trim();
                                    String centerNo = jCenter.getString("centerNumber");
                                    if (centerNo != null)
                                        centerNo = centerNo.trim();
                                    String centerName = jCenter.getString("centerName");
                                    if (centerName != null)
                                        centerName = centerName.trim();
                                    String address = jCenter.getString("address");
                                    if (address != null)
                                        address = address.trim();
                                    String city = jCenter.getString("city");
                                    if (city != null)
                                        city = city.trim();
                                    String state = jCenter.getString("state");
                                    if (state != null)
                                        state = state.trim();
                                    String zip = jCenter.getString("zip");
                                    if (zip != null)
                                        zip = zip.trim();
                                    // A nine-digit zip with a zero suffix is cut to five digits:
                                    // "123450000" becomes "12345".
                                    if (zip.endsWith("0000")) {
                                        zip = zip.substring(0, 5);
                                    }
                                    // For example, city Springfield, state IL and zip 62701 give
                                    // "Springfield, IL 62701".
                                    String cityState = String.format("%s, %s %s", city, state, zip);
                                    String phone = jCenter.getString("phone");
                                    if (phone != null)
                                        phone = phone.trim();
                                    // Phones longer than 5 characters are dashed as 3, 3 and the
                                    // rest: "5551234567" becomes "555-123-4567", and a 6-character
                                    // value ends with a bare dash, as in "555-123-".
                                    if (phone.length() > 5) {
                                        phone = String.format("%s-%s-%s", phone.substring(0, 3), phone.substring(3, 6), phone.substring(6));
                                    }

                                    String openTime = jCenter.getString("openTime");
                                    if (openTime != null)
                                        openTime = openTime.trim();
                                    String closeTime = jCenter.getString("closeTime");
                                    if (closeTime != null)
                                        closeTime = closeTime.trim();
                                    // For example, open 08:00 and close 17:00 give "08:00 -
                                    // 17:00".
                                    String openHours = String.format("%s - %s", openTime, closeTime);
                                    double latitude = jCenter.getDouble("latitude");
                                    double longitude = jCenter.getDouble("longitude");

                                    // Each record is checksum|marketID|centerNumber|address|city,
                                    // state zip|open - close|phone|lat|lon|name|. %f gives six
                                    // decimals with a dot, for example 40.712800.
                                    String center =
                                            String.format(Locale.US, "%s|%s|%s|%s|%s|%s|%s|%f|%f|%s|", checkSum, marketId, centerNo, address, cityState, openHours, phone, latitude, longitude,
                                                    centerName);
                                    centers[i] = center;
                                }
                                // The manager receives the array only after every center has been
                                // built, so one bad center means populate is not called at all.
                                RelayCenterManager mgr = new RelayCenterManager();
                                mgr.populate(centers);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // When the reply is not JSON, the stream is drained to its end and the text is
                // dropped.
                String line = "";
                String toParseString = "";
                while ((line = in.readLine()) != null) {
                    toParseString = toParseString.concat(line);
                }
            }
        } catch (Exception e) {
            // Network, TLS and HTTP-status failures all end here. The caller gets no return value,
            // and no handler message is sent.
            e.printStackTrace();

        } finally {
            // Runs on every exit path, so the HTTPS connection is released and the reader is
            // closed even after a failure.
            if (httpsUrlConnection != null) {
                httpsUrlConnection.disconnect();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e("processResponse", "Error closing stream", e);
                }
            }
        }
    }

    /**
     * Sends the same register/{user}/{device}/ GET as getImageTypeLists, with no action. Which
     * values get stored depends only on which fields the reply contains.
     */
    public void getScanditAppKey(InputStream keyStore, String userId, String deviceId) {
        getDataFromApi(apiUrl() + String.format("register/%s/%s/", userId, deviceId), "GET", "", "JSON", keyStore, null, null, null, null);
    }

    public void getSignatureLists(InputStream keyStore, String userId, String locale) {
        // The locale sent is Locale.getDefault().getDisplayLanguage(), the language name written
        // in the device's own language, such as English or Deutsch.
        String jsonString = String.format("{ \"key\": %s, \"locale\": %s }", jsonText(userId), jsonText(Locale.getDefault().getDisplayLanguage()));
        getDataFromApi(apiUrl() + "registerlocale", "POST", "JSON", "JSON", keyStore, jsonString, null, null, null);
    }

    public void getImageTypeLists(InputStream keyStore, String userId, String deviceId) {
        getDataFromApi(apiUrl() + String.format("register/%s/%s/", userId, deviceId), "GET", "", "JSON", keyStore, null, null, null, null);
    }

    public void getIDStateList(InputStream keyStore, String userId, String deviceId) {
        // The idstatelist action is the only difference from the two calls above, and it enables
        // the StateReqID check.
        getDataFromApi(apiUrl() + String.format("register/%s/%s/", userId, deviceId), "GET", "", "JSON", keyStore, null, null, null, "idstatelist");
    }

    public void getRelayCentersList(InputStream keyStore, String userId, String deviceId, String checkSum) {
        // The reply is handled by the relay-center check, which rebuilds the centers only when the
        // server reports a checksum mismatch.
        String jsonString = String.format("{ \"key\": %s, \"phone\": %s, \"checksum\": %s }", jsonText(userId), jsonText(deviceId), jsonText(checkSum));
        getDataFromApi(apiUrl() + "fxorelaycenters", "POST", "JSON", "JSON", keyStore, jsonString, null, null, null);
    }

    public void unArrive(InputStream keyStore, String driverId, String serialNo, String storeNo) {
        // The three values become raw path segments, and the reply goes through the general field
        // checks only.
        getDataFromApi(apiUrl() + String.format("unarrivestop/%s/%s/%s", driverId, serialNo, storeNo), "GET", "", "JSON", keyStore, null, null, null, null);
    }

    public void getLoadInCheckList(InputStream keyStore, String userId, String deviceId, String driverId, String beginDate, String endDate) {
        // The begin and end dates are sent as strings in whatever format the caller supplies.
        String jsonString =
                String.format("{ \"key\": %s, \"phone\": %s, \"driverId\": %s, \"beginDate\": %s, \"endDate\": %s }", jsonText(userId), jsonText(deviceId), jsonText(driverId), jsonText(beginDate), jsonText(endDate));
        getDataFromApi(apiUrl() + "loadin", "POST", "JSON", "JSON", keyStore, jsonString, null, null, null);
    }

    public void getLoadOutCheckList(InputStream keyStore, String userId, String deviceId, String driverId, String beginDate, String endDate) {
        String jsonString =
                String.format("{ \"key\": %s, \"phone\": %s, \"driverId\": %s, \"beginDate\": %s, \"endDate\": %s }", jsonText(userId), jsonText(deviceId), jsonText(driverId), jsonText(beginDate), jsonText(endDate));
        getDataFromApi(apiUrl() + "loadout", "POST", "JSON", "JSON", keyStore, jsonString, null, null, null);
    }

    public void sendCallAheadStatus(InputStream keyStore, String userId, String deviceId, String serialNos, String status) {
        // serialNos is placed between brackets without quoting, so the caller must pass ready-made
        // JSON array elements: "\"A1\",\"B2\"" becomes ["A1","B2"].
        String jsonString =
                String.format("{ \"key\": %s, \"phone\": %s, \"serialnos\": [%s], \"status\": %s }", jsonText(userId), jsonText(deviceId), serialNos, jsonText(status));
        getDataFromApi(apiUrl() + "macys/callahead", "POST", "JSON", "JSON", keyStore, jsonString, null, null, null);
    }

    public void resequenceRoute(InputStream keyStore, String userId, String routeId, String serialNos) {
        // routeId and serialNos are inserted as raw JSON, so routeId must already be a valid JSON
        // value, such as a number or a quoted string.
        String jsonString =
                String.format("{ \"key\": %s, \"routeID\": %s, \"serialnos\": [%s] }", jsonText(userId), routeId, serialNos);

        getDataFromApi(apiUrl() + "routesequence", "POST", "JSON", "JSON", keyStore, jsonString, null, null, null);
    }

    public void register(InputStream keyStore, String userToken, String cID, String build, String locale, Handler handler) {
        // Sends the fixed text test as the version and Android as dev, together with the escaped
        // token and cID.
        String jsonString =
                String.format("{ \"key\": %s, \"cID\": %s, \"version\": %s, \"dev\": %s }", jsonText(userToken), jsonText(cID), jsonText("test"), jsonText("Android"));

        // The register action sends the reply into Register with userToken as the client id, so
        // the token is stored as CLI, and the handler learns the result through arg1.
        getDataFromApi(registrationUrl() + String.format("webapi/register"), "POST", "JSON", "JSON", keyStore, jsonString, handler, userToken, "register");
    }

    public void regKeyLookup(InputStream keyStore, String storeNumber, Handler handler)
    {
        String jsonString =
                String.format("{ \"storeNumber\": %s }", jsonText(storeNumber));
        // mobilekeylookup matches no action branch, so the handler hears only from the general key
        // check: a message with obj set to the key when success is true.
        getDataFromApi(mobileKeyLookupUrl() + String.format("CVSMobileKeyLookup/webapi/mobilekeylookup"), "POST", "JSON", "JSON", keyStore, jsonString, handler, null, "mobilekeylookup");
    }

    public void getServerState(InputStream keyStore, String userToken, String cID, String build, String locale) {
        String jsonString =
                String.format("{ \"key\": %s, \"cID\": %s, \"version\": %s, \"dev\": %s }", jsonText(userToken), jsonText(cID), jsonText("test"), jsonText("Android"));
        // The getserverstate action stores DRER and DRSTATE and may trigger
        // MobilSend.ServerRecovery. No handler is passed.
        getDataFromApi(registrationUrl() + String.format("webapi/recovery"), "POST", "JSON", "JSON", keyStore, jsonString, null, userToken, "getserverstate");
    }

    public void getRegConfigs(InputStream keyStore, String userToken, String cID, String build, String locale) {
        String jsonString =
                String.format("{ \"key\": %s, \"cID\": %s, \"version\": %s, \"dev\": %s }", jsonText(userToken), jsonText(cID), jsonText("test"), jsonText("Android"));
        // The getregconfigs action writes the configuration keys directly and sends no handler
        // message.
        getDataFromApi(registrationUrl() + String.format("webapi/getRegConfigs"), "POST", "JSON", "JSON", keyStore, jsonString, null, userToken, "getregconfigs");
    }

    public void putToTruckCompartment(String trailerScancode, String trackingNo) {
        Date currentTime = new Date(System.currentTimeMillis());
        // The time is formatted in UTC with milliseconds and a literal Z, matching ISO 8601 UTC
        // form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String sDate = sdf.format(currentTime);
        String jsonString = String.format("{ \"active\": true, \"eventTimestamp\": %s, \"trackableScancode\": %s, \"toLocationScancode\": %s }", jsonText(sDate), jsonText(trackingNo), jsonText(trailerScancode));
        // The base is the CROSSDOCKURL that registration stored, and trackingNo goes into the path
        // unescaped. No certificate stream is passed, so unless the URL names tws or esb, the
        // platform's default trust applies. getDataFromApi adds the AuthToken header for this
        // action on HTTPS only.
        getDataFromApi(M4Profile.getData("CROSSDOCKURL") + String.format("/trackables/s/%s/events/scan", trackingNo), "POST", "JSON", "JSON", null, jsonString, null, null, "puttotruckcomp");
    }
}
