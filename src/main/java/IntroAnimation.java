/*
 * Plays a staged intro: a game image, a sound on/off prompt, a row of three logo slots that then
 * animate, and a final image set, each drawn centred on a black screen. loadResources must run
 * before render draws anything, since render skips drawing while images or images[1] is null. Each
 * render call draws the current stage and then ticks a shared stage timer, moving to the next
 * stage once the timer drops below 0. onKey only advances the prompt stage, and getResult reports
 * the sound choice once the last stage's timer has run down.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class IntroAnimation {
    private Image[] images;
    private Player player;
    private int soundOnKey;
    private int soundOffKey;
    private int stage;
    /**
     * A duration of -1 for stage 1 means its timer never counts down, so stage 1 lasts until
     * onKey sees soundOnKey or soundOffKey. This array is indexed by stage, so it needs one
     * entry per stage, 0 to 4.
     */
    private int[] stageDurations = new int[]{22, -1, 22, 37, 15};
    /**
     * Starts at stage 0's duration because field initialisers run in order; later stages get their
     * timer when the stage changes.
     */
    private int stageTimer = this.stageDurations[0];
    private int width;
    private int height;
    /**
     * Per-slot countdowns, decremented once per stage-3 render; a slot animates from the render
     * after its count reaches 0, and the counts are never reset.
     */
    private int[] cycleDelays = new int[]{3, 9, 15};
    private final byte[] frameSequence = new byte[]{10, 11, 9};
    /**
     * Each slot's position in frameSequence; starting at 0, 1 and 2 puts the three slots on
     * different frames.
     */
    private int[] frameIndex = new int[]{0, 1, 2};
    private boolean soundOn;

    public IntroAnimation(int soundOnKey, int soundOffKey, int width, int height) {
        this.soundOnKey = soundOnKey;
        this.soundOffKey = soundOffKey;
        this.width = width;
        this.height = height;
    }

    public final void loadResources(String soundPath) {
        // The order here fixes the images indices that render uses, e.g. index 1 holds game.png
        // and index 3 holds sound.png.
        String[] paths = new String[]{"/G+Logo/bg.png", "/G+Logo/game.png", "/G+Logo/xjoy.png", "/G+Logo/sound.png", "/G+Logo/sp.png", "/G+Logo/cp.png", "/G+Logo/logo0.png", "/G+Logo/logo1.png", "/G+Logo/logo2.png", "/G+Logo/logo3.png", "/G+Logo/logo4.png", "/G+Logo/logo5.png"};
        this.images = new Image[paths.length];
        try {
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = Image.createImage(paths[i]);
            }
            if (soundPath == null) {
                // no sound: the sound prompt stage ends on its own
                this.stageDurations[1] = 1;
                // Returning here also skips prefetch and realize and leaves player null, which
                // onKey and release check for.
                return;
            } else if (soundPath.endsWith(".mp3")) {
                this.player = Manager.createPlayer(getClass().getResourceAsStream(soundPath), "audio/mpeg");
            } else {
                this.player = Manager.createPlayer(getClass().getResourceAsStream(soundPath), "audio/midi");
            }
            this.player.prefetch();
            this.player.realize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void onKey(int key) {
        // stage 1 waits for the sound on/off choice
        if (this.stage == 1) {
            // If both keys are equal, this branch wins and sound is turned on.
            if (key == this.soundOnKey) {
                this.soundOn = true;
                try {
                    if (this.player != null) {
                        // Plays the sound once rather than looping.
                        this.player.setLoopCount(1);
                        this.player.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                this.stage++;
                // Loads stage 2's 22-frame timer here because stage 1's -1 timer would never
                // expire in render.
                this.stageTimer = this.stageDurations[this.stage];
            } else if (key == this.soundOffKey) {
                this.soundOn = false;
                if (this.player != null) {
                    this.player.close();
                }
                this.stage++;
                this.stageTimer = this.stageDurations[this.stage];
            }
        }
    }

    public final void render(Graphics g) {
        // Anchor 3 below is HCENTER|VCENTER and 33 is HCENTER|BOTTOM, so each image is centred on
        // the given point or sits on the bottom edge.
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        if (this.images != null && this.images[1] != null) {
            switch (this.stage) {
                case 0:
                    g.drawRegion(this.images[1], 0, 0, this.images[1].getWidth(), this.images[1].getHeight(), 0, this.width / 2, this.height / 2, 3);
                    break;
                case 1:
                    g.drawRegion(this.images[1], 0, 0, this.images[1].getWidth(), this.images[1].getHeight(), 0, this.width / 2, this.height / 2, 3);
                    g.drawRegion(this.images[3], 0, 0, this.images[3].getWidth(), this.images[3].getHeight(), 0, this.width / 2, this.height, 33);
                    break;
                case 2:
                    g.drawRegion(this.images[0], 0, 0, this.images[0].getWidth(), this.images[0].getHeight(), 0, this.width / 2, this.height / 2, 3);
                    // The side slots sit 52 pixels left and right of centre.
                    g.drawRegion(this.images[8], 0, 0, this.images[8].getWidth(), this.images[8].getHeight(), 0, (this.width / 2) - 52, this.height / 2, 3);
                    g.drawRegion(this.images[6], 0, 0, this.images[6].getWidth(), this.images[6].getHeight(), 0, this.width / 2, this.height / 2, 3);
                    g.drawRegion(this.images[7], 0, 0, this.images[7].getWidth(), this.images[7].getHeight(), 0, (this.width / 2) + 52, this.height / 2, 3);
                    break;
                case 3:
                    g.drawRegion(this.images[0], 0, 0, this.images[0].getWidth(), this.images[0].getHeight(), 0, this.width / 2, this.height / 2, 3);
                    Image leftImage = this.images[8];
                    Image centerImage = this.images[6];
                    Image rightImage = this.images[7];
                    // Each slot switches to animated frames either when its cycle delay reaches
                    // 0 or near the end of the stage. With a duration of 37, the thresholds are
                    // 12, 9 and 7 frames left.
                    if (this.stageTimer < this.stageDurations[this.stage] / 3) {
                        leftImage = this.images[this.frameSequence[this.frameIndex[0]]];
                    } else if (this.cycleDelays[0] == 0) {
                        leftImage = this.images[this.frameSequence[this.frameIndex[0]]];
                    }
                    if (this.stageTimer < this.stageDurations[this.stage] / 4) {
                        centerImage = this.images[this.frameSequence[this.frameIndex[1]]];
                    } else if (this.cycleDelays[1] == 0) {
                        centerImage = this.images[this.frameSequence[this.frameIndex[1]]];
                    }
                    if (this.stageTimer < this.stageDurations[this.stage] / 5) {
                        rightImage = this.images[this.frameSequence[this.frameIndex[2]]];
                    } else if (this.cycleDelays[2] == 0) {
                        rightImage = this.images[this.frameSequence[this.frameIndex[2]]];
                    }
                    g.drawRegion(leftImage, 0, 0, leftImage.getWidth(), leftImage.getHeight(), 0, (this.width / 2) - 52, this.height / 2, 3);
                    g.drawRegion(centerImage, 0, 0, centerImage.getWidth(), centerImage.getHeight(), 0, this.width / 2, this.height / 2, 3);
                    g.drawRegion(rightImage, 0, 0, rightImage.getWidth(), rightImage.getHeight(), 0, (this.width / 2) + 52, this.height / 2, 3);
                    // Counting down after drawing means a slot shows its new frame one render
                    // later: slot 0 (delay 3) reaches 0 on the third render, its index moves from
                    // 0 to 1, and the fourth render draws images[frameSequence[1]], that is
                    // images[11].
                    for (int i = 0; i < this.cycleDelays.length; i++) {
                        if (this.cycleDelays[i] > 0) {
                            this.cycleDelays[i] = this.cycleDelays[i] - 1;
                        }
                    }
                    for (int i = 0; i < this.frameIndex.length; i++) {
                        // Once a slot's delay is 0 its index advances every render, wrapping from
                        // 2 back to 0.
                        if (this.cycleDelays[i] == 0) {
                            this.frameIndex[i] = this.frameIndex[i] + 1;
                            if (this.frameIndex[i] >= this.frameSequence.length) {
                                this.frameIndex[i] = 0;
                            }
                        }
                    }
                    break;
                case 4:
                    g.drawRegion(this.images[0], 0, 0, this.images[0].getWidth(), this.images[0].getHeight(), 0, this.width / 2, this.height / 2, 3);
                    g.drawRegion(this.images[4], 0, 0, this.images[4].getWidth(), this.images[4].getHeight(), 0, (this.width / 2) - 52, this.height / 2, 3);
                    g.drawRegion(this.images[2], 0, 0, this.images[2].getWidth(), this.images[2].getHeight(), 0, this.width / 2, this.height / 2, 3);
                    g.drawRegion(this.images[5], 0, 0, this.images[5].getWidth(), this.images[5].getHeight(), 0, (this.width / 2) + 52, this.height / 2, 3);
                    break;
            }
            // A timer of 22 takes 23 renders to go below 0, so a stage lasts its duration plus one
            // frame; a timer of -1 never ticks.
            if (this.stageTimer >= 0) {
                this.stageTimer--;
                if (this.stageTimer < 0) {
                    this.stage++;
                    // Past the last stage, stage becomes 5, no case matches, and only the black
                    // fill is drawn.
                    if (this.stage < this.stageDurations.length) {
                        this.stageTimer = this.stageDurations[this.stage];
                    }
                }
            }
        }
    }

    public final int getResult() {
        // With stage 4's duration of 15, this holds after 15 renders of that stage, when the timer
        // has reached 0.
        if (this.stage == 4 && this.stageTimer <= 0) {
            // 1 means soundOnKey chose sound, and 0 means soundOffKey or no sound path.
            return this.soundOn ? 1 : 0;
        }
        return -1;
    }

    /**
     * Dropping images makes later render calls draw only the black fill.
     */
    public final void release() {
        this.images = null;
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }
}
