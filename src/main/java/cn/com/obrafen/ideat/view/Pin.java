/*
 * Draws a gray, anti-aliased triangle that fills the view, with its base on the left edge and its
 * tip at the middle of the right edge.
 */
package cn.com.obrafen.ideat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/**
 * The small pointer beside the indexer's letter bubble, pointing right at the strip.
 */
public class Pin extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public Pin(Context context) {
        super(context);
        mPaint.setColor(Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The path is rebuilt on each draw, so it follows the view's current size.
        mPath.reset();
        mPath.moveTo(0, 0);
        mPath.lineTo(getWidth(), getHeight() / 2f);
        mPath.lineTo(0, getHeight());
        mPath.close();
        canvas.drawPath(mPath, mPaint);
    }
}
