/*
 * Holds six public constant int arrays grouped under ordinal names. Only the array references are
 * final, so callers can still change their elements.
 */
package app.dialog;

public final class ThemeAttrs {
    public static final int[] firstAttrIds = {2130968758, 2130968759};
    public static final int[] secondAttrIds = {2130968942};
    public static final int[] thirdAttrIds = {2130968810};
    public static final int[] fourthAttrIds = {2130968800, 2130968838, 2130968930, 2130969028, 2130969095, 2130969107, 2130969108,
            2130969109, 2130969110, 2130969123, 2130969243};
    public static final int[] fifthAttrIds = {2130968800, 2130968837, 2130969025, 2130969122, 2130969264};
    public static final int[] sixthAttrIds = {2130969025};
}
