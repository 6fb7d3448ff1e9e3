/*
 * Draws a horizontal progress bar: a one-colour outline around the view and a filled rectangle
 * from the left edge whose width is the progress fraction of the view width. Either setter stores
 * the fraction and calls invalidate.
 */
package selrolor.kultur.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import selrolor.kultur.visitgentofte.R;

public class LoadBar extends View{
	double progress;
	int loadColor;
	Paint mPaint;
	public LoadBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadColor = context.getResources().getColor(R.drawable.theme_neutral);
		mPaint = new Paint();
		mPaint.setColor(loadColor);
		mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		mPaint.setStrokeWidth(0.3f);
	}
	public void setProgress(double progress) {
		this.progress = progress;
		invalidate();
	}
	/**
	 * Example: 30000 of 120000 gives 0.25. Double division means a zero duration yields NaN or
	 * infinity rather than an exception.
	 */
	public void setProgress(long currentPosition, long duration) {
		progress = (((double)currentPosition/(double)duration)*1.0);
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		
		// Example: width 400 and progress 0.25 fill 100 pixels; the fraction is not clamped to 0
		// to 1.
		int loadWidth = (int) (width*progress);

		canvas.drawLine(0, 0, width, 0, mPaint);
		canvas.drawLine(0,0,0,height,mPaint);
		// The bottom and right lines are inset by the stroke width so they stay inside the canvas.
		canvas.drawLine(0,height-mPaint.getStrokeWidth(),width,height-mPaint.getStrokeWidth(),mPaint);
		canvas.drawLine(width-mPaint.getStrokeWidth(),0,width-mPaint.getStrokeWidth(),height,mPaint);
		canvas.drawRect(0,0,loadWidth,height, mPaint);
	}
}
