/*
 * Holds, for each category, parallel tables of picture ids, image and audio resources, label
 * offsets and anchor points, all indexed by the same position. forCategory picks the subclass,
 * getCount takes the size from the id table, and createItem reads entry i from every table to
 * build one PictureCard. Each table getter builds a fresh array on every call, so one createItem
 * allocates five arrays. The tables of one subclass must all be the same length, or createItem
 * throws ArrayIndexOutOfBoundsException for positions past the shortest table.
 */
package app.animation;

import android.content.res.Resources;
import android.graphics.Point;

import com.calnedor.peekaboo.R;

public abstract class Layout {
    private final Resources resources;

    public Layout(Resources resources) {
        this.resources = resources;
    }

    /**
     * QUIZ has no case here, so it reaches default and gets a FarmLayout with FARM's pictures.
     */
    public static Layout forCategory(Category category, Resources resources) {
        switch (category) {
            case FARM:
                return new FarmLayout(resources);
            case SAVANNA:
                return new SavannaLayout(resources);
            case FOREST:
                return new ForestLayout(resources);
            case GARAGE:
                return new GarageLayout(resources);
            case MUSIC_SCENE:
                return new MusicLayout(resources);
            default:
                return new FarmLayout(resources);
        }


    }

    /**
     * i is a position in the tables, not an id: in SavannaLayout, position 0 holds id 33.
     */
    protected int getIdAt(int i) {
        return getIds()[i];
    }
    protected abstract int[] getIds();

    protected int getImageResAt(int i) {
        return getImageResIds()[i];
    }

    protected abstract int[] getImageResIds();

    protected abstract Category getCategory();

    /**
     * The id table sets the count, so RoundPicker's decks use positions 0 to getCount() - 1.
     */
    public int getCount() {
        return getIds().length;
    }

    protected Point getLabelOffsetAt(int i) {
        return getLabelOffsets()[i];
    }

    protected int getAudioResAt(int i) {
        return getAudioResIds()[i];
    }

    protected abstract int[] getAudioResIds();

    protected abstract Point[] getLabelOffsets();

    /**
     * Takes position i from every table. FarmLayout position 2 gives id 2, barn_cow0,
     * cow_question, offset (-30, -12) and anchor (283, 252). The argument order matches
     * PictureCard.create, with audio third and image fifth.
     */
    public PictureCard createItem(int i) {
        return PictureCard.create(
                getCategory(),
                getIdAt(i),
                getAudioResAt(i),
                getLabelOffsetAt(i),
                getImageResAt(i),
                getAnchorAt(i)
        );
    }

    protected Point getAnchorAt(int i) {
        return getAnchors()[i];
    }

    protected abstract Point[] getAnchors();

    /**
     * Nine farm pictures whose ids equal their positions, 0 to 8.
     */
    public static class FarmLayout extends Layout {

        public FarmLayout(Resources resources) {
            super(resources);
        }

        @Override
        protected int[] getIds() {
            return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
        }

        @Override
        protected int[] getImageResIds() {
            // Images follow the id order, so position 8, barn_horse0, is id 8.
            return new int[]{
                    R.drawable.barn_cat0_hi,
                    R.drawable.barn_chicken0_hi,
                    R.drawable.barn_cow0,
                    R.drawable.barn_dog0,
                    R.drawable.barn_pig0,
                    R.drawable.barn_rabbit0,
                    R.drawable.barn_rooster0,
                    R.drawable.barn_sheep0,
                    R.drawable.barn_horse0
            };
        }

        @Override
        protected Category getCategory() {
            return Category.FARM;
        }

        @Override
        protected int[] getAudioResIds() {
            // Audio is paired with images only by position, so position 6 pairs barn_rooster0 with
            // rooster_question.
            return new int[]{
                    R.raw.cat_question,
                    R.raw.chicken_question,
                    R.raw.cow_question,
                    R.raw.dog_question,
                    R.raw.pig_question,
                    R.raw.rabbit_question,
                    R.raw.rooster_question,
                    R.raw.sheep_question,
                    R.raw.horse_question
            };
        }

        @Override
        protected Point[] getLabelOffsets() {
            // One label offset per position, in the same order. Position 0 has the largest shift,
            // -58 in x.
            return new Point[]{
                    new Point(-58, 0),
                    new Point(0, -16),
                    new Point(-30, -12),
                    new Point(-6, -6),
                    new Point(0, -24),
                    new Point(-10, -46),
                    new Point(-2, -20),
                    new Point(0, -14),
                    new Point(10, -6)
            };
        }

        @Override
        protected Point[] getAnchors() {
            // One anchor per position. Like the offsets, each one goes into its card unchanged.
            return new Point[]{
                    new Point(422, 371),
                    new Point(181, 270),
                    new Point(283, 252),
                    new Point(289, 232),
                    new Point(511, 345),
                    new Point(132, 344),
                    new Point(268, 284),
                    new Point(280, 248),
                    new Point(226, 258)
            };
        }
    }

    /**
     * Eight savanna pictures with ids 30 to 37, listed out of numeric order, so ids and positions
     * differ: id 33 is at position 0 and id 30 at position 3.
     */
    public static class SavannaLayout extends Layout {

        public SavannaLayout(Resources resources) {
            super(resources);
        }

        @Override
        protected int[] getIds() {
            return new int[]{33, 31, 35, 30, 36, 37, 34, 32};
        }

        @Override
        protected int[] getImageResIds() {
            // Position 3 here, savann_hippo0, is the picture with id 30.
            return new int[]{
                    R.drawable.savann_crocodile0,
                    R.drawable.savann_elephant0,
                    R.drawable.savann_giraff0,
                    R.drawable.savann_hippo0,
                    R.drawable.savann_lion0,
                    R.drawable.savann_monkey0,
                    R.drawable.savann_rhino0,
                    R.drawable.savann_zebra0
            };
        }

        @Override
        protected Category getCategory() {
            return Category.SAVANNA;
        }

        @Override
        protected int[] getAudioResIds() {
            // Same order as the images, so position 0 pairs savann_crocodile0 with
            // crocodile_question.
            return new int[]{
                    R.raw.crocodile_question,
                    R.raw.elephant_question,
                    R.raw.giraff_question,
                    R.raw.hippo_question,
                    R.raw.lion_question,
                    R.raw.monkey_question,
                    R.raw.rhino_question,
                    R.raw.zebra_question
            };
        }

        @Override
        protected Point[] getLabelOffsets() {
            return new Point[]{
                    new Point(0, -6),
                    new Point(12, -14),
                    new Point(0, 0),
                    new Point(-2, -26),
                    new Point(-2, 0),
                    new Point(4, -2),
                    new Point(26, -14),
                    new Point(-20, 0)
            };
        }

        @Override
        protected Point[] getAnchors() {
            // Eight anchors, one per position, matching the length of the other savanna tables.
            return new Point[]{
                    new Point(297, 220),
                    new Point(295, 253),
                    new Point(272, 276),
                    new Point(292, 239),
                    new Point(206, 252),
                    new Point(239, 261),
                    new Point(317, 248),
                    new Point(230, 234)
            };
        }
    }

    /**
     * Nine forest pictures with ids 40 to 48 in position order, so createItem(i) gives id 40 + i.
     */
    public static class ForestLayout extends Layout {

        public ForestLayout(Resources resources) {
            super(resources);
        }

        @Override
        protected int[] getIds() {
            return new int[]{40, 41, 42, 43, 44, 45, 46, 47, 48};
        }

        @Override
        protected int[] getImageResIds() {
            return new int[]{
                    R.drawable.forrest_bear1,
                    R.drawable.forrest_bee0,
                    R.drawable.forrest_bird0,
                    R.drawable.forrest_elk0,
                    R.drawable.forrest_fox0,
                    R.drawable.forrest_hedgehog0,
                    R.drawable.forrest_ladybug0,
                    R.drawable.forrest_owl0,
                    R.drawable.forrest_snail2
            };
        }

        @Override
        protected Category getCategory() {
            return Category.FOREST;
        }

        @Override
        protected int[] getAudioResIds() {
            // Audio follows the image order, so position 8 pairs forrest_snail2 with
            // snail_question.
            return new int[]{
                    R.raw.bear_question,
                    R.raw.bee_question,
                    R.raw.bird_question,
                    R.raw.moose_question,
                    R.raw.fox_question,
                    R.raw.hedgehog_question,
                    R.raw.ladybug_question,
                    R.raw.owl_question,
                    R.raw.snail_question
            };
        }

        @Override
        protected Point[] getLabelOffsets() {
            // Position 3 has the largest upward shift, -54 in y.
            return new Point[]{
                    new Point(0, -20),
                    new Point(-10, -24),
                    new Point(-12, 0),
                    new Point(-4, -54),
                    new Point(2, -38),
                    new Point(-4, 0),
                    new Point(-8, -26),
                    new Point(0, -20),
                    new Point(-6, -2)
            };
        }

        @Override
        protected Point[] getAnchors() {
            return new Point[]{
                    new Point(254, 235),
                    new Point(251, 282),
                    new Point(273, 239),
                    new Point(299, 351),
                    new Point(367, 274),
                    new Point(236, 218),
                    new Point(249, 267),
                    new Point(273, 254),
                    new Point(272, 190)
            };
        }
    }

    /**
     * Sixteen vehicle pictures with ids 50 to 65. Ids run from 51 upward by position, except
     * position 13, which holds 50, so createItem(13) gives garage_tractor0 with id 50.
     */
    public static class GarageLayout extends Layout {
        public GarageLayout(Resources context) {
            super(context);
        }

        @Override
        protected int[] getIds() {
            return new int[]{
                    51, 52, 53, 54,
                    55, 56, 57, 58,
                    59, 60, 61, 62,
                    63, 50, 64, 65
            };
        }

        @Override
        protected int[] getImageResIds() {
            // The four-per-row grouping of the id table is only for reading; position alone links
            // these sixteen images to the ids.
            return new int[]{
                    R.drawable.garage_airplane0,
                    R.drawable.garage_ambulance0,
                    R.drawable.garage_bike0,
                    R.drawable.garage_boat0,
                    R.drawable.garage_bus0,
                    R.drawable.garage_car0,
                    R.drawable.garage_excavator2,
                    R.drawable.garage_firetruck0,
                    R.drawable.garage_helicopter0,
                    R.drawable.garage_motorbike0,
                    R.drawable.garage_police0,
                    R.drawable.garage_racingcar0,
                    R.drawable.garage_spaceship0,
                    R.drawable.garage_tractor0,
                    R.drawable.garage_train0,
                    R.drawable.garage_truck0
            };
        }

        @Override
        protected Category getCategory() {
            return Category.GARAGE;
        }

        @Override
        protected int[] getAudioResIds() {
            // Same order as the images, so position 6 pairs garage_excavator2 with
            // digger_question.
            return new int[]{
                    R.raw.airplane_question,
                    R.raw.ambulance_question,
                    R.raw.bike_question,
                    R.raw.boat_question,
                    R.raw.bus_question,
                    R.raw.car_question,
                    R.raw.digger_question,
                    R.raw.firetruck_question,
                    R.raw.helicopter_question,
                    R.raw.motorbike_question,
                    R.raw.policecar_question,
                    R.raw.racingcar_question,
                    R.raw.spacerocket_question,
                    R.raw.tractor_question,
                    R.raw.train_question,
                    R.raw.truck_question
            };
        }

        @Override
        protected Point[] getLabelOffsets() {
            // Sixteen label offsets, one per position. Position 5, garage_car0, has the largest
            // shift, -59 in x.
            return new Point[]{
                    new Point(0, -48),
                    new Point(-12, -22),
                    new Point(6, -16),
                    new Point(0, -6),
                    new Point(26, -2),
                    new Point(-59, -4),
                    new Point(22, -10),
                    new Point(6, -14),
                    new Point(-2, -8),
                    new Point(28, -18),
                    new Point(-6, -32),
                    new Point(-4, -40),
                    new Point(-2, -20),
                    new Point(-18, -24),
                    new Point(0, -20),
                    new Point(-26, 4)
            };
        }

        @Override
        protected Point[] getAnchors() {
            // Sixteen anchors, one per position, in the same order as the ids.
            return new Point[]{
                    new Point(484, 327),
                    new Point(304, 203),
                    new Point(283, 231),
                    new Point(373, 214),
                    new Point(320, 165),
                    new Point(397, 154),
                    new Point(312, 217),
                    new Point(288, 217),
                    new Point(412, 279),
                    new Point(311, 236),
                    new Point(297, 201),
                    new Point(420, 284),
                    new Point(451, 305),
                    new Point(283, 232),
                    new Point(284, 169),
                    new Point(323, 151)
            };
        }
    }

    /**
     * Ten music pictures with ids 20 to 29 in mixed order. Position 0 holds id 21 and position 6
     * holds id 26, the pair RoundPicker keeps out of the same round.
     */
    public static class MusicLayout extends Layout {
        public MusicLayout(Resources resources) {
            super(resources);
        }

        @Override
        protected int[] getIds() {
            return new int[]{
                    21, 22, 29,
                    23, 24, 20,
                    26, 28, 25, 27
            };
        }

        @Override
        protected int[] getImageResIds() {
            // Blank lines group the entries, but only position counts: position 5, music_violin_q,
            // is id 20.
            return new int[]{
                    R.drawable.music_accordion_q,
                    R.drawable.music_drums_q,
                    R.drawable.music_piano_q,

                    R.drawable.music_saxophone_q,
                    R.drawable.music_trumpet_q,
                    R.drawable.music_violin_q,

                    R.drawable.music_harmonica_q,
                    R.drawable.music_clarinet_q,
                    R.drawable.music_guitar_q,
                    R.drawable.music_flute_q
            };
        }

        @Override
        protected Category getCategory() {
            return Category.MUSIC_SCENE;
        }

        @Override
        protected int[] getAudioResIds() {
            // Audio in the same grouped order, so position 2 pairs music_piano_q with
            // piano_question.
            return new int[]{
                    R.raw.accordion_question,
                    R.raw.drums_question,
                    R.raw.piano_question,

                    R.raw.saxophone_question,
                    R.raw.trumpet_question,
                    R.raw.violin_question,

                    R.raw.harmonica_question,
                    R.raw.clarinet_question,
                    R.raw.guitar_question,
                    R.raw.flute_question
            };
        }

        @Override
        protected Point[] getLabelOffsets() {
            // Only positions 0 to 5 are shifted here, by at most 8; positions 6 to 9 use (0, 0).
            return new Point[]{
                    new Point(8, 0),
                    new Point(0, 0),
                    new Point(0, -4),

                    new Point(2, 0),
                    new Point(-4, 0),
                    new Point(4, 0),

                    new Point(0, 0),
                    new Point(0, 0),
                    new Point(0, 0),
                    new Point(0, 0)
            };
        }

        @Override
        protected Point[] getAnchors() {
            // Ten anchors, one per position.
            return new Point[]{
                    new Point(235, 180),
                    new Point(288, 162),
                    new Point(219, 233),
                    new Point(197, 240),
                    new Point(243, 189),
                    new Point(274, 134),
                    new Point(262, 149),
                    new Point(222, 214),
                    new Point(262, 196),
                    new Point(237, 200)

            };
        }
    }
}
