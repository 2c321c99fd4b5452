/*
 * Builds the cross-promotion UI from screen sizes held in DisplayUtils. It makes a small
 * bottom-end icon for one randomly chosen app, and a hidden popup with a centred title, a close
 * button and one to three app icons, each tagged with its store URL. A Promotion is created first
 * through Promotion.create and picks its app list from the system language and the store.
 * createAppIconView and createPromotionView then read its parallel arrays, and the icon count
 * selects one of three fixed layouts. shouldShowPromotion gates the feature on the launch count
 * kept in AppPrefs.
 */
package com.calnedor.peekaboo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Locale;
import java.util.Random;

public class PromotionHelper {
    /**
     * Shows only the randomly picked iconResId, not the whole list. Height is 30% of the shorter
     * screen side and the width comes from DisplayUtils.scaledWidthFromResource for that height.
     * The icon sits at the bottom-end corner of a FrameLayout parent, and it is not passed to any
     * addRecyclable.
     */
    public static ImageView createAppIconView(Context context, Promotion promotion) {
        int shortSideLength = DisplayUtils.shorterSide;

        // create app icons
        int height = (int)(shortSideLength * 0.3);
        int width = DisplayUtils.scaledWidthFromResource(context.getResources(), height, promotion.iconResId);
        ImageView icon = new ImageView(context);
        icon.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.BOTTOM | Gravity.END));
        Drawable bitmap = DisplayUtils.loadScaledBitmap(context.getResources(), promotion.iconResId);
        DisplayUtils.setBackgroundDrawable(icon, bitmap);
        return icon;
    }

    public static FrameLayoutWithRecycleMethod createPromotionView(Context context, FrameLayout rootView, Promotion promotion) {
        int shortSide = DisplayUtils.shorterSide;
        int longSide = DisplayUtils.longerSide;

        int titleHeight, titleWidth, titleLeftMargin;
        // Adding 0.5 before the int cast rounds to nearest: with a shorter side of 1080, the
        // height is 410.9 + 0.5, which gives 411.
        titleHeight = (int) (shortSide * 0.38 + 0.5);
        titleWidth = DisplayUtils.scaledWidthFromResource(context.getResources(), titleHeight, R.drawable.promotion_view_title);
        // Centres the title along the longer side: with a longer side of 1920 and a title width of
        // 600, the left margin is 960 - 300 = 660.
        titleLeftMargin = (int) (longSide/2.0-titleWidth/2.0 + 0.5);


        // Inflate the view. Don't add it to root yet.
        LayoutInflater inflater = LayoutInflater.from(context);

        // rootView supplies the parent for layout params, but attachToRoot is false, so the caller
        // must add the returned view itself.
        FrameLayoutWithRecycleMethod promotionView = (FrameLayoutWithRecycleMethod)inflater.inflate(R.layout.promotion_view, rootView, false );
        // Starts hidden; the caller decides when to make it visible.
        promotionView.setVisibility(View.GONE);

        Drawable bitmap = DisplayUtils.loadScaledBitmap(context.getResources(), R.drawable.iphone_popup_moreapps_background_960x640);
        DisplayUtils.setBackgroundDrawable(promotionView, bitmap);
        // Each popup view that receives a loaded drawable, including the popup itself, is passed
        // to addRecyclable.
        promotionView.addRecyclable(promotionView);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(titleWidth, titleHeight, Gravity.TOP | Gravity.START);
        lp.setMargins(  titleLeftMargin, 0, 0, 0 );
        ImageView titleView = promotionView.findViewById(R.id.promotion_title);
        titleView.setLayoutParams(lp);

        bitmap = DisplayUtils.loadScaledBitmap(context.getResources(), R.drawable.promotion_view_title);
        DisplayUtils.setBackgroundDrawable(titleView, bitmap);
        promotionView.addRecyclable(titleView);

        int closeButtonHeight, closeButtonWidth;
        // For a shorter side of 1080, the close button is 162 px high, with a 38 px top margin and
        // a 32 px end margin.
        closeButtonHeight = (int) (shortSide * 0.15);
        closeButtonWidth = DisplayUtils.scaledWidthFromResource(context.getResources(), closeButtonHeight, R.drawable.settings_close_button_60x60);
        lp = new FrameLayout.LayoutParams(closeButtonWidth, closeButtonHeight, Gravity.TOP | Gravity.END );
        int topMar, rightMar;
        topMar = (int) (shortSide * 0.036);
        rightMar = (int) (shortSide * 0.03);
        lp.setMargins(0, topMar, rightMar, 0);
        ImageView close = promotionView.findViewById(R.id.promotion_close_button);
        close.setLayoutParams(lp);
        bitmap = DisplayUtils.loadScaledBitmap(context.getResources(), R.drawable.settings_close_button_60x60);
        DisplayUtils.setBackgroundDrawable(close, bitmap );
        promotionView.addRecyclable(close);

        // Reads the private iconResIds of the nested Promotion class, which the enclosing class
        // may access. initByLanguage only produces lengths 1, 2 or 3; any other length would leave
        // the icon slots as inflated.
        if(promotion.iconResIds.length==1) {
            layoutSingleIcon(promotionView, promotion, shortSide);
        }
        else if(promotion.iconResIds.length==2) {
            layoutTwoIcons(promotionView, promotion, shortSide, longSide);
        }
        else if(promotion.iconResIds.length==3) {
            layoutThreeIcons(promotionView, promotion, shortSide, longSide);
        }

        return promotionView;
    }

    public static boolean shouldShowPromotion(Context context) {
        // The count is raised by AppPrefs.incrementNrOfTimesStarted, so the popup is offered from
        // the tenth counted start on.
        return AppPrefs.getNrOfTimesStarted( context ) >= 10;
    }

    /**
     * Returns a value from 0 to length - 1; Random.nextInt throws IllegalArgumentException when
     * length is 0.
     */
    private static int randomIndex(int length) {
        return new Random().nextInt(length);
    }

    private static void layoutSingleIcon(FrameLayoutWithRecycleMethod promotionView, Promotion promotion, int shortSide) {
        // Height is 45% of the shorter side, and top centres the icon on shortSide/1.7. For 1080,
        // the height is 486 and top is (int)(635.29 - 243 + 0.5) = 392.
        int heightOfPromotionIcon = (int) (shortSide * 0.45);
        int widthOfPromotionIcon=DisplayUtils.scaledWidthFromResource(promotionView.getResources(), heightOfPromotionIcon, promotion.popupIconResIds[0]);
        int top = (int) (shortSide/1.7-heightOfPromotionIcon/2.0 + 0.5);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthOfPromotionIcon, heightOfPromotionIcon, Gravity.CENTER_HORIZONTAL);
        lp.setMargins(0, top, 0, 0);
        ImageView promotionIcon = promotionView.findViewById(R.id.promotion_promotion_icon_1);
        promotionIcon.setScaleType(ImageView.ScaleType.FIT_START);
        promotionIcon.setBackgroundResource(0);
        Drawable bitmap = DisplayUtils.loadScaledBitmap( promotionView.getResources(), promotion.popupIconResIds[0]);
        promotionIcon.setImageDrawable(bitmap);
        // The tag carries the store URL at the same index as the popup icon.
        promotionIcon.setTag(promotion.storeUrls[0]);
        promotionIcon.setVisibility(View.VISIBLE);
        promotionIcon.setLayoutParams(lp);
        promotionView.addRecyclable(promotionIcon);
    }

    private static void layoutThreeIcons(FrameLayoutWithRecycleMethod promotionView, Promotion promotion, int shortSide, int longSide) {
        // DisplayUtils.longerSide is read directly here; it is the same value createPromotionView
        // passes as longSide. top uses the single-icon formula, so the row starts where a 45%
        // single icon would.
        int promotionSize = (int) (DisplayUtils.longerSide * 0.25f);
        int top;
        top = (int) (shortSide/1.7-shortSide*0.45/2.0 +0.5);

        // Layout the three icons view
        int margin = (int) ((longSide - promotionSize*3) / 4.0 + 0.5);
        // Eight percent of the icon size is moved from each inner gap to each edge. For a longer
        // side of 1920, the size is 480, the margin is 120, adjust is 38, the gap is 82 and the
        // edge margin is 158. The icons then start at 158, 720 and 1282, leaving 158 after the
        // last one.
        int adjust = (int) (promotionSize*0.08 + 0.5);
        int iconGap=margin - adjust;
        int edgeMargin=margin + adjust;

        int scaledHeight1, scaledHeight2, scaledHeight3;
        FrameLayout.LayoutParams lp;
        ImageView promotionImage;
        Drawable bitmap;
        // The value returned for promotionSize is used as the view's height, while the width is
        // promotionSize itself.
        scaledHeight1 = DisplayUtils.scaledWidthFromResource(promotionView.getResources(), promotionSize, promotion.popupIconResIds[0]);
        lp = new FrameLayout.LayoutParams(promotionSize, scaledHeight1, Gravity.START | Gravity.TOP);
        lp.setMargins(edgeMargin, top, 0, 0);
        promotionImage = promotionView.findViewById(R.id.promotion_promotion_icon_1);
        promotionImage.setScaleType(ImageView.ScaleType.FIT_START);
        bitmap = DisplayUtils.loadScaledBitmap(promotionView.getResources(), promotion.popupIconResIds[0]);
        promotionImage.setImageDrawable(bitmap);
        promotionImage.setBackgroundResource(0);
        promotionImage.setTag(promotion.storeUrls[0]);
        promotionImage.setVisibility(View.VISIBLE);
        promotionImage.setLayoutParams(lp);
        promotionView.addRecyclable(promotionImage);

        scaledHeight2 = DisplayUtils.scaledWidthFromResource(promotionView.getResources(), promotionSize, promotion.popupIconResIds[1]);
        lp = new FrameLayout.LayoutParams(promotionSize, scaledHeight2, Gravity.START | Gravity.TOP);
        lp.setMargins(edgeMargin+iconGap+promotionSize, top, 0, 0);
        promotionImage = promotionView.findViewById(R.id.promotion_promotion_icon_2);
        promotionImage.setScaleType(ImageView.ScaleType.FIT_START);
        bitmap = DisplayUtils.loadScaledBitmap(promotionView.getResources(), promotion.popupIconResIds[1]);
        promotionImage.setImageDrawable(bitmap);
        promotionImage.setBackgroundResource(0);
        promotionImage.setTag(promotion.storeUrls[1]);
        promotionImage.setVisibility(View.VISIBLE);
        promotionImage.setLayoutParams(lp);
        promotionView.addRecyclable(promotionImage);

        scaledHeight3 = DisplayUtils.scaledWidthFromResource(promotionView.getResources(), promotionSize, promotion.popupIconResIds[2]);
        lp = new FrameLayout.LayoutParams(promotionSize, scaledHeight3, Gravity.START | Gravity.TOP);
        // Each start offset adds one more gap and one more icon width to the previous one.
        lp.setMargins(edgeMargin+iconGap+promotionSize+iconGap+promotionSize, top, 0, 0);
        promotionImage = promotionView.findViewById(R.id.promotion_promotion_icon_3);
        promotionImage.setScaleType(ImageView.ScaleType.FIT_START);
        bitmap = DisplayUtils.loadScaledBitmap(promotionView.getResources(), promotion.popupIconResIds[2]);
        promotionImage.setImageDrawable(bitmap);
        promotionImage.setBackgroundResource(0);
        promotionImage.setTag(promotion.storeUrls[2]);
        promotionImage.setVisibility(View.VISIBLE);
        promotionImage.setLayoutParams(lp);
        promotionView.addRecyclable(promotionImage);
    }

    private static void layoutTwoIcons(FrameLayoutWithRecycleMethod promotionView, Promotion promotion, int shortSide, int longSide) {
        int promotionSize = (int) (DisplayUtils.longerSide * 0.25f);
        int top;
        top = (int) (shortSide/1.7-shortSide*0.45/2.0 +0.5);

        // Layout the two icons view
        int margin = (int) ((longSide - promotionSize*2) / 3.0 + 0.5);
        int adjust = (int) (promotionSize*0.08 + 0.5);
        int iconGap=margin - adjust;
        // Only half of adjust goes to the edge here: (int)(320 + 0.5 + 19) = 339. The icons start
        // at 339 and 1101, and the second ends at 1581, leaving 339 on the right.
        int edgeMargin = (int) (margin + (0.5+0.5*adjust) );

        int scaledHeight1, scaledHeight2;
        FrameLayout.LayoutParams lp;
        ImageView promotionImage;
        Drawable bitmap;
        scaledHeight1 = DisplayUtils.scaledWidthFromResource(promotionView.getResources(), promotionSize, promotion.popupIconResIds[0]);
        lp = new FrameLayout.LayoutParams(promotionSize, scaledHeight1, Gravity.START | Gravity.TOP);
        lp.setMargins(edgeMargin, top, 0, 0);
        promotionImage = promotionView.findViewById(R.id.promotion_promotion_icon_1);
        promotionImage.setScaleType(ImageView.ScaleType.FIT_START);
        promotionImage.setBackgroundResource(0);
        bitmap = DisplayUtils.loadScaledBitmap( promotionView.getResources(), promotion.popupIconResIds[0]);
        promotionImage.setImageDrawable(bitmap);
        promotionImage.setTag(promotion.storeUrls[0]);
        promotionImage.setVisibility(View.VISIBLE);
        promotionImage.setLayoutParams(lp);
        promotionView.addRecyclable(promotionImage);

        scaledHeight2 = DisplayUtils.scaledWidthFromResource(promotionView.getResources(), promotionSize, promotion.popupIconResIds[1]);
        lp = new FrameLayout.LayoutParams(promotionSize, scaledHeight2, Gravity.START | Gravity.TOP);
        lp.setMargins(edgeMargin+iconGap+promotionSize, top, 0, 0);
        promotionImage = promotionView.findViewById(R.id.promotion_promotion_icon_2);
        promotionImage.setScaleType(ImageView.ScaleType.FIT_START);
        promotionImage.setImageResource(promotion.popupIconResIds[1]);
        promotionImage.setBackgroundResource(0);
        promotionImage.setImageDrawable(DisplayUtils.loadScaledBitmap(promotionView.getResources(), promotion.popupIconResIds[1]));
        promotionImage.setVisibility(View.VISIBLE);
        promotionImage.setTag(promotion.storeUrls[1]);
        promotionImage.setLayoutParams(lp);
        promotionView.addRecyclable(promotionImage);
    }

    /**
     * iconResIds, popupIconResIds and storeUrls are parallel arrays of equal length, and an
     * index selects the same app in each.
     */
    public static abstract class Promotion {

        /**
         * Filled in initByLanguage with one URL per entry of iconResIds.
         */
        public String[] storeUrls;

        /**
         * Called from the base constructor through initByLanguage, before subclass instance fields
         * are initialized. Implementations must therefore not rely on such fields; the shown
         * subclasses use none.
         */
        protected abstract String buildStoreUrl(String packageName);
        /**
         * Used only in the default-language branch to choose between the two three-app lists.
         */
        protected abstract AppPrefs.Store getStore();

        private int[] iconResIds;
        public int[] popupIconResIds;
        private final int index;
        public final int iconResId;

        public Promotion() {
            initByLanguage();
            // initByLanguage must run first because it fills iconResIds; the random index then
            // fixes which app createAppIconView shows.
            index = randomIndex(iconResIds.length);
            iconResId = iconResIds[index];
        }

        private void initByLanguage() {
            String sysLang = Locale.getDefault().getLanguage();

            // The lists differ in size by language: da, nb and nn get two apps, pt, tr, fi and ja
            // get one, and every other language gets three, so each list matches one of the
            // layouts in createPromotionView.
            if(sysLang.equals("da") ||
                    sysLang.equals("nb") ||
                    sysLang.equals("nn")) {
                iconResIds =new int[]{R.drawable.app_icon_12, R.drawable.app_icon_1};
                popupIconResIds =new int[]{R.drawable.app_icon_popup_12, R.drawable.app_icon_in_popup_1};
                storeUrls = new String[]{
                        buildStoreUrl("com.example.appforkids"),
                        buildStoreUrl("com.example.puzzlefortoddlersfree")
                };
            }
            else if(sysLang.equals("pt") ||
                    sysLang.equals("tr") ||
                    sysLang.equals("fi") ||
                    sysLang.equals("ja") ) {
                iconResIds =new int[]{R.drawable.app_icon_1};
                popupIconResIds =new int[]{R.drawable.app_icon_in_popup_1};
                storeUrls = new String[]{
                        buildStoreUrl("com.example.puzzlefortoddlersfree")
                };
            }
            else {
                // Amazon and Google Play differ only in the second app of the three.
                if(getStore() == AppPrefs.Store.AMAZON){
                    iconResIds = new int[]{
                            R.drawable.app_icon_0,
                            R.drawable.app_icon_1,
                            R.drawable.app_icon_12
                    };
                    popupIconResIds = new int[]{
                            R.drawable.app_icon_in_popup_0,
                            R.drawable.app_icon_in_popup_1,
                            R.drawable.app_icon_popup_12
                    };
                    storeUrls = new String[]{
                            buildStoreUrl("com.example.gameforkids"),
                            buildStoreUrl("com.example.puzzlefortoddlersfree"),
                            buildStoreUrl("com.example.appforkids")
                    };

                } else {  // google play list of apps
                    iconResIds = new int[]{
                            R.drawable.app_icon_0,
                            R.drawable.app_icon_3,
                            R.drawable.app_icon_12
                    };
                    popupIconResIds = new int[]{
                            R.drawable.app_icon_in_popup_0,
                            R.drawable.app_icon_in_popup_3,
                            R.drawable.app_icon_popup_12
                    };
                    storeUrls = new String[]{
                            buildStoreUrl("com.example.gameforkids"),
                            buildStoreUrl("com.example.puzzleforchildren"),
                            buildStoreUrl("com.example.appforkids")
                    };

                }
            }
        }

        /**
         * The subclass follows AppPrefs.getStore, which returns the constant GOOGLE_PLAY, so this
         * currently returns a GooglePlayPromotion.
         */
        public static Promotion create() {
            if(AppPrefs.getStore() == AppPrefs.Store.AMAZON){
                return new AmazonPromotion();
            } else {
                return new GooglePlayPromotion();
            }
        }
    }

    private static class AmazonPromotion extends Promotion {

        @Override
        protected String buildStoreUrl(String packageName) {
            return  "amzn://apps/android?p="+packageName;
        }

        @Override
        protected AppPrefs.Store getStore() {
            return AppPrefs.Store.AMAZON;
        }
    }

    private static class GooglePlayPromotion extends Promotion {

        @Override
        protected String buildStoreUrl(String packageName) {
            return "market://details?id="+packageName;
        }

        @Override
        protected AppPrefs.Store getStore() {
            return AppPrefs.Store.GOOGLE_PLAY;
        }
    }


}
