/*
 * Draws a divider drawable under each visible RecyclerView child except the last, inset on both
 * sides by recycler_divider_width. The one-argument constructor uses the divider drawable, and the
 * two-argument one uses the transparent color resource instead.
 */
package divider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galrera.motiv.R;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    public final Drawable dividerDrawable;

    public final Context context;

    public DividerDecoration(Context context) {
        dividerDrawable = context.getDrawable(R.drawable.divider_recyclerview);

        this.context = context;
    }


    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int DIVIDER_LEFT_PADDING = (int) context.getResources().getDimensionPixelSize(R.dimen.recycler_divider_width);
        int DIVIDER_RIGHT_PADDING = (int) context.getResources().getDimensionPixelSize(R.dimen.recycler_divider_width);
        int left = DIVIDER_LEFT_PADDING;
        int right = parent.getWidth() - DIVIDER_RIGHT_PADDING;
        int childCount = parent.getChildCount();
        // Stops one short of childCount, so nothing is drawn after the last visible child. With
        // zero or one child, nothing is drawn at all.
        for (int i = 0; i< childCount-1; i++){
            View view = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // For example, a child ending at y=200 with bottomMargin 8 and a 2 px drawable gets a
            // divider from 208 to 210.
            int top = view.getBottom() + params.bottomMargin;
            int bottom = top + dividerDrawable.getIntrinsicHeight();

            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(c);
        }
    }

    public DividerDecoration(Context context, int i){
        dividerDrawable = context.getDrawable(R.color.color_transparent);

        this.context = context;
    }

}
