// Stand-in for mediarouter-v7 (not served): the cast route button, a plain View
// of a button's size that shows the word CAST.
package android.support.v7.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {
    private MediaRouteDialogFactory dialog_factory;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        paint.setColor(Color.WHITE);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawText("CAST", getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
    }

    /**
     * Only stores the factory and accepts null; the library's button throws on null and opens its
     * route dialogs when tapped.
     */
    public void setDialogFactory(MediaRouteDialogFactory factory) {
        dialog_factory = factory;
    }
}
