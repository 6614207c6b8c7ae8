/*
 * Hour, minute and second units, in that order, with ordinals 0 to 2.
 */
package app.dialog;

public enum TimeUnit {
    HOUR,
    MIN,
    SEC;

    private TimeUnit() {
    }
}
