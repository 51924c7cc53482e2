/*
 * Draws a battery indicator whose shapes are laid out in a 26×16 unit grid and scaled to the
 * bounds. charge() stores the level and charging flag and redraws only when either changes; draw()
 * picks the colour from that state and sizes the fill from the percentage.
 */
package ru.tornezo.driver;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class BatteryIcon extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int width;
    private final int height;
    /**
     * -1 means no level known yet: draw() then shows no fill and, unless charging, the normal dark
     * colour.
     */
    private int percent = -1;
    private boolean charging;

    BatteryIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void charge(int percent, boolean charging) {
        // Repeated identical updates are ignored, so callers may push the state often without
        // forcing redraws.
        if (this.percent == percent && this.charging == charging) return;
        this.percent = percent;
        this.charging = charging;
        invalidateSelf();
    }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // All coordinates below are grid units; for example, 52×32 pixel bounds give a scale of 2
        // on both axes.
        canvas.scale(getBounds().width() / 26f, getBounds().height() / 16f);
        // Charging takes priority over low charge; only 0–15 shows red, so the unknown -1 keeps
        // the normal colour.
        paint.setColor(charging ? 0xFF087F5B : percent >= 0 && percent <= 15 ? 0xFFB52D35 : 0xFF123047);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.5f);
        canvas.drawRoundRect(1, 1, 22, 15, 2, 2, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(23, 5, 26, 11, paint);
        // The fill grows from x=3 over up to 17 units; 50% ends at 3 + 8.5 = 11.5, and values
        // above 100 are capped at full width.
        if (percent > 0) canvas.drawRect(3, 3, 3 + 17 * Math.min(100, percent) / 100f, 13, paint);
        // The white bolt is painted after the fill so that it shows on top of it.
        if (charging) {
            paint.setColor(0xFFFFFFFF);
            Path bolt = new Path();
            bolt.moveTo(13, 2);
            bolt.lineTo(8, 9);
            bolt.lineTo(12, 9);
            bolt.lineTo(10, 14);
            bolt.lineTo(17, 6);
            bolt.lineTo(13, 6);
            bolt.close();
            canvas.drawPath(bolt, paint);
        }
        canvas.restore();
    }

    @Override public int getIntrinsicWidth() { return width; }

    @Override public int getIntrinsicHeight() { return height; }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }

    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }

    /**
     * Reported as translucent because the outline and terminal leave transparent areas and
     * setAlpha can change the paint.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
