/*
 * A GLSurfaceView that watches its own touches and passes each first-finger press, with the view's
 * current width and height, to an optional TouchListener; moves, releases and extra fingers are
 * ignored.
 */
package com.almefen.changer.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SampleCameraGLView extends GLSurfaceView implements View.OnTouchListener {

    private TouchListener touchListener;

    public SampleCameraGLView(Context context) {
        this(context, null);
    }

    public SampleCameraGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Listening to itself routes every touch event through onTouch below.
        setOnTouchListener(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (touchListener != null) {
                    touchListener.onTouch(event, view.getWidth(), view.getHeight());
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
            default:
                break;
        }
        // Returning false never consumes the event, so the view's own onTouchEvent still runs
        // after the listener.
        return false;
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public interface TouchListener {
        void onTouch(MotionEvent event, int viewWidth, int viewHeight);
    }
}
