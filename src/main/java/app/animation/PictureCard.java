/*
 * Describes one picture by its category, id, audio and image resources, label position and anchor
 * point. Cards are built through the create factory and held in a private implementation with
 * final fields. Two cards are equal when their ids match, whatever their other fields hold, so
 * lists and sets treat cards with the same id as the same picture.
 */
package app.animation;

import android.graphics.Point;

public abstract class PictureCard {

    public static PictureCard create(Category category, int id, int audioRes, Point labelPosition, int imageRes, Point anchor) {
        // The third argument is stored as the audio resource and the fifth as the image resource.
        // Layout.createItem passes its image resource in the fifth.
        return new PictureCardImpl(category, id, audioRes, labelPosition, imageRes, anchor);
    }

    public abstract int getId();

    public abstract int getImageRes();

    public abstract Category getCategory();

    public abstract Point getLabelPosition();

    public abstract int getAudioRes();

    public abstract Point getAnchor();

    /**
     * Only ids are compared, so a FARM card and a SAVANNA card with the same id would be equal.
     * The shown layouts give each picture a distinct id.
     */
    public boolean equals(Object other) {
        return (other != null
                && other instanceof PictureCard
                && ((PictureCard) other).getId() == getId());
    }

    /**
     * Returning the id keeps hashCode consistent with the id-only equals.
     */
    public int hashCode() {
        return getId();
    }

    private static class PictureCardImpl extends PictureCard {

        private final Category category;
        private final int id;
        private final Point labelPosition;
        public final int audioRes;
        private final int imageRes;
        /**
         * The fields are final, but the Point objects are stored as given and are not copied.
         */
        private final Point anchor;

        public PictureCardImpl(
                Category category,
                int id,
                int  audioRes,
                Point labelPosition,
                int  imageRes,
                Point anchor) {
            this.category = category;
            this.id = id;
            this.labelPosition = labelPosition;
            this.audioRes = audioRes;
            this.imageRes = imageRes;
            this.anchor = anchor;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public int getImageRes() {
            return imageRes;
        }

        @Override
        public Category getCategory() {
            return category;
        }

        @Override
        public Point getLabelPosition() {
            return labelPosition;
        }

        @Override
        public int getAudioRes() {
            return audioRes;
        }

        @Override
        public Point getAnchor() {
            return anchor;
        }

    }
}
