/*
 * Callbacks through which list items are moved, dismissed or reported changed by position.
 */
package com.zallevio.interfaces;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);

    void onItemChanged(int position);
}
