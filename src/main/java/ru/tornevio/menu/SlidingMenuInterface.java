/*
 * Contract for handling side-menu button clicks and marking the active menu item.
 */
package ru.tornevio.menu;

import android.view.View;

public interface SlidingMenuInterface {
    void onSlidingMenuButtonClick(View view);
    void setActiveMenuItem(int menu_item_id);
}
