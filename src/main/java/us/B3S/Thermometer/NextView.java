package us.B3S.Thermometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The thermometer drawn beside the reading: a tube with a bulb at its foot, and a column whose
 * height follows the Celsius value over the range the screen shows.
 */
public class NextView extends View
{
    // The count-up starts at -29, so the scale starts just below it.
    private static final int MIN = -30;
    private static final int MAX = 50;

    private final Paint tube = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint column = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int temp = MIN;

    public NextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        tube.setColor(Color.parseColor("#e0e0e0"));
        column.setColor(Color.parseColor("#e53935"));
    }

    public void setTemp(int temp)
    {
        this.temp = temp;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float centre = getWidth() / 2f;
        float bulb = getWidth() / 2f;
        float tubeHalf = bulb / 2f;
        float top = tubeHalf;
        float bottom = getHeight() - bulb;
        float share = (float) (Math.min(Math.max(temp, MIN), MAX) - MIN) / (MAX - MIN);
        float level = bottom - share * (bottom - top);

        canvas.drawRoundRect(centre - tubeHalf, 0, centre + tubeHalf, bottom, tubeHalf, tubeHalf, tube);
        canvas.drawCircle(centre, bottom, bulb, tube);
        canvas.drawRect(centre - tubeHalf / 2, level, centre + tubeHalf / 2, bottom, column);
        canvas.drawCircle(centre, bottom, bulb * 0.75f, column);
    }
}
