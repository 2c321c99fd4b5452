/*
 * Runs a three-choice picture quiz. Each round takes cards from a deck, shuffles them onto three
 * on-screen buttons, shows the answer card's scene fragment and plays its voice, then waits for a
 * tap. A correct tap starts the scene's zoom. The fragment reports back through ResultListener,
 * and roundsPlayed versus roundsPerReward then decides whether a music reward, the menu or the
 * next round follows. Lifecycle events go into ActivityStateTracker. Its onReady callback replays
 * a round requested while paused and restarts the app if the IdleTimer, started when the user left
 * with Home, has expired. All touchable views are switched on and off through one TouchDispatcher.
 */
package com.calnedor.peekaboo;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.animation.Category;
import app.animation.IdleTimer;
import app.animation.PictureCard;
import app.animation.ResultListener;
import app.animation.RoundPicker;
import app.animation.TouchHoldListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuizView extends FragmentActivity implements ActivityStateTracker.LifecycleListener, ResultListener{

    /**
     * Started in onUserLeaveHint when the user leaves with Home, reset otherwise, and checked in
     * onReady to decide whether the app restarts.
     */
    private IdleTimer idleTimer;
    /**
     * Reset to false in onReady; while true, onUserLeaveHint resets the idle timer instead of
     * starting it.
     */
    private boolean leaving;
    private ImageButton menuButton;
    private Timer uiHideTimer;
    private ActivityStateTracker pauseStateTracker;
    private AtomicBoolean active;
    /**
     * pendingZoomIn is set after a reward so the next question fades in and waits for
     * onTransitionEnd to reveal it; pendingResumeRound records a doNextRound call that arrived
     * while paused.
     */
    private boolean pendingZoomIn, pendingResumeRound;
    private SoundPool soundPool;
    private Handler handler, uiHandler;
    private RoundPicker questionDeck;
    private PictureCard currentQuestion;
    /**
     * Reward item ids 5, 6 and 7; pickRewardId returns whichever is first in the list.
     */
    private List<Integer> choiceIds;
    private int wrongAnswerSoundId;
    private int catBlinkSoundId;
    private float questionVolume;
    /**
     * SoundPool id of the current question voice; -1 means none is loaded, so nothing is unloaded
     * before the first question.
     */
    private int questionSoundId;
    private FrameLayout leftCircleParent, middleCircleParent, rightCircleParent ;
    private FrameLayout circleLayout ;
    private ImageView leftCircleButton, middleCircleButton, rightCircleButton;
    /**
     * Indexed 0 left, 1 middle, 2 right, the same indexes onCircleTapped compares with
     * correctIndex.
     */
    private ImageView[] redCrosses;
    /**
     * One drawable shared by all three crosses, so its bitmap is recycled once in onDestroy.
     */
    private BitmapDrawable crossDrawable;
    /**
     * Position (0 to 2) of the answer card after the round's cards are shuffled.
     */
    private int correctIndex;
    /**
     * True until the first reward ever is shown; that reward skips the shuffle in pickRewardId.
     */
    private boolean tutorialPending;
    /**
     * Once set by updateRewardFlag it stays set, and the next doNextRound that is not a reward
     * round opens the menu instead of a new round.
     */
    private boolean rewardDue;
    /**
     * True when the app is purchased: rewards come every 6 rounds instead of 7, and rewardDue also
     * needs at least one completed deck cycle.
     */
    private boolean shortCycle;
    /**
     * Incremented on each correct answer and reset to 0 in onTransitionEnd after a reward round.
     */
    private int roundsPlayed;
    private int roundsPerReward;
    private FragmentManager fragmentManager;
    /**
     * currentFragment receives taps, zoom calls and showZoomItem; lastFragment is the one being
     * zoomed out after a correct answer.
     */
    private SceneFragment currentFragment, lastFragment;
    private View zoomInView;
    private GlobalTouchController touchContainer;
    private GlobalTouchController.TouchDispatcher touchController;
    private ImageView whiteAlphaLayer;
    private AnimatorSet whiteFadeAnimator;
    /**
     * The first fragment transaction must add to the empty container; every later one replaces the
     * fragment already there.
     */
    private boolean isFirstFragment;
    private final float opaqueAlpha = 1.0f;
    private final float halfAlpha = 0.5f;
    private final float clearAlpha = 0.0f;
    private Runnable hideSystemUiRunnable;



    @TargetApi(9)
    private void lockOrientation() {
        // Applies the orientation stored in DisplayUtils; called from onReady so it is reapplied
        // each time the activity becomes ready.
        setRequestedOrientation( DisplayUtils.screenOrientation);
    }


    @Override
    public void onBackPressed() {
        // Back is disabled while in the quiz
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DisplayUtils.killProcessIfAllowed();
        idleTimer = new IdleTimer();
        setContentView(R.layout.quiz_view);
        pauseStateTracker = new ActivityStateTracker(this);
        active = new AtomicBoolean(true);
        pendingZoomIn = false;
        isFirstFragment = true;
        pendingResumeRound = false;
        questionSoundId = -1;

        touchContainer = findViewById(R.id.container);
        touchController = new GlobalTouchController.TouchDispatcher();
        startHideUiTimer();
        // The integer resource is a percentage, so a value of 80 gives a SoundPool volume of 0.8f.
        questionVolume = getResources().getInteger(R.integer.question_voice_volume)/100.f;
        roundsPlayed = 0;
        shortCycle = AppPrefs.isPurchased(this);
        tutorialPending = AppPrefs.isFirstRewardEver(this);
        rewardDue = false;
        // With a 7-round cycle, rewards fall after rounds 7, 14 and so on, counted by
        // isRewardRound.
        roundsPerReward = shortCycle ? 6 : 7;
        Set<Category> catz = AppPrefs.getPurchasedProducts(this);

        soundPool = DisplayUtils.createSoundPool(5);
        fillChoiceIds();

        // A null or empty purchase set falls back to the farm category, so the deck always has at
        // least one category.
        if (catz == null) catz = new HashSet<>();
        if (catz.isEmpty()) catz.add(Category.FARM);
        questionDeck = new RoundPicker(catz.toArray(new Category[catz.size()]), getResources());

        fragmentManager = getSupportFragmentManager();
        // uiHandler is created on the main thread, so its posted runnables run there; it must
        // exist before startNewRound posts work below.
        uiHandler = new Handler();

        // prepare sounds
        loadWrongSound();
        loadCatSound();

        // control widgets for the view
        setupMenuButton();
        setupWhiteLayer();
        setupCircles();
        setupFadeAnimator();
        // Must come after the setup calls above: startNewRound hides the red crosses, fills the
        // circle buttons, and uses the fade animator, menuButton and circleLayout.
        startNewRound();

        // all compoinents to touch controller
        touchContainer.setTouchController(touchController);

        // setup zoom in view
        zoomInView = findViewById(R.id.quiz_zoom_in_view);
        // Taps on the zoom view are forwarded to the current fragment; the view is registered as
        // not touchable and only enabled in onTransitionEnd after a reward round.
        zoomInView.setOnTouchListener(new TouchHoldListener(){
            @Override
            public void onClick(View v) {
                currentFragment.onZoomViewTapped();
            }
        });

        touchController.addView(zoomInView, false);
    }

    // periodically hides the system bars again
    @TargetApi(19)
    private void startHideUiTimer(){
        if (handler == null) handler = new Handler();
        // Runs on the main-thread handler because it touches the window.
        hideSystemUiRunnable = new Runnable() {
            @Override
            public void run() {
                DisplayUtils.hideSystemUi(getWindow());
            }
        };

        uiHideTimer = new Timer();
        // A TimerTask runs on the Timer's own thread, so it only posts the runnable to the
        // handler; removing first keeps at most one pending copy.
        TimerTask hideUiTask = new TimerTask() {
            @Override
            public void run() {
                handler.removeCallbacks(hideSystemUiRunnable);
                handler.postDelayed(hideSystemUiRunnable, 0);
            }
        };
        // The first hide happens after 5 seconds and then repeats every 5 seconds until
        // cancelHideTimer.
        uiHideTimer.scheduleAtFixedRate(hideUiTask, 5000, 5000);
    }


    private void cancelHideTimer(){
        // The null check makes repeated calls harmless.
        if (uiHideTimer != null) {
            uiHideTimer.cancel();
            uiHideTimer = null;
            hideSystemUiRunnable = null;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every posted runnable (voice playback, enabling circles, zoom out, showZoomItem)
        // so none runs after the sound pool and views are released below.
        uiHandler.removeCallbacksAndMessages(null);
        cancelHideTimer();

        fragmentManager = null;

        soundPool.release();
        soundPool = null;
        DisplayUtils.clearTint(menuButton);
        if (leftCircleParent != null) DisplayUtils.recycleView(leftCircleParent);
        if (middleCircleParent != null) DisplayUtils.recycleView(middleCircleParent);
        if (rightCircleParent != null) DisplayUtils.recycleView(rightCircleParent);

        if (leftCircleButton != null) {
            DisplayUtils.recycleView(leftCircleButton);
            leftCircleButton = null;
        }

        if (middleCircleButton != null) {
            DisplayUtils.recycleView(middleCircleButton);
            middleCircleButton = null;
        }

        if (rightCircleButton != null) {
            DisplayUtils.recycleView(rightCircleButton);
            rightCircleButton = null;
        }

        // The three crosses share crossDrawable, so each background is cleared before its bitmap
        // is recycled.
        if (redCrosses != null){
            for (ImageView img: redCrosses){
                DisplayUtils.setBackgroundDrawable(img, null);
            }
            if (crossDrawable != null) {
                Bitmap bmp = crossDrawable.getBitmap();
                if (bmp != null && !bmp.isRecycled()) bmp.recycle();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseStateTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.pause);
        // Sounds are paused only when the activity is not finishing; onReady resumes them with
        // autoResume.
        if (!isFinishing()) soundPool.autoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        pauseStateTracker.notifyEvent(ActivityStateTracker.LifecycleEvent.onresume_running);
    }


    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Leaving with the Home key starts the timer checked when the user returns
        if (!isFinishing() && !leaving){
            idleTimer.start();
        } else{
            idleTimer.reset();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // window focus states are used to figure out wether onresume has finished running
        ActivityStateTracker.LifecycleEvent event;
        if (hasFocus){
            event = ActivityStateTracker.LifecycleEvent.onWindowFocusChangedFocused;
        }else{
            event = ActivityStateTracker.LifecycleEvent.onWindowFocusChangedNotFocused;
        }

        pauseStateTracker.notifyEvent(event);
    }

    @Override
    public void onReady() {

        // onReady is called by ActivityStateTracker from the pause, resume and focus events fed to
        // it.
        if (idleTimer.isExpired()){
            // This section is for restarting the app if the user returns from home key and is
            // past the threshold which is determined by the idleTimer.
            DisplayUtils.restartApp(this);

        } else {
            DisplayUtils.applyLocale(this);
            idleTimer.reset();
            leaving = false;

            // hide notification bar
            DisplayUtils.hideSystemUi(getWindow());

            lockOrientation();
            // Replays a round that doNextRound deferred while the activity was paused.
            runDeferredRound();
            soundPool.autoResume();
        }
    }






    private void fillChoiceIds() {
        choiceIds = new ArrayList<>();
        choiceIds.add(5);
        choiceIds.add(6);
        choiceIds.add(7);
    }

    private void setupWhiteLayer(){
        whiteAlphaLayer = touchContainer.findViewById(R.id.quiz_white_alpha_layer);
        // The white veil sits at half alpha while a question is on screen.
        whiteAlphaLayer.setAlpha(halfAlpha);
    }

    private void setupFadeAnimator(){
        whiteFadeAnimator = new AnimatorSet();
        // With three evenly spaced keyframes over 1500 ms, the veil stays clear through the first
        // half and rises to half alpha in the second half.
        ObjectAnimator whiteFade = ObjectAnimator.ofFloat(whiteAlphaLayer, "alpha", clearAlpha, clearAlpha, halfAlpha);
        whiteFade.setDuration(1500);
        whiteFadeAnimator.play(whiteFade);
    }
    private void setupCircles(){
        Resources res = getResources();
        circleLayout = touchContainer.findViewById(R.id.quiz_circle_layout);
        leftCircleParent = touchContainer.findViewById(R.id.quiz_left_circle_parent);
        middleCircleParent = touchContainer.findViewById(R.id.quiz_middle_circle_parent);
        rightCircleParent = touchContainer.findViewById(R.id.quiz_right_circle_parent);

        leftCircleButton = touchContainer.findViewById(R.id.quiz_left_circle_button);
        middleCircleButton = touchContainer.findViewById(R.id.quiz_middle_circle_button);
        rightCircleButton = touchContainer.findViewById(R.id.quiz_right_circle_button);

        final int buttonWidth = DisplayUtils.toScaledWidth(363);
        final int buttonHeight = DisplayUtils.scaledHeightFromResource(getResources(), buttonWidth, R.drawable.quiz_button_beige);

        // Margins step by 372 units, the 363-unit button width plus a 9-unit gap: left spans 15 to
        // 378, middle 387 to 750, right 759 to 1122, before scaling.
        final int leftMargin = (int) DisplayUtils.scaleWidth(15);
        final int middleMargin = (int) DisplayUtils.scaleWidth(387);
        final int rightMargin = (int) DisplayUtils.scaleWidth(759);
        final int topMargin = (int) DisplayUtils.scaleHeight(137);

        // set the layout params
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.TOP | Gravity.START);
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        BitmapDrawable d = DisplayUtils.loadScaledBitmap(res, R.drawable.quiz_button_light_blue) ;
        DisplayUtils.setBackgroundDrawable(leftCircleParent, d);
        leftCircleParent.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.TOP | Gravity.START);
        lp.leftMargin = middleMargin;
        lp.topMargin = topMargin;
        d = DisplayUtils.loadScaledBitmap(res, R.drawable.quiz_button_green) ;
        DisplayUtils.setBackgroundDrawable(middleCircleParent, d);
        middleCircleParent.setLayoutParams(lp);

        lp = new FrameLayout.LayoutParams(buttonWidth, buttonHeight, Gravity.TOP | Gravity.START);
        lp.leftMargin = rightMargin;
        lp.topMargin = topMargin;
        d = DisplayUtils.loadScaledBitmap(res, R.drawable.quiz_button_beige) ;
        DisplayUtils.setBackgroundDrawable(rightCircleParent, d);
        rightCircleParent.setLayoutParams(lp);

        leftCircleParent.setOnTouchListener(new TouchHoldListener(){
            @Override
            public void onClick(View v) {
                // The indexes 0, 1 and 2 match the order placeCircles fills the buttons and the
                // red cross slots.
                onCircleTapped(0);
            }});

        middleCircleParent.setOnTouchListener(new TouchHoldListener(){
            @Override
            public void onClick(View v) {
                onCircleTapped(1);
            }});

        rightCircleParent.setOnTouchListener(new TouchHoldListener(){
            @Override
            public void onClick(View v) {
                onCircleTapped(2);
            }});

        touchController.addView(leftCircleParent, false); // not until question voice finishes
        touchController.addView(middleCircleParent, false);
        touchController.addView(rightCircleParent, false);

        // Must run after the parents' layout params are set, because placeRedCross sizes crosses
        // from leftCircleParent's width and height.
        initRedCrosses();
    }


    private void initRedCrosses(){
        redCrosses = new ImageView[3];
        ImageView redCross = touchContainer.findViewById(R.id.quiz_red_cross_left);
        placeRedCross(0, redCross);

        redCross = touchContainer.findViewById(R.id.quiz_red_cross_middle);
        placeRedCross(1, redCross);

        redCross = touchContainer.findViewById(R.id.quiz_red_cross_right);
        placeRedCross(2, redCross);
    }

    /**
     * Same as showFragment but with fast fade animations; used when a question follows a reward.
     */
    private void showFragmentWithFade(PictureCard answer){
        final FragmentTransaction t;
        // Each question gets a fresh screen from its card's category, with this activity as its
        // result listener.
        currentFragment = answer.getCategory().createScreen();
        currentFragment.setResultListener(this);

        t = fragmentManager.beginTransaction();
        t.setCustomAnimations(R.anim.fadein_faster, R.anim.fadeout_faster);
        if (isFirstFragment){
            isFirstFragment = false;
            t.add(R.id.quiz_zoom_in_view, currentFragment);
        }else{
            t.replace(R.id.quiz_zoom_in_view, currentFragment);
        }

        // Executing right away attaches the fragment before revealQuestion or the fade animator
        // act on it.
        t.commit();
        fragmentManager.executePendingTransactions(); // should run the transaction in sync
    }

    private void showFragment(PictureCard answer){
        final FragmentTransaction t;
        currentFragment = answer.getCategory().createScreen();
        currentFragment.setResultListener(this);

        t = fragmentManager.beginTransaction();
        if (isFirstFragment){
            isFirstFragment = false;
            t.add(R.id.quiz_zoom_in_view, currentFragment);
        }else{
            t.replace(R.id.quiz_zoom_in_view, currentFragment);
        }

        t.commit();
        fragmentManager.executePendingTransactions(); // should run the transaction in sync
    }

    /**
     * Uses the slower fade animations and the same add-or-replace rule as the question fragments.
     */
    private void showRewardFragment(){
        final FragmentTransaction t;
        currentFragment = new MusicRewardFragment();
        currentFragment.setResultListener(this);

        t = fragmentManager.beginTransaction();
        t.setCustomAnimations(R.anim.fadein, R.anim.fadeout);
        if (isFirstFragment){
            isFirstFragment = false;
            t.add(R.id.quiz_zoom_in_view, currentFragment);
        }else{
            t.replace(R.id.quiz_zoom_in_view, currentFragment);
        }

        t.commit();
        fragmentManager.executePendingTransactions(); // should run the transaction in sync
    }

    private void startNewRound(){
        hideRedCrosses();
        // The first card returned is the answer; placeCircles reads three entries, so the round
        // needs at least three cards.
        List<PictureCard> roundCards = questionDeck.nextRound();
        currentQuestion = roundCards.get(0);
        Collections.shuffle(roundCards);

        // Example: cards [A, B, C] with answer A shuffled to [C, A, B] give correctIndex 1, the
        // middle button.
        correctIndex = roundCards.indexOf(currentQuestion);
        placeCircles(roundCards);

        // After a reward the next question fades in and waits, and onTransitionEnd reveals it
        // later. Otherwise it is revealed right away.
        if (pendingZoomIn){
            showFragmentWithFade(currentQuestion);
            whiteFadeAnimator.start();
        } else{
            showFragment(currentQuestion);
            revealQuestion();
        }
    }

    /**
     * Re-registers the circles as not touchable and hides the menu, veil and circles while the
     * scene zooms.
     */
    private void onCorrectAnswer(){
        touchController.setTouchable(menuButton, false);
        touchController.addView(leftCircleParent, false);
        touchController.addView(middleCircleParent, false);
        touchController.addView(rightCircleParent, false);

        playCatSound();

        menuButton.setAlpha(clearAlpha);
        whiteAlphaLayer.setAlpha(clearAlpha);
        circleLayout.setAlpha(clearAlpha);

        currentFragment.startZoom();
        // This count decides, in the later callbacks, whether a reward round has been reached.
        roundsPlayed += 1;
    }

    private void onWrongAnswer(int ix){
        // The cross stays visible until hideRedCrosses at the next round; further wrong taps can
        // mark other circles.
        redCrosses[ix].setAlpha(0.89f);
        playWrongSound();
    }

    private void onCircleTapped(int ix){
        if (ix == correctIndex){
            onCorrectAnswer();}
        else{
            onWrongAnswer(ix);
        }
    }

    @Override
    public void onSceneEnd(){
        // Disables the zoom view, which onTransitionEnd may have enabled for the reward.
        touchController.setTouchable(zoomInView, false);
        doNextRound();
    }

    @Override
    public void onFigureAnimationEnd() {
        // Keeps the zoomed figure on screen for one second, and skips the work if the activity is
        // finishing.
        uiHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                if (isFinishing()) return;
                lastFragment = currentFragment;
                lastFragment.startZoomOutAnimation();
                // On a reward round the white veil is not faded back in, because the reward scene
                // follows instead of a question.
                if (!isRewardRound()){
                    whiteFadeAnimator.start();
                }
            }
        }, 1000); // show for a second
    }

    @Override
    public void onTransitionEnd(){
        // After a reward round the counter restarts and pendingZoomIn makes the next question fade
        // in; later, with pendingZoomIn set, this reveals that waiting question.
        if (isRewardRound()){
            // done at 6's and 7's
            updateRewardFlag();
            roundsPlayed = 0; // start counting again
            pendingZoomIn = true;
            touchController.setTouchable(zoomInView, true);
        }else if (pendingZoomIn){
            touchController.setTouchable(zoomInView, false);
            revealQuestion();
            pendingZoomIn = false;
        }
    }

    /**
     * When not paused, a reward round shows the reward, a due reward opens the menu and ends the
     * quiz, and anything else starts a new round. While paused, the request is stored and replayed
     * from onReady.
     */
    private void doNextRound(){
        Log.d("fcrash", "doNextRoundInQuiz");

        // A round must not start while paused. The request is remembered and replayed from
        // onReady through runDeferredRound.
        if (!pauseStateTracker.isPaused()){
            Log.d("fcrash", "not paused");
            if (!isRewardRound()){
                if (isRewardPending()){
                    openMenu();
                }else{
                    startNewRound();
                }
            }else{
                showReward();
            }
        }else {
            pendingResumeRound = true;
        }
    }

    /**
     * Run a round after pause state is released
     */
    private void runDeferredRound() {
        if (pendingResumeRound) {
            Log.d("fcrash","running doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + pendingResumeRound );
            pendingResumeRound = false;
            doNextRound();
        }else{
            Log.d("fcrash","WILL NOT run doNextRoundInQuiz() in doOnresumeFragments: since createAnimationOrRewardOnResume " + pendingResumeRound );
        }

    }

    private boolean isRewardPending(){
        return rewardDue;
    }

    /**
     * With roundsPerReward 7, roundsPlayed 7 and 14 are reward rounds, while 0 is not, because of
     * the explicit check.
     */
    private boolean isRewardRound(){
        return (roundsPlayed > 0 && roundsPlayed%roundsPerReward == 0 );
    }

    private void updateRewardFlag(){
        // Example with a 7-round cycle: roundsPlayed 7 equals roundsPerReward, so the flag is set.
        // With a 6-round cycle and no completed deck cycle yet, it stays false.
        rewardDue |= (shortCycle ? questionDeck.getCompletedCycles() > 0 && roundsPlayed == roundsPerReward : roundsPlayed == roundsPerReward);
    }

    /**
     * The veil is cleared so the reward scene shows at full brightness.
     */
    private void showReward(){
        int rewardId;

        whiteAlphaLayer.setAlpha(clearAlpha);
        showRewardFragment();
        rewardId = pickRewardId();
        DisplayUtils.applyLocale(this);
        currentFragment.showZoomItem(rewardId);
        currentFragment.startZoom();
    }

    private int pickRewardId(){
        // The first reward ever takes choiceIds in its filled order, giving 5, and clears the
        // stored first-reward flag.
        if (tutorialPending) {
            tutorialPending = false;
            AppPrefs.resetFirstReward(this);
        } else {
            // Later rewards pick one of 5, 6 or 7 at random by shuffling the list.
            Collections.shuffle(choiceIds);
        }

        return choiceIds.get(0);
    }

    /**
     * The posted runnable reads currentFragment when it runs, not when it is posted.
     */
    private void scheduleSelection(final PictureCard answer) {
        // showZoomItem is posted so it runs after the current work, and it is skipped once the activity
        // is finishing.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    DisplayUtils.applyLocale(QuizView.this
                    );
                    currentFragment.showZoomItem(
                            answer.getId());
                }
            }
        });
    }

    private void revealQuestion(){
        scheduleSelection(currentQuestion);
        // Cancelling stops a running fade from overwriting the alpha values set on the next lines.
        whiteFadeAnimator.cancel();
        whiteAlphaLayer.setAlpha(halfAlpha);
        menuButton.setAlpha(opaqueAlpha);
        circleLayout.setAlpha(opaqueAlpha);
        playQuestionVoice(currentQuestion);
    }

    private void playQuestionVoice(final PictureCard item){
        int oldId = questionSoundId;
        // SoundPool sound ids are positive, so the initial -1 is skipped and only a previously
        // loaded voice is unloaded.
        if (oldId > 0) soundPool.unload(oldId);
        questionSoundId = soundPool.load(this, item.getAudioRes(), 1);

        // SoundPool.load works in the background, so playback is posted 500 ms later to give the
        // sample time to load.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    soundPool.play(questionSoundId, questionVolume, questionVolume, 1, 0, 1.0f);
                }
            }
        }, 500);

        // Circles become tappable 1.5 seconds after the reveal, so a tap during the spoken
        // question is ignored.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    touchController.addView(leftCircleParent, true);
                    touchController.addView(middleCircleParent, true);
                    touchController.addView(rightCircleParent, true);
                }
            }
        }, 1500);

        // The menu button is enabled right away, unlike the circles.
        touchController.setTouchable(menuButton, true);
    }

    private void openMenu(){
        startActivity(new Intent("com.calnedor.peekaboo.MenuView"));
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
        // Finishing removes the quiz, so its onDestroy releases the sounds and bitmaps.
        finish();
    }

    private void setupMenuButton(){
        View icon;

        menuButton = DisplayUtils.createBackButton(this);
        icon = menuButton;
        icon.setOnTouchListener(new PressHighlightTouchListener() {
            @Override
            public void onTapAction(View v) {
                openMenu();
            }
        });

        // Registered as not touchable; playQuestionVoice enables it when a question is revealed,
        // and onCorrectAnswer disables it again.
        touchController.addView(icon, false);
        touchContainer.addView(icon);
    }

    private void loadCatSound(){
        catBlinkSoundId = soundPool.load(this, R.raw.cat_blink, 1);
    }

    private void loadWrongSound(){
        wrongAnswerSoundId = soundPool.load(this, R.raw.wronganswer, 1);
    }

    private void playCatSound(){
        soundPool.play(catBlinkSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    private void playWrongSound(){
        soundPool.play(wrongAnswerSoundId, 1.0f, 1.0f, 1, 0, 1.0f);
    }

    /**
     * Crosses are hidden by alpha only, so the same views and shared bitmap are reused every
     * round.
     */
    private void hideRedCrosses(){
        for (ImageView img: redCrosses){
            img.setAlpha(clearAlpha);
        }
    }

    /**
     * All three parents share the same size, so leftCircleParent's params centre a cross in any of
     * them.
     */
    private void placeRedCross(int ix, ImageView wrapper){

        FrameLayout.LayoutParams parentlp = (FrameLayout.LayoutParams) leftCircleParent.getLayoutParams();

        int newWidth = DisplayUtils.toScaledWidth(244);
        int newHeight = DisplayUtils.scaledHeightFromResource(getResources(), newWidth, R.drawable.quiz_cross_red);

        // Example: a parent 363 px wide and a cross 244 px wide give x = (363 - 244) / 2 = 59.5,
        // truncated to 59.
        int x = (int) (parentlp.width/2.f - newWidth/2.f);
        int y = (int) (parentlp.height/2.f - newHeight/2.f);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWidth,
                newHeight, Gravity.TOP | Gravity.START);


        lp.leftMargin = x;
        lp.topMargin = y;

        // Loaded on the first call and reused for the other two crosses.
        if (crossDrawable == null) crossDrawable = DisplayUtils.loadScaledBitmap(getResources(), R.drawable.quiz_cross_red);

        DisplayUtils.setBackgroundDrawable(wrapper, crossDrawable);
        wrapper.setLayoutParams(lp);

        redCrosses[ix] = wrapper;
    }

    /**
     * Items 0, 1 and 2 go to left, middle and right, matching the tap indexes.
     */
    private void placeCircles(List<PictureCard> items){
        placeCircle(leftCircleButton, items.get(0));
        placeCircle(middleCircleButton, items.get(1));
        placeCircle(rightCircleButton, items.get(2));
    }

    /**
     * Centres the card image in a button-sized parent, shifts it by the card's label position, and
     * replaces the previous bitmap.
     */
    private void placeCircle(ImageView imageView, final PictureCard item){
        FrameLayout.LayoutParams parentlp = (FrameLayout.LayoutParams) leftCircleParent.getLayoutParams();
        Point normalSize = item.getAnchor();
        int newWidth = DisplayUtils.toScaledWidth(normalSize.x);
        int newHeight = DisplayUtils.scaledHeightFromResource(getResources(), newWidth, item.getImageRes());

        Point labelPos = item.getLabelPosition();
        int x = (int) (parentlp.width/2.f - newWidth/2.f);
        int y = (int) (parentlp.height/2.f - newHeight/2.f);

        // offset the centered position by the item's label position
        x += (int)DisplayUtils.scaleWidth(labelPos.x);
        // The y offset scales label y by the drawn-to-anchor height ratio and rounds: label y 20,
        // new height 300, anchor y 200 give 20 * 300 / 200 = 30, then 30.5 truncates to 30.
        y += (int)(0.5f + (float)(labelPos.y*newHeight)/normalSize.y);

        BitmapDrawable old = (BitmapDrawable) imageView.getBackground();

        // The background is detached before its bitmap is recycled, so the view never draws a
        // recycled bitmap.
        DisplayUtils.setBackgroundDrawable(imageView, null);
        if (old != null) {
            Bitmap bmp = old.getBitmap();
            if (bmp != null) {
                bmp.recycle();
            }
        }

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(newWidth,
                newHeight, Gravity.TOP | Gravity.START);

        lp.leftMargin = x;
        lp.topMargin = y;

        // A new scaled bitmap is loaded for each placement and recycled on the next round or in
        // onDestroy.
        DisplayUtils.setBackgroundDrawable(imageView, DisplayUtils.loadScaledBitmap(getResources(), item.getImageRes()));
        imageView.setLayoutParams(lp);
    }


}
