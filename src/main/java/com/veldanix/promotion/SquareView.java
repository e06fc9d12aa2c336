/*
 * Shows a small floating square as its own translucent, application-level window that never takes
 * focus, with a video surface inset inside a stretched frame image. The constructor creates the
 * window at the given pixel position and size, but moves the view's content far out of sight until
 * SetSquarePosition brings it back. VideoSurfaceAndImageViewSetup must run before the frame or
 * surface is used. It creates both children and adds the surface first and the frame second.
 * HideSquare removes the children and the window, and SetTransform replaces the window parameters
 * whether or not the window is up.
 */
package com.veldanix.promotion;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

public class SquareView extends ViewGroup {

    /**
     * Taken from the constructor's context. It adds this view as a window and later updates or
     * removes that window.
     */
    private WindowManager windowManager = null;

    /**
     * Scratch rectangle reused for every child in each layout pass rather than allocated per
     * child.
     */
    private Rect layoutRect = new Rect();
    private SurfaceView surfaceView;
    private float width, height;
    private boolean _isVisible = false;

    private ImageView frameImageView;

    /**
     * The constructor's context, cast. Any context that is not an Activity fails that cast with
     * ClassCastException. It is used to create the children and to read the screen width.
     */
    private Activity activity;

    public SquareView(final Context context, float win_left, float win_top, float win_width, float win_height)
    {
        super(context);
        activity = ((Activity)context);
        Log.d("CP Square", "Initializing square");

        Log.d("CP Square", "SquareViewConstructer");
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                PixelFormat.TRANSLUCENT
        );

        // The window never takes input focus, so keys and focus stay with the activity's own
        // window.
        windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        // Top-left gravity makes x and y offsets from the left and top screen edges.
        windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;

        // Floats round to the nearest pixel, so 10.6 becomes 11 and 10.4 becomes 10.
        windowManagerParams.x = Math.round(win_left);
        windowManagerParams.y = Math.round(win_top);

        windowManagerParams.width = Math.round(win_width);
        windowManagerParams.height = Math.round(win_height);

        windowManagerParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

        // A plain application window, tied to the activity whose window manager adds it.
        windowManagerParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;

        // Translates the content about 100,000 px up and left, far outside the window's bounds,
        // until a later SetSquarePosition call moves it back.
        SetSquarePosition(-99999,-99999, 0);
        setRotation(0);
        setScaleX(1);
        setScaleY(1);

        // If the activity is already destroyed the window is never added and getParent() stays
        // null, which is the condition HideSquare and SetTransform test.
        if(!activity.isDestroyed())
        {
            windowManager.addView(this, windowManagerParams);
        }

    }


    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

    }

    protected void dispatchDraw(Canvas canvas)
    {
        Log.d("CP square","DispatchDraw");
        super.dispatchDraw(canvas);
    }

    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }


    /**
     * Every child that is not GONE is stretched to the whole box. The surface child is then laid
     * out a second time with an inset, whatever its visibility. The children's own layout params
     * play no part.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        final int childCount = getChildCount();

        Log.d("LAYYOUT","LAYOUT");

        for(int i = 0; i < childCount; ++i)
        {
            View child = getChildAt(i);

            if(child.getVisibility() != View.GONE)
            {
                layoutRect.left = l;
                layoutRect.right = r;
                layoutRect.top = t;
                layoutRect.bottom = b;
                child.layout(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
            }
            // the video surface sits inset inside the frame
            if(child == surfaceView){
                // For a 300×300 square at 0,0 the surface spans 6,10 to 294,270. That leaves 6 px
                // at each side, 10 px on top and 30 px at the bottom where only the frame shows.
                layoutRect.left = l + 6;
                layoutRect.right = r - 6;
                layoutRect.top = t + 10;
                layoutRect.bottom = b - 30;
                child.layout(layoutRect.left, layoutRect.top, layoutRect.right, layoutRect.bottom);
            }

        }

    }


    /**
     * Needs VideoSurfaceAndImageViewSetup first, or frameImageView is null. The parent check
     * matters because addView throws IllegalStateException for a child that already has a parent.
     */
    public void AddFrameToWindowView()
    {
        if(frameImageView.getParent() == null)
            addView(frameImageView);
    }

    /**
     * Existing children are reused and missing ones created. Both are then added with no parent
     * check, so each call must be the first or follow a HideSquare.
     */
    public void VideoSurfaceAndImageViewSetup()
    {
        Log.d("CP Square", "Showing square");
        if(surfaceView == null)
            surfaceView = new SurfaceView(activity);
        if(frameImageView == null)
            frameImageView = new ImageView(activity);


        // FIT_XY stretches the frame drawable to the full square, ignoring its aspect ratio.
        frameImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        frameImageView.setImageResource(R.drawable.square_base);

        // Both children mirror this group's drawable state, such as pressed, instead of tracking
        // their own.
        frameImageView.setDuplicateParentStateEnabled(true);



        Log.d("CP SQUARE", "SETING CORNER RADIUS");


        // Set the layout parameters of the surfaceview
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_APPLICATION_MEDIA,
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        // These params only mark the surface. onLayout sets its bounds directly, so width and
        // height here have no effect on placement.
        surfaceView.setLayoutParams(layoutParams);

        surfaceView.setDuplicateParentStateEnabled(true);
        frameImageView.addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                Log.d("CP Square", "frameimageview attached");
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                Log.d("CP Square", "frameimageview detached");
            }
        });



        // Later children draw over earlier ones, so adding the frame after the surface puts the
        // frame on top.
        addView(surfaceView);

        addView(frameImageView);
    }



    /**
     * Detaches both children and drops them so the next setup builds fresh ones, then removes the
     * whole window, if it was ever added.
     */
    public void HideSquare()
    {
        removeView(surfaceView);
        removeView(frameImageView);
        surfaceView = null;
        frameImageView = null;
        if (getParent() != null)
            windowManager.removeView(this);
    }


    public void RemoveViews()
    {
    }


    /**
     * Null before setup and after HideSquare.
     */
    public SurfaceView GetVideoSurfaceView()
    {
        return surfaceView;
    }


    /**
     * Builds fresh window parameters with the constructor's flags. With setByPercentage, left and
     * top become margins given as fractions of the screen; otherwise they are pixel offsets
     * truncated toward zero. Only width and height both 0 pick the default size of screen width
     * divided by 3.5 on each side, so a 1080 px wide screen gives 308×308. A single 0 is kept as
     * 0.
     */
    public void SetTransform(float left, float top, int width, int height, boolean setByPercentage){

        // Init layout parameters
        WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                PixelFormat.TRANSLUCENT
        );

        windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        // Specify the view position
        windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;

        if(setByPercentage)
        {
            windowManagerParams.horizontalMargin = left;
            windowManagerParams.verticalMargin = top;
        }
        else
        {
            windowManagerParams.x = (int)left;
            windowManagerParams.y =(int)top;
        }

        if(width == 0 && height == 0)
        {

            // Set layout parameter witdth, and height
            windowManagerParams.width = (int)(getScreenWidth(activity) / 3.5f);
            windowManagerParams.height = (int)(getScreenWidth(activity) / 3.5f);
        }
        else{
            // Set layout parameter witdth, and height
            windowManagerParams.width = width;
            windowManagerParams.height = height;
        }

        // Set soft input mode
        windowManagerParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;

        // Set layout parameter type
        windowManagerParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;


        setX(left);
        setY(top);
        // A window that is up takes new parameters only through the window manager.
        if (getParent() != null)
            windowManager.updateViewLayout(this, windowManagerParams);
        else
            setLayoutParams(windowManagerParams);

        invalidate();

    }

    /**
     * Width in pixels of the default display as reported to the app, which follows the current
     * orientation.
     */
    private static float getScreenWidth(Context context)
    {
        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * GONE rather than INVISIBLE, so the content is neither drawn nor laid out; the window itself
     * stays added.
     */
    public void SetIsVisible(boolean value)
    {
        if(value == true)
            setVisibility(View.VISIBLE);
        else
            setVisibility(View.GONE);

        invalidate();

    }

    /**
     * Moves and rotates the content inside its window through View translation and rotation; the
     * window's own position is untouched.
     */
    public void SetSquarePosition(float left, float top, float rotation)
    {
        setX(left);
        setY(top);
        setRotation(rotation);
    }


    /**
     * The null checks matter because the children exist only between setup and HideSquare.
     */
    public void Invalidate()
    {
        if(surfaceView != null)
           surfaceView.invalidate();
        if(frameImageView != null)
           frameImageView.invalidate();

        invalidate();
    }

}
