/*
 * Describes one scene for each Category, picked by the create factory: resource ids for the sky,
 * clouds, backgrounds, doors and sounds; pixel positions and sizes as Points; zoom durations, a
 * scale and frame lists. Five private subclasses each return constants. buildAnimation joins a
 * scene's image ids and frame pattern into a looping, running AnimationModel fixed at frame 0.
 * Every Point, array and model is made new on each call, so a caller may change one without
 * affecting later calls. No method depends on an earlier call, so they can be called in any order.
 */
package com.calnedor.peekaboo;

import android.graphics.Point;

import app.animation.Category;

public abstract class CategoryConfig {
   /**
    * FARM and any constant not listed both get BarnScene. A null category throws
    * NullPointerException, because a switch on an enum reads its ordinal.
    */
   public static CategoryConfig create(Category category) {
      switch (category) {
         case FARM:
            return new BarnScene();
         case SAVANNA:
            return new SavannaScene();
         case FOREST:
            return new ForestScene();
         case GARAGE:
            return new GarageScene();
         case MUSIC_SCENE:
            return new MusicScene();
         default:
            return new BarnScene();
      }
   }

   public abstract Point getPeekPosition();

   /**
    * Zoom-in and zoom-out lengths per scene: barn 850 and 1000, forest 950 and 1100, savanna 1000
    * and 1000, garage 950 and 1050, music 950 and 950.
    */
   public abstract int getZoomInDuration();

   public abstract int getZoomOutDuration();

   /**
    * Barn, savanna, forest and garage give 0 to 3 in that order. The music scene gives 4 or 8
    * depending on DisplayUtils.largeMemory.
    */
   public abstract int getSceneVariant();

   public abstract float getScale();

   /**
    * Savanna and music return 0 instead of a resource id for the sky and for both clouds. The
    * other three share iphone5_barn_background_sky, cloud0 and cloud1.
    */
   public abstract int getSkyImage();

   public abstract int getBackCloud();

   public abstract int getFrontCloud();

   public abstract int getBackBackground();

   public abstract int getFrontBackground();

   /**
    * Each scene builds a new model in the same steps: frame ids from getSceneImages, order from
    * getFramePattern, looping, running and fixed frame 0. Only the duration differs: 267 for barn
    * and garage, 367 for the rest.
    */
   public abstract AnimationModel buildAnimation();

   public abstract Point getFrontSize();

   /**
    * x is 568 in every scene, and only y changes, from 320 in the savanna to 521 in the barn.
    */
   public abstract Point getFigurePosition();

   /**
    * Barn and savanna each have their own door sound, while forest, garage and music share
    * opendoors. Forest and music also share grass_shake as their shake sound.
    */
   public abstract int getDoorSound();

   /**
    * In every scene a door's start and end points share the same y, so each pair differs only in
    * x. The x gap is 231 for both barn doors, 250 for both forest doors, 481 and 480 in the
    * savanna, 221 and 220 in the garage, and 52 for both music curtains.
    */
   public abstract Point getLeftDoorStart();

   public abstract Point getLeftDoorEnd();

   public abstract int getLeftDoorImage();

   public abstract Point getLeftDoorSize();

   public abstract Point getRightDoorStart();

   public abstract Point getRightDoorEnd();

   public abstract int getRightDoorImage();

   public abstract Point getRightDoorSize();

   public abstract int getShakeSound();

   /**
    * These lists hold numbers that differ per scene: 0 to 8 for the barn, 40 to 48 for the forest,
    * and 30 to 37 in a mixed order for the savanna. The garage has 50 to 65 with 50 moved to the
    * fourteenth place, and music has 20 to 29 with 23 moved to the end.
    */
   public abstract int[] getFrameOrder();

   /**
    * Every value here is a constant made on each call, so there is nothing to load ahead.
    */
   public void load() {
   }

   private static class BarnScene extends CategoryConfig {
      /**
       * Three ids, matching the pattern values 0 to 2 used by getFramePattern.
       */
      public int[] getSceneImages() {
         return new int[]{R.drawable.barn_house0, R.drawable.barn_house1, R.drawable.barn_house2};
      }

      @Override
      public int getZoomInDuration() {
         return 850;
      }

      @Override
      public int getZoomOutDuration() {
         return 1000;
      }

      @Override
      public int getSceneVariant() {
         return 0;
      }

      @Override
      public float getScale() {
         // 2.78 is shared with the garage; the forest uses 2.44, the savanna 1.9 and music 2.57.
         return 2.78F;
      }

      @Override
      public int getSkyImage() {
         return R.drawable.iphone5_barn_background_sky;
      }

      @Override
      public int getBackCloud() {
         return R.drawable.cloud0;
      }

      @Override
      public int getFrontCloud() {
         return R.drawable.cloud1;
      }

      @Override
      public int getBackBackground() {
         return R.drawable.iphone5_barn_background0_cutout;
      }

      @Override
      public int getFrontBackground() {
         return R.drawable.iphone5_barn_background1_2x_cutout;
      }

      @Override
      public AnimationModel buildAnimation() {
         int[] framePattern = getFramePattern();
         AnimationModel model = new AnimationModel();
         model.setFrameIds(getSceneImages());
         model.setFrameOrder(framePattern);
         model.setLooping(true);
         model.setDuration(267);
         model.setRunning(true);
         model.setFixedFrame(0);
         return model;
      }

      @Override
      public Point getFrontSize() {
         return new Point(624, 556);
      }

      @Override
      public Point getFigurePosition() {
         return new Point(568, 521);
      }

      @Override
      public int getDoorSound() {
         return R.raw.barn_open;
      }

      @Override
      public int getShakeSound() {
         return R.raw.barn_shake5;
      }

      @Override
      public Point getLeftDoorStart() {
         return new Point(126, 309);
      }

      @Override
      public Point getLeftDoorEnd() {
         return new Point(357, 309);
      }

      @Override
      public int getLeftDoorImage() {
         return R.drawable.barn_door_left;
      }

      @Override
      public Point getLeftDoorSize() {
         return new Point(218, 275);
      }

      @Override
      public Point getRightDoorStart() {
         return new Point(561, 309);
      }

      @Override
      public Point getRightDoorEnd() {
         return new Point(792, 309);
      }

      @Override
      public int getRightDoorImage() {
         return R.drawable.barn_door_right;
      }

      @Override
      public Point getRightDoorSize() {
         // One less than the left door's width (218); the garage uses 217 for both doors.
         return new Point(217, 275);
      }

      @Override
      public Point getPeekPosition() {
         return new Point(256, 37);
      }

      @Override
      public int[] getFrameOrder() {
         return new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8};
      }

      /**
       * getSceneImages and getFramePattern are not declared in CategoryConfig, and each subclass
       * is private, so only code inside CategoryConfig, here buildAnimation, can call them.
       */
      public int[] getFramePattern() {
         return new int[]{1, 2, 1, 2, 1, 0, 0, 0};
      }
   }

   private static class ForestScene extends CategoryConfig {
      public int[] getSceneImages() {
         return new int[]{R.drawable.forrest_trees0, R.drawable.forrest_trees1};
      }

      @Override
      public int getZoomInDuration() {
         return 950;
      }

      @Override
      public int getZoomOutDuration() {
         return 1100;
      }

      @Override
      public float getScale() {
         return 2.44F;
      }

      @Override
      public int getSceneVariant() {
         return 2;
      }

      @Override
      public int getSkyImage() {
         return R.drawable.iphone5_barn_background_sky;
      }

      @Override
      public int getBackCloud() {
         return R.drawable.cloud0;
      }

      @Override
      public int getFrontCloud() {
         return R.drawable.cloud1;
      }

      @Override
      public int getBackBackground() {
         return R.drawable.iphone5_forrest_background1_cutout;
      }

      @Override
      public int getFrontBackground() {
         return R.drawable.iphone5_forrest_background1_2x_cutout;
      }

      @Override
      public AnimationModel buildAnimation() {
         int[] framePattern = getFramePattern();
         AnimationModel model = new AnimationModel();
         model.setFrameIds(getSceneImages());
         model.setFrameOrder(framePattern);
         model.setLooping(true);
         model.setDuration(367);
         model.setRunning(true);
         model.setFixedFrame(0);
         return model;
      }

      @Override
      public Point getFrontSize() {
         return new Point(531, 426);
      }

      @Override
      public Point getFigurePosition() {
         return new Point(568, 466);
      }

      @Override
      public int getDoorSound() {
         return R.raw.opendoors;
      }

      @Override
      public int getShakeSound() {
         return R.raw.grass_shake;
      }

      @Override
      public Point getLeftDoorStart() {
         return new Point(56, 161);
      }

      @Override
      public Point getLeftDoorEnd() {
         return new Point(306, 161);
      }

      @Override
      public Point getRightDoorStart() {
         return new Point(467, 227);
      }

      @Override
      public Point getRightDoorEnd() {
         return new Point(717, 227);
      }

      @Override
      public int getLeftDoorImage() {
         return R.drawable.forrest_tree_left;
      }

      @Override
      public int getRightDoorImage() {
         return R.drawable.forrest_tree_right;
      }

      @Override
      public Point getLeftDoorSize() {
         // Unlike the other scenes, the forest's two doors differ in both size and y: the left is
         // 365 by 380 at y 161, the right 353 by 327 at y 227.
         return new Point(365, 380);
      }

      @Override
      public Point getRightDoorSize() {
         return new Point(353, 327);
      }

      @Override
      public Point getPeekPosition() {
         return new Point(289, 148);
      }

      @Override
      public int[] getFrameOrder() {
         return new int[]{40, 41, 42, 43, 44, 45, 46, 47, 48};
      }

      public int[] getFramePattern() {
         return new int[]{0, 1, 0, 1, 0, 1};
      }
   }

   private static class SavannaScene extends CategoryConfig {
      public int[] getSceneImages() {
         return new int[]{R.drawable.savann_grass0, R.drawable.savann_grass1};
      }

      @Override
      public int getZoomInDuration() {
         return 1000;
      }

      @Override
      public int getZoomOutDuration() {
         return 1000;
      }

      @Override
      public float getScale() {
         return 1.9F;
      }

      @Override
      public int getSceneVariant() {
         return 1;
      }

      @Override
      public int getSkyImage() {
         return 0;
      }

      @Override
      public int getBackCloud() {
         return 0;
      }

      @Override
      public int getFrontCloud() {
         return 0;
      }

      @Override
      public int getBackBackground() {
         // Front and back backgrounds are the same resource in this scene, while the other scenes
         // use two different images.
         return R.drawable.iphone5_savann_background0;
      }

      @Override
      public int getFrontBackground() {
         return R.drawable.iphone5_savann_background0;
      }

      @Override
      public AnimationModel buildAnimation() {
         int[] framePattern = getFramePattern();
         AnimationModel model = new AnimationModel();
         model.setFrameIds(getSceneImages());
         model.setFrameOrder(framePattern);
         model.setLooping(true);
         model.setDuration(367);
         model.setRunning(true);
         model.setFixedFrame(0);
         return model;
      }

      @Override
      public Point getFrontSize() {
         return new Point(666, 475);
      }

      @Override
      public Point getFigurePosition() {
         return new Point(568, 320);
      }

      @Override
      public int getDoorSound() {
         return R.raw.snow_hit_1;
      }

      @Override
      public int getShakeSound() {
         return R.raw.savann_shake;
      }

      @Override
      public Point getLeftDoorStart() {
         // The only negative coordinate among all the scenes' points.
         return new Point(-249, 43);
      }

      @Override
      public Point getLeftDoorEnd() {
         return new Point(232, 43);
      }

      @Override
      public int getLeftDoorImage() {
         return R.drawable.savann_grass_left;
      }

      @Override
      public Point getLeftDoorSize() {
         // Both savanna doors are 459 by 475, the same height as this scene's getFrontSize.
         return new Point(459, 475);
      }

      @Override
      public Point getRightDoorStart() {
         return new Point(434, 43);
      }

      @Override
      public Point getRightDoorEnd() {
         return new Point(914, 43);
      }

      @Override
      public int getRightDoorImage() {
         return R.drawable.savann_grass_right;
      }

      @Override
      public Point getRightDoorSize() {
         return new Point(459, 475);
      }

      @Override
      public Point getPeekPosition() {
         return new Point(235, 45);
      }

      @Override
      public int[] getFrameOrder() {
         return new int[]{36, 34, 35, 32, 37, 33, 30, 31};
      }

      public int[] getFramePattern() {
         return new int[]{0, 1, 0, 1};
      }
   }

   private static class GarageScene extends CategoryConfig {
      public int[] getSceneImages() {
         return new int[]{R.drawable.garage_house0, R.drawable.garage_house1};
      }

      @Override
      public int getZoomInDuration() {
         return 950;
      }

      @Override
      public int getZoomOutDuration() {
         return 1050;
      }

      @Override
      public int getSceneVariant() {
         return 3;
      }

      @Override
      public float getScale() {
         return 2.78F;
      }

      @Override
      public int getSkyImage() {
         return R.drawable.iphone5_barn_background_sky;
      }

      @Override
      public int getBackCloud() {
         return R.drawable.cloud0;
      }

      @Override
      public int getFrontCloud() {
         return R.drawable.cloud1;
      }

      @Override
      public int getBackBackground() {
         return R.drawable.iphone5_garage_background0_cutout;
      }

      @Override
      public int getFrontBackground() {
         return R.drawable.iphone5_garage_background1_cutout;
      }

      @Override
      public AnimationModel buildAnimation() {
         int[] framePattern = getFramePattern();
         AnimationModel model = new AnimationModel();
         model.setFrameIds(getSceneImages());
         model.setFrameOrder(framePattern);
         model.setLooping(true);
         model.setDuration(267);
         model.setRunning(true);
         model.setFixedFrame(0);
         return model;
      }

      @Override
      public Point getFrontSize() {
         return new Point(743, 571);
      }

      @Override
      public Point getFigurePosition() {
         return new Point(568, 510);
      }

      @Override
      public int getDoorSound() {
         return R.raw.opendoors;
      }

      @Override
      public int getShakeSound() {
         return R.raw.garage_shake;
      }

      @Override
      public Point getLeftDoorStart() {
         return new Point(136, 303);
      }

      @Override
      public Point getLeftDoorEnd() {
         return new Point(357, 303);
      }

      @Override
      public int getLeftDoorImage() {
         return R.drawable.garage_door_left;
      }

      @Override
      public Point getLeftDoorSize() {
         return new Point(217, 275);
      }

      @Override
      public Point getRightDoorStart() {
         return new Point(561, 303);
      }

      @Override
      public Point getRightDoorEnd() {
         return new Point(781, 303);
      }

      @Override
      public int getRightDoorImage() {
         return R.drawable.garage_door_right;
      }

      @Override
      public Point getRightDoorSize() {
         return new Point(217, 275);
      }

      @Override
      public Point getPeekPosition() {
         return new Point(189, 19);
      }

      @Override
      public int[] getFrameOrder() {
         return new int[]{51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 50, 64, 65};
      }

      public int[] getFramePattern() {
         return new int[]{1, 0, 1, 0, 1, 0, 0, 0};
      }
   }

   private static class MusicScene extends CategoryConfig {
      public int[] getSceneImages() {
         return new int[]{R.drawable.music_stage0, R.drawable.music_stage1, R.drawable.music_stage2};
      }

      @Override
      public int getZoomInDuration() {
         return 950;
      }

      @Override
      public int getZoomOutDuration() {
         return 950;
      }

      @Override
      public int getSceneVariant() {
         // largeMemory is read on each call, not stored in this object.
         return DisplayUtils.largeMemory ? 4 : 8;
      }

      @Override
      public float getScale() {
         return 2.57F;
      }

      @Override
      public int getSkyImage() {
         return 0;
      }

      @Override
      public int getBackCloud() {
         return 0;
      }

      @Override
      public int getFrontCloud() {
         return 0;
      }

      @Override
      public int getBackBackground() {
         return R.drawable.iphone5_music_background0;
      }

      @Override
      public int getFrontBackground() {
         return R.drawable.iphone5_music_background1;
      }

      @Override
      public AnimationModel buildAnimation() {
         int[] framePattern = getFramePattern();
         AnimationModel model = new AnimationModel();
         model.setFrameIds(getSceneImages());
         model.setFrameOrder(framePattern);
         model.setLooping(true);
         model.setDuration(367);
         model.setRunning(true);
         model.setFixedFrame(0);
         return model;
      }

      @Override
      public Point getFrontSize() {
         return new Point(625, 485);
      }

      @Override
      public Point getFigurePosition() {
         return new Point(568, 500);
      }

      @Override
      public int getDoorSound() {
         return R.raw.opendoors;
      }

      @Override
      public int getShakeSound() {
         return R.raw.grass_shake;
      }

      @Override
      public Point getLeftDoorStart() {
         return new Point(242, 128);
      }

      @Override
      public Point getLeftDoorEnd() {
         return new Point(294, 128);
      }

      @Override
      public int getLeftDoorImage() {
         return R.drawable.music_curtain_left;
      }

      @Override
      public Point getLeftDoorSize() {
         return new Point(274, 410);
      }

      @Override
      public Point getRightDoorStart() {
         return new Point(569, 128);
      }

      @Override
      public Point getRightDoorEnd() {
         return new Point(621, 128);
      }

      @Override
      public int getRightDoorImage() {
         return R.drawable.music_curtain_right;
      }

      @Override
      public Point getRightDoorSize() {
         // The curtains are close in size but not equal: the left is 274 by 410, the right 271 by
         // 409.
         return new Point(271, 409);
      }

      @Override
      public Point getPeekPosition() {
         return new Point(263, 85);
      }

      @Override
      public int[] getFrameOrder() {
         return new int[]{20, 21, 22, 24, 25, 26, 27, 28, 29, 23};
      }

      public int[] getFramePattern() {
         return new int[]{1, 2, 1, 2, 1, 2};
      }
   }
}
