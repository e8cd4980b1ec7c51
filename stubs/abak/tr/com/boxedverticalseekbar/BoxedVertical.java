// Stand-in for the BoxedVertical seek bar library: a vertical bar whose lower part is
// filled in proportion to value/max; touching or dragging on it sets the value.
package abak.tr.com.boxedverticalseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BoxedVertical extends View
{
	/** Told when a touch starts, when the value changes by touch and when the touch ends. */
	public interface OnValuesChangeListener
	{
		void onPointsChanged(BoxedVertical bar, int points);

		void onStartTrackingTouch(BoxedVertical bar);

		void onStopTrackingTouch(BoxedVertical bar);
	}

	private final Paint backgroundPaint = new Paint();
	private final Paint valuePaint = new Paint();
	private int max = 100;
	private int value;
	private OnValuesChangeListener listener;

	public BoxedVertical(Context context)
	{
		this(context, null);
	}

	public BoxedVertical(Context context, AttributeSet attrs)
	{
		// Layout attributes are not read here, unlike the library, which takes its max, value and
		// colours from them.
		super(context, attrs);
		backgroundPaint.setColor(0xFF555555);
		valuePaint.setColor(0xFFFFFFFF);
	}

	public void setMax(int max)
	{
		this.max = Math.max(1, max);
		setValue(value);
	}

	public void setValue(int value)
	{
		this.value = Math.max(0, Math.min(max, value));
		invalidate();
	}

	public void setDefaultValue(int value)
	{
		setValue(value);
	}

	public void setOnBoxedPointsChangeListener(OnValuesChangeListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		canvas.drawRect(0, 0, width, height, backgroundPaint);
		canvas.drawRect(0, height - (float) height * value / max, width, height, valuePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				if (listener != null)
				{
					listener.onStartTrackingTouch(this);
				}
				setValueFromTouch(event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				setValueFromTouch(event.getY());
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (listener != null)
				{
					listener.onStopTrackingTouch(this);
				}
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	/** Top of the bar is max, bottom is 0. */
	private void setValueFromTouch(float y)
	{
		int height = getHeight();
		if (height <= 0)
		{
			return;
		}
		float fromBottom = Math.max(0, Math.min(height, height - y));
		setValue(Math.round(fromBottom * max / height));
		if (listener != null)
		{
			listener.onPointsChanged(this, value);
		}
	}
}
