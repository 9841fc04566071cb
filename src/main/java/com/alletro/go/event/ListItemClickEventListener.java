package com.alletro.go.event;

import android.view.View;

/**
 * Callback for clicks on list items.
 */
public interface ListItemClickEventListener {

    /**
     * Receives the clicked view together with its position in the list.
     */
    public void clickPosition(View view, int position);
}
