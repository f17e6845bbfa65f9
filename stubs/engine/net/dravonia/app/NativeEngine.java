// STAND-IN (see README): not the real part; it only lets the project's code run here.
package net.dravonia.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * STAND-IN for the native drawing engine behind MicroBrowser's jni_ methods (a renderer, not
 * rebuilt). It fetches the page through HttpReq and the HttpQueue, keeps it in the cache dir,
 * logs each result into a .log.txt file there and draws a plain page: the URL, the HTTP result,
 * the last press and the edit value. Its licence answer always refuses.
 */
public class NativeEngine {

    private static final String TAG = "NativeEngine";
    private static FileWriter log = null;

    private final MicroBrowser mb;
    private MBUpdParam mbp;
    private String url = null;
    private volatile String result = "";
    private volatile String press = "";
    private final StringBuffer presses = new StringBuffer();
    private int width = 0, height = 0;
    private boolean redraw = false;
    private volatile int requested = NativeView.UPD_NONE;

    public NativeEngine(MicroBrowser mb) {
        this.mb = mb;
    }

    public int init(Bitmap bitmap, int w, int h) {
        reinit(bitmap, w, h);
        return NativeView.INIT_OK;
    }

    public void reinit(Bitmap bitmap, int w, int h) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        redraw = true;
    }

    /** The licence is refused: always 0. */
    public int setMBParam(String key, MBUpdParam p) {
        mbp = p;
        return 0;
    }

    public void setStartURL(String u) {
        setNewURL(u, mbp);
    }

    /** A null URL is the config page; any other is fetched through the HTTP queue. */
    public void setNewURL(String u, MBUpdParam p) {
        url = u;
        result = "";
        redraw = true;
        if (p == null)
            return;
        p.isFirstConfigPage = (u == null);
        if (u != null)
            new HttpReq(u).putHttpRequest(this, p, 0);
    }

    public void setHttpResult(HttpReq req) {
        if (req.httpResultCode == 200) {
            String name = req.sUrl.substring(req.sUrl.lastIndexOf('/') + 1);
            req.saveDataIntoFile(name.isEmpty() ? "@default.htm" : name);
            result = "HTTP " + req.httpResultCode + ", " + req.size + " bytes";
        } else {
            result = "HTTP " + req.httpResultCode + ", " + req.getErrorMessage();
        }
        log(req.sUrl + ": " + result);
        redraw = true;
    }

    /** Asks for one update event, after the caller has set the MBUpdParam fields it reads. */
    public void raise(int event) {
        requested = event;
    }

    public int update(Bitmap bitmap, long dt, MBUpdParam p) {
        if (bitmap == null && width == 0) {
            // the plain page's size, reported before the first bitmap exists
            p.pageWidth = 800;
            p.pageHeight = 600;
        }
        int ev = requested;
        requested = NativeView.UPD_NONE;
        if (ev != NativeView.UPD_NONE)
            return ev;
        if (redraw) {
            redraw = false;
            return NativeView.UPD_REDRAW;
        }
        return NativeView.UPD_NONE;
    }

    public void render(Bitmap bitmap) {
        Canvas c = new Canvas(bitmap);
        c.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(16);
        paint.setAntiAlias(MicroBrowser.mAntiAlias);
        c.drawText(url == null ? "Config page" : url, 10, 30, paint);
        c.drawText(result, 10, 60, paint);
        c.drawText(press, 10, 90, paint);
        if (mbp != null && mbp.sEditValue != null)
            c.drawText(mbp.sEditValue, 10, 120, paint);
    }

    /** -1 outside the page, an object in its left half, a draggable one (bit 30) in its right. */
    public int getSelectableObjectAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height)
            return -1;
        return (x < width / 2) ? 1 : (0x40000000 | 2);
    }

    public void mouse(String what, int x, int y) {
        press = what + " " + x + "," + y;
        presses.append(what).append(' ');
        redraw = true;
    }

    /** The kinds of the presses so far, e.g. "press drag release ". */
    public String getPresses() {
        return presses.toString();
    }

    public String getResult() {
        return result;
    }

    public int onBackPressed(MBUpdParam p) {
        return 0;
    }

    private static synchronized void log(String line) {
        try {
            if (log == null)
                log = new FileWriter(new File(MicroBrowser.cacheDir, "engine.log.txt"), true);
            log.write(line + "\n");
            log.flush();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static synchronized void closeLog() {
        try {
            if (log != null)
                log.close();
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }
        log = null;
    }
}
