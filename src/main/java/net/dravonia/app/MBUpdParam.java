/*
 * Holds the mutable state for one content update: the target address, cookies and auth headers,
 * page size and scroll position, and flags for the loading step. The constructor sets the defaults
 * and takes the language from the system locale. copyTargetInfo carries the connection fields over
 * from another instance, and setHttpContext writes the stored credentials onto a connection, so it
 * must run before that connection connects.
 */
package net.dravonia.app;

import android.support.annotation.Keep;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * parameters for one content-update of MB
 */
@Keep
public class MBUpdParam
{
   public int sta;
   public int validityDays;
   public String sMessage;
   public String sMessageBox;
   public String errMessage;
   public boolean isLoading;
   public String sHref;
   public String sPage;
   public String sVpiXtraTag;
   public String sHttpServer;
   public int pageWidth;
   public int pageHeight;
   public int scrollerX;
   public int scrollerY;
   public boolean cacheEnabled;
   public boolean clearCache;
   public boolean isFirstConfigPage;
   public boolean startAct;
   public int ltime_s;
   public long ltime_ms;
   public boolean newHref;
   public boolean newSize;
   public boolean newPage;
   public boolean isProxyAuth;
   public String wwwAuthorization;
   public String proxyAuthorization;
   public String sCookie;
   public String sSetCookies;
   public boolean newSetCookies;
   public int iEditType;
   public String sEditName;
   public String sEditValue;
   public String location;
   public int httpCode;
   public int sip;
   public int screenWidth;
   public int screenHeight;
   public int isWebVisu;
   public int notify_flags;
   public String language;
   public String pckName;
   public int fileCounter;

   /**
    * Fields not set here keep Java defaults (null, 0 or false), such as sHref, validityDays and
    * httpCode. isFirstConfigPage starts true.
    */
   public MBUpdParam()
   {
      sta = 0;
      pageWidth = 0;
      pageHeight = 0;
      scrollerX = 0;
      scrollerY = 0;
      cacheEnabled = false;
      clearCache = false;
      isFirstConfigPage = true;
      isLoading = false;
      errMessage = null;
      isProxyAuth = false;
      sCookie = null;
      newSetCookies = false;
      sip = 0;
      screenWidth = 0;
      screenHeight = 0;
      notify_flags = 0;

      //default language from 'system':
      Locale l;
      // Locale.getLanguage gives the lowercase language code, for example "en" for English.
      l = Locale.getDefault();
      language = l.getLanguage();
   }

   /**
    * Copies only auth, cookie, redirect location, server and isWebVisu fields. Page geometry,
    * href, page content and load flags of this instance stay as they were.
    */
   public void copyTargetInfo(MBUpdParam p)
   {
      errMessage = p.errMessage;
      isProxyAuth = p.isProxyAuth;
      wwwAuthorization = p.wwwAuthorization;
      proxyAuthorization = p.proxyAuthorization;
      location = p.location;
      sCookie = p.sCookie;
      sSetCookies = p.sSetCookies;
      newSetCookies = p.newSetCookies;
      sHttpServer = p.sHttpServer;
      isWebVisu = p.isWebVisu;
   }

   public void setHttpContext(HttpURLConnection r)
   {
      // Each header is added only when its field is non-null, so a null value sends no header.
      // setRequestProperty replaces any earlier value for the same key.
      if(sCookie != null)
      {
         r.setRequestProperty("Cookie", sCookie);
      }
      if(wwwAuthorization != null)
      {
         r.setRequestProperty("Authorization", wwwAuthorization);
      }
      if(proxyAuthorization != null)
      {
         r.setRequestProperty("Proxy-Authorization", proxyAuthorization);
      }
   }

}
