package com.kg.kgsolutions.prioritylist.drawer;

/**
 * A navigation drawer row: its title and icon resource id.
 */
public class DrawerItem {

    private String title;
    private int icon;

    public DrawerItem(String title, int icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }
}
