/*
 * Holds a single mutable label that grid cells display as text.
 */
package app.dialog;

public class ListItem {
    public CharSequence label;

    public ListItem(CharSequence label) {
        this.label = label;
    }
}
