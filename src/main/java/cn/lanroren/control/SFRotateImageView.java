/*
 * ImageView that draws its drawable turned by rotation degrees and animates that value on a
 * background thread. setAngle normalises the target, resets rotation to 0 and calls startRotate,
 * whose thread steps one degree toward the target, then swings back and forth until the swing
 * clears rotating. The thread only changes rotation and calls postInvalidate, so drawing happens
 * later on the UI thread.
 */
package cn.lanroren.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可以设置旋转角度的View
 */
public class SFRotateImageView extends ImageView {

	private int rotation = 0;
	private double angle;
	private boolean rotating = false;
	private Thread rotateThread;

	public SFRotateImageView(Context context) {
		super(context);
	}

	public SFRotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadAttributes(context, attrs);
	}

	public SFRotateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadAttributes(context, attrs);
	}

	/**
	 * 来回摆动,幅度逐渐减小,直到停止
	 * 
	 * @param degree
	 * @param interval
	 * @throws InterruptedException
	 */
	private void swingRotation(int degree, int interval)
			throws InterruptedException {
		for (int i = 0; i < degree; i++) {
			rotation++;
			postInvalidate();
			Thread.sleep(interval);
		}
		for (int j = 0; j < 2 * degree; j++) {
			rotation--;
			postInvalidate();
			Thread.sleep(interval);
		}
		for (int k = 0; k < degree; k++) {
			rotation++;
			postInvalidate();
			Thread.sleep(interval);
		}
		// Each round moves +degree, -2·degree, +degree, so the net angle is unchanged; from (10,
		// 10) this runs 40 steps at 10 ms, then 20 steps at 15 ms, then reaches 0 and stops.
		degree -= 5;
		interval += 5;
		if (degree != 0)
			swingRotation(degree, interval);
		else
			stopRotate();
	}

	private void loadAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SFRotateImageView);
		this.angle = a.getInteger(R.styleable.SFRotateImageView_angle, 0);
		a.recycle();
	}

	public double getAngle() {
		return angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		canvas.save();
		// Rotates around the view's centre. The drawable, once set, is drawn directly instead of
		// through super.
		canvas.rotate(rotation, getMeasuredWidth() / 2, getMeasuredHeight() / 2);
		if (getDrawable() != null)
			getDrawable().draw(canvas);
		canvas.restore();

	}

	public void setAngle(double angle) {
		rotation = 0;
		// For example, 450 becomes 90 and -90 becomes 270.
		if (angle >= 0.0D)
			angle %= 360.0D;
		else
			angle = 360.0D + angle % 360.0D;
		this.angle = angle;
		startRotate();
	}

	public void startRotate() {
		// A rotation still running is ended first, so that it neither moves this one nor stops it.
		if (rotateThread != null)
			rotateThread.interrupt();
		rotating = true;
		rotateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (rotating) {

						// Climbs one degree per 5 ms, so a 90 degree target takes about 450 ms
						// before the swing starts.
						if (rotation < angle) {
							rotation++;
							postInvalidate();
							Thread.sleep(5L);
							continue;
						}
						// When the swing finishes, stopRotate has cleared rotating, so the while
						// loop exits.
						swingRotation(10, 10);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		rotateThread.start();
	}

	public void stopRotate() {
		rotating = false;
	}

}
