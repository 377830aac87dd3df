/*
 * Base swipe callback that paints a delete background and label behind a row as it slides left.
 * The constructor builds the paints and measures the label once, and onChildDraw uses those sizes
 * on every frame to place the label. Subclasses supply the movement flags and the swipe and move
 * handling.
 */
package app.audio2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.R;

public abstract class SwipeDeleteCallback extends ItemTouchHelper.Callback {
    public int deleteTextWidth;
    public int deleteTextHeight;
    public ColorDrawable background;
    public Paint clearPaint;
    public Paint textPaint;
    public int deleteBgColor;
    public Context context;

    public SwipeDeleteCallback(Context context) {
        super();
        this.context = context;
        background = new ColorDrawable();
        deleteBgColor = context.getColor(R.color.color_item_delete_bg);
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(context.getResources().getDimension(R.dimen.item_delete_text_size));
        // Must run after the text size is set, since the sizes come from textPaint.
        measureDeleteText();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                   float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();
        // A row counts as canceled when it is back at dX 0 and no longer touched. In that case
        // only the clearing pass and the default drawing run.
        boolean isCanceled = dX == 0f && !isCurrentlyActive;
        itemView.setBackgroundColor(context.getColor(android.R.color.transparent));
        if (isCanceled) {
            c.drawRect((float) itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom(), clearPaint);
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }
        background.setColor(deleteBgColor);
        // dX is negative for a left swipe, so the background spans from the revealed edge to the
        // row's right edge and widens as the row moves.
        background.setBounds(itemView.getRight() + (int) dX,
                itemView.getTop(), itemView.getRight(), itemView.getBottom());
        background.draw(c);
        // The leading space is not counted in deleteTextWidth.
        String delString = " " + context.getString(R.string.txt_delete_button);
        // Example: with a row height of 120, a text height of 30, a text width of 100 and a right
        // edge at 1080, the margin is 45, startX is 935 and the baseline is top + 75.
        int marginHeight = (itemHeight - deleteTextHeight) / 2;
        int startX = itemView.getRight() - marginHeight - deleteTextWidth;
        int startY = (itemHeight + deleteTextHeight) / 2 + itemView.getTop();
        // Keeps the label inside the revealed area. With dX -100 the edge is at 980, so startX
        // becomes 980 and the label moves with the row. With dX -150 the edge is at 930 and startX
        // stays 935.
        startX = (startX < itemView.getRight() + (int) dX) ? itemView.getRight() + (int) dX : startX;
        c.drawText(delString, startX, startY, textPaint);
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public void measureDeleteText() {
        String delString = context.getString(R.string.txt_delete_button);
        deleteTextWidth = (int) textPaint.measureText(delString);
        Rect textBounds = new Rect();
        textPaint.getTextBounds(delString, 0, delString.length(), textBounds);
        deleteTextHeight = textBounds.height();
    }
}
