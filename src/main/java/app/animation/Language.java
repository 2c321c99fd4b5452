/*
 * Lists the supported languages, each with two flag drawables and one or more locale codes; the
 * first code is its main code. It builds a checkable flag drawable for a language and maps a code
 * string back to a constant.
 */
package app.animation;

import android.content.res.Resources;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;

import com.calnedor.peekaboo.DisplayUtils;
import com.calnedor.peekaboo.R;

public enum Language {
    en(R.drawable.flag_0_eng, R.drawable.flag_1_eng, "en"),
    fr(R.drawable.flag_0_fre, R.drawable.flag_1_fre, "fr"),
    de(R.drawable.flag_0_ger, R.drawable.flag_1_ger, "de"),
    sv(R.drawable.flag_0_swe, R.drawable.flag_1_swe, "sv"),
    nl(R.drawable.flag_0_dut, R.drawable.flag_1_dut, "nl"),
    ru(R.drawable.flag_0_rus, R.drawable.flag_1_rus, "ru"),
    it(R.drawable.flag_0_ita, R.drawable.flag_1_ita, "it"),
    es(R.drawable.flag_0_spa, R.drawable.flag_1_spa, "es"),
    da(R.drawable.flag_0_dan, R.drawable.flag_1_dan, "da"),
    nb_nn(R.drawable.flag_0_nor, R.drawable.flag_1_nor, "nb", "nn");

    public final int flagSelectedRes;
    public final int flagNormalRes;
    public final String[] codes;
    public final String code;

    Language(int flagSelectedRes, int flagNormalRes, String... codes) {
        this.flagSelectedRes = flagSelectedRes;
        this.flagNormalRes = flagNormalRes;
        this.codes = codes;
        // Each constant passes at least one code. nb_nn answers to both of its codes, but its main
        // code is the first one.
        this.code = codes[0];
    }

    public static StateListDrawable createFlagDrawable(Resources resources, Language language, int width, int height) {
        var selected = DisplayUtils.loadScaledDrawable(resources, width, height, language.flagSelectedRes);
        var normal = DisplayUtils.loadScaledDrawable(resources, width, height, language.flagNormalRes);
        StateListDrawable drawable = new StateListDrawable();
        // The first matching state wins. Checked shows the flagNormalRes image, unchecked shows
        // flagSelectedRes, and the wildcard, listed last, catches any other state set.
        drawable.addState(new int[]{android.R.attr.state_checked}, normal);
        drawable.addState(new int[]{-android.R.attr.state_checked}, selected);
        drawable.addState(StateSet.WILD_CARD, selected);
        return drawable;
    }

    /**
     * Returns the first constant that lists the exact, case-sensitive code, so "nn" gives nb_nn. A
     * null or unknown code gives en.
     */
    public static Language fromCode(String code) {
        if (code != null) {
            for (Language language : values()) {
                for (String s : language.codes) {
                    if (s.equals(code)) {
                        return language;
                    }
                }
            }
        }
        return en;
    }
}
