package com.eldano.merchant;

/**
 * Implemented by MenuFragment and by the listeners it forwards menu events to.
 */
public interface MenuEventListener {

    /**
     * Notifies that an event occurred in the menu.
     *
     * @param eventType Indicates the type of menu event that occurred.
     */
    void onMenuEventPressed(MenuState eventType);
}
