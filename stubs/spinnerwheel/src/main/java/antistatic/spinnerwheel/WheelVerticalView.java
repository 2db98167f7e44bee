// REPLACEMENT written for this build: stands in for antistatic.spinnerwheel.WheelVerticalView of
// android-spinnerwheel (not served on Maven Central). A small vertical number wheel: it draws the
// visible items of its adapter centred on the current item, and a vertical drag (or a tap above or
// below the centre row) changes the current item.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import antistatic.spinnerwheel.adapters.NumericWheelAdapter;

/**
 * Draws the adapter's labels in rows centred on the current item, fading each row by its distance
 * from the centre. A vertical drag changes the item each time it passes half a row, and a tap
 * moves by the number of rows it lands from the centre. Unlike the library's wheel, it has no
 * fling or animated settling: on release the offset snaps back to zero at once. Changing the item
 * also notifies no listeners, since this class keeps none.
 */
public class WheelVerticalView extends View {

    private static final int DEF_VISIBLE_ITEMS = 4;
    private static final float TEXT_SIZE_SP = 24;
    private static final float ITEM_HEIGHT_TO_TEXT = 1.8f;
    private static final float ITEM_WIDTH_TO_TEXT = 4f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividerPaint = new Paint();
    private final int touchSlop;

    private NumericWheelAdapter viewAdapter;
    private int visibleItems = DEF_VISIBLE_ITEMS;
    private int currentItem;
    /** How far the items are dragged from their rest position, in pixels (down is positive). */
    private float scrollingOffset;
    private float downY;
    private float lastY;

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP,
                context.getResources().getDisplayMetrics()));
        dividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics()));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(NumericWheelAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        currentItem = Math.max(0, Math.min(currentItem, getItemsCount() - 1));
        scrollingOffset = 0;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** An index outside the adapter's items is ignored, as in the library's non-cyclic wheel. */
    public void setCurrentItem(int index) {
        if (index < 0 || index >= getItemsCount() || index == currentItem)
            return;
        currentItem = index;
        scrollingOffset = 0;
        invalidate();
    }

    private int getItemsCount() {
        return viewAdapter != null ? viewAdapter.getItemsCount() : 0;
    }

    private float getItemHeight() {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (height > 0)
            return height / (float) visibleItems;
        return textPaint.getTextSize() * ITEM_HEIGHT_TO_TEXT;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float itemHeight = textPaint.getTextSize() * ITEM_HEIGHT_TO_TEXT;
        int width = (int) (textPaint.getTextSize() * ITEM_WIDTH_TO_TEXT) + getPaddingLeft() + getPaddingRight();
        int height = (int) (itemHeight * visibleItems) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getItemsCount();
        if (count == 0)
            return;
        float itemHeight = getItemHeight();
        float centerX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int color = viewAdapter.getTextColor();
        float textOffset = (textPaint.descent() + textPaint.ascent()) / 2f;

        // One more item on each side than fit, so items slide in while dragging.
        int half = visibleItems / 2 + 1;
        for (int index = currentItem - half; index <= currentItem + half; index++) {
            if (index < 0 || index >= count)
                continue;
            float y = centerY + (index - currentItem) * itemHeight + scrollingOffset;
            float distance = Math.min(1f, Math.abs(y - centerY) / (itemHeight * (visibleItems / 2f + 0.5f)));
            textPaint.setColor(color);
            textPaint.setAlpha((int) (Color.alpha(color) * (1f - 0.75f * distance)));
            canvas.drawText(viewAdapter.getItemText(index).toString(), centerX, y - textOffset, textPaint);
        }

        dividerPaint.setColor(color);
        dividerPaint.setAlpha(Color.alpha(color) / 2);
        float top = centerY - itemHeight / 2f;
        float bottom = centerY + itemHeight / 2f;
        canvas.drawLine(getPaddingLeft(), top, getWidth() - getPaddingRight(), top, dividerPaint);
        canvas.drawLine(getPaddingLeft(), bottom, getWidth() - getPaddingRight(), bottom, dividerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getItemsCount() == 0)
            return false;
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = y;
                lastY = y;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                dragBy(y - lastY);
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(y - downY) < touchSlop) {
                    performClick();
                    float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
                    float itemHeight = getItemHeight();
                    // A tap on a row above or below the centre moves that many items.
                    int rows = Math.round((y - centerY) / itemHeight);
                    setCurrentItem(Math.max(0, Math.min(getItemsCount() - 1, currentItem + rows)));
                }
                scrollingOffset = 0;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                scrollingOffset = 0;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Dragging down by one item height brings the previous item to the centre. */
    private void dragBy(float dy) {
        float itemHeight = getItemHeight();
        scrollingOffset += dy;
        while (scrollingOffset > itemHeight / 2f && currentItem > 0) {
            currentItem--;
            scrollingOffset -= itemHeight;
        }
        while (scrollingOffset < -itemHeight / 2f && currentItem < getItemsCount() - 1) {
            currentItem++;
            scrollingOffset += itemHeight;
        }
        // At either end the wheel gives way by no more than half an item.
        scrollingOffset = Math.max(-itemHeight / 2f, Math.min(itemHeight / 2f, scrollingOffset));
        invalidate();
    }
}
