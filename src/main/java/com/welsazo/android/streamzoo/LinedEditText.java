/*
 * Provides an EditText that can draw a white underline, stroked 2 pixels wide, with short vertical
 * ticks at both ends beneath its text. Every constructor calls init, so the paint exists before
 * the first onDraw, and the line stays off until setDrawLine(true).
 */
package com.welsazo.android.streamzoo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

public class LinedEditText extends EditText {

	private Paint mPaint;
	private boolean drawLine;

	public LinedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public LinedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LinedEditText(Context context) {
		super(context);
		init();
	}

	public void init() {
		drawLine = false;
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(2.0f);
	}

	/**
	 * Only the flag is stored here and no redraw is requested, so the change shows on the view's
	 * next draw.
	 */
	public void setDrawLine(boolean b) {
		this.drawLine = b;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int height = this.getHeight();
		int width = this.getWidth();

		if (drawLine) {

			// underline with short end ticks at both sides
			canvas.drawLine(2.0f, height - 2, width - 2, height - 2, mPaint);
			// For a width of 100, the ticks sit at x 1 and x 99 and rise 5 pixels from the bottom
			// edge, while the underline runs from x 2 to x 98 at height - 2.
			canvas.drawLine(1, height, 1, height - 5, mPaint);
			canvas.drawLine(width - 1, height, width - 1, height - 5, mPaint);

		}

		// The parent draws after the lines, so the text is painted over them.
		super.onDraw(canvas);
	}
}
