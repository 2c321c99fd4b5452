/*
 * Holds three fixed int identifiers, each set once when the class initializes.
 */
package app.ids.group1;

public final class ResourceIdsGroup1 {
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;

    static {
        // Assigned in a static block, so these are not compile-time constants.
        firstId = 2131230809;
        secondId = 2131230905;
        thirdId = 2131230950;
    }
}
