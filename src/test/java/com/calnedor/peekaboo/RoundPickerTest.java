/*
 * Tests RoundPicker's draws and AppPrefs' choice of quiz categories against the app's real
 * resources. The tests cover rounds of three distinct cards with the right card first, a fixed
 * repeating category order, a per-category order repeated on every pass, and the deck the purchase
 * flags yield.
 */
package com.calnedor.peekaboo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.animation.Category;
import app.animation.PictureCard;
import app.animation.RoundPicker;

/** The rules the quiz draws its rounds by. */
@RunWith(RobolectricTestRunner.class)
public class RoundPickerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    /** Three distinct pictures a round, the right one first; accordion (21) and harmonica (26) never together. */
    @Test
    public void distinctPicturesAndNoAccordionWithHarmonica() {
        RoundPicker picker = new RoundPicker(new Category[] {Category.MUSIC_SCENE}, resources);
        // Repeated over 300 draws because the rounds are random.
        for (int round = 0; round < 300; round++) {
            Set<Integer> ids = new HashSet<>();
            for (PictureCard card : picker.nextRound()) ids.add(card.getId());
            // Three ids in the set mean no card appears twice in a round.
            assertEquals(3, ids.size());
            assertFalse(ids.contains(21) && ids.contains(26));
        }
    }

    /** Right answers take the categories in one fixed order; each category repeats its own shuffled order; each pass counts a cycle. */
    @Test
    public void rightAnswersCycle() {
        Category[] categories = {Category.FARM, Category.SAVANNA, Category.FOREST};
        RoundPicker picker = new RoundPicker(categories, resources);
        List<Category> order = new ArrayList<>();
        List<Integer> farm = new ArrayList<>();
        for (int round = 0; round < 54; round++) {
            // The count rises every 26 right answers: round 25 expects 0, round 26 expects 1 and
            // round 52 expects 2.
            assertEquals(round / 26, picker.getCompletedCycles()); // 9 + 8 + 9 pictures
            PictureCard right = picker.nextRound().get(0);
            order.add(right.getCategory());
            if (right.getCategory() == Category.FARM) farm.add(right.getId());
        }
        // Each category equals the one three rounds before, so the three rotate in one fixed
        // order.
        for (int round = 3; round < 54; round++) assertEquals(order.get(round - 3), order.get(round));
        assertEquals(EnumSet.of(Category.FARM, Category.SAVANNA, Category.FOREST), EnumSet.copyOf(order.subList(0, 3)));
        // The first nine farm cards are all different.
        assertEquals(9, new HashSet<>(farm.subList(0, 9)).size());
        // The next nine farm cards repeat them in the same order.
        assertEquals(farm.subList(0, 9), farm.subList(9, 18));
    }

    /** The quiz's categories: the farm without the purchase, the chosen ones (the quiz itself never) with it. */
    @Test
    public void deckFromThePurchase() {
        // Per-category flags alone, set before the purchase, must not change the deck.
        AppPrefs.setProductPurchased(context, Category.SAVANNA, true);
        AppPrefs.setProductPurchased(context, Category.QUIZ, true);
        assertEquals(Collections.singleton(Category.FARM), AppPrefs.getPurchasedProducts(context));
        AppPrefs.setPurchased(context, true, new Date());
        // With the purchase, QUIZ is left out even though its flag is set.
        assertEquals(Collections.singleton(Category.SAVANNA), AppPrefs.getPurchasedProducts(context));
        AppPrefs.setProductPurchased(context, Category.SAVANNA, false);
        // With no chosen category left, the deck falls back to the farm.
        assertEquals(Collections.singleton(Category.FARM), AppPrefs.getPurchasedProducts(context));
    }
}
