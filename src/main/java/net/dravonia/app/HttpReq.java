package net.dravonia.app;

import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.Keep;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request and its response; it runs on a thread started by HttpQueue and reports to the
 * native handler given in putHttpRequest.
 */
public class HttpReq {

    public static final String TAG = "HttpReq";

    /**
     * These codes are turned into method names by getRequestMethod.
     */
    public static final int POST = 0;

    public static final int GET = 1;

    public static final int HEAD = 2;

    public static final int PUT = 3;

    public static final int LINK = 4;

    public static final int DELETE = 5;

	public static final int UNLINK = 6;

	///	Request Method (HTTP)
    public int method;

    ///	Application specific verbose level (0: silent, 1 show HTTP header, 2 show progress)
    public int verbose = 0;

    /** connection timeout [ms]
     *
     */
    public int conTimeout_ms = 15000;

    /** receive timeout [ms]
     */
    public int rcvTimeout_ms = 10000;

    ///	HTTP destination URL
    public String sUrl=null;

    ///	HTTP request body
    public byte[] body;

    ///	Request Content-Type Property
    public String contentType;

    ///	HTTP specific result code, valid if connected with the server
    public int httpResultCode;

    ///	HTTP data received from the server
    public byte[] data;

    ///	Responded Content-Type Property
    public String resContentType;

    ///	Responded Content-Encoding Property
    public String resContentEncoding;

    ///	Responded Data Size
    public int size;

    String mError;

    protected MBUpdParam httpContext;

    /**
     * Java specific identifier (Activity, MicroBrowser) of the native handler (to be informed via JNI)
     */
    protected Object nativeHttpReq;
	/**
	 * Milliseconds HttpQueue.entry waits before starting this request.
	 */
	protected int delay;

    public static String errorIs="Error: ";
    public static String errIncorrectLink="Incorrect Link!";
    public static String errNoWebVisu="No WebVisu page found!";
    public static String errNoConnection="No Connection!";
    public static String errNoNetwork="No Network Available!";

    /**
     * Create a HTTP request
     * @param method HTTP  method (GET, POST, ...)
     * @param sUrl Destination URL
     */
    public HttpReq(int method,String sUrl) {
        this.method = method;
        this.sUrl=sUrl;
        httpResultCode=0;
        mError=null;
		this.delay=0;
    }

    /**	Create a HTTP GET request
     * @param sUrl Destination URL
     */
    public HttpReq(String sUrl){
        this(GET,sUrl);
    }

	/**	Set the HTTP request body
	 * @param body Request body
	 * @param contentType Content-Type of the body
	 */
    public void setHttpBody(byte[] body, String contentType) {
        this.body=body;
        this.contentType=contentType;
    }


	/**	Set the HTTP request body from a string (UTF-8 encoded)
	 * @param sBody Request body
	 * @param contentType Content-Type of the body
	 */
    public void setHttpBodyFromString(String sBody, String contentType) {
        this.contentType=contentType;
        try {
            // On an encoding failure, body keeps its previous value.
            this.body=sBody.getBytes("utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }



    @Keep   //  DO NOT CHANGE
    public int loadHttpBodyFromFile(String fileName, String contentType) {

        int len=0;

        body=null;
        this.contentType=contentType;

        FileInputStream in = null;
        try {
            File file = new File(MicroBrowser.cacheDir, fileName);
            // A missing or empty file gives length 0, so body stays null and 0 is returned.
            // Lengths are cast to int.
            if(file.length()>0){
                in  = new FileInputStream(file);
                byte[] buf=new byte[(int) file.length()];
                len=in.read(buf);
                // A single read may return fewer bytes than the file holds. Then body stays null
                // but the partial count is still returned.
                if(len==file.length()){
                    body=buf;
                }
                else {
                    Log.e(TAG, " Failed to load HTTP Body from File, len: " + len+", fsize: "+file.length());
                }
            }
        }
        catch(Exception e){
            Log.e(TAG, " Failed to load HTTP Body from File, "+ e.getMessage());
        }
        finally {
            // closed also when the read fails
            if (in != null)
                try { in.close(); } catch (IOException e) { }
        }

        return len;
    }


	/**
	 * Request a HTTP access
	 * @return 1 if the request was queued, 0 if the queue is full
	 */
    @Keep   //  DO NOT CHANGE
    public int putHttpRequest(Object nativeReq,MBUpdParam context, int delayed) {
        nativeHttpReq=nativeReq;
        httpContext=context;
        this.delay=delayed;
        // Returns 1 when queued and 0 when the queue already holds 100 requests.
        if(HttpQueue.getInstance().addHttpReq(this))
        	return 1;
        return 0;
	}

	// workaround helper
    @Keep
	public int putHttpRequest(Object nativeReq,Object context, int delayed){
		// Throws ClassCastException if context is not an MBUpdParam.
		return putHttpRequest(nativeReq,(MBUpdParam)context,delayed);
	}

	@Keep   //  DO NOT CHANGE
    public int loadDataFromUrl() {
        return loadDataFromUrl(httpContext);
    }

    @Keep   //  DO NOT CHANGE
    public int saveDataIntoFile(String fileName) {

        int len=0;
        // Returns 0 when there is no data; otherwise the file in cacheDir is overwritten.
        if(data!=null){
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(new File(MicroBrowser.cacheDir, fileName) );
                out.write(data);
                out.close();
                len=data.length;
            } catch(Exception e){
                Log.e(TAG, " Failed to save data into the File, "+ e.getMessage());
            } finally {
                // closed also when the write fails
                if (out != null)
                    try { out.close(); } catch (IOException e) { }
            }
        }
        return len;
    }

    String getRequestMethod(){
        String s=null;
        // Unknown codes give null, and the connection then keeps its default method, GET.
        switch(method){
        case POST:  s="POST"; break;
        case GET:   s="GET"; break;
        case HEAD:  s="HEAD"; break;
        case PUT:   s="PUT"; break;
        case LINK:	s="LINK"; break;
		case DELETE:  s="DELETE"; break;
		case UNLINK:  s="UNLINK"; break;
        }
        return s;
    }

    @Keep   //  DO NOT CHANGE
    public int loadDataFromUrl(MBUpdParam mbp) {
        int result=0;
        httpResultCode=0;
        data=null;
        if(mbp!=null)
            mbp.httpCode=0;
        if(sUrl!=null){
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            httpResultCode=downloadSingleFile(baos,mbp);
            // Data is kept only for HTTP 200; other codes leave data null and size unchanged. The
            // HTTP code is returned either way.
            if(httpResultCode==HttpURLConnection.HTTP_OK){
            	data=baos.toByteArray();
                if(data==null)
                    return result;
                size=data.length;
            }
        }
        return httpResultCode;
    }

    @Keep   //  DO NOT CHANGE
    public int loadDataFromUrl(Object obj) {
        return loadDataFromUrl((MBUpdParam)obj);
    }


    @Keep   //  DO NOT CHANGE
    public String getErrorMessage() {
        // errorIs already ends with a space, giving for example "Error:  No Connection!"; a null
        // mError prints as "null".
        return errorIs+" "+mError;
    }

    /**
     * Download By URL connection
     * @param out Output stream for the received data
     * @param mbp Update parameters (receives HTTP code and cookies), may be null
     * @return HTTP response code or 0 in case of Error (mError is set)
     */
    private int downloadSingleFile(OutputStream out, MBUpdParam mbp)
    {
        int httpCode=0;
        if(mbp!=null)
            mbp.httpCode=0;
        else {
            Log.e(TAG,"MBUpdParam is null!!!");
        }

        resContentType=null;
        resContentEncoding=null;

        String errMessage=null;
        HttpURLConnection httpCon=null;

        try {
            if(verbose>0)
                Log.v(TAG,getRequestMethod()+" "+sUrl);

            // Allows network access on the current thread, whatever thread policy the caller had
            // set.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	      		StrictMode.ThreadPolicy policy =
	       		new StrictMode.ThreadPolicy.Builder().permitAll().build();
	       		StrictMode.setThreadPolicy(policy);
            }

            URL url = new URL(sUrl);
            String f=url.getPath();
            if(f.indexOf("éäü")>=0)
                Log.d(TAG, "URL: "+url.toString());
            httpCon = (HttpURLConnection) url.openConnection();
            if(mbp!=null)
                mbp.setHttpContext(httpCon);
            httpCon.setConnectTimeout(conTimeout_ms);
            httpCon.setReadTimeout(rcvTimeout_ms);

            if(getRequestMethod()!=null){
                httpCon.setRequestMethod(getRequestMethod());
            }

            // getOutputStream opens the connection itself, so the body is sent before connect(),
            // which then does nothing more.
            if(body!=null){
                httpCon.setDoOutput(true);
                if(contentType!=null){
                    httpCon.setRequestProperty("Content-Type", contentType);
                }
                OutputStream os=httpCon.getOutputStream();
                os.write(body);
                os.close();
            }

            httpCon.connect();

            // The timer starts after connecting and covers only the response code and cookie
            // handling, not the body download.
            long to = System.currentTimeMillis();
            httpCode = httpCon.getResponseCode();

            resContentType = httpCon.getContentType();
            resContentEncoding = httpCon.getContentEncoding();

            if(mbp!=null){
                mbp.httpCode=httpCode;
                if(verbose>0)
                    Log.v(TAG,"Content-Type: "+resContentType );
                if(verbose>0)
                    Log.v(TAG,"Content-Encoding: "+resContentEncoding);
            }

            // copy Cookies from request to Cookie-Manager
            CookieManager cookieManager = CookieManager.getInstance();
            if(cookieManager!=null){
                // every Set-Cookie value of the response reaches the CookieManager
                List<String> setCookieValues=getSetCookies(httpCon);
                if(setCookieValues!=null){

                    String href=getBaseUrl(url);

                    if(verbose>0)
                        Log.v(TAG," Set-Cookie received");
                    for (String setCookieValue : setCookieValues)
                        cookieManager.setCookie(href, setCookieValue);
                    CookieSyncManager.getInstance().sync();

                    if(mbp!=null)
                        mbp.sCookie=cookieManager.getCookie(href);
                }
            }

            long t1 = System.currentTimeMillis();
            // A slow response returns 0 without reading the body, although mbp.httpCode already
            // holds the real code.
            if(t1 - to > conTimeout_ms) {
                if (verbose > 0)
                    Log.v(TAG, " Timeout " + ((t1 - to) / 1000) + " s, httpCode: " + httpCode + " ...");
                return 0;
            }

            // download the file
            if(verbose>0)
                Log.v(TAG," Result: HTTP "+httpCode+" ...");

            // For error statuses this throws, typically FileNotFoundException for 404. httpCode
            // stays set, so the status is returned with mError filled in.
            InputStream is = httpCon.getInputStream();

            int totalSize = httpCon.getContentLength();
            if((totalSize != -1) && (verbose>0))
                Log.v(TAG," Content-Length: "+totalSize);

            int downloadedSize = 0;
            byte[] buffer = new byte[4096];
            int bufferLength = 0;

            // read returns -1 at the end of the stream; the loop also ends on a 0-byte read.
            while ((bufferLength = is.read(buffer)) > 0) {

                if(out!=null){
                    out.write(buffer, 0, bufferLength);
                }

                downloadedSize += bufferLength;
            }

            if(verbose>0)
                Log.v(TAG," Downloaded:    "+downloadedSize);

        } catch (MalformedURLException e) {
            mError=errIncorrectLink;
            errMessage=e.toString();

        } catch (FileNotFoundException e) {
            mError=errNoWebVisu;
            errMessage=e.toString();

        } catch (IOException e) {
            mError=errNoConnection;
            errMessage=e.toString();

        } catch (Exception e) {
            mError=errNoConnection;
            errMessage=e.toString();

        } finally {
            // Runs on every path, including the early timeout return.
            if(httpCon!=null)
                httpCon.disconnect();
        }

        if(errMessage!=null){
            Log.e(TAG,mError);
            Log.e(TAG,"Failed to load\n "+sUrl+"\nError: "+errMessage);
        }

        return httpCode;
    }


    /**
     * Gets the base URL from a full url. Like base url of
     * http://www.server.example/uri/to/document will be: http://www.server.example
     *
     * @param url
     *            The url
     *
     * @return The base URL from the full URL
     */
    public String getBaseUrl(URL url)
    {
        String sUrl=url.toString();
        if (url.getProtocol().equalsIgnoreCase("http")
                || url.getProtocol().equalsIgnoreCase("https"))
        {
            int index=sUrl.indexOf('/',10);
            if(index>0)
                sUrl=sUrl.substring(0, index);
        }
        return sUrl;
    }

    /** All Set-Cookie values of a response, or null if it has none. */
    static List<String> getSetCookies(HttpURLConnection httpCon)
    {
        for (Map.Entry<String, List<String>> header : httpCon.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(header.getKey()))
                return header.getValue();
        return null;
    }

}
