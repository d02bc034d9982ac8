/*
 * Draws a circular record button and turns a long press into a timed recording session reported to
 * an OnRecordStatusChangeListener. A press asks onCheck, then schedules a start message 300 ms
 * later; releasing before it fires marks the start cancelled, so short taps never record. Once
 * started, the handler ticks every 50 ms, adding to the elapsed time and redrawing the progress
 * arc, until a release or the maximum ends the session with onFinish. All state lives in fields
 * shared by the touch listener, the handler and draw.
 */
package com.almefen.changer.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.blankj.utilcode.util.SizeUtils;

public class VideoRecordButton extends View {
    /**
     * True only from startRecord until the session ends; draw picks the recording or idle look
     * from it.
     */
    private boolean isRecording = false;

    private Paint paint;

    private float width;
    private float height;
    private float radius;

    /**
     * Recording limit in milliseconds; the handler ends the session once the elapsed time reaches
     * it.
     */
    private long max;
    private static final long REFRESH_INTERVAL = 50;
    /**
     * Elapsed recording time in milliseconds, counted in REFRESH_INTERVAL steps by the handler
     * rather than read from a clock.
     */
    private volatile long times = 0;

    private int redStartColor;
    private int redEndColor;
    private int whiteBorderColor;

    private Paint whitePaint;
    private static final int FLAG_REFRESH = 0;

    private static final int FLAG_START = 1;

    private StartStatue startStatue = StartStatue.Prime;

    private OnRecordStatusChangeListener recordListener;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == FLAG_REFRESH) {
                times += REFRESH_INTERVAL;
                postInvalidate();

                // Example: with the default 15000 ms limit this branch is reached on the 300th
                // tick; the session ends as if released, except that times keeps its final value.
                if (times >= max) {
                    isRecording = false;
                    postInvalidate();
                    if (recordListener != null) {
                        recordListener.onFinish(times);
                    }
                } else {
                    // Each tick schedules the next one, so removing FLAG_REFRESH stops the chain.
                    handler.sendEmptyMessageDelayed(FLAG_REFRESH, REFRESH_INTERVAL);
                }
            } else if (msg.what == FLAG_START) {
                // A release during the wait set NoNeedStart; the pending start is consumed here
                // and the button returns to Prime without recording.
                if (startStatue == StartStatue.NoNeedStart) {
                    startStatue = StartStatue.Prime;
                    return;
                }
                startStatue = StartStatue.Started;
                startRecord();
            }
        }
    };

    public VideoRecordButton(Context context) {
        super(context);
        init();
    }

    public VideoRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoRecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        whitePaint = new Paint();
        whitePaint.setAntiAlias(true);

        //默认15s
        max = 15 * 1000;

        redStartColor = Color.parseColor("#E739D4");
        redEndColor = Color.parseColor("#E84050");

        whiteBorderColor = Color.parseColor("#80555555");

        setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new press is ignored while a start is pending or while a cancelled
                        // start has not yet reached the handler, so repeated taps cannot queue
                        // several starts.
                        if (startStatue != StartStatue.Waiting && startStatue != StartStatue.NoNeedStart) {
                            startStatue = StartStatue.Waiting;
                            if (recordListener != null) {
                                // onCheck can veto the recording; on refusal every queued message
                                // on this handler is dropped.
                                if (recordListener.onCheck()) {
                                    handler.sendEmptyMessageDelayed(FLAG_START, 300);
                                } else {
                                    startStatue = StartStatue.Prime;
                                    handler.removeCallbacksAndMessages(null);
                                }
                            } else {
                                handler.sendEmptyMessageDelayed(FLAG_START, 300);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Release and cancel both go through stopRecord, which either cancels a
                        // pending start or ends a running session.
                        stopRecord();
                        break;
                }
                return true;
            }
        });
    }

    private void resetParams() {
        width = getWidth();
        height = getHeight();
        radius = Math.min(width, height) / 2;
    }

    public void setRecordListener(OnRecordStatusChangeListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setMax(int seconds) {
        // Example: setMax(10) gives 10000 ms, that is 200 ticks of 50 ms.
        this.max = seconds * 1000;
    }

    public void startVideoRecord() {
        // Starts without a press after 50 ms and without asking onCheck; if a start is already
        // pending or cancelled, only the queued start message is replaced and the state is left
        // for the handler to act on.
        if (startStatue != StartStatue.Waiting && startStatue != StartStatue.NoNeedStart) {
            startStatue = StartStatue.Waiting;
            handler.sendEmptyMessageDelayed(FLAG_START, 50);
        } else {
            handler.removeMessages(FLAG_START);
            handler.sendEmptyMessageDelayed(FLAG_START, 50);
        }
    }

    public void stopVideoRecord() {
        stopRecord();
    }

    private void startRecord() {
        // A second start while recording is ignored, so the elapsed time is not reset mid-session.
        if (isRecording) {
            return;
        }
        times = 0;
        isRecording = true;
        postInvalidate();
        if (recordListener != null) {
            recordListener.onStart();
        }

        handler.sendEmptyMessageDelayed(FLAG_REFRESH, REFRESH_INTERVAL);
    }

    private void stopRecord() {
        // Released before the delayed start fired: mark it cancelled and let the handler discard
        // it.
        if (startStatue == StartStatue.Waiting) {
            startStatue = StartStatue.NoNeedStart;
            return;
        }
        if (!isRecording) {
            return;
        }
        handler.removeMessages(FLAG_REFRESH);

        isRecording = false;
        postInvalidate();

        if (recordListener != null) {
            recordListener.onFinish(times);
        }
        times = 0;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Size is read on every draw so layout changes apply; radius is half the shorter side.
        resetParams();
        if (isRecording) {
            paint.setStyle(Paint.Style.FILL);
            LinearGradient gradient = new LinearGradient(width, 0, 0, height,
                    redStartColor, redEndColor, Shader.TileMode.MIRROR);
            paint.setShader(gradient);
            canvas.drawCircle(width / 2, height / 2, radius * 0.65f, paint);

            // The translucent gray 6 dp ring is drawn first and the white 5 dp ring over it at the
            // same radius, leaving a thin gray edge on both sides.
            whitePaint.setStyle(Paint.Style.STROKE);
            whitePaint.setColor(whiteBorderColor);
            float strokeHalfWidth = SizeUtils.dp2px(5);
            whitePaint.setStrokeWidth(SizeUtils.dp2px(6));
            canvas.drawCircle(width / 2, height / 2, radius - strokeHalfWidth,
                    whitePaint);

            whitePaint.setStyle(Paint.Style.STROKE);
            whitePaint.setColor(Color.WHITE);
            whitePaint.setStrokeWidth(SizeUtils.dp2px(5));
            canvas.drawCircle(width / 2, height / 2, radius - strokeHalfWidth,
                    whitePaint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(SizeUtils.dp2px(5f));
            // Example: at 7500 ms of a 15000 ms limit the arc sweeps 180 degrees, clockwise from
            // the top (-90).
            float sweepAngle = times * 360f / max;
            // The arc's bounds are the view inset by 5 dp, so on a non-square view the arc is an
            // oval while the rings stay circular.
            RectF rect = new RectF(strokeHalfWidth, strokeHalfWidth, width - strokeHalfWidth, height - strokeHalfWidth);
            canvas.drawArc(rect, -90f, sweepAngle, false, paint);
        } else {
            // Idle look: same inner dot, but the ring sits at 80% of the radius instead of near
            // the edge; a 100x80 view gives radius 40, a 26 px dot and a ring at 32 px.
            paint.setStyle(Paint.Style.FILL);
            LinearGradient gradient = new LinearGradient(width, 0, 0, height,
                    redStartColor, redEndColor, Shader.TileMode.MIRROR);
            paint.setShader(gradient);
            canvas.drawCircle(width / 2, height / 2, radius * 0.65f, paint);

            whitePaint.setStyle(Paint.Style.STROKE);
            whitePaint.setColor(whiteBorderColor);
            whitePaint.setStrokeWidth(SizeUtils.dp2px(6));
            canvas.drawCircle(width / 2, height / 2, radius * 0.8f,
                    whitePaint);

            whitePaint.setStyle(Paint.Style.STROKE);
            whitePaint.setColor(Color.WHITE);
            whitePaint.setStrokeWidth(SizeUtils.dp2px(5));
            canvas.drawCircle(width / 2, height / 2, radius * 0.8f,
                    whitePaint);
        }
    }

    /**
     * 是否正在录像
     */
    public boolean isRecording() {
        return isRecording;
    }

    /**
     * Elapsed time of the current session; after a release it is back to 0, after reaching the
     * limit it keeps the final value.
     */
    public long getRecordTime() {
        return times;
    }

    public interface OnRecordStatusChangeListener {
        /**
         * Called on press before the delayed start; returning false cancels it.
         */
        boolean onCheck();

        void onStart();

        //停止
        void onFinish(long time);
    }
}
