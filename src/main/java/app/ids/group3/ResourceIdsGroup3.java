/*
 * Exposes one int identifier, fixed when the class is initialized.
 */
package app.ids.group3;

public final class ResourceIdsGroup3 {
    public static final int resourceId;

    static {
        resourceId = 2131230949;
    }
}
