package net.dravonia.app;

/**
 * Constants shared across the app.
 */
public interface AppInfo {

    public static final String  TAG="WebVisu2";             //  Debug Tag

    public static final String  PREF_FILE_NAME="preferences";

    /**
     * XmlWebVisuWriter writes it into the agreement tag; XmlWebVisuReader expects it there.
     */
    public static final String  mAgreementNumber="3";
    public static final String  MB_APP_NAME="WebVisu";      //  name of App Browser
    public static final String  COPYRIGHTS="";              //  free text
    public static final int     BUILD_NR=110;

    //  Intent Extras
    public static final String  X_MB_START_URL="startURL";
    public static final String  X_MB_TRUST_CERT="MB_TRUST_CERT";
    public static final String  X_MB_URL_DONE="MB_URL_DONE";

    /// Let the system take care over imersive full screen mode
    public static final boolean useImmersiveFullScreen=false;

    /// Show URL entry line if UserInterface is available
    public static final boolean useUIWebControl=true;

    /// Expected (allowed) Server info
    public static final String HTTP_SERVER_ALLOWED="WAGO_Webs";

    /**
     * Value in seconds, as the suffix states.
     */
    public static final int     COOKIES_RESET_TIME_S=60;

    /// Use Google License Verification Library
    public static final boolean LVL_EN=false;

}
