/*
 * Draws a horizontal row of filled circles, one per page. The circle at the current page index
 * uses the selected colour and the rest use the unselected colour. Colours, radius and spacing
 * come from styled attributes with resource defaults, read once in the constructor. As a ViewPager
 * page change listener, onPageSelected updates the current index and redraws, and each callback is
 * passed on to an optional second listener. setCount sets how many circles are drawn, and
 * onMeasure sizes the view to fit that row unless the parent fixes the size.
 */
package hk.gov.solvalia.gas.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import hk.gov.solvalia.gas.ui.R;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unselectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Radius of each circle in pixels, from the radius attribute or the resource dimension
     * default.
     */
    private float radius;
    /**
     * Gap in pixels between neighbouring circles, from the spacing attribute or the resource
     * default.
     */
    private float spacing;
    /**
     * Number of circles; zero makes onDraw return before drawing anything.
     */
    private int count = 0;
    private int currentPage;
    /**
     * Optional listener that receives every pager callback after the indicator handles it; may be
     * null.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Returns the spec size when the parent fixes the width. Otherwise it returns the width of the
     * whole circle row plus horizontal padding, clamped to the spec size under AT_MOST.
     */
    private int measureWidth(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Calculate the width according the views count
            final int count = this.count;
            // Example with radius 4, spacing 6, count 3 and no padding: 3*8 + 2*6 + 1 = 37 px, the
            // row onDraw draws. The extra 1 keeps the int cast from cutting off the last pixel.
            result = (int) (getPaddingLeft() + getPaddingRight()
                    + (count * 2 * radius) + (count - 1) * spacing + 1);

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureHeight(int measureSpec) {
        int result = 0;

        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // One circle's diameter plus vertical padding, plus 1 against truncation; with radius
            // 4 and no padding that is 9 px.
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);

            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }

        return result;
    }

    /**
     * Only forwards: scroll offsets never move the highlight, which changes only on page
     * selection.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset,
                    positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The modulo folds pager positions into the circle range, so with 3 circles position 7
        // highlights circle 1.
        currentPage = position % count;
        invalidate();
        if (pageChangeListener != null) {
            // The listener gets the unfolded pager position.
            pageChangeListener.onPageSelected(position);
        }
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load defaults from resources
        final Resources res = getResources();
        // Defaults used when the layout does not set the matching attribute.
        final int defaultFillColor = res.getColor(R.Colors.indicatorSelected);
        final float defaultRadius = res.getDimension(R.Dimens.indicatorRadius);
        final float defaultGap = res.getDimension(R.Dimens.indicatorSpacing);

        // Retrieve styles attributes
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.Attributes.circlePageIndicator);

        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(a.getColor(R.Attributes.selectedColor, defaultFillColor));

        unselectedPaint.setStyle(Paint.Style.FILL);
        unselectedPaint.setColor(a.getColor(R.Attributes.unselectedColor, res.getColor(R.Colors.indicatorUnselected)));

        radius = a.getDimension(R.Attributes.radius, defaultRadius);

        spacing = a.getDimension(R.Attributes.spacing, defaultGap);

        // A TypedArray must be recycled once read; every value needed has already been copied into
        // the paints and fields above.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = this.count;
        if (count == 0) {
            return;
        }

        final int width = getWidth();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();

        final float circleWidth = 2 * radius;
        final float circleSpacing = spacing;

        // Centre x of the first circle, with the row centred between the paddings. With width 100,
        // no padding, radius 4, spacing 6 and 3 circles, the row is 36 px wide, so cx = 4 + (50 -
        // 18) = 36 and the circles sit at 36, 50 and 64.
        final float cx = paddingLeft
                + radius
                + ((width - paddingLeft - paddingRight) / 2f - (count
                * circleWidth + (count - 1) * circleSpacing) / 2f);
        // Circles sit just below the top padding rather than being centred vertically.
        final float cy = paddingTop + radius;

        int longPressedPosition = currentPage;
        float xPos = cx;
        for (int i = 0; i < count; i++) {
            // Only the circle at index currentPage gets the selected paint.
            Paint paint = i != longPressedPosition ? unselectedPaint
                    : selectedPaint;
            canvas.drawCircle(xPos, cy, radius, paint);
            xPos += circleWidth + circleSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureWidth(widthMeasureSpec),
                measureHeight(heightMeasureSpec));
    }

    public void setCount(int paramInt) {
        this.count = paramInt;
        invalidate();
    }

    public void setCurrentPage(int page) {
        // Takes effect on the next draw; unlike onPageSelected it does not fold the index by count
        // or call invalidate.
        currentPage = page;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Replaces any earlier listener; passing null stops forwarding.
        this.pageChangeListener = listener;
    }

}
