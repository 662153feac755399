/*
 * Runs a ten-event athletics game as a MIDlet: the constructor starts a thread whose run calls
 * initGame, which loads shared images and sounds into numbered stage slots and then stays in
 * showMainMenu until exit. Playing goes through runGame, which picks nations for lanes 1..4, shows
 * the torch scene and, for each event, calls loadEventRules and the image loaders before running
 * rounds of heats with runHeat, then awards medals and shows result screens. Each heat frame runs
 * drawScenery for the camera and background, updateAll to step, move, draw and score every lane
 * through stepAthlete, updateAthlete and updateResult, and drawStatusBar for gauges and rankings.
 * Lane state lives in parallel arrays indexed 1..4, and methods share fields such as eventType,
 * phase, cameraX, skipping and loopIndex, so they depend on the call order that runGame and
 * runHeat set. Positions are in world units with 128 per pixel, so >> 7 turns them into screen
 * offsets.
 */
package EldeRio;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    /**
     * Pixel row used by drawScenery as a cursor while it stacks background layers upwards.
     * drawScenery then resets it to three quarters of bufferHeight, the top edge from which
     * drawStatusBar frames its panel. showResultScreen reassigns it every frame.
     */
    int trackY = 0;
    /**
     * Runs this object's run method. The constructor starts it, so initGame and every screen loop
     * execute on this thread rather than in startApp.
     */
    Thread gameThread = new Thread(this);
    /**
     * Limits sound 4 to one play per heat. runGame clears it before each runHeat, and
     * drawScoreboard or updateResult set it when they play the sound.
     */
    boolean cheerPlayed = false;
    /**
     * Set only in initGame, from stage.shadowMode == 1. When true it gives the background layers
     * separate parallax speeds, keeps hurdles a four-lane race and lets several screens turn on
     * their wider labels through showRanking.
     */
    boolean challengeMode = false;
    /**
     * Set by an action key during a heat. While it is true, runHeat neither draws nor throttles,
     * advanceStart jumps straight to the start, and sounds that check it stay silent. runHeat
     * clears it at the start of a heat and once all lanes are done.
     */
    boolean skipping = false;
    int spareCounter = 0;
    /**
     * Sizes the spark arrays, which are indexed 0..sparkCount-1, unlike the lane arrays.
     */
    int sparkCount = 5;
    /**
     * Torch scene progress. drawTorch counts it up from 0 while the flame is on screen and starts
     * the sparks at 20. runGame resets it before the scene.
     */
    int scrollStep = 0;
    /**
     * Per-spark state for the torch scene. sparkX and sparkY move up and left by sparkDx and
     * sparkDy each frame, and sparkAngle swings back and forth by sparkDeltaAngle to tilt the two
     * strokes of each spark.
     */
    int[] sparkAngle = new int[sparkCount];
    int[] sparkDeltaAngle = new int[sparkCount];
    int[] sparkX = new int[sparkCount];
    int[] sparkY = new int[sparkCount];
    int[] sparkDx = new int[sparkCount];
    int[] sparkDy = new int[sparkCount];
    /**
     * Event ids 1..10 are the values of eventType and currentEvent, the indexes into recordValue
     * and recordIndex, and offsets into stage.wrapBuffer as 15 + id. EVENT_COUNT sizes those
     * arrays and, as selectedEvent, stands for all events in order.
     */
    int EVENT_SPRINT = 1;
    int EVENT_LONG_JUMP = 2;
    int EVENT_SHOT = 3;
    int EVENT_HIGH_JUMP = 4;
    int EVENT_400M = 5;
    int EVENT_HURDLES = 6;
    int EVENT_DISCUS = 7;
    int EVENT_POLE_VAULT = 8;
    int EVENT_JAVELIN = 9;
    int EVENT_1500M = 10;
    int EVENT_COUNT = 11;
    /**
     * Resource folders that the loaders put in front of image names; applyPalette also reads its
     * palette files from athletePath.
     */
    String athletePath = "/pics/athlete/";
    String accPath = "/pics/acc/";
    /**
     * Best mark per event id. Track events hold milliseconds for formatTime, and field events hold
     * hundredths for formatScore. initRecords seeds both arrays, and drawStatusBar replaces
     * recordValue when a lane beats it, storing that lane's nationId in recordIndex.
     */
    int[] recordValue = new int[EVENT_COUNT];
    int[] recordIndex = new int[EVENT_COUNT];
    boolean[] athleteDone = new boolean[EVENT_COUNT];
    /**
     * Recomputed every frame by whichever screen is running, from that screen's own size test, and
     * in most of them from challengeMode too. When it is true, extra labels such as place numbers
     * and captions are drawn.
     */
    boolean showRanking = false;
    /**
     * Per-event rule flags. loadEventRules resets them all to defaults and then applies the
     * overrides for the current event, so they hold only after it has run for the current
     * eventType.
     */
    boolean hasAimMode = false;
    /**
     * When true, each heat moves and draws only its active lane, and runGame gives each of the
     * four lanes its own heats. When false, all four lanes race together and only lanes
     * 1..playerCount get a heat.
     */
    boolean isSolo = false;
    boolean hasFixedWind = false;
    /**
     * When true, a lane whose stamina is 10 or less can play the idle frames in updateAthlete.
     * loadEventRules turns it off for shot, discus, javelin, high jump and pole vault.
     */
    boolean autoRun = false;
    /**
     * Chooses the ranking direction. When true, bestValue and lastScore start at 0 and the larger
     * mark wins; when false, they start at 999999 and the smaller wins.
     */
    boolean isHigherBetter = false;
    boolean hasPowerGauge = true;
    /**
     * When true, runGame marks every lane done after one round, and drawScoreboard may grey out
     * other player lanes. loadEventRules leaves it on only for sprint, 400 m, hurdles and 1500 m.
     */
    boolean showGateScore = false;
    /**
     * Base of an automatic lane's random push in stepAthlete. Each unit adds 2 to the stamina it
     * gains per frame, so larger values make computer athletes faster.
     */
    int jumpPower = 8;
    /**
     * speedFactor = speedBase + speedBonus is added to an automatic lane's stamina on every
     * running frame. loadEventRules recomputes it after it picks speedBase.
     */
    int speedBase = 50;
    int speedFactor = 50;
    /**
     * Distance before trackLength at which an automatic lane starts calling triggerAction in
     * stepAthlete. The point moves 125 units further for each place in rankPlace.
     */
    int maxStrength = 500;
    /**
     * Running frames cycle through 0..animCycleLength-1 and are drawn from image slot animOffset +
     * animFrame. The throws use offset 19, so their run-up frames come from the event images.
     */
    int animCycleLength = 9;
    int animOffset = 10;
    /**
     * Right shift applied to stamina for both forward motion and stride timing. Discus uses 2 and
     * shot uses 3, so their run-ups move at a quarter or an eighth of the speed.
     */
    int speedShift = 0;
    /**
     * Wall-clock time taken near the end of each runHeat frame. elapsedTime adds the milliseconds
     * since then to elapsedMs, so a time read between frames still advances.
     */
    long startTimeMs = 0L;
    /**
     * Scratch values of drawPole, drawJavelin and drawDiscus: a start point and an end point in
     * pixels, and the angle between them from stage.findAngle. Each call for each lane overwrites
     * them.
     */
    int trajectoryAngle = 0;
    int pointX = 0;
    int pointY = 0;
    int targetX = 0;
    int targetY = 0;
    /**
     * Shared loop counter used by runHeat, updateAll, drawStatusBar, runEvent, runGame and
     * pickUniqueNation. A method looping on it must not call another method that also loops on it.
     */
    int loopIndex = 0;
    /**
     * Added to speedBase to give speedFactor.
     */
    int speedBonus = 9;
    /**
     * Inclusive range of events for runGame, set by showMainMenu from selectedEvent. currentEvent
     * walks through it and is copied into eventType.
     */
    int firstEvent = 0;
    int lastEvent = 0;
    int currentEvent = 0;
    /**
     * Attempt within the current round, shown as attemptNumber/maxAttempts. It also feeds the
     * automatic push in stepAthlete.
     */
    int attemptNumber = 0;
    int maxAttempts = 0;
    boolean barFalling = false;
    int barLift = 0;
    int barVelocity = 0;
    /**
     * Current bar height in hundredths for high jump and pole vault, compared with -(5 ×
     * liftHeight / 3) in updateResult. cutoffMarkB, C and D are the thresholds at which the
     * per-round rise in runGame shrinks from 15 to 10, 5 and 1.
     */
    int cutoffMark = 0;
    int cutoffMarkB = 0;
    int cutoffMarkC = 0;
    int cutoffMarkD = 0;
    /**
     * Number of triggerAction calls after which a grounded lane stops running. It is 1 for the
     * field events and 999 for the running events, where the run therefore never stops early.
     */
    int minPerformanceGate = 1;
    /**
     * Lane row used when only one lane is drawn: 2 for high jump and pole vault, 3 otherwise.
     */
    int soloRow = 3;
    Display display;
    DecathlonCanvas stage;
    /**
     * Main menu items are 1-based. menuCount and menuEnabled bound the cycling in runMenu.
     */
    String[] menuLabels = new String[10];
    boolean[] menuEnabled = new boolean[10];
    int menuCount = 2;
    int menuIndex = 1;
    /**
     * Length of the run in world units, 128 per pixel. For running events it is the finish. For
     * field events it is the board or line beyond which marks are measured.
     */
    int trackLength = 0;
    /**
     * Human lanes are 1..playerCount. showMainMenu cycles it through 1..4 and sets 0 for the game
     * started when stage.ready is false.
     */
    int playerCount = 1;
    /**
     * Event chosen in the menu, from 1 to EVENT_COUNT. EVENT_COUNT makes runGame run events 1..10.
     */
    int selectedEvent = 1;
    int eventType = EVENT_COUNT;
    /**
     * Parallax scroll offsets in world units, each wrapped into one image width by drawScenery.
     * yLayer1 moves at half camera speed, and outside challengeMode all four share its value.
     */
    int yFarOff1 = 0;
    int yFarOff2 = 0;
    int yLayer1 = 0;
    int yLayer2 = 0;
    /**
     * cameraX wrapped into 50000 units, minus 10000. drawOverlay uses it to place the repeating
     * distance marker.
     */
    int scoreMark = 0;
    /**
     * Widths of background images 160, 161 and 162 multiplied by 128, used as the wrap periods for
     * the parallax offsets.
     */
    int bgX1 = 0;
    int bgY1 = 0;
    int bgY2 = 0;
    /**
     * Lane at each place 1..4, filled from the place arrays by rankByPosition, rankByScore or
     * rankByTotal. awardMedals and drawScoreboard read it.
     */
    int[] rankOrder = new int[5];
    /**
     * Nation under the cursor in pickNation, from 1 to stage.spriteCount.
     */
    int selectedIndex = 1;
    int dummyCounter = 0;
    int frameSkip = 3;
    int[] sparkBuffer = new int[50];
    String[] recordNames = new String[10];
    /**
     * Heat clock in milliseconds. runHeat adds a fixed 103 per phase-1 frame, so a race's time
     * follows its frame count.
     */
    long elapsedMs = 0L;
    int lastFrameTick = 0;
    /**
     * Frame counter that wraps to 0 after 1000. Modulo tests on it drive the blinking in every
     * screen.
     */
    int frameTick = 0;
    /**
     * Frames since all tracked lanes were done; after 100 of them the heat ends without a key
     * press.
     */
    int finishCount = 0;
    /**
     * Countdown ticks advanced by advanceStart; reaching 170 starts the race.
     */
    int phaseTick = 0;
    boolean soundPlayed = false;
    /**
     * Heat state: 0 waiting for the start, 1 running, 2 all lanes done with results on screen, 3
     * heat over.
     */
    int phase = 0;
    /**
     * Next finishing place in the heat. runHeat sets it to 1, and updateResult hands it out and
     * then increments it.
     */
    int placeCounter = 0;
    /**
     * Medal counts per lane for the whole game. awardMedals adds to them and resetAthlete clears
     * them.
     */
    int[] wins = new int[5];
    int[] secondPlaces = new int[5];
    int[] thirdPlaces = new int[5];
    int[] lookIndex = new int[5];
    int[] lookSlot = new int[5];
    /**
     * Set to 1 once a lane's attempt has failed or ended without a valid mark. After that,
     * updateResult stops scoring the lane, stepAthlete drains its stamina twice as hard, and the
     * status bar shows the failure text.
     */
    int[] foulFlag = new int[5];
    /**
     * Failed attempts in the current round. runGame stops giving a lane heats once this reaches
     * maxAttempts.
     */
    int[] attemptsUsed = new int[5];
    /**
     * 1 when a lane has finished the event. runGame sets it after each round, and drawScoreboard
     * greys those lanes.
     */
    int[] doneFlag = new int[5];
    /**
     * 1 after a lane clears the bar in updateResult; the lane gets no more heats in this round.
     */
    int[] overLimit = new int[5];
    /**
     * Place by distance run, from rankByPosition; resetLane starts it at the lane index.
     */
    int[] rankAll = new int[5];
    /**
     * The lane's best mark in the current event. runGame starts it at 0 or at 999999, depending on
     * isHigherBetter.
     */
    int[] bestValue = new int[5];
    /**
     * Implement velocity set at release by triggerAction. 0 means nothing is in flight, which is
     * also what lets the athlete keep moving forward.
     */
    int[] forwardVelocity = new int[5];
    int[] fallVelocity = new int[5];
    /**
     * Mark of the lane's current attempt; runGame resets it before each heat.
     */
    int[] lastScore = new int[5];
    /**
     * Per lane, the screen x of the hurdle being tested, written by updateHurdles.
     */
    int[] screenXTemp = new int[5];
    /**
     * Per lane and hurdle slot: 0 standing, 1 knocked down. The hurdle image is 31 + state.
     */
    int[][] hurdleState = new int[5][11];
    /**
     * Game points: 10000 per win, 100 per second place and 1 per third place, ranked by
     * rankByTotal.
     */
    int[] pointsAccum = new int[5];
    /**
     * Screen x of the sprite's left edge and ground row of the lane, both recomputed by
     * updateAthlete on every frame.
     */
    int[] screenX = new int[5];
    int[] groundY = new int[5];
    /**
     * Implement or pole-plant position, stored as world units plus centerX << 7, with its height
     * in pixels × 128 in yPos. targetPos 0 means none is set.
     */
    int[] targetPos = new int[5];
    int[] yPos = new int[5];
    int[] stumbleCount = new int[5];
    /**
     * 0 for lanes chosen by a player in pickNation, 1 for lanes filled by pickUniqueNation. Lanes
     * with 1 take the automatic branch of stepAthlete.
     */
    int[] isAutomatic = new int[5];
    /**
     * Extra stamina an automatic lane gains per running frame; stepAthlete rerolls it every 21
     * frames.
     */
    int[] idleTimer = new int[5];
    /**
     * Athlete position in world units, 128 per pixel. resetLane starts lane n at n × 100 - 1400.
     */
    int[] worldX = new int[5];
    /**
     * Sprite frame, added to animOffset to get the image slot: 0..animCycleLength-1 while running,
     * 9..11 in the air, 12..14 idle, and 6 once a shot or discus is released.
     */
    int[] animFrame = new int[5];
    /**
     * The lane's place. updateResult writes it as finishing order, and rankByScore and rankByTotal
     * write it as ranking. drawScoreboard uses it for row position, and stepAthlete uses it for
     * the automatic trigger distance.
     */
    int[] rankPlace = new int[5];
    /**
     * Speed and power of the lane. Forward motion is stamina >> speedShift units per frame, and
     * the power bar is stamina >> 4 pixels wide.
     */
    int[] stamina = new int[5];
    /**
     * Stride timer: a new running frame starts once it passes 4.
     */
    int[] stepTimer = new int[5];
    /**
     * Frames since the automatic push was last rerolled.
     */
    int[] idleCounter = new int[5];
    /**
     * Fatigue from key presses, capped at 700 by addFatigue and halved on each frame without a
     * key; drawn as the red bar.
     */
    int[] stressLevel = new int[5];
    /**
     * Height above the ground as a negative number, 0 when grounded. Sprites are raised by
     * liftHeight >> 4 pixels. Takeoffs set it to -1, -2 or -5 so that the airborne branch of
     * updateAthlete takes over.
     */
    int[] liftHeight = new int[5];
    /**
     * Calls to triggerAction in this heat, checked against minPerformanceGate.
     */
    int[] actionCount = new int[5];
    /**
     * Vertical speed added to liftHeight on each airborne frame, with gravity added to it
     * afterwards.
     */
    int[] velocityY = new int[5];
    /**
     * Nation per lane, used as an icon index and, as wrapBuffer[40 + id], for the name.
     */
    int[] nationId = new int[5];
    /**
     * Pixel offsets per image slot, applied when athlete sprites are drawn. loadEventImages zeroes
     * and then sets them for each event.
     */
    int[] spriteOffsetX = new int[256];
    int[] spriteOffsetY = new int[256];
    boolean[] hasCrossed = new boolean[5];
    /**
     * hasFinished marks the end of a lane's run or flight. isDone is the per-event finish test
     * from updateDnfFlags, which allFinished reads.
     */
    boolean[] hasFinished = new boolean[5];
    boolean[] isDone = new boolean[5];
    int[] foulCount = new int[5];
    /**
     * Set when # aborts a heat; runGame's event loop stops on it.
     */
    boolean quitFlag = false;
    /**
     * Camera position in world units. The screen x of a world point is (x - cameraX) >> 7 plus
     * centerX.
     */
    int cameraX = 0;

    /**
     * Body of gameThread. initGame runs the whole game and ends by calling notifyDestroyed.
     */
    public void run() {
        initGame();
    }

    public MainPRG() {
        // stage is null on construction, so this creates the canvas and starts the game thread.
        // That thread may start drawing before startApp makes the canvas current.
        if(this.stage == null) {
            this.stage = new DecathlonCanvas();
            this.display = Display.getDisplay(this);
            this.gameThread.start();
        }
    }

    public void pauseApp() {
        // Clears the current displayable; the game thread keeps running.
        this.display.setCurrent(null);
    }

    public void startApp() {
        this.display.setCurrent(this.stage);
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    void quit() {
        this.notifyDestroyed();
    }

    /**
     * Per-frame control of one lane, run for every lane before any lane moves. It first applies
     * drag, then lets either the automatic driver or the player's keys add stamina, and finally
     * refreshes the lane's isDone flag through updateDnfFlags.
     */
    void stepAthlete(int index, int laneIndex) {
        // Drag applies while grounded, and always in shot and discus: one eighth of stamina plus
        // one. Stamina 400 drops to 349, and after a foul the second step takes 175 more and
        // leaves 174, so a fouled lane slows quickly.
        if(((this.liftHeight[index] >= 0?1:0) | ((this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0))) != 0) {
            this.stamina[index] -= (this.stamina[index] >> 3) + this.stage.sign(this.stamina[index]);
            if(this.foulFlag[index] == 1) {
                this.stamina[index] -= (this.stamina[index] >> 1) + this.stage.sign(this.stamina[index]);
            }
        }

        // Automatic driver: taken for lanes with isAutomatic 1, for each lane other than the active
        // one, and for every lane while stage.ready is false.
        if(((this.isAutomatic[index] == 1?1:0) | (!this.stage.ready?1:0) | (index != laneIndex?1:0)) != 0) {
            ++this.idleCounter[index];
            if(this.idleCounter[index] > 20) {
                // Shift binds looser than +, so this is (jumpPower + attemptNumber + r) << 1 with
                // r from randomBelow(6). jumpPower 3 in attempt 1 with r 2 gives 12.
                this.idleTimer[index] = this.jumpPower + (this.attemptNumber + this.stage.randomBelow(6)) << 1;
                this.idleCounter[index] = 0;
            }

            if(!this.hasFinished[index]) {
                if(((this.phase == 1?1:0) & ((this.liftHeight[index] >= 0?1:0) | ((this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)))) != 0) {
                    // During the run the automatic athlete gains idleTimer + speedFactor each
                    // frame, e.g. 12 + 59 = 71 with speedBase 50 and speedBonus 9.
                    this.stamina[index] += this.idleTimer[index] + this.speedFactor;
                }

                // Automatic takeoff or release once the lane is past trackLength - maxStrength +
                // 125 × rankPlace. In long jump a lane in place 1 triggers from 25000 - 1500 + 125
                // = 23625. In sprint, 400 m and 1500 m, triggerAction only increments actionCount.
                if(this.worldX[index] > this.trackLength - this.maxStrength + 125 * this.rankPlace[index]) {
                    this.triggerAction(index);
                }
            }
        } else if(((!this.hasFinished[index]?1:0) & (this.phase == 1?1:0)) != 0) {
            // Players use 2 or down to jump or release, and 1 or right to build power.
            boolean jumpPressed = this.stage.isKeyPressed(Canvas.KEY_NUM2) | this.stage.downPressed();
            boolean powerPressed = this.stage.isKeyPressed(Canvas.KEY_NUM1) | this.stage.rightPressed();
            if(((this.liftHeight[index] >= 0?1:0) | ((this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0))) != 0) {
                // On the ground, the jump key triggers the action, adding one last burst of
                // fatigue and stamina in field events. The power key pumps stamina through
                // addFatigue. With no key, stress is halved, so it falls quickly between presses.
                if(jumpPressed) {
                    if(((this.eventType == this.EVENT_SHOT?1:0) | (this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_JAVELIN?1:0) | (this.eventType == this.EVENT_LONG_JUMP?1:0) | (this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0)) != 0) {
                        this.addFatigue(index);
                    }

                    this.triggerAction(index);
                } else if(powerPressed) {
                    this.addFatigue(index);
                } else {
                    this.stressLevel[index] -= this.stressLevel[index] >> 1;
                }
            }
        }

        // Runs for every lane, finished or not, so isDone follows the latest state.
        this.updateDnfFlags(index);
    }

    /**
     * Each power press adds 20 stress, capped at 700. During the run it also adds 85 + r - (stress
     * >> 5) stamina, with r from randomBelow(10). Gains shrink as stress builds: at stress 20 a
     * press gives 85 + r, and at 640 it gives 65 + r.
     */
    void addFatigue(int index) {
        this.stressLevel[index] += 20;
        if(this.stressLevel[index] > 700) {
            this.stressLevel[index] = 700;
        }

        if(this.phase == 1) {
            this.stamina[index] += this.stage.randomBelow(10) + 85 - (this.stressLevel[index] >> 5);
        }

    }

    /**
     * Camera target in world units for drawScenery. Index 0 is the preview camera and returns
     * trackLength. Shared heats aim bufferWidth × 16 units ahead of the runner. Solo heats aim
     * bufferWidth × 33 ahead, and in the throws they follow the implement once it has a targetPos.
     * With bufferWidth 128, the shared lead is 2048 units, so the runner settles about 16 px left
     * of centre.
     */
    long positionOf(int index) {
        if(index == 0) {
            return this.trackLength;
        } else {
            return this.isSolo?(((this.eventType == this.EVENT_JAVELIN?1:0) | (this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)) != 0?(this.targetPos[index] == 0?(this.worldX[index] + (this.stage.bufferWidth << 5) + this.stage.bufferWidth):(this.targetPos[index] - (this.stage.bufferWidth << 5) - this.stage.bufferWidth)):(this.worldX[index] + (this.stage.bufferWidth << 5) + this.stage.bufferWidth)):(this.worldX[index] + (this.stage.bufferWidth << 4));
        }
    }

    /**
     * Start sequence driven by phaseTick, which rises by randomBelow(3) + 3 each frame. Nothing is
     * shown below 100. Image 7 shows from 100 to 149 and from 160 to 169, image 8 shows from 150
     * to 159 with sound 3 played once, and at 170 phase 1 begins.
     */
    void advanceStart() {
        if(((this.phaseTick >= 100?1:0) & (this.phaseTick < 150?1:0) | (this.phaseTick >= 160?1:0) & (this.phaseTick < 170?1:0)) != 0) {
            this.stage.drawImageAt(7, this.stage.bufferWidth - this.stage.getImageWidth(7) - 2, 5, this.stage.anchorTopLeft);
        }

        if(((this.phaseTick >= 150?1:0) & (this.phaseTick < 160?1:0)) != 0) {
            // Image 8 is placed using image 7's width, so both appear at the same spot.
            this.stage.drawImageAt(8, this.stage.bufferWidth - this.stage.getImageWidth(7) - 2, 5, this.stage.anchorTopLeft);
            if(!this.soundPlayed) {
                if(!this.skipping) {
                    this.stage.playSound(3, 100, 100, 1);
                }

                this.soundPlayed = true;
            }
        }

        if(this.phaseTick >= 170) {
            this.phase = 1;
        }

        // A skipped start jumps past 170, so the next call starts the race.
        if(this.skipping) {
            this.phaseTick = 171;
        } else {
            this.phaseTick += this.stage.randomBelow(3) + 3;
        }

    }

    /**
     * Draws the track markings for the current event, plus the bar animation of high jump and pole
     * vault. The bar is advanced before the canDraw check, so it keeps moving while a skipped heat
     * runs undrawn. At most one of the start, finish and distance markers is drawn per frame,
     * tracked by drawn.
     */
    void drawOverlay(int laneY) {
        int drawn = 0;
        int slant = 0;
        int markerX = 0;
        // updateResult sets barFalling after a failed clearance. barLift then falls, with
        // barVelocity growing by 1 per frame. Each time barLift goes below zero the velocity
        // reverses at half speed, which makes the bar bounce. runHeat resets barLift to
        // cutoffMark / 10 with no motion.
        if(this.barFalling) {
            this.barLift -= this.barVelocity;
            if(this.barLift < 0) {
                this.barVelocity = -(this.barVelocity >> 1);
            } else {
                ++this.barVelocity;
            }
        }

        if(!this.stage.canDraw) {
            return;
        }

        this.stage.g.setColor(230, 225, 225);
        // Start-line marker while the camera is within 40000 units of world 0. markerX is the
        // screen x of world 0, and slant leans the post away from the centre: cameraX 12800 gives
        // markerX = centerX - 100 and a slant of -100 >> 4 = -7.
        if(drawn == 0 && ((this.eventType != this.EVENT_SHOT?1:0) & (this.eventType != this.EVENT_DISCUS?1:0)) != 0 && this.cameraX < 40000) {
            markerX = -(this.cameraX >> 7) + this.stage.centerX;
            slant = markerX - this.stage.centerX >> 4;
            this.stage.drawPrimitive(0, markerX + 2, laneY - 18, markerX + 2 + slant, laneY - 5);
            this.stage.drawText(0, markerX + slant, laneY, this.stage.wrapBuffer[2], 0);
            drawn = 1;
        }

        // Finish marker for running events while the camera is within 40000 units of trackLength.
        if(drawn == 0 && ((this.eventType == this.EVENT_SPRINT?1:0) | (this.eventType == this.EVENT_400M?1:0) | (this.eventType == this.EVENT_1500M?1:0) | (this.eventType == this.EVENT_HURDLES?1:0)) != 0 && this.cameraX > this.trackLength - 40000) {
            markerX = -(this.cameraX - this.trackLength >> 7) + this.stage.centerX;
            slant = markerX - this.stage.centerX >> 4;
            this.stage.drawPrimitive(0, markerX, laneY - 18, markerX + slant, laneY - 5);
            this.stage.drawText(0, markerX + slant, laneY, this.stage.wrapBuffer[3], 0);
            drawn = 1;
        }

        // Between those two, a marker repeats every 50000 units, placed from scoreMark. Its label
        // is cameraX / 50000 × 100 with integer division, so cameraX 120000 shows 200.
        if(drawn == 0 && ((this.eventType == this.EVENT_SPRINT?1:0) | (this.eventType == this.EVENT_400M?1:0) | (this.eventType == this.EVENT_1500M?1:0)) != 0 && ((this.cameraX < this.trackLength - 25000?1:0) & (this.cameraX > 25000?1:0)) != 0) {
            markerX = -(this.scoreMark >> 7) + this.stage.centerX;
            slant = markerX - this.stage.centerX >> 4;
            this.stage.drawPrimitive(0, markerX, laneY - 18, markerX + slant, laneY - 5);
            this.stage.drawText(0, markerX + slant, laneY, new StringBuffer().append("").append(this.cameraX / 50000 * 100).toString(), 0);
            drawn = 1;
        }

        // Landing area for long jump and the throws. Colour fills from 9 px past the trackLength
        // point to the right edge, starting at the left edge when that point is off screen, and
        // the line at markerX + 5 marks the board.
        markerX = -(this.cameraX - this.trackLength >> 7) + this.stage.centerX - 3;
        if(((this.eventType == this.EVENT_LONG_JUMP?1:0) | (this.eventType == this.EVENT_JAVELIN?1:0) | (this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)) != 0) {
            if(((this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_JAVELIN?1:0)) != 0) {
                this.stage.g.setColor(80, 150, 50);
            } else {
                this.stage.g.setColor(230, 190, 150);
            }

            if(this.stage.bufferWidth - (markerX + 9) > 0) {
                if(markerX + 9 > 0) {
                    this.stage.drawPrimitive(2, markerX + 9, laneY - 17, this.stage.bufferWidth - (markerX + 9), 16);
                } else {
                    this.stage.drawPrimitive(2, 0, laneY - 17, this.stage.bufferWidth, 16);
                }
            }

            this.stage.g.setColor(230, 190, 190);
            this.stage.drawPrimitive(0, markerX + 5, laneY - 18, markerX + 5, laneY - 1);
        }

        // High jump and pole vault: stacked mats, a tall white upright, a takeoff line and the red
        // bar.
        if(((this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0)) != 0) {
            markerX = -(this.cameraX - this.trackLength >> 7) + this.stage.centerX - 6;
            this.stage.g.setColor(120, 120, 190);
            this.stage.drawPrimitive(2, markerX + 1, laneY - 17, 22, 5);
            this.stage.drawPrimitive(2, markerX + 2, laneY - 13, 22, 6);
            this.stage.drawPrimitive(2, markerX + 3, laneY - 8, 60, 6);
            this.stage.g.setColor(150, 150, 230);
            this.stage.drawPrimitive(2, markerX + 1, laneY - 23, 60, 5);
            this.stage.drawPrimitive(2, markerX + 2, laneY - 18, 60, 5);
            this.stage.drawPrimitive(2, markerX + 3, laneY - 13, 60, 5);
            this.stage.g.setColor(255, 255, 255);
            this.stage.drawPrimitive(0, markerX + 0, laneY - 68, markerX + 0, laneY - 18);
            this.stage.g.setColor(230, 190, 190);
            this.stage.drawPrimitive(0, markerX - 6, laneY - 18, markerX - 4, laneY - 1);
            this.stage.g.setColor(255, 0, 0);
            // The red bar is drawn barLift / 2 pixels higher than its rest position; see
            // barFalling above.
            this.stage.drawPrimitive(0, markerX, laneY - (this.barLift >> 1) - 20, markerX + 4, laneY - (this.barLift >> 1) - 7);
            if(this.eventType == this.EVENT_POLE_VAULT) {
                this.stage.g.setColor(50, 35, 35);
                this.stage.drawPrimitive(0, markerX - 1, laneY - 12, markerX, laneY - 11);
            }
        }

    }

    /**
     * Draws the front upright of the high-jump or pole-vault stand. updateAll calls this after all
     * athletes, so athletes pass between this post and the back one drawn in drawOverlay.
     */
    void drawMarker(int laneY) {
        if(!this.stage.canDraw) {
            return;
        }

        if(((this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0)) != 0) {
            int barX = -(this.cameraX - this.trackLength >> 7) + this.stage.centerX - 6;
            this.stage.g.setColor(255, 255, 255);
            this.stage.drawPrimitive(0, barX + 5, laneY - 62, barX + 5, laneY - 4);
        }

    }

    /**
     * Draws one lane's six hurdles and handles contact with them. They stand at (k + 0.5) ×
     * trackLength / 8 for k = 1..6. With trackLength 68500 the spacing is 8562, so the first
     * hurdle is at 12843 units and the last at 55653. Each lane's set is shifted 7 px left per
     * lane index and drawn 4 px lower per row. With flag false, as the preview passes, hurdles are
     * drawn without collisions.
     */
    void updateHurdles(int laneIndex, int rowIndex, int baseY, boolean flag) {
        int hurdleY = baseY + (rowIndex << 2) - 20;
        int spacing = this.trackLength >> 3;
        int offset = (spacing >> 1) - this.cameraX;

        for(int slot = 1; slot <= 6; ++slot) {
            offset += spacing;
            this.screenXTemp[laneIndex] = (offset >> 7) + this.stage.centerX - laneIndex * 7;
            int image = 31 + this.hurdleState[laneIndex][slot];
            // Only hurdles within half an image width of the screen are drawn and tested, so
            // off-screen hurdles are never hit.
            if(((this.screenXTemp[laneIndex] + (this.stage.getImageWidth(image) >> 1) > 0?1:0) & (this.screenXTemp[laneIndex] < this.stage.bufferWidth + (this.stage.getImageWidth(image) >> 1)?1:0)) != 0) {
                this.stage.drawImageAt(image, this.screenXTemp[laneIndex], hurdleY, this.stage.anchorBottomCenter);
                // computer athletes jump when they reach a hurdle
                if(this.isAutomatic[laneIndex] == 1 && ((this.stage.absInt(this.screenX[laneIndex] - (this.screenXTemp[laneIndex] - 10)) < 10 + this.stage.randomBelow(5)?1:0) & (this.liftHeight[laneIndex] >= 0?1:0)) != 0) {
                    this.velocityY[laneIndex] = -25;
                    this.liftHeight[laneIndex] = -1;
                }

                // running into a hurdle knocks it down and halves the speed
                if(this.stage.absInt(this.screenX[laneIndex] - (this.screenXTemp[laneIndex] - 10)) < 5 & this.liftHeight[laneIndex] >= 0 & flag) {
                    this.stamina[laneIndex] = this.stamina[laneIndex] >> 1;
                    // The hurdle stays knocked down until resetLane clears the lane's slots for
                    // the next heat.
                    this.hurdleState[laneIndex][slot] = 1;
                }
            }
        }

    }

    /**
     * Pole for pole vault, drawn every frame. Before any action on the ground, it is carried from
     * 10 px behind the athlete towards a point 37 px ahead and 18 px up. After the plant, it runs
     * from the plant point in targetPos and yPos towards the athlete's hands, with its angle
     * capped at 280. The direction goes to findAngle as a vector scaled to length 128, and a brown
     * ground line draws its shadow.
     */
    void drawPole(int laneIndex) {
        this.stage.g.setColor(255, 250, 190);
        int distance = 0;
        if(((this.liftHeight[laneIndex] >= 0?1:0) & (this.actionCount[laneIndex] < this.minPerformanceGate?1:0)) != 0) {
            this.pointX = this.screenX[laneIndex] - 10;
            this.pointY = this.groundY[laneIndex] - 12 + (this.liftHeight[laneIndex] >> 4);
            this.targetX = this.screenX[laneIndex] + 37;
            this.targetY = this.groundY[laneIndex] - 18;
            distance = DecathlonCanvas.isqrt((this.pointX - this.targetX) * (this.pointX - this.targetX) + (this.pointY - this.targetY) * (this.pointY - this.targetY));
            this.trajectoryAngle = this.stage.findAngle((this.targetX - this.pointX << 7) / distance, (this.targetY - this.pointY << 7) / distance);
        } else {
            this.pointX = this.targetPos[laneIndex] - this.cameraX >> 7;
            this.pointY = this.yPos[laneIndex] >> 7;
            this.targetX = this.screenX[laneIndex] + 3;
            this.targetY = this.groundY[laneIndex] - 15 + (this.liftHeight[laneIndex] >> 4);
            distance = DecathlonCanvas.isqrt((this.pointX - this.targetX) * (this.pointX - this.targetX) + (this.pointY - this.targetY) * (this.pointY - this.targetY));
            this.trajectoryAngle = this.stage.findAngle((this.targetX - this.pointX << 7) / distance, (this.targetY - this.pointY << 7) / distance);
            if(this.trajectoryAngle > 280) {
                this.trajectoryAngle = 280;
            }
        }

        this.stage.drawPrimitive(0, this.pointX, this.pointY, this.pointX + this.stage.cosine(this.trajectoryAngle) * 2 / 5, this.pointY + this.stage.sine(this.trajectoryAngle) * 2 / 5);
        this.stage.g.setColor(150, 110, 60);
        this.stage.drawPrimitive(0, this.pointX, this.groundY[laneIndex], this.pointX + this.stage.cosine(this.trajectoryAngle) * 2 / 5, this.groundY[laneIndex]);
    }

    /**
     * Javelin. Before release it is held along a fixed line. In flight it moves forwardVelocity / 4
     * forward and fallVelocity / 4 down per frame, with 45 added to fallVelocity each frame. Its
     * angle follows the vertical speed: 21 px forward against fallVelocity >> 8 px down.
     */
    void drawJavelin(int laneIndex) {
        int distance = 0;
        // Before release, the javelin is held along a line from 10 px behind to 37 px ahead of the
        // athlete, rising with the body through liftHeight >> 4.
        if(this.forwardVelocity[laneIndex] == 0) {
            this.pointX = this.screenX[laneIndex] - 10;
            this.pointY = this.groundY[laneIndex] - 21 + (this.liftHeight[laneIndex] >> 4);
            this.targetX = this.screenX[laneIndex] + 37;
            this.targetY = this.groundY[laneIndex] - 25;
            distance = DecathlonCanvas.isqrt((this.pointX - this.targetX) * (this.pointX - this.targetX) + (this.pointY - this.targetY) * (this.pointY - this.targetY));
            this.trajectoryAngle = this.stage.findAngle((this.targetX - this.pointX << 7) / distance, (this.targetY - this.pointY << 7) / distance);
        } else {
            // The javelin lands when its tip, fallVelocity >> 8 px below the tail, would reach the
            // row under the ground. hasFinished then ends the attempt through updateDnfFlags.
            if((this.yPos[laneIndex] >> 7) + (this.fallVelocity[laneIndex] >> 8) >= this.groundY[laneIndex] + 1) {
                this.hasFinished[laneIndex] = true;
            } else {
                // Example: stamina 400 at release gives forwardVelocity 3900, fallVelocity -1040.
                // The first frame then moves 975 units (about 7.6 px) forward and 260 units up.
                this.targetPos[laneIndex] += this.forwardVelocity[laneIndex] >> 2;
                this.yPos[laneIndex] += this.fallVelocity[laneIndex] >> 2;
                this.fallVelocity[laneIndex] += 45;
            }

            this.pointX = this.targetPos[laneIndex] - this.cameraX >> 7;
            this.pointY = this.yPos[laneIndex] >> 7;
            this.targetX = this.pointX + 21;
            this.targetY = this.pointY + (this.fallVelocity[laneIndex] >> 8);
            // Near landing, the tail is raised so that the tip sits exactly on the ground row.
            if(this.pointY + (this.fallVelocity[laneIndex] >> 8) >= this.groundY[laneIndex] + 1) {
                this.pointY = this.groundY[laneIndex] - (this.fallVelocity[laneIndex] >> 8) + 1;
                this.targetY = this.pointY + (this.fallVelocity[laneIndex] >> 8);
            }

            distance = DecathlonCanvas.isqrt((this.pointX - this.targetX) * (this.pointX - this.targetX) + (this.pointY - this.targetY) * (this.pointY - this.targetY));
            this.trajectoryAngle = this.stage.findAngle((this.targetX - this.pointX << 7) / distance, (this.targetY - this.pointY << 7) / distance);
        }

        // Clips at the ground row so that nothing is drawn below the lane.
        this.stage.pushClip();
        this.stage.g.setClip(0, 0, this.stage.bufferWidth, this.groundY[laneIndex] + 1);
        this.stage.g.setColor(255, 250, 190);
        this.stage.drawPrimitive(0, this.pointX, this.pointY, this.pointX + (this.stage.cosine(this.trajectoryAngle) << 1) / 9, this.pointY + (this.stage.sine(this.trajectoryAngle) << 1) / 9);
        this.stage.g.setColor(100, 100, 100);
        // A zero-length primitive at the far end marks the tip in grey.
        this.stage.drawPrimitive(0, this.pointX + (this.stage.cosine(this.trajectoryAngle) << 1) / 9, this.pointY + (this.stage.sine(this.trajectoryAngle) << 1) / 9, this.pointX + (this.stage.cosine(this.trajectoryAngle) << 1) / 9, this.pointY + (this.stage.sine(this.trajectoryAngle) << 1) / 9);
        this.stage.g.setColor(60, 90, 60);
        this.stage.drawPrimitive(0, this.pointX, this.groundY[laneIndex], this.pointX + (this.stage.cosine(this.trajectoryAngle) << 1) / 9, this.groundY[laneIndex]);
        this.stage.popClip();
    }

    /**
     * Shot and discus implement, drawn only after triggerAction sets targetPos. In flight it moves
     * half of forwardVelocity and of fallVelocity per frame, with gravity 150 for shot and 45 for
     * discus. It stops moving once it reaches the ground row.
     */
    void drawDiscus(int laneIndex) {
        if(this.targetPos[laneIndex] != 0) {
            if(this.forwardVelocity[laneIndex] == 0) {
                this.pointX = this.screenX[laneIndex] - 10;
                this.pointY = this.groundY[laneIndex] - 21 + (this.liftHeight[laneIndex] >> 4);
            } else {
                // Shot example: stamina 400 at release gives forwardVelocity 1280 and fallVelocity
                // -850. The first frame then moves 640 units forward and 425 up, and with gravity
                // 150 the shot keeps rising for six frames.
                if(this.yPos[laneIndex] >> 7 >= this.groundY[laneIndex] + 1) {
                    this.hasFinished[laneIndex] = true;
                } else {
                    this.targetPos[laneIndex] += this.forwardVelocity[laneIndex] >> 1;
                    this.yPos[laneIndex] += this.fallVelocity[laneIndex] >> 1;
                    if(this.eventType == this.EVENT_SHOT) {
                        this.fallVelocity[laneIndex] += 150;
                    } else if(this.eventType == this.EVENT_DISCUS) {
                        this.fallVelocity[laneIndex] += 45;
                    }
                }

                this.pointX = this.targetPos[laneIndex] - this.cameraX >> 7;
                this.pointY = this.yPos[laneIndex] >> 7;
                // Holds the drawn position on the ground row once the implement lands.
                if(this.pointY >= this.groundY[laneIndex]) {
                    this.pointY = this.groundY[laneIndex];
                }
            }

            if(this.stage.canDraw) {
                this.stage.pushClip();
                this.stage.g.setClip(0, 0, this.stage.bufferWidth, this.groundY[laneIndex] + 1);
                this.stage.drawImageAt(31, this.pointX, this.pointY - 1, this.stage.anchorCenter);
                this.stage.g.setColor(45, 105, 45);
                this.stage.drawPrimitive(0, this.pointX - 3, this.groundY[laneIndex], this.pointX + 3, this.groundY[laneIndex]);
                this.stage.popClip();
            }

        }
    }

    /**
     * Moves the camera and draws the parallax background. The camera closes 1/smoothing of its gap
     * to positionOf(index) each frame, before the canDraw check, so it keeps tracking while
     * drawing is off: with smoothing 3, a 3000-unit gap shrinks by 1000. Layers stack upwards from
     * three quarters down the screen: image 162, then 161, then as many rows of 160 as fit, then
     * the sky fill and poles.
     */
    void drawScenery(int index, int top, int smoothing) {
        this.cameraX = (int)(this.cameraX + (this.positionOf(index) - this.cameraX) / smoothing);
        if(!this.stage.canDraw) {
            return;
        }

        this.bgX1 = this.stage.getImageWidth(160) << 7;
        this.bgY1 = this.stage.getImageWidth(161) << 7;
        this.bgY2 = this.stage.getImageWidth(162) << 7;
        // Each offset is wrapped into one image width, so three tiles drawn from it cover the
        // screen.
        this.yLayer1 = this.stage.mod(this.cameraX >> 1, this.bgY1) - this.bgY1;
        // In challengeMode the far layers move at a quarter and a half of the camera speed and
        // image 161 at full speed. Otherwise every layer uses yLayer1 at half speed.
        if(this.challengeMode) {
            this.yFarOff1 = this.stage.mod(this.cameraX >> 2, this.bgX1) - this.bgX1;
            this.yFarOff2 = this.stage.mod(this.cameraX >> 1, this.bgX1) - this.bgX1;
            this.yLayer2 = this.stage.mod(this.cameraX, this.bgY2) - this.bgY2;
        } else {
            this.yFarOff1 = this.yLayer1;
            this.yFarOff2 = this.yLayer1;
            this.yLayer2 = this.yLayer1;
        }

        this.scoreMark = this.stage.mod(this.cameraX, 50000) - 10000;
        this.trackY = this.stage.bufferHeight - (this.stage.bufferHeight >> 2);
        int layerX = -this.yLayer1 - this.bgY1 >> 7;
        this.trackY -= this.stage.getImageHeight(162);

        for(int tile = -1; tile <= 1; ++tile) {
            if(((layerX < this.stage.bufferWidth?1:0) & (layerX > -this.stage.getImageWidth(162)?1:0)) != 0) {
                this.stage.drawImageAt(162, layerX, this.trackY, this.stage.anchorTopLeft);
            }

            layerX += this.stage.getImageWidth(162);
        }

        layerX = -this.yLayer2 - this.bgY2 >> 7;
        this.trackY -= this.stage.getImageHeight(161);

        for(int tile = -1; tile <= 1; ++tile) {
            if(((layerX < this.stage.bufferWidth?1:0) & (layerX > -this.stage.getImageWidth(161)?1:0)) != 0) {
                this.stage.drawImageAt(161, layerX, this.trackY, this.stage.anchorTopLeft);
            }

            layerX += this.stage.getImageWidth(161);
        }

        // stack as many far rows as fit above the middle layers
        int rows = 0;
        // Allows up to 1 + 2 × shadowMode rows of image 160, fewer if the top of the screen is
        // reached first. The rows overlap by 3 px.
        int maxRows = 1 + (this.stage.shadowMode << 1);
        while(((this.trackY > 0?1:0) & (rows < maxRows?1:0)) != 0) {
            ++rows;
            this.trackY -= this.stage.getImageHeight(160) - 3;
        }

        int skyLine = this.trackY;
        for(int row = 1; row <= rows; ++row) {
            // Each row's tiles are shifted by 3 × (row + 3) × 128 units, which is 12 px for row 1
            // and 3 px more for each further row, so the rows don't line up.
            int rowOffset = this.yFarOff2 + (row + 3 << 7) * 3;
            // The first row also fills the sky above it, with grey lines along its top in
            // challengeMode.
            if(((row == 1?1:0) & (this.trackY > 0?1:0)) != 0) {
                this.stage.g.setColor(150, 150, 255);
                this.stage.drawPrimitive(2, 0, 0, this.stage.bufferWidth, this.trackY + 4);
                if(this.challengeMode) {
                    this.stage.g.setColor(190, 190, 190);
                    this.stage.drawPrimitive(2, 0, this.trackY - 2, this.stage.bufferWidth, 4);
                    this.stage.g.setColor(150, 150, 150);
                    this.stage.drawPrimitive(2, 0, this.trackY - 3, this.stage.bufferWidth, 1);
                }
            }

            int rowX = -rowOffset - this.bgX1 >> 7;
            for(int tile = -1; tile <= 1; ++tile) {
                if(((rowX < this.stage.bufferWidth?1:0) & (rowX > -this.stage.getImageWidth(160)?1:0)) != 0) {
                    this.stage.drawImageAt(160, rowX, this.trackY, this.stage.anchorTopLeft);
                }

                rowX += this.stage.getImageWidth(160);
            }

            this.trackY += this.stage.getImageHeight(160) - 3;
        }

        // Poles stand along the top edge of the far rows and scroll with yFarOff1.
        this.trackY = skyLine;
        if(this.trackY >= 0) {
            this.stage.g.setColor(100, 100, 100);
            int poleX = -this.yFarOff1 - this.bgX1 >> 7;
            for(int tile = -1; tile <= 1; ++tile) {
                if(((poleX < this.stage.bufferWidth?1:0) & (poleX > 0?1:0)) != 0) {
                    this.stage.drawPrimitive(2, poleX, this.trackY - 30, 1, 30);
                }

                poleX += this.stage.getImageWidth(160);
            }
        } else {
            this.trackY = 0;
        }

        // Leaves trackY at the top of the status panel for drawStatusBar.
        this.trackY = this.stage.bufferHeight - (this.stage.bufferHeight >> 2);
    }

    /**
     * Bottom panel of a heat. In phase 1 it shows the power bars. Before and after the run it
     * blinks the record, the event name and the scoreboard, and in phase 2 it ranks the heat and
     * folds each lane's lastScore into bestValue and the event record. It ends with the event's
     * clock, or with the attempt count, mark and bar height.
     */
    void drawStatusBar(int index) {
        if(!this.stage.canDraw) {
            return;
        }

        this.stage.primaryColor = this.stage.packRgb(50, 50, 50);
        this.stage.secondaryColor = this.stage.packRgb(250, 250, 250);
        this.stage.drawFramedRect(0, this.trackY - 1, this.stage.bufferWidth - 1, this.stage.bufferHeight - this.trackY, 8, 8);
        int textY = this.stage.bufferHeight - this.stage.fontHalfHeight - 2;
        int labelY = this.stage.bufferHeight - (this.stage.bufferHeight >> 2) + this.stage.fontHalfHeight + 5;
        // The wide layout needs a tall screen and challengeMode.
        this.showRanking = this.stage.centerY > 50 & this.challengeMode;
        if(this.phase == 1) {
            if(!this.isSolo) {
                // Rows 4..1 for lanes 1..4, matching the rows used in updateAll.
                for(this.loopIndex = 1; this.loopIndex <= 4; ++this.loopIndex) {
                    this.drawPowerBar(this.loopIndex, 5 - this.loopIndex, index);
                }
            } else {
                this.drawPowerBar(index, 3, index);
            }
        }

        // Lane label while waiting for the start: yellow for automatic lanes, white for players.
        if(this.phase == 0 | this.showRanking) {
            if(this.isAutomatic[index] == 1) {
                this.stage.g.setColor(255, 190, 0);
                this.stage.drawText(0, 2, labelY, new StringBuffer().append(index).append(this.stage.wrapBuffer[36]).toString(), 1);
            } else {
                this.stage.g.setColor(255, 255, 255);
                this.stage.drawText(0, 2, labelY, new StringBuffer().append(index).append(this.stage.wrapBuffer[28]).toString(), 1);
            }
        }

        this.stage.g.setColor(255, 255, 255);
        if(this.phase != 1) {
            if(this.phase == 0 & this.showRanking | this.phase == 2) {
                // Alternates every 5 frames between the record mark and the holder's name and
                // icon.
                if(this.frameTick % 10 < 5) {
                    if(((this.eventType == this.EVENT_SPRINT?1:0) | (this.eventType == this.EVENT_400M?1:0) | (this.eventType == this.EVENT_1500M?1:0) | (this.eventType == this.EVENT_HURDLES?1:0)) != 0) {
                        this.stage.drawText(0, 5, textY, this.formatTime(this.recordValue[this.eventType], 3), 1);
                    } else {
                        this.stage.drawText(0, 5, textY, this.formatScore(this.recordValue[this.eventType]), 1);
                    }
                } else {
                    this.stage.drawText(0, 22, textY, this.stage.wrapBuffer[40 + this.recordIndex[this.eventType]], 1);
                    this.stage.drawIcon(this.recordIndex[this.eventType], 4, this.stage.bufferHeight - 15, 0);
                }
            }

            if(this.frameTick % 6 < 3 & (this.phase == 0 | this.showRanking)) {
                this.stage.drawText(0, this.stage.bufferWidth - 2, labelY, this.stage.wrapBuffer[15 + this.eventType], -1);
            }

            // Field events rank by the highest bestValue and running events by the lowest.
            if(this.phase == 2) {
                if(((this.eventType == this.EVENT_LONG_JUMP?1:0) | (this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0) | (this.eventType == this.EVENT_JAVELIN?1:0) | (this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)) != 0) {
                    this.rankByScore(true);
                } else {
                    this.rankByScore(false);
                }

                // Runs on every phase-2 frame; once the values have been folded in, repeats change
                // nothing. The record takes bestValue, which already holds a mark at least as good
                // as lastScore.
                for(int i = 1; i <= 4; ++i) {
                    if(this.isHigherBetter) {
                        if(this.lastScore[i] > this.bestValue[i]) {
                            this.bestValue[i] = this.lastScore[i];
                        }

                        if(this.lastScore[i] > this.recordValue[this.eventType]) {
                            this.recordValue[this.eventType] = this.bestValue[i];
                            this.recordIndex[this.eventType] = this.nationId[i];
                        }
                    } else {
                        if(this.lastScore[i] < this.bestValue[i]) {
                            this.bestValue[i] = this.lastScore[i];
                        }

                        if(this.lastScore[i] < this.recordValue[this.eventType]) {
                            this.recordValue[this.eventType] = this.bestValue[i];
                            this.recordIndex[this.eventType] = this.nationId[i];
                        }
                    }
                }
            } else if(((this.eventType == this.EVENT_SPRINT?1:0) | (this.eventType == this.EVENT_400M?1:0) | (this.eventType == this.EVENT_1500M?1:0) | (this.eventType == this.EVENT_HURDLES?1:0)) != 0) {
                // Outside phase 2, running events are ranked live by position.
                this.rankByPosition();
            }

            // The scoreboard's baseY is three quarters of centerY.
            this.drawScoreboard(index, false, 0, (this.stage.centerY >> 1) + (this.stage.centerY >> 2));
        } else if(this.phase != 0 & this.showRanking | this.phase != 1) {
            this.stage.drawText(0, this.stage.bufferWidth - 2, labelY, this.stage.wrapBuffer[15 + this.eventType], -1);
        }

        if(((this.eventType == this.EVENT_SPRINT?1:0) | (this.eventType == this.EVENT_400M?1:0) | (this.eventType == this.EVENT_1500M?1:0) | (this.eventType == this.EVENT_HURDLES?1:0)) != 0) {
            // Running clock from elapsedTime, with a caption in the wide layout.
            if(this.phase == 1 | this.showRanking) {
                if(this.showRanking) {
                    this.stage.drawText(0, this.stage.bufferWidth - 2, textY, new StringBuffer().append(this.stage.wrapBuffer[29]).append(" ").append(this.formatTime(this.elapsedTime(0), 3)).toString(), -1);
                } else {
                    this.stage.drawText(0, this.stage.bufferWidth - 2, textY, this.formatTime(this.elapsedTime(0), 3), -1);
                }
            }
        } else if(((this.eventType == this.EVENT_LONG_JUMP?1:0) | (this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0) | (this.eventType == this.EVENT_JAVELIN?1:0) | (this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)) != 0) {
            // Field events show the last mark for long jump and the throws, the attempt counter
            // before the action, and the bar height for high jump and pole vault. After a foul
            // only the failure text is shown.
            if(this.foulFlag[index] == 0) {
                if(((this.lastScore[index] != 0?1:0) & ((this.eventType == this.EVENT_LONG_JUMP?1:0) | (this.eventType == this.EVENT_JAVELIN?1:0) | (this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0))) != 0) {
                    this.stage.drawText(0, this.stage.bufferWidth - 2, textY, new StringBuffer().append(this.formatScore(this.lastScore[index])).append(" m.").toString(), -1);
                }

                if(this.phase == 1 && ((!this.hasFinished[index]?1:0) & (this.targetPos[index] == 0?1:0)) != 0) {
                    if(this.showRanking) {
                        this.stage.drawText(0, this.stage.bufferWidth - 2, textY, new StringBuffer().append(this.stage.wrapBuffer[32]).append(" : ").append(this.attemptNumber).append("/").append(this.maxAttempts).toString(), -1);
                    } else {
                        this.stage.drawText(0, this.stage.bufferWidth - 2, textY, new StringBuffer().append(this.attemptNumber).append("/").append(this.maxAttempts).toString(), -1);
                    }
                }

                if(((this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0)) != 0) {
                    this.stage.drawText(0, this.stage.bufferWidth - 2, 2 + this.stage.fontHalfHeight, new StringBuffer().append(this.formatScore(this.cutoffMark)).append(" m.").toString(), -1);
                }
            } else {
                this.stage.drawText(0, this.stage.bufferWidth - 2, textY, this.stage.wrapBuffer[31], -1);
            }
        }

    }

    /**
     * Draws one lane's stamina bar and its stress bar over it, both 2 px high from x 5, with
     * widths stamina >> 4 and stress >> 4: stamina 800 gives 50 px. Rows are 4 px apart from 20 px
     * above the bottom. The active lane is brighter and gets image 6 at the bar's start.
     */
    void drawPowerBar(int laneIndex, int rowIndex, int activeIndex) {
        int barY = this.stage.bufferHeight - 20 + (rowIndex << 2);
        if(laneIndex == activeIndex) {
            this.stage.g.setColor(0, 160, 150);
        } else {
            this.stage.g.setColor(0, 140, 130);
        }

        this.stage.drawPrimitive(2, 5, barY, this.stamina[laneIndex] >> 4, 2);
        if(laneIndex == activeIndex) {
            this.stage.g.setColor(190, 0, 0);
        } else {
            this.stage.g.setColor(155, 0, 0);
        }

        this.stage.drawPrimitive(2, 5, barY, this.stressLevel[laneIndex] >> 4, 2);
        if(laneIndex == activeIndex) {
            this.stage.drawImageAt(6, 5, barY, this.stage.anchorTopLeft);
        }

    }

    /**
     * Takeoff or release for lane index; every call counts in actionCount. Jumps take off only
     * from the ground (liftHeight >= 0). Throws release only while forwardVelocity is 0.
     */
    void triggerAction(int index) {
        ++this.actionCount[index];
        if(this.liftHeight[index] >= 0) {
            // Hurdle jump: velocity -25, with gravity 10 added in updateAthlete, so the rise lasts
            // three frames.
            if(this.eventType == this.EVENT_HURDLES) {
                if(!this.skipping) {
                    this.stage.playSound(2, 100, 100, 1);
                }

                this.velocityY[index] = -25;
                this.liftHeight[index] = -1;
            }

            // Long jump: velocity -43 with gravity 5, so the rise lasts nine frames.
            if(this.eventType == this.EVENT_LONG_JUMP) {
                if(!this.skipping) {
                    this.stage.playSound(2, 100, 100, 1);
                }

                this.velocityY[index] = -43;
                this.liftHeight[index] = -1;
            }

            if(this.eventType == this.EVENT_HIGH_JUMP) {
                if(!this.skipping) {
                    this.stage.playSound(2, 100, 100, 1);
                }

                // High jump: stamina 600 gives -14 - 36 = -50. With gravity 10, liftHeight peaks
                // at -152, which updateResult reads as 5 × 152 / 3 = 253. Half the stamina is lost
                // at takeoff.
                this.velocityY[index] = -14 - this.stamina[index] * this.stamina[index] / 10000;
                this.liftHeight[index] = -2;
                this.stamina[index] >>= 1;
            }

            if(this.eventType == this.EVENT_POLE_VAULT) {
                if(!this.skipping) {
                    this.stage.playSound(2, 100, 100, 1);
                }

                // Pole vault uses a steeper power curve: stamina 600 gives -12 - 72 = -84, and the
                // athlete keeps two thirds of the stamina.
                this.velocityY[index] = -12 - this.stamina[index] * this.stamina[index] / 5000;
                this.liftHeight[index] = -2;
                this.stamina[index] = (this.stamina[index] << 1) / 3;
                // Plant point 6400 units (50 px) ahead. targetPos carries a centerX << 7 offset
                // because drawPole converts it with (targetPos - cameraX) >> 7 and adds no
                // screen centre, while screenX does add centerX.
                this.targetPos[index] = this.worldX[index] + (this.stage.centerX << 7) + 6400;
                this.yPos[index] = this.groundY[index] - 2 << 7;
                if(this.targetPos[index] > this.trackLength + (this.stage.centerX << 7) - 256) {
                    this.targetPos[index] = this.trackLength + (this.stage.centerX << 7) - 256;
                }
            }
        }

        if(this.forwardVelocity[index] == 0) {
            // Whenever nothing is in flight, in every event, this ends any skip in progress. The
            // skipping checks below therefore never suppress the throw sound.
            this.skipping = false;
            if(this.eventType == this.EVENT_JAVELIN) {
                if(!this.skipping) {
                    this.stage.playSound(2, 100, 100, 1);
                }

                // forwardVelocity = 9.75 × stamina, fallVelocity = -2.5 × stamina - 40; stamina 400
                // gives 3900 and -1040. Release is 1280 units (10 px) back from the offset
                // position and 20 px above the ground.
                this.forwardVelocity[index] = (this.stamina[index] << 3) + this.stamina[index] + (this.stamina[index] >> 1) + (this.stamina[index] >> 2);
                this.fallVelocity[index] = -this.stamina[index] - this.stamina[index] - (this.stamina[index] >> 1) - 40;
                this.targetPos[index] = this.worldX[index] + (this.stage.centerX << 7) - 1280;
                this.yPos[index] = this.groundY[index] - 20 << 7;
                this.liftHeight[index] = -1;
                this.velocityY[index] = -5;
                this.stamina[index] >>= 1;
            }

            if(this.eventType == this.EVENT_DISCUS) {
                if(!this.skipping) {
                    this.stage.playSound(2, 100, 100, 1);
                }

                // Discus: forwardVelocity = 5.5 × stamina and fallVelocity = 36 - 1.75 × stamina;
                // stamina 400 gives 2200 and -664.
                this.forwardVelocity[index] = (this.stamina[index] << 2) + this.stamina[index] + (this.stamina[index] >> 1);
                this.fallVelocity[index] = -this.stamina[index] - (this.stamina[index] >> 1) - (this.stamina[index] >> 2) + 36;
                this.targetPos[index] = this.worldX[index] + (this.stage.centerX << 7) - 1280;
                this.yPos[index] = this.groundY[index] - 20 << 7;
                this.liftHeight[index] = -1;
                this.velocityY[index] = -5;
                this.stamina[index] >>= 1;
            }

            if(this.eventType == this.EVENT_SHOT) {
                if(!this.skipping) {
                    this.stage.playSound(2, 100, 100, 1);
                }

                // Shot: forwardVelocity = 3 × stamina + 80 and fallVelocity = -2 × stamina - 50;
                // stamina 400 gives 1280 and -850.
                this.forwardVelocity[index] = this.stamina[index] + (this.stamina[index] << 1) + 80;
                this.fallVelocity[index] = -this.stamina[index] - this.stamina[index] - 50;
                this.targetPos[index] = this.worldX[index] + (this.stage.centerX << 7);
                this.yPos[index] = this.groundY[index] - 20 << 7;
                this.liftHeight[index] = -1;
                this.velocityY[index] = -5;
                this.stamina[index] >>= 1;
            }
        }

    }

    /**
     * Picks the airborne frame from vertical speed: 9 while rising fast, 10 near the top, 11 while
     * falling, with narrower thresholds for hurdles. A released shot or discus shows frame 6. In
     * other states the frame set by updateAthlete stays.
     */
    void updateAnimFrame(int index) {
        if(this.eventType == this.EVENT_HURDLES) {
            this.animFrame[index] = 11;
            if(this.velocityY[index] < -10) {
                this.animFrame[index] = 9;
            } else if(this.velocityY[index] < 5) {
                this.animFrame[index] = 10;
            }
        }

        if(((this.eventType == this.EVENT_LONG_JUMP?1:0) | (this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0) | (this.eventType == this.EVENT_JAVELIN?1:0)) != 0) {
            this.animFrame[index] = 11;
            if(this.velocityY[index] < -20) {
                this.animFrame[index] = 9;
            } else if(this.velocityY[index] < 10) {
                this.animFrame[index] = 10;
            }
        }

        if(((this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)) != 0 && this.targetPos[index] != 0) {
            this.animFrame[index] = 6;
        }

    }

    /**
     * Starts each spark off screen at (-10, -10), so its first updateSpark respawns it at the
     * torch with fresh speeds. The angle starts at a random tilt.
     */
    void initSpark(int index) {
        this.sparkDx[index] = 2 + this.stage.randomBelow(3);
        this.sparkDy[index] = 2 + this.stage.randomBelow(3);
        this.sparkX[index] = -10;
        this.sparkY[index] = -10;
        this.sparkDeltaAngle[index] = 2;
        this.sparkAngle[index] = this.stage.randomBelow(5) - 2;
    }

    /**
     * Moves a spark up and left and reverses its wobble once |angle| passes 2. Once the spark
     * leaves the top or left edge, it respawns at (resetX, resetY). It is drawn as two white
     * strokes.
     */
    void updateSpark(int index, int resetX, int resetY) {
        this.sparkX[index] -= this.sparkDx[index];
        this.sparkY[index] -= this.sparkDy[index];
        this.sparkAngle[index] += this.sparkDeltaAngle[index];
        if(this.stage.absInt(this.sparkAngle[index]) > 2) {
            this.sparkDeltaAngle[index] = -this.sparkDeltaAngle[index];
        }

        if(((this.sparkX[index] < 0?1:0) | (this.sparkY[index] < 0?1:0)) != 0) {
            this.sparkX[index] = resetX;
            this.sparkY[index] = resetY;
            this.sparkDx[index] = 3 + this.stage.randomBelow(3);
            this.sparkDy[index] = 2 + this.stage.randomBelow(3);
        }

        this.stage.g.setColor(255, 255, 255);
        this.stage.drawPrimitive(0, this.sparkX[index], this.sparkY[index], this.sparkX[index] - 2, this.sparkY[index] - this.sparkAngle[index]);
        this.stage.drawPrimitive(0, this.sparkX[index], this.sparkY[index], this.sparkX[index] + 2, this.sparkY[index] - this.sparkAngle[index]);
    }

    /**
     * Torch scene: the torch image sits 3/4 of centerX to the right of the trackLength point. The
     * flame switches at random between images 22 and 23, jitters sideways, and is clipped and
     * shifted down by flicker = 20 - randomBelow(scrollStep).
     */
    void drawTorch(int baseY) {
        if(this.stage.canDraw) {
            this.stage.drawImageAt(24, (-this.cameraX + this.trackLength >> 7) + (this.stage.centerX >> 1) + (this.stage.centerX >> 2), baseY - 30, this.stage.anchorTopLeft);
        }

        this.stage.pushClip();
        int flame = 22 + this.stage.randomBelow(2);
        int flameX = (-this.cameraX + this.trackLength >> 7) + (this.stage.centerX >> 1) + (this.stage.centerX >> 2) - this.stage.randomBelow(this.stage.getImageWidth(flame) >> 2) + this.stage.getImageWidth(flame);
        int flameY = baseY - 16 - this.stage.getImageHeight(flame);
        int flicker = 20 - this.stage.randomBelow(this.scrollStep);
        this.stage.g.setClip((this.stage.bufferWidth >> 3) - 2, flameY + flicker - (this.stage.getImageHeight(flame) >> 1), this.stage.bufferWidth - (this.stage.bufferWidth >> 2) + 2, this.stage.getImageHeight(flame) - flicker);
        this.stage.drawImageAt(flame, flameX, flameY + flicker, this.stage.anchorTopCenter);
        this.stage.popClip();
        // scrollStep counts up only while the flame is on screen. At 20 the sparks run and the
        // count stops.
        if(flameX < this.stage.bufferWidth - (this.stage.centerX >> 1)) {
            if(this.scrollStep >= 20) {
                for(int spark = 0; spark < this.sparkCount; ++spark) {
                    this.updateSpark(spark, flameX + this.stage.centerX, this.stage.centerY + (this.stage.centerY >> 1));
                }

                return;
            }

            ++this.scrollStep;
        }

    }

    /**
     * Moves and draws lane index on row rowIndex, then draws the event's hurdles, pole, javelin or
     * implement, and scores the lane.
     */
    void updateAthlete(int index, int activeLane, int rowIndex) {
        int spriteSet = 0;
        // The athlete moves while stamina is above 10 or while airborne; otherwise it may idle.
        if(((this.stamina[index] > 10?1:0) | (this.liftHeight[index] < 0?1:0)) != 0) {
            // Shift binds looser than +, so this is stamina >> (6 + speedShift). Stamina 640
            // advances the step timer by 10 per frame, or by 1 with shot speedShift 3, plus the
            // sign term.
            this.stepTimer[index] += (this.stamina[index] >> 6 + this.speedShift) + this.stage.sign(this.stamina[index]);
            // Airborne: liftHeight follows velocityY and is held at 0 on landing. Gravity is 20
            // for shot and discus, 5 for long jump and 10 otherwise.
            if(this.liftHeight[index] < 0) {
                this.liftHeight[index] += this.velocityY[index];
                if(this.liftHeight[index] > 0) {
                    this.liftHeight[index] = 0;
                }

                if(((this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)) != 0) {
                    this.velocityY[index] += 20;
                } else if(this.eventType == this.EVENT_LONG_JUMP) {
                    this.velocityY[index] += 5;
                } else {
                    this.velocityY[index] += 10;
                }

                this.updateAnimFrame(index);
            } else {
                this.liftHeight[index] = 0;
                if(this.actionCount[index] < this.minPerformanceGate) {
                    // Stride: with stamina 160 the timer gains 2 + 1 per frame, so a new frame
                    // starts every second frame. In shot and discus each stride is also a small
                    // hop with liftHeight -5.
                    if(this.stepTimer[index] > 4) {
                        if(((this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)) != 0) {
                            this.liftHeight[index] = -5;
                            this.velocityY[index] = -10;
                        }

                        this.stepTimer[index] = 0;
                        ++this.animFrame[index];
                        if(this.animFrame[index] >= this.animCycleLength) {
                            this.animFrame[index] = 0;
                        }
                    }
                } else {
                    // Once past the action gate, a grounded athlete brakes: stamina halves each
                    // frame and becomes 0 below 2.
                    this.stamina[index] >>= 1;
                    if(this.stamina[index] < 2) {
                        this.stamina[index] = 0;
                    }
                }
            }
        } else if((!this.hasFixedWind & this.phase != 1 | this.phase == 0) & this.autoRun) {
            if(this.stepTimer[index]++ > 18) {
                this.stepTimer[index] = 0;
            }

            this.animFrame[index] = 14 - (this.stage.absInt(this.stepTimer[index] - 9) >> 2);
        }

        int image = this.animOffset + this.animFrame[index] + spriteSet;
        // Once an implement is released, the athlete stays put and the implement moves instead.
        if(this.forwardVelocity[index] == 0) {
            this.worldX[index] += this.stamina[index] >> this.speedShift;
        }

        // World to screen: (worldX - cameraX) >> 7 plus centerX, minus half the sprite width, so
        // worldX is the sprite's centre.
        this.screenX[index] = (-this.cameraX + this.worldX[index] >> 7) + this.stage.centerX - (this.stage.getImageWidth(image) >> 1);
        // Ground row for this lane row: 4 px lower per row, above the bottom quarter of the
        // screen.
        this.groundY[index] = this.stage.bufferHeight - 24 + (rowIndex << 2) - (this.stage.bufferHeight >> 2);
        if(this.stage.canDraw) {
            // Shadow image 150 is drawn under the athlete.
            this.stage.drawImageAt(150, this.screenX[index], this.groundY[index], this.stage.anchorTopLeft);
            // the active athlete blinks until the start
            if((((this.frameTick % 6 < 3?1:0) | (this.phase != 0?1:0)) & (index == activeLane?1:0) | (index != activeLane?1:0)) != 0) {
                int bodyImage = this.animOffset + this.animFrame[index] + spriteSet;
                int bodyY = this.groundY[index] - this.stage.getImageHeight(bodyImage) + (this.liftHeight[index] >> 4);
                this.stage.pushClip();
                // In pole vault and javelin, the running frames draw tool image 25 first. The body
                // is then clipped to the part below the tool's height.
                if(this.hasAimMode & (this.animFrame[index] >= 0 & this.animFrame[index] <= 8)) {
                    int toolImage = 25 + spriteSet;
                    this.stage.drawImageAt(toolImage, this.screenX[index] + (this.stage.getImageWidth(bodyImage) - this.stage.getImageWidth(toolImage) >> 1) + this.spriteOffsetX[toolImage], bodyY + this.spriteOffsetY[toolImage], this.stage.anchorTopLeft);
                    this.stage.g.setClip(0, bodyY + this.stage.getImageHeight(toolImage), this.stage.bufferWidth + 5, this.stage.bufferHeight - (bodyY + this.stage.getImageHeight(toolImage)));
                }

                this.stage.drawImageAt(bodyImage, this.screenX[index] + this.spriteOffsetX[bodyImage], bodyY + this.spriteOffsetY[bodyImage], this.stage.anchorTopLeft);
                this.stage.popClip();
            }
        }

        // Event objects are drawn after the athlete and before scoring, so updateResult sees this
        // frame's contact and flight results.
        if(this.eventType == this.EVENT_HURDLES) {
            this.updateHurdles(index, rowIndex, this.stage.bufferHeight - (this.stage.bufferHeight >> 2), true);
        }

        if(this.eventType == this.EVENT_POLE_VAULT) {
            this.drawPole(index);
        }

        if(this.eventType == this.EVENT_JAVELIN) {
            this.drawJavelin(index);
        }

        if(((this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)) != 0) {
            this.drawDiscus(index);
        }

        this.updateResult(index, activeLane);
    }

    /**
     * Resets per-game totals. isAutomatic defaults to 1, and runGame sets it per lane afterwards.
     */
    void resetAthlete(int index) {
        this.foulCount[index] = 0;
        this.isAutomatic[index] = 1;
        this.stumbleCount[index] = 0;
        this.doneFlag[index] = 0;
        this.wins[index] = 0;
        this.secondPlaces[index] = 0;
        this.thirdPlaces[index] = 0;
        this.pointsAccum[index] = 0;
    }

    /**
     * Seeds the record table. Track marks are milliseconds for formatTime and field marks are
     * hundredths for formatScore. Each holder is a nation id, shown through wrapBuffer[40 + id]
     * and drawIcon.
     */
    void initRecords() {
        this.recordValue[this.EVENT_SPRINT] = 9790;
        this.recordIndex[this.EVENT_SPRINT] = 1;
        this.recordValue[this.EVENT_400M] = 43180;
        this.recordIndex[this.EVENT_400M] = 1;
        this.recordValue[this.EVENT_1500M] = 64111;
        this.recordIndex[this.EVENT_1500M] = 5;
        this.recordValue[this.EVENT_HURDLES] = 12910;
        this.recordIndex[this.EVENT_HURDLES] = 16;
        this.recordValue[this.EVENT_LONG_JUMP] = 895;
        this.recordIndex[this.EVENT_LONG_JUMP] = 1;
        this.recordValue[this.EVENT_HIGH_JUMP] = 245;
        this.recordIndex[this.EVENT_HIGH_JUMP] = 29;
        this.recordValue[this.EVENT_POLE_VAULT] = 614;
        this.recordIndex[this.EVENT_POLE_VAULT] = 26;
        this.recordValue[this.EVENT_SHOT] = 2312;
        this.recordIndex[this.EVENT_SHOT] = 1;
        this.recordValue[this.EVENT_DISCUS] = 7408;
        this.recordIndex[this.EVENT_DISCUS] = 11;
        this.recordValue[this.EVENT_JAVELIN] = 9848;
        this.recordIndex[this.EVENT_JAVELIN] = 25;
    }

    /**
     * Per-heat lane reset, called by runHeat for all four lanes. Lanes start 100 units apart
     * behind world 0, lane 1 at -1300 and lane 4 at -1000. Random idleCounter and stepTimer values
     * keep automatic pushes and strides out of step.
     */
    void resetLane(int index) {
        for(int i = 1; i <= 10; ++i) {
            this.hurdleState[index][i] = 0;
        }

        this.idleCounter[index] = this.stage.randomBelow(100);
        this.stamina[index] = 0;
        this.worldX[index] = index * 100 - 1400;
        this.stressLevel[index] = 0;
        this.targetPos[index] = 0;
        this.yPos[index] = 0;
        this.foulFlag[index] = 0;
        this.forwardVelocity[index] = 0;
        this.fallVelocity[index] = 0;
        this.liftHeight[index] = 0;
        this.actionCount[index] = 0;
        this.velocityY[index] = 0;
        this.animFrame[index] = 3;
        this.rankAll[index] = index;
        this.stepTimer[index] = this.stage.randomBelow(18);
        this.hasCrossed[index] = false;
        this.hasFinished[index] = false;
        this.isDone[index] = false;
    }

    /**
     * Scrolling text screen for the help and about files. Text starts five lines down (firstLine
     * -5) and rises one pixel per frame, one line every 14 frames. Up skips ahead a line, down
     * steps back, and # or an action key closes the screen. It also closes once the last line
     * has scrolled past.
     */
    void showTextScreen(String text, int mode) {
        boolean done = false;
        String[] lines = new String[100];
        this.stage.drawPatternWithLabel(1, 0, 0, 0, "");
        this.stage.clearKeys();
        this.stage.resetTimer();
        this.stage.paginateText(text, -1, -1, lines, 0, this.stage.bufferWidth - 12);
        int firstLine = -5;
        int scrollPixel = 0;
        this.stage.clearBuffer();

        while(!done) {
            this.drawBackground();
            this.drawTitleBar(this.stage.wrapBuffer[9]);
            // Number of lines that fit below the title bar, at least 3.
            int visibleLines = (this.stage.bufferHeight - 25) / this.stage.fontHeight;
            this.showRanking = visibleLines > 2 & this.challengeMode;
            if(visibleLines < 3) {
                visibleLines = 3;
            }

            this.stage.g.setColor(55, 55, 55);
            this.stage.pushClip();
            this.stage.g.setClip(this.stage.bufferWidth >> 5, this.stage.fontHeight + 4, this.stage.bufferWidth - (this.stage.bufferWidth >> 4), this.stage.bufferHeight - (this.stage.fontHeight + 4) - 5);
            int lineY = 10;

            // Two extra lines are drawn so that partly scrolled lines show at the edges.
            for(int line = firstLine; line < firstLine + visibleLines + 2; ++line) {
                if(((line >= 0?1:0) & (line < this.stage.wrappedLineCount?1:0)) != 0) {
                    if(mode == 1) {
                        this.stage.drawText(this.stage.shadowMode, 8, lineY - scrollPixel, lines[line], 1);
                    } else {
                        this.stage.drawText(this.stage.shadowMode, this.stage.centerX, lineY - scrollPixel, lines[line], 0);
                    }
                }

                lineY += this.stage.fontHeight + 2;
            }

            // After 14 one-pixel steps the window moves on by one line. The end test leaves two
            // lines of slack.
            if(++scrollPixel > 13) {
                scrollPixel = 0;
                ++firstLine;
                if(firstLine >= this.stage.wrappedLineCount - visibleLines + 2) {
                    done = true;
                }
            }

            this.stage.popClip();
            if(this.stage.upPressed()) {
                scrollPixel = 13;
                this.stage.releaseUp();
                if(firstLine < this.stage.wrappedLineCount - visibleLines) {
                    ++firstLine;
                }
            }

            if(this.stage.downPressed()) {
                scrollPixel = 0;
                this.stage.releaseDown();
                if(firstLine > 0) {
                    --firstLine;
                }
            }

            if(this.showRanking) {
                this.stage.drawText(0, this.stage.bufferWidth - 5, this.stage.bufferHeight - 6, this.stage.wrapBuffer[33], -1);
            }

            if(this.stage.isKeyPressed(Canvas.KEY_POUND) | this.stage.anyActionPressed()) {
                done = true;
                this.stage.clearKeys();
            }

            this.waitAndTick();
            this.stage.throttle(this.stage.speedLimit);
        }

        this.stage.clearKeys();
        this.stage.drawPatternWithLabel(1, 0, 0, 0, "");
    }

    /**
     * Ends each frame. When the canvas is hidden, which runHeat sets on *, it waits 500 ms and
     * shows the pause hint through stage.showMessage with * as its key. It then flushes the frame.
     */
    void waitAndTick() {
        try {
            if(this.stage.hidden) {
                Thread.sleep(500L);
                this.stage.showMessage(this.stage.pauseHint, Canvas.KEY_STAR);
            }
        } catch (InterruptedException interruptedexception) {
            ;
        }

        this.stage.flushFrame();
    }

    /**
     * Draws the four lanes as rows placed by rankPlace, so the row order follows the last ranking.
     * Rows are centred on baseY: with rowHeight 20, places 1..4 sit 30 and 10 px above and 10 and
     * 30 px below it, plus half a font height. showAll adds a frame and the medal columns.
     */
    void drawScoreboard(int rowIndex, boolean showAll, int mode, int baseY) {
        if(!this.stage.canDraw) {
            return;
        }

        // Row height is centerY / 3, clamped to 11..20.
        int rowHeight = this.stage.centerY / 3;
        if(rowHeight > 20) {
            rowHeight = 20;
        } else if(rowHeight < 11) {
            rowHeight = 11;
        }

        // Full view: a frame and three coloured markers heading the win, second-place and
        // third-place columns.
        if(showAll) {
            int boxY = baseY - (rowHeight * 5 >> 1) + this.stage.fontHalfHeight;
            this.stage.primaryColor = this.stage.packRgb(80, 80, 80);
            this.stage.secondaryColor = this.stage.packRgb(250, 250, 250);
            this.stage.drawFramedRect(4, boxY, this.stage.bufferWidth - 8, rowHeight * 5, 8, 8);
            this.stage.g.setColor(150, 100, 0);
            this.stage.drawRoundedBox(3, this.stage.bufferWidth - 4 - (this.stage.centerX * 3 >> 2), boxY, 8, 8, 10, 10);
            this.stage.g.setColor(255, 190, 0);
            this.stage.drawRoundedBox(4, this.stage.bufferWidth - 5 - (this.stage.centerX * 3 >> 2), boxY, 8, 8, 8, 8);
            this.stage.g.setColor(150, 150, 150);
            this.stage.drawRoundedBox(3, this.stage.bufferWidth - 4 - (this.stage.centerX << 1 >> 2), boxY, 8, 8, 10, 10);
            this.stage.g.setColor(180, 180, 180);
            this.stage.drawRoundedBox(4, this.stage.bufferWidth - 5 - (this.stage.centerX << 1 >> 2), boxY, 8, 8, 8, 8);
            this.stage.g.setColor(100, 50, 0);
            this.stage.drawRoundedBox(3, this.stage.bufferWidth - 4 - (this.stage.centerX >> 2), boxY, 8, 8, 10, 10);
            this.stage.g.setColor(150, 100, 0);
            this.stage.drawRoundedBox(4, this.stage.bufferWidth - 5 - (this.stage.centerX >> 2), boxY, 8, 8, 8, 8);
        }

        this.stage.g.setColor(255, 255, 255);

        for(int place = 1; place <= 4; ++place) {
            int athlete = this.rankOrder[place];
            int rowY = this.rankPlace[athlete] * rowHeight + baseY - (rowHeight * 5 >> 1) + this.stage.fontHalfHeight;
            this.stage.drawIcon(this.nationId[athlete], 6, rowY - 5, 0);
            this.stage.g.setColor(255, 255, 255);
            // & binds tighter than |, so this highlights the row of rowIndex, or in mode 1 blinks
            // the leader every 5 frames.
            if(((athlete == rowIndex?1:0) | (mode == 1?1:0) & (place == 1?1:0) & (this.frameTick % 10 >= 5?1:0)) != 0) {
                this.stage.drawRoundedBox(3, 3, rowY - this.stage.fontHalfHeight - 2, this.stage.bufferWidth - 6, this.stage.fontHeight + 2, 8, 8);
                // Sound 4 plays once per heat, the first time the leader is highlighted in phase
                // 2. runGame clears cheerPlayed before each heat.
                if(((!this.skipping?1:0) & (!this.cheerPlayed?1:0) & (this.phase == 2?1:0)) != 0 && place == 1) {
                    this.stage.playSound(4, 100, 100, 1);
                    this.cheerPlayed = true;
                }
            }

            if(this.showRanking | (this.frameTick % 20 >= 10 | this.phase == 0)) {
                // Grey when the lane is out of attempts or done, or when it is another player's
                // lane in the compact running view. Otherwise white for players and yellow for
                // automatic lanes.
                if(((this.attemptsUsed[athlete] < this.maxAttempts?1:0) & (this.doneFlag[athlete] == 0?1:0) & (!(this.isAutomatic[athlete] == 0 & athlete != rowIndex & !showAll & this.showGateScore)?1:0)) != 0) {
                    if(this.isAutomatic[athlete] == 0) {
                        this.stage.g.setColor(255, 255, 255);
                    } else {
                        this.stage.g.setColor(255, 255, 0);
                    }
                } else {
                    this.stage.g.setColor(170, 170, 170);
                }

                if(this.showRanking) {
                    this.stage.drawText(0, 25, rowY, new StringBuffer().append(this.rankPlace[athlete]).append(" ").append(this.stage.wrapBuffer[40 + this.nationId[athlete]]).toString(), 1);
                } else {
                    this.stage.drawText(0, 25, rowY, this.stage.wrapBuffer[40 + this.nationId[athlete]], 1);
                }

                this.stage.g.setColor(255, 255, 255);
            }

            // Parsed as (showRanking | frameTick % 20 < 10) && phase == 2, so marks show only in
            // phase 2 and alternate with the names unless showRanking is set.
            if(this.showRanking | this.frameTick % 20 < 10 && this.phase == 2) {
                if(((this.eventType == this.EVENT_SPRINT?1:0) | (this.eventType == this.EVENT_400M?1:0) | (this.eventType == this.EVENT_1500M?1:0) | (this.eventType == this.EVENT_HURDLES?1:0)) != 0) {
                    this.stage.drawText(0, this.stage.bufferWidth - 5, rowY, this.formatTime(this.bestValue[athlete], 3), -1);
                } else {
                    this.stage.drawText(0, this.stage.bufferWidth - 5, rowY, this.formatScore(this.bestValue[athlete]), -1);
                }
            }

            if(showAll) {
                this.stage.drawText(0, this.stage.bufferWidth - (this.stage.centerX * 3 >> 2), rowY, new StringBuffer().append("").append(this.wins[athlete]).toString(), 0);
                this.stage.drawText(0, this.stage.bufferWidth - (this.stage.centerX * 2 >> 2), rowY, new StringBuffer().append("").append(this.secondPlaces[athlete]).toString(), 0);
                this.stage.drawText(0, this.stage.bufferWidth - (this.stage.centerX * 1 >> 2), rowY, new StringBuffer().append("").append(this.thirdPlaces[athlete]).toString(), 0);
            }
        }

    }

    /**
     * Nation picker for the given player. Up and down cycle through 1..spriteCount with
     * wrap-around. Returns the chosen nation, or -1 when # is pressed.
     */
    int pickNation(int player) {
        boolean done = false;
        this.selectedIndex = 1;
        this.stage.resetTimer();
        this.stage.canDraw = true;
        this.stage.scrollX = 0;
        this.stage.slideY = 0;
        int result = 0;
        this.stage.scrollY = 0;
        this.stage.clearBuffer();

        while(!done) {
            this.drawBackground();
            this.drawTitleBar(new StringBuffer().append(player).append(this.stage.wrapBuffer[28]).append(": ").append(this.stage.wrapBuffer[27]).toString());
            this.stage.primaryColor = this.stage.packRgb(255, 255, 255);
            this.stage.secondaryColor = this.stage.packRgb(100, 70, 70);
            // Map box: a quarter inset from the screen edges, then clamped so that it fits mask
            // image 2, stays below the title bar at y 15 and ends above the bottom edge.
            int mapX = (this.stage.bufferWidth >> 2) - 2;
            int mapY = (this.stage.bufferHeight >> 2) - 2;
            int mapWidth = this.stage.centerX + 4;
            int mapHeight = this.stage.centerY + 4;
            if(mapX > this.stage.centerX - (this.stage.getImageWidth(2) >> 1) - 1) {
                mapX = this.stage.centerX - (this.stage.getImageWidth(2) >> 1) - 1;
            }

            if(mapY > (this.stage.bufferHeight - 16 >> 1) + 16 - (this.stage.getImageHeight(2) >> 1) - 1) {
                mapY = (this.stage.bufferHeight - 16 >> 1) + 16 - (this.stage.getImageHeight(2) >> 1) - 1;
            }

            if(mapWidth < this.stage.getImageWidth(2) + 2) {
                mapWidth = this.stage.getImageWidth(2) + 2;
            }

            if(mapHeight < this.stage.getImageHeight(2) + 2) {
                mapHeight = this.stage.getImageHeight(2) + 2;
            }

            if(mapY < 15) {
                mapHeight -= 15 - mapY;
                mapY = 15;
            }

            if(mapY + mapHeight > this.stage.bufferHeight - 2) {
                mapHeight = this.stage.bufferHeight - 2 - mapY;
            }

            this.stage.g.setColor(this.stage.primaryColor);
            this.stage.drawRoundedBox(4, mapX, mapY, mapWidth, mapHeight, 8, 8);
            this.stage.pushClip();
            this.stage.g.setClip(mapX + 1, mapY + 1, mapWidth - 1, mapHeight - 1);
            // Scrolls the map to the selected nation's widths and heights entries.
            this.stage.drawScrollingMap(mapX + (mapWidth >> 1), mapY + (mapHeight >> 1), this.stage.widths[this.selectedIndex], this.stage.heights[this.selectedIndex], true);
            this.stage.popClip();
            this.stage.g.setColor(this.stage.secondaryColor);
            this.stage.drawRoundedBox(3, mapX, mapY, mapWidth, mapHeight, 8, 8);
            this.stage.primaryColor = this.stage.packRgb(50, 50, 50);
            this.stage.secondaryColor = this.stage.packRgb(100, 70, 70);
            this.stage.g.setColor(this.stage.primaryColor);
            this.stage.drawRoundedBox(4, 5, this.stage.bufferHeight - this.stage.fontHeight - 5, this.stage.bufferWidth - 10, this.stage.fontHeight, 8, 8);
            this.stage.drawIcon(this.selectedIndex, 7, this.stage.bufferHeight - this.stage.fontHalfHeight - 10, 0);
            this.stage.g.setColor(255, 255, 255);
            this.stage.drawText(0, 26, this.stage.bufferHeight - this.stage.fontHalfHeight - 4, this.stage.wrapBuffer[this.selectedIndex + 40], 1);
            ++this.frameTick;
            if(this.frameTick > 1000) {
                this.frameTick = 0;
            }

            if(this.frameTick % 6 < 3) {
                this.stage.drawImageAt(9, this.stage.centerX, this.stage.bufferHeight - 24, this.stage.anchorTopLeft);
            }

            this.stage.slideInPanel(this.stage.wrapBuffer[76], -1, this.stage.packRgb(255, 255, 255), this.stage.packRgb(0, 0, 0), true);
            if(this.stage.downPressed()) {
                this.stage.releaseDown();
                --this.selectedIndex;
                if(this.selectedIndex < 1) {
                    this.selectedIndex = this.stage.spriteCount;
                }
            }

            if(this.stage.upPressed()) {
                this.stage.releaseUp();
                ++this.selectedIndex;
                if(this.selectedIndex > this.stage.spriteCount) {
                    this.selectedIndex = 1;
                }
            }

            if(this.stage.anyActionPressed()) {
                this.stage.canDraw = true;
                done = true;
                result = this.selectedIndex;
            }

            if(this.stage.isKeyPressed(Canvas.KEY_POUND)) {
                this.stage.canDraw = true;
                done = true;
                result = -1;
            }

            this.waitAndTick();
            this.stage.throttle(this.stage.speedLimit);
        }

        this.stage.clearKeys();
        this.stage.drawPatternWithLabel(1, 0, 0, 0, "");
        return result;
    }

    /**
     * Preview before an event (event 1..10), or the opening torch scene when event is 12 and solo
     * is set. The record panel shows only for counts up to 10, which have records. The camera
     * starts halfway and eases towards the trackLength point at 1/20 per frame. Returns 1 on an
     * action key and -1 on #.
     */
    int runEvent(int event, boolean solo) {
        boolean done = false;
        boolean showRecord = event <= 10;
        this.stage.resetTimer();
        this.stage.canDraw = true;
        int result = 0;
        this.cameraX = this.trackLength >> 1;
        this.stage.scrollY = 0;
        this.stage.clearBuffer();

        while(!done) {
            this.drawBackground();
            if(solo) {
                this.drawTitleBar(this.stage.wrapBuffer[1]);
            } else {
                this.drawTitleBar(new StringBuffer().append(this.stage.wrapBuffer[72]).append(": ").append(this.stage.wrapBuffer[15 + event]).toString());
            }

            this.stage.primaryColor = this.stage.packRgb(255, 255, 255);
            this.stage.secondaryColor = this.stage.packRgb(100, 70, 70);
            this.stage.drawFramedRect((this.stage.bufferWidth >> 3) - 2, (this.stage.bufferHeight >> 2) - 2, this.stage.bufferWidth - (this.stage.bufferWidth >> 2) + 2, this.stage.centerY + 2, 8, 8);
            this.stage.pushClip();
            this.stage.g.setClip((this.stage.bufferWidth >> 3) - 1, (this.stage.bufferHeight >> 2) - 1, this.stage.bufferWidth - (this.stage.bufferWidth >> 2) + 1, this.stage.centerY + 1);
            this.drawScenery(0, (this.stage.bufferHeight >> 2) + this.stage.centerY, 20);
            if(showRecord) {
                this.drawOverlay(this.stage.bufferHeight - (this.stage.bufferHeight >> 2) - 4);
            }

            if(solo) {
                this.drawTorch(this.stage.bufferHeight - (this.stage.bufferHeight >> 2) - 4);
            }

            this.drawMarker(this.stage.bufferHeight - (this.stage.bufferHeight >> 2) - 4);
            // Hurdle preview for all four lanes, with collisions off.
            if(((this.eventType == this.EVENT_HURDLES?1:0) & (!solo?1:0)) != 0) {
                for(this.loopIndex = 1; this.loopIndex <= 4; ++this.loopIndex) {
                    this.screenXTemp[this.loopIndex] = this.cameraX;
                    this.updateHurdles(this.loopIndex, 5 - this.loopIndex, (this.stage.bufferHeight >> 2) + this.stage.centerY, false);
                }
            }

            this.stage.popClip();
            this.stage.primaryColor = this.stage.packRgb(50, 50, 50);
            this.stage.secondaryColor = this.stage.packRgb(100, 70, 70);
            this.stage.g.setColor(this.stage.primaryColor);
            this.stage.drawRoundedBox(4, 5, this.stage.bufferHeight - this.stage.fontHeight - 5, this.stage.bufferWidth - 10, this.stage.fontHeight, 4, 4);
            if(showRecord) {
                this.stage.drawIcon(this.recordIndex[event], 7, this.stage.bufferHeight - this.stage.fontHalfHeight - 10, 0);
            }

            this.stage.g.setColor(255, 255, 255);
            if(showRecord) {
                this.stage.g.setColor(this.stage.primaryColor);
                this.stage.drawRoundedBox(4, 5, this.stage.bufferHeight - (this.stage.fontHeight << 1) - 12, this.stage.bufferWidth - 10, this.stage.fontHeight + 2, 4, 4);
                this.stage.g.setColor(255, 255, 255);
                this.stage.drawText(0, this.stage.centerX, this.stage.bufferHeight - this.stage.fontHalfHeight - this.stage.fontHeight - 11, this.stage.wrapBuffer[34], 0);
                this.stage.drawText(0, 26, this.stage.bufferHeight - this.stage.fontHalfHeight - 4, this.stage.wrapBuffer[this.recordIndex[event] + 40], 1);
                if(((event == this.EVENT_SPRINT?1:0) | (event == this.EVENT_400M?1:0) | (event == this.EVENT_1500M?1:0) | (event == this.EVENT_HURDLES?1:0)) != 0) {
                    this.stage.drawText(0, this.stage.bufferWidth - 8, this.stage.bufferHeight - this.stage.fontHalfHeight - 4, this.formatTime(this.recordValue[event], 3), -1);
                } else {
                    this.stage.drawText(0, this.stage.bufferWidth - 8, this.stage.bufferHeight - this.stage.fontHalfHeight - 4, new StringBuffer().append(this.formatScore(this.recordValue[event])).append("m.").toString(), -1);
                }
            }

            if(solo) {
                this.stage.drawText(0, 10, this.stage.bufferHeight - this.stage.fontHalfHeight - 4, this.stage.wrapBuffer[39], 1);
            }

            ++this.frameTick;
            if(this.frameTick > 1000) {
                this.frameTick = 0;
            }

            this.stage.slideInPanel(this.stage.wrapBuffer[77], -1, this.stage.packRgb(255, 255, 255), this.stage.packRgb(0, 0, 0), true);
            if(this.stage.anyActionPressed()) {
                done = true;
                this.stage.canDraw = true;
                result = 1;
            }

            if(this.stage.isKeyPressed(Canvas.KEY_POUND)) {
                done = true;
                this.stage.canDraw = true;
                result = -1;
            }

            this.waitAndTick();
            this.stage.throttle(this.stage.speedLimit);
        }

        // Resets the camera when the preview closes; runHeat sets its own start position.
        this.cameraX = 0;
        this.stage.clearKeys();
        this.stage.drawPatternWithLabel(1, 0, 0, 0, "");
        return result;
    }

    /**
     * One heat frame. Background items come first. Every lane gets its control step before any
     * lane moves. Lanes are then drawn from row 1 (lane 4) to row 4 (lane 1), so lower rows cover
     * higher ones. The stand's upright is drawn last. A solo heat handles only the active lane, on
     * row soloRow.
     */
    void updateAll(int activeLane) {
        this.drawOverlay(this.stage.bufferHeight - (this.stage.bufferHeight >> 2) - 4);
        if(!this.isSolo) {
            this.stepAthlete(1, activeLane);
            this.stepAthlete(2, activeLane);
            this.stepAthlete(3, activeLane);
            this.stepAthlete(4, activeLane);

            for(this.loopIndex = 4; this.loopIndex >= 1; --this.loopIndex) {
                this.updateAthlete(this.loopIndex, activeLane, 5 - this.loopIndex);
            }
        } else {
            this.stepAthlete(activeLane, activeLane);
            this.updateAthlete(activeLane, activeLane, this.soloRow);
        }

        this.drawMarker(this.stage.bufferHeight - (this.stage.bufferHeight >> 2) - 4);
        // The start sequence runs only before the race starts.
        if(this.phase < 1) {
            this.advanceStart();
        }

    }

    /**
     * Sets the rule fields for eventType: defaults first, then the event's overrides, then
     * speedFactor. It must run after eventType changes and before the event's heats. cutoffMark
     * and its thresholds are set only for high jump and pole vault, where cutoffMarkD follows the
     * current record.
     */
    void loadEventRules() {
        this.trackLength = 50000;
        this.minPerformanceGate = 999;
        this.soloRow = 3;
        this.isSolo = false;
        this.hasAimMode = false;
        this.isHigherBetter = false;
        this.hasFixedWind = false;
        this.autoRun = true;
        this.hasPowerGauge = false;
        this.showGateScore = true;
        this.animCycleLength = 9;
        this.animOffset = 10;
        this.speedShift = 0;
        this.jumpPower = 3;
        this.speedBase = 50;
        this.maxStrength = 500;
        if(this.eventType == this.EVENT_SPRINT) {
            this.jumpPower = 3;
            this.trackLength = 50000;
        }

        if(this.eventType == this.EVENT_LONG_JUMP) {
            this.jumpPower = 5;
            this.maxStrength = 1500;
            this.minPerformanceGate = 1;
            this.trackLength = 25000;
            this.isHigherBetter = true;
            this.isSolo = true;
            this.hasFixedWind = true;
            this.hasPowerGauge = true;
            this.showGateScore = false;
        }

        if(this.eventType == this.EVENT_SHOT) {
            this.minPerformanceGate = 1;
            this.trackLength = 2500;
            this.maxStrength = 1000;
            this.jumpPower = 4;
            this.speedBase = 49;
            this.isHigherBetter = true;
            this.isSolo = true;
            this.hasFixedWind = true;
            this.autoRun = false;
            this.hasPowerGauge = true;
            this.showGateScore = false;
            this.animCycleLength = 2;
            this.animOffset = 19;
            this.speedShift = 3;
        }

        if(this.eventType == this.EVENT_HIGH_JUMP) {
            this.cutoffMark = 220;
            this.cutoffMarkB = 200;
            this.cutoffMarkC = 230;
            // With the seeded record of 245 this is 240, the height from which the bar rises by 1
            // per round.
            this.cutoffMarkD = this.recordValue[this.eventType] - 5;
            this.jumpPower = 3;
            this.maxStrength = 2200;
            this.minPerformanceGate = 1;
            this.trackLength = 25000;
            this.soloRow = 2;
            this.isHigherBetter = true;
            this.isSolo = true;
            this.hasFixedWind = true;
            this.autoRun = false;
            this.showGateScore = false;
        }

        if(this.eventType == this.EVENT_400M) {
            this.jumpPower = 2;
            this.speedBase = 51;
            this.trackLength = 234000;
        }

        if(this.eventType == this.EVENT_HURDLES) {
            this.jumpPower = 3;
            this.trackLength = 68500;
            // Outside challengeMode, hurdles become a one-lane event.
            if(!this.challengeMode) {
                this.isSolo = true;
            }
        }

        if(this.eventType == this.EVENT_DISCUS) {
            this.minPerformanceGate = 1;
            this.trackLength = 2500;
            this.jumpPower = 2;
            this.speedBase = 53;
            this.maxStrength = 1000;
            this.isHigherBetter = true;
            this.isSolo = true;
            this.hasFixedWind = true;
            this.autoRun = false;
            this.hasPowerGauge = true;
            this.showGateScore = false;
            this.animCycleLength = 4;
            this.animOffset = 19;
            this.speedShift = 2;
        }

        if(this.eventType == this.EVENT_POLE_VAULT) {
            this.cutoffMark = 550;
            this.cutoffMarkB = 570;
            this.cutoffMarkC = 600;
            this.cutoffMarkD = this.recordValue[this.eventType] - 5;
            this.jumpPower = 3;
            this.speedBase = 51;
            this.maxStrength = 5000;
            this.minPerformanceGate = 1;
            this.soloRow = 2;
            this.trackLength = 25000;
            this.hasAimMode = true;
            this.isHigherBetter = true;
            this.isSolo = true;
            this.hasFixedWind = true;
            this.autoRun = false;
            this.showGateScore = false;
        }

        if(this.eventType == this.EVENT_JAVELIN) {
            this.minPerformanceGate = 1;
            this.trackLength = 25000;
            this.maxStrength = 1500;
            this.speedBase = 50;
            this.jumpPower = 3;
            this.hasAimMode = true;
            this.isHigherBetter = true;
            this.isSolo = true;
            this.hasFixedWind = true;
            this.autoRun = false;
            this.hasPowerGauge = true;
            this.showGateScore = false;
        }

        if(this.eventType == this.EVENT_1500M) {
            this.jumpPower = 2;
            this.speedBase = 51;
            this.trackLength = 351000;
        }

        // For example 50 + 9 = 59, or 53 + 9 = 62 for discus.
        this.speedFactor = this.speedBase + this.speedBonus;
    }

    /**
     * Loads the event's athlete frames into slots 19..25 of block slotBase, with 35 slots per
     * block, and zeroes their sprite offsets. The offset tables have 256 entries, which limits
     * slotBase to 7. Slots 22..24 are overwritten with the waiting frames here, and shot and
     * discus then overwrite 22 again.
     */
    void loadEventImages(int slotBase) {
        // slotBase 1, which runGame passes, gives base 0. With animOffset 10, airborne frames
        // 9..11 read slots 19..21 and idle frames 12..14 read slots 22..24. Shot and discus use
        // animOffset 19, so their run-up frames come from 19..22 and frame 6 from slot 25.
        int indexBase = (slotBase - 1) * 35;
        this.applyPalette(slotBase);

        for(int slot = indexBase; slot < indexBase + 35; ++slot) {
            this.spriteOffsetX[slot] = 0;
            this.spriteOffsetY[slot] = 0;
        }

        this.stage.packedImages = true;
        this.stage.loadImage(22 + indexBase, new StringBuffer().append(this.athletePath).append("wait_01").toString());
        this.stage.loadImage(23 + indexBase, new StringBuffer().append(this.athletePath).append("wait_02").toString());
        this.stage.loadImage(24 + indexBase, new StringBuffer().append(this.athletePath).append("wait_03").toString());
        this.stage.packedImages = false;
        if(this.eventType == this.EVENT_SPRINT) {
            ;
        }

        if(this.eventType == this.EVENT_LONG_JUMP) {
            this.stage.packedImages = true;
            this.stage.loadImage(19 + indexBase, new StringBuffer().append(this.athletePath).append("hurdle_01").toString());
            this.stage.loadImage(20 + indexBase, new StringBuffer().append(this.athletePath).append("jump_01").toString());
            this.stage.loadImage(21 + indexBase, new StringBuffer().append(this.athletePath).append("jump_02").toString());
            this.stage.packedImages = false;
            this.spriteOffsetY[19 + indexBase] = 0;
            this.spriteOffsetY[20 + indexBase] = -1;
            this.spriteOffsetY[21 + indexBase] = 0;
        }

        if(this.eventType == this.EVENT_SHOT) {
            this.stage.packedImages = true;
            this.stage.loadImage(19 + indexBase, new StringBuffer().append(this.athletePath).append("shot_01").toString());
            this.stage.loadImage(20 + indexBase, new StringBuffer().append(this.athletePath).append("shot_02").toString());
            this.stage.loadImage(21 + indexBase, new StringBuffer().append(this.athletePath).append("shot_01").toString());
            this.stage.loadImage(22 + indexBase, new StringBuffer().append(this.athletePath).append("shot_02").toString());
            this.stage.loadImage(25 + indexBase, new StringBuffer().append(this.athletePath).append("shot_03").toString());
            this.stage.packedImages = false;
            this.spriteOffsetX[19 + indexBase] = 0;
            this.spriteOffsetX[20 + indexBase] = 0;
            this.spriteOffsetX[21 + indexBase] = 0;
            this.spriteOffsetX[22 + indexBase] = 0;
            this.spriteOffsetY[19 + indexBase] = 0;
            this.spriteOffsetY[20 + indexBase] = -1;
            this.spriteOffsetY[21 + indexBase] = 0;
            this.spriteOffsetY[22 + indexBase] = -1;
        }

        if(this.eventType == this.EVENT_HIGH_JUMP) {
            this.stage.packedImages = true;
            this.stage.loadImage(19 + indexBase, new StringBuffer().append(this.athletePath).append("hjump_01").toString());
            this.stage.loadImage(20 + indexBase, new StringBuffer().append(this.athletePath).append("hjump_02").toString());
            this.stage.loadImage(21 + indexBase, new StringBuffer().append(this.athletePath).append("hjump_03").toString());
            this.stage.packedImages = false;
            this.spriteOffsetY[19 + indexBase] = 0;
            this.spriteOffsetY[20 + indexBase] = 0;
            this.spriteOffsetY[21 + indexBase] = 0;
        }

        if(this.eventType == this.EVENT_400M) {
            ;
        }

        if(this.eventType == this.EVENT_HURDLES) {
            this.stage.packedImages = true;
            this.stage.loadImage(19 + indexBase, new StringBuffer().append(this.athletePath).append("hurdle_01").toString());
            this.stage.loadImage(20 + indexBase, new StringBuffer().append(this.athletePath).append("hurdle_02").toString());
            this.stage.loadImage(21 + indexBase, new StringBuffer().append(this.athletePath).append("hurdle_02").toString());
            this.stage.packedImages = false;
            this.spriteOffsetY[19 + indexBase] = -1;
            this.spriteOffsetY[20 + indexBase] = -8;
            this.spriteOffsetY[21 + indexBase] = -8;
        }

        if(this.eventType == this.EVENT_DISCUS) {
            this.stage.packedImages = true;
            this.stage.loadImage(19 + indexBase, new StringBuffer().append(this.athletePath).append("discus_01").toString());
            this.stage.loadImage(20 + indexBase, new StringBuffer().append(this.athletePath).append("discus_02").toString());
            this.stage.loadImage(21 + indexBase, new StringBuffer().append(this.athletePath).append("discus_03").toString());
            this.stage.loadImage(22 + indexBase, new StringBuffer().append(this.athletePath).append("discus_04").toString());
            this.stage.loadImage(25 + indexBase, new StringBuffer().append(this.athletePath).append("discus_05").toString());
            this.stage.packedImages = false;
            this.spriteOffsetX[19 + indexBase] = 0;
            this.spriteOffsetX[20 + indexBase] = 0;
            this.spriteOffsetX[21 + indexBase] = 0;
            this.spriteOffsetX[22 + indexBase] = 0;
            this.spriteOffsetY[19 + indexBase] = 0;
            this.spriteOffsetY[20 + indexBase] = -1;
            this.spriteOffsetY[21 + indexBase] = 0;
            this.spriteOffsetY[22 + indexBase] = -1;
        }

        if(this.eventType == this.EVENT_POLE_VAULT) {
            this.stage.packedImages = true;
            this.stage.loadImage(19 + indexBase, new StringBuffer().append(this.athletePath).append("pole_01").toString());
            this.stage.loadImage(20 + indexBase, new StringBuffer().append(this.athletePath).append("pole_02").toString());
            this.stage.loadImage(21 + indexBase, new StringBuffer().append(this.athletePath).append("hjump_03").toString());
            this.stage.loadImage(25 + indexBase, new StringBuffer().append(this.athletePath).append("pole_00").toString());
            this.stage.packedImages = false;
            this.spriteOffsetY[19 + indexBase] = 0;
            this.spriteOffsetY[20 + indexBase] = 0;
            this.spriteOffsetY[21 + indexBase] = 0;
        }

        if(this.eventType == this.EVENT_JAVELIN) {
            this.stage.packedImages = true;
            this.stage.loadImage(19 + indexBase, new StringBuffer().append(this.athletePath).append("javel_02").toString());
            this.stage.loadImage(20 + indexBase, new StringBuffer().append(this.athletePath).append("javel_02").toString());
            this.stage.loadImage(21 + indexBase, new StringBuffer().append(this.athletePath).append("javel_02").toString());
            this.stage.loadImage(25 + indexBase, new StringBuffer().append(this.athletePath).append("javel_01").toString());
            this.stage.packedImages = false;
            this.spriteOffsetY[19 + indexBase] = 0;
            this.spriteOffsetY[20 + indexBase] = 0;
            this.spriteOffsetY[21 + indexBase] = 0;
            this.spriteOffsetX[25 + indexBase] = -2;
        }

        if(this.eventType == this.EVENT_1500M) {
            ;
        }

    }

    /**
     * Loads the event's prop into slot 31, plus slot 32 for hurdles, because hurdleState 1 selects
     * image 32 for a knocked hurdle. drawDiscus draws slot 31 as the shot or discus.
     */
    void loadExtraImages() {
        if(this.eventType == this.EVENT_SPRINT) {
            ;
        }

        if(this.eventType == this.EVENT_LONG_JUMP) {
            ;
        }

        if(this.eventType == this.EVENT_SHOT) {
            this.stage.loadImage(31, new StringBuffer().append(this.athletePath).append("peso").toString());
        }

        if(this.eventType == this.EVENT_HIGH_JUMP) {
            ;
        }

        if(this.eventType == this.EVENT_400M) {
            ;
        }

        if(this.eventType == this.EVENT_HURDLES) {
            this.stage.loadImage(31, new StringBuffer().append(this.athletePath).append("hurdle").toString());
            this.stage.loadImage(32, new StringBuffer().append(this.athletePath).append("hurdled").toString());
        }

        if(this.eventType == this.EVENT_DISCUS) {
            this.stage.loadImage(31, new StringBuffer().append(this.athletePath).append("discus").toString());
        }

        if(this.eventType == this.EVENT_POLE_VAULT) {
            ;
        }

        if(this.eventType == this.EVENT_JAVELIN) {
            ;
        }

        if(this.eventType == this.EVENT_1500M) {
            ;
        }

    }

    /**
     * Loads the running frames into slots 10..18 of the block, in reverse file order, so animFrame
     * 0..8 with animOffset 10 reads them. applyPalette runs first, so its palette is in place
     * before the images load.
     */
    void loadAthleteImages(int slotBase) {
        int indexBase = (slotBase - 1) * 35;
        this.stage.packedImages = true;
        this.applyPalette(slotBase);
        this.stage.loadImage(10 + indexBase, new StringBuffer().append(this.athletePath).append("athlete_09").toString());
        this.stage.loadImage(11 + indexBase, new StringBuffer().append(this.athletePath).append("athlete_08").toString());
        this.stage.loadImage(12 + indexBase, new StringBuffer().append(this.athletePath).append("athlete_07").toString());
        this.stage.loadImage(13 + indexBase, new StringBuffer().append(this.athletePath).append("athlete_06").toString());
        this.stage.loadImage(14 + indexBase, new StringBuffer().append(this.athletePath).append("athlete_05").toString());
        this.stage.loadImage(15 + indexBase, new StringBuffer().append(this.athletePath).append("athlete_04").toString());
        this.stage.loadImage(16 + indexBase, new StringBuffer().append(this.athletePath).append("athlete_03").toString());
        this.stage.loadImage(17 + indexBase, new StringBuffer().append(this.athletePath).append("athlete_02").toString());
        this.stage.loadImage(18 + indexBase, new StringBuffer().append(this.athletePath).append("athlete_01").toString());
        this.stage.packedImages = false;
    }

    /**
     * Runs one heat for activeLane until every tracked lane is done and then either
     * 100 more frames pass or an action key is pressed. Returns -1 when # aborts the game,
     * otherwise 0. An action key earlier in the heat sets skipping, which stops drawing and
     * throttling so the rest of the heat runs at full speed.
     */
    int runHeat(int activeLane) {
        boolean done = false;

        for(this.loopIndex = 1; this.loopIndex <= 4; ++this.loopIndex) {
            this.resetLane(this.loopIndex);
        }

        this.placeCounter = 1;
        // The bar starts at rest at cutoffMark / 10: cutoffMark 220 gives barLift 22, drawn 11 px
        // up.
        this.barLift = this.cutoffMark / 10;
        this.barVelocity = 0;
        this.barFalling = false;
        // The camera starts a tenth of the way along the track and eases towards the active lane.
        this.cameraX = this.trackLength / 10;
        this.elapsedMs = 0L;
        this.finishCount = 0;
        this.phaseTick = 0;
        this.soundPlayed = false;
        this.phase = 0;
        int result = 0;
        this.stage.resetTimer();
        this.skipping = false;
        this.stage.scrollY = 0;

        while(!done) {
            ++this.frameTick;
            if(this.frameTick > 1000) {
                this.frameTick = 0;
            }

            // Order within a frame: camera and background, then the clipped lanes, then the status
            // panel, then the finish and key checks.
            this.drawScenery(activeLane, 0, 3);
            this.stage.pushClip();
            this.stage.g.setClip(0, 0, this.stage.bufferWidth, this.stage.bufferHeight - (this.stage.bufferHeight >> 2));
            this.updateAll(activeLane);
            this.stage.popClip();
            this.drawStatusBar(activeLane);
            // Once every tracked lane is done, the heat enters phase 2 and ends 100 frames later
            // or on an action key.
            if(this.allFinished(activeLane)) {
                this.phase = 2;
                this.skipping = false;
                ++this.finishCount;
                if(this.finishCount > 100 | this.stage.anyActionPressed()) {
                    this.stage.releaseAllActions();
                    this.phase = 3;
                    done = true;
                }
            }

            if(((this.frameTick % 6 < 3?1:0) & (!this.stage.ready?1:0)) != 0) {
                this.stage.drawText(0, this.stage.centerX, this.stage.centerY, this.stage.wrapBuffer[75], 0);
            }

            if(this.stage.anyActionPressed()) {
                this.skipping = true;
                this.stage.clearKeys();
            }

            if(this.stage.isKeyPressed(Canvas.KEY_POUND)) {
                result = -1;
                done = true;
                this.stage.clearKeys();
                this.quitFlag = true;
            }

            // * hides the canvas; waitAndTick then waits 500 ms per frame and shows the hint.
            if(this.stage.isKeyPressed(Canvas.KEY_STAR)) {
                this.stage.clearKeys();
                this.stage.hidden = true;
            }

            // A fixed 103 ms per running frame, so a 10-second time takes about 97 frames.
            if(this.phase == 1) {
                this.elapsedMs += 103L;
            }

            this.stage.slideInPanel(this.stage.wrapBuffer[77], -1, this.stage.packRgb(255, 255, 255), this.stage.packRgb(0, 0, 0), true);
            // Taken after the frame's work and before the wait, so elapsedTime on the next frame
            // includes the wait.
            this.startTimeMs = System.currentTimeMillis();
            if(!this.skipping) {
                this.waitAndTick();
                this.stage.throttle(this.stage.speedLimit);
            } else {
                // skipping: run the rest of the heat without drawing
                this.stage.canDraw = false;
            }
        }

        return result;
    }

    /**
     * Scores one lane after it moves. Past trackLength - 250, or after 90 s of heat time, the lane
     * finishes once: it takes the next place, a running lane gets a time, and a field lane is
     * judged by the rules below. Before that point, jumps that came down early fail and throws
     * update their distance.
     */
    void updateResult(int index, int laneIndex) {
        if(((this.worldX[index] > this.trackLength - 250?1:0) | (this.elapsedMs > 90000L?1:0)) != 0) {
            if(!this.hasFinished[index]) {
                this.hasFinished[index] = true;
                this.rankPlace[index] = this.placeCounter;
                if(((this.eventType == this.EVENT_SPRINT?1:0) | (this.eventType == this.EVENT_400M?1:0) | (this.eventType == this.EVENT_1500M?1:0) | (this.eventType == this.EVENT_HURDLES?1:0)) != 0) {
                    if(this.placeCounter == 1 && ((!this.skipping?1:0) & (!this.cheerPlayed?1:0) & (this.phase == 2?1:0)) != 0) {
                        this.stage.playSound(4, 100, 100, 1);
                        this.cheerPlayed = true;
                    }

                    // Only the active lane and automatic lanes are timed; another player's lane in
                    // a shared heat gets 99999. elapsedTime adds 25 ms per lane index, so in phase
                    // 1 lanes that finish in the same frame get different times.
                    if(((this.isAutomatic[index] == 1?1:0) | (index == laneIndex?1:0)) != 0) {
                        this.lastScore[index] = (int)this.elapsedTime(index * 25);
                        if(this.lastScore[index] <= this.bestValue[index]) {
                            this.bestValue[index] = this.lastScore[index];
                        }
                    } else {
                        this.lastScore[index] = 99999;
                        if(this.lastScore[index] <= this.bestValue[index]) {
                            this.bestValue[index] = this.lastScore[index];
                        }
                    }
                }

                // Long jump: reaching the end while still on the ground is a failed attempt.
                if(this.eventType == this.EVENT_LONG_JUMP && this.foulFlag[index] == 0 && this.liftHeight[index] == 0) {
                    this.foulFlag[index] = 1;
                    ++this.attemptsUsed[index];
                }

                // Throws: an athlete who runs to the line fails with mark 0.
                if(((this.eventType == this.EVENT_SHOT?1:0) | (this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_JAVELIN?1:0)) != 0 && this.foulFlag[index] == 0) {
                    this.foulFlag[index] = 1;
                    ++this.attemptsUsed[index];
                    this.lastScore[index] = 0;
                }

                // High jump and pole vault: reaching the bar below cutoffMark fails, and if the
                // athlete is down, the bar falls.
                if(((this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0)) != 0 && this.foulFlag[index] == 0 && -(5 * this.liftHeight[index] / 3) < this.cutoffMark) {
                    this.foulFlag[index] = 1;
                    ++this.attemptsUsed[index];
                    if(this.liftHeight[index] <= 0) {
                        this.barFalling = true;
                    }
                }

                ++this.placeCounter;
            }

            if(this.foulFlag[index] == 0) {
                if(this.eventType == this.EVENT_LONG_JUMP && this.liftHeight[index] < 0) {
                    // Long-jump mark in hundredths, taken while airborne past the end: landing
                    // 10240 units beyond trackLength gives 102400 >> 7 = 800, shown as 8.00.
                    this.lastScore[index] = 10 * (-this.trackLength + this.worldX[index]) >> 7;
                }

                if(((this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0)) != 0 && -(5 * this.liftHeight[index] / 3) >= this.cutoffMark) {
                    // Clearing the bar records exactly cutoffMark and sets overLimit, so the lane
                    // waits for the next height.
                    this.lastScore[index] = -(5 * this.liftHeight[index] / 3);
                    if(this.lastScore[index] >= this.cutoffMark) {
                        this.lastScore[index] = this.cutoffMark;
                        this.overLimit[index] = 1;
                    }
                }
            }
        } else {
            // A jump that took off and came back down before the end fails.
            if(((this.eventType == this.EVENT_LONG_JUMP?1:0) | (this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0)) != 0 && this.foulFlag[index] == 0 && ((this.actionCount[index] >= this.minPerformanceGate?1:0) & (this.liftHeight[index] >= 0?1:0)) != 0) {
                this.foulFlag[index] = 1;
                ++this.attemptsUsed[index];
            }

            // The throw mark is updated every frame while it is positive: 10 × targetPos >> 7
            // minus 10 × trackLength >> 7, minus 200. A targetPos 38400 units beyond trackLength
            // gives 3000 - 200 = 2800, shown as 28.00.
            if(((this.eventType == this.EVENT_JAVELIN?1:0) | (this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)) != 0 && -(10 * this.trackLength >> 7) + (10 * this.targetPos[index] >> 7) - 200 > 0) {
                this.lastScore[index] = -(10 * this.trackLength >> 7) + (10 * this.targetPos[index] >> 7) - 200;
            }
        }

    }

    /**
     * Picks a random nation for this lane that differs from lanes 1..lane-1 only, so lanes must
     * be filled in increasing order. It loops until it finds one, so spriteCount >= lane is
     * needed for it to end.
     */
    int pickUniqueNation(int lane) {
        int nation = 0;
        int unique = 0;

        while(unique == 0) {
            nation = this.stage.randomBelow(this.stage.spriteCount) + 1;
            unique = 1;

            // unique stays 1 only if no earlier lane already has this nation.
            for(this.loopIndex = 1; this.loopIndex < lane; ++this.loopIndex) {
                unique &= this.nationId[this.loopIndex] != nation ? 1 : 0;
            }
        }

        return nation;
    }

    /**
     * Whole game: nation choice, the torch scene, then each event from firstEvent to lastEvent
     * with its rounds, medals and result screen, then the final standings. Returns -1 in every
     * case.
     */
    int runGame() {
        int result = 0;
        this.stage.clearKeys();
        this.quitFlag = false;

        for(this.loopIndex = 1; this.loopIndex <= 4; ++this.loopIndex) {
            this.resetAthlete(this.loopIndex);
        }

        // World map and mask for the nation picker. They are freed once all four nations are set.
        this.stage.redrawOnLoad = false;
        this.stage.loadImage(1, new StringBuffer().append(this.accPath).append("planisfero").toString());
        this.stage.loadImage(2, new StringBuffer().append(this.accPath).append("planimask").toString());

        for(int athlete = 1; athlete <= 4; ++athlete) {
            if(athlete <= this.playerCount) {
                this.nationId[athlete] = this.pickNation(athlete);
                // Player lanes get isAutomatic 0; lanes above playerCount are automatic lanes with
                // isAutomatic 1.
                this.isAutomatic[athlete] = 0;
            } else {
                this.nationId[athlete] = this.pickUniqueNation(athlete);
                this.isAutomatic[athlete] = 1;
            }

            // # in the picker returns -1 and leaves before the game starts.
            if(this.nationId[athlete] == -1) {
                return -1;
            }
        }

        this.stage.images[1] = null;
        this.stage.images[2] = null;
        System.gc();
        this.trackLength = 50000;

        for(int spark = 0; spark < this.sparkCount; ++spark) {
            this.initSpark(spark);
        }

        this.scrollStep = 0;
        this.stage.loadImage(22, new StringBuffer().append(this.accPath).append("flame_01").toString());
        this.stage.loadImage(23, new StringBuffer().append(this.accPath).append("flame_02").toString());
        this.stage.loadImage(24, new StringBuffer().append(this.accPath).append("torch").toString());
        // Event 12 with solo true is the torch scene.
        if(this.runEvent(12, true) == -1) {
            return -1;
        }

        // One look and one set of running frames serve every event.
        this.setAthleteLook(1);
        this.loadAthleteImages(1);
        this.stage.drawLoading();

        // Events run in order up to lastEvent, or until a heat is aborted with #.
        for(this.currentEvent = this.firstEvent; this.currentEvent <= this.lastEvent & !this.quitFlag; ++this.currentEvent) {
            this.stage.stopSound(1);
            this.eventType = this.currentEvent;
            this.loadEventRules();
            this.loadExtraImages();
            this.loadEventImages(1);
            // Solo events give 3 attempts per round, or 1 for hurdles outside challengeMode;
            // shared races give 1.
            if(this.isSolo) {
                this.maxAttempts = 3;
                if(((!this.challengeMode?1:0) & (this.eventType == this.EVENT_HURDLES?1:0)) != 0) {
                    this.maxAttempts = 1;
                }
            } else {
                this.maxAttempts = 1;
            }

            boolean allDone = false;
            result = 0;

            for(int athlete = 1; athlete <= 4; ++athlete) {
                // Places start in lane order, and best marks start at the losing extreme.
                this.rankPlace[athlete] = athlete;
                this.attemptsUsed[athlete] = 0;
                this.doneFlag[athlete] = 0;
                if(this.isHigherBetter) {
                    this.bestValue[athlete] = 0;
                } else {
                    this.bestValue[athlete] = 999999;
                }
            }

            if(this.runEvent(this.currentEvent, false) == -1) {
                return -1;
            }

            // Ranks by game points, so during the event's heats rankPlace holds overall places,
            // which stepAthlete uses for the automatic trigger distance.
            this.rankByTotal();

            // Rounds repeat until every lane is done or a heat is aborted. Only high jump and pole
            // vault can take more than one round, because the other events mark all lanes done
            // after their first round.
            while(((!allDone?1:0) & (result == 0?1:0)) != 0) {
                for(int athlete = 1; athlete <= 4; ++athlete) {
                    this.attemptsUsed[athlete] = 0;
                    this.overLimit[athlete] = 0;
                    this.foulFlag[athlete] = 0;
                    if(this.isHigherBetter) {
                        this.lastScore[athlete] = 0;
                    } else {
                        this.lastScore[athlete] = 999999;
                    }
                }

                int laneCount;
                // Solo events give each of the four lanes its own heats; shared races run one heat
                // per player.
                if(this.isSolo) {
                    laneCount = 4;
                } else {
                    laneCount = this.playerCount;
                }

                for(this.attemptNumber = 1; this.attemptNumber <= this.maxAttempts; ++this.attemptNumber) {
                    for(int lane = 1; lane <= laneCount; ++lane) {
                        // A lane gets a heat unless it is done, has cleared this height, or has
                        // used all its attempts.
                        if(((this.doneFlag[lane] == 0?1:0) & (this.overLimit[lane] == 0?1:0) & (this.attemptsUsed[lane] < this.maxAttempts?1:0)) != 0) {
                            this.foulFlag[lane] = 0;
                            this.hasFinished[lane] = false;
                            if(this.isHigherBetter) {
                                this.lastScore[lane] = 0;
                            } else {
                                this.lastScore[lane] = 999999;
                            }

                            this.cheerPlayed = false;
                            result = this.runHeat(lane);
                            // An abort pushes both loop counters to their ends, so no more heats
                            // run.
                            if(result == -1) {
                                this.attemptNumber = this.maxAttempts;
                                lane = laneCount;
                            }
                        }
                    }
                }

                // Round end: a lane is done after failing maxAttempts times at this height, after
                // any round of a running event, or after the single round of long jump and the
                // throws.
                allDone = true;

                for(int lane = 1; lane <= laneCount; ++lane) {
                    if(this.attemptsUsed[lane] >= this.maxAttempts | this.showGateScore) {
                        this.doneFlag[lane] = 1;
                    }

                    if(((this.eventType == this.EVENT_LONG_JUMP?1:0) | (this.eventType == this.EVENT_SHOT?1:0) | (this.eventType == this.EVENT_JAVELIN?1:0) | (this.eventType == this.EVENT_DISCUS?1:0)) != 0) {
                        this.doneFlag[lane] = 1;
                    }

                    allDone &= this.doneFlag[lane] == 1;
                }

                // raise the bar for the next round
                if(this.cutoffMark >= this.cutoffMarkD) {
                    // High-jump example: 220 is at least 200, so the bar rises to 230, then by 5
                    // to 235 and 240, and then by 1 from 240, the seeded record minus 5.
                    ++this.cutoffMark;
                } else if(this.cutoffMark >= this.cutoffMarkC) {
                    this.cutoffMark += 5;
                } else if(this.cutoffMark >= this.cutoffMarkB) {
                    this.cutoffMark += 10;
                } else {
                    this.cutoffMark += 15;
                }
            }

            for(int athlete = 1; athlete <= 4; ++athlete) {
                this.attemptsUsed[athlete] = 0;
                this.doneFlag[athlete] = 0;
            }

            // Stops the event sounds and restarts sound 1.
            this.stage.stopSound(2);
            this.stage.stopSound(3);
            this.stage.stopSound(4);
            this.stage.playSound(1, 100, 100, 100);
            // Medals use rankOrder from the event's last ranking, so they must be awarded before
            // rankByTotal overwrites it. An aborted event gives none.
            if(result != -1) {
                this.awardMedals();
            }

            this.rankByTotal();
            if(result != -1) {
                this.showResultScreen(0);
            }
        }

        if(result != -1) {
            this.showResultScreen(1);
        }

        // Frees image slots 10..24, which hold the athlete frames and the torch images.
        for(int slot = 10; slot <= 24; ++slot) {
            this.stage.images[slot] = null;
        }

        return -1;
    }

    /**
     * Results screen: mode 0 after an event, mode 1 for the overall standings with the leader
     * blinking, and mode 2 titled like the preview. Returns 1 on an action key and -1 on #.
     */
    int showResultScreen(int mode) {
        boolean done = false;
        this.stage.drawPatternWithLabel(1, 0, 0, 0, "");
        this.stage.resetTimer();
        this.stage.canDraw = true;
        int result = 0;
        this.stage.clearBuffer();

        while(!done) {
            this.trackY = 7 + (this.stage.bufferHeight >> 3);
            this.showRanking = this.stage.bufferHeight > 100 & this.challengeMode;
            this.drawBackground();
            if(this.showRanking) {
                if(mode == 0) {
                    this.drawTitleBar(new StringBuffer().append(this.stage.wrapBuffer[8]).append(": ").append(this.stage.wrapBuffer[15 + this.eventType]).toString());
                } else if(mode == 1) {
                    this.drawTitleBar(this.stage.wrapBuffer[35]);
                } else if(mode == 2) {
                    this.drawTitleBar(new StringBuffer().append(this.stage.wrapBuffer[72]).append(": ").append(this.stage.wrapBuffer[15 + this.eventType]).toString());
                }
            }

            // rowIndex 0 matches no lane, so only the blinking leader in mode 1 is highlighted.
            this.drawScoreboard(0, true, mode, this.stage.centerY);
            // Record panel for the event, shown on every screen except the overall standings.
            if(mode != 1 & this.showRanking) {
                this.stage.primaryColor = this.stage.packRgb(50, 50, 50);
                this.stage.secondaryColor = this.stage.packRgb(100, 70, 70);
                this.stage.g.setColor(this.stage.primaryColor);
                this.stage.drawRoundedBox(4, 5, this.stage.bufferHeight - this.stage.fontHeight - 5, this.stage.bufferWidth - 10, this.stage.fontHeight, 8, 8);
                this.stage.drawIcon(this.recordIndex[this.eventType], 7, this.stage.bufferHeight - this.stage.fontHalfHeight - 10, 0);
                this.stage.g.setColor(255, 255, 255);
                this.stage.drawText(0, 25, this.stage.bufferHeight - this.stage.fontHalfHeight - 4, this.stage.wrapBuffer[this.recordIndex[this.eventType] + 40], 1);
                if(((this.eventType == this.EVENT_SPRINT?1:0) | (this.eventType == this.EVENT_400M?1:0) | (this.eventType == this.EVENT_1500M?1:0) | (this.eventType == this.EVENT_HURDLES?1:0)) != 0) {
                    this.stage.drawText(0, this.stage.bufferWidth - 8, this.stage.bufferHeight - 9, this.formatTime(this.recordValue[this.eventType], 3), -1);
                } else {
                    this.stage.drawText(0, this.stage.bufferWidth - 8, this.stage.bufferHeight - 9, new StringBuffer().append(this.formatScore(this.recordValue[this.eventType])).append("m.").toString(), -1);
                }
            }

            ++this.frameTick;
            if(this.frameTick > 1000) {
                this.frameTick = 0;
            }

            if(this.stage.anyActionPressed()) {
                done = true;
                this.stage.canDraw = true;
                result = 1;
            }

            if(this.stage.isKeyPressed(Canvas.KEY_POUND)) {
                done = true;
                this.stage.canDraw = true;
                result = -1;
            }

            this.stage.slideInPanel("Ok", -1, this.stage.packRgb(255, 255, 255), this.stage.packRgb(0, 0, 0), true);
            this.waitAndTick();
            this.stage.throttle(this.stage.speedLimit);
        }

        this.cameraX = 0;
        this.stage.clearKeys();
        this.stage.drawPatternWithLabel(1, 0, 0, 0, "");
        return result;
    }

    /**
     * Awards medals from the last ranking's rankOrder. Tied lanes share a medal: every lane equal
     * to the leader's bestValue wins, so two leaders both get 10000 points. With at most ten
     * events, these weights order lanes by wins, then second places, then third places.
     */
    void awardMedals() {
        for(int i = 1; i <= 4; ++i) {
            if(this.bestValue[i] == this.bestValue[this.rankOrder[1]]) {
                ++this.wins[i];
                this.pointsAccum[i] += 10000;
            } else if(this.bestValue[i] == this.bestValue[this.rankOrder[2]]) {
                ++this.secondPlaces[i];
                this.pointsAccum[i] += 100;
            } else if(this.bestValue[i] == this.bestValue[this.rankOrder[3]]) {
                ++this.thirdPlaces[i];
                ++this.pointsAccum[i];
            }
        }

    }

    /**
     * Sets isDone by event kind. Races and throws are done once hasFinished is set. Jumps are done
     * once grounded after their action or after reaching the end, or after a failed attempt.
     */
    void updateDnfFlags(int index) {
        if(((this.eventType == this.EVENT_SPRINT?1:0) | (this.eventType == this.EVENT_400M?1:0) | (this.eventType == this.EVENT_1500M?1:0) | (this.eventType == this.EVENT_HURDLES?1:0)) != 0) {
            this.isDone[index] = this.hasFinished[index];
        }

        if(((this.eventType == this.EVENT_HIGH_JUMP?1:0) | (this.eventType == this.EVENT_LONG_JUMP?1:0) | (this.eventType == this.EVENT_POLE_VAULT?1:0)) != 0) {
            this.isDone[index] = this.liftHeight[index] == 0 & (this.actionCount[index] >= this.minPerformanceGate | this.hasFinished[index]) | this.foulFlag[index] == 1;
        }

        if(((this.eventType == this.EVENT_JAVELIN?1:0) | (this.eventType == this.EVENT_DISCUS?1:0) | (this.eventType == this.EVENT_SHOT?1:0)) != 0) {
            this.isDone[index] = this.hasFinished[index];
        }

    }

    /**
     * Solo heats wait only for the active lane; shared heats wait for all four.
     */
    boolean allFinished(int activeLane) {
        if(this.isSolo) {
            return this.isDone[activeLane];
        }

        return this.isDone[1] & this.isDone[2] & this.isDone[3] & this.isDone[4];
    }

    /**
     * Startup on the game thread: screen, trig tables, sprite sizes and language first, then the
     * records and the shared images and sounds, then the menu until exit, then shutdown.
     */
    void initGame() {
        this.stage.initView(128, 160);
        this.stage.shadowMode = 0;
        // speedLimit is 125 with shadowMode 0; every screen loop throttles with it.
        this.stage.speedLimit = 125 - 25 * this.stage.shadowMode;
        this.challengeMode = this.stage.shadowMode == 1;
        this.stage.initTrig();
        this.stage.initSpriteSizes();
        this.stage.clearKeys();
        this.stage.selectLanguage(this.stage.langIndex);
        this.stage.drawPatternWithLabel(1, 0, 0, 0, "");
        this.initRecords();
        this.stage.progressMax = 9;
        this.stage.progress = 0;
        this.stage.redrawOnLoad = false;
        this.stage.loadImage(3, new StringBuffer().append(this.accPath).append("microforum").toString());
        this.stage.redrawOnLoad = true;
        this.stage.loadImage(6, new StringBuffer().append(this.accPath).append("griglia").toString());
        this.stage.loadImage(7, new StringBuffer().append(this.accPath).append("start_01").toString());
        this.stage.loadImage(8, new StringBuffer().append(this.accPath).append("start_02").toString());
        this.stage.loadImage(9, new StringBuffer().append(this.accPath).append("arrows").toString());
        this.stage.loadImage(150, new StringBuffer().append(this.athletePath).append("ombra").toString());
        this.stage.loadImage(160, "/pics/fondo_01/fondo_01");
        this.stage.loadImage(161, "/pics/fondo_01/fondo_02");
        this.stage.loadImage(162, "/pics/fondo_01/fondo_03");
        this.stage.loadSound(1, "/sound/music.ott", Sound.FORMAT_TONE);
        this.stage.loadSound(2, "/sound/jump.ott", Sound.FORMAT_TONE);
        this.stage.loadSound(3, "/sound/start.ott", Sound.FORMAT_TONE);
        this.stage.loadSound(4, "/sound/people.ott", Sound.FORMAT_TONE);
        this.stage.redrawOnLoad = false;
        this.stage.loadProfile("016");
        boolean checkLicense = false;
        // checkLicense is false, so the expression is true and showAppCode is skipped.
        // showMainMenu can later set ready from hasSaveRecord.
        this.stage.ready = !checkLicense | checkLicense & this.stage.hasSaveRecord();
        if(!this.stage.ready) {
            this.stage.showAppCode();
        }

        this.stage.drawPatternWithLabel(1, 0, 0, 0, "");
        this.stage.resetTimer();
        this.playerCount = 1;
        this.dummyCounter = 1;
        this.selectedEvent = this.EVENT_COUNT;
        this.stage.pauseHint = this.stage.wrapBuffer[13];
        this.showMainMenu();
        this.stage.stopSound(1);
        this.stage.stopSound(2);
        this.stage.stopSound(3);
        this.stage.drawPatternWithLabel(1, 255, 255, 255, "");
        this.notifyDestroyed();
    }

    /**
     * Counting rank: a lane's place is 1, plus the number of lanes ahead of it, plus the number of
     * equal lanes with a lower index, so the places form a permutation of 1..4. worldX {5000,
     * 7000, 5000, 3000} for lanes 1..4 gives places 2, 1, 3, 4.
     */
    void rankByPosition() {
        for(int i = 1; i <= 4; ++i) {
            this.rankAll[i] = 1;
        }

        for(int i = 1; i <= 4; ++i) {
            for(int j = 1; j <= 4; ++j) {
                if(this.worldX[i] < this.worldX[j]) {
                    ++this.rankAll[i];
                }

                if(((this.worldX[i] == this.worldX[j]?1:0) & (i > j?1:0)) != 0) {
                    ++this.rankAll[i];
                }
            }
        }

        for(int i = 1; i <= 4; ++i) {
            this.rankOrder[this.rankAll[i]] = i;
        }

    }

    /**
     * The same counting on bestValue in the chosen direction, written to rankPlace.
     * Lower-is-better times {10200, 9900, 99999, 10200} give places 2, 1, 4, 3.
     */
    void rankByScore(boolean higherIsBetter) {
        for(int i = 1; i <= 4; ++i) {
            this.rankPlace[i] = 1;
        }

        for(int i = 1; i <= 4; ++i) {
            for(int j = 1; j <= 4; ++j) {
                if(higherIsBetter & this.bestValue[i] < this.bestValue[j] | !higherIsBetter & this.bestValue[i] > this.bestValue[j]) {
                    ++this.rankPlace[i];
                }

                if(((this.bestValue[i] == this.bestValue[j]?1:0) & (i > j?1:0)) != 0) {
                    ++this.rankPlace[i];
                }
            }
        }

        for(int i = 1; i <= 4; ++i) {
            this.rankOrder[this.rankPlace[i]] = i;
        }

    }

    /**
     * The same counting on pointsAccum, with the highest total first and ties going to the lower
     * lane.
     */
    void rankByTotal() {
        for(int i = 1; i <= 4; ++i) {
            this.rankPlace[i] = 1;
        }

        for(int i = 1; i <= 4; ++i) {
            for(int j = 1; j <= 4; ++j) {
                if(this.pointsAccum[i] < this.pointsAccum[j]) {
                    ++this.rankPlace[i];
                }

                if(((this.pointsAccum[i] == this.pointsAccum[j]?1:0) & (i > j?1:0)) != 0) {
                    ++this.rankPlace[i];
                }
            }
        }

        for(int i = 1; i <= 4; ++i) {
            this.rankOrder[this.rankPlace[i]] = i;
        }

    }

    /**
     * Converts hundredths to text: 895 gives 8.95 and 1205 gives 12.05.
     */
    String formatScore(int value) {
        int whole = value / 100;
        int fraction = value - whole * 100;
        return fraction > 9?new StringBuffer().append(whole).append(".").append(fraction).toString():new StringBuffer().append(whole).append(".0").append(fraction).toString();
    }

    /**
     * During phase 1 it adds the wall time since startTimeMs, plus extra. In other phases it
     * returns elapsedMs alone, without extra.
     */
    long elapsedTime(int extra) {
        return this.phase == 1?this.elapsedMs + (System.currentTimeMillis() - this.startTimeMs) + extra:this.elapsedMs;
    }

    /**
     * Style 2 gives ss:hh, style 1 gives hh, and any other value gives m:ss:hh; the callers here
     * pass 3. 9790 ms gives 0:09:79.
     */
    String formatTime(long millis, int style) {
        long minutes = millis / 60000L;
        millis -= minutes * 60000L;
        long seconds = millis / 1000L;
        millis -= seconds * 1000L;
        long hundredths = millis / 10L;
        String minuteText = new StringBuffer().append("").append(minutes).toString();
        String secondText = seconds < 10L?new StringBuffer().append("0").append(seconds).toString():new StringBuffer().append("").append(seconds).toString();
        String hundredthText = hundredths < 10L?new StringBuffer().append("0").append(hundredths).toString():new StringBuffer().append("").append(hundredths).toString();
        return style == 2?new StringBuffer().append("").append(secondText).append(":").append(hundredthText).toString():(style == 1?new StringBuffer().append("").append(hundredthText).toString():new StringBuffer().append("").append(minuteText).append(":").append(secondText).append(":").append(hundredthText).toString());
    }

    /**
     * Blue bar across the top with white text and a white underline, sized from fontHeight.
     */
    void drawTitleBar(String title) {
        this.stage.g.setColor(85, 115, 180);
        this.stage.drawPrimitive(2, 1, 1, this.stage.bufferWidth - 2, this.stage.fontHeight + 2);
        this.stage.g.setColor(255, 255, 255);
        this.stage.drawText(0, 4, this.stage.fontHalfHeight + 3, title, 1);
        this.stage.drawPrimitive(0, 1, this.stage.fontHeight + 2, this.stage.bufferWidth - 2, this.stage.fontHeight + 2);
    }

    void drawBackground() {
        this.stage.primaryColor = this.stage.packRgb(255, 255, 255);
        this.stage.secondaryColor = this.stage.packRgb(155, 155, 155);
        this.stage.drawFramedRect(0, 0, this.stage.bufferWidth - 1, this.stage.bufferHeight - 1, 8, 8);
    }

    /**
     * Menu loop until exit is chosen. Labels are rebuilt on each pass, so the player count, event
     * and sound state stay current, and firstEvent and lastEvent follow selectedEvent before each
     * choice.
     */
    void showMainMenu() {
        boolean exit = false;
        this.stage.loadImage(3, new StringBuffer().append(this.accPath).append("loading").toString());
        this.menuIndex = 1;
        this.stage.soundEnabled = true;
        this.stage.playSound(1, 100, 100, 100);
        this.stage.canDraw = true;
        this.stage.clearBuffer();
        this.stage.g.setColor(255, 255, 255);

        while(!exit) {
            this.menuLabels[1] = new StringBuffer().append(this.stage.wrapBuffer[5]).append("").toString();
            this.menuLabels[2] = new StringBuffer().append(this.stage.wrapBuffer[7]).append(":").append(this.playerCount).toString();
            if(this.stage.ready) {
                this.menuLabels[3] = new StringBuffer().append(this.stage.wrapBuffer[8]).append(":").append(this.stage.wrapBuffer[15 + this.selectedEvent]).toString();
            } else {
                this.menuLabels[3] = this.stage.wrapBuffer[73];
            }

            this.menuLabels[4] = new StringBuffer().append(this.stage.wrapBuffer[9]).append("").toString();
            this.menuLabels[5] = new StringBuffer().append(this.stage.wrapBuffer[15]).append("").toString();
            if(this.stage.soundEnabled) {
                this.menuLabels[6] = new StringBuffer().append(this.stage.wrapBuffer[14]).append("(*)").toString();
            } else {
                this.menuLabels[6] = new StringBuffer().append(this.stage.wrapBuffer[14]).append("( )").toString();
            }

            this.menuLabels[7] = new StringBuffer().append(this.stage.wrapBuffer[10]).append("").toString();
            this.menuEnabled[1] = true;
            this.menuEnabled[2] = true;
            this.menuEnabled[3] = true;
            this.menuEnabled[4] = true;
            this.menuEnabled[5] = true;
            this.menuEnabled[6] = true;
            this.menuEnabled[7] = true;
            this.menuCount = 7;
            if(this.selectedEvent == this.EVENT_COUNT) {
                this.firstEvent = this.EVENT_SPRINT;
                this.lastEvent = this.EVENT_1500M;
            } else {
                this.firstEvent = this.selectedEvent;
                this.lastEvent = this.selectedEvent;
            }

            int choice = this.runMenu(this.stage.wrapBuffer[1]);
            if(choice == 1) {
                this.stage.drawPatternWithLabel(1, 0, 0, 0, "");
                // Without stage.ready the game runs with no players and a single event,
                // randomBelow(10) + 1.
                if(!this.stage.ready) {
                    this.playerCount = 0;
                    this.firstEvent = 1 + this.stage.randomBelow(10);
                    this.lastEvent = this.firstEvent;
                }

                this.runGame();
            }

            // The player count cycles through 1..4. The event item cycles through 1..EVENT_COUNT,
            // where EVENT_COUNT means all events. When ready is false, the event item instead
            // registers and rechecks hasSaveRecord.
            if(choice == 2 & this.stage.ready) {
                ++this.playerCount;
                if(this.playerCount > 4) {
                    this.playerCount = 1;
                }
            }

            if(choice == 3) {
                if(this.stage.ready) {
                    ++this.selectedEvent;
                    if(this.selectedEvent > this.EVENT_COUNT) {
                        this.selectedEvent = 1;
                    }
                } else {
                    this.stage.registerApp();
                    this.stage.ready = this.stage.hasSaveRecord();
                    this.stage.clearKeys();
                    this.stage.resetTimer();
                    this.stage.canDraw = true;
                }
            }

            if(choice == 4) {
                this.showTextScreen(new StringBuffer().append("/help0").append(this.stage.langIndex).append(".txt").toString(), 1);
            }

            if(choice == 5) {
                this.showTextScreen(new StringBuffer().append("/about0").append(this.stage.langIndex).append(".txt").toString(), 0);
            }

            if(choice == 6) {
                // Toggles sound, stops whatever is playing, and restarts sound 1 when sound is
                // turned back on.
                this.stage.soundEnabled = !this.stage.soundEnabled;
                this.stage.stopSound(this.stage.playingSound);
                if(this.stage.soundEnabled) {
                    this.stage.playSound(1, 100, 100, 100);
                }
            }

            if(choice == 7) {
                exit = true;
            }
        }

    }

    /**
     * Shows one item at a time. Up or right and down or left cycle with wrap-around, skipping
     * disabled items, and an action key returns the 1-based index. The skip loops need at least
     * one enabled item to end.
     */
    int runMenu(String title) {
        boolean flag = false;
        if(this.menuIndex < 1) {
            this.menuIndex = this.menuCount;
        }

        if(this.menuIndex > this.menuCount) {
            this.menuIndex = 1;
        }

        this.stage.scrollY = 0;
        this.stage.resetTimer();
        this.stage.canDraw = true;
        this.stage.clearBuffer();

        while(!flag) {
            ++this.frameTick;
            if(this.frameTick > 1000) {
                this.frameTick = 0;
            }

            // Here showRanking means image 3 fits between the title bar and the menu bar. If it
            // does, the image is centred; otherwise it is clipped from the top.
            this.showRanking = this.stage.bufferHeight - (this.stage.fontHeight + 3 << 1) > this.stage.getImageHeight(3);
            this.drawBackground();
            this.drawTitleBar(title);
            this.stage.pushClip();
            if(this.showRanking) {
                this.stage.g.setClip(0, this.stage.centerY - (this.stage.getImageHeight(3) >> 1), this.stage.bufferWidth, this.stage.getImageHeight(3));
                this.stage.drawImageAt(3, this.stage.centerX, this.stage.centerY, this.stage.anchorCenter);
            } else {
                this.stage.g.setClip(0, this.stage.fontHeight + 3, this.stage.bufferWidth, this.stage.bufferHeight - (this.stage.fontHeight + 3 << 1));
                this.stage.drawImageAt(3, this.stage.centerX, this.stage.fontHeight + 3, this.stage.anchorTopCenter);
            }

            this.stage.popClip();
            this.stage.primaryColor = this.stage.packRgb(50, 50, 50);
            this.stage.secondaryColor = this.stage.packRgb(250, 250, 250);
            this.stage.drawFramedRect(5, this.stage.bufferHeight - 22, this.stage.bufferWidth - 10, 14, 8, 8);
            this.stage.g.setColor(255, 255, 255);
            this.stage.drawText(0, this.stage.centerX, this.stage.bufferHeight - 13, this.menuLabels[this.menuIndex], 0);
            if(this.frameTick % 6 < 3) {
                this.stage.drawImageAt(9, this.stage.centerX - 2, this.stage.bufferHeight - 26, this.stage.anchorTopLeft);
            }

            if(this.stage.downPressed() | this.stage.leftPressed()) {
                this.stage.canDraw = true;
                this.stage.releaseDown();
                this.stage.releaseLeft();
                --this.menuIndex;
                if(this.menuIndex < 1) {
                    this.menuIndex = this.menuCount;
                }

                while(!this.menuEnabled[this.menuIndex]) {
                    --this.menuIndex;
                    if(this.menuIndex < 1) {
                        this.menuIndex = this.menuCount;
                    }
                }
            }

            if(this.stage.upPressed() | this.stage.rightPressed()) {
                this.stage.canDraw = true;
                this.stage.releaseUp();
                this.stage.releaseRight();
                ++this.menuIndex;
                if(this.menuIndex > this.menuCount) {
                    this.menuIndex = 1;
                }

                while(!this.menuEnabled[this.menuIndex]) {
                    ++this.menuIndex;
                    if(this.menuIndex > this.menuCount) {
                        this.menuIndex = 1;
                    }
                }
            }

            if(this.stage.anyActionPressed()) {
                this.stage.canDraw = true;
                this.stage.releaseAllActions();
                return this.menuIndex;
            }

            this.stage.slideInPanel(this.stage.wrapBuffer[76], -1, this.stage.packRgb(255, 255, 255), this.stage.packRgb(0, 0, 0), true);
            this.waitAndTick();
            this.stage.throttle(this.stage.speedLimit);
        }

        return 0;
    }

    /**
     * Fixes the given index to look 6 on palette slot 2. applyPalette reads these through its
     * slotBase argument, so runGame's index 1 serves block 1.
     */
    void setAthleteLook(int index) {
        this.lookIndex[index] = 6;
        this.lookSlot[index] = 2;
    }

    /**
     * Loads the palette chosen by lookSlot, then sets palette 39..44 from lookIndex: three signed
     * offsets, followed by the same three plus 50. Look 6 gives -76 for each of the first three
     * and -26 for each of the second three.
     */
    void applyPalette(int index) {
        if(this.lookSlot[index] == 0) {
            this.stage.loadPalette(new StringBuffer().append(this.athletePath).append("black.pal").toString());
        }

        if(this.lookSlot[index] == 1) {
            this.stage.loadPalette(new StringBuffer().append(this.athletePath).append("normal.pal").toString());
        }

        if(this.lookSlot[index] == 2) {
            this.stage.loadPalette(new StringBuffer().append(this.athletePath).append("white.pal").toString());
        }

        if(this.lookSlot[index] == 3) {
            this.stage.loadPalette(new StringBuffer().append(this.athletePath).append("yellow.pal").toString());
        }

        // Looks outside 0..6 keep all three offsets at 0.
        int red = 0;
        int green = 0;
        int blue = 0;
        if(this.lookIndex[index] == 0) {
            red = -96;
        }

        if(this.lookIndex[index] == 1) {
            green = -76;
        }

        if(this.lookIndex[index] == 2) {
            blue = -76;
        }

        if(this.lookIndex[index] == 3) {
            red = -76;
            green = -86;
        }

        if(this.lookIndex[index] == 4) {
            red = -76;
            blue = -76;
        }

        if(this.lookIndex[index] == 5) {
            blue = -76;
            green = -86;
        }

        if(this.lookIndex[index] == 6) {
            red = -76;
            green = -76;
            blue = -76;
        }

        this.stage.palette[39] = (byte)red;
        this.stage.palette[40] = (byte)green;
        this.stage.palette[41] = (byte)blue;
        this.stage.palette[42] = (byte)(red + 50);
        this.stage.palette[43] = (byte)(green + 50);
        this.stage.palette[44] = (byte)(blue + 50);
    }
}
