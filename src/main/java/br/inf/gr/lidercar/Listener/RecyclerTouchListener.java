/*
 * Watches the touches going to a RecyclerView without consuming them, feeding each one to a
 * GestureDetector. When the detector reports a completed single tap over a child row, the listener
 * receives that row and its adapter position.
 */
package br.inf.gr.lidercar.Listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a single tap on a RecyclerView row into onClick(row, adapter position).
 */
public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector gestureDetector;
    private final RecyclerViewClickListener clickListener;

    public RecyclerTouchListener(Context context, RecyclerView recyclerView, RecyclerViewClickListener clickListener) {
        this.clickListener = clickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only a single tap makes onTouchEvent return true. Scrolls, flings and long
                // presses return false and are not reported.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // The row under the touch point. A touch on empty space gives null and is ignored.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child != null && gestureDetector.onTouchEvent(e)) {
            // While the adapter is changing, getChildAdapterPosition can return
            // RecyclerView.NO_POSITION (-1), and that value is passed on as it is.
            clickListener.onClick(child, recyclerView.getChildAdapterPosition(child));
        }
        // Returns false in every case, so the RecyclerView still scrolls and its rows still get
        // the events.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
