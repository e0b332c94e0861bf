package mx.ralririo.common.recyclerView;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The fast-scroll RecyclerView of com.simplecityapps under the app's own name, so layouts and
 * adapters name it here.
 */
public class FastScrollRecyclerView extends com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView {
    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
