/*
 * Two layout directions, right-to-left first, so RIGHT_TO_LEFT has ordinal 0.
 */
package app.dialog;

public enum LayoutDirection {
	RIGHT_TO_LEFT,
	LEFT_TO_RIGHT;
}
