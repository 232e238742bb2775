/*
 * A seekbar that draws its current progress as a number over the thumb. Both constructors read the
 * thumbTextColor and thumbTextSize attributes into a Paint. onDraw uses that Paint after the
 * standard seekbar drawing.
 */
package gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import com.jhd.blumifant1.R;

public class PummSeekbar extends AppCompatSeekBar {

    public PummSeekbar(Context context, AttributeSet attrs) {
        super(context,attrs);
        applyAttributes(context, attrs);
    }

    public PummSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        applyAttributes(context, attrs);
    }

    private int textColor;
    private int textSize;

    /**
     * The text colour and the text size both default to 0. recycle in finally returns the
     * TypedArray even if reading throws.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PummSeekbar, 0, 0);
        try {
            textColor = a.getInteger(R.styleable.PummSeekbar_thumbTextColor,0);
            textSize = a.getInteger(R.styleable.PummSeekbar_thumbTextSize,0);
        } finally {
            a.recycle();
        }
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
    }

    /**
     * Created in applyAttributes, which both constructors call, so it exists before any onDraw.
     */
    private Paint paint;

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        String text = Integer.toString(getProgress());

        // calculate the bounds of our text
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // The text is centred on the thumb: x is the thumb centre minus half the text width, and y
        // is the centre plus half the text height. For a thumb centre x of 100 and a text width of
        // 21, the integer half is 10, giving x = 90.
        canvas.drawText(text, Math.abs(getThumb().getBounds().exactCenterX() - bounds.width() / 2), Math.abs(getThumb().getBounds().exactCenterY() + bounds.height() / 2), paint);
    }
}
