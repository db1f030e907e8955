/*
 * Singleton holder with a private constructor and no other members.
 */
package com.jaltaria.rcloud.ui;

public final class UiUpdate {
    public static final UiUpdate INSTANCE = new UiUpdate();

    private UiUpdate() { }
}
