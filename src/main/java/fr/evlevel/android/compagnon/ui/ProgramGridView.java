/*
 * Draws a scrollable grid of channels by time and fills it lazily through a listener. Drags,
 * flings and size changes all go through moveTo, which clamps the scroll offsets, repaints and
 * posts one pass of requestVisibleSlots. That pass asks the listener for each on-screen block that
 * is missing from mData, and marks it in mPending. The listener answers with appendData, which
 * stores the block and repaints, and onDraw then reads mData for the visible rows. Taps are turned
 * back into a row and a time, to report either a channel or a programme. No block is asked for
 * until a listener, a width and channels are all set.
 */
package fr.evlevel.android.compagnon.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import fr.evlevel.android.compagnon.Configuration;
import fr.evlevel.android.compagnon.R;
import fr.evlevel.android.compagnon.utils.EntityCache;
import fr.evlevel.android.compagnon.utils.EntityResourcesUtils;
import fr.evlevel.android.compagnon.utils.Utils;
import fr.evlevel.android.fbxosapi.entity.TVBouquetChannel;
import fr.evlevel.android.fbxosapi.entity.TVChannel;
import fr.evlevel.android.fbxosapi.entity.TVProgram;

/**
 * The programme guide as a grid: one row per channel, time running to the right over seven days
 * from the origin date. Programmes are asked for per channel and per block of two hours
 * (SLOT seconds, starting on a multiple of SLOT), only for the blocks on screen. Times are in
 * seconds.
 */
public class ProgramGridView extends View {
    /**
     * Callbacks from the grid: onProgramRequested comes from the request pass, while
     * onProgramSelected and onChannelSelected come from taps in the programme area and in the
     * channel column.
     */
    public interface ProgramGridListener {
        /**
         * A block on screen has no programmes yet; answer with appendData or invalidateData.
         */
        void onProgramRequested(long date, TVBouquetChannel channel);

        /**
         * nextEpisodes may be null.
         */
        void onProgramSelected(TVProgram program, TVBouquetChannel channel, List<TVProgram> nextEpisodes);

        void onProgramFocused(TVProgram program, TVBouquetChannel channel, int position);

        void onChannelSelected(TVBouquetChannel channel);
    }

    /**
     * Fired from moveTo only for drags and flings, and only when the horizontal offset really
     * changed.
     */
    public interface OnDateChangeListener {
        /**
         * The time at the left edge of the programmes, as the user scrolls.
         */
        void onDateChanged(long date);
    }

    /**
     * The axis start is a multiple of this, so every block start handed to the listener is one
     * too, e.g. 14400 for the block starting four hours after midnight UTC.
     */
    public static final long SLOT = 7200;
    /**
     * Seven days in seconds, 604800. The scrollable width is this times mPixelsPerSecond, e.g. 168
     * hours of 240 px each gives 40320 px.
     */
    public static final long SPAN = 7 * 86400;
    /**
     * A block asked for and still unanswered after this long is asked for again.
     */
    private static final long PENDING_TIMEOUT_MS = 15000;
    /**
     * Header labels use a 24-hour clock in the default time zone, and are fed seconds multiplied
     * by 1000.
     */
    private static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat("HH:mm", Locale.FRENCH);

    /**
     * Rows in display order; a channel's index is its row for taps, drawing and isVisible.
     */
    private ArrayList<TVBouquetChannel> mChannels = new ArrayList<>();
    private ProgramGridListener mListener;
    private OnDateChangeListener mDateListener;
    /**
     * The time at the left edge of the scroll content, where mScrollX is 0; it is a multiple of
     * SLOT once setOriginDate has run.
     */
    private long mAxisStart;
    /**
     * A time waiting for the first non-zero size, or -1 when none is waiting.
     */
    private long mCenterOnLayout = -1;
    /**
     * Per channel, maps a block start to its programmes. A key that is present means the block is
     * loaded, even when its map is null, which getPrograms skips.
     */
    private final HashMap<TVBouquetChannel, HashMap<Long, TVProgram.Map>> mData = new HashMap<>();
    /**
     * Per channel, maps a block start to the uptime in milliseconds when it was last asked for;
     * the entry is removed on an answer or an invalidation.
     */
    private final HashMap<TVBouquetChannel, HashMap<Long, Long>> mPending = new HashMap<>();

    private final float mChannelWidth;
    private final float mHeaderHeight;
    private final float mRowHeight;
    /**
     * The width of one second: the hour width divided by 3600.
     */
    private final float mPixelsPerSecond;
    private final float mPadding;
    /**
     * Pixels scrolled right from mAxisStart, kept between 0 and getMaxScrollX by moveTo; mScrollY
     * does the same for rows against getMaxScrollY.
     */
    private float mScrollX;
    private float mScrollY;

    private final OverScroller mScroller;
    private final GestureDetector mGestures;
    private final Paint mFill = new Paint();
    private final TextPaint mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mSmallPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mLabelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final int mBackgroundColor;
    private final int mHeaderColor;
    private final int mLineColor;
    private final int mNowColor;
    /**
     * Reused by every draw for cells and logos, instead of allocating a rectangle per cell.
     */
    private final RectF mRect = new RectF();

    /**
     * Logos that have finished loading, by channel uuid.
     */
    private final HashMap<String, Bitmap> mLogos = new HashMap<>();
    /**
     * One target for each uuid whose load has started. Its presence stops getLogo from starting
     * another load, whether the first one succeeded or not.
     */
    private final HashMap<String, Target> mLogoTargets = new HashMap<>();

    /**
     * A single instance, so scheduleRequests can remove an already posted pass before posting
     * again.
     */
    private final Runnable mRequestVisible = new Runnable() {
        @Override
        public void run() {
            requestVisibleSlots();
        }
    };

    public ProgramGridView(Context context) {
        this(context, null);
    }

    public ProgramGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        mChannelWidth = res.getDimension(R.dimen.epg_channel_width);
        mHeaderHeight = res.getDimension(R.dimen.epg_header_height);
        mRowHeight = res.getDimension(R.dimen.epg_row_height);
        // E.g. a 240 px hour gives 1/15 px per second, so half an hour (1800 s) spans 120 px.
        mPixelsPerSecond = res.getDimension(R.dimen.epg_hour_width) / 3600f;
        mPadding = res.getDimension(R.dimen.epg_cell_padding);
        mBackgroundColor = res.getColor(R.color.epg_background);
        mHeaderColor = res.getColor(R.color.epg_header);
        mLineColor = res.getColor(R.color.epg_line);
        mNowColor = res.getColor(R.color.epg_now);
        mTitlePaint.setTextSize(res.getDimension(R.dimen.epg_title_text_size));
        mTitlePaint.setColor(res.getColor(R.color.epg_text));
        mSmallPaint.setTextSize(res.getDimension(R.dimen.epg_small_text_size));
        mSmallPaint.setColor(res.getColor(R.color.epg_text));
        mLabelPaint.setTextSize(res.getDimension(R.dimen.epg_small_text_size));
        mLabelPaint.setColor(res.getColor(R.color.epg_label));

        mScroller = new OverScroller(context);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling. Returning true makes the view accept the press,
                // so the rest of the gesture keeps coming to this detector.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous position minus the current one, so adding it moves the
                // content along with the finger.
                moveTo(mScrollX + distanceX, mScrollY + distanceY, true);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocities are negated because scroll offsets grow as the content moves
                // left. computeScroll then steps the fling frame by frame, within the same bounds
                // as moveTo.
                mScroller.fling((int) mScrollX, (int) mScrollY, (int) -velocityX, (int) -velocityY,
                        0, (int) getMaxScrollX(), 0, (int) getMaxScrollY());
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }
        });
    }

    public void setChannelList(ArrayList<TVBouquetChannel> channels) {
        // The list is copied before sorting, so the caller's list keeps its order.
        mChannels = new ArrayList<>(channels);
        Collections.sort(mChannels, TVBouquetChannel.COMPARATOR);
        // Loaded and pending blocks belong to the old channel list, so both are dropped, and the
        // posted pass asks for the visible blocks again.
        mData.clear();
        mPending.clear();
        mScrollY = 0;
        invalidate();
        scheduleRequests();
    }

    public void setProgramGridListener(ProgramGridListener listener) {
        mListener = listener;
    }

    public void setOnDateChangeListener(OnDateChangeListener listener) {
        mDateListener = listener;
    }

    /**
     * The grid starts with the block holding this date, shown half an hour before it.
     */
    public void setOriginDate(long date) {
        // Aligns the axis on a block start. E.g. date 10000 gives mAxisStart 7200 and an offset of
        // 1000 s of pixels, showing from 8200. A date in the first half hour of its block gives a
        // negative offset, which clamp turns into 0.
        mAxisStart = date - date % SLOT;
        mScrollX = clamp(timeToX(date - 1800), getMaxScrollX());
        invalidate();
        scheduleRequests();
    }

    public void centerOnTime(long date) {
        // Before the first layout the width is 0 and no centre can be computed, so the date is
        // kept for onSizeChanged.
        if (getWidth() == 0) {
            mCenterOnLayout = date;
            return;
        }
        mScroller.forceFinished(true);
        // Puts the date in the middle of the programme area. Any running fling is stopped first,
        // so it cannot carry the grid away afterwards.
        mScrollX = clamp(timeToX(date) - getProgramAreaWidth() / 2, getMaxScrollX());
        invalidate();
        scheduleRequests();
    }

    public void appendData(long date, TVProgram.Map programs, TVBouquetChannel channel) {
        // date must be the block start given by onProgramRequested, so that the request pass finds
        // the block loaded.
        slots(mData, channel).put(date, programs);
        slots(mPending, channel).remove(date);
        invalidate();
    }

    /**
     * Forgets a block, which is asked for again once it is on screen and the grid moves.
     */
    public void invalidateData(long date, TVBouquetChannel channel) {
        slots(mData, channel).remove(date);
        slots(mPending, channel).remove(date);
        invalidate();
    }

    public boolean isVisible(TVBouquetChannel channel, long date) {
        // A channel that is not in the list gives -1, and so false.
        int row = mChannels.indexOf(channel);

        if (row < 0 || row < getFirstVisibleRow() || row > getLastVisibleRow()) {
            return false;
        }
        // True when the block from date to date + SLOT overlaps the visible range; e.g. a block
        // starting 7199 s before the left edge still counts.
        return date + SLOT > getVisibleStart() && date < getVisibleEnd();
    }

    // Geometry

    private float timeToX(long date) {
        // Measured in pixels from the axis start, not from the screen edge; callers subtract
        // mScrollX and add mChannelWidth.
        return (date - mAxisStart) * mPixelsPerSecond;
    }

    private long xToTime(float x) {
        // The cast truncates, so fractions of a second are dropped.
        return mAxisStart + (long) (x / mPixelsPerSecond);
    }

    private float getProgramAreaWidth() {
        // Zero before layout, or when the view is narrower than the channel column.
        return Math.max(0, getWidth() - mChannelWidth);
    }

    private float getMaxScrollX() {
        return Math.max(0, SPAN * mPixelsPerSecond - getProgramAreaWidth());
    }

    private float getMaxScrollY() {
        // The total row height less the space under the header; 0 when all rows fit.
        return Math.max(0, mChannels.size() * mRowHeight - (getHeight() - mHeaderHeight));
    }

    private long getVisibleStart() {
        return xToTime(mScrollX);
    }

    private long getVisibleEnd() {
        return xToTime(mScrollX + getProgramAreaWidth());
    }

    private int getFirstVisibleRow() {
        // A row partly hidden at the top counts as visible; e.g. mScrollY 130 with 100 px rows
        // gives row 1.
        return (int) (mScrollY / mRowHeight);
    }

    private int getLastVisibleRow() {
        // The bottom row counts even when only partly shown. With no channels this gives -1, so
        // every row loop runs zero times.
        return Math.min(mChannels.size() - 1, (int) ((mScrollY + getHeight() - mHeaderHeight) / mRowHeight));
    }

    /**
     * A max of 0 pins the value at 0.
     */
    private static float clamp(float value, float max) {
        return Math.max(0, Math.min(value, max));
    }

    private void moveTo(float x, float y, boolean byUser) {
        // Kept to tell whether the horizontal position really changed.
        float oldX = mScrollX;

        mScrollX = clamp(x, getMaxScrollX());
        mScrollY = clamp(y, getMaxScrollY());
        invalidate();
        // Each move posts a request pass, and moves made before that pass runs share it.
        scheduleRequests();
        if (byUser && oldX != mScrollX && mDateListener != null) {
            mDateListener.onDateChanged(getVisibleStart());
        }
    }

    @Override
    public void computeScroll() {
        // True while a fling runs: moveTo clamps and requests blocks, then another frame is asked
        // for until the scroller finishes.
        if (mScroller.computeScrollOffset()) {
            moveTo(mScroller.getCurrX(), mScroller.getCurrY(), true);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A deferred centerOnTime takes priority over re-clamping, and it now finds a width.
        if (mCenterOnLayout >= 0) {
            long date = mCenterOnLayout;
            mCenterOnLayout = -1;
            centerOnTime(date);
        } else {
            // Re-clamps the offsets for the new size and posts a request pass, which makes the
            // first requests after layout; byUser false keeps the date listener quiet.
            moveTo(mScrollX, mScrollY, false);
        }
    }

    // Requests

    private static <T> HashMap<Long, T> slots(HashMap<TVBouquetChannel, HashMap<Long, T>> map, TVBouquetChannel channel) {
        // Creates and stores an empty map on first use, so lookups also add entries for channels
        // that were never loaded.
        HashMap<Long, T> slots = map.get(channel);

        if (slots == null) {
            slots = new HashMap<>();
            map.put(channel, slots);
        }
        return slots;
    }

    private void scheduleRequests() {
        // Removing first leaves at most one pass queued.
        removeCallbacks(mRequestVisible);
        post(mRequestVisible);
    }

    /**
     * Asks for each block on screen that is neither loaded nor recently asked for. Each is marked
     * before it is asked for, so that it is asked for once.
     */
    private void requestVisibleSlots() {
        // Nothing is asked for without a listener, before layout, or with no rows; a later move or
        // size change posts the pass again.
        if (mListener == null || getWidth() == 0 || mChannels.isEmpty()) {
            return;
        }
        // Uptime does not jump when the wall clock is changed, so the timeout measures real
        // elapsed time.
        long now = SystemClock.uptimeMillis();
        long start = getVisibleStart();
        long end = getVisibleEnd();

        for (int row = getFirstVisibleRow(); row <= getLastVisibleRow(); row++) {
            TVBouquetChannel channel = mChannels.get(row);
            HashMap<Long, TVProgram.Map> data = slots(mData, channel);
            HashMap<Long, Long> pending = slots(mPending, channel);

            // Starts at the block holding the left edge: with start 5000 s past mAxisStart, the
            // first block is mAxisStart itself. Blocks then follow every 7200 s while they begin
            // before the right edge.
            for (long slot = start - (start - mAxisStart) % SLOT; slot < end; slot += SLOT) {
                Long askedAt = pending.get(slot);

                // A block is asked for when it is not loaded and was either never asked for or
                // asked more than 15 s ago. Because the mark is put before the call, an appendData
                // made during the call removes it instead of being overwritten by it.
                if (!data.containsKey(slot) && (askedAt == null || now - askedAt > PENDING_TIMEOUT_MS)) {
                    pending.put(slot, now);
                    mListener.onProgramRequested(slot, channel);
                }
            }
        }
    }

    /**
     * The programmes of a row that show between two dates, each once.
     */
    private ArrayList<TVProgram> getPrograms(TVBouquetChannel channel, long start, long end) {
        ArrayList<TVProgram> programs = new ArrayList<>();
        // Ids already added, so a programme found in the maps of several blocks is kept only once.
        HashSet<String> ids = new HashSet<>();
        HashMap<Long, TVProgram.Map> data = mData.get(channel);

        if (data != null) {
            // Every loaded block of the channel is scanned, not only those between the dates; the
            // result follows the maps' iteration order.
            for (TVProgram.Map map : data.values()) {
                if (map == null) {
                    continue;
                }
                for (TVProgram program : map.values()) {
                    // An overlap test with an exclusive end: a programme from 3600 lasting 1800
                    // matches the range 5399–5400 but not 5400–5401.
                    if (program.date < end && program.date + program.duration > start && ids.add(program.id)) {
                        programs.add(program);
                    }
                }
            }
        }
        return programs;
    }

    // Touch

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Because onDown returns true, this returns true for every press, so the view keeps
        // receiving the gesture.
        return mGestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private void onTap(float x, float y) {
        // Taps on the time header do nothing.
        if (mListener == null || y < mHeaderHeight) {
            return;
        }
        // Turns screen y into a row; e.g. with a 40 px header, 100 px rows, mScrollY 130 and y 90,
        // (90 − 40 + 130) / 100 gives row 1.
        int row = (int) ((y - mHeaderHeight + mScrollY) / mRowHeight);

        // The tap falls below the last row.
        if (row >= mChannels.size()) {
            return;
        }
        TVBouquetChannel channel = mChannels.get(row);

        if (x < mChannelWidth) {
            mListener.onChannelSelected(channel);
            return;
        }
        // Turns screen x into the time under the finger.
        long date = xToTime(x - mChannelWidth + mScrollX);

        // Finds the programmes that cover that one second. Only the first in iteration order is
        // reported, and a tap on a gap reports nothing.
        for (TVProgram program : getPrograms(channel, date, date + 1)) {
            mListener.onProgramSelected(program, channel, null);
            return;
        }
    }

    // Drawing

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // The visible time range, used to pick programmes and header marks.
        long start = getVisibleStart();
        long end = getVisibleEnd();

        canvas.drawColor(mBackgroundColor);

        // Programmes, clipped to the area right of the channels and under the time header
        canvas.save();
        // The clip stops cells that are scrolled left of the area from drawing over the channel
        // column and the header.
        canvas.clipRect(mChannelWidth, mHeaderHeight, width, height);
        for (int row = getFirstVisibleRow(); row <= getLastVisibleRow(); row++) {
            // The row's top on screen: the header height plus the row offset, minus the vertical
            // scroll.
            float top = mHeaderHeight + row * mRowHeight - mScrollY;

            for (TVProgram program : getPrograms(mChannels.get(row), start, end)) {
                float left = mChannelWidth + timeToX(program.date) - mScrollX;
                float right = mChannelWidth + timeToX(program.date + program.duration) - mScrollX;

                // Inset by one pixel on every side, so neighbouring cells and rows show a gap.
                mRect.set(left + 1, top + 1, right - 1, top + mRowHeight - 1);
                mFill.setColor(program.getCategoryColor(getContext()));
                canvas.drawRect(mRect, mFill);

                // Text starts at the visible part of the cell
                float textLeft = Math.max(left, mChannelWidth) + mPadding;
                // E.g. a cell starting 50 px left of the area gets its text at mChannelWidth plus
                // padding. A cell ending before its text start gives a width of 0 or less, and no
                // text.
                float textWidth = right - mPadding - textLeft;

                if (textWidth > 0 && program.title != null) {
                    // The ascent is negative, so subtracting it puts the top of the title one
                    // padding below the row top.
                    canvas.drawText(TextUtils.ellipsize(program.title, mTitlePaint, textWidth, TextUtils.TruncateAt.END).toString(),
                            textLeft, top + mPadding - mTitlePaint.ascent(), mTitlePaint);
                    String time = EntityResourcesUtils.TVProgram.getFormattedStartTime(getContext(), program)
                            + " - " + EntityResourcesUtils.TVProgram.getFormattedEndTime(getContext(), program);
                    // The time range sits at the bottom, with its descent kept one padding above
                    // the row bottom.
                    canvas.drawText(TextUtils.ellipsize(time, mSmallPaint, textWidth, TextUtils.TruncateAt.END).toString(),
                            textLeft, top + mRowHeight - mPadding - mSmallPaint.descent(), mSmallPaint);
                }
            }
            mFill.setColor(mLineColor);
            canvas.drawLine(mChannelWidth, top + mRowHeight, width, top + mRowHeight, mFill);
        }
        // Wall time in seconds, like programme dates; the now marker is a 2 px bar.
        long now = System.currentTimeMillis() / 1000L;
        float nowX = mChannelWidth + timeToX(now) - mScrollX;

        mFill.setColor(mNowColor);
        canvas.drawRect(nowX - 1, mHeaderHeight, nowX + 1, height, mFill);
        // Restored before drawing the header and the channel column, so both draw at their fixed
        // places over the programme area.
        canvas.restore();

        drawHeader(canvas, width, start, end);
        drawChannels(canvas, height);
    }

    /**
     * The hours every half hour.
     */
    private void drawHeader(Canvas canvas, int width, long start, long end) {
        mFill.setColor(mHeaderColor);
        canvas.drawRect(0, 0, width, mHeaderHeight, mFill);
        canvas.save();
        canvas.clipRect(mChannelWidth, 0, width, mHeaderHeight);
        mFill.setColor(mLineColor);
        // Marks come every 1800 s from mAxisStart, starting at the one at or before the left edge;
        // e.g. 500 s past a mark starts on that mark, and the clip hides what falls left of the
        // column.
        for (long mark = start - (start - mAxisStart) % 1800; mark < end; mark += 1800) {
            float x = mChannelWidth + timeToX(mark) - mScrollX;

            canvas.drawLine(x, mHeaderHeight / 2, x, mHeaderHeight, mFill);
            // mark is in seconds. A baseline at half height minus half the ascent centres the
            // label's ascent on the header's middle line, next to its tick.
            canvas.drawText(HOUR_FORMAT.format(new Date(mark * 1000L)), x + mPadding,
                    mHeaderHeight / 2 - mLabelPaint.ascent() / 2, mLabelPaint);
        }
        canvas.restore();
    }

    /**
     * The channels' numbers, logos and names, fixed at the left.
     */
    private void drawChannels(Canvas canvas, int height) {
        canvas.save();
        canvas.clipRect(0, mHeaderHeight, mChannelWidth, height);
        mFill.setColor(mHeaderColor);
        canvas.drawRect(0, mHeaderHeight, mChannelWidth, height, mFill);
        for (int row = getFirstVisibleRow(); row <= getLastVisibleRow(); row++) {
            TVBouquetChannel channel = mChannels.get(row);
            // Without the cached channel map, only the number is drawn.
            TVChannel tvChannel = EntityCache.tvChannels != null ? EntityCache.tvChannels.get(channel.uuid) : null;
            float top = mHeaderHeight + row * mRowHeight - mScrollY;
            float textWidth = mChannelWidth - 2 * mPadding;

            // The number goes top-left, one padding from the row top.
            canvas.drawText(String.valueOf(channel.number), mPadding, top + mPadding - mLabelPaint.ascent(), mLabelPaint);
            if (tvChannel != null) {
                Bitmap logo = getLogo(channel.uuid, tvChannel.logoUrl);

                if (logo != null) {
                    // The logo is a square half the row height, centred in the column; getLogo
                    // loads it at that size.
                    float size = mRowHeight / 2;
                    float left = (mChannelWidth - size) / 2;
                    float logoTop = top + (mRowHeight - size) / 2;
                    mRect.set(left, logoTop, left + size, logoTop + size);
                    canvas.drawBitmap(logo, null, mRect, null);
                }
                if (tvChannel.name != null) {
                    // The name is ellipsized to the column width less padding on both sides, and
                    // sits at the row bottom.
                    canvas.drawText(TextUtils.ellipsize(tvChannel.name, mLabelPaint, textWidth, TextUtils.TruncateAt.END).toString(),
                            mPadding, top + mRowHeight - mPadding - mLabelPaint.descent(), mLabelPaint);
                }
            }
            mFill.setColor(mLineColor);
            canvas.drawLine(0, top + mRowHeight, mChannelWidth, top + mRowHeight, mFill);
        }
        // A vertical divider between the column and the programmes, drawn with the colour last set
        // on mFill.
        canvas.drawLine(mChannelWidth, mHeaderHeight, mChannelWidth, height, mFill);
        canvas.restore();
    }

    /**
     * The logo once loaded; the first call starts loading it.
     */
    private Bitmap getLogo(final String uuid, String url) {
        // An empty url, or a load already started, returns whatever is loaded, which is null until
        // it arrives.
        if (TextUtils.isEmpty(url) || mLogoTargets.containsKey(uuid)) {
            return mLogos.get(uuid);
        }
        // Picasso keeps only weak references to targets, hence the map.
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The logo is stored and the view repainted, so the next onDraw finds it in
                // mLogos.
                mLogos.put(uuid, bitmap);
                invalidate();
            }

            // Nothing is stored, and the target stays in mLogoTargets, so this channel's logo is
            // not loaded again.
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        mLogoTargets.put(uuid, target);
        // Requested at the size it is drawn.
        int size = (int) (mRowHeight / 2);
        Utils.loadImage(getContext(), url, target, size, size, Configuration.getInstance(getContext().getApplicationContext()));
        // Null on the call that starts the load.
        return null;
    }
}
