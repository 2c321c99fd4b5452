/*
 * Exposes one int identifier, assigned once during class initialization.
 */
package app.ids.group2;

public final class ResourceIdsGroup2 {
    public static final int resourceId;

    static {
        resourceId = 2131230946;
    }
}
