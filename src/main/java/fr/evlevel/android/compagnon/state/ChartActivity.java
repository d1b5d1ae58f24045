/*
 * Fetches the rate history of one statistics database from the box and draws it as two lines.
 * onCreate reads the database and duration from the intent, shows progress and enqueues one
 * request. On success the points go to ChartView through setPoints, which stores them and asks for
 * a redraw; a failure shows the error instead. ChartView's onDraw always paints the legend and the
 * peak rate, and draws the lines only when there is something to scale.
 */
package fr.evlevel.android.compagnon.state;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.View;

import fr.evlevel.android.compagnon.AbstractBaseActivity;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.ApiException;
import fr.evlevel.android.fbxosapi.EvlevelOsService;
import fr.evlevel.android.fbxosapi.FbxCallback;
import fr.evlevel.android.fbxosapi.entity.RrdResult;
import fr.evlevel.android.fbxosapi.requestdata.RrdData;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart of a statistics database over the last "rrdDuration" milliseconds: the down and up rates
 * of the "rrdDb" database.
 */
public class ChartActivity extends AbstractBaseActivity {

    public ChartView mChartView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChartView = new ChartView(this);
        setContentView(mChartView);

        // Without a "rrdDb" extra the net database is asked for.
        RrdData.Db db = (RrdData.Db) getIntent().getSerializableExtra("rrdDb");
        long duration = getIntent().getLongExtra("rrdDuration", 3600000L);
        // The request works in seconds, so the duration extra, given in milliseconds, is divided
        // by 1000: the default 3600000 asks for the range from end - 3600 to end.
        long end = System.currentTimeMillis() / 1000;

        showProgress();
        EvlevelOsService.Factory.getInstance()
                .getRrdData(new RrdData(db != null ? db : RrdData.Db.net, end - duration / 1000, end))
                .enqueue(this, new FbxCallback<RrdResult>() {
                    @Override
                    public void onSuccess(RrdResult result) {
                        dismissProgress();
                        // A null data list becomes an empty one, so the view's loops and size
                        // checks never meet null.
                        mChartView.setPoints(result.data != null ? result.data : new ArrayList<RrdResult.Point>());
                    }

                    @Override
                    public void onFailure(ApiException e) {
                        dismissProgress();
                        displayError(e, true);
                    }
                });
    }

    /**
     * Two lines over time, scaled to the highest rate, with a legend of the colours and the scale.
     */
    public static class ChartView extends View {
        /**
         * Replaced as a whole by setPoints. It starts empty, so a draw before any answer shows
         * only the legend.
         */
        public List<RrdResult.Point> mPoints = new ArrayList<>();
        public final Paint mDownPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint mUpPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public ChartView(Context context) {
            super(context);
            // Stroke width and text size are given in dp and turned into pixels: at density 2 the
            // lines are 4 px wide and the text is 28 px high.
            float density = getResources().getDisplayMetrics().density;
            mDownPaint.setColor(0xFF4CAF50);
            mUpPaint.setColor(0xFF2196F3);
            for (Paint paint : new Paint[]{mDownPaint, mUpPaint}) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2 * density);
            }
            mTextPaint.setColor(Color.GRAY);
            mTextPaint.setTextSize(14 * density);
        }

        public void setPoints(List<RrdResult.Point> points) {
            mPoints = points;
            invalidate();
        }

        /**
         * Highest of the down and up rates over all points, or 0 for an empty list, which onDraw
         * takes as nothing to plot.
         */
        public long getMaxRate() {
            long max = 0;
            for (RrdResult.Point point : mPoints) {
                max = Math.max(max, Math.max(point.rateDown, point.rateUp));
            }
            return max;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // One text line and a half is both the margin and the step of the legend: with 28 px
            // text, line is 42 px, the three legend lines sit at 42, 84 and 126 px, and the plot
            // starts at 168 px.
            float line = mTextPaint.getTextSize() * 1.5f;
            Context context = getContext();
            long max = getMaxRate();

            // Each legend label takes the colour of its line, then the paint goes back to grey for
            // the scale and for later draws.
            mTextPaint.setColor(mDownPaint.getColor());
            canvas.drawText(context.getString(R.string.state_chart_down), line, line, mTextPaint);
            mTextPaint.setColor(mUpPaint.getColor());
            canvas.drawText(context.getString(R.string.state_chart_up), line, 2 * line, mTextPaint);
            mTextPaint.setColor(Color.GRAY);
            canvas.drawText(context.getString(R.string.state_chart_max, Utils.getFormatedRate(max, context)), line, 3 * line, mTextPaint);

            // A line needs two points, and a zero peak would divide by zero in the y mapping.
            if (mPoints.size() < 2 || max == 0) {
                return;
            }
            float left = line;
            float top = 4 * line;
            // The plot keeps a margin of one line on the left, right and bottom, below the four
            // lines used by the legend.
            float width = getWidth() - 2 * line;
            float height = getHeight() - top - line;
            long start = mPoints.get(0).time;
            // At least 1, so points that share one time do not divide by zero; they then all land
            // on the left edge.
            long span = Math.max(1, mPoints.get(mPoints.size() - 1).time - start);
            Path down = new Path();
            Path up = new Path();
            for (int i = 0; i < mPoints.size(); i++) {
                RrdResult.Point point = mPoints.get(i);
                // Time maps linearly to x: the first point is at left and the last at left +
                // width, so a point halfway in time lands at left + width / 2.
                float x = left + width * (point.time - start) / span;
                // The peak rate is drawn at the top and 0 at the bottom: with max 1000 and a rate
                // of 250, y is top + 0.75 * height.
                float yDown = top + height * (1 - (float) point.rateDown / max);
                float yUp = top + height * (1 - (float) point.rateUp / max);
                // The first point starts each path and the others extend it, so both paths run
                // through the points in list order.
                if (i == 0) {
                    down.moveTo(x, yDown);
                    up.moveTo(x, yUp);
                } else {
                    down.lineTo(x, yDown);
                    up.lineTo(x, yUp);
                }
            }
            canvas.drawPath(down, mDownPaint);
            canvas.drawPath(up, mUpPaint);
        }
    }
}
