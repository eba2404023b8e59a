/*
 * Puts a content view inside a FrameLayout it fills, and after the children are drawn paints an
 * overlay and border when the SelectionManager reports the item's position as selected. The
 * position comes from setItemPosition; toggleSelection passes it to the manager and redraws. With
 * no manager, or before a position is set, the wrapper draws only its content.
 */
package com.evdarix.mlks.core.ui.selection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;

import com.evdarix.mlks.core.selection.SelectionManager;

/**
 * Wraps a list item so that the SelectionManager can select it: a selected item is drawn with a
 * tinted overlay and a border.
 */
public class SelectableIssueView<T extends View> extends FrameLayout {

    private final T contentView;
    private final SelectionManager selection;
    private final Paint paint = new Paint();
    /**
     * -1 means no position is bound yet; toggling and the overlay are skipped while it is
     * negative.
     */
    private int itemPosition = -1;

    public SelectableIssueView(Context context, T contentView, SelectionManager selection) {
        super(context);
        this.contentView = contentView;
        this.selection = selection;
        setWillNotDraw(false);
        // The wrapper takes the content's size before the content is set to fill it.
        setLayoutParams(contentView.getLayoutParams());
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public T getContentView() {
        return contentView;
    }

    public void setItemPosition(int position) {
        itemPosition = position;
        // Redraws so a rebound wrapper shows the selection state of its new position.
        invalidate();
    }

    public boolean isSelectionEnabled() {
        return selection != null && selection.isSelectionEnabled();
    }

    public void toggleSelection() {
        if (selection != null && itemPosition >= 0) {
            selection.toggleSelection(itemPosition);
            invalidate();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children so the overlay lies on top of the content.
        super.dispatchDraw(canvas);
        if (selection != null && itemPosition >= 0 && selection.isSelected(itemPosition)) {
            final float stroke = 3 * getResources().getDisplayMetrics().density;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x402196F3);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(0xff2196F3);
            // The stroke is centred on the rectangle's edges, so insetting by half its width keeps
            // it inside the view: at density 2 the 6 px stroke is inset 3 px.
            canvas.drawRect(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2, paint);
        }
    }
}
