/*
 * Holds two fixed int arrays as public static constants for other classes; it has no methods or
 * instance state.
 */
package app.ui;

public final class StyleAttrs {
    public static final int[] themeAttrs = {2130968576, 2130968578, 2130968624, 2130968839, 2130969036, 2130969074, 2130969172, 2130969196, 2130969213, 2130969214, 2130969215, 2130969217, 2130969218, 2130969219};
    public static final int[] styleAttrs = {2130968800, 2130968838, 2130969028, 2130969107, 2130969108, 2130969109, 2130969110, 2130969123};
}
