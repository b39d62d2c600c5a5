/*
 * Callback that receives the position of the menu entry picked.
 */
package jy.DangMaLa.view;

/**
 * Told which entry of a menu was picked.
 */
public interface OnMenuItemSelectListener {

    void onMenuItemSelected(int selectIndex);
}
