/*
 * Picks rounds of three pictures. The first is an answer picture taken in turn from the categories
 * in a shuffled cycle; the other two are distractors drawn at random from categories visited in a
 * freshly shuffled order. Each category has a CategoryDeck that walks a fixed shuffled order for
 * answers and draws random positions for distractors. nextCategoryIndex also counts draws against
 * the total number of pictures to report completed cycles.
 */
package app.animation;

import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoundPicker {
    private final int roundSize;
    private int cursor;
    private Map<Category, CategoryDeck> decksByCategory;
    private List<Category> shuffledCategories;
    private List<Category> categoryOrder;
    private int totalPictures;
    private int drawnInCycle;
    private int completedCycles;

    /**
     * Decks are built here, one per category, and their counts summed: FARM, SAVANNA and FOREST
     * give 9 + 8 + 9 = 26. A category given twice is summed twice but keeps only one deck in the
     * map.
     */
    public RoundPicker(Category[] categories, Resources resources) {
        this.roundSize = 3;
        this.cursor = 0;
        this.shuffledCategories = shuffleCategories(categories);
        // A separate copy from shuffledCategories, reshuffled on every round to set the distractor
        // order.
        this.categoryOrder = new ArrayList<>(Arrays.asList(categories));
        this.decksByCategory = new HashMap();
        this.drawnInCycle = 0;
        this.completedCycles = 0;

        var total = 0;
        for (Category category : categories) {
            var deck =
                    new CategoryDeck(category, resources);
            decksByCategory.put(category, deck);
            total += deck.order.size();
        }
        this.totalPictures = total;

    }

    private List<Category> shuffleCategories(Category[] categories) {
        var shuffledCategories = new ArrayList<Category>(Arrays.<Category>asList(categories));
        Collections.shuffle(shuffledCategories);
        return shuffledCategories;
    }

    public int nextCategoryIndex() {
        // With three categories the returned indices run 0, 1, 2, 0, ...; the modulo keeps the
        // cursor inside the list.
        var index = cursor % shuffledCategories.size();
        cursor = index;
        // drawnInCycle is the count of earlier calls in this cycle, so every totalPictures-th call
        // (e.g. the 42nd and the 84th with 42 pictures) increments completedCycles.
        if (drawnInCycle == totalPictures - 1) {
            completedCycles++;
            drawnInCycle = 0;
        } else {
            drawnInCycle++;
        }
        cursor = index + 1;
        return index;
    }

    public int getCompletedCycles() {
        return completedCycles;
    }
    public List<PictureCard> nextRound() {
        return drawRound();
    }

    /**
     * nextRound passes no exclusions, which gives an empty array, and an explicit null array is
     * replaced by an empty one.
     */
    public List<PictureCard> drawRound(PictureCard... exclusions) {
        if (exclusions == null) {
            exclusions= new PictureCard[0];
        }
        var pictures = new ArrayList<PictureCard>(roundSize);
        var categoryIndex = nextCategoryIndex();
        var category = shuffledCategories.get(categoryIndex);
        // The first card is always the answer card, taken from the next position in its category's
        // deck.
        var correct = decksByCategory.get(category).nextPicture();
        pictures.add(correct);

        var added = 1;
        var index = 0;
        Collections.shuffle(categoryOrder);

        // Walks categoryOrder cyclically, making one random pick per step, until two more cards
        // pass the checks. A rejected pick just moves on to the next category.
        while (added < roundSize) {
            var cat = categoryOrder.get(index);
            var picture = decksByCategory.get(cat).pickRandom();

            // contains uses PictureCard.equals, so a card whose id is already in the round, the
            // answer card included, is rejected.
            var acceptable = ! pictures.contains(picture);
            if (acceptable) {
                for (PictureCard pictureCard : exclusions) {
                    if (picture.equals(pictureCard)) {
                        acceptable = false;
                        break;
                    }
                }
            }
            if (acceptable) {
                int id = picture.getId();
                // A pick with id 21 or 26 is dropped whenever either id is already in the round.
                if (id == 26 || id == 21) {
                    // cant include both harmonica and accordion
                    for (PictureCard inList : pictures) {
                        if (inList.getId() == 26 || inList.getId() == 21) {
                            acceptable = false;
                            Log.d("inocrr", "they cant be togehter. continue");
                            break;
                        }
                    }
                }
            }


            if (acceptable) {
                pictures.add(picture);
                added++;
            }


            index++;
            index %= categoryOrder.size();
        }

        return pictures;
    }


    public static class CategoryDeck {
        Category category;
        int position;
        List<Integer> order;
        private Resources resources;
        List<Integer> indices;

        /**
         * order is shuffled once here and never again, so answers repeat the same sequence on
         * every pass through the deck. indices is the list reshuffled for random picks.
         */
        public CategoryDeck(Category category, Resources resources) {
            this.resources = resources;
            this.position = 0;
            this.category = category;
            var count = category.getLayout(resources).getCount();
            this.order = shuffledIndices(count);
            this.indices = identityIndices(count);
        }

        private List<Integer> identityIndices(int count) {
            var indices = new ArrayList<Integer>(count);
            for (int i = 0; i < count; i++) {
                indices.add(i);
            }
            return indices;
        }

        private List<Integer> shuffledIndices(int count) {
            var indices = identityIndices(count);
            Collections.shuffle(indices);
            return indices;
        }


        /**
         * Shuffles indices in place and takes its first entry, a uniformly random position. order
         * is left alone, so random picks do not disturb the answer sequence.
         */
        private PictureCard randomPicture(int... exclusions) {
            Collections.shuffle(indices);

            return category.getLayout(resources).createItem(indices.get(0));

        }

        public PictureCard nextPicture() {
            // indices and order have the same size, so the modulo wraps position back to 0 after
            // the last entry, which for FARM happens after 9 answers.
            position = position % indices.size();
            var index = order.get(position);
            var picture =  category.getLayout(resources).createItem(index);
            position++;
            return picture;
        }

        PictureCard pickRandom() {
            return randomPicture();
        }
    }
}
