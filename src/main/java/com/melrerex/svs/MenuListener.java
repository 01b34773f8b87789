/*
 * Single-method callback receiving a selected menu item's integer id; MenuManager implements it.
 */
package com.melrerex.svs;

public interface MenuListener {
    void onMenuSelected(int id);
}
