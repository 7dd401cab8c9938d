/*
 * Image view whose height comes from the parent's height spec and whose width follows the
 * drawable's aspect ratio; with no drawable it measures as a normal ImageView.
 */
package hk.gov.solvalia.gas.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FixedHeightImageView extends ImageView {

    public FixedHeightImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getDrawable() != null) {
            // get fixed height
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // get bitmap size ratio
            float ratio = getDrawable().getIntrinsicWidth() / (float) getDrawable().getIntrinsicHeight();
            // A 200x100 drawable in a 48 px height gives ratio 2 and width 96; the width spec is
            // not consulted.
            int width = (int) (ratio * height);
            setMeasuredDimension(width, height);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
