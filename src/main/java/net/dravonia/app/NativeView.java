/*
 * Shows a page that native code renders into a bitmap, and turns touches on it into pan,
 * pinch-zoom, taps and drags. Enabling the view starts a NativeTask thread that calls entry()
 * about every 10 ms while holding the shared token lock. entry() hands mMBP to jni_update, acts on
 * the returned event code and re-renders the bitmap when a redraw is asked for. onDraw paints that
 * bitmap through matrix, which holds the pan and zoom. updateMyPosition copies matrix into myPos
 * and the mMBP scroll fields, and the touch handlers use them to map screen points to bitmap
 * coordinates.
 */
package net.dravonia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.pritator.webvisu.R;

import java.io.File;

/**
 * A view plus its own touch listener, so onTouch receives every event the view gets.
 */
class NativeView extends View implements View.OnTouchListener {
	/**
	 * initCode holds one of these after native init. A successful jni_init whose jni_setMBParam
	 * then returns 0 gives INIT_LIC_ERROR.
	 */
	public static final int INIT_LIC_ERROR = -2;
	public static final int INIT_OK = 0;

	private static final String TAG = "WebVisu2";

	/**
	 * Touch modes. DOWN becomes DRAG after the first event is handled, and UP falls back to NONE.
	 */
	public static final int NONE = 0;
	public static final int DOWN = 1;
	public static final int DRAG = 2;
	public static final int UP = 3;
	public static final int ZOOM = 4;

	// update values for update task:
	public static final int UPD_NONE = 0;
	/**
	 * Codes returned by jni_update and dispatched in handleUpdateEventsFromMicroBrowser. Only
	 * UPD_REDRAW makes it return true.
	 */
	public static final int UPD_REDRAW = 1;
	public static final int UPD_RESIZE_BITMAP = 2;
	public static final int UPD_OPEN_SIP = 3;
	public static final int UPD_DOWNLOAD_FILE = 4;
	public static final int UPD_START_ACTIVITY = 5;
	public static final int UPD_NOTIFY_USER = 6;
	public static final int UPD_SHOW_VALIDITY = 7;	
	public static final int UPD_SHOW_MESSAGEBOX = 8;	
	public static final int UPD_KILLME = 9;	
	public static final int UPD_NOTIFY_FLAGS = 10;
	
	/**
	 * Static, so every instance shares it. The constructor replaces it with the localized string
	 * resource.
	 */
	static public String loading = "Loading...";

	private Bitmap mBitmap = null;
	private boolean _enabled = true;
	private MicroBrowser mMicroBrowser;
	public MBUpdParam mMBP;

	/**
	 * While true, the next initMicroBrowser runs the full jni_init path instead of jni_reinit.
	 * Pause, destroy and UPD_KILLME set it again.
	 */
	public static boolean firstInit = true;

	int mode = NONE;

	boolean isFling = false;
	boolean isPaning = false;
	boolean objDragEnabled = false;
	boolean triggerMouseDown = false;
	boolean isPressed = false;
	/**
	 * Cleared on each ACTION_DOWN and set by every animation step. The delayed pan check in
	 * ACTION_UP only re-layouts if no step ran in between.
	 */
	private boolean onAnimateStepDone = true;
	private boolean firstDraw = true;
	private boolean configChanged = false;

	/**
	 * -1 until jni_init has run.
	 */
	public static int initCode = -1;
	private PointF mid = new PointF();
	private float oldDist = 1f;
	private float totalAnimDx, totalAnimDy;
	private float cumulatedDistX = 0, cumulatedDistY = 0;
	private long lastTime = 0;
	private float speedX = 0, speedY = 0;
	private long startTime, endTime;
	/**
	 * Starts as the display size and becomes the view size once onSizeChanged runs.
	 */
	Point screenSize = new Point();
	/**
	 * Matrix scale copied by updateMyPosition. Screen offsets are divided by it to get bitmap
	 * coordinates.
	 */
	PointF zoomScaleFactor = new PointF(1, 1);
	/**
	 * Copy of the last plain tap's up event, kept to detect a double tap. It is recycled before
	 * being dropped or replaced.
	 */
	MotionEvent eventTap = null;

	/**
	 * Screen rectangle covered by the scaled bitmap.
	 */
	private RectF myPos = new RectF(0, 0, 1, 1);
	private Interpolator animateInterpolator;
	private Matrix matrix;
	private Matrix savedMatrix;
	/**
	 * Translation-only matrix used to draw the pre-scaled copy at the current pan offset.
	 */
	private Matrix matrixOne;
	private GestureDetector gestures;
	/**
	 * Lock shared by the task thread's entry(), onTouch and onDraw, so updates, input and painting
	 * never interleave.
	 */
	private Object token = null;
	/**
	 * Copy of mBitmap at the current scale. It is set to null whenever content or scale changes,
	 * so onDraw rebuilds it.
	 */
	private Bitmap scaledBitmap;
	private long mStartTime;
	public String title;

	/**
	 * A second tap counts as a double tap if it goes down within 300 ms of the stored tap and lies
	 * strictly within 20 px of it on each axis.
	 */
	public static final int DOUBLE_TAP_DELTA = 20;
	public static final long DOUBLE_TAP_TIME_MS = 300;

	public static boolean verbose = false;

	/**
	 * The context is cast to MicroBrowser, so the view only works inside that activity.
	 */
	public NativeView(Context context, String name) {
		super(context);
		mMicroBrowser = (MicroBrowser) context;
		title = name;
		loading = context.getString(R.string.loading);
		if (token == null)
			token = new Object();
		setBackgroundColor(getResources().getColor(R.color.MicroBrowserBG));
		eventTap = null;
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mMBP = new MBUpdParam();
		mMBP.fileCounter = mMicroBrowser.mFileCounter;
		mMBP.sip = mMicroBrowser.mSIP;
		mMBP.screenWidth = display.getWidth();
		mMBP.screenHeight = display.getHeight();
		screenSize.set(display.getWidth(), display.getHeight());
		matrix = new Matrix();
		savedMatrix = new Matrix();
		matrixOne = new Matrix();
		gestures = new GestureDetector(context, new GestureListener(this));
		mBitmap = null;
		scaledBitmap = null;
		firstDraw = true;
		mStartTime = System.currentTimeMillis();
		setOnTouchListener(this);
		setFocusable(true);
		// Calls the superclass directly, so no task thread starts during construction. onResume
		// enables the view later.
		super.setEnabled(false);
	}

	@Override
	public void setEnabled(boolean newEnabled) {
		// The state is compared before it is updated, so a thread starts only on a real
		// disabled-to-enabled change.
		boolean changed = (newEnabled != this.isEnabled());
		_enabled = newEnabled;
		if (verbose)
			Log.v(TAG,"### Set enabled: " + newEnabled + ", prev:" + this.isEnabled());
		super.setEnabled(newEnabled);
		if (changed) {
			if (newEnabled)
				new Thread(new NativeTask(),"NativeView").start();
			else
				// give the task thread time to stop
				try {
					// Blocks the caller for 110 ms. The loop sleeps 10 ms per pass and then
					// re-checks isEnabled, so this gives it time to exit.
					Thread.sleep(110);
				} catch (InterruptedException e) {
				}
		}
	}

	public void setLoadingState(boolean enabled) {
		mMBP.isLoading = enabled;
		postInvalidate();
	}
	
	public boolean isLoading() {
		return mMBP.isLoading;
	}

	/**
	 * Runs on the task thread under token. On the first pass with firstDraw set it only builds the
	 * bitmap. Later passes deliver a pending HTTP result and then update and render, unless the
	 * view is flinging, panning, loading or pinch-zooming.
	 */
	public void entry() {
		if (!isEnabled() )
			if (verbose)
				Log.e(TAG, "Not enabled in entry()!!!!");
		if (firstDraw)
			resetAndUpdate();
		else {
			HttpReq req = HttpQueue.getInstance().entry();
			if (req != null) mMicroBrowser.jni_setHttpResult(req);
			mMBP.ltime_ms = System.currentTimeMillis();
			// Whole seconds of the same clock, e.g. 12345 ms gives 12 s.
			mMBP.ltime_s = (int) (mMBP.ltime_ms / 1000);
			// Milliseconds since this view was constructed.
			long dt = mMBP.ltime_ms - mStartTime;
			if (!isFling && !isPaning && !isLoading()) {
				if (mBitmap != null && !isZooming()) {
					int ret = 0;
					updateMyPosition();
					mMBP.sip = mMicroBrowser.mSIP;
					ret = mMicroBrowser.jni_update(mBitmap, dt, mMBP);
					// A true return means UPD_REDRAW. Clearing scaledBitmap makes onDraw rescale
					// the new content.
					if (handleUpdateEventsFromMicroBrowser(ret)) {
						mMicroBrowser.jni_render(mBitmap);
						scaledBitmap = null;
					}
					else if ( firstDraw ) {
						// bitmap was reset, rebuild it and try again
						resetAndUpdate();
						ret = mMicroBrowser.jni_update(mBitmap, dt, mMBP);
						if (handleUpdateEventsFromMicroBrowser(ret)) {
							mMicroBrowser.jni_render(mBitmap);
							scaledBitmap = null;
						}						
					}
				}
			}
		}
	}

	/**
	 * Runs from onDraw after a size change or a double tap. With auto scale the bitmap is fitted
	 * by the smaller ratio: a 1024x768 bitmap in an 800x480 view gives min(0.78, 0.625) = 0.625,
	 * i.e. 640x480, and doLayout then centers it 80 px from the left. Without auto scale the view
	 * returns to scale 1.
	 */
	protected void rescaleMe() {
		if (mBitmap != null) {
			if (verbose)
				Log.v(TAG, "Rescale view");
			if (mMicroBrowser.mIsAutoScale) {
				float facA = (float) getWidth() / mBitmap.getWidth();
				float facB = (float) getHeight() / mBitmap.getHeight();
				facA = Math.min(facA, facB);
				matrix.reset();
				matrix.postScale(facA, facA);
				scaledBitmap = null;
				updateMyPosition();
				doLayout(false);
			} else {
				resetLocation();
			}
		}
	}

	/**
	 * Waits until layout has given the view a size. Unset page dimensions default to the view
	 * size.
	 */
	protected void resetAndUpdate() {
		if (getWidth() == 0 || getHeight() == 0) 
			return;		
		if (mMBP.pageWidth == 0)
			 mMBP.pageWidth = getWidth();
		if (mMBP.pageHeight == 0)
			 mMBP.pageHeight = getHeight();
		
		// Called with a null bitmap and zero dt. The mMBP page size it leaves behind is what sizes
		// the bitmap created below.
		int ret = mMicroBrowser.jni_update(
				null, 0, mMBP);	
		handleUpdateEventsFromMicroBrowser(ret);
		if (mBitmap == null) {
			// use sizes from page
			mBitmap = Bitmap.createBitmap(mMBP.pageWidth,mMBP.pageHeight,Bitmap.Config.RGB_565);
			matrix.reset();
			matrixOne.reset();
			scaledBitmap = null;
		}
		if (mBitmap != null) {
			if (mMicroBrowser.mIsAutoScale) {
				float facA = (float) screenSize.x / mBitmap.getWidth();
				float facB = (float) screenSize.y / mBitmap.getHeight();
				facA = Math.min(facA, facB);
				matrix.reset();
				matrix.postScale(facA, facA);
				initMicroBrowser();
				updateMyPosition();
				doLayout(false);
			} else {
				initMicroBrowser();
				resetLocation();
			}
			// Clearing firstDraw lets entry() run regular updates and onDraw stop showing the
			// loading screen.
			isFling = false;
			isPaning = false;
			firstDraw = false;
		}
	}

	/**
	 * Needs mBitmap. The first call after firstInit sets the directories, runs jni_init at display
	 * size and checks jni_setMBParam. Later calls use jni_reinit, and a positive jni_setMBParam
	 * clears an earlier INIT_LIC_ERROR.
	 */
	protected void initMicroBrowser() {
		if (this.mBitmap == null)
			return;
		Context context = this.getContext();
		Display display = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (firstInit) {
			firstInit = false;
			if (verbose)
				Log.v(TAG, "### First init begins..., is Enabled: "
						+ this.isEnabled());
			File folder = context.getFilesDir();
			// A null files dir is passed on as an empty string.
			if (folder != null)
				MicroBrowser.setAppFilesDir(folder.toString());
			else
				MicroBrowser.setAppFilesDir("");
			MicroBrowser.setCacheDir(context.getCacheDir().toString());
			MicroBrowser.setStorageDir();
			initCode = mMicroBrowser.jni_init(mBitmap, display.getWidth(),
					display.getHeight());
			if (initCode == INIT_OK) {
				if (mMicroBrowser.jni_setMBParam(null, mMBP) == 0)
					initCode = INIT_LIC_ERROR;
				if (verbose)
					Log.v(TAG, "startURL: " + MicroBrowser.startURL);
				if (MicroBrowser.startURL != null)
					mMicroBrowser.jni_setStartURL(MicroBrowser.startURL);
				else
					mMicroBrowser.jni_setStartURL(null);
			}
		} else {
			mMicroBrowser.jni_reinit(mBitmap, display.getWidth(), display
					.getHeight());
			if (initCode == INIT_LIC_ERROR) {
				if (mMicroBrowser.jni_setMBParam(null, mMBP) > 0)
					initCode = INIT_OK;
			}
		}
	}

	// Scale matrix...
	float getScaleFactor(Matrix m) {
		// Returns MSCALE_X. The matrix only gets uniform scales and translations, so it equals the
		// Y scale.
		float[] values = new float[9];
		m.getValues(values);
		return values[0];
	}

	boolean isZooming() {
		return (mode == ZOOM);
	}

	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		// Holding token keeps touch handling from interleaving with the task thread's entry(). A
		// disabled view returns false and consumes nothing.
		synchronized (token) {
			if (isEnabled())
				ret = onTouchImpl(v, event);
			else if ( verbose )
				Log.e(TAG, "### onTouch() but is not enabled!!!");
				
		}
		return ret;
	}
	
	/**
	 * Maps each action into the mode state machine and always reports the event as consumed. The
	 * one early return is an object drag, which skips the gesture detector.
	 */
	public boolean onTouchImpl(View v, MotionEvent event) {
		// Handle multitouch
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			onAnimateStepDone = false;
			// Hit-tests the object under the finger. A draggable object, or one touched while
			// pan/zoom is off, is pressed at once. Otherwise the press waits for ACTION_UP, so the
			// gesture can still become a pan.
			checkMouseDownEvent(event);
			if (triggerMouseDown
					&& (objDragEnabled || !mMicroBrowser.mIsPanZoomEna))
				onViewPressed(event);
			if (verbose)
				Log.d(TAG, "DOWN");
			mode = DOWN;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (mMicroBrowser.mIsPanZoomEna) {
				oldDist = spacing(event);
				// A pinch starts only when the fingers are more than 10 px apart. A deferred press
				// is dropped, and no zoom starts while an object is pressed.
				if (oldDist > 10f) {
					if (triggerMouseDown && !isPressed)
						triggerMouseDown = false;
					if (!isPressed) {
						savedMatrix.set(matrix);
						midPoint(mid, event);
						mode = ZOOM;
					}
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			checkMouseUpEvent(event);
			// Release order: end a real press, turn a deferred press without panning into a click,
			// snap back after a pan, or else check for a double tap.
			if (isPressed) {
				onViewReleased(event);
				objDragEnabled = false;
			} else if (triggerMouseDown && !isPaning) {
				if (GestureListener.verbose)
					Log.d(TAG, "ACTION_UP -> MouseDown() and MouseUp()");
				onViewPressed(event);
				onViewReleased(event);
			} else if (isPaning) {
				final int width = this.getWidth();
				final int height = this.getHeight();
				// Runs 100 ms after a pan ends. If no animation step ran meanwhile and the bitmap
				// is within 30 px of leaving the view on any side, it is laid out back into place.
				postDelayed(new Runnable() {
					public void run() {
						if (!onAnimateStepDone) {
							if (GestureListener.verbose)
								Log.d(TAG, "doLayout() from ACTION_UP on pan");
							updateMyPosition();
							if ((myPos.bottom < 30) || (myPos.right < 30)
									|| (myPos.top > (height - 30))
									|| (myPos.left > (width - 30))) {
								if (GestureListener.verbose)
									Log.d(TAG, "doLayout on pan");
								doLayout(false);
							}
						}
					}
				}, 100);
			} else if (triggerMouseDown) {
				if (eventTap != null) {
					eventTap.recycle();
					eventTap = null;
				}
			} else if (eventTap != null
					&& ((event.getDownTime() - eventTap.getDownTime()) < DOUBLE_TAP_TIME_MS)
					&& ((event.getX() > (eventTap.getX() - DOUBLE_TAP_DELTA))
							&& (event.getX() < (eventTap.getX() + DOUBLE_TAP_DELTA))
							&& (event.getY() > (eventTap.getY() - DOUBLE_TAP_DELTA)) && (event
							.getY() < (eventTap.getY() + DOUBLE_TAP_DELTA)))) {
				onViewDoubleTap(event);
				eventTap.recycle();
				eventTap = null;
			} else {
				if (eventTap != null)
					eventTap.recycle();
				// The framework reuses the event after dispatch, so a copy is kept.
				eventTap = MotionEvent.obtain(event);
			}
			triggerMouseDown = false;
			isPaning = false;
			mode = UP;
			if (verbose)
				Log.d(TAG, "UP");
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// Ends a pinch with a 400 ms animated re-layout.
			if (mode == ZOOM) {
				float scaleFactor = getScaleFactor(matrix);
				if (verbose)
					Log.d(TAG, "ACTION_POINTER_UP: Scale factor: x "
							+ scaleFactor);
				updateMyPosition();
				doLayout(true);
			}
			mode = NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			// Drags of a draggable object go to the native side and return early, skipping the
			// gesture detector.
			if (mode == DRAG) {
				if (objDragEnabled) {
					onDrag(event);
					return true;
				}
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// Scale is relative to savedMatrix at pinch start. The total is clamped to
					// 0.05–10 and snapped to 0.5, 1 or 2 nearby. E.g. a source scale of 1 with
					// fingers going from 200 to 390 px gives 1.95, which falls in (1.8, 2.2), so
					// scale becomes 2.0. The checks below still use the unsnapped dstScale.
					float srcScale = getScaleFactor(savedMatrix);
					float scale = newDist / oldDist;
					float dstScale = scale * srcScale;
					if (dstScale < 0.05)
						scale = 0.05f / srcScale;
					else if (dstScale > 0.45 && dstScale < 0.55)
						scale = 0.5f / srcScale;
					else if (dstScale > 0.9 && dstScale < 1.1)
						scale = 1.0f / srcScale;
					else if (dstScale > 1.8 && dstScale < 2.2)
						scale = 2.0f / srcScale;
					else if (dstScale > 10)
						scale = 10.0f / srcScale;
					
					// When shrinking leaves the bitmap smaller than the screen, limits derived
					// from the screen size minus 20 px replace the scale if they are smaller.
					if ( dstScale < 1.0f ) {
						float newDstScale=dstScale; 
						boolean found = false; 
						if ( screenSize.x > mBitmap.getWidth()*dstScale) { 
							found=true;
							newDstScale=screenSize.x-20;
							newDstScale /= mBitmap.getWidth();
							newDstScale /= srcScale;
						}
						if (  screenSize.y > mBitmap.getHeight()*dstScale) {
							found=true;
							float fw=screenSize.y-20;
							fw /= mBitmap.getHeight();
							if ((fw/srcScale) < newDstScale) {
								newDstScale = fw/srcScale;									
							}
						}
						if(found && (newDstScale/srcScale) < scale) {
							scale = newDstScale/srcScale;
						}
						dstScale = scale * srcScale;
						// break leaves the switch with the matrix as it was. The gesture-detector
						// check below still runs.
						if ( screenSize.x-20 > mBitmap.getWidth()*dstScale && screenSize.y-20 > mBitmap.getHeight()*dstScale ) {
							// too small, keep the current matrix
							break;
						}							
					}											
					matrix.set(savedMatrix);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}

		// && binds tighter than ||, so the detector gets every DOWN and UP, but DRAG only when
		// panning is possible. Zoom moves never reach it.
		if (mode == DOWN || mode == UP || mode == DRAG && isPanEnabled()) {
			gestures.onTouchEvent(event);
		}

		if (mode == DOWN)
			mode = DRAG;
		else if (mode == UP)
			mode = NONE;

		return true;
	}

	/**
	 * Panning needs pan/zoom enabled and the scaled bitmap to be at least 20 px larger than the
	 * screen on one axis. E.g. 1024x768 at 0.625 on 800x480 gives 640x480, so no pan; at scale 1,
	 * 820 <= 1024 allows it.
	 */
	protected boolean isPanEnabled() {
		boolean ret = false;
		if (mMicroBrowser.mIsPanZoomEna) {
			if (mBitmap == null || matrix == null)
				ret = true;
			else {
				float fScale = getScaleFactor(matrix);
				if (screenSize.x + 20 <= mBitmap.getWidth() * fScale
						|| screenSize.y + 20 <= mBitmap.getHeight() * fScale) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * A reset is refused when the bitmap exactly fills one screen dimension and is more than 10 px
	 * short on the other, i.e. already fitted. E.g. 640x480 on 800x480: 480 equals 480 and 640 <
	 * 790, so false.
	 */
	protected boolean isResetSizeEnabled() {
		boolean ret = false;
		if (mMicroBrowser.mIsPanZoomEna && mBitmap != null && matrix != null) {
			float fScale = getScaleFactor(matrix);
			Point bitmapSize = new Point(
					(int) (mBitmap.getWidth() * fScale),
					(int) (mBitmap.getHeight() * fScale));
			if ((bitmapSize.x != screenSize.x || bitmapSize.y >= (screenSize.y - 10))
					&& (bitmapSize.y != screenSize.y || bitmapSize.x >= (screenSize.x - 10)))
				ret = true;
		}
		return ret;
	}
	
	protected void onDestroy() {
		Log.d(TAG, "nView.onDestroy()");
		// Makes the next instance run jni_init again.
		firstInit = true;
	}

	public void onResume() {
		setEnabled(true);
		if (verbose)
			Log.d(TAG, "NativeView.onResume()");
	}

	public void onPause() {
		setEnabled(false);
		// Disabling stops the task thread, and the next init goes through jni_init.
		firstInit = true;
		if (verbose)
			Log.d(TAG, "NativeView.onPause()");
	}

	public boolean onBackPressed() {
		boolean ret = true;
		if (verbose)
			Log.d(TAG, "NativeView.onBackPressed()");
		// The native side handles back first, and a positive result consumes it. Otherwise the
		// view returns to the config page unless it is already there or a start-URL argument was
		// used. In that case it stops the task and returns false so the caller handles back.
		int result = mMicroBrowser.jni_onBackPressed(mMBP);
		if (result <= 0) {
			if (!mMBP.isFirstConfigPage && !MicroBrowser.usingStartURLArgument) {
				// Return to config page...
				if (verbose)
					Log.e(TAG,
							"NativeView.onBackPressed() return true, Return to config page!");
				mMicroBrowser.jni_setStartURL(null);
				onResume();
			} else {
				ret = false;
				setEnabled(false);
				Log.d(TAG," sleep(100) onBackPressed()!");
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				if (verbose)
					Log.d(TAG, "NativeView.onBackPressed() return false.");
			}
		}
		return ret;
	}

	/**
	 * With firstDraw set, the next entry() rebuilds the bitmap through resetAndUpdate and onDraw
	 * shows the loading screen.
	 */
	private void resetBitmap() {
		mBitmap = null;
		scaledBitmap = null;
		firstDraw = true;
	}

	public void configChanged() {
		this.configChanged = true;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		screenSize.set(w,h);
		mMBP.screenWidth = w;
		mMBP.screenHeight = h;
		Log.v(TAG,"New size: "+screenSize);
		// Makes the next onDraw call rescaleMe for the new size.
		configChanged = true;
	}
	
	/**
	 * Runs on the task thread, so UI work is post()ed to the UI thread. A disabled view does
	 * nothing and returns false. After the code switch, cache clearing, cookies, URL jumps and the
	 * new-page flag are handled whatever code came back.
	 */
	protected boolean handleUpdateEventsFromMicroBrowser(int updateEvent) {
		boolean redrawMe = false;

		if (!isEnabled())
			return redrawMe;

		mMicroBrowser.mFileCounter = mMBP.fileCounter;

		switch (updateEvent) {
		case UPD_NONE:
			break;
		case UPD_REDRAW:
			redrawMe = true;
			break;
		case UPD_RESIZE_BITMAP:
			resetBitmap();
			break;
		case UPD_OPEN_SIP:
			// The keyboard opens only for a positive edit type with a value and a non-empty name.
			if (mMBP.iEditType > 0 && mMBP.sEditValue != null
					&& mMBP.sEditName != null && mMBP.sEditName.length()>0) {
				post(new Runnable(){
					public void run() {
						mMicroBrowser.openMyKeyboard();
					}
				});
			}
			break;
		case UPD_DOWNLOAD_FILE:
			break;
		case UPD_START_ACTIVITY:
			if (mMBP.sHref != null && mMBP.sHref.length() > 0) {
				final String startAct = mMBP.sHref;
				// sHref is cleared before the post, and the captured copy is what gets started.
				mMBP.sHref = "";
				post(new Runnable(){
					public void run() {
						mMicroBrowser.startActivityWithName(startAct);
					}
				});
			}
			break;
		case UPD_NOTIFY_USER:
			postToast(mMBP.sMessage);
			break;
		case UPD_SHOW_VALIDITY:
			String msg;
			// E.g. 1 gives "…in 1 day", 3 gives "…in 3 days", and any negative value gives the
			// expired text.
			if (mMBP.validityDays==0) msg="Trial version expires today!";
			else if (mMBP.validityDays>0) msg="Trial version will expire in "+mMBP.validityDays+" day"+((mMBP.validityDays>1)?"s":"");
			else msg="Trial version has expired!\nApp will close!";			
			postToast(msg);
			break;
		case UPD_SHOW_MESSAGEBOX:
			post(new Runnable(){
				public void run() {
						openMessageBox();
					}
				});		
			break;
		case UPD_KILLME:
			// Posted so the teardown runs on the UI thread. It stops the task, drops the bitmap,
			// forces a full init next time and finishes the activity.
			post(new Runnable(){
				public void run() {
						setEnabled(false);						
						resetBitmap();
						firstInit = true;
						MicroBrowser.killme = true;
						((Activity)getContext()).finish();
					}
				});		
			break;
		}
		if (mMBP.clearCache) {
			mMicroBrowser.clearCacheDir(getContext(),0);
			mMBP.clearCache=false;
		}
		if (mMBP.newSetCookies && mMBP.sHref != null) {
			CookieManager cm = CookieManager.getInstance();
			if (cm != null) {
				int index = mMBP.sHref.indexOf('/', 8); // ignore protocol slashes
				cm.setCookie( (index > 0) ? mMBP.sHref.substring(0, index) : mMBP.sHref, mMBP.sSetCookies);
				CookieSyncManager.getInstance().sync();
				mMBP.newSetCookies=false;
			}
		}
		// A jump arriving while loading is only logged. newHref is not cleared here.
		if (!isLoading()) {
			if (mMBP.newHref) {
				mMBP.newHref = false;
				// If init did not succeed the jump is dropped. http(s) links start the loading
				// state and startUrlJump on the UI thread; any other href goes straight to
				// jni_setNewURL.
				if (initCode != INIT_OK) {
					Log.e(TAG, "Invalid app!");
					mMBP.sHref = null;
				}
				if (mMBP.sHref != null) {
					if (mMBP.sHref.startsWith("http://") || mMBP.sHref.startsWith("https://")) {
						setLoadingState(true);
						post(new Runnable(){
							public void run() {
								mMicroBrowser.startUrlJump();
							}
						});
					}
					else mMicroBrowser.jni_setNewURL(mMBP.sHref,mMBP);
				}
			}
		} else {
			if (mMBP.newHref)
				Log.w(TAG, "URL Jump ignored due to loading in progress, "
						+ mMBP.sHref);
		}
		if (mMBP.newPage) {
			mMBP.newPage = false;
			if (verbose)
				Log.d(TAG, "Add Page: " + mMBP.sPage);
		}
		return redrawMe;
	}

	void drawLoading(Canvas canvas) {
		// 16 dp in pixels, e.g. density 2 gives 32 px. The page is dimmed with black at 200/255
		// alpha and the text is roughly centered.
		float density = getResources().getDisplayMetrics().density;
		float fontSize = 16 * density;
		String text = loading;
		Paint paint = new Paint();
		canvas.drawARGB(200, 0, 0, 0);
		paint.setColor(Color.WHITE);
		paint.setTextSize(fontSize);
		paint.setAntiAlias(true);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		int x = (getWidth() - bounds.width()) / 2;
		int y = (getHeight() - bounds.height()) / 2;
		canvas.drawText(text, x, y, paint);
	}

	/**
	 * A pre-scaled copy is used only if both scaled sides are under 1000 px, which bounds the size
	 * of the cached copy.
	 */
	boolean useScaledBitmapFilter(float fScale) {
		int dstWidth = (int) (mBitmap.getWidth() * fScale);
		int dstHeight = (int) (mBitmap.getHeight() * fScale);
		return (dstWidth < 1000 && dstHeight < 1000);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Drawing holds token like the task thread. The closing invalidate() keeps frames coming
		// while the bitmap is shown and not loading; the early returns skip it.
		synchronized (token) {
			if (!isEnabled())
				return;

			if (configChanged) {
				configChanged = false;
				rescaleMe();
			}

			if (firstDraw) {
				canvas.drawRGB(0, 0, 0);
				drawLoading(canvas);
				return;
			} else if (mBitmap != null) {
				float fScale = getScaleFactor(matrix);
				if (useScaledBitmapFilter(fScale)) {
					// During a pinch or at scale 1 the bitmap is drawn through matrix. Otherwise a
					// filtered copy is built once and drawn with translation only. If building it
					// throws, including an Error such as running out of memory, the matrix draw is
					// used instead.
					if (isZooming() || fScale == 1.0f)
						canvas.drawBitmap(mBitmap, matrix, null);
					else {
						if (scaledBitmap == null) {
							Runtime rt = Runtime.getRuntime();
							try { // get scaled bitmap
								int dstWidth = (int) (mBitmap.getWidth() * fScale);
								int dstHeight = (int) (mBitmap.getHeight() * fScale);
								scaledBitmap = Bitmap.createScaledBitmap(
										mBitmap, dstWidth, dstHeight, true);
							} catch (Exception e) {
								Log.e(TAG, e.toString());
								Log.v("NativeView", "max memory: "
										+ Long.toString(rt.maxMemory())
										+ ", free: " + rt.freeMemory());
							} catch (Error E) {
								Log.e(TAG, E.toString());
							}
						}
						if (scaledBitmap != null)
							canvas.drawBitmap(scaledBitmap, matrixOne, null);
						else
							canvas.drawBitmap(mBitmap, matrix, null);
					}
				} else
					canvas.drawBitmap(mBitmap, matrix, null);
				if (isLoading()) {
					drawLoading(canvas);
					return;
				}
			}
		}
		invalidate();
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Needs at least two pointers in the event.
		double x = event.getX(0) - event.getX(1);
		double y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Gives the offset that puts the bitmap in place. An axis smaller than the view is centered; a
	 * larger axis closes any gap at left/top or right/bottom. E.g. left edge at 50 on a 1024-wide
	 * bitmap gives start.x = -50. Returns whether anything must move.
	 */
	protected boolean doLayout(PointF start) {
		boolean centering = true;
		start.x = 0;
		start.y = 0;
		if (myPos.width() < getWidth()) {
			if (centering)
				start.x = getWidth() / 2 - myPos.centerX();
		} else if (myPos.left > 0) {
			start.x = -myPos.left;
		} else if (myPos.right < getWidth()) {
			start.x = getWidth() - myPos.right;
		}
		if (myPos.height() < getHeight()) {
			if (centering)
				start.y = getHeight() / 2 - myPos.centerY();
		} else if (myPos.top > 0) {
			start.y = -myPos.top;
		} else if (myPos.bottom < getHeight()) {
			start.y = getHeight() - myPos.bottom;
		}
		return (start.x != 0 || start.y != 0);
	}

	protected void doLayout(boolean animate) {
		PointF start = new PointF(0, 0);
		if (doLayout(start)) {
			if (animate)
				onAnimateMove(start.x, start.y, 400);
			else
				onViewMove(start.x, start.y);
		}
	}

	/**
	 * Moves by (x, y) at constant speed over duration ms, one posted step at a time on the UI
	 * thread.
	 */
	public void onAnimateMove(float x, float y, long duration) {
		savedMatrix.set(matrix);
		animateInterpolator = new OvershootInterpolator();
		startTime = System.currentTimeMillis();
		endTime = startTime + duration;
		totalAnimDx = x;
		totalAnimDy = y;
		cumulatedDistX = 0;
		cumulatedDistY = 0;
		lastTime = 0;
		post(new Runnable() {
			public void run() {
				onAnimateStep();
			}
		});
	}

	public void onAnimateMoveFromFling(float x, float y, long duration) {
		PointF start = new PointF();
		updateMyPosition();
		// If the bitmap is out of place, it is moved back instead of following the fling; both
		// paths animate for 400 ms.
		if (doLayout(start)) {
			onAnimateMove(start.x, start.y, 400);
		} else {
			onAnimateMove(x, y, 400);
		}
	}

	private void onAnimateFinished(int i) {
		if (GestureListener.verbose)
			Log.d(TAG, "STOP - onAnimateFinished(" + i + ")");
		updateMyPosition();
		doLayout(false);
		isFling = false;
	}

	/** Shows a long toast from the view's thread; updates come on the NativeTask thread. */
	private void postToast(final String text) {
		post(new Runnable(){
			public void run() {
				Toast.makeText(getContext(), text, Toast.LENGTH_LONG)
					.show();
			}
		});
	}

	/** Both axes moved their whole distance, in either direction. */
	private boolean isAnimateMoveDone() {
		return Math.abs(cumulatedDistX) >= Math.abs(totalAnimDx)
				&& Math.abs(cumulatedDistY) >= Math.abs(totalAnimDy);
	}

	/**
	 * Speed is total distance over duration. The first step covers the time since start, later
	 * steps the time since the previous step, and the step that would overshoot moves only the
	 * remaining distance. E.g. 80 px over 400 ms is 0.2 px/ms, so a step 16 ms later moves 3.2 px.
	 * A zero total finishes at once.
	 */
	private void onAnimateStep() {
		long curTime = System.currentTimeMillis();
		if (GestureListener.verbose)
			Log.d(TAG, "onAnimateStep()");
		onAnimateStepDone = true;
		if (isAnimateMoveDone())
			onAnimateFinished(0);
		else {
			long dTime;
			if (cumulatedDistY == 0 && cumulatedDistX == 0) {
				speedX = totalAnimDx / (endTime - startTime);
				speedY = totalAnimDy / (endTime - startTime);
				dTime = curTime - startTime;
			} else {
				dTime = curTime - lastTime;
			}
			float travelX = dTime * speedX;
			float travelY = dTime * speedY;

			lastTime = curTime;

			if (Math.abs(totalAnimDx) < Math.abs(cumulatedDistX + travelX)
					|| Math.abs(totalAnimDy) < Math.abs(cumulatedDistY + travelY)) {
				travelX = totalAnimDx - cumulatedDistX;
				travelY = totalAnimDy - cumulatedDistY;
			}

			cumulatedDistX += travelX;
			cumulatedDistY += travelY;

			onViewMove(travelX, travelY);
			if (isAnimateMoveDone())
				onAnimateFinished(1);
			else
				post(new Runnable() {
					public void run() {
						onAnimateStep();
					}
				});
		}
	}

	public void updateMyPosition() {
		float[] values = new float[9];
		matrix.getValues(values);
		zoomScaleFactor.x = values[Matrix.MSCALE_X];
		zoomScaleFactor.y = values[Matrix.MSCALE_Y];
		// Truncated to int, so the pre-scaled copy is drawn at whole-pixel offsets.
		mMBP.scrollerX = (int) values[Matrix.MTRANS_X];
		mMBP.scrollerY = (int) values[Matrix.MTRANS_Y];
		matrixOne.reset();
		matrixOne.postTranslate(mMBP.scrollerX, mMBP.scrollerY);
		if (mBitmap != null)
			myPos.set(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y],
					(values[Matrix.MTRANS_X]
							+ values[Matrix.MSCALE_X] * mBitmap.getWidth()),
					(values[Matrix.MTRANS_Y]
							+ values[Matrix.MSCALE_Y] * mBitmap.getHeight()));
	}

	public void onViewMove(float distX, float distY) {
		matrix.postTranslate(distX, distY);
		updateMyPosition();
	}

	/**
	 * Converts the screen point to bitmap coordinates before hit-testing. E.g. x 300 with left 80
	 * at scale 0.625 gives 220/0.625 = 352. -1 means nothing selectable, and no hits happen while
	 * loading. A set 0x40000000 bit in the result turns on drag mode for this press.
	 */
	public boolean checkMouseDownEvent(MotionEvent e) {
		if (isLoading())
			triggerMouseDown = false;
		else {
			updateMyPosition();
			float fx = (e.getX() - myPos.left) / zoomScaleFactor.x;
			float fy = (e.getY() - myPos.top) / zoomScaleFactor.y;
			int x = Math.round(fx);
			int y = Math.round(fy);
			int obj = mMicroBrowser.jni_getSelectableObjectAt(e, x, y);
			if (obj != -1) {
				if ((0x40000000 & obj) != 0) {
					objDragEnabled = true;
				}
				triggerMouseDown = true;
			} else
				triggerMouseDown = false;
		}
		return triggerMouseDown;
	}

	public void checkMouseUpEvent(MotionEvent e) {
	}

	/**
	 * Sending mouse-down marks the view pressed, which blocks pinch-zoom and panning until
	 * release.
	 */
	public void onViewPressed(MotionEvent e) {
		triggerMouseDown = false;
		updateMyPosition();
		float fx = (e.getX() - myPos.left) / zoomScaleFactor.x;
		float fy = (e.getY() - myPos.top) / zoomScaleFactor.y;
		int x = Math.round(fx);
		int y = Math.round(fy);
		mMicroBrowser.jni_mouseDown(e, x, y);
		isPressed = true;
	}

	public void onViewDoubleTap(MotionEvent e) {
		if (isResetSizeEnabled()) {
			if (GestureListener.verbose)
				Log.d(TAG, ">>> DOUBLE TAP!");
			// Makes the next onDraw run rescaleMe, restoring the fit or scale 1.
			configChanged = true;
		}
	}

	public void onViewScroll(MotionEvent e, float distanceX, float distanceY) {
		// Ignored while an object is pressed. Marking the pan suspends native updates in entry()
		// and turns the next ACTION_UP into a snap-back check.
		if (!isPressed) {
			isPaning = true;
			onViewMove(-distanceX, -distanceY);
		}
	}

	public void onDrag(MotionEvent e) {
		// Uses myPos as last computed and skips drags while panning or while a press is still
		// deferred.
		if (isPaning || triggerMouseDown)
			return;
		float fx = (e.getX() - myPos.left) / zoomScaleFactor.x;
		float fy = (e.getY() - myPos.top) / zoomScaleFactor.y;
		int x = Math.round(fx);
		int y = Math.round(fy);
		mMicroBrowser.jni_mouseDrag(e, x, y);
	}

	/**
	 * Clears both press flags, so a later ACTION_UP does not click again.
	 */
	public void onViewReleased(MotionEvent e) {
		updateMyPosition();
		float fx = (e.getX() - myPos.left) / zoomScaleFactor.x;
		float fy = (e.getY() - myPos.top) / zoomScaleFactor.y;
		mMicroBrowser.jni_mouseUp(e, Math.round(fx), Math.round(fy));
		isPressed = false;
		triggerMouseDown = false;
	}

	public void resetLocation() {
		// Returns to scale 1, then doLayout centers or aligns the bitmap.
		matrix.reset();
		matrixOne.reset();
		updateMyPosition();
		doLayout(false);
	}

	protected void openMessageBox() {
		// Shown only while the activity is not gone and a message is set; the view's title is the
		// dialog title.
		if (!mMicroBrowser.isGone() && mMBP.sMessageBox!=null) {
			showOneButtonDialog(R.mipmap.alert, mMBP.sMessageBox, title);
		}
	}

	public void showOneButtonDialog(int aIcon, String aInfo, String aTitle) {
		if (!mMicroBrowser.isGone()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			if (builder != null) {
				builder.setTitle(aTitle);
				builder.setMessage(aInfo);
				builder.setIcon(aIcon);
				// The OK button's listener is empty; clicking it only closes the dialog.
				builder.setPositiveButton(R.string.OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	/**
	 * Waits 100 ms, then loops every ~10 ms calling entry() under token. It rechecks isEnabled
	 * inside the lock and ends when the view is disabled or the thread is interrupted.
	 */
	class NativeTask implements Runnable {
		public void run() {
			if (verbose)
			   Log.v(TAG, "### Start NativeTask ###");
			try {
				Thread.sleep(100);
				while (isEnabled()) {
					Thread.sleep(10);
					synchronized (token) {
						if (isEnabled()) {
							entry();
						}															
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (verbose)
			   Log.v(TAG, "### End NativeTask ###");
		}
	}
}
