/*
 * Adds to AppActivity one duty: opening the navigation menu.
 */
package com.zenradex.app;

/**
 * An activity with a navigation menu.
 */
public abstract class MainActivity extends AppActivity {

    public abstract void openNavigationMenu();
}
