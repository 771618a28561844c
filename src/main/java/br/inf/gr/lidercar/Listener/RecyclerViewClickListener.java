package br.inf.gr.lidercar.Listener;

import android.view.View;

/**
 * Told of a tap on a row of a RecyclerView.
 */
public interface RecyclerViewClickListener {
    void onClick(View view, int position);
}
