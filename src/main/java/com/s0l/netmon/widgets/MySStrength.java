/*
 * A ProgressBar that also draws a text label, "dB" by default, centered over the bar.
 * setProgressGradient replaces the bar's drawable with a left-to-right gradient clipped to a
 * fraction of its width, and setText changes the label and forces a redraw. Display metrics are
 * kept statically from the most recently built instance and used by dpToPix.
 */
package com.s0l.netmon.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.s0l.netmon.R;

@SuppressLint("DrawAllocation")
public class MySStrength extends ProgressBar {

	/**
	 * Static and set only in the constructors, so dpToPix needs at least one instance to have been
	 * created first.
	 */
	private static DisplayMetrics metrics;
	int progress;
	private String text = "dB";
	private Paint textPaint;

	public MySStrength(Context context) {
		super(context);
		metrics = context.getResources().getDisplayMetrics();
		textPaint = new Paint();
		textPaint.setFlags(1);
		textPaint.setTextSize(getResources().getDimension(R.dimen.text_size));
		textPaint.setColor(Color.BLACK);
	}

	public MySStrength(Context context, AttributeSet attrs) {
		super(context, attrs);
		metrics = context.getResources().getDisplayMetrics();
		textPaint = new Paint();
		textPaint.setFlags(1);
		textPaint.setTextSize(getResources().getDimension(R.dimen.text_size));
		textPaint.setColor(Color.BLACK);
	}

	public MySStrength(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		metrics = context.getResources().getDisplayMetrics();
		textPaint = new Paint();
		textPaint.setFlags(1);
		textPaint.setTextSize(getResources().getDimension(R.dimen.text_size));
		textPaint.setColor(Color.BLACK);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		Rect bounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), bounds);
		// Subtracting the text bounds' center corrects for the glyph offset from the baseline
		// origin. For example, a 200 by 40 view with a bounds center of (20, -8) draws at (80,
		// 28), so the text's middle sits at the view's middle.
		int x = getWidth() / 2 - bounds.centerX();
		int y = getHeight() / 2 - bounds.centerY();
		canvas.drawText(text, x, y, textPaint);
	}

	public void setProgressGradient(double percentageFull, int[] gradientColors) {
		final GradientDrawable gd = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		gd.setCornerRadius(1f);
		final ClipDrawable progressD = new ClipDrawable(gd, Gravity.LEFT,
				ClipDrawable.HORIZONTAL);
		// ClipDrawable levels run from 0 to 10000, so percentageFull is a fraction: 0.5 gives 5000
		// and shows the left half of the gradient.
		progressD.setLevel((int) (10000 * percentageFull));
		setProgressDrawable(progressD);

	}

	public synchronized void setText(String text) {
		this.text = text;
		drawableStateChanged();
		// Without invalidate, the new label would not appear until something else triggers onDraw.
		invalidate();
	}

	public void setTextColor(int color) {
		textPaint.setColor(color);
		drawableStateChanged();
	}

	/**
	 * Takes raw pixels, unlike the constructors, which read a dimension resource, and does not
	 * request a redraw.
	 */
	public void setTextSize(int size) {
		textPaint.setTextSize(size);
	}

	/**
	 * On a display with density 2.0, 10 dp becomes 20 pixels.
	 */
	public static float dpToPix(float dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				metrics);
	}
}
