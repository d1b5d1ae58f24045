/*
 * Draws a period's slots as equal-width rectangles across the view: denied ones in the denied
 * colour and all others in the allowed colour. setPeriod stores the array and the default for null
 * slots, then asks for a redraw.
 */
package fr.evlevel.android.compagnon.parental;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.fbxosapi.entity.ParentalControlConfiguration;

/**
 * One period of a planning as a bar: its slots side by side, coloured by mode. A slot with no
 * mode is drawn in the default state.
 */
public class PlanningPeriodView extends View {
    private final Paint mAllowedPaint = new Paint();
    private final Paint mDeniedPaint = new Paint();
    /**
     * Empty until setPeriod is called, so nothing is drawn before then.
     */
    private ParentalControlConfiguration.Mode[] mPeriod = new ParentalControlConfiguration.Mode[0];
    private ParentalControlConfiguration.Mode mDefaultState;

    public PlanningPeriodView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAllowedPaint.setColor(ContextCompat.getColor(context, R.color.fg_filter_allowed));
        mDeniedPaint.setColor(ContextCompat.getColor(context, R.color.fg_filter_denied));
    }

    public void setPeriod(ParentalControlConfiguration.Mode[] period, ParentalControlConfiguration.Mode defaultState) {
        mPeriod = period;
        mDefaultState = defaultState;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The divisor is at least 1 so the width stays finite for an empty period. For example,
        // 480 px and 48 slots give 10 px slots, with slot 3 spanning 30 to 40.
        final float slotWidth = (float) getWidth() / Math.max(1, mPeriod.length);
        for (int i = 0; i < mPeriod.length; i++) {
            final ParentalControlConfiguration.Mode mode = mPeriod[i] != null ? mPeriod[i] : mDefaultState;
            // A null slot with a null default also gets the allowed colour.
            final Paint paint = mode == ParentalControlConfiguration.Mode.denied ? mDeniedPaint : mAllowedPaint;
            canvas.drawRect(i * slotWidth, 0, (i + 1) * slotWidth, getHeight(), paint);
        }
    }
}
