// Stand-in for the reader's native PDF page renderer: draws a placeholder page with its number.
package com.evdarix.lib.pdfreader.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class PageRenderer {
    private PageRenderer() {
    }

    /**
     * Each PDF's page N comes out the same here, with only its number drawn, sized to a quarter of
     * the shorter side.
     */
    public static void drawPage(Canvas canvas, int width, int height, int pageNumber) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, 0, width - 1, height - 1, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(width, height) / 4f);
        canvas.drawText(String.valueOf(pageNumber), width / 2f, (height - paint.ascent() - paint.descent()) / 2f, paint);
    }
}
