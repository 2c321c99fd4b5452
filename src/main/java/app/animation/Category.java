/*
 * Enumerates the picture categories, each with a menu icon resource, a key string, an activity
 * class name and two flags. Each constant builds one Layout lazily and keeps it, and passes itself
 * to the SceneFragment and CategoryConfig factories to make its screen and its deck.
 */
package app.animation;

import android.content.res.Resources;

import com.calnedor.peekaboo.R;
import com.calnedor.peekaboo.CategoryConfig;
import com.calnedor.peekaboo.SceneFragment;

public enum Category {
    FARM(R.drawable.menu_button2, "farm", "com.calnedor.peekaboo.CategoryView", true),
    SAVANNA(R.drawable.menu_button0, "savannah", "com.calnedor.peekaboo.CategoryViewSavanna"),
    FOREST(R.drawable.menu_button1, "forest", "com.calnedor.peekaboo.CategoryViewForest"),
    GARAGE(R.drawable.menu_button3, "garage", "com.calnedor.peekaboo.CategoryViewGarage"),
    MUSIC_SCENE(R.drawable.menu_button4, "music_scene", "com.calnedor.peekaboo.CategoryViewMusic"),
    QUIZ(R.drawable.menu_button5, "quiz", "com.calnedor.peekaboo.QuizView", true, true);

    private Layout layout;
    public final int iconRes;
    public final String key;
    public final String activityName;
    public final boolean hasPreview;
    public final boolean showsAnswer;

    Category(int iconRes, String key, String activityName) {
        this(iconRes, key, activityName, false, false);
    }

    Category(int iconRes, String key, String activityName, boolean hasPreview) {
        this(iconRes, key, activityName, hasPreview, false);
    }

    /**
     * The second argument is stored as key. The two shorter constructors pass false for each flag
     * they leave out, so SAVANNA gets false, false and FARM gets true, false.
     */
    Category(int iconRes, String activityPreferenceState, String activityName, boolean hasPreview, boolean showAnswerOnChoice) {
        this.iconRes = iconRes;
        this.key = activityPreferenceState;
        this.activityName = activityName;
        this.hasPreview = hasPreview;
        this.showsAnswer = showAnswerOnChoice;
    }

    public static String getPreferenceKey() {
        return "categoryChoice";
    }

    public SceneFragment createScreen(){
        return SceneFragment.forCategory(this);
    }

    public CategoryConfig createDeck() {
        return CategoryConfig.create(this);
    }

    /**
     * The Layout is cached on the enum constant, so the Resources from the first call decide it
     * and every later caller shares it. The Resources passed on later calls are ignored.
     */
    public Layout getLayout(Resources resources) {
        if (this.layout == null) {
            this.layout = Layout.forCategory(this, resources);
        }
        return this.layout;
    }

}
