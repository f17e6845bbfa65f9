/*
 * Downloads a device's start HTML page and the visualization files it names into the app cache,
 * and reports progress to the owning activity. startUrlJump starts a LoadingThread, which first
 * waits for any aborted predecessor and then runs onURLJump. onURLJump fetches the page through
 * downloadFileFromUrl, classifies it with checkHtmlFileContent and, for the two recognized applet
 * types, downloads every file named in its parameters. downloadFileFromUrl follows redirects and
 * keeps cookies in the WebView CookieManager. On HTTP 401/407, a VPI-Login tag or a certificate
 * failure it stops and opens a dialog on the UI thread, whose answer stores credentials or a
 * host-specific trust manager and asks the activity to reload. The loading thread and the UI
 * thread both touch mMBP, c_Url, isHtmlFile and the dialog widgets.
 */
package net.dravonia.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pritator.webvisu.R;

import info.guardianproject.netcipher.client.TlsOnlySocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import net.dravonia.app.util.NetworkState;

/**
 * One instance holds the per-jump state that is shared by the loading thread and the dialog
 * callbacks; onReceiveValue only logs the Boolean it receives, such as the result of a cookie
 * removal.
 */
public class Target implements AppInfo, ValueCallback<Boolean> {

	// results of the HTML file check
	public final static int RES_IMASTER = 1;
	/**
	 * RES_IMASTER and RES_WEBVISU_V2 are returned by checkHtmlFileContent and stored in
	 * mMBP.isWebVisu; 0 there means neither applet type was found.
	 */
	public final static int RES_WEBVISU_V2 = 2;
	// user response dialogs
	public final static int RES_HTTP_AUTH = 10;
	/**
	 * Stored in isLogin while the dialog is open, so that onAuthenticating knows which kind of
	 * login the entered values are for.
	 */
	public final static int RES_VPI_LOGIN = 11;
	/**
	 * onAuthenticating answers this value only by logging the location and aborting the jump.
	 */
	public final static int RES_SBC_LOGIN = 12;
	/**
	 * Returned by checkHtmlFileContent for a zero-delay refresh meta tag that carries a URL; the
	 * target is left in mMBP.location.
	 */
	public final static int RES_META_REDIRECT = 9;

	// HTTP connection timeout in milliseconds
	public static final int CONNECTION_TIMEOUT_MS = 15000;  // 15 seconds

	// remember parameters needed here
	public MBUpdParam mMBP = null;
	/**
	 * Static, so it outlives this instance; it is set at the start of every jump and again once
	 * the server check has passed.
	 */
	public static MBUpdParam lastMBUpdParam = null;
	/**
	 * Copied from the activity at construction; it only gates the extra Log output.
	 */
	public boolean verbose;
    // remember entered user name of authentication dialog
    private static String lastVpiUserName = null;
    /**
     * Static, so the last entered user names prefill the dialogs across instances; the password
     * field is cleared before each showing.
     */
    private static String lastAuthUserName = null;
    // set while a new URL is reloaded after a meta redirect
    boolean bReloadNewUrl = false;
    // set while an AlertView is displayed
    boolean bUIAlertViewVisible = false;
    // some stuff for alternative SSL stuff
    private static HostnameVerifier defaultHostnameVerifier = null;
    /**
     * Both stay null until the user accepts the certificate warning; getHttpURLConnection installs
     * them as process-wide defaults whenever they are non-null.
     */
    private static HostnameVerifier hostnameVerifier = null;
    private static TrustManager[] trustAllCerts = null;
    // the one host whose certificate the user confirmed
    private static String trustedHost = null;

    /**
     * True only after a certificate was accepted and the current URL's host string equals the
     * accepted host exactly.
     */
    public boolean userTrustSslCertificate() {
        return trustAllCerts != null && c_Url != null && c_Url.getHost().equals(trustedHost);
    }

    /**
     * The old thread is handed to the new one so the new thread can join it before using the
     * shared fields; abort only sets a flag and does not interrupt a blocking read.
     */
    public void startUrlJump(MBUpdParam mbup) {
        if (thread!=null) abort();
        thread = new LoadingThread(thread, mbup);
        thread.start();
    }

    /**
     * Only a running thread can be flagged. onURLJump polls the flag between downloads, and run
     * then returns without calling onUrlJumpDone. Returns false when no thread exists or it has
     * already left the running state.
     */
    public boolean abort() {
        if (thread != null && thread.getLoadingState() == LoadingThread.STATE_RUNNING) {
            thread.setLoadingState(LoadingThread.STATE_ABORT);
            return true;
        }
        return false;
    }

    /**
     * The activity decides how the jump is restarted after credentials, a login or a certificate
     * decision.
     */
    private void reloadUrl() {
        myActivity.onReloadUrl();
    }

    private void onAbortUrlJump() {
        myActivity.onUserAbortUrlJump();
    }

    private void onHtmlFileDone() {
        myActivity.onHtmlFileDone();
    }

    /**
     * nFiles is the number of files fetched, 1 for a page with no recognized applet, or 0 on
     * failure.
     */
    private void onUrlJumpDone(int nFiles) {
        myActivity.onUrlJumpDone(nFiles);
    }

    /**
     * Must run on the UI thread, so callers post it with runOnUiThread. The login type is stored
     * in isLogin so the OK handler can pick it up. Nothing is shown once the activity is gone, and
     * the jump then ends with no done callback.
     */
    private void openAuthenticationDlg(int what) {
        if(!myActivity.isGone()) {
            upassTF.clearFocus();
            isLogin = what;
            getAuthentDlg().show();
        }
    }

    /**
     * The dialog is built once and reused. The three widgets are created in the constructor, so
     * the text that downloadFileFromUrl puts into them before each showing is what the dialog
     * displays. OK passes the trimmed values to onAuthenticating; Cancel or back aborts the jump.
     */
    private AlertDialog getAuthentDlg() {
        if (authentDlg == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            unameTF.setHint(R.string.user);
            unameTF.setSingleLine();
            upassTF.setHint(R.string.password);
            upassTF.setSingleLine();
            upassTF.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            LinearLayout myAuthView = new LinearLayout(context);
            myAuthView.setOrientation(LinearLayout.VERTICAL);
            myAuthView.addView(realmTV);
            myAuthView.addView(unameTF);
            myAuthView.addView(upassTF);
            builder.setMessage(R.string.auth_required)
                    .setIcon(R.mipmap.info)
                    .setTitle(title)
                    .setCancelable(true)
                    .setView(myAuthView)
                    .setPositiveButton(context.getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            // Trimming also removes leading and trailing spaces from the password
                            // before it is used.
                            onAuthenticating(unameTF.getText().toString().trim(), upassTF.getText().toString().trim());
                        }
                    })
                    .setNegativeButton(context.getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            onAbortUrlJump();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            onAbortUrlJump();
                        }
                    });
            authentDlg = builder.create();
        }
        return authentDlg;
    }

    /**
     * Dispatches on the login type stored by openAuthenticationDlg; any unknown value aborts the
     * jump.
     */
    private void onAuthenticating(final String username, final String password) {
        if(isLogin == RES_HTTP_AUTH) {
            lastAuthUserName = username;
            // Do HTTP Basic Authentication
            setCredentials(username, password);
            reloadUrl();
        } else if (isLogin == RES_VPI_LOGIN) {
            Log.v(TAG, "VPI-Login, " + c_Url);
            lastVpiUserName = username;
            // do VPI Login only if protocol is http(s):// and remote is found
            if ((c_Url.getProtocol().equalsIgnoreCase("http")
                    || c_Url.getProtocol().equalsIgnoreCase("https"))
                    && c_Url.getPath().startsWith("/remote/")) {
                // extract base URL from url
                int iPos = c_Url.toString().indexOf("/remote/");
                final String sBaseURL = c_Url.toString().substring(0, iPos);
                Log.v(TAG, " BaseURL " + sBaseURL);
                // The login performs network I/O, so it runs on a worker thread. The reload is
                // posted back to the UI thread afterwards, and the boolean result of
                // doVpiLoginFromBaseUrl is not consulted.
                new Thread(new Runnable() {
                    public void run() {  // start runIt
                        doVpiLoginFromBaseUrl(sBaseURL, username, password);
                        if (!myActivity.isGone()) {
                            myActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    reloadUrl();   // start auth. after Login on new thread
                                }   // end run
                            });
                        }
                    }   // end run
                }).start();    // end thread
            } else {
                onAbortUrlJump();
            }
        } else if (isLogin == RES_SBC_LOGIN) {
            // SBC login is answered only with a log entry and an abort.
            Log.e(TAG, "SBC-Login, " + mMBP.location);
            onAbortUrlJump();
        } else {
            onAbortUrlJump();
        }
    }

    /**
     * Sends the URL-encoded user and password as query parameters to vpilogin. If the reply
     * contains "<p>Welcome", it fetches vpihome. Returns true whenever vpihome loads with HTTP
     * 200, whether or not "Available Targets" appears; that text only selects the log line. Any
     * exception aborts the jump and returns false.
     */
    boolean doVpiLoginFromBaseUrl(String sBaseUrl, String sUserName, String sPassword) {
        try {
            // login form query of SPIDER or new SPIDER
            String sUrl = sBaseUrl + String.format("/servlet/vpilogin?user=%s&password=%s",
                    URLEncoder.encode(sUserName, "UTF-8"), URLEncoder.encode(sPassword, "UTF-8"));
            HttpReq httpr = new HttpReq(sUrl);
            // loadDataFromUrl's result is compared with HTTP_OK, and the body is decoded as UTF-8
            // only when data is present.
            if (httpr.loadDataFromUrl(mMBP) == HttpURLConnection.HTTP_OK && httpr.data != null) {
                String sResult = new String(httpr.data, "utf-8");
                if (sResult.contains("<p>Welcome") ) {
                    Log.v(TAG, "VPI: Welcome");
                    // try download vpihome page to check login status
                    sUrl = sBaseUrl + "/servlet/vpihome";
                    httpr = new HttpReq(sUrl);
                    if (httpr.loadDataFromUrl(mMBP) == HttpURLConnection.HTTP_OK) {
                        sResult = new String(httpr.data, "utf-8");
                        if (sResult.contains("<h3>Available Targets")) {
                            Log.v(TAG, "VPI: Login succeed!");
                        } else {
                            Log.v(TAG, sResult);
                        }
                        return true;    // vpihome page loaded
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            onAbortUrlJump();
        }
        return false;
    }

    /**
     * Built once and reused. Yes marks the current host as trusted and reloads; No or cancel
     * aborts the jump.
     */
    private AlertDialog getSslCertWarnDlg() {
        if (sslCertificateDlg == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.confirm_bypass_ssl)
                    .setIcon(R.mipmap.info)
                    .setTitle(title)
                    .setCancelable(true)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, final int id) {
                            disableSslCertificateValidation();
                            reloadUrl();
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            onAbortUrlJump();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                            onAbortUrlJump();
                        }
                    });
            sslCertificateDlg = builder.create();
        }
        return sslCertificateDlg;
    }

    /**
     * Called from the loading thread, so the dialog is posted to the UI thread, which checks
     * isGone again because the activity may finish in between. The flag is set at once so that
     * LoadingThread.run returns without reporting the jump as done.
     */
    private void showSSLCertificateWarning() {
        if(!myActivity.isGone()) {
            myActivity.runOnUiThread(new Runnable() {
                public void run() {
                    if(!myActivity.isGone()) {
                        getSslCertWarnDlg().show();
                    }
                }   // end run
            });
            bUIAlertViewVisible = true;
        }
    }

    /**
     * Builds "Basic " plus Base64 of "user:password" in auth_encoding. For example, "u" and "p"
     * give "u:p", which encodes to "dTpw", so the header value is "Basic dTpw". The value is
     * stored as the proxy or the server authorization, depending on the last challenge.
     */
    private void setCredentials(final String uname, final String password) {
        if (mMBP != null) {
            String auth = uname + ":" + password;
            String encoding;
            try {
                // auth_encoding comes from the challenge's encoding= parameter and defaults to
                // ISO-8859-1; an unknown charset name falls back to the platform default bytes.
                encoding = Base64.encodeToString(auth.getBytes(auth_encoding), Base64.DEFAULT);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                encoding = Base64.encodeToString(auth.getBytes(), Base64.DEFAULT);
            }
            // Base64.DEFAULT ends its output with a line break, which is cut off here because a
            // header value must not contain one.
            int len = encoding.length();
            if(encoding.endsWith("\n"))
                len--;
            if(encoding.endsWith("\r"))
                len--;
            // init this as HTTP Basic Authentication header
            if (mMBP.isProxyAuth)
                mMBP.proxyAuthorization = "Basic " + encoding.substring(0, len);
            else
                mMBP.wwwAuthorization = "Basic " + encoding.substring(0, len);
        }
        // Also installs a process-wide Authenticator for HttpURLConnection's own challenge
        // handling. authCounter is reset to 0 at the start of each download, so the first
        // challenge gets the credentials. A second challenge clears the stored header, removes the
        // Authenticator and returns null, so the 401/407 reaches the code and the dialog opens
        // again.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                PasswordAuthentication passwordAuth = null;
                if (authCounter > 0) {      // is it the second try?
                    // ok, give up and reset
                    if (mMBP.isProxyAuth)
                        mMBP.proxyAuthorization = null;
                    else
                        mMBP.wwwAuthorization = null;
                    // reset the Authenticator to ensure not wrong order of responses on HTTP 401/407
                    Authenticator.setDefault(null);
                } else {
                    authCounter++;
                    passwordAuth = new PasswordAuthentication(uname, password.toCharArray());
                }
                return passwordAuth;
            }
        });
    }

	/**
	 * Only on platforms older than Froyo does this turn off keep-alive for the whole process
	 * through the system property.
	 */
	private void disableConnectionReuseIfNecessary() {
		// HTTP connection reuse which was buggy pre froyo
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

    /**
     * Records the current host as trusted. It builds a trust manager that delegates to the
     * platform default except when the handshake peer host equals trustedHost, in which case
     * server chains are accepted without a check. The hostname verifier likewise accepts
     * trustedHost and otherwise defers to the saved default. An exception is only printed, and the
     * fields keep their earlier values.
     */
    private void disableSslCertificateValidation() {
        try {
        	if(defaultHostnameVerifier==null) {
        		// The original default is captured only once. Later calls may come after
        		// getHttpURLConnection has installed hostnameVerifier as the default, and
        		// capturing that would make verify call itself.
        		defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        	}
        	Log.w(TAG, "disableSslCertificateValidation()");
            trustedHost = c_Url.getHost();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initializes the factory with the system CA store; its first manager
            // serves as the fallback check.
            tmf.init((KeyStore) null);
            final X509ExtendedTrustManager systemTrust = (X509ExtendedTrustManager) tmf.getTrustManagers()[0];
            // Create a trust manager that does not validate certificate chains of the confirmed host
            trustAllCerts = new TrustManager[] { new X509ExtendedTrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            	@Override
                public void checkClientTrusted(
                		X509Certificate[] certs, String authType) {
                }
            	@Override
                public void checkServerTrusted(
                		X509Certificate[] certs, String authType) throws CertificateException {
                    // The two-argument form carries no peer host, so it always applies the system
                    // check.
                    systemTrust.checkServerTrusted(certs, authType);
                }
            	@Override
                public void checkClientTrusted(X509Certificate[] certs, String authType, Socket socket) {
                }
            	@Override
                public void checkServerTrusted(X509Certificate[] certs, String authType, Socket socket) throws CertificateException {
                    // The peer host is taken from the handshake session, which is the host the
                    // connection was opened to.
                    if (!((SSLSocket) socket).getHandshakeSession().getPeerHost().equals(trustedHost))
                        systemTrust.checkServerTrusted(certs, authType, socket);
                }
            	@Override
                public void checkClientTrusted(X509Certificate[] certs, String authType, SSLEngine engine) {
                }
            	@Override
                public void checkServerTrusted(X509Certificate[] certs, String authType, SSLEngine engine) throws CertificateException {
                    if (!engine.getPeerHost().equals(trustedHost))
                        systemTrust.checkServerTrusted(certs, authType, engine);
                }
            }
            };
            // Create a host name verifier that trusts the confirmed host
            hostnameVerifier =
            		new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return hostname.equals(trustedHost) || defaultHostnameVerifier.verify(hostname, session);
						}
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, and it acts only if disableSslCertificateValidation ran at least once. Clearing both
     * fields makes the next getHttpURLConnection build a default TLS context. The default socket
     * factory and the saved verifier are reinstalled for the process.
     */
    public static void restoreDefaultSslCertificateValidation() {
    	if(defaultHostnameVerifier!=null) {
    		// reset SSLSocketFactory
    	    hostnameVerifier = null;
    	    trustAllCerts = null;
    		try {
    			Log.v(TAG, "RestoreDefaultSslCertificateValidation()");
				HttpsURLConnection.setDefaultSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
	            HttpsURLConnection.setDefaultHostnameVerifier(defaultHostnameVerifier);
    	    } catch(Exception e) {
				e.printStackTrace();
    	    }
    	}
    }

    /**
     * Opens "http" URLs directly and sends every other protocol through the TLS branch. Each call
     * builds a new SSLContext with the default trust or the user-confirmed manager and wraps it in
     * the library's TLS-only socket factory. It installs the factory as the process-wide default
     * before opening, so the new connection uses it. The verifier is replaced only when one
     * exists.
     */
    private HttpURLConnection getHttpURLConnection(URL url) throws IOException {
        final HttpURLConnection httpCon;
        if (url.getProtocol().equals("http")) {
            httpCon = (HttpURLConnection) url.openConnection();
        } else {
			SSLContext sslcontext;
			try {
				sslcontext = SSLContext.getInstance("TLS");
				if(trustAllCerts==null) {
					sslcontext.init(null, null, null);
				} else {
					sslcontext.init(null, trustAllCerts, new SecureRandom());
				}
			} catch (NoSuchAlgorithmException |KeyManagementException e) {
				// Wrapped as an unchecked exception, which none of downloadFileFromUrl's
				// IOException handlers catch, so it propagates to its caller.
				throw new IllegalArgumentException(e);
			}
			// Tell the URLConnection to use our SSLSocketFactory
		    SSLSocketFactory tlsOnly = new TlsOnlySocketFactory(sslcontext.getSocketFactory(), false);
    	    HttpsURLConnection.setDefaultSSLSocketFactory(tlsOnly);
		    if(hostnameVerifier!=null) {
			    HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
		    }
		    httpCon  = (HttpURLConnection) url.openConnection();
        }
        return httpCon;
    }

	/**
	 * Downloads sURL into out and returns true only when more than 0 bytes were read. It returns
	 * false when it opened a dialog, which also sets bUIAlertViewVisible, and on errors, which
	 * leave a message in mMBP.errMessage. mMBP must be set, or an IllegalStateException
	 * propagates.
	 */
	private boolean downloadFileFromUrl(final String sURL, OutputStream out) {
        // we need this for later reuse
        HttpURLConnection httpCon = null;

        String sError = null;   // no error detected
        boolean bReturnValue = false;
		try {
            Log.v(TAG, sURL);
			// check for correctly set login user on new call
			if (mMBP == null) {
				throw new IllegalStateException("mMBP is null");
			}
            // fresh begin
            isLogin = 0;
            authCounter = 0;
            disableConnectionReuseIfNecessary();

            // Read all the text returned by the server
            int httpCode;
            CookieManager cookieManager = CookieManager.getInstance();

            //due to possible redirections get the current URL from
            URL url = new URL(sURL);
            // Each pass opens a new connection, attaches the cookies stored for the origin and
            // connects. On 301, 302, 305, 307 or 308 with a Location header, it resolves the
            // target and loops; any other outcome leaves the loop.
            do {    // while new redirection
                // c_Url is set before connecting so that a certificate decision and relative
                // Location values refer to the URL actually requested.
                c_Url = url;
                httpCon = getHttpURLConnection(url);
			    httpCon.setConnectTimeout(CONNECTION_TIMEOUT_MS);
			    // Cookies are stored and looked up per scheme, host and port, as cut by
			    // getBaseUrl.
			    String baseURL = getBaseUrl(url);
                if (cookieManager != null) {
                    final String sCookie = cookieManager.getCookie(baseURL);
                    if (sCookie != null) {
                        mMBP.sCookie = sCookie;
                    }
                }
                // mMBP receives the connection before connect() and after sCookie was refreshed,
                // so the request carries the current cookie.
                mMBP.setHttpContext(httpCon);
                httpCon.connect();
                httpCode = httpCon.getResponseCode();
                // check if a redirection has occurred and store the new URL in this case
                c_Url = httpCon.getURL();
                if(!url.toString().equals(c_Url.toString())) {
                    Log.v(TAG, " HTTP redirection: " + c_Url.toString());
                    mMBP.location = c_Url.toString();
                }
                // http server response
                if(verbose)
                    Log.v(TAG, " HTTP: " + httpCode );
                mMBP.sHttpServer = httpCon.getHeaderField("Server");
                if (verbose && mMBP.sHttpServer != null && isHtmlFile)
                    Log.v(TAG, " Server: " + mMBP.sHttpServer );
                if (isHtmlFile) {
                    // Read only for the main page; later files keep the value the page set.
                    mMBP.sVpiXtraTag = httpCon.getHeaderField("X-Vpi-Tag");
                }
                if (verbose && mMBP.sVpiXtraTag != null)
                    Log.v(TAG, " X-Vpi-Tag: " + mMBP.sVpiXtraTag);
                // check for new "Login to the VPI portal" concept
                if (mMBP.sVpiXtraTag != null && mMBP.sVpiXtraTag.startsWith("VPI-Login")) {
                    // we do VPI Login
                    realmTV.setText("VPI-Login\n ");
                    unameTF.setText(lastVpiUserName != null ? lastVpiUserName : "");
                    upassTF.setText("");
                    myActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            openAuthenticationDlg(RES_VPI_LOGIN);
                        }
                    });
                    bUIAlertViewVisible = true;
                    return false;   // do not continue
                }
                if (cookieManager != null) {
                    // Each Set-Cookie is stored under the origin, then synced and read back, so
                    // sCookie holds the merged cookie string for the next request.
                    List<String> sHCs = HttpReq.getSetCookies(httpCon);
                    if (sHCs != null) {
                        for (String sHC : sHCs) {
                            if (verbose)
                                Log.v(TAG, " Set-Cookie: " + sHC);
                            cookieManager.setCookie(baseURL, sHC);
                        }
                        cookieSyncManager.getInstance().sync();
                        mMBP.sCookie = cookieManager.getCookie(baseURL);
                    }
                }
                // check if a redirection is pending
                if(httpCode == HttpURLConnection.HTTP_MOVED_PERM
                        || httpCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || httpCode == HttpURLConnection.HTTP_USE_PROXY
                        || httpCode == 307      // temporary redirect
                        || httpCode == 308 ) {  // permanent redirect
                    String location = httpCon.getHeaderField("Location");
                    Log.v(TAG, " HTTP redirection to " + location);
                    // With no output stream a redirect counts as success without being followed;
                    // every call in this class passes a stream.
                    if(out==null) {
                        return true;
                    }
                    if(location != null) {
                        // An absolute http(s) Location is used as it is; any other value, such as
                        // "/plc/start.htm", is resolved against c_Url.
                        if(URLUtil.isHttpUrl(location) || URLUtil.isHttpsUrl(location))
                            url = new URL(location);
                        else
                            url = new URL(c_Url, location);
                        mMBP.location = url.toString();
                        continue;
                    }
                }
                // Also reached for a redirect code without a Location header, whose body is then
                // read like any other response.
                break;
            } while(true);

            // http authentication required (HTTP or proxy)
            String auth_header = null, realm = null;
            // The status line (header field 0) is logged first, then the challenge header is read
            // for parsing.
            if(httpCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                mMBP.isProxyAuth = false;
                auth_header = httpCon.getHeaderField(0);
                Log.v(TAG, auth_header);
                auth_header = httpCon.getHeaderField("WWW-Authenticate");
            } else if (httpCode == HttpURLConnection.HTTP_PROXY_AUTH) {
                mMBP.isProxyAuth = true;
                auth_header = httpCon.getHeaderField(0);
                Log.v(TAG, auth_header);
                auth_header = httpCon.getHeaderField("Proxy-Authenticate");
            }
            if (auth_header != null) {
                Log.v(TAG, auth_header);
                // authentication headers
                // WWW-Authenticate: Basic realm="..."
                // WWW-Authenticate: Basic realm="...", encoding="utf-8"
                if (auth_header.startsWith("Basic ")) {
                    // Extracts the realm. For `Basic realm="Plant 1"`, i is moved past the opening
                    // quote and the scan stops at the next quote, giving "Plant 1". An unquoted
                    // value runs to the next quote or to the end of the header.
                    int i = auth_header.toLowerCase(Locale.US).indexOf("realm=");
                    realmTV.setText("");
                    if (i > 0) {
                        i += "realm=".length();
                        if (auth_header.charAt(i) == '"')
                            i++;
                        int realm_end = i;
                        while (realm_end < auth_header.length() && auth_header.charAt(realm_end) != '"')
                            realm_end++;
                        realm = auth_header.substring(i, realm_end);
                        realmTV.setText(realm);
                    }
                    // The charset is reset for every challenge. For `encoding="utf-8"`, the same
                    // quote handling yields "utf-8" for setCredentials.
                    auth_encoding = "ISO-8859-1";
                    i = auth_header.toLowerCase(Locale.US).indexOf("encoding=");
                    if (i > 0) {
                        i += "encoding=".length();
                        if (auth_header.charAt(i) == '"')
                            i++;
                        int encoding_end = i;
                        while (encoding_end < auth_header.length() && auth_header.charAt(encoding_end) != '"')
                            encoding_end++;
                        auth_encoding = auth_header.substring(i, encoding_end);
                    }
                    // Only the user name is prefilled, from the last HTTP login.
                    unameTF.setText(lastAuthUserName != null ? lastAuthUserName : "");
                    upassTF.setText("");
                    myActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            openAuthenticationDlg(RES_HTTP_AUTH);
                        }
                    });
                    bUIAlertViewVisible = true;
                    return false;   // Popup opened on user to enter user name and password
                }
            }

			// Reads in 4 KB chunks until read returns -1 (or 0), writing to out when it is present
			// and counting the bytes.
			InputStream is = httpCon.getInputStream();
			int totalSize = httpCon.getContentLength();
			if(totalSize!=-1 && isHtmlFile && verbose) {
				Log.v(TAG, " Content-Length: " + totalSize);
			}
			int downloadedSize = 0; 
			byte[] buffer = new byte[4096];
			int bufferLength = 0; //used to store a temporary size of the buffer
			while ((bufferLength = is.read(buffer)) > 0) {
				if(out!=null)
					out.write(buffer,0,bufferLength);
				downloadedSize += bufferLength;
			}
			if(isHtmlFile && verbose)
				Log.v(TAG, " Downloaded:    " + downloadedSize );
			// An empty body counts as failure even with HTTP 200.
			bReturnValue = downloadedSize > 0;
		} catch (SSLHandshakeException e) {
			sError = "Invalid Server SSL Certificate!?\n\n" + e.toString() + "\nCause: " + e.getCause();
			Log.e(TAG, sError);
			// Security check
			if (e.getCause() instanceof CertificateException) {
				sError = null;
				showSSLCertificateWarning();
			}				
		} catch (MalformedURLException e) {
            sError = HttpReq.errIncorrectLink;
			Log.e(TAG, e.toString());
		} catch (FileNotFoundException e) {
	        sError = HttpReq.errNoWebVisu;
			Log.e(TAG, e.toString());
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, e.toString());
		    // NetworkState tells "no network on the device" apart from "server not reachable".
		    if(new NetworkState(context).isNetworkAvailable()) {
		    	sError = HttpReq.errNoConnection;
		    } else {
		        sError = HttpReq.errNoNetwork;
		    }
		} finally {
			// Runs on every path, including the early returns for dialogs and redirects.
			if (httpCon!=null) httpCon.disconnect();
		}
		
		// Only errors caught above reach this point with mMBP set, because a null mMBP has already
		// thrown; the message is prefixed and stored for the activity.
		if (sError != null)	{
            sError = HttpReq.errorIs + " " + sError;
            mMBP.errMessage = sError;
            bReturnValue = false;
        }
		return bReturnValue;
	}

    public String getBaseUrl(URL url) {
        String baseURL = url.toString();
        if(url.getProtocol().equalsIgnoreCase("http") || url.getProtocol().equalsIgnoreCase("https")) {
            int iPos = baseURL.indexOf('/', 10);
            if(iPos>0)
                baseURL = baseURL.substring(0, iPos);
        }
        return baseURL;
    }

    /**
     * Check for device HTML file (e.g. IMASTER or webMI)
     * @param sHtmlContent string decoded from the first HTTP GET result
     * @return RES_META_REDIRECT, RES_IMASTER, RES_WEBVISU_V2 or 0
     */
    int checkHtmlFileContent(String sHtmlContent) {
        // Matching runs on a lowercased copy, while the redirect target is cut from the original
        // string at the same offsets, so the URL keeps its case.
        int retv = 0;
        int iPos;
        // remove any tailing stuff behind </html>
        String sLowHtml = sHtmlContent.toLowerCase();
        // The search for "</html>" starts 6 characters past the opening tag, and the copy is cut
        // there so that text after the page is not matched.
        iPos = sLowHtml.indexOf("<html>");  // we allow no space characters on this html tag!
        if (iPos == -1)
            iPos=sLowHtml.indexOf("<!doctype html>"); // WebVisu-MI
        if(iPos!=-1) {
            // we expect "</html>" without space
            iPos = sLowHtml.indexOf("</html>", iPos + 6); // "<html>".length());
            if(iPos>0)
                sLowHtml = sLowHtml.substring(0, iPos);
        }

        // read http-equiv="refresh"
        iPos = sLowHtml.indexOf("<meta http-equiv=\"refresh\"");
        if (iPos > 0) {
            // 26 is the length of `<meta http-equiv="refresh"`. Only a zero-delay refresh counts,
            // and content=, url= and the closing quote must all lie before the tag's '>'. For
            // example, `<meta http-equiv="refresh" content="0; url=start.htm">` sets location to
            // "start.htm". The +10 skips `content="0`.
            iPos += 26;
            int iPos2;
            int iStart;
            iPos2=sLowHtml.indexOf('>', iPos);
            iPos = sLowHtml.indexOf("content=\"0", iPos);
            if (iPos > 0 && iPos < iPos2) {
                iPos = sLowHtml.indexOf("url=", iPos + 10);
                if (iPos > 0 && iPos < iPos2) {
                    iStart = iPos + 4;
                    iPos = sLowHtml.indexOf('"', iStart);
                    if (iPos > 0 && iPos < iPos2) {
                        mMBP.location = sHtmlContent.substring(iStart, iPos);
                        return RES_META_REDIRECT;
                    }
                }
            }
        }
        // search for IMASTER or WEBVISU
        iPos = sLowHtml.indexOf("<applet ");
        if (iPos>0) {
            int iPos2;
            iPos2=sLowHtml.indexOf('>',iPos + "<applet ".length());
            iPos = sLowHtml.indexOf("code=", iPos + "<applet ".length() );
            if (iPos>0 && iPos<iPos2) {
                iPos += 5;
                if (sLowHtml.charAt(iPos) == '"')
                    iPos++;
                if (sLowHtml.startsWith("imaster", iPos)) {
                    retv = RES_IMASTER;
                } else if (sLowHtml.startsWith("webvisu", iPos)) {
                    retv = RES_WEBVISU_V2;
                }
            }
        }
        return retv;
    }

    /**
     * mState is volatile because abort writes it from the UI thread while the loading thread polls
     * it.
     */
    class LoadingThread extends Thread {
        static final int STATE_DONE = 0;
        static final int STATE_RUNNING = 1;
        static final int STATE_ABORT = 2;
        volatile int mState;
        // the aborted jump before this one, and this jump's parameters
        private LoadingThread previous;
        private final MBUpdParam mbup;

        public LoadingThread(LoadingThread previous, MBUpdParam mbup){
            super("LoadingThread");
            this.previous = previous;
            this.mbup = mbup;
        }

        public void start() {
            // Set before the thread starts, so an abort issued right after startUrlJump already
            // sees the thread as running.
            mState = STATE_RUNNING;
            super.start();
        }

        public void run(){
            // the aborted previous jump ends its download before this one uses the shared fields;
            // one that hangs is waited for one connection timeout at most
            try {
                if (previous != null)
                    previous.join(CONNECTION_TIMEOUT_MS);
            } catch (InterruptedException e) {
                // An interrupt while waiting ends this jump without any callback.
                return;
            }
            // Dropping the reference keeps each finished thread from holding on to the chain of
            // earlier ones.
            previous = null;
            // mMBP is switched only after the previous download has finished or timed out, because
            // that download writes through mMBP.
            mMBP = mbup;
            lastMBUpdParam = mMBP;
            int nFiles = 0;
            // Returns without onUrlJumpDone when the jump was aborted, a dialog is showing or a
            // meta reload was posted. The two flags are cleared so that the next jump starts
            // fresh.
            if (isRunning()) {
                nFiles = onURLJump(this);
                if (!isRunning())
                    return;
                if(bUIAlertViewVisible) {
                    bUIAlertViewVisible=false;
                    return;
                }
                if(bReloadNewUrl) {
                    bReloadNewUrl=false;
                    return;
                }
            }
            // Called on the loading thread, not on the UI thread.
            onUrlJumpDone(nFiles);
            mState = STATE_DONE;
        }

        public void setLoadingState(int state) {
            mState = state;
        }

        public int getLoadingState() {
            return mState;
        }

        public boolean isRunning() {
            return mState == STATE_RUNNING;
        }
    }
    /**
     * The latest jump, replaced by every startUrlJump.
     */
    private LoadingThread thread = null;

    /**
     * Returns the number of files fetched, 1 for a page with no recognized applet, or 0 on failure
     * or abort. Results go into mMBP (isWebVisu, errMessage, sHref, location).
     */
    private int onURLJump(LoadingThread thread) {
        int nFiles = 0;
        ByteArrayOutputStream entryBaos;
        int iPos;

        // Read all the text returned by the server
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        // Results of the previous jump are cleared before anything is downloaded.
        mMBP.isWebVisu = 0;
        mMBP.errMessage = null;
        // normalize first URL
		try {
        	URL url = new URL(mMBP.sHref);
        	// use normalized URL further on
        	mMBP.sHref = url.toString();
            if (url.getPath().length() == 0) {
				mMBP.sHref = mMBP.sHref + "/";
			}
		} catch (MalformedURLException e1) {
			mMBP.errMessage = context.getText(R.string.failed_to_load) + "\n " + mMBP.sHref + "\n" + HttpReq.errorIs + " " + e1.getLocalizedMessage();
	        Log.e(TAG, mMBP.errMessage);
	        return nFiles;
		}
        mMBP.sHttpServer = null;
        mMBP.location = null;
        mMBP.sVpiXtraTag = null;
        // True only during the main page download, where it enables capture of the Server and
        // X-Vpi-Tag headers and the size logs.
        isHtmlFile = true;
        if (downloadFileFromUrl(mMBP.sHref,baos)) {
            if (!thread.isRunning()) {
                return nFiles;
            }
        	isHtmlFile = false;
	        int res = 0;
	        try {
		        // ISO-8859-1 maps each byte to one char, so any body decodes and the offsets
		        // follow the bytes.
		        String sHtmlContent = baos.toString("ISO-8859-1");
		        res = checkHtmlFileContent(sHtmlContent);
		        // check if ended with META http-equiv refresh
		        if(res == RES_META_REDIRECT) {
                    if (mMBP.location != null) {
                        URL url;
                        // A relative meta target is resolved against c_Url, the final URL of the
                        // page.
                        if (URLUtil.isHttpUrl(mMBP.location) || URLUtil.isHttpsUrl(mMBP.location))
                            url = new URL(mMBP.location);
                        else
                            url = new URL(c_Url, mMBP.location);
                        mMBP.sHref = url.toString();
                        // need processing here the new URL
                        if (!myActivity.isGone()) {
                            // The flag is set before posting so that run returns without
                            // onUrlJumpDone. When the activity is gone, no reload is posted and
                            // run reports 0 files.
                            bReloadNewUrl = true;
                            myActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    reloadUrl();   // reload the new URL
                                }   // end run
                            });
                        }
                        return nFiles;
                    }
                }
	        } catch (UnsupportedEncodingException e) {
		        e.printStackTrace();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            // A non-null location here means an HTTP redirect happened, so sHref becomes the final
            // URL and the files resolve against it.
            if(mMBP.location!=null) {
                Log.v(TAG, " HTTP Redirect: " + mMBP.location);
                mMBP.sHref = c_Url.toString();
                // normalize first URL from redirection to be sure it has trailing '/'
                if (c_Url.getPath().length() == 0)
                    mMBP.sHref += "/";
            }
            // check if the device is a supported web server
            if (HTTP_SERVER_ALLOWED != null) {
                if (mMBP.sHttpServer == null) {
                    mMBP.errMessage = context.getText(R.string.invalid_device).toString();
                    return nFiles;
                }
                if (mMBP.sHttpServer.startsWith("VPI-Portal"))
                    mMBP.sHttpServer = HTTP_SERVER_ALLOWED; // accept the VPI portal
                if (!mMBP.sHttpServer.startsWith(HTTP_SERVER_ALLOWED)) {
                    mMBP.errMessage = context.getText(R.string.invalid_device).toString();
                    return nFiles;
                }
            }
            // store some stuff as last successful used
            lastMBUpdParam = mMBP;
	        if (res == RES_IMASTER || res == RES_WEBVISU_V2) {
	        	// store found download type of WebVISU from device
	        	mMBP.isWebVisu = res;
                onHtmlFileDone();
		        iPos = mMBP.sHref.lastIndexOf('/');
		        if(iPos>0) {
		        	nFiles++;
		        	++iPos;
		        	final String sFileName;
		            sFileName = mMBP.sHref.substring(iPos);
                    String sRealFileName = sFileName;
		            int ic = sFileName.indexOf('?');
		            if (ic >= 0) {
		            	sRealFileName = sFileName.substring(0, ic);
		                mMBP.sHref = mMBP.sHref.substring(0, mMBP.sHref.indexOf('?'));
		            }
		            if (sRealFileName.length()==0)
		            	sRealFileName="@default.htm";
		            File folder = context.getCacheDir();
                    File entryFile = new File(folder, sRealFileName);
                    if (verbose)
                        Log.d(TAG, entryFile.toString());
		            try {
                        // openCacheFile refuses names that resolve outside the cache directory;
                        // the IOException is only printed and the jump goes on.
                        FileOutputStream fos = openCacheFile(folder, entryFile);
		            	if (baos.size() > 0)
                            fos.write(baos.toByteArray());
		            	fos.close();
		            } catch (IOException e) {
			            e.printStackTrace();
					}
                    if (!thread.isRunning())
                        return nFiles;
			        URL url1;
			        boolean isWebvisu = false;
                    try {
                        url1 = new URL(mMBP.sHref.substring(0, iPos));

				        final String sHtmlContent = baos.toString("Cp1252");
				        // The presence of a STARTVISU parameter selects the XML branch; without
				        // it, the property list below is downloaded.
				        if (getParameter(sHtmlContent, "STARTVISU") != null)
					        isWebvisu = true;
				        if (!isWebvisu) {
	                        // collect all the data from all given imaster.jar files
	                        String[] sProps = {
	                            "MainTEQName",
	                            "InitCoTEQName",
	                            "InitPPOASCIIName",
	                            "IMASTERHTMLTAGSFILEName",
	                            "StaticHTMLTagsFileName",
	                            "MessageBox",
	                            // TEQ
	                            "KEYPAD_TEQ",
	                            "ALPHAPAD_TEQ",
	                        };
	                        // Each property's value names a file relative to url1. If the first
	                        // one (MainTEQName) fails, the loop stops; any other failure is
	                        // skipped. errMessage is cleared after every attempt, so a failed
	                        // secondary file does not fail the jump.
	                        for (int i = 0; i<sProps.length; i++) {
                                if (!thread.isRunning())
                                    return nFiles;
	                            if (sProps[i] == null)
	                                continue;
	                            if (sProps[i].endsWith(".teq"))
	                                sRealFileName = sProps[i];
	                            else
	                                sRealFileName = getParameter(sHtmlContent, sProps[i]);
	                            if (sRealFileName != null && sRealFileName.length() > 0) {
                                    URL fileUrl = new URL(url1, sRealFileName);
                                    entryBaos = new ByteArrayOutputStream();
                                    if (downloadFileFromUrl(fileUrl.toString(), entryBaos)) {
                                        if (!thread.isRunning())
                                            return nFiles;
                                        nFiles++;
                                        if (entryBaos.size() > 0) {
                                            entryFile = new File(folder, sRealFileName);
                                            if (verbose)
                                                Log.d(TAG, entryFile.toString());
                                            try {
                                                FileOutputStream fos = openCacheFile(folder, entryFile);
                                                fos.write(entryBaos.toByteArray());
                                                fos.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        } else
                                            Log.w(TAG, "File " + sRealFileName + " is empty!");
                                    } else {
                                        if (i == 0)
                                            break; // if main TEQ faulty then break out
                                    }
                                    mMBP.errMessage = null;
	                            }
	                        }
				        } else {
				        	// visu_ini.xml is fetched first because its <compression> value
				        	// decides the names of the other files.
				        	boolean bIsCompressed = false;
	                        // visu_ini.xml tells if the visu files are compressed:
                            // <compression>true</compression>
                            // file name = (start).toLower + '_xml.zip'
	                        // if false: file name = (start).toLower + '.xml'
	                        ByteArrayOutputStream visuIniBaos=new ByteArrayOutputStream();
	                        sRealFileName = "visu_ini.xml";
	                        URL iniUrl = new URL(url1, sRealFileName);
	                        if (downloadFileFromUrl(iniUrl.toString(), visuIniBaos)) {
                                if (!thread.isRunning())
                                    return nFiles;
	                        	nFiles++;
	                        	String sData = visuIniBaos.toString("Cp1252");
		                        // Takes the text between the tag and the next "</"; for example,
		                        // "<compression>true</compression>" gives "true". Boolean.valueOf
		                        // accepts only "true", ignoring case, so any other text, spaces
		                        // included, means uncompressed.
		                        String value = getXmlParameter(sData, "<compression>");
		                        if(value!=null)
		                        	bIsCompressed = Boolean.valueOf(value).booleanValue();
			                    
	                            if (visuIniBaos.size() > 0) {
	                                entryFile = new File(folder, sRealFileName);
	                                if (verbose)
                                        Log.d(TAG, entryFile.toString());
	                                try {
	                                    FileOutputStream fos = openCacheFile(folder, entryFile);
	                                    fos.write(visuIniBaos.toByteArray());
	                                    fos.close();
	                                } catch (IOException e) {
	                                    e.printStackTrace();
	                                }
	                            } else
                                    Log.w(TAG, "File " + sRealFileName + " is empty!");
	                        }
	                        mMBP.errMessage = null;

                            // Each value is lowercased and given a suffix; for example, a
                            // STARTVISU value "Main" becomes "main_xml.zip" when compressed and
                            // "main.xml" otherwise. The null entries are skipped.
                            String[] sProps = {
                                    // .html property
                                    "STARTVISU",
                                    null,   // InitCoTEQName
                                    null,   // InitPPOASCIIName
                                    null,   // IMASTERHTMLTAGSFILEName
                                    "MessageBox",
                                    // MessageBox xml
                                    "KEYPAD_TEQ",
                                    "ALPHAPAD_TEQ",
                            };
	                        for (int i = 0; i<sProps.length; i++) {
	                            if (sProps[i]==null)
	                                continue;
	                            if (sProps[i].endsWith(".xml"))
	                                sRealFileName = sProps[i];
	                            else {
	                            	sRealFileName=getParameter(sHtmlContent, sProps[i]);
			                        if (sRealFileName != null) {
				                        if (bIsCompressed )
				                        	sRealFileName = sRealFileName.toLowerCase(Locale.US) + "_xml.zip";
				                        else
				                        	sRealFileName = sRealFileName.toLowerCase(Locale.US) + ".xml";
			                        }
	                            }
	                            if (sRealFileName != null && sRealFileName.length() > 0) {
		                        	// The loop stops when the parameter value is one of these two
		                        	// literal script fragments rather than a name.
		                        	if (sRealFileName.startsWith("' + query + '") ||
		                        		sRealFileName.startsWith("\" + startVisu + \"") )
		                        		break;
	                                URL fileUrl = new URL(url1, sRealFileName);
	                                entryBaos = new ByteArrayOutputStream();
	                                if (downloadFileFromUrl(fileUrl.toString(), entryBaos)) {
	                                    if (!thread.isRunning())
	                                        return nFiles;
	                                    nFiles++;
	                                    if (entryBaos.size() > 0) {
	                                        entryFile = new File(folder, sRealFileName);
	                                        if (verbose)
                                                Log.d(TAG, entryFile.toString());
	                                        try {
	                                            FileOutputStream fos = openCacheFile(folder, entryFile);
	                                            fos.write(entryBaos.toByteArray());
	                                            fos.close();
	                                        } catch (IOException e) {
	                                            e.printStackTrace();
	                                        }
	                                    } else
                                            Log.w(TAG, "File " + sRealFileName + " is empty!");
	                                } else {
	                                    // Only a failure of the first file (the STARTVISU file)
	                                    // stops the loop; other failures are skipped.
	                                    if (i == 0)
	                                        break; // if main XML file then break out
	                                }
	                                mMBP.errMessage = null;
	                            }
	                        }
                      }
			            Log.v(TAG,"Files: " + nFiles);
                    } catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
		        }
	        } else {
                // A page with no recognized applet is reported as 1 file even though nothing was
                // cached.
                Log.v(TAG,"Is not MicroBrowser stuff!");
	            isHtmlFile = false;
	            return 1;
	        }
        } else {
        	// downloadFileFromUrl has already stored the message; a download that stopped for a
        	// dialog leaves none.
        	if(mMBP.errMessage!=null) {
                Log.e(TAG, mMBP.errMessage);
	        }
        }
        isHtmlFile = false;
		return nFiles;
	}
	
	/**
	 * lastTime is in seconds, like now_s. All cookies are removed once more than
	 * COOKIES_RESET_TIME_S has passed, and cookies are accepted afterwards in every case.
	 */
	public void cleanupSince(long lastTime) {
    	long now_s = System.currentTimeMillis() / 1000;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if(now_s-lastTime>COOKIES_RESET_TIME_S) {
			cookieManager.removeAllCookie();
        }
	}
	
	// overrides 
	@Override
	public void onReceiveValue(Boolean value) {
        Log.v(TAG, "Remove cookie: " + value );
	}

	private static FileOutputStream openCacheFile(File folder, File file) throws IOException {
		// The base ends with the separator, so a sibling directory such as "cache2" does not pass
		// the prefix test; "../" names and links that resolve outside the folder throw.
		String base = folder.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(base))
			throw new IOException("File " + file + " is outside of " + folder);
		return new FileOutputStream(file);
	}

	/**
	 * Returns the text between the first occurrence of sParam and the next "</", or null. A tag at
	 * index 0 counts as not found because of the iPos>0 test.
	 */
	String getXmlParameter(String sData, String sParam) {
		int iPos = sData.indexOf(sParam);
		String sResult = null;
		if (iPos>0) {
			int istart=iPos + sParam.length();
			if ((iPos = sData.toLowerCase(Locale.US).indexOf("</", istart)) > 0)
				sResult = sData.substring(istart, iPos);
		}
		return sResult;
	}

    /**
     * Finds the first occurrence of the name and the first "value=" after it, matched
     * case-insensitively, then returns the text up to the next quote. For example, `<param
     * name="STARTVISU" value="Main">` gives "Main", and `value=""` gives "". The first character
     * of the value is always taken, even if it is a quote.
     */
    String getParameter(String sHtmlContent, String sParameter) {
        int iPos = sHtmlContent.indexOf(sParameter);
		String sResult = null;
		if (iPos>0) {
		    if ((iPos = sHtmlContent.toLowerCase(Locale.US).indexOf("value=", iPos)) > 0) {
		        iPos += "value=".length();
			    if(sHtmlContent.charAt(iPos) == '"') {
			        iPos++;
			        if(sHtmlContent.charAt(iPos) == '"')
			        	return "";
			    }
			    int indexEnd = iPos + 1;
			    if ((indexEnd = sHtmlContent.indexOf('"', indexEnd)) > 0)
				    sResult = sHtmlContent.substring(iPos, indexEnd);
		    }
		}
		return sResult;
	}

	/**
	 * The dialog widgets are created once here and reused by every dialog. The CookieSyncManager
	 * is created for the sync after Set-Cookie.
	 */
	public Target(MyActivity act, String title) {
		this.title = title;
		myActivity = act;
		context = act.getMyActivity();
        verbose = myActivity.isVerbose();
        // cache some stuff
        realmTV = new TextView(context);
        unameTF = new EditText(context);
        upassTF = new EditText(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            realmTV.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        realmTV.setGravity(Gravity.CENTER);
	    realmTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
	    cookieSyncManager = CookieSyncManager.createInstance(context);
    }

    private String title;
    private boolean isHtmlFile = false;
    /**
     * The login type of the open dialog; it is reset to 0 at the start of every download.
     */
    private int isLogin = 0;
    /**
     * The URL of the current or last connection, after redirects. It is used to resolve relative
     * targets, to pick the trusted host and to find the VPI base URL.
     */
    private URL c_Url;
    /**
     * The charset of the last Basic challenge, used by setCredentials.
     */
    private String auth_encoding = "ISO-8859-1";
    /**
     * Counts the answers of the installed Authenticator within one download; it is reset by
     * downloadFileFromUrl.
     */
    private int authCounter = 0;

    private MyActivity myActivity;
    private Context context;

	// store cached dialogs
	private AlertDialog authentDlg;
    private TextView realmTV = null;
	private EditText unameTF = null;
	private EditText upassTF = null;
    private AlertDialog sslCertificateDlg;
    private CookieSyncManager cookieSyncManager;
}
