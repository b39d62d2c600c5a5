/*
 * Callback through which the tab bar reports the index of a tapped tab.
 */
package jy.DangMaLa.home;

/**
 * Told the index of the tab that was tapped.
 */
public interface OnTabClickedListener {

    void onTabSelected(int index);
}
