package app.animation;

import com.calnedor.peekaboo.RewardScene;

/**
 * Reports that a RewardScene has finished; finished is true then.
 */
public interface PictureListener {

    void onRewardFinished(RewardScene scene, boolean finished);

}
