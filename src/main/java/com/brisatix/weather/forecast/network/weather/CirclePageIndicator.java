/*
 * Draws a centred row of round dots that tracks a ViewPager. setViewPager hooks the indicator to
 * the pager and to its adapter's data changes. getDotCount and getDotPosition turn pager pages
 * into dots, which is how a looping WeatherPagerAdapter's edge copies land on a real dot.
 * onMeasure and onDraw share one geometry: dots of diameter 2r with gaps of r. Page callbacks
 * first update the indicator and then go to the optional listener.
 */
package com.brisatix.weather.forecast.network.weather;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.brisatix.weather.forecast.network.adapter.WeatherPagerAdapter;

/**
 * A row of dots, one per page of the pager, with the current page filled. For the looping
 * WeatherPagerAdapter one dot stands for each address and the two edge copies map to their
 * address. Page events are forwarded to the listener given to setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The default radius is 4 dp in pixels; with density 2.0 that is 8 px.
        radius = 4 * getResources().getDisplayMetrics().density;
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(Color.WHITE);
        // A 1 dp outline is used for the dots that are not selected.
        strokePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
    }

    /**
     * Re-measures as well as redraws, because the view's width depends on the radius.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    /**
     * The pager must not be null: it is used directly after assignment.
     */
    public void setViewPager(ViewPager pager) {
        // Detaching from the old pager first stops page events from arriving twice.
        if (viewPager != null) viewPager.removeOnPageChangeListener(this);
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        // The dots follow a change of the pages (a place added or located)
        if (viewPager.getAdapter() != null) viewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                requestLayout();
                invalidate();
            }
        });
        // Syncs the current page, because no onPageSelected comes for the page already showing.
        currentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    // Number of dots: the addresses of a looping pager, else its pages
    private int getDotCount() {
        // With no pager or no adapter there are no dots; onDraw then draws nothing.
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) return 0;
        if (adapter instanceof WeatherPagerAdapter) return ((WeatherPagerAdapter) adapter).getAddressCount();
        return adapter.getCount();
    }

    /**
     * Maps a page only when the adapter has more pages than addresses, which is when edge copies
     * exist; otherwise the page is the dot index.
     */
    private int getDotPosition(int page) {
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter instanceof WeatherPagerAdapter && adapter.getCount() > getDotCount()) {
            return ((WeatherPagerAdapter) adapter).getRealPosition(page);
        }
        return page;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getDotCount();
        // The width is count diameters plus count-1 gaps of one radius, plus 1 px for truncation.
        // For example, 3 dots with r=8 give 48+16+1 = 65 px before padding.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * radius + Math.max(0, count - 1) * radius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        // resolveSize keeps to the parent's limit when the spec is AT_MOST or EXACTLY.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        if (count == 0) return;
        // The step from one dot centre to the next is a diameter plus a gap.
        float step = 3 * radius;
        float total = count * 2 * radius + (count - 1) * radius;
        // Centres the row and adds r to reach the first dot's centre. For example, width 100, no
        // padding, r=8, 3 dots: total 64, left 18+8 = 26, so the centres are 26, 50 and 74.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2f + radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = getDotPosition(currentPage);
        for (int i = 0; i < count; i++) {
            float cx = left + i * step;
            // The radius shrinks by half the stroke so outlines stay inside the measured box. The
            // current dot is filled and the others are outlined.
            canvas.drawCircle(cx, cy, radius - strokePaint.getStrokeWidth() / 2f, i == current ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The raw page is stored and mapped to a dot only when drawing, so edge copies light their
        // address's dot.
        currentPage = position;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
