/*
 * Hooks a view holder implements for when its item becomes selected and when cleared.
 */
package com.zallevio.interfaces;

public interface ItemTouchHelperViewHolder {
    void  onItemSelected();
    void  onItemClear();
}
