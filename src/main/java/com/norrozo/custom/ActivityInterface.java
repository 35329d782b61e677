/*
 * Callbacks an activity exposes so other code can move its progress bar and refresh its list.
 */
package com.norrozo.custom;

public interface ActivityInterface {
    void setProgressBar(int position, int type);
    void updateList();
}
