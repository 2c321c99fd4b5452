/*
 * FrameLayout that keeps a list of views registered through addRecyclable and, on recycleImages,
 * passes each to DisplayUtils.recycleView, with ImageViews also passed to recycleForeground.
 */
package com.calnedor.peekaboo;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class FrameLayoutWithRecycleMethod extends FrameLayout {
    private List<View> recyclables;

    public FrameLayoutWithRecycleMethod(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public void addRecyclable(View view) {
        // The list is created on first registration; a view added twice is recycled twice.
        if (recyclables == null) {
            recyclables = new ArrayList<View>();
        }
        recyclables.add(view);
    }

    public void recycleImages() {
        // With nothing registered, nothing is done.
        if (recyclables != null) {
            for (View view : recyclables) {
                	Log.d("CLEAN", "i FrameLayoutWithRecycleMethod->recycleImages");
                DisplayUtils.recycleView(view);
                if (view instanceof ImageView) {
                    DisplayUtils.recycleForeground((ImageView) view);
                }
            }
        }
    }
}
