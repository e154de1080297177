/*
 * Draws a dark grey arrowhead in the middle of the view, turned by the bearing set last.
 * setBearing stores the angle and invalidates the view, so onDraw paints it again.
 */
package de.valrovik.lib.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * An arrow pointing in a direction: 0 degrees up, clockwise.
 */
public class DirectionView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path arrow = new Path();

    private float bearing;


    public DirectionView(final Context context) {
        this(context, null);
    }


    public DirectionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
    }


    public void setBearing(final double degrees) {
        bearing = (float) degrees;
        invalidate();
    }


    @Override
    protected void onDraw(final Canvas canvas) {
        // r is half the shorter side, so the arrow fits a centred square; a 100 by 60 view gives r
        // = 30.
        final float r = Math.min(getWidth(), getHeight()) / 2f;
        // The path is built again on each draw, so it follows any change of the view's size.
        arrow.reset();
        // Points are relative to the centre: the tip is at (0, -r), the back corners at (±0.7r, r)
        // and the notch at (0, 0.5r).
        arrow.moveTo(0, -r);
        arrow.lineTo(0.7f * r, r);
        arrow.lineTo(0, 0.5f * r);
        arrow.lineTo(-0.7f * r, r);
        arrow.close();
        // save and restore keep the translation and rotation from affecting any later drawing on
        // this canvas.
        canvas.save();
        // The origin moves to the centre first, so the rotation turns the arrow about its middle.
        // The rotation is clockwise in degrees, so a bearing of 90 points the tip right.
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.rotate(bearing);
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }

}
