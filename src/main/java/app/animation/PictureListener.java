package app.animation;

import com.calnedor.peekaboo.RewardScene;

/**
 * Reports the chosen picture's RewardScene and the clickedById flag.
 */
public interface PictureListener {

    void onPictureSelected(RewardScene scene, boolean clickedById);

}
