package mx.ralririo.pages.player;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ContextMenu;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;

/**
 * Keeps the owner only through a weak reference, so queued messages do not hold it in memory.
 */
public abstract class WeakHandler<T> extends Handler {
    private WeakReference<T> mOwner;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread creating this object.
     */
    protected WeakHandler(T owner) {
        super();
        this.mOwner = new WeakReference<>(owner);
    }

    /**
     * Returns null once the owner has been collected, so callers must check before use.
     */
    protected T getOwner() {
        return mOwner.get();
    }

    /**
     * RecyclerView that reports a stored position as its context menu info, since the item to
     * describe is chosen by the caller.
     */
    public static class ContextMenuRecyclerView extends RecyclerView {
        // Menu information for the item for which the context menu was most
        // recently opened.
        private ContextMenu.ContextMenuInfo mContextMenuInfo = null;

        /**
         * Initializes a new instance of this class.
         *
         * @param context The context.
         */
        public ContextMenuRecyclerView(Context context) {
            super(context);
        }

        /**
         * Initializes a new instance of this class.
         *
         * @param context The context.
         * @param attrs   The attributes.
         */
        public ContextMenuRecyclerView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Initializes a new instance of this class.
         *
         * @param context      The context.
         * @param attrs        The attributes.
         * @param defStyleAttr The default style.
         */
        public ContextMenuRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
            // Stays null until openContextMenu is first called with a position of zero or more.
            return mContextMenuInfo;
        }

        public void openContextMenu(int position) {

            // A negative position keeps the previous info, so the menu may report the last
            // position used.
            if (position >= 0) {
                createContextMenuInfo(position);
            }
            showContextMenu();
        }

        protected void createContextMenuInfo(int position) {
            // One info object is created and then reused. Anyone holding it sees the position
            // change on the next open.
            if (mContextMenuInfo == null) {
                mContextMenuInfo = new RecyclerContextMenuInfo(position);
            } else {
                ((RecyclerContextMenuInfo) mContextMenuInfo).setValues(position);
            }
        }

        /**
         * Extra menu information provided to the {@link android.view.View.OnCreateContextMenuListener#onCreateContextMenu(ContextMenu, android.view.View, ContextMenu.ContextMenuInfo) }
         * callback when a context menu is brought up for this RecyclerView.
         */
        public static class RecyclerContextMenuInfo implements ContextMenu.ContextMenuInfo {

            public RecyclerContextMenuInfo(int position) {
                setValues(position);
            }

            /**
             * Sets the information.
             *
             * @param position The position.
             */
            public void setValues(int position) {
                this.position = position;
            }

            /**
             * The adapter position of the item for which the context menu
             * was brought up.
             */
            public int position;
        }
    }
}
