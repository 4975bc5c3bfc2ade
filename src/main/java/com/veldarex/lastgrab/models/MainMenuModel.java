/*
 * One menu entry: a title and the resource id of its image, both set through the constructor.
 */
package com.veldarex.lastgrab.models;

public class MainMenuModel {

    public String menuTitle;
    public int menuImageResource;

    public MainMenuModel(String menuTitle, int menuImageResource) {
        this.menuTitle = menuTitle;
        this.menuImageResource = menuImageResource;
    }
}
