package com.zallevio.interfaces;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Receives requests from list rows to begin dragging a view holder.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
