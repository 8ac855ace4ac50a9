/*
 * An image button that paints the finished-task count in red, at 14 sp, over its own image. The
 * number is right-aligned 4 pixels from the right edge, with its baseline one text height down.
 * SetFinishTaskNum stores the count and copies it into the content description, where the tests
 * read it.
 */
package com.cyvolio.thunder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The finished list's title button. It shows how many tasks are finished.
 */
public class FinishViewButton extends ImageButton
{
	private int finishTaskNum = 0;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public FinishViewButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		paint.setColor(Color.RED);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14);
	}

	public void SetFinishTaskNum(int num)
	{
		finishTaskNum = num;
		setContentDescription(String.valueOf(num));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		canvas.drawText(String.valueOf(finishTaskNum), getWidth() - 4, paint.getTextSize(), paint);
	}
}
