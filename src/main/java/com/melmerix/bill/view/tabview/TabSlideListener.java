/*
 * Called by TabView with the new index when selectTab changes the tab.
 */
package com.melmerix.bill.view.tabview;

public interface TabSlideListener {

    void onTabSelected(int index);

}
