/*
 * Stand-in for XPopup (com.lxj.xpopup), a popup library that no registry serves: the listener of
 * a list popup's choice.
 */
package com.lxj.xpopup.interfaces;

public interface OnSelectListener {
    void onSelect(int position, String text);
}
