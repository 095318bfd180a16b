/*
 * Draws text as a faint watermark, tiled and rotated over the drawable's bounds. draw reads the
 * spacing strings as dp gaps and sizes a square grid by the bounds' diagonal. It then shifts and
 * rotates the canvas and stamps the text on staggered rows through drawMultilineText.
 */
package com.zaldavan.orm.base.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import com.zaldavan.orm.base.utils.logger;

public class WaterMarkBg extends Drawable{
    private Paint paint = new Paint();
    private String text;
    private int textSize = 60;
    private Context context ;
    private String horizontalSpacing;
    private String verticalSpacing;
    /**
     * Spacing in dp, used when a spacing string is non-positive or unparsable.
     */
    private int defaultSpacing = 75;

    public WaterMarkBg(Context context,String s,String hnum,String vnum) {
        this.text = s;
        this.context = context;
        this.horizontalSpacing = hnum;
        this.verticalSpacing = vnum;
    }

    /**
     * A single line uses y as its baseline; with several lines y becomes the first line's top,
     * because subtracting the negative ascent moves it down, and each later line drops by the font
     * height.
     */
    private void drawMultilineText(Canvas canvas, String str, float x, float y) {
        if (!str.contains("\n")) {
            canvas.drawText(str, x, y, paint);
        } else {
            String[] split = str.split("\n");
            Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
            float fontHeight = fontMetrics.descent - fontMetrics.ascent;
            float baseY = y - fontMetrics.ascent;
            for (String str2 : split) {
                canvas.drawText(str2, 0, str2.length(), x, baseY, this.paint);
                baseY += fontHeight;
            }
        }

    }

    @Override
    public void draw(Canvas canvas) {
        int hspacing = defaultSpacing;
        int vspacing = defaultSpacing;
        float px1 ;
        float px2 ;
        try {
            // A null or non-numeric string throws here, which leaves that spacing and any later
            // one at 75 dp.
            hspacing = Integer.parseInt(horizontalSpacing);
            vspacing = Integer.parseInt(verticalSpacing);
            if(hspacing<=0){
                hspacing = defaultSpacing;
            }
            if(vspacing<=0){
                vspacing = defaultSpacing;
            }
        } catch (Exception e) {
            logger.e(e);
        }
        px1 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                hspacing,
                context.getResources().getDisplayMetrics());
        px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                vspacing,
                context.getResources().getDisplayMetrics());
        // With bounds 1080×1920, maxLength = 1920² = 3686400 and dia = sqrt(7372800) ≈ 2715, the
        // diagonal of the larger side, so the rotated grid still covers the bounds.
        int maxLength = getBounds().right > getBounds().bottom ? getBounds().right * getBounds().right : getBounds().bottom * getBounds().bottom;
        int dia = (int) Math.sqrt(2 * maxLength);
        Rect bound = new Rect();
        paint.setTextSize(textSize);
        paint.getTextBounds(text, 0, text.length(), bound);
        int textwidth = bound.width();
        int textHeight = bound.height();
        int saveCount = canvas.save();
        try {
            canvas.drawColor(Color.TRANSPARENT);
            paint.setColor(Color.BLACK);
            // setColor also resets alpha, so alpha 25 must come after it.
            paint.setAlpha(25);
            paint.setDither(true);
            paint.setFilterBitmap(true);
            if (getBounds().right > getBounds().bottom) {
                canvas.translate(getBounds().right - dia - px1, dia - getBounds().right + px1);
            } else {
                canvas.translate(getBounds().bottom - dia - px2, dia - getBounds().bottom + px2);
            }
            canvas.rotate(-40);
            // The float step is narrowed back to int by +=, and odd rows shift by half a text
            // width.
            for (int xx = 0; xx <= dia; xx += textwidth + px1) {
                for (int yy = 0, j = 0; yy <= dia; yy += textHeight + px2, j++) {
                    if (j % 2 == 0) {
                        drawMultilineText(canvas, text, xx, yy);
                    } else {
                        drawMultilineText(canvas, text, xx + textwidth / 2, yy);
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            logger.e(e);
        } finally {
            // This undoes the translate and rotate even when an OutOfMemoryError is caught.
            canvas.restoreToCount(saveCount);
        }

    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }
}
