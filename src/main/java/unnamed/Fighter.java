/*
 * Runs one boxer. Each frame it turns player input or an AI script into moves, advances the body
 * and effect animations, applies physics and hit checks, and draws the result. Moves start through
 * startMove, which is reached from think for a player, from aiStep, pickAiAction and defend for
 * the AI, and from update when a queued move plays. tryQueue starts a move at once from stand,
 * walk or block; otherwise it stores the move until update sees animation event 1. Positions,
 * velocities, timers and charges are 16.16 fixed point, where 65536 is one unit. Each fighter
 * reads the other through FightScreen.fighters[1 - playerIndex] to block, parry, dodge or chain
 * attacks.
 */
package unnamed;

final class Fighter {

    /**
     * Match state shared with the other fighter: phase, pressure meters and stamina, plus hit
     * resolution through attemptMove and applyHit.
     */
    private BoxerGame game;
    /**
     * Body animation. Its state is the current move, numbered as in stateNames, and its clips,
     * parts and frame data come from setCharacter.
     */
    GlobalFx animator = new GlobalFx();
    /**
     * Separate animator for the character's effect sprite. Animation flags 4 and 8 start it in
     * update, and it is hit-tested against the opponent's hurtBox.
     */
    public GlobalFx effects = new GlobalFx();
    /**
     * World position in 16.16, captured when an effect starts, so the effect stays where it was
     * launched while the fighter keeps moving.
     */
    public int posX;
    public int posY;
    /**
     * Scratch box filled from the effect animator and shifted to screen coordinates for the
     * intersection test in update.
     */
    private int[] hitPoint = new int[4];
    /**
     * Effect hit timer. While negative the effect may still hit. A hit sets it to a positive
     * per-character time, and the effect is ended once it counts back below zero.
     */
    public int cooldown = -65536;
    /**
     * -1 means no character is loaded. setCharacter reloads assets only when this differs from the
     * requested id.
     */
    public int characterId = -1;
    /**
     * 0 or 1. Player 1 is drawn flipped, and launch velocities and clip offsets are mirrored for
     * it.
     */
    private int playerIndex;
    /**
     * x and y in 16.16. Larger y is lower, because gravity is added to velocity[1] only while
     * position[1] is less than groundY.
     */
    public int[] position = new int[2];
    public int[] velocity = new int[2];
    /**
     * Rebuilt from the animator each frame by updateHitBoxes and kept in screen coordinates.
     * gapDistance reads index 0 as the left edge and index 2 as the width.
     */
    public int[] hurtBox = new int[4];
    public int[] headBox = new int[4];
    public int[] kickBox = new int[4];
    public int[] bodyBox = new int[4];
    public int[] armBox = new int[4];
    public int[] legBox = new int[4];
    /**
     * Time the special button has been held while pressure is available. Crossing 32768 (0.5)
     * starts PowerUp, and releasing the button resets it. So does starting any move that is
     * neither PowerUp nor a special.
     */
    public int specialCharge = 0;
    private int glowPhase = 0;
    /**
     * hitStun, blockStun and impactForce each count down by frameDelta in update. A positive
     * hitStun blocks attacks and AI decisions, a positive blockStun blocks back-press blocking,
     * and a positive impactForce blocks queued playback and AI script steps.
     */
    private int hitStun = 0;
    /**
     * Consecutive rejected attemptMove calls at clip end. Each rejection adds repeatCount << 10 to
     * hitStun, so the penalty grows.
     */
    private int repeatCount = 0;
    private int blockStun = 0;
    /**
     * Set when a special opener's clip ends with a follow-up allowed. While it is true runTime
     * grows, and think ends the window after 16384.
     */
    private boolean isRunning = false;
    public int impactForce = 0;
    private int runTime = 0;
    /**
     * Frame rate for Special2. It is taken from the clip on Special and raised by 5 on each
     * Special2.
     */
    private int jumpTimer = 12;
    /**
     * Set when an attack frame carries animation flag 1. It stays set until attemptMove accepts
     * the hit.
     */
    private boolean hitPending = false;
    /**
     * Presses left to escape Stunned. startMove(17) sets 4, so the fifth press drives it below
     * zero and returns to stand.
     */
    private byte knockTimer;
    /**
     * Walk speed in 16.16, derived from character stat 1 in setCharacter. It is multiplied by
     * frameDelta to get each frame's step.
     */
    private int scale = 65536;
    /**
     * Ground line shared by both fighters. It is also where drawShadow places the shadow.
     */
    public static int groundY = 0;
    private static int gravity = FixedMath.parseFixed("500.0");
    /**
     * Names of the move numbers used as animator.state and as action arguments throughout this
     * class.
     */
    public static final String[] stateNames = {"Stand", "WalkForward", "WalkBack", "PunchJab1", "PunchLowStrong",  "PunchLow", "PunchCross", "BlockHigh", "BlockLow", "Parry", "Dodge", "HitJab", "HitHigh", "HitHard", "HitLow", "Fall", "GetUp", "Stunned", "HitIntoAir", "PunchHighStrong", "GroundBreaker1",  "GroundBreaker2", "SkyBreaker1", "SkyBreaker2", "FaceBreaker1", "FaceBreaker2", "FaceBreaker3", "Throw", "Thrown", "Grab", "Celebrate", "PunchJab2", "PunchJab3", "Dash", "Special", "Special2", "GirlAttack", "SocksAttack", "SparrowAttack", "VoodooAttack1", "VoodooAttack2", "SpinAttack", "DashBack", "DashBehind", "HitLowHard", "PowerUp"
    };
    /**
     * Asset names by characterId. The per-character tables hitCooldownA, hitCooldownB and
     * specialMoveByCharacter also have nine entries in this order.
     */
    public static final String[] characterNames = {"romeo", "spin", "kiriko", "voodoo", "steve", "socks", "sparrow", "molotov", "pummel"};
    private static final int[] hitCooldownA;
    private static final int[] hitCooldownB;
    private int trailIndex = 0;
    /**
     * Part indices of the two fists, found in setCharacter. Every trail loop runs over these two
     * entries.
     */
    private int[] handIndices = {-1, -1};
    /**
     * Ring buffers of 13 screen points per hand. After each update trailIndex is the oldest slot,
     * which is the next one to be overwritten.
     */
    private int[][] trailX = new int[3][13];
    private int[][] trailY = new int[3][13];
    private int[] lastX = new int[3];
    private int[] lastY = new int[3];
    private int[] handPosX = new int[3];
    private int[] handPosY = new int[3];
    /**
     * Spring velocity pulling each smoothed hand position toward its fist part.
     */
    private int[] handVelX = new int[3];
    private int[] handVelY = new int[3];
    /**
     * Smoothed copy of the trail that draw renders during special attacks.
     */
    private int[][] trailSmoothX = new int[3][13];
    private int[][] trailSmoothY = new int[3][13];
    public int actionTicks = 0;
    /**
     * Rows of {current state, input bit, next state}. A current state of 0 matches any state, and
     * think takes the first matching row, so specific rows must stay ahead of the 0 rows.
     */
    private static int[][] comboTable;
    /**
     * Set by two presses of the same direction within 500 ticks of App.lastUpdateTime. A left
     * double tap walks back, and a right double tap allows the throw input.
     */
    private boolean doubleTapLeft = false;
    private boolean doubleTapRight = false;
    private long lastLeftTap = 0L;
    private long lastRightTap = 0L;
    /**
     * Argument passed with Celebrate (30) when input 8192 is pressed, chosen by characterId.
     */
    private static final short[] specialMoveByCharacter;
    /**
     * Result of the latest attemptMove. think shows a special opener's prompt only while it is
     * true.
     */
    private boolean attackAllowed = false;
    /**
     * aiTimer accumulates frameDelta until it exceeds aiInterval, then aiStep makes one decision
     * and resets it.
     */
    private int aiTimer = 0;
    private int aiInterval = 0;
    /**
     * Clamped to 0..9 by setAiLevel. In practice mode (mode 3), level 4 turns aiStep into an
     * animation browser.
     */
    public int aiLevel = 0;
    /**
     * Row of styleWeights used for the current script. Style 0 also makes defend counter with a
     * jab instead of blocking.
     */
    private int aiStyle = 0;
    /**
     * 0 picks from moveSetStand, 1 from moveSetIdle and 2 from moveSetHit through sequenceFor.
     */
    private int aiPatternIndex = 0;
    /**
     * Next position in currentMoveSeq, or -1 when no script is running. Index 0 of every sequence
     * holds its weight, so scripts start at 1.
     */
    public int moveIndex = 0;
    /**
     * defend blocks until blockCount reaches blockLimit, then breaks out.
     */
    private int blockCount = 0;
    private int blockLimit = 0;
    private static final int[] aiDelays;
    private static final int[] aiWeights;
    /**
     * Fixed scripts for practice mode. Each row is a weight (10) followed by move numbers.
     */
    private static byte[][] moveSetA;
    private static byte[][] moveSetB;
    private static byte[][] moveSetC;
    private byte[] currentMoveSeq;
    /**
     * Script sets chosen by setAiLevel, either from the practice tables or from
     * BoxerGame.findMoves for this character and level.
     */
    private byte[][] moveSetStand;
    private byte[][] moveSetIdle;
    private byte[][] moveSetHit;
    private static int[][] styleWeights;
    /**
     * Makes the first script chosen after setAiLevel use style 1 instead of a weighted roll.
     */
    private boolean firstStep = true;
    /**
     * Browser cursor into animator.clips, wrapped in aiStep. autoCycle advances it after each
     * clip.
     */
    private int menuCursor = 0;
    private boolean autoCycle = false;
    /**
     * When it exceeds 2 at the next script pick, pickAiAction forces a Throw. The counter is reset
     * either way.
     */
    public int blockedCount = 0;
    /**
     * Move waiting for the current clip to end, or -1. Only the latest queued move is kept.
     */
    int queuedMove = -1;
    private short queuedArg = 0;
    /**
     * Attack state this fighter most recently left. aiStep reads the opponent's value to tell
     * repeated attacks apart.
     */
    private int lastAttack = -1;
    /**
     * Number of consecutive Special or Special2 starts. Any other move resets it to 0.
     */
    public byte comboCount;

    /**
     * Nothing is loaded here. setCharacter must follow before think, update or draw, because they
     * index the animator's clips and parts.
     */
    public Fighter(BoxerGame game, int playerIndex) {
        this.game = game;
        this.playerIndex = playerIndex;
    }

    /**
     * Loads assets only when the character changes. In every case it clears the queued move and
     * returns to stand.
     */
    public final void setCharacter(int character, int variant) {
        queuedMove = -1;
        if (characterId != character) {
            reset();
            characterId = character;
            // 8388608 is 128.0, so the speed is 128 × stat / 50 units. For example, stat 50 gives
            // 128.0 and stat 25 gives 64.0.
            scale = 8388608 * BoxerGame.lookupStat(characterId,1) / 50;
            this.animator.load(characterNames[character]);
            this.animator.palette = variant;
            this.animator.interpolating = false;
            this.animator.flipped = playerIndex == 1;
            handIndices[0] = this.animator.findIndex("LeftFist");
            handIndices[1] = this.animator.findIndex("RightFist");
            // Only these five characters get an effect animator, and it draws from the body's
            // sprite sheet.
            if (characterNames[character].compareTo("voodoo") == 0 || characterNames[character].compareTo("socks") == 0 || characterNames[character].compareTo("steve") == 0 || characterNames[character].compareTo("molotov") == 0 || characterNames[character].compareTo("pummel") == 0) {
                this.effects.loadImage(new StringBuffer().append(characterNames[character]).append("-fx").toString(), this.animator.spriteSheet);
                this.effects.interpolating = false;
                this.effects.palette = variant;
                this.effects.flipped = playerIndex == 1;
            }
        }
        startMove(0, (short) 0);
    }

    public final void reset() {
        // Setting characterId to -1 makes the next setCharacter reload, even for the same
        // character.
        animator.clear();
        characterId = -1;
    }

    public final void releaseAssets() {
        // Pauses both animators. loadAssets resumes them.
        animator.pause();
        effects.pause();
    }

    public final void loadAssets() {
        animator.resume();
        effects.resume();
    }

    public final void onHit() {
        // Cancels a PowerUp in progress. It also drops any AI script and block count and stops the
        // stun effect (7) that startMove(17) spawns.
        if (animator.state == 45) {
            startMove(0, (short) 0);
        }
        moveIndex = -1;
        blockCount = 0;
        effects.state = -1;
        GameMain.gameScreen.stopEffect(7);
    }

    public final void stun() {
        // Entering Stunned through startMove also sets knockTimer to 4 and spawns the stun effect.
        startMove(17, (short) 0);
    }

    /**
     * Maps player input to moves. Checks run in priority order, and most of them return after the
     * first move they start or queue: stun and hit escapes, the attack lockout, walking and
     * blocking, stun from hitStun, special buttons, PowerUp charge, breakers, the combo table and
     * finally the back-press defence.
     */
    public final void think() {
        // In practice mode with the opponent as the animation browser, aiStep's menu owns the
        // input.
        if (BoxerGame.mode == 3 && FightScreen.fighters[1].aiLevel == 4) {
            return;
        }
        int opponentState = FightScreen.fighters[1 - playerIndex].animator.state;
        // For example, a left press at tick 1000 followed by another at 1300 gives a gap of 300,
        // which is under 500, so doubleTapLeft is set.
        if (!doubleTapLeft && GameView.isJustPressed(2)) {
            if (App.lastUpdateTime - lastLeftTap < 500L) {
                doubleTapLeft = true;
            }
            lastLeftTap = App.lastUpdateTime;
        }
        if (!doubleTapRight && GameView.isJustPressed(4)) {
            if (App.lastUpdateTime - lastRightTap < 500L) {
                doubleTapRight = true;
            }
            lastRightTap = App.lastUpdateTime;
        }
        // The right flag lapses 500 ticks after the last right press. The left flag is cleared
        // only when a walk ends.
        if (App.lastUpdateTime - lastRightTap > 500L) {
            doubleTapRight = false;
        }
        // Any state that is neither neutral nor an attack (hit reactions, stun, falls and others)
        // accepts only escapes.
        if (animator.state != 0 && animator.state != 7 && animator.state != 8 && animator.state != 1 && animator.state != 2 && animator.state != 33 && animator.state != 45 && !isAttack(animator.state)) {
            int state;
            // Inside a hit reaction, a back press with blockStun expired queues a block. The block
            // is low against a low attack and high otherwise.
            if ((state = animator.state) == 11 || state == 12 || state == 13 || state == 14 || state == 44 || state == 28) {
                if (GameView.isJustPressed(2) && blockStun <= 0) {
                    if (isLowAttack(opponentState)) {
                        tryQueue(8, (short) 0);
                        return;
                    }
                    tryQueue(7, (short) 0);
                    return;
                }
            } else if (animator.state == 17 && GameView.isJustPressed(1048575)) {
                knockTimer--;
                if (knockTimer < 0) {
                    startMove(0, (short) 0);
                }
            }
            return;
        }
        // Keeps the move-name popup only while a breaker is running.
        if (!isSpecialAttack(animator.state)) {
            FightScreen.dismissPopup();
        }
        // Attacks lock out new input while more than a quarter unit (16384) of the animation
        // remains. Special openers may also show their prompt in the last half unit.
        if (isAttack(animator.state)) {
            if (isSpecialOpener(animator.state) && queuedMove == -1) {
                if (isRunning) {
                    // A special opener held in running mode for over a quarter unit ends in stand and loses
                    // the pressure meter.
                    if (runTime > 16384) {
                        isRunning = false;
                        startMove(0, (short) 0);
                        FightScreen.dismissPopup();
                        this.game.pressure[playerIndex] = 0;
                    }
                } else if (animator.getDuration() - animator.getElapsed() < 32768 && FightScreen.pendingPopup == null && attackAllowed) {
                    showMoveName(animator.state);
                }
            }
            if (isSpecialAttack(animator.state) && animator.getDuration() - animator.getElapsed() > 16384) {
                return;
            }
            if (animator.getDuration() - animator.getElapsed() > 16384) {
                return;
            }
        }
        // 16.16 product of frameDelta and scale. For example, frameDelta 4096 (1/16) with scale
        // 128.0 gives a step of 524288, which is 8.0 units.
        int step = ((App.frameDelta ^ scale) & 134217728) != 0 ? -(int) ((long) (-App.frameDelta) * (long) scale >> 16) : (int) ((long) App.frameDelta * (long) scale >> 16);
        if (queuedMove == -1) {
            // Holding back after a double tap walks backward, except during Dodge.
            if (GameView.isPressed(2) && doubleTapLeft && animator.state != 10) {
                position[0] -= step;
                if (animator.state != 2) {
                    tryQueue(2, (short) 0);
                    return;
                }
            }
            // Dash moves forward at twice the walk step for as long as it plays.
            if (animator.state == 33) {
                position[0] += step << 1;
            } else if (GameView.isPressed(4) && !doubleTapRight) {
                position[0] += step;
                if (animator.state != 1) {
                    tryQueue(1, (short) 0);
                    return;
                }
            }
            // 6 is the left and right bits together. Releasing both ends a walk and clears both
            // double-tap flags.
            if ((animator.state == 2 || animator.state == 1) && !GameView.isPressed(6)) {
                startMove(0, (short) 0);
                doubleTapLeft = false;
                doubleTapRight = false;
            }
            // While back is held, the block follows the opponent's attack, switching between high
            // and low. Releasing back returns to stand.
            if (animator.state == 7 || animator.state == 8) {
                if (!GameView.isPressed(2)) {
                    startMove(0, (short) 0);
                } else {
                    if (isLowAttack(opponentState) && animator.state == 7) {
                        startMove(8, (short) 0);
                    }
                    if (isHighAttack(opponentState) && animator.state == 8) {
                        startMove(7, (short) 0);
                    }
                }
            }
        }
        // While hitStun is positive, movement above still works but no attack can start.
        if (hitStun > 0) {
            return;
        }
        // 8192 queues Celebrate with the character's argument, and 16384 queues Special.
        if (GameView.isJustPressed(8192)) {
            tryQueue(30, specialMoveByCharacter[characterId]);
            return;
        }
        if (GameView.isJustPressed(16384)) {
            tryQueue(34, (short) 0);
            return;
        }
        if ((animator.state == 34 || animator.state == 35) && (characterId == 0 || characterId == 1 || characterId == 3 || characterId == 6) && jumpTimer < 25 && GameView.isJustPressed(16384)) {
            tryQueue(35, (short) 0);
            return;
        }
        // Later checks overwrite earlier ones. When several buttons arrive in one frame, 4 beats
        // 8, 8 beats 1 and 1 beats 16.
        int dir = -1;
        if (GameView.isJustPressed(16)) {
            dir = 16;
        }
        if (GameView.isJustPressed(1)) {
            dir = 1;
        }
        if (GameView.isJustPressed(8)) {
            dir = 8;
        }
        // Forward counts as an attack input only when double-tapped with the fighters close. The
        // combo table row {0, 4, 27} then maps it to Throw.
        if (GameView.isJustPressed(4) && doubleTapRight && BoxerGame.areFightersClose()) {
            dir = 4;
        }
        if (dir != -1) {
            System.currentTimeMillis();
        }
        // For example, a charge of 30000 plus a frameDelta of 4000 reaches 34000 and crosses
        // 32768, so PowerUp starts once in that frame.
        if (GameView.isPressed(16) && this.game.getPressureLevel(playerIndex) > 0) {
            if (specialCharge < 32768 && specialCharge + App.frameDelta > 32768 && animator.state != 45) {
                startMove(45, (short) 0);
            }
            specialCharge += App.frameDelta;
        }
        if (GameView.isFireReleased(16)) {
            specialCharge = 0;
        }
        int level;
        // A special press during PowerUp starts the breaker for the pressure level: 1 gives
        // GroundBreaker1, 2 gives SkyBreaker1 and 3 gives FaceBreaker1.
        if (GameView.isJustPressed(16) && animator.state == 45) {
            if ((level = this.game.getPressureLevel(playerIndex)) == 1) {
                startMove(20, (short) 0);
                return;
            } else if (level == 2) {
                startMove(22, (short) 0);
                return;
            } else if (level == 3) {
                startMove(24, (short) 0);
                return;
            }
        }
        // For example, in PunchJab1 (3), input 16 matches row {3, 16, 31} and gives PunchJab2, and
        // input 8 matches {3, 8, 5} and gives PunchLow. In Stand, input 16 falls through to the
        // wildcard {0, 16, 3}.
        if (dir != -1) {
            for (int i = 0; i < comboTable.length; i++) {
                if (dir == comboTable[i][1] && (animator.state == comboTable[i][0] || 0 == comboTable[i][0])) {
                    tryQueue(comboTable[i][2], (short) 0);
                    return;
                }
            }
        }
        // A back press parries when the opponent attacks high or low; otherwise it blocks
        // high.
        if (GameView.isJustPressed(2) && !doubleTapLeft && blockStun <= 0) {
            if (isHighAttack(opponentState)) {
                tryQueue(9, (short) 0);
            } else if (isLowAttack(opponentState)) {
                tryQueue(9, (short) 0);
            } else {
                tryQueue(7, (short) 0);
            }
        }
    }

    /**
     * Picks the script for a pattern. 0 rolls within moveSetStand and 1 within moveSetIdle. 2
     * takes moveSetHit[level - 1] for the current pressure level, or falls back to a stand pick at
     * level 0. Any exception, such as a level past the table, yields null, and pickAiAction's
     * retry loop treats null as a failed pick.
     */
    private byte[] sequenceFor(int index) {
        try {
            byte[] sequence;
            switch (index) {
                case 0:
                    return pickSequence(moveSetStand);
                case 1:
                    return pickSequence(moveSetIdle);
                case 2:
                    int level;
                    if ((level = this.game.getPressureLevel(playerIndex)) > 0) {
                        return moveSetHit[level - 1];
                    }
                    sequence = sequenceFor(0);
                    break;
                default:
                    return null;
            }
            return sequence;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Weighted choice using each sequence's first byte. For example, with three sequences of
     * weight 10 the total is 30. A roll of 15 leaves 5 after the first and -5 after the second, so
     * the second sequence is returned. A roll of 0 returns the first.
     */
    private byte[] pickSequence(byte[][] sequences) {
        if (sequences.length == 1) {
            return sequences[0];
        }
        int total = 0;
        for (int i = 0; i < sequences.length; i++) {
            total += sequences[i][0];
        }
        int roll = BoxerGame.randomInRange(0, total);
        for (int i = 0; i < sequences.length; i++) {
            if ((roll -= sequences[i][0]) <= 0) {
                return sequences[i];
            }
        }
        return null;
    }

    /**
     * Clamps the level to 0..9. In practice mode (mode 3) it picks fixed scripted sets;
     * otherwise the move sets come from the character's tables for that level.
     */
    public final void setAiLevel(int level) {
        aiLevel = level < 0 ? 0 : level > 9 ? 9 : level;
        aiInterval = 0;
        aiStyle = 2;
        blockCount = 0;
        aiPatternIndex = 0;
        moveIndex = -1;
        firstStep = true;
        // Speed is stat 5 clamped to 1..100, which keeps the division below away from zero.
        int speed = BoxerGame.lookupStat(characterId, 5) < 1 ? 1 : BoxerGame.lookupStat(characterId, 5) > 100 ? 100 : BoxerGame.lookupStat(characterId, 5);
        // Practice mode uses level 6's interval and block weight whatever the level.
        if (BoxerGame.mode == 3) {
            aiInterval = aiDelays[6];
            // For example, weight 10 with speed 50 gives a limit of 10 blocks, and speed 100 gives
            // 5.
            blockLimit = aiWeights[6] * 50 / speed;
            switch (aiLevel) {
                case 0:
                    currentMoveSeq = moveSetC[0];
                    break;
                case 1:
                    currentMoveSeq = moveSetB[0];
                    moveSetHit = moveSetC;
                    moveSetStand = moveSetB;
                    moveSetIdle = moveSetB;
                    break;
                case 2:
                    currentMoveSeq = moveSetC[0];
                    moveSetHit = moveSetA;
                    moveSetStand = moveSetC;
                    moveSetIdle = moveSetB;
                    break;
                case 3:
                    currentMoveSeq = moveSetA[0];
                    moveSetHit = moveSetA;
                    moveSetStand = moveSetA;
                    moveSetIdle = moveSetB;
                    break;
                // The browser needs no script sets, only a starting sequence.
                case 4:
                    currentMoveSeq = moveSetC[0];
                    break;
            }
        } else {
            // Level 0 waits 0.70 between decisions and level 9 waits 0.20.
            aiInterval = aiDelays[aiLevel];
            blockLimit = aiWeights[aiLevel] * 50 / speed;
            moveSetStand = BoxerGame.findMoves(characterId, 0, aiLevel);
            moveSetIdle = BoxerGame.findMoves(characterId, 1, aiLevel);
            moveSetHit = BoxerGame.findMoves(characterId, 2, aiLevel);
            currentMoveSeq = moveSetIdle[0];
        }
        startMove(0, (short) 0);
    }

    /**
     * Runs the AI for this fighter, only while the match phase is 3. A decision is made when the
     * timer passes aiInterval, and reactions to the opponent's PunchHighStrong and Special moves
     * are checked every frame. Walk movement is applied here, because think does it only for a
     * player.
     */
    public final void aiStep() {
        if (this.game.phase != 3) {
            return;
        } else {
            // In the browser, left and right step through clips with a restart to stand each time,
            // and input 16 toggles autoCycle.
            if (BoxerGame.mode == 3 && aiLevel == 4) {
                if (GameView.isJustPressed(2)) {
                    menuCursor--;
                    startMove(0, (short) 0);
                }
                if (GameView.isJustPressed(4)) {
                    menuCursor++;
                    startMove(0, (short) 0);
                }
                if (GameView.isJustPressed(16)) {
                    autoCycle = !autoCycle;
                }
            }
            int step = ((App.frameDelta ^ scale) & 134217728) != 0 ? -(int) ((long) (-App.frameDelta) * (long) scale >> 16) : (int) ((long) App.frameDelta * (long) scale >> 16);
            int state = animator.state;
            int spacing = gapDistance();
            int opponentState = FightScreen.fighters[1 - playerIndex].animator.state;
            int opponentLastAttack = FightScreen.fighters[1 - playerIndex].lastAttack;
            // Decisions wait until no script runs and no stun or impact remains, in stand, block,
            // forward walk or an opener's follow-up window.
            if (moveIndex == -1 && hitStun <= 0 && impactForce <= 0 && (state == 0 || state == 7 || state == 8 || state == 1 || isRunning)) {
                aiTimer += App.frameDelta;
                if (aiTimer > aiInterval) {
                    aiTimer = 0;
                    if (BoxerGame.mode == 3) {
                        switch (aiLevel) {
                            case 1:
                                if (spacing > GameView.mapX(120)) {
                                    startMove(1, (short) 0);
                                    break;
                                } else {
                                    defend();
                                }
                                break;
                            case 2:
                            case 3:
                                pickAiAction();
                                break;
                            case 4:
                                if (animator.state == 0) {
                                    // Wraps the cursor by the clip count. For example, with 10
                                    // clips -1 becomes 9 and 10 becomes 0.
                                    while (menuCursor < 0) {
                                        menuCursor += animator.clips.length - 1 + 1;
                                    }
                                    while (menuCursor > animator.clips.length - 1) {
                                        menuCursor -= animator.clips.length - 1 + 1;
                                    }
                                    startMove(menuCursor, (short) 0);
                                    animator.frameIndex = 0;
                                    if (autoCycle) {
                                        menuCursor++;
                                    }
                                }
                                break;
                        }
                    } else {
                        pickAiAction();
                    }
                }
            }
            if (BoxerGame.mode != 3 || aiLevel != 0) {
                if (spacing < GameView.mapX(64) && opponentState == 19 && (opponentLastAttack == 19 || aiTimer > aiInterval / 2)) {
                    // Push away from the opponent's PunchHighStrong
                    if (playerIndex == 0) {
                        // 6422528 is 98.0 backward, mirrored for player 1.
                        velocity[0] = -6422528;
                    } else {
                        velocity[0] = 6422528;
                    }
                    if (opponentLastAttack == 19) {
                        tryQueue(9, (short) 0);
                    }
                }
                // Parries a Special or Special2 within mapX(128), but only when the opponent's
                // previous attack was one of those two.
                if (spacing < GameView.mapX(128) && (opponentState == 34 || opponentState == 35) && (opponentLastAttack == 34 || opponentLastAttack == 35)) {
                    tryQueue(9, (short) 0);
                }
            }
            if (state == 1) {
                // Forward walk for the AI moves toward negative x. When the opponent attacks up
                // close past half the interval, setting the timer to the interval forces a new
                // decision on the next frame.
                position[0] -= step;
                if (spacing < GameView.mapX(80) && isAttack(opponentState) && aiTimer > aiInterval / 2) {
                    aiTimer = aiInterval;
                    moveIndex = -1;
                }
            }
            if (state == 2) {
                // Backward walk stops for player 1 once it is more than FightScreen.centerOffset
                // past fighter 0.
                position[0] += step;
                if (playerIndex == 1 && position[0] - FightScreen.fighters[0].position[0] > FightScreen.centerOffset) {
                    aiTimer = aiInterval;
                    moveIndex = -1;
                    startMove(0, (short) 0);
                }
            }
        }
    }

    /**
     * Picks the next AI move. Far apart, it chooses about evenly between Celebrate and walking
     * forward. Against an attack it defends. Otherwise it starts a new script and plays its first
     * move. aiStep calls it only while moveIndex is -1, and update then plays the rest of the
     * script.
     */
    private void pickAiAction() {
        int spacing = gapDistance();
        int opponentState = FightScreen.fighters[1 - playerIndex].animator.state;
        if (spacing > GameView.mapX(120)) {
            if (BoxerGame.randomInRange(0, 100) > 50) {
                startMove(30, (short) 0);
                return;
            }
            startMove(1, (short) 0);
            return;
        } else if (isAttack(opponentState)) {
            defend();
            return;
        } else {
            // When the script ends, a fresh one is chosen. After more than two blocked attacks a throw
            // is forced instead.
            if (moveIndex == -1 || this.currentMoveSeq[moveIndex] == -1) {
                if (blockedCount > 2) {
                    startMove(27, (short) 0);
                    blockedCount = 0;
                    return;
                }
                blockedCount = 0;
                moveIndex = 1;
                int oldPattern = this.aiPatternIndex;
                byte[] oldSeq = this.currentMoveSeq;
                // Retries up to 9 times while the roll repeats the same pattern and sequence or
                // gives null. If all tries fail, the old sequence stays.
                int tries = 10;
                while ((oldPattern == this.aiPatternIndex && oldSeq == this.currentMoveSeq || this.currentMoveSeq == null) && --tries > 0) {
                    int style;
                    if (firstStep) {
                        firstStep = false;
                        style = 1;
                    } else {
                        // Below 25.0 stamina the style is forced to 0.
                        if (this.game.stamina[playerIndex] < 1638400) {
                            style = 0;
                        } else {
                            // Otherwise the style is weighted by character stats 7 to 10.
                            int total = 0;
                            for (int i = 0; i < 4; i++) {
                                total += BoxerGame.lookupStat(characterId, i + 7);
                            }
                            int roll = BoxerGame.randomInRange(0, total);
                            style = 0;
                            for (int i = 0; i < 4; i++) {
                                if ((roll -= BoxerGame.lookupStat(characterId, i + 7)) <= 0) {
                                    style = i;
                                    break;
                                }
                            }
                        }
                    }
                    aiStyle = style;
                    // For example, style 0 has weights {75, 0, 150} and a total of 225. A roll of
                    // 100 leaves 25, stays 25 after the zero weight and goes negative at 150, so
                    // pattern 2 is chosen. A roll of 75 reaches 0 at once, giving pattern 0, so a
                    // zero weight is never chosen.
                    int total = 0;
                    for (int i = 0; i < 3; i++) {
                        total += styleWeights[aiStyle][i];
                    }
                    int roll = BoxerGame.randomInRange(0, total);
                    int i = 0;
                    int pattern;
                    while (true) {
                        if (i >= 3) {
                            pattern = 0;
                            break;
                        }
                        if ((roll -= styleWeights[aiStyle][i]) <= 0) {
                            pattern = i;
                            break;
                        }
                        i++;
                    }
                    aiPatternIndex = pattern;
                    currentMoveSeq = sequenceFor(aiPatternIndex);
                }
            }
            // The first move of the script plays now, and moveIndex then points at the next one
            // for update to advance.
            byte code = currentMoveSeq[moveIndex++];
            startMove(code, (short) 0);
        }
    }

    /**
     * Screen gap from fighter 0's hurtBox right edge (x + width) to fighter 1's left edge. It is
     * negative when the boxes overlap, and it is the same whichever fighter calls it.
     */
    private static int gapDistance() {
        int left = FightScreen.fighters[0].hurtBox[0] + FightScreen.fighters[0].hurtBox[2];
        return FightScreen.fighters[1].hurtBox[0] - left;
    }

    /**
     * Only blocks made while already blocking are counted. A parry answers a Throw, a counter jab
     * answers a PunchHighStrong or comes from style 0, and past blockLimit the fighter breaks
     * away.
     */
    private void defend() {
        int state = animator.state;
        int opponentState = FightScreen.fighters[1 - playerIndex].animator.state;
        if (state == 7 || state == 8) {
            blockCount++;
        }
        // Keeps blocking until blockLimit blocks, then breaks out with the idle script and a backward
        // shove.
        if (blockCount < blockLimit) {
            if (opponentState == 27) {
                startMove(9, (short) 0);
                return;
            }
            // This reads as (opponent not in PunchHighStrong and style not 0) or (practice mode
            // below level 2), so low-level practice AIs always block.
            if (opponentState != 19 && aiStyle != 0 || BoxerGame.mode == 3 && aiLevel < 2) {
                if (isLowAttack(opponentState)) {
                    startMove(8, (short) 0);
                    return;
                } else {
                    startMove(7, (short) 0);
                    return;
                }
            } else {
                // Setting the timer to the interval makes the next decision come on the following
                // frame.
                startMove(3, (short) 0);
                aiTimer = aiInterval;
                return;
            }
        }
        blockCount = 0;
        moveIndex = 1;
        currentMoveSeq = moveSetIdle[0];
        byte code = currentMoveSeq[moveIndex++];
        startMove(code, (short) 0);
        // 7340032 is 112.0 toward negative x, applied for either player.
        velocity[0] = -7340032;
    }

    /**
     * True for the seventeen attack states: jabs 3, 31 and 32, low punches 4 and 5, cross 6,
     * PunchHighStrong 19, Throw 27, Special 34 and 35, and all breaker stages 20 to 26.
     */
    public static boolean isAttack(int action) {
        if (action != 3 && action != 31 && action != 32 && action != 4 && action != 5 && action != 19 && action != 6 && action != 27 && action != 34 && action != 35 && action != 22 && action != 23 && action != 20 && action != 21 && action != 24 && action != 25 && action != 26) {
            return false;
        }
        return true;
    }

    public static boolean isHighAttack(int action) {
        if (action != 3 && action != 31 && action != 32 && action != 6 && action != 19 && action != 27 && action != 34 && action != 35 && action != 22 && action != 23 && action != 24 && action != 25) {
            return false;
        }
        return true;
    }

    /**
     * FaceBreaker2 (25) counts as both high and low, so blocking and parry checks treat it as
     * either.
     */
    public static boolean isLowAttack(int action) {
        if (action != 4 && action != 5 && action != 20 && action != 21 && action != 25) {
            return false;
        }
        return true;
    }

    private static boolean isFaceBreaker(int action) {
        if (action != 24 && action != 25 && action != 26) {
            return false;
        }
        return true;
    }

    /**
     * The seven breaker stages, GroundBreaker 20 and 21, SkyBreaker 22 and 23 and FaceBreaker 24
     * to 26, which lock input longer and clear pressure when left.
     */
    public static boolean isSpecialAttack(int action) {
        if (action != 24 && action != 25 && action != 26 && action != 22 && action != 23 && action != 20 && action != 21) {
            return false;
        }
        return true;
    }

    /**
     * Last stage of each breaker chain, where startMove plays the zoom effect.
     */
    public static boolean isSpecialFinisher(int action) {
        if (action != 26 && action != 23 && action != 21) {
            return false;
        }
        return true;
    }

    /**
     * Stages that chain into a further stage. FaceBreaker has three stages, so both 24 and 25 are
     * included.
     */
    public static boolean isSpecialOpener(int action) {
        if (action != 24 && action != 25 && action != 22 && action != 20) {
            return false;
        }
        return true;
    }

    public static boolean isStance(int action) {
        if (action != 7 && action != 8 && action != 9) {
            return false;
        }
        return true;
    }

    /**
     * Per-frame step. It counts down timers, advances the animation and handles its clip-end
     * event: hit confirmation, queued move, stand fallback or opener follow-up. It then resolves
     * pending hits, advances AI scripts, integrates physics, rebuilds boxes, drives the hand
     * trails and runs the effect animator with its hit test.
     */
    public final void update() {
        if (hitStun > 0) {
            hitStun -= App.frameDelta;
        }
        if (blockStun > 0) {
            blockStun -= App.frameDelta;
        }
        if (impactForce > 0) {
            impactForce -= App.frameDelta;
        }
        if (this.isRunning) {
            runTime += App.frameDelta;
        } else {
            runTime = 0;
        }
        // The events read here are 1, where queued moves play and clip-end fallbacks happen, and
        // 2, which together with 1 advances AI scripts.
        int frameEvent = animator.update(App.frameDelta);
        if (animator.getFlags() == 2) {
            GameMain.gameScreen.spawnEffect(3, getAnchorX(0), getAnchorY(0));
        }
        // A parry that reaches event 1 sets blockStun to 0.5, which stops think from blocking
        // again right away.
        if (frameEvent == 1) {
            if (animator.state == 9 || animator.state == 9) {
                blockStun = 32768;
            }
            if (animator.state == 9 && playerIndex == 0 && GameView.isPressed(8)) {
                tryQueue(7, (short) 0);
            }
            if (animator.state == 9 && playerIndex == 0 && GameView.isPressed(8)) {
                tryQueue(8, (short) 0);
            }
            int state = animator.state;
            // On rejection, hitStun grows by 1024, then by 2048 more, and so on with repeatCount.
            if (isAttack(animator.state) && hitPending) {
                if (this.game.attemptMove(playerIndex, animator.state)) {
                    hitPending = false;
                    repeatCount = 0;
                    attackAllowed = true;
                } else {
                    queuedMove = -1;
                    attackAllowed = false;
                    moveIndex = -1;
                    repeatCount++;
                    hitStun += repeatCount << 10;
                }
            }
            // Runs only if nothing above changed the state. A queued move takes priority over the
            // stand fallback.
            if (impactForce <= 0 && state == animator.state) {
                if (queuedMove != -1) {
                    System.out.println(new StringBuffer().append("Playing Queued animation ").append(animator.clips[queuedMove].name).toString());
                    startMove(queuedMove, queuedArg);
                    return;
                }
                int currentState = animator.state;
                boolean ready;
                // A clip may end without returning to stand when a special is ready, or when it is
                // Fall, a block or a special opener. The animation browser always returns to
                // stand.
                if (BoxerGame.mode != 3 || aiLevel != 4) {
                    if (FightScreen.isSpecialMoveReady()) {
                        ready = true;
                    } else if (currentState == 15 || currentState == 7 || currentState == 8 || currentState == 22 || currentState == 20 || currentState == 24 || currentState == 25) {
                        ready = true;
                    } else {
                        ready = false;
                    }
                } else {
                    ready = false;
                }
                if (!ready) {
                    if (this.game.phase != 6) {
                        startMove(0, (short) 0);
                    }
                } else {
                    // An opener ends in stand if its hit is still unconfirmed. Player 0 skips to
                    // the next stage (state + 1, for example 20 to 21) when the opponent's stamina
                    // is zero. Otherwise the follow-up window opens.
                    if (isSpecialOpener(animator.state) && hitPending) {
                        this.isRunning = false;
                        startMove(0, (short) 0);
                    } else if (isSpecialOpener(animator.state) && playerIndex == 0 && this.game.stamina[1] == 0) {
                        startMove(animator.state + 1, (short) 0);
                    } else {
                        this.isRunning = true;
                    }
                }
            }
        }
        // Once set, the hit is retried every frame until attemptMove accepts it.
        if (isAttack(animator.state) && animator.getFlags() == 1) {
            hitPending = true;
        }
        if (hitPending) {
            if (this.game.attemptMove(playerIndex, animator.state)) {
                hitPending = false;
                repeatCount = 0;
                attackAllowed = true;
            } else {
                attackAllowed = false;
            }
        }
        // Player 1's script steps forward on event 1 or 2. Past the end, a -1 entry or a missing
        // script ends it in stand.
        if (playerIndex == 1 && moveIndex != -1 && impactForce <= 0 && (frameEvent == 2 || frameEvent == 1)) {
            if (this.game.phase == 3) {
                if (moveIndex == -1 || currentMoveSeq == null || moveIndex >= currentMoveSeq.length || currentMoveSeq[moveIndex] == -1) {
                    moveIndex = -1;
                    startMove(0, (short) 0);
                } else {
                    byte code = currentMoveSeq[moveIndex++];
                    startMove(code, (short) 0);
                }
                aiTimer = 0;
            }
        }
        // Velocity times frameDelta, in 16.16, moves the fighter, then friction or landing
        // applies.
        if (velocity[0] != 0 || velocity[1] != 0) {
            position[0] += ((velocity[0] ^ App.frameDelta) & 134217728) != 0 ? -(int) ((long) (-velocity[0]) * (long) App.frameDelta >> 16) : (int) ((long) velocity[0] * (long) App.frameDelta >> 16);
            position[1] += ((velocity[1] ^ App.frameDelta) & 134217728) != 0 ? -(int) ((long) (-velocity[1]) * (long) App.frameDelta >> 16) : (int) ((long) velocity[1] * (long) App.frameDelta >> 16);
            if (position[1] == groundY) {
                if (velocity[0] != 0) {
                    // 16777216 is 256.0. For example, at frameDelta 1/16 the drag is 16.0, so a
                    // horizontal speed of 98.0 drops to 82.0, and any speed under 16.0 stops.
                    int drag = ((16777216 ^ App.frameDelta) & 134217728) != 0 ? -(int) (-16777216L * (long) App.frameDelta >> 16) : (int) (16777216L * (long) App.frameDelta >> 16);
                    velocity[0] -= (velocity[0] > 0 ? 1 : velocity[0] < 0 ? -1 : 0) * drag;
                    if ((velocity[0] < 0 ? -velocity[0] : velocity[0]) < drag) {
                        velocity[0] = 0;
                    }
                }
            } else {
                // Landing clamps to the ground and bounces at a quarter of the fall speed, upward.
                // For example, a fall speed of 40.0 becomes -10.0. Speeds of 1.0 or less stop, and
                // horizontal speed is halved.
                if (position[1] > groundY) {
                    position[1] = groundY;
                    if ((velocity[1] < 0 ? -velocity[1] : velocity[1]) > 65536) {
                        velocity[1] = -((((16384 ^ velocity[1]) & 134217728) != 0 ? -(int) ((long) (-16384) * (long) velocity[1] >> 16) : (int) ((long) 16384 * (long) velocity[1] >> 16)) < 0 ? -(((16384 ^ velocity[1]) & 134217728) != 0 ? -(int) ((long) (-16384) * (long) velocity[1] >> 16) : (int) ((long) 16384 * (long) velocity[1] >> 16)) : (((16384 ^ velocity[1]) & 134217728) != 0 ? -(int) ((long) (-16384) * (long) velocity[1] >> 16) : (int) ((long) 16384 * (long) velocity[1] >> 16)));
                    } else {
                        velocity[1] = 0;
                    }
                    velocity[0] = velocity[0] / 2;
                }
                // Gravity (500.0) applies only above the ground.
                if (position[1] < groundY) {
                    velocity[1] += ((gravity ^ App.frameDelta) & 134217728) != 0 ? -(int) ((long) (-gravity) * (long) App.frameDelta >> 16) : (int) ((long) gravity * (long) App.frameDelta >> 16);
                }
            }
        }
        // Boxes are refreshed after movement so the hit tests below and the opponent's checks use
        // this frame's position.
        updateHitBoxes();
        if (animator.state != -1) {
            // Flag 4 or 8 launches effect clip "one" or "two" from the current position and allows
            // it to hit.
            if ((animator.getFlags() & 4) != 0) {
                posX = position[0];
                posY = position[1];
                this.effects.playByName("one");
                cooldown = -65536;
            } else if ((animator.getFlags() & 8) != 0) {
                posX = position[0];
                posY = position[1];
                this.effects.playByName("two");
                cooldown = -65536;
            }
            if (isAttack(animator.state)) {
                for (int i = 0; i < handIndices.length; i++) {
                    // Spring with halving factors (32768 is 0.5). Position moves by half the
                    // velocity, and the new velocity is half the old one plus half the distance to
                    // the fist part.
                    handPosX[i] += ((handVelX[i] ^ 32768) & 134217728) != 0 ? -(int) ((long) (-handVelX[i]) << 15 >> 16) : (int) ((long) handVelX[i] << 15 >> 16);
                    handPosY[i] += ((handVelY[i] ^ 32768) & 134217728) != 0 ? -(int) ((long) (-handVelY[i]) << 15 >> 16) : (int) ((long) handVelY[i] << 15 >> 16);
                    int handX = getAnchorX(handIndices[i]);
                    int handY = getAnchorY(handIndices[i]);
                    int dx = (handX < 0 ? -(-handX << 16) : handX << 16) - handPosX[i];
                    int dy = (handY < 0 ? -(-handY << 16) : handY << 16) - handPosY[i];
                    handVelX[i] = (((handVelX[i] ^ 32768) & 134217728) != 0 ? -(int) ((long) (-handVelX[i]) << 15 >> 16) : (int) ((long) handVelX[i] << 15 >> 16)) + (((dx ^ 32768) & 134217728) != 0 ? -(int) ((long) (-dx) << 15 >> 16) : (int) ((long) dx << 15 >> 16));
                    handVelY[i] = (((handVelY[i] ^ 32768) & 134217728) != 0 ? -(int) ((long) (-handVelY[i]) << 15 >> 16) : (int) ((long) handVelY[i] << 15 >> 16)) + (((dy ^ 32768) & 134217728) != 0 ? -(int) ((long) (-dy) << 15 >> 16) : (int) ((long) dy << 15 >> 16));
                }
                // Each frame writes two points: the midpoint of the last and current hand
                // positions, then the current one. The index advances by 2, so it again names the
                // oldest slot.
                int nextTrail = (trailIndex + 1) % 13;
                for (int i = 0; i < handIndices.length; i++) {
                    int px = handPosX[i] < 0 ? -(-handPosX[i] >> 16) : handPosX[i] >> 16;
                    int py = handPosY[i] < 0 ? -(-handPosY[i] >> 16) : handPosY[i] >> 16;
                    trailX[i][trailIndex] = px + lastX[i] >> 1;
                    trailY[i][trailIndex] = py + lastY[i] >> 1;
                    trailX[i][nextTrail] = px;
                    trailY[i][nextTrail] = py;
                    lastX[i] = px;
                    lastY[i] = py;
                }
                trailIndex = (nextTrail + 1) % 13;
                // The two oldest and two newest slots are copied as they are. Between them, slots
                // with an even absolute index get a three-point average and odd ones are copied.
                for (int i = 0; i < handIndices.length; i++) {
                    trailSmoothX[i][trailIndex] = trailX[i][trailIndex];
                    trailSmoothY[i][trailIndex] = trailY[i][trailIndex];
                    trailSmoothX[i][(trailIndex + 1) % 13] = trailX[i][(trailIndex + 1) % 13];
                    trailSmoothY[i][(trailIndex + 1) % 13] = trailY[i][(trailIndex + 1) % 13];
                    for (int j = 2; j < 11; j++) {
                        int slot;
                        if (((slot = (trailIndex + j) % 13) & 1) == 0) {
                            int prev = (trailIndex + j - 1) % 13;
                            int next = (trailIndex + j + 1) % 13;
                            // Average of the three neighbouring trail points (21845 is a third in 16.16)
                            trailSmoothX[i][slot] = ((((trailX[i][prev] < 0 ? -(-trailX[i][prev] << 16) : trailX[i][prev] << 16) ^ 21845) & 134217728) != 0 ? -(int) ((long) (-(trailX[i][prev] < 0 ? -(-trailX[i][prev] << 16) : trailX[i][prev] << 16)) * (long) 21845 >> 16) : (int) ((long) (trailX[i][prev] < 0 ? -(-trailX[i][prev] << 16) : trailX[i][prev] << 16) * (long) 21845 >> 16)) + ((((trailX[i][slot] < 0 ? -(-trailX[i][slot] << 16) : trailX[i][slot] << 16) ^ 21845) & 134217728) != 0 ? -(int) ((long) (-(trailX[i][slot] < 0 ? -(-trailX[i][slot] << 16) : trailX[i][slot] << 16)) * (long) 21845 >> 16) : (int) ((long) (trailX[i][slot] < 0 ? -(-trailX[i][slot] << 16) : trailX[i][slot] << 16) * (long) 21845 >> 16)) + ((((trailX[i][next] < 0 ? -(-trailX[i][next] << 16) : trailX[i][next] << 16) ^ 21845) & 134217728) != 0 ? -(int) ((long) (-(trailX[i][next] < 0 ? -(-trailX[i][next] << 16) : trailX[i][next] << 16)) * (long) 21845 >> 16) : (int) ((long) (trailX[i][next] < 0 ? -(-trailX[i][next] << 16) : trailX[i][next] << 16) * (long) 21845 >> 16));
                            // For example, neighbours 30, 33 and 36 sum to 2162655 after the 1/3
                            // scaling, which shifts down to 32 rather than 33.
                            trailSmoothX[i][slot] = (trailSmoothX[i][slot] < 0) ? -(-trailSmoothX[i][slot] >> 16) : trailSmoothX[i][slot] >> 16;
                            trailSmoothY[i][slot] = ((((trailY[i][prev] < 0 ? -(-trailY[i][prev] << 16) : trailY[i][prev] << 16) ^ 21845) & 134217728) != 0 ? -(int) ((long) (-(trailY[i][prev] < 0 ? -(-trailY[i][prev] << 16) : trailY[i][prev] << 16)) * (long) 21845 >> 16) : (int) ((long) (trailY[i][prev] < 0 ? -(-trailY[i][prev] << 16) : trailY[i][prev] << 16) * (long) 21845 >> 16)) + ((((trailY[i][slot] < 0 ? -(-trailY[i][slot] << 16) : trailY[i][slot] << 16) ^ 21845) & 134217728) != 0 ? -(int) ((long) (-(trailY[i][slot] < 0 ? -(-trailY[i][slot] << 16) : trailY[i][slot] << 16)) * (long) 21845 >> 16) : (int) ((long) (trailY[i][slot] < 0 ? -(-trailY[i][slot] << 16) : trailY[i][slot] << 16) * (long) 21845 >> 16)) + ((((trailY[i][next] < 0 ? -(-trailY[i][next] << 16) : trailY[i][next] << 16) ^ 21845) & 134217728) != 0 ? -(int) ((long) (-(trailY[i][next] < 0 ? -(-trailY[i][next] << 16) : trailY[i][next] << 16)) * (long) 21845 >> 16) : (int) ((long) (trailY[i][next] < 0 ? -(-trailY[i][next] << 16) : trailY[i][next] << 16) * (long) 21845 >> 16));
                            trailSmoothY[i][slot] = (trailSmoothY[i][slot] < 0) ? -(-trailSmoothY[i][slot] >> 16) : trailSmoothY[i][slot] >> 16;
                        } else {
                            trailSmoothX[i][slot] = trailX[i][slot];
                            trailSmoothY[i][slot] = trailY[i][slot];
                        }
                    }
                    // Despite the names, these are the two most recently written slots, trailIndex
                    // + 11 and trailIndex + 12.
                    int older = (trailIndex + 13 - 2) % 13;
                    int oldest = (trailIndex + 13 - 1) % 13;
                    trailSmoothX[i][older] = trailX[i][older];
                    trailSmoothY[i][older] = trailY[i][older];
                    trailSmoothX[i][oldest] = trailX[i][oldest];
                    trailSmoothY[i][oldest] = trailY[i][oldest];
                }
            }
        }
        if (this.effects.state != -1) {
            // Bit 1 of the update result ends the effect. Flag 1 triggers Scheduler event 4 once.
            if ((this.effects.update(App.frameDelta) & 1) != 0) {
                this.effects.state = -1;
            } else {
                if ((this.effects.getFlags() & 1) != 0) {
                    Scheduler.getInstance().setLoopCount(1);
                    Scheduler.getInstance().trigger(4);
                }
                boolean active = true;
                // Effect clip 2 of character 8 never hits.
                if (characterId == 8 && this.effects.state == 2) {
                    active = false;
                }
                if (cooldown < 0 && active) {
                    this.effects.setBox(-1, hitPoint);
                    // The effect box is offset from the launch origin, not the current position,
                    // before testing against the opponent's hurtBox.
                    int dx = FightScreen.fixedScale(posX < 0 ? -(-posX >> 16) : posX >> 16) + FightScreen.cameraX;
                    int dy = FightScreen.fixedScale(posY < 0 ? -(-posY >> 16) : posY >> 16) + FightScreen.cameraY;
                    hitPoint[0] += dx;
                    hitPoint[1] += dy;
                    if (BoxerGame.intersects(hitPoint, FightScreen.fighters[playerIndex ^ 1].hurtBox)) {
                        // For example, character 4's effect clip 0 lingers 3.0 after a hit and
                        // character 3's only 0.1. Every other case lingers 0.5.
                        cooldown = this.effects.state == 0 ? hitCooldownA[characterId] : hitCooldownB[characterId];
                        GameMain.gameState.attemptCounter(playerIndex, animator.state);
                    }
                }
            }
            // A hit effect keeps playing until its cooldown runs out, then it is cut off.
            if (cooldown > 0) {
                cooldown -= App.frameDelta;
                if (cooldown < 0) {
                    this.effects.state = -1;
                }
            }
        }
    }

    /**
     * Fills each box from animator part masks in local coordinates. Only x and y (indexes 0 and 1)
     * are then shifted to screen coordinates, and the sizes are left alone.
     */
    private void updateHitBoxes() {
        int dx = FightScreen.fixedScale(position[0] < 0 ? -(-position[0] >> 16) : position[0] >> 16) + FightScreen.cameraX;
        int dy = FightScreen.fixedScale(position[1] < 0 ? -(-position[1] >> 16) : position[1] >> 16) + FightScreen.cameraY;
        animator.setBox(9229, hurtBox);
        animator.setBox(8, headBox);
        animator.setBox(512, kickBox);
        animator.setBox(64, bodyBox);
        animator.setBox(32768, armBox);
        animator.setBox(4096, legBox);
        hurtBox[0] += dx;
        hurtBox[1] += dy;
        headBox[0] += dx;
        headBox[1] += dy;
        kickBox[0] += dx;
        kickBox[1] += dy;
        bodyBox[0] += dx;
        bodyBox[1] += dy;
        armBox[0] += dx;
        armBox[1] += dy;
        legBox[0] += dx;
        legBox[1] += dy;
    }

    public final void queueAction(int action) {
        tryQueue(action, (short) 0);
    }

    private void tryQueue(int action, short arg) {
        // From stand, walks and blocks the move starts at once. Otherwise it waits for the clip
        // end, and a later call replaces the waiting move.
        if (animator.state != 0 && animator.state != 1 && animator.state != 2 && animator.state != 7 && animator.state != 8) {
            queuedMove = action;
            queuedArg = arg;
        } else {
            startMove(action, arg);
        }
    }

    public final boolean isQueued(int action) {
        if (queuedMove == 16) {
            return true;
        }
        return false;
    }

    public final void playAction(int action) {
        startMove(action, (short) 0);
    }

    /**
     * Starts a move and applies its side effects. It records lastAttack, launches special chains
     * and sets frame rates. It carries the body offset across clips so the sprite does not jump,
     * refreshes boxes, spawns effects, camera intensity and zoom, and updates the move counters.
     * During phases 5 and 6 it does nothing.
     */
    public final void startMove(int action, short arg) {
        if (this.game.phase == 5 || this.game.phase == 6) {
            return;
        } else {
            // Any move other than PowerUp or a special drops an accumulated charge.
            if (action != 45 && !isSpecialAttack(action) && specialCharge > 0) {
                specialCharge = 0;
            }
            queuedMove = -1;
            int prev;
            // prev is read before play so the chain, offset and pressure checks below see the clip
            // being left.
            if (isAttack(prev = animator.state)) {
                lastAttack = prev;
            }
            hitPending = false;
            isRunning = false;
            // Chaining from a special opener into its next stage launches the fighter forward. Player 1 gets the
            // negated speed because that side faces left.
            if (isSpecialOpener(prev) && isSpecialAttack(action)) {
                FightScreen.dismissPopup();
                int offset = 0;
                switch (prev) {
                    case 20:
                        // In 16.16 these are 210.0, 280.0, 280.0 and 350.0 units.
                        offset = 13762560;
                        break;
                    case 22:
                        offset = 18350080;
                        break;
                    case 24:
                        offset = 18350080;
                        break;
                    case 25:
                        offset = 22937600;
                        break;
                }
                if (playerIndex == 0) {
                    velocity[0] = offset;
                } else {
                    velocity[0] = -offset;
                }
            }
            // Action -1 plays Stand.
            if (action == -1) {
                animator.play(0, arg);
            } else {
                animator.play(action, arg);
            }
            // Special stores the clip's frame rate. Each Special2 adds 5, for example 12, then 17,
            // then 22.
            if (action == 34) {
                jumpTimer = animator.frameRate;
            }
            if (action == 35) {
                jumpTimer += 5;
                animator.setFrameRate(jumpTimer);
                // Character 3's Special2 puts the opponent into state 40 and applies hit 3 to it
                // directly.
                if (characterId == 3) {
                    Fighter opponent = FightScreen.fighters[1 - playerIndex];
                    int target = 40;
                    opponent.startMove(target, (short) 0);
                    game.applyHit(1 - playerIndex, 3);
                }
            }
            // Later rate assignments override earlier ones. A breaker ends at 16, and a normal
            // attack at 16 for character 8 or 13 for characters 2 and 6.
            if (action == 1 || action == 2) {
                animator.setFrameRate(18);
            }
            if (isAttack(action) && !isSpecialAttack(action)) {
                if (characterId == 8) {
                    animator.setFrameRate(16);
                }
                if (characterId == 2 || characterId == 6) {
                    animator.setFrameRate(13);
                }
            }
            if (action == 18 || action == 13) {
                animator.setFrameRate(9);
            }
            if (isSpecialAttack(action)) {
                animator.setFrameRate(16);
            }
            // Leaving a breaker for anything else empties the pressure meter.
            if (isSpecialAttack(prev) && !isSpecialAttack(action)) {
                this.game.pressure[playerIndex] = 0;
            }
            // The x offset of the previous clip's last frame minus that of the new clip's first
            // frame moves the body, mirrored for player 1. For example, offsets 12 and 4 shift
            // player 0 by +8.0 units. Blocks, parry and state 40 are excluded.
            if (prev != -1 && prev != 7 && prev != 8 && prev != 9 && prev != 40) {
                int length = animator.clips[prev].indices.length;
                short from = GlobalFx.getOffsetX(animator.frameData[animator.clips[prev].indices[length - 1]]);
                short to = GlobalFx.getOffsetX(animator.frameData[animator.clips[animator.state].indices[0]]);
                int delta = playerIndex == 0 ? from - to : to - from;
                position[0] += (delta < 0) ? -(-delta << 16) : delta << 16;
            }
            updateHitBoxes();

            if (action == 9) {
                GameMain.gameScreen.spawnEffect(8, getAnchorX(9), getAnchorY(6));
            }
            if (action == 4) {
                GameMain.gameScreen.spawnEffect(4, getAnchorX(9), getAnchorY(6));
            }
            if (action == 3 || action == 31 || action == 32) {
                GameMain.gameScreen.spawnEffect(5, getAnchorX(9), getAnchorY(6));
            }
            if (action == 6) {
                GameMain.gameScreen.spawnEffect(6, getAnchorX(9), getAnchorY(6));
            }
            // A new stun replaces any earlier stun effect. Its fourth argument is five times the
            // move argument.
            if (action == 17) {
                GameMain.gameScreen.stopEffect(7);
                GameMain.gameScreen.spawnStunEffect(7, playerIndex, 3, (byte) (arg * 5));
            }
            if ((characterId == 0 || characterId == 2 || characterId == 1 || characterId == 6) && (action == 34 || action == 35)) {
                GameMain.gameScreen.spawnEffect(5, getAnchorX(9), getAnchorY(6));
            }
            if (playerIndex == 0) {
                // Only player 0 drives the screen intensity: 1.0 on entering a FaceBreaker stage
                // and 0 on leaving the chain.
                if (isFaceBreaker(action) && !isFaceBreaker(prev)) {
                    FightScreen.setIntensity(65536);
                } else if (isFaceBreaker(prev) && !isFaceBreaker(action)) {
                    FightScreen.setIntensity(0);
                }
            }
            // Each breaker finisher plays "zap" and focuses the screen on this fighter with its
            // own zoom: 1.0, 1.6 or 1.2.
            if (action == 26) {
                GameMain.gameScreen.globalFx.playByName("zap");
                GameMain.gameScreen.activeFighter = playerIndex;
                GameMain.gameScreen.zoomScale = FixedMath.parseFixed("1.0");
                GameMain.gameScreen.activeSide = -256;
            } else if (action == 21) {
                GameMain.gameScreen.globalFx.playByName("zap");
                GameMain.gameScreen.activeFighter = playerIndex;
                GameMain.gameScreen.zoomScale = FixedMath.parseFixed("1.6");
                GameMain.gameScreen.activeSide = -65536;
            } else if (action == 23) {
                GameMain.gameScreen.globalFx.playByName("zap");
                GameMain.gameScreen.activeFighter = playerIndex;
                GameMain.gameScreen.zoomScale = FixedMath.parseFixed("1.2");
                GameMain.gameScreen.activeSide = -16711936;
            }
            // Counts only non-attack, non-block, non-parry moves per player.
            if (!isAttack(action) && action != 9 && action != 8 && action != 7) {
                BoxerGame.moveCounts[playerIndex][action]++;
            }
            if (action != 34 && action != 35) {
                comboCount = 0;
            } else {
                comboCount++;
            }
            if (action == 17) {
                knockTimer = 4;
            }
        }
    }

    public final void stand() {
        startMove(0, (short) 0);
    }

    public final int getAnchorX(int index) {
        // Screen x of a part: the integer world x, scaled by FightScreen.fixedScale, plus the
        // camera offset and the part's offset in the current frame.
        return FightScreen.fixedScale(position[0] < 0 ? -(-position[0] >> 16) : position[0] >> 16) + FightScreen.cameraX + animator.parts[index].x;
    }

    public final int getAnchorY(int index) {
        return FightScreen.fixedScale(position[1] < 0 ? -(-position[1] >> 16) : position[1] >> 16) + FightScreen.cameraY + animator.parts[index].y;
    }

    /**
     * Player 1's special-opener prompts are suppressed. The text floats above the fighter, offset upward by
     * the mapped 176 units.
     */
    public final void showMoveName(int action) {
        if (playerIndex == 1 && isSpecialOpener(action)) {
            return;
        }
        int x = FightScreen.fixedScale(position[0] < 0 ? -(-position[0] >> 16) : position[0] >> 16) + FightScreen.cameraX;
        int y = FightScreen.fixedScale(position[1] < 0 ? -(-position[1] >> 16) : position[1] >> 16) + FightScreen.cameraY - GameView.mapY(176);
        GameMain.gameScreen.spawnFloatingText(action, playerIndex == 0 ? 1 : 2, x, y);
    }

    /**
     * The shadow is centred under anchor part 0 at the ground line, so it stays on the ground
     * during jumps.
     */
    public final void drawShadow(Canvas2 canvas) {
        int x = getAnchorX(0);
        int y = FightScreen.fixedScale(groundY < 0 ? -(-groundY >> 16) : groundY >> 16) + FightScreen.cameraY;
        GameImage shadow;
        if ((shadow = GameMain.gameScreen.shadowImage) != null) {
            canvas.drawImageAt(shadow, x - (shadow.getWidth() >> 1), y - (shadow.getHeight() >> 1), 20);
        }
    }

    public final void draw(Canvas2 canvas) {
        int x = FightScreen.fixedScale(position[0] < 0 ? -(-position[0] >> 16) : position[0] >> 16) + FightScreen.cameraX;
        int y = FightScreen.fixedScale(position[1] < 0 ? -(-position[1] >> 16) : position[1] >> 16) + FightScreen.cameraY;
        // The last argument is true when stamina is at or below 50.0.
        animator.draw(canvas, x, y, game.stamina[playerIndex] <= 3276800);
        if ((animator.state == 45 || specialCharge > 16384 && specialCharge <= 32768) && FightScreen.glowSprite != null) {
            // The phase cycles within 0..65536, so the frame is phase × 3 >> 16. For example,
            // 40000 gives frame 1.
            glowPhase += App.frameDelta;
            while (glowPhase < 0) {
                glowPhase += 65537;
            }
            while (glowPhase > 65536) {
                glowPhase -= 65537;
            }
            int glowFrame = glowPhase * 3 < 0 ? -(-(glowPhase * 3) >> 16) : glowPhase * 3 >> 16;
            FightScreen.glowSprite.drawFrame(canvas, glowFrame, bodyBox[0], bodyBox[1]);
            FightScreen.glowSprite.drawFrame(canvas, glowFrame, kickBox[0], kickBox[1]);
        }
        if (isSpecialAttack(animator.state)) {
            int trailColor = BoxerGame.characterColors[characterId];
            for (int i = 0; i < handIndices.length; i++) {
                // Twelve segments from oldest to newest. Each colour blends by j/13 in 16.16
                // (851968 is 13.0), so j = 6 gives about 0.46. Each segment is drawn twice, the
                // second one pixel lower.
                for (int j = 0; j < 12; j++) {
                    int cur = (trailIndex + j) % 13;
                    int next = (trailIndex + j + 1) % 13;
                    canvas.setColor(GraphicsUtils.blendColor((int) (((long) (j < 0 ? -(-j << 16) : j << 16) << 16) / 851968L), trailColor, -1));
                    canvas.fillRect(trailSmoothX[i][cur], trailSmoothY[i][cur], trailSmoothX[i][next], trailSmoothY[i][next]);
                    canvas.fillRect(trailSmoothX[i][cur], trailSmoothY[i][cur] + 1, trailSmoothX[i][next], trailSmoothY[i][next] + 1);
                }
            }
        }
        // Effects draw at the launch origin, not at the fighter's current position.
        int bx = FightScreen.fixedScale(posX < 0 ? -(-posX >> 16) : posX >> 16) + FightScreen.cameraX;
        int by = FightScreen.fixedScale(posY < 0 ? -(-posY >> 16) : posY >> 16) + FightScreen.cameraY;
        effects.draw(canvas, bx, by, false);
    }

    static {
        int[] moveScales = {FixedMath.parseFixed("0.95"), FixedMath.parseFixed("0.9"), FixedMath.parseFixed("0.95"), FixedMath.parseFixed("0.9"), FixedMath.parseFixed("0.9"), FixedMath.parseFixed("0.95"), FixedMath.parseFixed("0.9"), FixedMath.parseFixed("0.95"), FixedMath.parseFixed("0.9")};
        // Per-character effect cooldowns in 16.16. Table A is used for effect clip 0 and table B
        // for the others.
        hitCooldownA = new int[]{FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.1"), FixedMath.parseFixed("3.0"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5")};
        hitCooldownB = new int[]{FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5"), FixedMath.parseFixed("0.5")};
        comboTable = new int[][]{{22, 16, 23}, {20, 16, 21}, {24, 16, 25}, {25, 16, 26}, {6, 16, 3}, {32, 16, 6}, {31, 16, 32}, {3, 16, 31}, {5, 8, 4}, {4, 8, 5}, {3, 8, 5}, {31, 8, 5}, {32, 8, 4}, {6, 8, 4}, {0, 4, 27}, {0, 1, 19}, {0, 16, 3}, {0, 8, 5}};
        specialMoveByCharacter = new short[]{1, 0, 4, 5, 0, 0, 3, 0, 5};
        // Decision interval per AI level 0..9. Higher levels decide more often.
        aiDelays = new int[]{FixedMath.parseFixed("0.70"), FixedMath.parseFixed("0.60"), FixedMath.parseFixed("0.55"), FixedMath.parseFixed("0.50"), FixedMath.parseFixed("0.46"), FixedMath.parseFixed("0.43"), FixedMath.parseFixed("0.40"), FixedMath.parseFixed("0.35"), FixedMath.parseFixed("0.30"), FixedMath.parseFixed("0.20")};
        // Block weights per level. setAiLevel divides them by the character's speed to get
        // blockLimit.
        aiWeights = new int[]{10, 9, 8, 7, 6, 5, 4, 4, 3, 2};
        // Practice scripts: weight first, then move numbers played in order.
        moveSetA = new byte[][]{{10, 1}, {10, 3, 31, 32, 6}, {10, 3, 31, 19}, {10, 5, 4}};
        moveSetB = new byte[][]{{10, 9, 9, 2}, {10, 0, 7}, {10, 0, 8}};
        moveSetC = new byte[][]{{10, 9, 3, 2}, {10, 0, 7}, {10, 0, 8}, {10, 1}, {10, 3, 31, 32, 6}, {10, 3, 31, 19}, {10, 5, 4}};
        String[] labels = {"NUTS", "AGGR", "PLAY", "PASS"};
        // Pattern weights per AI style, in the order stand set, idle set, hit set, as consumed by
        // pickAiAction.
        styleWeights = new int[][]{{75, 0, 150}, {70, 10, 70}, {50, 15, 30}, {50, 20, 20}};
    }
}
