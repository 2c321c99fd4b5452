/*
 * Builds the animated, sound-playing picture views of a tap game and sets each one up for its own
 * scene. createAnimal picks one scene's create method from a numeric type. That method fills one
 * or two AnimationModel objects with drawables, a frame order and timing, places the GameImageView
 * with top-left FrameLayout margins, and attaches one ImageEventListener. Each listener owns a
 * SoundPool that it loads in its constructor, watches the current frame for changes in onTick or
 * onDrawn, plays voices from onEnded, and releases the pool and drops the view in onLoopEnded.
 * Moving scenes also steer their model and call onAnimationEnded once the scaled view crosses an
 * exit line.
 */
package com.calnedor.peekaboo;

import android.media.SoundPool;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import app.animation.GameCallbacks;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factory class for creating GameImageView instances for various animal scenes.
 * <p>
 * This factory sets up the animation models, layout parameters, and event listeners
 * needed to animate individual game images (such as animals, musical instruments, or vehicles).
 * It also contains nested classes to handle delayed sounds and frame based sound playback.
 */
public abstract class GameImageFactory {
    /**
     * Each onTick call in DelayedSound counts as one frame of this many milliseconds when it
     * measures its delay.
     */
    private static final int FRAME_DURATION_MS = 33; // Milliseconds counted per frame update

    /**
     * Factory method that routes to a specific scene creation based on type.
     * <p>
     * Animals, instruments, and vehicles each have subcategories.
     * This method dispatches to their respective scene creators.
     *
     * @param type the animal/object type ID
     * @param view the GameImageView instance
     * @param scale the view's scale factor
     * @return a configured GameImageView
     */
    public static GameImageView createAnimal(int type, GameImageView view, float scale) {

        // Ids are grouped in blocks with gaps between them: 9 to 19, 38, 39 and 49 have no case.
        // The scale argument is passed on unchanged. Only the bee, hedgehog, ladybug, tractor,
        // train, truck, car and bus scenes hand it to their behaviors, as a speed and edge factor.
        // The other scenes ignore it.
        switch(type) {
            // Barn Animals
            case 0: return CatScene.create(view, scale);
            case 1: return ChickenScene.create(view, scale);
            case 2: return CowScene.create(view, scale);
            case 3: return DogScene.create(view, scale);
            case 4: return PigScene.create(view, scale);
            case 5: return RabbitScene.create(view, scale);
            case 6: return RoosterScene.create(view, scale);
            case 7: return SheepScene.create(view, scale);
            case 8: return HorseScene.create(view, scale);

            // Musical Instruments
            case 20: return ViolinScene.create(view, scale);
            case 21: return AccordionScene.create(view, scale);
            case 22: return DrumsScene.create(view, scale);
            case 23: return SaxophoneScene.create(view, scale);
            case 24: return TrumpetScene.create(view, scale);
            case 25: return GuitarScene.create(view, scale);
            case 26: return HarmonicaScene.create(view, scale);
            case 27: return FluteScene.create(view, scale);
            case 28: return ClarinetScene.create(view, scale);
            case 29: return PianoScene.create(view, scale);

            // Savannah Animals
            case 30: return HippoScene.create(view, scale);
            case 31: return ElephantScene.create(view, scale);
            case 32: return ZebraScene.create(view, scale);
            case 33: return CrocodileScene.create(view, scale);
            case 34: return RhinoScene.create(view, scale);
            case 35: return GiraffeScene.create(view, scale);
            case 36: return LionScene.create(view, scale);
            case 37: return MonkeyScene.create(view, scale);

            // Forest Animals
            case 40: return BearScene.create(view, scale);
            case 41: return BeeScene.create(view, scale);
            case 42: return BirdScene.create(view, scale);
            case 43: return ElkScene.create(view, scale);
            case 44: return FoxScene.create(view, scale);
            case 45: return HedgehogScene.create(view, scale);
            case 46: return LadybugScene.create(view, scale);
            case 47: return OwlScene.create(view, scale);
            case 48: return SnailScene.create(view, scale);

            // Transport
            case 50: return TractorScene.create(view, scale);
            case 51: return AirplaneScene.create(view, scale);
            case 52: return AmbulanceScene.create(view, scale);
            case 53: return BikeScene.create(view, scale);
            case 54: return BoatScene.create(view, scale);
            case 55: return BusScene.create(view, scale);
            case 56: return CarScene.create(view, scale);
            case 57: return DiggerScene.create(view, scale);
            case 58: return FireTruckScene.create(view, scale);
            case 59: return HelicopterScene.create(view, scale);
            case 60: return MotorbikeScene.create(view, scale);
            case 61: return PoliceCarScene.create(view, scale);
            case 62: return RacingCarScene.create(view, scale);
            case 63: return SpaceshipScene.create(view, scale);
            case 64: return TrainScene.create(view, scale);
            case 65: return TruckScene.create(view, scale);
        }
        // Any id without a case, such as 9, 38, 49 or a negative value, falls through the switch
        // to the cat scene. A caller therefore always gets a configured view back, never null,
        // even for an unknown type.
        return CatScene.create(view, scale);
    }

    // Utility for adjusting scale offset in translation
    public static float computeScaleOffset(View view, float scale) {
        // Returns the left edge of the view after scaling by scale around its pivot. Scaling
        // widens the view by scale*width - width, and the fraction pivotX/width of that growth
        // lies left of the pivot, so it is subtracted from getX().
        int width = view.getWidth();
        float pivotX = view.getPivotX();
        // Example: x 50, width 200, pivotX 100 and scale 1.5 give growth 100 and share 0.5, so the
        // result is 50 - 50 = 0. With width 0, as before layout, pivotX/width is not finite and
        // the product is NaN, so every <= or >= exit test on the result is false.
        return view.getX() - (((scale * width) - width) * (pivotX / width));
    }

    // ======= Inner class for delayed scene sounds ==========
    /**
     * Plays a single sound once the current model has been animating for a given time.
     */
    public static class DelayedSound implements ImageEventListener {
        /**
         * Plays one sound once the current model has been animating for delayMs milliseconds,
         * counted in 33 ms steps. The pool and view are owned here until onLoopEnded releases them.
         */
        private SoundPool player;
        /**
         * Cleared to null by onLoopEnded. onTick reads it on every call, so no ticks are expected
         * once the loop has ended.
         */
        private GameImageView view;
        /**
         * Raw resource id, kept so that loadSound can load the same sound again into a fresh pool
         * after onStopped.
         */
        private int soundRes;
        /**
         * -1 means no sample is loaded, and playSound then skips playing. loadSound overwrites it
         * with the id that SoundPool.load returns.
         */
        private int sampleId;
        /**
         * Becomes true once the delay has passed, so the sound plays a single time per run.
         * loadSound sets it back to false.
         */
        private AtomicBoolean started;
        /**
         * Compared with frames times FRAME_DURATION_MS, so the real wait depends on how often
         * onTick is called while the model runs.
         */
        private int delayMs;
        /**
         * Counts onTick calls made while the model was animating and the sound had not yet
         * started.
         */
        AtomicInteger frameCount;

        /**
         * @param view the animated image view
         * @param resId the sound resource to play
         * @param delayMs delay in milliseconds before the sound is played
         */
        public DelayedSound(GameImageView view, int resId, int delayMs) {
            // delayMs is compared with elapsed milliseconds, not with a frame count.
            this.view = view;
            this.soundRes = resId;
            this.sampleId = -1;
            this.delayMs = delayMs;
            // Both atomics are created before loadSound is called, because loadSound calls set on
            // them and would otherwise find null.
            started = new AtomicBoolean(false);
            frameCount = new AtomicInteger(0);
            // The pool is built here, so every callback below can use it until onLoopEnded runs.
            loadSound();
        }


        // === Utility ===

        /** Plays the loaded sound if available. */
        private void playSound() {
            // Plays at full volume on both channels, with priority 1, loop count 0 (one play, no
            // repeat) and rate 1.0.
            if(sampleId != -1) {
                player.play(sampleId, 1.0f, 1.0f, 1, 0, 1.0f);
            }
        }

        /** Loads or reloads the sound from resources into a SoundPool. */
        private void loadSound() {
            // The old pool is released before a new one replaces it, so a reload does not keep two
            // pools alive. On the first call, from the constructor, player is still null and
            // nothing is released.
            if(player != null) {
                player.release();
            }

            // A pool is requested with the argument 1, matching the single sound that this
            // listener plays.
            player = DisplayUtils.createSoundPool(1);
            sampleId = player.load(view.getContext(), soundRes, 1);
            // Clearing the flag and the counter here is what allows the sound to play again after
            // onStopped has reloaded it.
            started.set(false);
            frameCount.set(0);
        }

        @Override
        public void onLoopEnded(GameCallbacks callbacks) {
            // The null check makes a second onLoopEnded call harmless, since the pool is released
            // only once and then set to null.
            if(player != null) {
                player.release();
                player = null;
            }
            // Dropping the view ends this listener's reference to it. Callbacks that use view or
            // player are not expected after this.
            view = null;
        }

        @Override
        public void onTick(GameCallbacks callbacks) {
            // Frames are counted only while the current model reports isRunning, so idle or paused
            // time does not count toward the delay. Once started is true, no more frames are
            // counted.
            if(!started.get() && view.getCurrentModelInUse().isRunning()) {
                int frames = frameCount.incrementAndGet();
                // Example: delayMs 100 plays on the fourth counted tick, because 3*33 is 99, which
                // is below 100, and 4*33 is 132. A delayMs of 0 or less plays on the first counted
                // tick.
                int elapsedMs = frames * FRAME_DURATION_MS;
                if(elapsedMs >= delayMs) {
                    // started is set before playing, so later ticks skip the whole block even if
                    // playSound returns without playing.
                    started.set(true);
                    playSound();
                }
            }
        }

        @Override
        public void onPaused(GameCallbacks callbacks) {
            // autoPause pauses every active stream in this pool. onResumed resumes them.
            player.autoPause();
        }

        @Override
        public void onDrawn(GameCallbacks callbacks) {
        }

        /**
         * Resumes only the streams that autoPause paused in onPaused. Streams that were never
         * paused are left as they are.
         */
        @Override
        public void onResumed(GameCallbacks callbacks) {
            player.autoResume();
        }

        @Override
        public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
        }

        /**
         * Stopping is treated as a full reset: a new pool, a fresh sample id and a cleared delay,
         * so the next run waits the full delay again.
         */
        @Override
        public void onStopped(GameCallbacks callbacks) {
            loadSound(); // Reload the sound and reset state
        }
    }

    // ======== Inner class for frame based sound playback ==========
    /**
     * Plays sounds on given frames of the current model and, with a FrameMap,
     * switches the model in use after a tap.
     */
    public static class AnimalSoundPlayer implements ImageEventListener {

        // ===== Attributes ======

        private SoundPool player;
        /**
         * The view, and then frameMap, must be set before the behavior is used: loadSounds reads
         * the view's context, and onEnded switches models through the frame map.
         */
        private GameImageView view;
        /**
         * cueIndex chooses which SoundCue in cues is live. After a tap it also equals the model
         * index passed to setCurrentModelInUse.
         */
        private int cueIndex;
        /**
         * The frame seen by the previous update. It is -1 after resetState, so the first update
         * always counts as a change, even at frame 0.
         */
        private int lastFrame;
        /**
         * One SoundCue per model index. The array is kept exactly as the constructor received it,
         * so cueIndex selects from it directly.
         */
        private SoundCue[] cues;
        /**
         * Maps each raw resource id to the sample id that player.load returned. loadSounds fills
         * it once, and playCue reads it on every cue.
         */
        private SparseIntArray soundIds;
        /**
         * May be null. In that case onEnded never switches the model or the cue set.
         */
        private FrameMap frameMap;

        /**
         * Constructor with an optional frame map used to switch models on tap.
         */
        public AnimalSoundPlayer(GameImageView view, FrameMap frameMap, SoundCue... cues) {
            this.view = view;
            this.cues = cues;
            soundIds = new SparseIntArray();
            // Every distinct sound is loaded before any tick can ask for one. soundIds is created
            // on the line before because loadSounds puts into it.
            loadSounds(cues);
            this.frameMap = frameMap;
            // Leaves cueIndex at 0 and lastFrame at -1, the same state that onStopped restores
            // later.
            resetState();
        }

        /**
         * Constructor without frame map.
         */
        public AnimalSoundPlayer(GameImageView view, SoundCue cue) {
            // This calls the varargs constructor with no frame map, so taps never switch
            // models or cue sets.
            this(view, null, cue);
        }

        /**
         * Collects the resource ids of all cue sets in a set, so an id listed several times loads
         * only once. Example: the chicken cue lists six sounds but only four distinct ids, so four
         * samples are loaded.
         */
        private void loadSounds(SoundCue[] cues) {
            // Load all the sounds into memory
            Set<Integer> allSounds = new HashSet<>();
            for(SoundCue trigger: cues) {
                // A cue with null sounds adds nothing to the set. Cues with sounds add every
                // entry, whichever frame it belongs to.
                if(trigger.getSounds() != null) {
                    for(int soundId: trigger.getSounds()) {
                        allSounds.add(soundId);
                    }
                }
            }
            // The pool is requested with the number of distinct sounds, which is 4 for the chicken
            // and 6 for the pig.
            player = DisplayUtils.createSoundPool(allSounds.size());

            for(int resourceId: allSounds) {
                // Loaded with priority 1. The returned sample id, not the resource id, is what
                // player.play needs later.
                int sampleId = player.load(view.getContext(), resourceId, 1);
                soundIds.put(resourceId, sampleId);
            }
        }

        /**
         * Plays any sound triggered by the view's current frame.
         */
        private void updateFrame( ) {
            // Reads the model in use now, so after a tap has switched models the frame comes from
            // the new model.
            int currentFrame = view.getCurrentModelInUse().getCurrentFrame();
            // Once cueIndex reaches cues.length, no cue plays. With a single SoundCue, a tap
            // that switches to model 1 silences cues until onStopped sets cueIndex back to 0.
            if(cues.length > cueIndex) {
                int[] frames = cues[cueIndex].getFrames();
                // Sounds fire only when the frame differs from the one seen at the previous
                // update, so a frame held across many ticks plays its sounds once. A null frames
                // array means this cue set has no triggers.
                if ((lastFrame != currentFrame) && (frames != null)) {
                    int seqlen = frames.length;
                    // Every index whose frame equals the current frame plays, so one frame can
                    // start several sounds. Example: pig frames {0,0,1,1,4,6,8} start pig_sound
                    // and pig_bounce_1 together on frame 0.
                    for(int i = 0; i < seqlen; ++i) {
                        if(currentFrame == frames[i]) {
                            // The last entry in the list plays at DisplayUtils.voiceVolume and
                            // every other entry at 1.0. Example: cat frames {0,6,2,3,9,13} has six
                            // entries, so only cat_voice, paired with frame 13, uses voiceVolume.
                            playCue(i, i == (seqlen - 1) ? DisplayUtils.voiceVolume : 1.0f);
                        }
                    }
                }
            }
            // Stored on every call, including when cueIndex points past the last cue set. A later
            // return to cue set 0 therefore does not replay a frame that was already seen.
            lastFrame = currentFrame;
        }

        /**
         * Play the sound associated with the given active sequence index.
         *
         * @param idx index to play.
         * @param volume volume for both channels.
         */
        private void playCue(int idx, float volume) {
            // updateFrame passes only loop indices from 0 upward, so -1 never arrives from there.
            // The check covers any other caller.
            if(idx != -1) {
                // The same index is used in sounds as in frames, so sounds must be at least as
                // long as frames. SparseIntArray.get returns 0 for a resource id that was never
                // loaded, and that 0 would be passed to play.
                int resourceId = cues[cueIndex].getSounds()[idx];
                int sampleId = soundIds.get(resourceId);
                player.play(sampleId, volume, volume, 1, 0, 1.0f);
            }
        }

        /**
         * Returns to the first cue set and forgets the last frame. The next update then treats the
         * current frame as new, so its sounds play again.
         */
        private void resetState() {
            cueIndex = 0;
            lastFrame = -1;
        }

        @Override
        public void onLoopEnded(GameCallbacks callbacks) {
            // The null check means a repeated onLoopEnded call releases the pool only once.
            if(player != null) {
                player.release();
                player = null;
            }
            // Clearing view and frameMap ends this listener's links to the scene. No further
            // callbacks are expected after this.
            view = null;
            frameMap = null;
        }

        @Override
        public void onTick(GameCallbacks callbacks) {
            // Sound cues are checked on each onTick call.
            updateFrame();
        }

        @Override
        public void onPaused(GameCallbacks callbacks) {
            // Pauses all of this pool's streams. onDrawn resumes them.
            player.autoPause();
        }

        @Override
        public void onDrawn(GameCallbacks callbacks) {
            // Called on every draw, so streams paused by onPaused resume at the next draw.
            // onResumed is left empty in this class.
            player.autoResume();
        }

        @Override
        public void onResumed(GameCallbacks callbacks) {
        }

        @Override
        public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
            // Only ANIMATION changes switch models. Any other ChangeKind, or a missing map, leaves
            // cueIndex and the model as they are.
            if((frameMap != null) && (kind == GameImageView.ChangeKind.ANIMATION)) {
                // Example: the barn scenes map model 0 to model 1, so a tap on model 0 switches to
                // the looping second model.
                int nextModel = frameMap.lookup(modelIndex);
                // lookup returns -1 when the model that ended has no entry. With the map {0} to
                // {1}, an end on model 1 finds nothing, so the view stays in its loop.
                if(nextModel != -1) {
                    cueIndex = nextModel; // Map to new cue set
                    // cueIndex is updated before the switch, so by the time the new model is in
                    // use the cue index already matches it.
                    view.setCurrentModelInUse(nextModel); // Switch to new Model
                }
            }
        }

        @Override
        public void onStopped(GameCallbacks callbacks) {
            // Reset frame tracking
            resetState();
        }
    }

    /**
     * Maps the index of the model in use at a tap to the model index to switch to.
     */
    public static class FrameMap {
        /**
         * keys and values are parallel arrays, with keys[i] mapping to values[i]. values must be
         * at least as long as keys, or lookup would index past its end.
         */
        private final int[] keys;
        private final int[] values;

        public FrameMap(int[] keys, int[] values) {
            this.keys = keys;
            this.values = values;
        }

        /**
         * A linear scan. The first matching key wins if a key is repeated, and -1 means there is
         * no mapping. Example: keys {0} and values {1} give lookup(0) = 1 and lookup(1) = -1.
         */
        public int lookup(int modelIndex) {
            for(int i = 0; i < keys.length; ++i) {
                if(keys[i] == modelIndex) {
                    return values[i];
                }
            }
            // -1 is the no-switch marker that both AnimalSoundPlayer and CowBehavior test for.
            return -1;
        }
    }

    /**
     * Defines sounds tied to frame indices.
     */
    public static class SoundCue {
        /**
         * frames[i] is the frame that starts sounds[i]. The two arrays are parallel and are kept
         * as the caller passed them, so later changes to them show through.
         */
        private int[] frames;
        private int[] sounds;

        public SoundCue(int[] frames, int[] sounds) {
            this.frames = frames;
            this.sounds = sounds;
        }

        public int[] getFrames() {
            return frames;
        }

        public int[] getSounds() {
            return sounds;
        }
    }

    // ======== Specific animal/music/vehicle scenes follow ==========
    // Each of the following static classes handles one specific animal, musical instrument,
    // or vehicle. They follow the same pattern:
    // 1. Set model frames and order for animation
    // 2. Position and size the GameImageView
    // 3. Attach sound behavior listeners (AnimalSoundPlayer or a custom behavior)
    // 4. Return the fully configured GameImageView

    // === Barn Scenes ===
    private static class CatScene {
        /**
         * Barn cat: a 14-step tap sequence as model 0 and an idle blink loop as model 1. A
         * finished ANIMATION change on model 0 moves the view into the loop.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(364);
            float y = DisplayUtils.scaleHeight(326);
            int width = DisplayUtils.toScaledWidth(309);
            int height = DisplayUtils.toScaledHeight(272);

            // Model Init
            AnimationModel model = new AnimationModel();
            // Fourteen drawables. The order below visits indices 1 through 13 and ends on index 0.
            model.setFrameIds(new int[]{R.drawable.barn_cat0_hi, R.drawable.barn_cat1_hi, R.drawable.barn_cat2_hi,
                    R.drawable.barn_cat3_hi, R.drawable.barn_cat4_hi, R.drawable.barn_cat5_hi, R.drawable.barn_cat6_hi,
                    R.drawable.barn_cat7_hi, R.drawable.barn_cat8_hi, R.drawable.barn_cat9_hi, R.drawable.barn_cat10_hi,
                    R.drawable.barn_cat11_hi, R.drawable.barn_cat12_hi, R.drawable.barn_cat13_hi});
            model.setFrameOrder(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 0});
            model.setLooping(false);
            // This is only the starting duration. The anonymous listener below changes it to 433
            // once frame 9 is reached.
            model.setDuration(533);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.barn_cat1_hi, R.drawable.barn_cat3_hi});
            // A 25-step idle order made mostly of index 0, with index 1 at steps 5, 12 and 20.
            model2.setFrameOrder(new int[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0});
            model2.setLooping(true);
            model2.setDuration(433);
            model2.setPauseDuration(1000);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);

            // The casts keep only the integer part of the scaled coordinates, so the fractional
            // part is dropped and the view is placed on whole pixels.
            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            // The argument order fixes the model indices: the tap sequence is model 0 and the loop
            // is model 1, which is the index the frame map targets.
            view.setModels(model, model2);

            // Behavior
            FrameMap frameMap = new FrameMap(new int[]{0}, new int[]{1});
            // A single cue set. cat1_sound starts on frame 0, and cat_voice, the last of six
            // entries, plays at voiceVolume on frame 13.
            SoundCue[] sequence = new SoundCue[]{new SoundCue(new int[]{0, 6, 2, 3, 9, 13},
                    new int[]{R.raw.cat1_sound, R.raw.cat_eat, R.raw.cat_blink,
                    R.raw.fallingbird1, R.raw.cat_spit, R.raw.cat_voice})};
            view.addListener(new AnimalSoundPlayer(view, frameMap, sequence) {
                // This field belongs to the anonymous subclass. The superclass lastFrame is
                // private, so the two are separate and do not interfere.
                int lastFrame = -1;
                @Override
                public void onTick(GameCallbacks callbacks) {
                    // The superclass update runs first, so the cue sounds for this frame are
                    // played before the duration change below.
                    super.onTick(callbacks);
                    // Reads model, the tap sequence, directly rather than the model in use, so
                    // after the switch to the loop it still reports model 0's frame.
                    int currentFrame = model.getCurrentFrame();
                    if((lastFrame != currentFrame)) {
                        switch(currentFrame) {
                            case 9:
                                // lastFrame changes only in this case, so after frame 9 is first
                                // seen it stays 9 and setDuration(433) is not called again.
                                // Nothing here sets the duration back to 533.
                                lastFrame = currentFrame;
                                model.setDuration(433); break;// Prepare the spit
                            default: break;
                        }
                    }
                }
            });

            return view;
        }
    }

    /**
     * The tap order {1,2,1,2,1,2,0} has seven entries, and the cue set keys its sounds to frames
     * 0, 1, 3, 5 and 6.
     */
    private static class ChickenScene {
        /**
         * Barn chicken: a 7-step tap sequence, an idle blink loop as model 1, and a tap on model 0
         * switches to that loop.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(508);
            float y = DisplayUtils.scaleHeight(368);
            int width = DisplayUtils.toScaledWidth(119);
            int height = DisplayUtils.toScaledHeight(178);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.barn_chicken0_hi, R.drawable.barn_chicken1_hi,
                    R.drawable.barn_chicken2_hi, R.drawable.barn_chicken0_blink_hi});
            // Seven steps that alternate indices 1 and 2 three times and then settle on index 0.
            model.setFrameOrder(new int[]{1, 2, 1, 2, 1, 2, 0});
            model.setLooping(false);
            model.setDuration(400);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.barn_chicken0_hi, R.drawable.barn_chicken0_blink_hi});
            // The same 25-step idle pattern as the cat, with the blink drawable at steps 5, 12 and
            // 20.
            model2.setFrameOrder(new int[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0});
            model2.setLooping(true);
            model2.setDuration(433);
            model2.setPauseDuration(1000);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            // Maps a tap on model 0 to model index 1 (model2).
            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            // The argument order fixes the indices that the map refers to: model is 0 and model2
            // is 1.
            view.setModels(model, model2);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 1, 3, 5, 6, 6},
                            new int[]{R.raw.chicken_sound, R.raw.chicken_handsflap, R.raw.chicken_handsflap, R.raw.chicken_handsflap, R.raw.chicken_landing, R.raw.chicken_voice})};
            // Frame 6 is listed twice, so on that update chicken_landing plays at 1.0 and
            // chicken_voice, the last entry, plays at voiceVolume. chicken_handsflap is listed
            // three times but loaded once.
            view.addListener(new AnimalSoundPlayer(view, map, sounds));

            return view;
        }
    }

    private static class CowScene {
        /**
         * Barn cow: an 11-step tap order ending on drawable 3, a blink loop as model 1, and
         * CowBehavior in place of a cue player.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(429.02655f );
            // The design coordinates carry fractions. They are scaled as floats, and the margins
            // below keep only the integer part.
            float y = DisplayUtils.scaleHeight(354.81592f );
            int width = DisplayUtils.toScaledWidth(222);
            int height = DisplayUtils.toScaledHeight(197);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.barn_cow0,
                    R.drawable.barn_cow1, R.drawable.barn_cow2, R.drawable.barn_cow3});
            // Index 1 is held for two steps and index 2 for eight, then the order ends on index 3.
            model.setFrameOrder(new int[]{1,1,2,2,2,2,2,2,2,2,3});
            model.setLooping(false);
            model.setDuration(267);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.barn_cow0_blink1,
                    R.drawable.barn_cow0_blink});
            // A 22-step idle order with index 1, the blink, at steps 1, 7, 14 and 19.
            model2.setFrameOrder(new int[]{0,1,0,0,0,0,0,1,0,0,0,0,0,0,1,0,0,0,0,1,0,0});
            model2.setLooping(true);
            model2.setDuration(433);
            model2.setPauseDuration(1200);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            // Maps model 0 to model 1. CowBehavior, not AnimalSoundPlayer, reads this map in its
            // onEnded.
            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            // Model 0 is the tap order and model 1 the blink loop. CowBehavior, attached below,
            // handles both the moo and the switch, so no AnimalSoundPlayer is used.
            view.setModels(model, model2);

            // Behavior
            view.addListener(new CowBehavior(view, map));
            return view;
        }

        /**
         * Plays cow_sound once on frame 0 and, after a tap, cow_voice 500 ms later. It owns its
         * pool until onLoopEnded.
         */
        private static class CowBehavior implements ImageEventListener {
            /**
             * Owned by this behavior from loadSounds until onLoopEnded releases it.
             */
            private SoundPool player;
            private GameImageView view;
            /**
             * Maps resource ids to sample ids. Both the tick and the delayed voice read it.
             */
            private SparseIntArray soundIds;
            private FrameMap frameMap;
            /**
             * -1 at the start, so the first tick always counts as a change.
             */
            private int lastFrame;
            /**
             * Set on the first frame-0 change and never cleared, not even by onStopped, which is
             * empty. cow_sound therefore plays once per behavior.
             */
            private boolean mooed;

            public CowBehavior(GameImageView view, FrameMap map) {
                lastFrame = -1;
                this.view = view;
                soundIds = new SparseIntArray();
                frameMap = map;
                // Both samples are loaded now, so the tick and the delayed voice can look them up
                // later.
                loadSounds(R.raw.cow_sound, R.raw.cow_voice);
                mooed = false;
            }

            /**
             * The varargs parameter shadows the soundIds field, so the field is reached through
             * this. A HashSet drops repeated ids before the pool is sized.
             */
            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                // The pool argument is the distinct count, which is 2 here.
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    // Stores the resource id to sample id pair that soundIds.get uses later.
                    this.soundIds.put(soundId, sampleId);
                }
            }

            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                // Reads whichever model is in use. After the switch, the blink loop's frames are
                // watched, but since mooed is set, they make no sound.
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // mooed is tested first, so once the moo has played neither the frame nor
                // lastFrame is updated again.
                if(!mooed && (lastFrame != currentFrame)) {
                    lastFrame = currentFrame;
                    switch(currentFrame) {
                        case 0:
                            mooed = true;
                            // SparseIntArray.get returns 0 for a missing key, and that 0 would be
                            // passed on to playSound.
                            int soundId = soundIds.get(R.raw.cow_sound);
                            DisplayUtils.playSound(player, soundId);
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                // Pauses this pool's streams. onResumed resumes them.
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Both the model switch and the delayed voice require an ANIMATION change and a
                // frame map.
                if(kind == GameImageView.ChangeKind.ANIMATION) {
                    if(frameMap != null) {
                        int modelId = frameMap.lookup(modelIndex);
                        // An end on model 1 finds no entry, so the view keeps its current loop.
                        if(modelId != -1) {
                            view.setCurrentModelInUse(modelId); // Switch to new model
                        }
                        // Posted outside the modelId check, so the voice follows every ANIMATION
                        // end while a map is set, even when no switch happens. It plays 500 after
                        // posting.
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int soundId = soundIds.get(R.raw.cow_voice);
                                // The runnable reads player and soundIds when it runs, not when it
                                // is posted.
                                DisplayUtils.playVoice(player, soundId);
                            }
                        }, 500);
                    }
                }
            }

            /**
             * Empty: mooed and lastFrame carry over into the next run unchanged.
             */
            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class DogScene {
        /**
         * Barn dog: a single 4-step model with no second model and no frame map, so a tap never
         * switches models.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(459.7345f);
            float y = DisplayUtils.scaleHeight(386.4853f);
            int width = DisplayUtils.toScaledWidth(205);
            int height = DisplayUtils.toScaledHeight(164);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.barn_dog0,
                    R.drawable.barn_dog1, R.drawable.barn_dog2});
            // Three drawables. The order goes 1, 2, 1 and ends on 0.
            model.setFrameOrder(new int[]{1, 2, 1, 0});
            model.setLooping(false);
            model.setDuration(667);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            // Only one model is set, so getCurrentModelInUse in DogBehavior always returns it.
            view.setModels(model);

            // Behavior
            view.addListener(new DogBehavior(view));

            return view;
        }

        /**
         * Plays dog_sound on every change to frame 0, and dog_voice 300 after an ANIMATION end.
         */
        private static class DogBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int lastFrame;

            public DogBehavior(GameImageView view) {
                lastFrame = -1;
                this.view = view;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.dog_sound, R.raw.dog_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // There is no once-only flag. Every change into frame 0 plays dog_sound again,
                // including the very first tick if it starts at 0, since lastFrame starts at -1.
                if(lastFrame != currentFrame) {
                    lastFrame = currentFrame;
                    switch(currentFrame) {
                        case 0:
                            int soundId = soundIds.get(R.raw.dog_sound);
                            DisplayUtils.playSound(player, soundId);
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Other ChangeKind values play nothing here.
                if(kind == GameImageView.ChangeKind.ANIMATION) {
                    // The voice is posted with a delay of 300, shorter than the 500 that the cow
                    // and drums use.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int soundId = soundIds.get(R.raw.dog_voice);
                            DisplayUtils.playVoice(player, soundId);
                        }
                    }, 300);
                }
            }

            /**
             * Empty: lastFrame is not reset, so a run that starts on the frame last seen plays no
             * bark until the frame changes.
             */
            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class PigScene {
        /**
         * Barn pig: a 9-step tap order, a blink loop as model 1, a map from 0 to 1, and a
         * seven-entry cue set.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(360.71964f);
            float y = DisplayUtils.scaleHeight(302.26678f);
            int width = DisplayUtils.toScaledWidth(415);
            int height = DisplayUtils.toScaledHeight(280);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.barn_pig0, R.drawable.barn_pig1,
                    R.drawable.barn_pig2, R.drawable.barn_pig3, R.drawable.barn_pig4,
                    R.drawable.barn_pig5, R.drawable.barn_pig6});
            // Nine steps that bounce between indices 4 and 5 and end on index 6.
            model.setFrameOrder(new int[]{1,2,3,4,5,4,5,4,6});
            model.setLooping(false);
            model.setDuration(633);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.barn_pig6, R.drawable.barn_pig6_blink});
            // A 20-step idle order with the blink at steps 1, 7, 11 and 17. Its drawables are pig6
            // and its blink, the same image the tap order ends on.
            model2.setFrameOrder(new int[]{0,1,0,0,0,0,0,1,0,0,0,1,0,0,0,0,0,1,0,0});
            model2.setLooping(true);
            model2.setDuration(433);
            model2.setPauseDuration(1200);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            // Model 0 is the tap order and model 1 the loop, matching the map built below.
            view.setModels(model, model2);

            // Behavior
            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 0, 1, 1, 4, 6, 8},
                            new int[]{R.raw.pig_sound, R.raw.pig_bounce_1, R.raw.snow_bighit_hit,
                                    R.raw.pig_splash, R.raw.pig_blink, R.raw.pig_blink, R.raw.pig_voice})};
            // Frames 0 and 1 each start two sounds, and frame 8, the last cue entry, plays
            // pig_voice at voiceVolume. pig_blink appears twice but loads once, so six samples are
            // loaded.
            view.addListener(new AnimalSoundPlayer(view, map, sounds));

            return view;
        }
    }

    private static class RabbitScene {
        /**
         * Barn rabbit: one 11-step model with RabbitBehavior, which also hides the view at the end
         * of the order.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(523.0272f);
            float y = DisplayUtils.scaleHeight(329.7085f);
            int width = DisplayUtils.toScaledWidth(82);
            int height = DisplayUtils.toScaledHeight(214);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.barn_rabbit0, R.drawable.barn_rabbit1,
                    R.drawable.barn_rabbit2, R.drawable.barn_rabbit3, R.drawable.barn_rabbit4,
                    R.drawable.barn_rabbit5, R.drawable.barn_rabbit6, R.drawable.barn_rabbit7});
            // Eleven steps that alternate indices 0 and 6, then jump through 7 and 1 to 5.
            model.setFrameOrder(new int[]{0,6,0,6,0,7,1,2,3,4,5});
            model.setLooping(false);
            model.setDuration(433);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            // A single model and no map, so the rabbit never switches models.
            view.setModels(model);

            // Behavior
            view.addListener(new RabbitBehavior(view));

            return view;
        }

        /**
         * Sounds follow frame changes in onTick. Hiding follows frame changes in onDrawn. Each
         * uses its own tracker.
         */
        private static class RabbitBehavior implements ImageEventListener {
            /**
             * Owned from loadSounds until onLoopEnded releases it.
             */
            private SoundPool player;
            /**
             * lastFrame is used only by onDrawn and prevFrame only by onTick, so the two
             * callbacks detect the same change independently.
             */
            private int lastFrame = -1;
            private int prevFrame = -1;
            private GameImageView view;
            private SparseIntArray soundIds;

            public RabbitBehavior(GameImageView view) {
                this.view = view;
                soundIds = new SparseIntArray();
                // Four distinct samples, so the pool is requested with 4. chicken_handsflap is
                // reused from the chicken scene.
                loadSounds(R.raw.rabbit_sound, R.raw.chicken_handsflap, R.raw.rabbit_bounce_6, R.raw.rabbit_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }

            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // Sounds fire only when the frame has changed since the previous tick.
                if(prevFrame != currentFrame) {
                    if(currentFrame == 0) {
                        int soundId = soundIds.get(R.raw.rabbit_sound);
                        DisplayUtils.playSound(player, soundId);
                    } else if(currentFrame == 2 || currentFrame == 4 || currentFrame == 6) {
                        // Frames 2, 4 and 6 each play the flap. On frame 6 the bounce below also
                        // plays, because it is a separate if.
                        int soundId = soundIds.get(R.raw.chicken_handsflap);
                        DisplayUtils.playSound(player, soundId);
                    }
                    // Example: a change to frame 6 starts both chicken_handsflap and
                    // rabbit_bounce_6 on the same tick.
                    if(currentFrame == 6) {
                        int soundId = soundIds.get(R.raw.rabbit_bounce_6);
                        DisplayUtils.playSound(player, soundId);
                    }
                }
                // prevFrame is stored on every tick, not only on changes.
                prevFrame = currentFrame;
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int frame = model.getCurrentFrame();

                // Frame changes are tracked here apart from onTick, so hiding does not depend on
                // which callback runs first.
                if(lastFrame != frame) {
                    // Hide the rabbit on the last frame
                    if(frame == (model.getFrameOrder().length - 1)) {
                        // With the 11-entry order the test fires at frame 10. Alpha 0 hides the
                        // view but leaves it in the layout, and nothing here sets alpha back.
                        view.setAlpha(0.0f);
                    }
                    lastFrame = frame;
                }
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Plays the voice on every onEnded, whatever the ChangeKind, with no delay.
                int soundId = soundIds.get(R.raw.rabbit_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            /**
             * Empty: lastFrame and prevFrame keep their values across a stop.
             */
            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    /**
     * The rooster uses only AnimalSoundPlayer, so its model switch and all its cue sounds come
     * from that class.
     */
    private static class RoosterScene {
        /**
         * Barn rooster: a 4-step tap sequence, an idle blink loop as model 1, and a tap on model 0
         * switches to it.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(464.81415f);
            float y = DisplayUtils.scaleHeight(328.79645f );
            int width = DisplayUtils.toScaledWidth(206);
            int height = DisplayUtils.toScaledHeight(218);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.barn_rooster0,
                    R.drawable.barn_rooster1, R.drawable.barn_rooster2});
            // Three drawables: the order goes 1, 2, 1 and ends on 0.
            model.setFrameOrder(new int[]{1,2,1,0});
            model.setLooping(false);
            model.setDuration(667);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.barn_rooster0, R.drawable.barn_rooster0_blink});
            // A 29-step idle order with the blink at steps 1, 9, 16, 21 and 26.
            model2.setFrameOrder(new int[]{0,1,0,0,0,0,0,0,0,1,0,0,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1,0,0});
            model2.setLooping(true);
            model2.setDuration(333);
            // A pause of 1500, longer than the chicken's 1000 and the cow's 1200.
            model2.setPauseDuration(1500);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            // Maps a tap on model 0 to model index 1 (model2).
            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model, model2);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 3},
                            new int[]{R.raw.rooster_sound, R.raw.rooster_voice})};
            // The cue pairs frame 0 with rooster_sound, and frame 3, the last entry, with
            // rooster_voice at voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, map, sounds));
            return view;
        }
    }

    private static class SheepScene {
        /**
         * Barn sheep: a 7-step tap order and a blink loop, built from sheep2 and its blink, as
         * model 1.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(459.15045f );
            // The fractional design coordinates are scaled, and the margins below drop the
            // fraction.
            float y = DisplayUtils.scaleHeight(354.53983f );
            int width = DisplayUtils.toScaledWidth(218);
            int height = DisplayUtils.toScaledHeight(193);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.barn_sheep0,
                    R.drawable.barn_sheep1, R.drawable.barn_sheep2, R.drawable.barn_sheep3});
            // Index 1 for two steps, then 2, then 3 for three steps, ending on 0.
            model.setFrameOrder(new int[]{1, 1, 2, 3, 3, 3, 0});
            model.setLooping(false);
            model.setDuration(600);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.barn_sheep2, R.drawable.barn_sheep2_blink});
            // A 32-step idle order with the blink at steps 2, 9, 16, 22 and 29.
            model2.setFrameOrder(new int[]{0,0,1,0,0,0,0,0,0,
                    1,0,0,0,0,0,0,1,0,0,
                    0,0,0,1,0,0,0,0,0,
                    0,1,0,0});
            model2.setLooping(true);
            model2.setDuration(333);
            model2.setPauseDuration(1500);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height, Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model, model2);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 3, 6},
                            new int[]{R.raw.sheep_sound, R.raw.sheep_air1, R.raw.sheep_voice})};
            // sheep_sound plays on frame 0, sheep_air1 on frame 3, and sheep_voice, the last
            // entry, on frame 6 at voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, map, sounds));

            return view;
        }
    }

    private static class HorseScene {
        /**
         * Barn horse: a 13-step tap order over 11 drawables, a two-drawable idle loop, and a
         * six-entry cue set.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(481.07742f );
            float y = DisplayUtils.scaleHeight(347.6573f );
            int width = DisplayUtils.toScaledWidth(182);
            int height = DisplayUtils.toScaledHeight(207);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.barn_horse0,
                    R.drawable.barn_horse1, R.drawable.barn_horse2, R.drawable.barn_horse3,
                    R.drawable.barn_horse4, R.drawable.barn_horse5, R.drawable.barn_horse6,
                    R.drawable.barn_horse7, R.drawable.barn_horse8, R.drawable.barn_horse9,
                    R.drawable.barn_horse10});
            // The order revisits several indices and ends on index 5. horse5 is also the first
            // drawable of the idle loop below.
            model.setFrameOrder(new int[]{1,1,1,2,0,3,10,9,5,7,7,7,5});
            model.setLooping(false);
            model.setDuration(500);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.barn_horse5, R.drawable.barn_horse8});
            // A 28-step idle order that shows horse8 at steps 3, 9, 16, 22 and 27.
            model2.setFrameOrder(new int[]{0,0,0,1,0,0,0,0,0,
                    1,0,0,0,0,0,0,1,0,0,
                    0,0,0,1,0,0,0,0,
                    1});
            model2.setLooping(true);
            model2.setDuration(433);
            model2.setPauseDuration(1500);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model, model2);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 5, 6, 8, 9, 12},
                            new int[]{R.raw.horse_short_sound, R.raw.elk_fart, R.raw.fallingbird1,
                                    R.raw.snow_bighit_fall, R.raw.zebra_laughter1, R.raw.horse_voice})};
            // Frame 12, the last cue entry, plays horse_voice at voiceVolume, and the other five
            // play at 1.0. Several sounds are shared with other scenes, such as fallingbird1 and
            // zebra_laughter1.
            view.addListener(new AnimalSoundPlayer(view, map, sounds));

            return view;
        }
    }
    // === Savannah Scenes ===

    private static class HippoScene {
        /**
         * Savannah hippo: a 4-step tap order, a short blink loop as model 1, and a two-entry cue
         * set.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(400.25f);
            float y = DisplayUtils.scaleHeight(188.5f);
            int width = DisplayUtils.toScaledWidth(336);
            int height = DisplayUtils.toScaledHeight(275);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.savann_hippo0, R.drawable.savann_hippo1, R.drawable.savann_hippo0_blink});
            // Index 1 is held for three steps, and the order ends on index 0.
            model.setFrameOrder(new int[]{1,1,1,0});
            model.setLooping(false);
            model.setDuration(666);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            // A 14-step idle order with the blink at steps 4 and 12.
            model2.setFrameIds(new int[]{R.drawable.savann_hippo0, R.drawable.savann_hippo0_blink});
            model2.setFrameOrder(new int[]{0,0,0,0,1,0,0,0,0,
                    0,0,0,1,0});
            model2.setLooping(true);
            model2.setDuration(333);
            model2.setPauseDuration(300);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model, model2);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 3},
                            new int[]{R.raw.hippo_sound, R.raw.hippo_voice})};
            // frame 0 starts hippo_sound, and frame 3, the last entry, plays hippo_voice at
            // voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, map, sounds));

            return view;
        }
    }

    private static class ElephantScene {
        /**
         * Savannah elephant: a 10-step tap order over nine drawables and a 12-step blink loop.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(395f);
            float y = DisplayUtils.scaleHeight(171.5f);
            int width = DisplayUtils.toScaledWidth(346);
            int height = DisplayUtils.toScaledHeight(297);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.savann_elephant0, R.drawable.savann_elephant1,
                    R.drawable.savann_elephant2, R.drawable.savann_elephant3,
                    R.drawable.savann_elephant4, R.drawable.savann_elephant5,
                    R.drawable.savann_elephant6, R.drawable.savann_elephant7,
                    R.drawable.savann_elephant0_blink});
            // Ten steps ending on index 0. Indices 3 and 5 are each held for two steps.
            model.setFrameOrder(new int[]{1,2,3,3,4,5,5,6,7,0});
            model.setLooping(false);
            model.setDuration(366);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.savann_elephant0, R.drawable.savann_elephant0_blink});
            // A 12-step idle order with the blink at steps 3 and 10.
            model2.setFrameOrder(new int[]{0,0,0,1,0,0,0,0,0,
                    0,1,0});
            model2.setLooping(true);
            model2.setDuration(400);
            model2.setPauseDuration(300);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model, model2);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 1, 4, 9},
                            new int[]{R.raw.elephant_sound, R.raw.elephant_water2,
                                    R.raw.elephant_water_splash, R.raw.elephant_voice})};
            // Frame 9, the last entry, plays elephant_voice at voiceVolume. Frames 1 and 4 play
            // the two water sounds at 1.0.
            view.addListener(new AnimalSoundPlayer(view, map, sounds));

            return view;
        }
    }

    private static class ZebraScene {
        /**
         * Savannah zebra: one 10-step model and no frame map.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(431f);
            float y = DisplayUtils.scaleHeight(194.75f);
            int width = DisplayUtils.toScaledWidth(266);
            int height = DisplayUtils.toScaledHeight(271);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.savann_zebra0, R.drawable.savann_zebra1,
                    R.drawable.savann_zebra2, R.drawable.savann_zebra3,
                    R.drawable.savann_zebra4, R.drawable.savann_zebra5,
                    R.drawable.savann_zebra6, R.drawable.savann_zebra7});
            // Index 5 is held for two steps and index 6 for three, and the order ends on index 7.
            model.setFrameOrder(new int[]{1,2,3,4,5,5,6,6,6,7});
            model.setLooping(false);
            model.setDuration(566);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 1, 2, 4, 6, 9},
                            new int[]{R.raw.zebra_sound, R.raw.elk_fart, R.raw.fallingbird1,
                                    R.raw.snow_bighit_fall, R.raw.zebra_laughter1, R.raw.zebra_voice})};
            // sounds[0] hands the one cue to the single-cue constructor. Frame 9, the last of six
            // entries, plays zebra_voice at voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class CrocodileScene {
        /**
         * Savannah crocodile: two drawables and one model with no map.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(392f);
            float y = DisplayUtils.scaleHeight(208.5f);
            int width = DisplayUtils.toScaledWidth(344);
            int height = DisplayUtils.toScaledHeight(255);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.savann_crocodile0,
                    R.drawable.savann_crocodile1});
            // Drawable 1 is held for three steps, then the order returns to 0.
            model.setFrameOrder(new int[]{1,1,1,0});
            model.setLooping(false);
            model.setDuration(699);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 3},
                            new int[]{R.raw.crocodile1_sound, R.raw.crocodile_voice})};
            // frame 0 starts crocodile1_sound, and frame 3, the last entry, plays crocodile_voice
            // at voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class RhinoScene {

        /**
         * Savannah rhino: a 2-step tap order and a 12-step blink loop as model 1.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(424f);
            float y = DisplayUtils.scaleHeight(192f);
            int width = DisplayUtils.toScaledWidth(348);
            int height = DisplayUtils.toScaledHeight(272);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.savann_rhino0, R.drawable.savann_rhino1,
                    R.drawable.savann_rhino0_blink});
            // Only two steps: index 1, then back to 0.
            model.setFrameOrder(new int[]{1,0});
            model.setLooping(false);
            model.setDuration(699);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.savann_rhino0, R.drawable.savann_rhino0_blink});
            // The same 12-step pattern as the elephant loop, with the blink at steps 3 and 10.
            model2.setFrameOrder(new int[]{0,0,0,1,0,0,0,0,0,
                    0,1,0});
            model2.setLooping(true);
            model2.setDuration(467);
            model2.setPauseDuration(300);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model, model2);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 1},
                            new int[]{R.raw.rhino_sound, R.raw.rhino_voice})};
            // Cue frames are 0 and 1. Frame 1 is the last entry and plays rhino_voice at
            // voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, map, sounds));

            return view;
        }
    }

    private static class GiraffeScene {

        /**
         * Savannah giraffe: an 8-step tap order and an 18-step loop built from three drawables.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(410.25f);
            float y = DisplayUtils.scaleHeight(150f);
            int width = DisplayUtils.toScaledWidth(316);
            int height = DisplayUtils.toScaledHeight(320);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.savann_giraff0, R.drawable.savann_giraff1,
                    R.drawable.savann_giraff2, R.drawable.savann_giraff3,
                    R.drawable.savann_giraff4, R.drawable.savann_giraff5,
                    R.drawable.savann_giraff6, R.drawable.savann_giraff7});
            // Visits indices 1 through 7 in turn and ends on 0.
            model.setFrameOrder(new int[]{1,2,3,4,5,6,7,0});
            model.setLooping(false);
            model.setDuration(533);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.savann_giraff0, R.drawable.savann_giraff6, R.drawable.savann_giraff7});
            // An 18-step loop that shows indices 1 and 2 at steps 4 and 5, and again at steps 13
            // and 14.
            model2.setFrameOrder(new int[]{0,0,0,0,1,2,0,0,0,
                    0,0,0,0,1,2,0,0,0});
            model2.setLooping(true);
            model2.setDuration(467);
            model2.setPauseDuration(300);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model, model2);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 1, 4, 6, 13, 7},
                            new int[]{R.raw.giraff_up, R.raw.giraff_eating, R.raw.giraff_slurp,
                                    R.raw.giraff_slurp, R.raw.giraff_slurp, R.raw.giraff_voice})};
            // Cue entries need not follow frame order: the last entry, giraff_voice on frame 7,
            // takes voiceVolume. giraff_slurp is listed three times and loads once, so four
            // samples are loaded.
            view.addListener(new AnimalSoundPlayer(view, map, sounds));

            return view;
        }
    }

    private static class LionScene {
        /**
         * Savannah lion: a 5-step tap order and a 13-step blink loop.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(448.25f);
            float y = DisplayUtils.scaleHeight(173.25f);
            int width = DisplayUtils.toScaledWidth(240);
            int height = DisplayUtils.toScaledHeight(294);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.savann_lion0, R.drawable.savann_lion1,
                    R.drawable.savann_lion2});
            // Index 1 is held for three steps, then the order goes to 2 and ends on 0.
            model.setFrameOrder(new int[]{1,1,1,2,0});
            model.setLooping(false);
            model.setDuration(599);
            model.setFixedFrame(0);

            AnimationModel model2 = new AnimationModel();
            model2.setFrameIds(new int[]{R.drawable.savann_lion0, R.drawable.savann_lion2});
            // A 13-step idle order that shows lion2 at steps 3 and 11.
            model2.setFrameOrder(new int[]{0,0,0,1,0,0,0,0,0,
                    0,0,1,0});
            model2.setLooping(true);
            model2.setDuration(467);
            model2.setPauseDuration(300);
            model2.setFixedFrame(0);
            model2.setLoopRestart(true);

            FrameMap map = new FrameMap(new int[]{0}, new int[]{1});

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model, model2);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 4},
                            new int[]{R.raw.lion2_sound, R.raw.lion_voice})};
            // frame 0 starts lion2_sound, and frame 4, the last entry, plays lion_voice at
            // voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, map, sounds));

            return view;
        }
    }

    private static class MonkeyScene {
        /**
         * Savannah monkey: one 6-step model and no map.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(437.75f);
            float y = DisplayUtils.scaleHeight(178.00f);
            int width = DisplayUtils.toScaledWidth(261);
            int height = DisplayUtils.toScaledHeight(284);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.savann_monkey0, R.drawable.savann_monkey1,
                    R.drawable.savann_monkey2, R.drawable.savann_monkey3,
                    R.drawable.savann_monkey4, R.drawable.savann_monkey5,
                    R.drawable.savann_monkey6});
            // The order steps through indices 1 to 6 and does not end on index 0.
            model.setFrameOrder(new int[]{1,2,3,4,5,6});
            model.setLooping(false);
            model.setDuration(599);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 0, 1, 4, 5},
                            new int[]{R.raw.monkey3_sound, R.raw.pig_bounce_1, R.raw.chicken_landing,
                                    R.raw.monkey_eat1, R.raw.monkey_voice})};
            // Frame 0 starts two sounds at once. monkey_voice, the last entry on frame 5, plays at
            // voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    // === Forest Scenes ===
    private static class BearScene {
        /**
         * Forest bear: a 5-step model and no map.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(439.75f);
            float y = DisplayUtils.scaleHeight(281.0f);
            int width = DisplayUtils.toScaledWidth(257);
            int height = DisplayUtils.toScaledHeight(237);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.forrest_bear0, R.drawable.forrest_bear1,
                    R.drawable.forrest_bear2, R.drawable.forrest_bear3});
            // Index 2 is held for two steps, and the order ends back on index 1.
            model.setFrameOrder(new int[]{1,2,2,3,1});
            model.setLooping(false);
            model.setDuration(667);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            // Gives the same result as setting leftMargin and topMargin, with the right and bottom
            // margins set to 0.
            params.setMargins((int)x,(int)y,0,0);
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{1, 4},
                            new int[]{R.raw.bear_sound, R.raw.bear_voice})};
            // The first cue is on frame 1, not 0. bear_voice, the last entry, plays on frame 4 at
            // voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class BeeScene {
        /**
         * Forest bee: one 13-step model and BeeBehavior, which moves the model and ends the
         * animation once the view passes x 0.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(464.96f);
            float y = DisplayUtils.scaleHeight(289.22998f);
            int width = DisplayUtils.toScaledWidth(206);
            int height = DisplayUtils.toScaledHeight(232);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.forrest_bee0, R.drawable.forrest_bee1,
                    R.drawable.forrest_bee2});
            // Thirteen steps alternating indices 1 and 2, with index 2 repeated at the second
            // step.
            model.setFrameOrder(new int[]{1,2,2,1,2,1,2,1,2,1,2,1,2});
            model.setLooping(false);
            model.setDuration(600);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new BeeBehavior(view, scale));

            // The scale passed to BeeBehavior sets both its launch speed and its edge factor.
            return view;
        }

        /**
         * Buzzes on frame 0 and starts the translation once on frame 1. When the scaled right edge
         * reaches x 0 it stops the buzz, hides the view and calls onAnimationEnded on the callbacks once.
         */
        private static class BeeBehavior implements ImageEventListener {
            /**
             * A pool of two, one for the buzz and one for the voice, released in onLoopEnded.
             */
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int lastFrame;
            /**
             * Holds the buzz stream from frame 0, so onDrawn can stop it at the exit. It stays -1
             * until then.
             */
            private int streamId;
            /**
             * Multiplies the launch speed: 4.7 at scale 1.
             */
            private float speedScale;
            /**
             * Used in the edge test. It starts equal to speedScale and is not changed afterwards.
             */
            private float startScale;
            /**
             * The exit line in pixels: the scaled right edge must reach 0 or less.
             */
            private float exitX = 0;
            /**
             * Limits the launch to the first change into frame 1.
             */
            private boolean launched;
            /**
             * Limits the exit steps to one call.
             */
            private boolean exited;

            public BeeBehavior(GameImageView view, float speedScale) {
                this.startScale = speedScale;
                this.speedScale = speedScale;
                lastFrame = -1;
                streamId = -1;
                this.view = view;
                launched = false;
                exited = false;
                soundIds = new SparseIntArray();
                int soundId = R.raw.bee_sound;
                // The pool is requested with 2, one slot for each sample loaded below.
                player = DisplayUtils.createSoundPool(2);
                // The field streamId stays -1 until frame 0 stores the buzz stream.
                int sampleId = player.load(view.getContext(), soundId, 1);
                // Each resource id is stored against its sample id for the lookups in onTick and
                // onEnded.
                soundIds.put(soundId, sampleId);
                soundId = R.raw.bee_voice;
                sampleId = player.load(view.getContext(), soundId, 1);
                soundIds.put(soundId, sampleId);
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // Frame actions happen only when the frame changes, so a held frame does not
                // restart the buzz.
                if(currentFrame != lastFrame) {
                    lastFrame = currentFrame;
                    switch (currentFrame) {
                        case 0:
                            int soundId = soundIds.get(R.raw.bee_sound);
                            // The stream is kept so the exit in onDrawn can stop this buzz.
                            streamId = DisplayUtils.playSound(player, soundId);
                            break;

                        case 1:
                            if(!launched) {
                                launched = true;
                                // Example: scale 1.2 launches at 4.7*1.2 = 5.64 with angle 165,
                                // and the duration drops to 333 for the flight.
                                model.setSpeedAndAngle(4.7f * speedScale, 165);
                                model.setMoving(true);
                                model.setDuration(333);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel currentModel = view.getCurrentModelInUse();
                // The right edge of the scaled view: the scaled left edge plus startScale times
                // width. Example: x -210, width 200, pivotX 100 and scale 1 give -210 + 200 = -10,
                // which is at or below exitX 0, so the bee exits.
                float edgeX = computeScaleOffset(view, startScale) + (startScale * view.getWidth());

                // exited keeps the stop, hide and onAnimationEnded call to a single time.
                if(!exited && (edgeX <= exitX)) {
                    exited = true;
                    // Movement and looping are turned off before onAnimationEnded is called.
                    currentModel.setMoving(false);
                    currentModel.setLooping(false);
                    view.setAlpha(0.0f);
                    // Stops the buzz stream from frame 0. If frame 0 was never seen, streamId is
                    // still -1.
                    player.stop(streamId);
                    callbacks.onAnimationEnded();
                }
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Plays the voice on every onEnded, whatever the ChangeKind.
                int soundId = soundIds.get(R.raw.bee_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class BirdScene {
        /**
         * Forest bird: a 5-step model over five drawables and no map.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(429.52002f);
            float y = DisplayUtils.scaleHeight(306.53003f);
            int width = DisplayUtils.toScaledWidth(257);
            int height = DisplayUtils.toScaledHeight(225);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.forrest_bird0, R.drawable.forrest_bird1,
                    R.drawable.forrest_bird2, R.drawable.forrest_bird3, R.drawable.forrest_bird4});
            // Index 3 is held for two steps, and the order ends on index 4.
            model.setFrameOrder(new int[]{1,2,3,3,4});
            model.setLooping(false);
            model.setDuration(667);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 4},
                            new int[]{R.raw.bird_sound, R.raw.bird_voice})};
            // frame 0 starts bird_sound, and frame 4, the last entry, plays bird_voice at
            // voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class ElkScene {
        /**
         * Forest elk: a 9-step model over seven drawables and a five-entry cue set.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(433.6872f);
            float y = DisplayUtils.scaleHeight(252.9524f );
            int width = DisplayUtils.toScaledWidth(245);
            int height = DisplayUtils.toScaledHeight(278);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.forrest_elk0, R.drawable.forrest_elk1,
                    R.drawable.forrest_elk2, R.drawable.forrest_elk3, R.drawable.forrest_elk4,
                    R.drawable.forrest_elk5, R.drawable.forrest_elk6});
            // Index 4 is held for two steps and index 5 for three, ending on index 6.
            model.setFrameOrder(new int[]{1,2,3,4,4,5,5,5,6});
            model.setLooping(false);
            model.setDuration(600);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{1, 2, 3, 5, 8},
                            new int[]{R.raw.elk_fart, R.raw.fallingbird1, R.raw.snow_bighit_fall,
                                    R.raw.elk_laughter2, R.raw.moose_voice})};
            // The first cue is on frame 1. moose_voice, the last entry, plays on frame 8 at
            // voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class FoxScene {
        /**
         * Forest fox: a 3-step model and no map.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(401.742f);
            float y = DisplayUtils.scaleHeight(274.99f);
            int width = DisplayUtils.toScaledWidth(333);
            int height = DisplayUtils.toScaledHeight(248);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.forrest_fox0, R.drawable.forrest_fox1,
                    R.drawable.forrest_fox2});
            // Three steps: 1, 2, then back to 0.
            model.setFrameOrder(new int[]{1,2,0});
            model.setLooping(false);
            model.setDuration(667);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 2},
                            new int[]{R.raw.fox_sound, R.raw.fox_voice})};
            // frame 0 starts fox_sound, and frame 2, the last entry, plays fox_voice at
            // voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class HedgehogScene {
        /**
         * Forest hedgehog: a 12-step model and HedgehogBehavior, which moves it and ends the
         * animation once it passes x 0.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(463.6f);
            float y = DisplayUtils.scaleHeight(345f);
            int width = DisplayUtils.toScaledWidth(185);
            int height = DisplayUtils.toScaledHeight(171);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.forrest_hedgehog0,
                    R.drawable.forrest_hedgehog1, R.drawable.forrest_hedgehog2,
                    R.drawable.forrest_hedgehog3});
            // Index 1 is held for two steps, then indices 2 and 3 alternate five times.
            model.setFrameOrder(new int[]{1,1,2,3,2,3,2,3,2,3,2,3});
            model.setLooping(false);
            model.setDuration(467);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new HedgehogBehavior(view, scale));

            return view;
        }

        /**
         * Plays the sound on frame 0 and starts moving on frame 2. When the scaled right edge
         * reaches x 0 it stops the sound, hides the view and calls onAnimationEnded once.
         */
        private static class HedgehogBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int lastFrame;
            /**
             * Multiplies the movement speed: 4.3 at scale 1.
             */
            private float speedScale;
            /**
             * Used in the edge test. It is the same value as speedScale.
             */
            private float startScale;
            private int streamId;
            private float exitX = 0;
            /**
             * Limits the exit steps to a single call.
             */
            private boolean exited;

            public HedgehogBehavior(GameImageView view, float scale) {
                speedScale = scale;
                startScale = scale;
                lastFrame = -1;
                exitX = 0;
                streamId = -1;
                this.view = view;
                exited = false;
                soundIds = new SparseIntArray();
                // Two distinct samples, so the pool is requested with 2.
                loadSounds(R.raw.hedgehog_sound, R.raw.hedgehog_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // Frame actions happen only when the frame has changed since the last tick.
                if(currentFrame != lastFrame) {
                    lastFrame = currentFrame;
                    switch (currentFrame) {
                        case 0:
                            int soundId = soundIds.get(R.raw.hedgehog_sound);
                            // The stream is kept so the exit in onDrawn can stop it.
                            streamId = DisplayUtils.playSound(player, soundId);
                            break;

                        case 2:
                            // There is no once-only flag: each change to frame 2 calls
                            // setSpeedAndAngle, setMoving and setDuration again.
                            model.setSpeedAndAngle(4.3f * speedScale, 180);
                            // Example: scale 0.8 sets speed 4.3*0.8 = 3.44 at angle 180 before
                            // movement is turned on.
                            model.setMoving(true);
                            model.setDuration(333);
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                // The same right-edge test as the bee: the scaled left edge plus startScale times
                // width, compared with exitX 0.
                float edgeX = computeScaleOffset(view, startScale) + (startScale * view.getWidth());
                if(!exited && (edgeX <= exitX)) {
                    exited = true;
                    model.setMoving(false);
                    model.setLooping(false);
                    view.setAlpha(0.0f);
                    // Stops only the frame-0 sound stream, or passes -1 if frame 0 was never seen.
                    player.stop(streamId);
                    callbacks.onAnimationEnded();
                }
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Plays the voice on every onEnded, whatever the ChangeKind.
                int soundId = soundIds.get(R.raw.hedgehog_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class LadybugScene {
        /**
         * Forest ladybug: a 17-step model and LadybugBehavior, which walks it off and ends the
         * animation once it passes x 0.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(439.84f);
            float y = DisplayUtils.scaleHeight(275.84998f);
            int width = DisplayUtils.toScaledWidth(232);
            int height = DisplayUtils.toScaledHeight(249);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.forrest_ladybug0, R.drawable.forrest_ladybug1,
                    R.drawable.forrest_ladybug2, R.drawable.forrest_ladybug3});
            // Two rounds of 1 and 2, then indices 2 and 3 alternate, ending on 3.
            model.setFrameOrder(new int[]{1,2,1,2,3,2,3,2,3,2,3,2,3,2,3,2,3});
            model.setLooping(false);
            model.setDuration(500);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new LadybugBehavior(view, scale));

            return view;
        }

        /**
         * Plays the jump sound on frame 0. Walks, with its sound, on frame 3. When the scaled
         * right edge reaches x 0 it stops the jump stream, hides the view and calls onAnimationEnded once.
         */
        private static class LadybugBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            /**
             * Used by onTick to detect frame changes.
             */
            private int lastFrame;
            /**
             * Written by onDrawn on every draw.
             */
            private int prevFrame;
            private float speedScale;
            private float startScale;
            private int streamId;
            private float exitX = 0;
            private boolean exited;

            public LadybugBehavior(GameImageView view, float scale) {
                startScale = scale;
                lastFrame = -1;
                prevFrame = -1;
                streamId = -1;
                exitX = 0;
                this.view = view;
                speedScale = scale;
                exited = false;
                soundIds = new SparseIntArray();
                // Three distinct samples, so the pool is requested with 3.
                loadSounds(R.raw.ladybug_jump_alt1, R.raw.ladybug_walk, R.raw.ladybug_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }

            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // Frame actions happen only on a change since the last tick.
                if(lastFrame != currentFrame) {
                    lastFrame = currentFrame;
                    switch (currentFrame) {
                        case 0:
                            int soundId = soundIds.get(R.raw.ladybug_jump_alt1);
                            streamId = DisplayUtils.playSound(player, soundId);
                            break;

                        case 3:
                            // Every change into frame 3 sets speed 3*scale at angle 180, turns on
                            // movement, sets duration 333 and plays ladybug_walk again, since
                            // there is no once-only flag. Example: scale 1 gives speed 3.
                            model.setSpeedAndAngle(3f * speedScale, 180);
                            model.setMoving(true);
                            model.setDuration(333);
                            // soundId was declared in case 0. Java switch cases share one scope,
                            // so case 3 reuses that variable by assigning to it.
                            soundId = soundIds.get(R.raw.ladybug_walk);
                            DisplayUtils.playSound(player, soundId);
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int frame = model.getCurrentFrame();

                // The scaled right edge: the scaled left edge plus startScale times width,
                // compared with exitX 0.
                float edgeX = computeScaleOffset(view, startScale) + (startScale * view.getWidth());
                if(!exited && (edgeX <= exitX)) {
                    exited = true;
                    model.setMoving(false);
                    view.setAlpha(0.0f);
                    // Stops the stream stored at frame 0. The walk sound's stream id is not
                    // stored.
                    player.stop(streamId);
                    model.setLooping(false);
                    callbacks.onAnimationEnded();
                }
                // Stored on every draw, whether or not the view exited.
                prevFrame = frame;
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Plays the voice on every onEnded, whatever the ChangeKind.
                int soundId = soundIds.get(R.raw.ladybug_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class OwlScene {
        /**
         * Forest owl: an 8-step model and a five-entry cue set.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(431.36365f );
            float y = DisplayUtils.scaleHeight(277.62726f );
            int width = DisplayUtils.toScaledWidth(257);
            int height = DisplayUtils.toScaledHeight(240);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.forrest_owl0, R.drawable.forrest_owl1,
                    R.drawable.forrest_owl2, R.drawable.forrest_owl3, R.drawable.forrest_owl4,
                    R.drawable.forrest_owl5, R.drawable.forrest_owl6});
            // Index 3 is held for two steps, and the order ends on index 0.
            model.setFrameOrder(new int[]{1,2,3,3,4,5,6,0});
            model.setLooping(false);
            model.setDuration(533);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 4, 6, 7, 7},
                            new int[]{R.raw.owl_sound, R.raw.chicken_handsflap, R.raw.chicken_handsflap,
                                    R.raw.chicken_landing, R.raw.owl_voice})};
            // Frame 7 is listed twice, so chicken_landing plays at 1.0 and owl_voice, the last
            // entry, plays at voiceVolume on the same update.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class SnailScene {
        /**
         * Forest snail: a 5-step model over five drawables.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(434.6f);
            float y = DisplayUtils.scaleHeight(346.94998f );
            int width = DisplayUtils.toScaledWidth(251);
            int height = DisplayUtils.toScaledHeight(175);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.forrest_snail0, R.drawable.forrest_snail1,
                    R.drawable.forrest_snail2, R.drawable.forrest_snail3, R.drawable.forrest_snail4});
            // Index 3 is held for two steps, then the order returns to 0.
            model.setFrameOrder(new int[]{1,2,3,3,0});
            model.setLooping(false);
            model.setDuration(500);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 2, 4},
                            new int[]{R.raw.giraff_up, R.raw.snail_frightened, R.raw.snail_voice})};
            // giraff_up is reused for frame 0. snail_voice, the last entry, plays on frame 4 at
            // voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    // === Musical Instrument Scenes ===
    private static class ViolinScene {
        /**
         * Violin: one 10-step model and a two-entry cue set.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(491.00f);
            float y = DisplayUtils.scaleHeight(319.00f);
            int width = DisplayUtils.toScaledWidth(197);
            int height = DisplayUtils.toScaledHeight(197);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.music_violin_0_hi, R.drawable.music_violin_1_hi,
                    R.drawable.music_violin_2_hi, R.drawable.music_violin_3_hi,
                    R.drawable.music_violin_4_hi, R.drawable.music_violin_5_hi});
            // Indices 3 and 2 alternate, then the order steps to 4 and 5 and ends on 0.
            model.setFrameOrder(new int[]{3,2,3,2,3,2,3,4,5,0});
            model.setLooping(false);
            model.setDuration(600);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 9},
                            new int[]{R.raw.violin, R.raw.violin_voice})};
            // violin plays on frame 0. The voice is on frame 9, the last index of the 10-entry
            // order, and plays at voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class AccordionScene {
        /**
         * Accordion: one 4-step model.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(471.0f);
            float y = DisplayUtils.scaleHeight(305.0f);
            int width = DisplayUtils.toScaledWidth(205);
            int height = DisplayUtils.toScaledHeight(211);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.music_accordion_0_hi, R.drawable.music_accordion_1_hi,
                    R.drawable.music_accordion_2_hi, R.drawable.music_accordion_3_hi});
            // Four steps: 1, 2, 3, then 0.
            model.setFrameOrder(new int[]{1,2,3,0});
            model.setLooping(false);
            model.setDuration(667);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 3},
                            new int[]{R.raw.accordion, R.raw.accordion_voice})};
            // accordion plays on frame 0, and the voice on frame 3, the last index of the 4-entry
            // order.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class DrumsScene {
        /**
         * Drums: one 10-step model and DrumsBehavior, which plays the voice after a delay.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(467.37167f);
            float y = DisplayUtils.scaleHeight(319.00f);
            int width = DisplayUtils.toScaledWidth(217);
            int height = DisplayUtils.toScaledHeight(200);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.music_drums_0_hi, R.drawable.music_drums_1_hi,
                    R.drawable.music_drums_2_hi, R.drawable.music_drums_3_hi,
                    R.drawable.music_drums_4_hi, R.drawable.music_drums_5_hi,
                    R.drawable.music_drums_6_hi, R.drawable.music_drums_7_hi,
                    R.drawable.music_drums_8_hi, R.drawable.music_drums_9_hi});
            // Ten steps that start 1, 4, 3, 4 and then run 5 to 9, ending on 0.
            model.setFrameOrder(new int[]{1,4,3,4,5,6,7,8,9,0});
            model.setLooping(false);
            model.setDuration(433);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new DrumsBehavior(view));

            return view;
        }

        /**
         * Plays drums_opt on each change to frame 0, and drums_voice 500 after an ANIMATION end.
         */
        private static class DrumsBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int lastFrame;

            public DrumsBehavior(GameImageView view) {
                this.lastFrame = -1;
                this.view = view;
                soundIds = new SparseIntArray();
                // Two distinct samples, so the pool is requested with 2.
                loadSounds(R.raw.drums_opt, R.raw.drums_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // Plays only on a change of frame, so holding frame 0 does not replay the drums.
                if(lastFrame != currentFrame) {
                    lastFrame = currentFrame;
                    switch (currentFrame) {
                        case 0:
                            int soundId = soundIds.get(R.raw.drums_opt);
                            DisplayUtils.playSound(player, soundId);
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Any other ChangeKind plays no voice.
                if(kind == GameImageView.ChangeKind.ANIMATION) {
                    // The runnable reads player and soundIds when it runs, 500 after posting.
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int soundId = soundIds.get(R.raw.drums_voice);
                            DisplayUtils.playVoice(player, soundId);
                        }
                    }, 500);
                }
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class SaxophoneScene {
        /**
         * Saxophone: one 13-step model.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(508.2174f );
            float y = DisplayUtils.scaleHeight(313.43478f );
            int width = DisplayUtils.toScaledWidth(160);
            int height = DisplayUtils.toScaledHeight(209);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.music_saxophone_0_hi, R.drawable.music_saxophone_1_hi,
                    R.drawable.music_saxophone_2_hi, R.drawable.music_saxophone_3_hi, R.drawable.music_saxophone_4_hi});
            // Thirteen steps mostly on index 2, with 1, 3 and a held 4 in between, ending on 0.
            model.setFrameOrder(new int[]{2,2,1,3,2,2,4,4,2,2,2,2,0});
            model.setLooping(false);
            model.setDuration(366);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 12},
                            new int[]{R.raw.saxophone, R.raw.saxophone_voice})};
            // saxophone plays on frame 0, and the voice on frame 12, the last index of the
            // 13-entry order.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class TrumpetScene {
        /**
         * Trumpet: one 6-step model.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(443f);
            float y = DisplayUtils.scaleHeight(331.625f);
            int width = DisplayUtils.toScaledWidth(250);
            int height = DisplayUtils.toScaledHeight(189);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.music_trumpet_0_hi, R.drawable.music_trumpet_1_hi,
                    R.drawable.music_trumpet_2_hi, R.drawable.music_trumpet_3_hi});
            // Index 1 is held for two steps near the middle, then the order goes to 3 and ends on
            // 0.
            model.setFrameOrder(new int[]{1,2,1,1,3,0});
            model.setLooping(false);
            model.setDuration(599);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 5},
                            new int[]{R.raw.trumpet, R.raw.trumpet_voice})};
            // trumpet plays on frame 0, and the voice on frame 5, the last index of the 6-entry
            // order.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class GuitarScene {
        /**
         * Guitar: one 12-step model over ten drawables.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(442.8421f);
            float y = DisplayUtils.scaleHeight(307.17545f );
            int width = DisplayUtils.toScaledWidth(226);
            int height = DisplayUtils.toScaledHeight(210);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.music_guitar_0_hi, R.drawable.music_guitar_1_hi,
                    R.drawable.music_guitar_2_hi, R.drawable.music_guitar_3_hi, R.drawable.music_guitar_4_hi,
                    R.drawable.music_guitar_5_hi, R.drawable.music_guitar_6_hi,
                    R.drawable.music_guitar_7_hi, R.drawable.music_guitar_8_hi, R.drawable.music_guitar_9_hi});
            // Visits 1 to 9, holds 9 for three steps and ends on 0.
            model.setFrameOrder(new int[]{1,2,3,4,5,6,7,8,9,9,9,0});
            model.setLooping(false);
            model.setDuration(399);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 11},
                            new int[]{R.raw.guitar, R.raw.guitar_voice})};
            // guitar plays on frame 0, and the voice on frame 11, the last index of the 12-entry
            // order.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class HarmonicaScene {
        /**
         * Harmonica: one 12-step model.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(473.7857f);
            float y = DisplayUtils.scaleHeight(340.7143f);
            int width = DisplayUtils.toScaledWidth(196);
            int height = DisplayUtils.toScaledHeight(179);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.music_harmonica_0_hi, R.drawable.music_harmonica_1_hi,
                    R.drawable.music_harmonica_2_hi, R.drawable.music_harmonica_3_hi});
            // Indices 1 and 2 alternate five times, then the order goes to 1 and ends on 0.
            model.setFrameOrder(new int[]{1,2,1,2,1,2,1,2,1,2,1,0});
            model.setLooping(false);
            // A duration of 199, the shortest of the instrument scenes.
            model.setDuration(199);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 11},
                            new int[]{R.raw.harmonica, R.raw.harmonica_voice})};
            // harmonica plays on frame 0, and the voice on frame 11, the last index of the
            // 12-entry order.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class FluteScene {
        /**
         * Flute: one 11-step model over eight drawables.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(456.86957f);
            float y = DisplayUtils.scaleHeight(319.69565f);
            int width = DisplayUtils.toScaledWidth(238);
            int height = DisplayUtils.toScaledHeight(203);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.music_flute_0_hi, R.drawable.music_flute_1_hi,
                    R.drawable.music_flute_2_hi, R.drawable.music_flute_3_hi, R.drawable.music_flute_4_hi,
                    R.drawable.music_flute_5_hi, R.drawable.music_flute_6_hi,
                    R.drawable.music_flute_7_hi});
            // Visits 1 to 7, holds 7 for four steps and ends on 0.
            model.setFrameOrder(new int[]{1,2,3,4,5,6,7,7,7,7,0});
            model.setLooping(false);
            model.setDuration(266);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 10},
                            new int[]{R.raw.flute, R.raw.flute_voice})};
            // flute plays on frame 0, and the voice on frame 10, the last index of the 11-entry
            // order.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class ClarinetScene {
        /**
         * Clarinet: one 8-step model over seven drawables.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(483.30435f);
            float y = DisplayUtils.scaleHeight(304.2174f);
            int width = DisplayUtils.toScaledWidth(177);
            int height = DisplayUtils.toScaledHeight(220);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.music_clarinet_0_hi, R.drawable.music_clarinet_1_hi,
                    R.drawable.music_clarinet_2_hi, R.drawable.music_clarinet_3_hi, R.drawable.music_clarinet_4_hi,
                    R.drawable.music_clarinet_5_hi, R.drawable.music_clarinet_6_hi});
            // Starts at index 2, revisits 3, holds 6 for two steps and ends on 0.
            model.setFrameOrder(new int[]{2,3,4,5,3,6,6,0});
            model.setLooping(false);
            model.setDuration(599);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 7},
                            new int[]{R.raw.clarinet, R.raw.clarinet_voice})};
            // clarinet plays on frame 0, and the voice on frame 7, the last index of the 8-entry
            // order.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class PianoScene {
        /**
         * Piano: one 6-step model.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(468.6f);
            float y = DisplayUtils.scaleHeight(312.6f);
            int width = DisplayUtils.toScaledWidth(215);
            int height = DisplayUtils.toScaledHeight(209);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.music_piano_0_hi, R.drawable.music_piano_1_hi,
                    R.drawable.music_piano_2_hi, R.drawable.music_piano_3_hi});
            // Six steps: 1, then 2 and 3 twice, ending on 0.
            model.setFrameOrder(new int[]{1,2,3,2,3,0});
            model.setLooping(false);
            model.setDuration(599);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 5},
                            new int[]{R.raw.piano2, R.raw.piano_voice})};
            // piano2 plays on frame 0, and the voice on frame 5, the last index of the 6-entry
            // order.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    // === Vehicles Scenes ===
    private static class TractorScene {
        /**
         * Tractor: one 4-step model and TractorBehavior, which starts the engine, drives and
         * speeds up until the view passes exitX.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(414.4456f);
            float y = DisplayUtils.scaleHeight(314.6623f);
            int width = DisplayUtils.toScaledWidth(267);
            int height = DisplayUtils.toScaledHeight(219);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_tractor0, R.drawable.garage_tractor1,
                    R.drawable.garage_tractor2, R.drawable.garage_tractor3});
            // Four steps: 1, 2, 3, then 0.
            model.setFrameOrder(new int[]{1,2,3,0});
            model.setLooping(false);
            model.setDuration(400);
            // Loop restart is set while looping stays false. TractorBehavior sets looping false
            // again at the exit.
            model.setLoopRestart(true);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new TractorBehavior(view, scale));

            return view;
        }

        /**
         * Starts the engine once on frame 0 and starts driving once on frame 2. Each onTick call
         * while moving adds to the model speed. When the scaled right edge reaches exitX it stops
         * the engine, hides the view and calls onAnimationEnded once.
         */
        private static class TractorBehavior implements ImageEventListener {
            /**
             * Owned from loadSounds until onLoopEnded releases it.
             */
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int lastFrame;
            private int prevFrame;
            /**
             * Holds the engine stream from frame 0 so the exit can stop it. It stays -1 until
             * then.
             */
            private int streamId;
            private boolean engineStarted;
            private boolean driving;
            private float speedScale;
            private float startScale;
            /**
             * An int, so the float edge is compared with a whole-pixel line.
             */
            private int exitX;
            private boolean exited;

            public TractorBehavior(GameImageView view, float speedScale) {
                this.speedScale = speedScale;
                this.startScale =  speedScale;
                lastFrame = -1;
                prevFrame = -1;
                streamId = -1;
                engineStarted = false;
                driving = false;
                this.view = view;
                exited = false;
                // exitX is the negated result of toScaledWidth(0). The scaled right edge must fall
                // to it or below.
                exitX = -DisplayUtils.toScaledWidth(0);
                soundIds = new SparseIntArray();
                // Two distinct samples, so the pool is requested with 2.
                loadSounds(R.raw.engine_alt1_real1, R.raw.tractor_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }

            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }
            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();

                // Example: speedScale 1.0 adds 0.02 per call, so 50 calls add 1.0 to the speed.
                if(model.isMoving()) {
                    // The increase applies only when the model was already moving at the start of
                    // this tick, so the launch tick below adds nothing to the new speed.
                    float speed = model.getSpeed();
                    speed += (speedScale * 0.02f);
                    model.setSpeed(speed);
                }

                if(lastFrame != currentFrame) {
                    // else-if: a change into frame 2 can launch only when the engine branch did
                    // not run on this tick.
                    if (!engineStarted && (currentFrame == 0)) {
                        engineStarted = true;
                        int soundId = soundIds.get(R.raw.engine_alt1_real1);
                        streamId = DisplayUtils.playSound(player, soundId);
                    } else if (currentFrame == 2){
                        if(!driving) {
                            driving = true;

                            // Example: scale 1 starts at 2.4 with angle 180. Fifty later ticks at
                            // 0.02 each bring the speed to 3.4.
                            model.setSpeedAndAngle(2.4f * speedScale, 180);
                            model.setMoving(true);
                        }
                    }
                    // Stored only on a change, so the next tick compares with the last changed
                    // frame.
                    lastFrame = currentFrame;
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int frame = model.getCurrentFrame();

                // The scaled right edge: the scaled left edge plus startScale times width,
                // compared with exitX.
                float edgeX = computeScaleOffset(view, startScale) + (startScale * view.getWidth());
                if(!exited && (edgeX <= exitX)) {
                    exited = true;
                    model.setMoving(false);
                    view.setAlpha(0.0f);
                    model.setLooping(false);
                    // Stops the engine stream from frame 0. streamId is -1 if frame 0 was never
                    // seen.
                    player.stop(streamId);
                    callbacks.onAnimationEnded();
                }
                prevFrame = frame;
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Plays the voice on every onEnded, whatever the ChangeKind.
                int soundId = soundIds.get(R.raw.tractor_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class FireTruckScene {
        /**
         * Fire truck: one 6-step model over two drawables and FireTruckBehavior.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(421.4095f);
            float y = DisplayUtils.scaleHeight(323.635f);
            int width = DisplayUtils.toScaledWidth(293);
            int height = DisplayUtils.toScaledHeight(222);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_firetruck0, R.drawable.garage_firetruck1});
            // Indices 1 and 0 alternate three times, ending on 0.
            model.setFrameOrder(new int[]{1,0,1,0,1,0});
            model.setLooping(false);
            model.setDuration(600);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new FireTruckBehavior(view));

            return view;
        }

        /**
         * Plays firetruck on every change to frame 0, and firetruck_voice 500 after an ANIMATION
         * end.
         */
        private static class FireTruckBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int prevFrame;

            public FireTruckBehavior(GameImageView view) {
                prevFrame = -1;
                this.view = view;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.firetruck, R.raw.firetruck_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }

            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }
            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // The frame is stored before the switch, so each change is handled once.
                if(prevFrame != currentFrame) {
                    prevFrame = currentFrame;
                    switch(currentFrame) {
                        case 0:
                            int soundId = soundIds.get(R.raw.firetruck);
                            DisplayUtils.playSound(player, soundId);
                            break;
                        default: break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Any other ChangeKind plays no voice.
                if(kind == GameImageView.ChangeKind.ANIMATION) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int soundId = soundIds.get(R.raw.firetruck_voice);
                            DisplayUtils.playVoice(player, soundId);
                        }
                    }, 500);
                }
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class DiggerScene {
        /**
         * Digger: one 8-step model and DiggerBehavior, which starts the sound in onDrawn and fades
         * it on tap.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(414.46198f);
            float y = DisplayUtils.scaleHeight(333.7578f);
            int width = DisplayUtils.toScaledWidth(307);
            int height = DisplayUtils.toScaledHeight(213);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_excavator0, R.drawable.garage_excavator1,
                    R.drawable.garage_excavator2, R.drawable.garage_excavator3});
            // Eight steps: 1, then 2 and 3 three times, ending back on 1.
            model.setFrameOrder(new int[]{1,2,3,2,3,2,3,1});
            model.setLooping(false);
            model.setDuration(567);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new DiggerBehavior(view));

            return view;
        }

        /**
         * Plays the digging sound once, the first time onDrawn sees frame 0. A tap plays the voice
         * 300 ms later and passes the digging stream to fadeSoundPool.
         */
        private static class DiggerBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int streamId;
            private int prevFrame;
            /**
             * Limits the digging sound to the first time onDrawn sees frame 0.
             */
            private boolean soundPlayed;

            public DiggerBehavior(GameImageView view) {
                streamId = -1;
                prevFrame = -1;
                soundPlayed = false;
                this.view = view;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.digger1, R.raw.digger_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }

            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }
            /**
             * Empty: this behavior tracks frames only in onDrawn.
             */
            @Override
            public void onTick(GameCallbacks callbacks) {
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                // Here the frame is checked in onDrawn, not onTick.
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // The frame is stored before the switch, so a held frame is acted on once.
                if(prevFrame != currentFrame) {
                    prevFrame = currentFrame;
                    switch(currentFrame) {
                        case 0:
                            if(!soundPlayed) {
                                soundPlayed = true;
                                int soundId = soundIds.get(R.raw.digger1);
                                // Keeps the stream so onEnded can hand it to fadeSoundPool.
                                streamId = DisplayUtils.playSound(player, soundId);
                            }
                            break;
                        default: break;
                    }
                }
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // The voice is posted for 300 later, whatever the ChangeKind.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int soundId = soundIds.get(R.raw.digger_voice);
                        DisplayUtils.playVoice(player, soundId);
                    }
                }, 300);
                // Runs right away, before the posted voice. If frame 0 was never drawn, streamId
                // is still -1 here.
                DisplayUtils.fadeSoundPool(player, streamId, 500, 1.0f);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class PoliceCarScene {
        /**
         * Police car: one 8-step model over two drawables and PoliceBehavior.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(419.00647f);
            float y = DisplayUtils.scaleHeight(329.57324f);
            int width = DisplayUtils.toScaledWidth(298);
            int height = DisplayUtils.toScaledHeight(202);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_police0, R.drawable.garage_police1});
            // Indices 1 and 0 alternate four times, ending on 0.
            model.setFrameOrder(new int[]{1,0,1,0,1,0,1,0});
            model.setLooping(false);
            model.setDuration(400);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new PoliceBehavior(view));

            return view;
        }

        /**
         * Starts policecar3 once, on the first change to frame 0. On any onEnded it posts the
         * voice 300 later and passes the siren stream to fadeSoundPool.
         */
        private static class PoliceBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int prevFrame;
            /**
             * Not set in the constructor. A boolean field starts false in Java, so the first
             * change to frame 0 starts the siren.
             */
            private boolean sirenStarted;
            private int streamId;

            public PoliceBehavior(GameImageView view) {
                prevFrame = -1;
                streamId = -1;
                this.view = view;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.policecar3, R.raw.policecar_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // The frame is stored before the switch, so each change is handled once.
                if(prevFrame != currentFrame) {
                    prevFrame = currentFrame;
                    switch(currentFrame) {
                        case 0:
                            if(!sirenStarted) {
                                sirenStarted = true;
                                int soundId = soundIds.get(R.raw.policecar3);
                                streamId = DisplayUtils.playSound(player, soundId);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, final int modelIndex, final GameImageView.ChangeKind kind) {
                // Posted whatever the ChangeKind, 300 later.
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int soundId = soundIds.get(R.raw.policecar_voice);
                        DisplayUtils.playVoice(player, soundId);
                    }
                }, 300);
                // Runs before the posted voice. streamId is -1 if frame 0 was never seen.
                DisplayUtils.fadeSoundPool(player, streamId, 500, 1.0f);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class RacingCarScene {
        /**
         * Racing car: one 6-step model and RacingCarBehavior, which hides the view at the end of
         * the order.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(334.81622f);
            float y = DisplayUtils.scaleHeight(280.8673f);
            int width = DisplayUtils.toScaledWidth(442);
            int height = DisplayUtils.toScaledHeight(299);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_racingcar0, R.drawable.garage_racingcar1,
                    R.drawable.garage_racingcar2, R.drawable.garage_racingcar3,
                    R.drawable.garage_racingcar4});
            // Starts at index 0, steps to 4 and holds it for two steps.
            model.setFrameOrder(new int[]{0,1,2,3,4,4});
            model.setLooping(false);
            model.setDuration(667);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new RacingCarBehavior(view));

            return view;
        }

        /**
         * Plays the engine each time onTick sees frame 0 and hides the view when onDrawn sees
         * the last order position.
         */
        private static class RacingCarBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            /**
             * Used only by onDrawn, for the hide check.
             */
            private int lastFrame;
            /**
             * Used only by onTick, for the engine sound.
             */
            private int prevFrame;

            public RacingCarBehavior(GameImageView view) {
                lastFrame = -1;
                prevFrame = -1;
                this.view = view;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.racingcar, R.raw.racingcar_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }

            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // The engine plays on every change into frame 0, with no once-only flag.
                if(prevFrame != currentFrame) {
                    prevFrame = currentFrame;
                    switch(currentFrame) {
                        case 0:
                            int soundId = soundIds.get(R.raw.racingcar);
                            DisplayUtils.playSound(player, soundId);
                            break;
                        default: break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int frame = model.getCurrentFrame();

                if(lastFrame != frame) {
                    lastFrame = frame;
                    // With the 6-entry order, the view hides at frame 5. Nothing here sets alpha
                    // back.
                    if(frame == (model.getFrameOrder().length - 1)) {
                        view.setAlpha(0.0f);
                    }
                }
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, final int modelIndex, final GameImageView.ChangeKind kind) {
                // Plays the voice on every onEnded, whatever the ChangeKind.
                int soundId = soundIds.get(R.raw.racingcar_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class SpaceshipScene {
        /**
         * Spaceship: one 7-step model and SpaceshipBehavior.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(363.83035f);
            float y = DisplayUtils.scaleHeight(300.3698f);
            int width = DisplayUtils.toScaledWidth(408);
            int height = DisplayUtils.toScaledHeight(276);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_spaceship0, R.drawable.garage_spaceship1,
                    R.drawable.garage_spaceship2, R.drawable.garage_spaceship3,
                    R.drawable.garage_spaceship4, R.drawable.garage_spaceship5, R.drawable.garage_spaceship6});
            // Visits 1 to 6 and holds 6 for two steps.
            model.setFrameOrder(new int[]{1,2,3,4,5,6,6});
            model.setLooping(false);
            model.setDuration(733);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new SpaceshipBehavior(view));

            return view;
        }

        /**
         * Plays the rocket once, on the first change into frame 0. On any onEnded it plays the
         * voice and hides the view.
         */
        private static class SpaceshipBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int prevFrame;
            /**
             * Limits the rocket sound to one play per behavior.
             */
            private boolean launched;

            public SpaceshipBehavior(GameImageView view) {
                prevFrame = -1;
                launched = false;
                this.view = view;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.rocket, R.raw.spacerocket_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // Acts only when the frame has changed since the last tick.
                if(prevFrame != currentFrame) {
                    switch(currentFrame) {
                        case 0:
                            if(!launched) {
                                launched = true;
                                int soundId = soundIds.get(R.raw.rocket);
                                DisplayUtils.playSound(player, soundId);
                            }
                            break;
                        default: break;
                    }
                }
                // Stored on every tick, after the switch.
                prevFrame = currentFrame;
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // The voice plays at once, whatever the ChangeKind.
                int soundId = soundIds.get(R.raw.spacerocket_voice);
                DisplayUtils.playVoice(player, soundId);
                // view.post queues the alpha change on the view's message queue, so it runs after
                // this callback returns instead of inside it.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha(0.0f);
                    }
                });
            }
            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class TrainScene {
        /**
         * Train: one 4-step model and TrainBehavior, which whistles, moves and ends the animation
         * once the view passes exitX.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(452.91034f);
            float y = DisplayUtils.scaleHeight(348.3313f);
            int width = DisplayUtils.toScaledWidth(310);
            int height = DisplayUtils.toScaledHeight(184);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_train0, R.drawable.garage_train1,
                    R.drawable.garage_train2, R.drawable.garage_train3, R.drawable.garage_train4});
            // Four steps, 1 to 4, with no return to index 0.
            model.setFrameOrder(new int[]{1,2,3,4});
            model.setLooping(false);
            // Loop restart is set while looping stays false. TrainBehavior sets looping false
            // again at the exit.
            model.setLoopRestart(true);
            model.setDuration(467);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new TrainBehavior(view, scale));

            return view;
        }

        /**
         * Whistles once on frame 1 and starts moving once on frame 2. When the scaled right edge
         * reaches exitX it stops the whistle, hides the view and calls onAnimationEnded once.
         */
        private static class TrainBehavior implements ImageEventListener {
            private SoundPool player;
            private float speedScale;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int lastFrame;
            private int prevFrame;
            private float startScale;
            private int exitX;
            private boolean launched;
            private boolean exited;
            private int streamId;
            /**
             * Limits the whistle to the first change into frame 1.
             */
            private boolean whistled;

            public TrainBehavior(GameImageView view, float speedScale) {
                this.speedScale = speedScale;
                this.startScale =  speedScale;
                lastFrame = -1;
                prevFrame = -1;
                streamId = -1;
                whistled = false;
                // exitX is the negated result of toScaledWidth(0), compared with the scaled right
                // edge.
                exitX = -DisplayUtils.toScaledWidth(0);
                launched = false;
                this.view = view;
                exited = false;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.train2_opt, R.raw.train_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                if(lastFrame != currentFrame) {
                    // else-if: a launch on frame 2 happens only when the whistle branch did not
                    // run on the same tick.
                    if (!whistled && (currentFrame == 1)) {
                        whistled = true;
                        int soundId = soundIds.get(R.raw.train2_opt);
                        streamId = DisplayUtils.playSound(player, soundId);
                    } else if (currentFrame == 2){
                        if(!launched) {
                            launched = true;
                            // Example: scale 1 gives speed 2.4 at angle 180. Unlike the tractor,
                            // no per-tick increase follows.
                            model.setSpeedAndAngle(2.4f * speedScale, 180);
                            model.setMoving(true);
                        }
                    }
                    lastFrame = currentFrame;
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int frame = model.getCurrentFrame();

                // The scaled right edge: the scaled left edge plus startScale times width,
                // compared with exitX.
                float edgeX = computeScaleOffset(view, startScale) + (startScale * view.getWidth());
                if(!exited && (edgeX <= exitX)) {
                    exited = true;
                    model.setMoving(false);
                    // Stops the whistle stream, or passes -1 if frame 1 was never seen.
                    player.stop(streamId);
                    view.setAlpha(0.0f);
                    model.setLooping(false);
                    callbacks.onAnimationEnded();
                }
                prevFrame = frame;
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Plays the voice on every onEnded, whatever the ChangeKind.
                int soundId = soundIds.get(R.raw.train_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class TruckScene {
        /**
         * Truck: one 4-step model and TruckBehavior, which drives with angle 0 and ends once the
         * left edge reaches the longer screen side.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(348.81238f );
            float y = DisplayUtils.scaleHeight(366.4676f );
            int width = DisplayUtils.toScaledWidth(358);
            int height = DisplayUtils.toScaledHeight(168);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_truck0, R.drawable.garage_truck1,
                    R.drawable.garage_truck2, R.drawable.garage_truck3});
            // Four steps, 0 to 3, with no return to 0.
            model.setFrameOrder(new int[]{0,1,2,3});
            model.setLooping(false);
            model.setLoopRestart(true);
            model.setDuration(433);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new TruckBehavior(view, scale));

            return view;
        }

        /**
         * Starts bus_motor_5 once on frame 1, drives once from frame 2 at angle 0, and exits when
         * the scaled left edge reaches DisplayUtils.longerSide.
         */
        private static class TruckBehavior implements ImageEventListener {
            private SoundPool player;
            private float speedScale;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int lastFrame;
            private float startScale;
            private int prevFrame;
            private boolean exited;
            /**
             * Limits the engine to the first change into frame 1.
             */
            private boolean engineStarted;
            private int streamId;
            /**
             * Limits the launch to the first change into frame 2.
             */
            private boolean driving;

            public TruckBehavior(GameImageView view, float speedScale) {
                this.speedScale = speedScale;
                lastFrame = -1;
                streamId = -1;
                prevFrame = -1;
                engineStarted = false;
                driving = false;
                this.view = view;
                exited = false;
                startScale = speedScale;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.bus_motor_5, R.raw.truck_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }

            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }
            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();

                if(lastFrame != currentFrame) {
                    // else-if: a launch on frame 2 happens only when the engine branch did not run
                    // on the same tick.
                    if (!engineStarted && (currentFrame == 1)) {
                        engineStarted = true;
                        int soundId = soundIds.get(R.raw.bus_motor_5);
                        streamId = DisplayUtils.playSound(player, soundId);
                    } else if (currentFrame == 2){
                        if(!driving) {
                            driving = true;

                            // Example: scale 1 gives 2.6 at angle 0. Unlike the tractor, no
                            // per-tick increase follows.
                            model.setSpeedAndAngle(2.6f * speedScale, 0);
                            model.setMoving(true);
                        }
                    }
                    lastFrame = currentFrame;
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int frame = model.getCurrentFrame();

                // Only the scaled left edge is used here. No width is added, unlike the behaviors
                // that test the right edge against exitX.
                float edgeX = computeScaleOffset(view, startScale);

                // Example: with longerSide 1920, the truck exits once its scaled left edge reaches
                // 1920.
                if(!exited && (edgeX >= DisplayUtils.longerSide)) { // Off right screen
                    exited = true;
                    model.setMoving(false);
                    view.setAlpha(0.0f);
                    model.setLooping(false);
                    // Stops the engine stream from frame 1, or passes -1 if that frame was never
                    // seen.
                    player.stop(streamId);
                    callbacks.onAnimationEnded();
                }
                prevFrame = frame;
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Plays the voice on every onEnded, whatever the ChangeKind.
                int soundId = soundIds.get(R.raw.truck_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class CarScene {
        /**
         * Car: one 12-step model and CarBehavior, which honks, drives with increasing speed and
         * ends near the far screen side.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(320.5701f);
            float y = DisplayUtils.scaleHeight(377.96475f );
            int width = DisplayUtils.toScaledWidth(395);
            int height = DisplayUtils.toScaledHeight(153);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_car0, R.drawable.garage_car1,
                    R.drawable.garage_car2, R.drawable.garage_car3});
            // Indices 1, 2, 3 and 0 repeated three times.
            model.setFrameOrder(new int[]{1,2,3,0,1,2,3,0,1,2,3,0});
            model.setLooping(false);
            model.setDuration(467);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new CarBehavior(view, scale));

            return view;
        }

        /**
         * Honks once on frame 0, starts driving once on frame 4 and grows the speed each onTick
         * call while driving. It exits once the scaled left edge reaches exitThreshold.
         */
        private static class CarBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            /**
             * Fixed at construction from DisplayUtils.longerSide minus toScaledWidth(30).
             */
            private final int exitThreshold;
            private SparseIntArray soundIds;
            private float speedScale;
            private int lastFrame;
            private int prevFrame;
            private float startScale;
            private boolean driving;
            private boolean exited;
            private boolean honked;

            public CarBehavior(GameImageView view, float speedScale) {
                // Example: if longerSide is 1920 and toScaledWidth(30) returns 45, exitThreshold
                // is 1875.
                exitThreshold = DisplayUtils.longerSide - DisplayUtils.toScaledWidth(30);
                lastFrame = -1;
                prevFrame = -1;
                this.speedScale = speedScale;
                honked = false;
                driving = false;
                startScale = speedScale;
                this.view = view;
                exited = false;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.car1, R.raw.car_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();

                if(lastFrame != currentFrame) {
                    // The launch happens once, on the first change into frame 4.
                    if (!driving && (currentFrame == 4)){
                        driving = true;
                        model.setSpeedAndAngle(1.5f * speedScale, 0);
                        model.setMoving(true);
                    }
                    lastFrame = currentFrame;
                }

                // The increase follows the launch check, so at scale 1 the launch tick goes from
                // 1.5 to 1.6, and each later tick adds 0.1. Ten later ticks reach 2.6.
                if(driving) {
                    float speed = model.getSpeed();
                    speed += (speedScale * 0.1f);
                    model.setSpeed(speed);
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int frame = model.getCurrentFrame();

                // The horn check runs only when the frame differs from the previous draw.
                if(prevFrame != frame) {
                    // honked keeps the horn to one play, the first time onDrawn sees frame 0.
                    if(!honked && (frame == 0)) {
                        honked = true;
                        int soundId = soundIds.get(R.raw.car1);
                        DisplayUtils.playSound(player, soundId);
                    }
                }

                float edgeX = computeScaleOffset(view, startScale);
                // Example: with the threshold 1875 from above, the car exits on the first draw
                // where its scaled left edge is 1875 or more.
                if(!exited && (edgeX >= exitThreshold)) { // Off right screen
                    exited = true;
                    model.setMoving(false);
                    view.setAlpha(0.0f);
                    model.setLooping(false);
                    // No stream is stopped here. The horn was played without storing its stream
                    // id.
                    callbacks.onAnimationEnded();
                }
                prevFrame = frame;
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Plays the voice on every onEnded, whatever the ChangeKind.
                int soundId = soundIds.get(R.raw.car_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class BusScene {
        /**
         * Bus: one 4-step model and BusBehavior, which starts the engine in onDrawn and moves on
         * frame 2.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(449.78372f );
            float y = DisplayUtils.scaleHeight(370.62164f );
            int width = DisplayUtils.toScaledWidth(324);
            int height = DisplayUtils.toScaledHeight(168);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_bus0, R.drawable.garage_bus1,
                    R.drawable.garage_bus2});
            // Indices 1 and 2 alternate twice, with no return to 0.
            model.setFrameOrder(new int[]{1,2,1,2});
            model.setLooping(false);
            model.setLoopRestart(true);
            model.setDuration(667);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new BusBehavior(view, scale));

            return view;
        }

        /**
         * Starts the engine once on frame 0 in onDrawn, and starts moving in onTick on each
         * change to frame 2. It exits once the scaled left edge passes exitThreshold.
         */
        private static class BusBehavior implements ImageEventListener {
            private SoundPool player;
            private float speedScale;
            private GameImageView view;
            private boolean engineStarted;
            private SparseIntArray soundIds;
            private int streamId;
            private int lastFrame;
            private int prevFrame;
            private final int exitThreshold;
            private float startScale;
            private boolean exited;

            public BusBehavior(GameImageView view, float speedScale) {
                // exitThreshold lies beyond longerSide by toScaledWidth(40), so the left edge must
                // pass the far side before the bus exits.
                exitThreshold = DisplayUtils.longerSide + DisplayUtils.toScaledWidth(40);
                lastFrame = -1;
                prevFrame = -1;
                this.speedScale = speedScale;
                engineStarted = false;
                this.view = view;
                exited = false;
                startScale = speedScale;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.bus_motor_5, R.raw.bus_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();

                if(lastFrame != currentFrame) {
                    // There is no once-only flag. Each change into frame 2 resets the speed to
                    // 3*startScale and the duration to 200. Example: scale 1 gives speed 3 at
                    // angle 0.
                    if (currentFrame == 2){
                        model.setSpeedAndAngle(3f * startScale, 0);
                        model.setMoving(true);
                        model.setDuration( 200);
                    }
                    lastFrame = currentFrame;
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int frame = model.getCurrentFrame();

                if(prevFrame != frame) {
                    // The engine starts once, the first time onDrawn sees frame 0, and its stream
                    // is kept for the exit.
                    if(!engineStarted && (frame == 0)) {
                        engineStarted = true;
                        int soundId = soundIds.get(R.raw.bus_motor_5);
                        streamId = DisplayUtils.playSound(player, soundId);
                    }
                }

                // Uses speedScale here. It equals startScale, since neither changes after
                // construction.
                float edgeX = computeScaleOffset(view, speedScale);
                if(!exited && (edgeX >= exitThreshold)) { // Off right screen
                    exited = true;
                    model.setMoving(false);
                    view.setAlpha(0.0f);
                    // Stops the engine stream, or passes -1 if frame 0 was never drawn.
                    player.stop(streamId);
                    model.setLooping(false);
                    callbacks.onAnimationEnded();
                }
                prevFrame = frame;
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Plays the voice on every onEnded, whatever the ChangeKind.
                int soundId = soundIds.get(R.raw.bus_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class BoatScene {
        /**
         * Boat: one 6-step model and BoatBehavior.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(366.92383f);
            float y = DisplayUtils.scaleHeight(328.9936f);
            int width = DisplayUtils.toScaledWidth(402);
            int height = DisplayUtils.toScaledHeight(231);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_boat0, R.drawable.garage_boat1,
                    R.drawable.garage_boat2});
            // Indices 1 and 2 alternate three times, with no return to 0.
            model.setFrameOrder(new int[]{1,2,1,2,1,2});
            model.setLooping(false);
            model.setDuration(667);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new BoatBehavior(view));

            return view;
        }

        /**
         * Plays boat1 when onDrawn sees frame 0. After an ANIMATION tap it plays the voice 870 ms
         * later.
         */
        private static class BoatBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int prevFrame;

            public BoatBehavior(GameImageView view) {
                prevFrame = -1;
                this.view = view;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.boat1, R.raw.boat_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            /**
             * Empty: this behavior tracks frames only in onDrawn.
             */
            @Override
            public void onTick(GameCallbacks callbacks) {
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int frame = model.getCurrentFrame();

                if(prevFrame != frame) {
                    // There is no once-only flag. Every change into frame 0 seen by onDrawn plays
                    // boat1 again.
                    if(frame == 0) {
                        int soundId = soundIds.get(R.raw.boat1);
                        DisplayUtils.playSound(player, soundId);
                    }
                }
                // Stored on every draw, so the next draw compares with this one.
                prevFrame = frame;
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Any other ChangeKind plays no voice.
                if(kind == GameImageView.ChangeKind.ANIMATION) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int soundId = soundIds.get(R.raw.boat_voice);
                            DisplayUtils.playVoice(player, soundId);
                        }
                    }, 870);
                }
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class BikeScene {
        /**
         * Bike: one 3-step model over two drawables, with a single-cue sound player.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(444.90897f );
            float y = DisplayUtils.scaleHeight(323.88495f);
            int width = DisplayUtils.toScaledWidth(266);
            int height = DisplayUtils.toScaledHeight(217);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_bike0, R.drawable.garage_bike1});
            // Index 1 is held for two steps, then the order returns to 0.
            model.setFrameOrder(new int[]{1,1,0});
            model.setLooping(false);
            model.setDuration(667);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 2},
                            new int[]{R.raw.bike, R.raw.bike_voice})};
            // bike plays on frame 0, and bike_voice, the last entry, on frame 2 at voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class MotorbikeScene {
        /**
         * Motorbike: one 5-step model with a single-cue sound player.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(448.81793f );
            float y = DisplayUtils.scaleHeight(324.3452f);
            int width = DisplayUtils.toScaledWidth(290);
            int height = DisplayUtils.toScaledHeight(220);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_motorbike0, R.drawable.garage_motorbike1,
                    R.drawable.garage_motorbike2, R.drawable.garage_motorbike3});
            // Index 1 is held for two steps, then the order goes through 2 and 3 to 0.
            model.setFrameOrder(new int[]{1,1,2,3,0});
            model.setLooping(false);
            model.setDuration(633);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            SoundCue[] sounds = new SoundCue[]{
                    new SoundCue(new int[]{0, 4},
                            new int[]{R.raw.motorbike, R.raw.motorbike_voice})};
            // motorbike plays on frame 0, and motorbike_voice, the last entry, on frame 4 at
            // voiceVolume.
            view.addListener(new AnimalSoundPlayer(view, sounds[0]));

            return view;
        }
    }

    private static class HelicopterScene {
        /**
         * Helicopter: one 9-step model and HelicopterBehavior.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(378.41388f);
            float y = DisplayUtils.scaleHeight(324.22913f );
            int width = DisplayUtils.toScaledWidth(379);
            int height = DisplayUtils.toScaledHeight(256);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_helicopter0, R.drawable.garage_helicopter1,
                    R.drawable.garage_helicopter2, R.drawable.garage_helicopter3,
                    R.drawable.garage_helicopter4, R.drawable.garage_helicopter5,
                    R.drawable.garage_helicopter6, R.drawable.garage_helicopter7,
                    R.drawable.garage_helicopter8});
            // Visits 1 to 8 and holds 8 for two steps.
            model.setFrameOrder(new int[]{1,2,3,4,5,6,7,8,8});
            model.setLooping(false);
            model.setDuration(533);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new HelicopterBehavior(view));

            return view;
        }

        /**
         * Plays the rotor sound once on frame 0 in onDrawn. A tap hides the view and plays the
         * voice.
         */
        private static class HelicopterBehavior implements ImageEventListener {
            private SoundPool player;
            /**
             * Limits the rotor sound to the first time onDrawn sees frame 0.
             */
            private boolean soundPlayed;
            private int prevFrame;
            private GameImageView view;
            private SparseIntArray soundIds;

            public HelicopterBehavior(GameImageView view) {
                prevFrame = -1;
                soundPlayed = false;
                this.view = view;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.helicopter, R.raw.helicopter_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            /**
             * Empty: this behavior tracks frames only in onDrawn.
             */
            @Override
            public void onTick(GameCallbacks callbacks) {
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int frame = model.getCurrentFrame();
                if(prevFrame != frame) {
                    // Only a change of frame that lands on 0 before the sound has played starts
                    // the rotor.
                    if(!soundPlayed && (frame == 0)) {
                        soundPlayed = true;

                        int soundId = soundIds.get(R.raw.helicopter);
                        DisplayUtils.playSound(player, soundId);
                    }
                }
                prevFrame = frame;
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Hides on any onEnded, whatever the ChangeKind, through view.post. The voice
                // below starts at once without waiting for the hide.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setAlpha(0.0f);
                    }
                });
                int soundId = soundIds.get(R.raw.helicopter_voice);
                DisplayUtils.playVoice(player, soundId);
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class AmbulanceScene {
        /**
         * Ambulance: one 8-step model and AmbulanceBehavior.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(414.54205f);
            float y = DisplayUtils.scaleHeight(331.9701f);
            int width = DisplayUtils.toScaledWidth(307);
            int height = DisplayUtils.toScaledHeight(205);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_ambulance0, R.drawable.garage_ambulance1});
            // Indices 1 and 0 alternate four times, ending on 0.
            model.setFrameOrder(new int[]{1,0,1,0,1,0,1,0});
            model.setLooping(false);
            model.setDuration(367);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new AmbulanceBehavior(view));

            return view;
        }

        /**
         * Plays the siren each time onTick sees frame 0. After an ANIMATION tap it plays the
         * voice 500 ms later.
         */
        private static class AmbulanceBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int prevFrame;

            public AmbulanceBehavior(GameImageView view) {
                prevFrame = -1;
                this.view = view;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.ambulance, R.raw.ambulance_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // The siren plays on every change into frame 0, with no once-only flag.
                if(prevFrame != currentFrame) {
                    prevFrame = currentFrame;
                    switch(currentFrame) {
                        case 0:
                            int soundId = soundIds.get(R.raw.ambulance);
                            DisplayUtils.playSound(player, soundId);
                            break;
                        default: break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Any other ChangeKind plays no voice.
                if(kind == GameImageView.ChangeKind.ANIMATION) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int soundId = soundIds.get(R.raw.ambulance_voice);
                            DisplayUtils.playVoice(player, soundId);
                        }
                    }, 500);
                }
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }

    private static class AirplaneScene {
        /**
         * Airplane: one 3-step model and AirplaneBehavior.
         */
        public static GameImageView create(GameImageView view, float scale) {
            // Position
            float x = DisplayUtils.scaleWidth(358.1814f);
            float y = DisplayUtils.scaleHeight(286.73547f);
            int width = DisplayUtils.toScaledWidth(420);
            int height = DisplayUtils.toScaledHeight(283);

            // Model Init
            AnimationModel model = new AnimationModel();
            model.setFrameIds(new int[]{R.drawable.garage_airplane0, R.drawable.garage_airplane1,
                    R.drawable.garage_airplane2});
            // Index 1, then index 2 held for two steps, with no return to 0.
            model.setFrameOrder(new int[]{1,2,2});
            model.setLooping(false);
            model.setDuration(833);
            model.setFixedFrame(0);

            // Layout
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,height,
                    Gravity.TOP | Gravity.LEFT);

            params.leftMargin = (int)x;
            params.topMargin = (int)y;
            view.setLayoutParams(params);
            view.setModels(model);

            // Behavior
            view.addListener(new AirplaneBehavior(view));

            return view;
        }

        /**
         * Plays airplane on every change to frame 0. After an ANIMATION end it hides the view on
         * the next message and posts the voice for 500 later.
         */
        private static class AirplaneBehavior implements ImageEventListener {
            private SoundPool player;
            private GameImageView view;
            private SparseIntArray soundIds;
            private int prevFrame;

            public AirplaneBehavior(GameImageView view) {
                prevFrame = -1;
                this.view = view;
                soundIds = new SparseIntArray();
                loadSounds(R.raw.airplane, R.raw.airplane_voice);
            }

            private void loadSounds(int ...soundIds) {
                // Load all the sounds into memory
                Set<Integer> allSounds = new HashSet<>();
                for(int soundId: soundIds) {
                    allSounds.add(soundId);
                }
                player = DisplayUtils.createSoundPool(allSounds.size());

                for(int soundId: allSounds) {
                    int sampleId = player.load(view.getContext(), soundId, 1);
                    this.soundIds.put(soundId, sampleId);
                }
            }
            @Override
            public void onLoopEnded(GameCallbacks callbacks) {
                if(player != null) {
                    player.release();
                    player = null;
                }
                view = null;
            }

            @Override
            public void onTick(GameCallbacks callbacks) {
                AnimationModel model = view.getCurrentModelInUse();
                int currentFrame = model.getCurrentFrame();
                // Acts only when the frame has changed since the last tick.
                if(prevFrame != currentFrame) {
                    prevFrame = currentFrame;
                    switch(currentFrame) {
                        case 0:
                            int soundId = soundIds.get(R.raw.airplane);
                            DisplayUtils.playSound(player, soundId);
                            break;
                        default: break;
                    }
                }
            }

            @Override
            public void onPaused(GameCallbacks callbacks) {
                player.autoPause();
            }

            @Override
            public void onDrawn(GameCallbacks callbacks) {
            }

            @Override
            public void onResumed(GameCallbacks callbacks) {
                player.autoResume();
            }

            @Override
            public void onEnded(GameCallbacks callbacks, int modelIndex, GameImageView.ChangeKind kind) {
                // Any other ChangeKind neither hides the view nor plays the voice.
                if(kind == GameImageView.ChangeKind.ANIMATION) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            int soundId = soundIds.get(R.raw.airplane_voice);
                            DisplayUtils.playVoice(player, soundId);
                        }
                    }, 500);
                    // Posted after the delayed voice but with no delay, so the hide runs before
                    // the voice.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            view.setAlpha(0.0f);
                        }
                    });
                }
            }

            @Override
            public void onStopped(GameCallbacks callbacks) {
            }
        }
    }
}
