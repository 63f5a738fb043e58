package com.evvibex.earthquakealertvibrometer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class GraphView extends View
{

    // Ile ostatnich punktów wykres pamięta i rozkłada na całą szerokość.
    static final int MAX_PUNKTOW = 100;

    // Set by SPL.setDevice for Samsung and HTC, which then draw on a software layer.
    public boolean isSamsung = false;

    final float[] punkty = new float[MAX_PUNKTOW];
    int ilePunktow = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GraphView(Context context, AttributeSet attrs)
    {
	super(context, attrs);
	paint.setColor(Color.rgb(83, 255, 124));
	paint.setStrokeWidth(2);
    }

    public void addDataPoint(float value)
    {
	if(isSamsung)
	{
	    setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}
	// When full, the oldest point drops off the left.
	if(ilePunktow == MAX_PUNKTOW)
	{
	    System.arraycopy(punkty, 1, punkty, 0, MAX_PUNKTOW - 1);
	}
	else
	{
	    ilePunktow++;
	}
	punkty[ilePunktow - 1] = value;
	invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
	super.onDraw(canvas);
	float max = 0;
	for(int i = 0; i < ilePunktow; i++)
	{
	    if(punkty[i] > max) max = punkty[i];
	}
	if(max == 0) max = 1;

	float w = getWidth();
	float h = getHeight();
	float dx = w / (MAX_PUNKTOW - 1);
	// The newest point sits at the right edge, older ones step left by dx.
	for(int i = 1; i < ilePunktow; i++)
	{
	    float x1 = w - (ilePunktow - 1 - i) * dx;
	    canvas.drawLine(x1 - dx, h - punkty[i - 1] / max * h, x1, h - punkty[i] / max * h, paint);
	}
    }

}
