/*
 * Simulates one boxer in a two-fighter match. Position, energy, health and most rates are 16.16
 * fixed-point values, with 65536 standing for one unit. run loads the stat row and creates the
 * animators; setStage must come before it, and update also dereferences the opponent. Each tick,
 * key presses (applyKeys) or computer decisions (updateDecision, updateAi) set bits in flags.
 * update consumes those bits, advances a state machine whose ids are the actions passed to
 * setAction, and resolves hits by writing straight into the opponent's fields. The two Car objects
 * reference each other and change each other's state, energy, position and timers, so the order of
 * their updates matters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * run performs the per-fight setup described below; it does not loop.
 */
public final class Car implements Runnable {

    /**
     * Fractions of 100 << 16 in 16.16 form: 65536 (1.0), 49152 (0.75), 32768 (0.5), 3276 (5%),
     * 1966 (3%), 655 (1%) and 13107 (one fifth). applyDamage and the hit code use them as shares
     * of a strike's cost or damage.
     */
    private static final int UNIT_FIXED = Car.fixedDivide(6553600, 6553600);
    private static final int FRACTION_THREE_QUARTERS = Car.fixedDivide(4915200, 6553600);
    private static final int FRACTION_HALF = Car.fixedDivide(3276800, 6553600);
    private static final int FRACTION_FIVE_PERCENT = Car.fixedDivide(327680, 6553600);
    private static final int FRACTION_THREE_PERCENT = Car.fixedDivide(196608, 6553600);
    private static final int FRACTION_ONE_PERCENT = Car.fixedDivide(65536, 6553600);
    private static final int FRACTION_ONE_FIFTH = Car.fixedDivide(1310720, 6553600);
    private BoxingGame host;
    /**
     * The current action id set by setAction. It is 99 after construction until run calls
     * setAction(0).
     */
    private int state;
    /**
     * The row of PaletteImageLoader.strikeItems for the strike in progress, or 99 for none.
     * isHeavyItem, isLightItem, isTwoHanded, isOneHanded and isSpecialItem all return false for
     * 99.
     */
    private int itemIndex;
    private boolean connected;
    /**
     * The position 0 to 3 in the four-punch jab chain. It wraps to 0 after the fourth punch and is
     * zeroed by resetJabChain.
     */
    private int comboIndex;
    private long lastJabTime;
    /**
     * A jab press buffered by canCombo during one of the first three chain punches. update replays
     * it as pendingAction 0 once the state is no longer 1.
     */
    private boolean strikeQueued;
    /**
     * Request bits: 1 is a strike (pendingAction says which), 2 walks forward, 4 walks back, 8
     * asks for the guarding stance, 0x10 asks for the other stance, 0x20 starts a clinch or breaks
     * a hold, and 0x40 starts action 22.
     */
    private int flags;
    /**
     * Starts true. While it is true, update skips all flag handling, so neither keys nor AI
     * decisions take effect, although the state machine still runs.
     */
    private boolean inputLocked;
    /**
     * Chooses the strike for the next accepted bit-1 request. 0 is the jab chain; 1, 2, 3 and 4
     * become strikes 8, 9, 10 and 11; 5 becomes 12, or 13 when guarding. 99 means none.
     */
    private int pendingAction;
    /**
     * Drained by landed hits and refilled through addEnergy up to maxEnergy. Reaching zero or less
     * at the end of a hit reaction stuns the fighter.
     */
    private int energy;
    /**
     * Shrinks by one fifth of each landed damage, but never below energyFloor, so a fighter's
     * refill ceiling drops over a fight.
     */
    private int maxEnergy;
    /**
     * Starting energy, taken from stat column 0.
     */
    private int maxPower;
    /**
     * Set in run to one third of maxPower.
     */
    private int energyFloor;
    /**
     * Spent by this fighter's own strikes through applyDamage. It regenerates at 75 units per
     * second in active states and is pinned to maxHealth while cooldownTimer runs.
     */
    private int health;
    /**
     * The ceiling for health. Strikes lower it by a small share of their cost, never below
     * healthFloor.
     */
    private int maxHealth;
    /**
     * Starting health from stat column 1. getHealthRatio divides by this, not by maxHealth, so a
     * lowered ceiling also lowers the best ratio reachable.
     */
    private int maxHealthScaled;
    /**
     * Set in run to one third of maxHealthScaled.
     */
    private int healthFloor;
    /**
     * The 16.16 reciprocal of maxHealthScaled, so getHealthRatio can multiply instead of divide.
     */
    private int inverseHealthScale;
    private int strengthStat;
    private int agility;
    private String label;
    /**
     * Percent chances passed to rollChance by the AI. They come from fighterTraits row statRow, or
     * are all 50 for the career player.
     */
    private int attackChance;
    private int guardChance;
    private int dodgeChance;
    private int counterChance;
    private int feintChance;
    private int retreatChance;
    /**
     * Minimum milliseconds between AI decisions. run sets it to 200 plus up to 500 more for a
     * weaker fighter.
     */
    private int decisionDelay;
    /**
     * Milliseconds accumulated toward the next decision. updateDecision subtracts the delay plus
     * jitter after a full decision.
     */
    private int decisionTimer;
    /**
     * Strength stat divided by 100, in 16.16. It scales walking speed, the decision delay and its
     * jitter.
     */
    private int strengthFraction;
    /**
     * The fightDamage that counts as full severity in computeSeverity. It has a floor of 2000
     * units.
     */
    private int damageBase;
    /**
     * damageBase divided by 2.5. Each round knockdown adds this much to the severity numerator.
     */
    private int damageStep;
    /**
     * Milliseconds left in a cooldown. While it is positive, health stays at maxHealth and
     * applyDamage does nothing.
     */
    private int cooldownTimer;
    private int targetPosition;
    /**
     * Raised for each accepted strike. The opponent's updateDecision compares it with
     * lastMoveCount, so it reacts at most once per strike.
     */
    private int moveCount;
    private int lastMoveCount;
    /**
     * The chain strike that updateDecision last followed up on, so the same strike does not
     * trigger two follow-ups.
     */
    private int lastItem;
    /**
     * Fixed-point ring position, clamped between minPosition and maxPosition by applyMovement and
     * setTarget.
     */
    private int position;
    /**
     * Holds direction << 16. Every applyMovement step is multiplied by it, so a negative direction
     * reverses forward and back.
     */
    private int facing;
    private int minPosition;
    private int maxPosition;
    /**
     * Counts connected special strikes. It reaches 3 to set matchOver, and from 2 it keeps a
     * stunned opponent from being knocked down by a special strike.
     */
    private int hitStreak;
    /**
     * A copy of one boxer stat row. resetStats reads column 0 as power, 1 as health and 4 as
     * agility, and updateStrengthFraction reads column 3 as strength.
     */
    private int[] statValues;
    /**
     * The wall-clock start of a hold, used by the two-second limit in state 18.
     */
    private long holdStartTime;
    /**
     * Damage taken this round, in fixed point; startEncounter zeroes it.
     */
    private int roundDamage;
    /**
     * Set when a hit reaction ends with energy at or below zero. It ends after 8 s, after a
     * knockdown, or when a hold ends.
     */
    private boolean stunned;
    private long stunTimer;
    /**
     * Set when a stunned fighter ends its clinch. When that fighter's state 20 or 21 ends, it gets
     * a 5 s cooldown.
     */
    private boolean resting;
    private boolean getUpRequested;
    /**
     * The stance flag. It selects the odd-numbered chain strikes and alternate animations. Strikes
     * are matched against it: a guarding fighter matches two-handed strikes, an unguarding one
     * matches one-handed strikes.
     */
    private boolean guarding;
    /**
     * Hit-stop. While it is set, this fighter and the opponent both stop in update until the
     * stage's shake is over.
     */
    private boolean paused;
    /**
     * Six strike categories by two counters: column 0 is landed, column 1 is thrown. recordStat
     * fills it and getStat reads it.
     */
    private int[][] statTable;
    /**
     * The body animation. overlayAnimator is drawn only in the clinch states listed in
     * isAttackState.
     */
    private Animator animator;
    private Animator overlayAnimator;
    /**
     * Each fighter's opponent field points at the other, so opponent.opponent is this fighter in
     * the hit code.
     */
    private Car opponent;
    private GameTask stage;
    /**
     * knockdowns counts the whole fight; roundKnockdowns counts this round and feeds
     * computeSeverity.
     */
    private byte knockdowns;
    private byte roundKnockdowns;
    /**
     * Milliseconds in the current state. setAction resets it, and update advances it even during
     * hit-stop.
     */
    private long stateTime;
    private boolean playerControlled;
    /**
     * Damage taken over the fight and the numerator of computeSeverity; only resetFight zeroes it.
     */
    private int fightDamage;
    private boolean matchOver;
    /**
     * The row of fighterTraits for this fighter, chosen in run from the player or opponent index.
     */
    private int statRow;
    public boolean lessonDone;
    /**
     * The lesson countdown in milliseconds, read and written by updateAi.
     */
    public int lessonTimer;

    /**
     * The 16.16 product is formed in a long, so the 64-bit intermediate holds it exactly before
     * the shift. For example, 1.5 (98304) times 2.0 (131072) gives 196608 (3.0). The cast back to
     * int wraps if the result leaves the 16.16 range.
     */
    private static final int fixedMultiply(int a, int b) {
        return (int) ((long) a * (long) b >> 16);
    }

    /**
     * Shifts the dividend up 16 bits in a long and divides, giving a 16.16 quotient truncated
     * toward zero. For example, 3 (196608) over 2 (131072) gives 98304 (1.5). A zero divisor
     * throws ArithmeticException.
     */
    private static final int fixedDivide(int dividend, int divisor) {
        return (int) (((long) dividend << 16) / divisor);
    }

    /**
     * minPos and maxPos are the walls in raw fixed-point units. 99 in state, itemIndex and pendingAction
     * means none.
     */
    public Car(int minPos, int maxPos, BoxingGame game) {
        minPosition = minPos;
        maxPosition = maxPos;
        host = game;
        state = 99;
        guarding = false;
        itemIndex = 99;
        connected = false;
        // Input stays ignored until setInputLocked(false) is called.
        inputLocked = true;
        pendingAction = 99;
        resetJabChain();
        lastJabTime = System.currentTimeMillis();
        stateTime = 0L;
        knockdowns = 0;
        roundKnockdowns = 0;
        // Defaults to player control. setPlayerControlled(false) must come before run for the
        // opponent path to be taken.
        playerControlled = true;
        attackChance = 50;
        guardChance = 50;
        dodgeChance = 50;
        counterChance = 50;
        feintChance = 50;
        retreatChance = 50;
        statTable = new int[6][2];
        // Sized from the first stat row, so applyStats copies exactly that many values.
        statValues = new int[(PaletteImageLoader.boxerStats[0]).length];
        for (int row = 0; row < statTable.length; ++row) {
            for (int col = 0; col < (statTable[0]).length; ++col) {
                statTable[row][col] = 0;
            }
        }
        holdStartTime = 0L;
        hitStreak = 0;
        matchOver = false;
        resting = false;
        flags = 0;
        cooldownTimer = 0;
        stunned = false;
        getUpRequested = false;
        moveCount = 0;
        lastMoveCount = 0;
        lastItem = 0;
        lessonDone = false;
        lessonTimer = 0;
        paused = false;
    }

    public final void setPlayerControlled(boolean controlled) {
        playerControlled = controlled;
    }

    public final void setOpponent(Car car) {
        opponent = car;
    }

    public final Car getOpponent() {
        return opponent;
    }

    public final void setStage(GameTask gametask) {
        stage = gametask;
    }

    public final void setPosition(int pos) {
        position = pos;
    }

    public final void setFacing(int direction) {
        // Stored in 16.16 so that fixedMultiply(distance, facing) in applyMovement scales each
        // step by the direction.
        facing = direction << 16;
    }

    /**
     * Every case, including the early return for a missing strike row, stores the action as state
     * and zeroes stateTime. Cases choose between paired sequences by guarding, by the current
     * strike or by the opponent's strike.
     */
    public final void setAction(int action) {
        int sequence = 0;
        switch (action) {
            case 0:
                if (guarding) {
                    animator.setSequence(99, false, true);
                    break;
                } else {
                    animator.setSequence(100, false, true);
                }
                break;

            case 1:
                // itemIndex must be set before setAction(1). A value outside 0 to 13, such as 99,
                // records state 1 and returns with the animation unchanged.
                switch (itemIndex) {
                    default:
                        this.state = action;
                        stateTime = 0L;
                        return;

                    case 0:
                        sequence = 105;
                        break;

                    case 1:
                        sequence = 103;
                        break;

                    case 2:
                        sequence = 106;
                        break;

                    case 3:
                        sequence = 104;
                        break;

                    case 4:
                        sequence = 66;
                        break;

                    case 6:
                        sequence = 67;
                        break;

                    case 5:
                        sequence = 64;
                        break;

                    case 7:
                        sequence = 65;
                        break;

                    case 8:
                        sequence = 110;
                        break;

                    case 9:
                        sequence = 88;
                        break;

                    case 10:
                        sequence = 86;
                        break;

                    case 11:
                        sequence = 164;
                        break;

                    case 12:
                        sequence = 75;
                        break;

                    case 13:
                        sequence = 74;
                        break;
                }
                animator.setSequence(sequence, true, false);
                break;

            case 2:
                if (guarding) {
                    animator.setSequence(1, false, true);
                    break;
                } else {
                    animator.setSequence(2, false, true);
                }
                break;

            case 3:
                if (guarding) {
                    animator.setSequence(125, false, true);
                    break;
                } else {
                    animator.setSequence(126, false, true);
                }
                break;

            case 5:
                boolean knocksBack = false;
                // A reaction that leaves this fighter at zero or less energy, and not yet stunned,
                // starts hit-stop and a shake. The stun itself is applied when the reaction's
                // animation ends.
                if (energy <= 0 && !stunned) {
                    paused = true;
                    ((RaceScreen) stage).startShake(6, 100, 1);
                }
                // Reads the opponent's current strike row, so the opponent's itemIndex must still
                // name a strike here. Column 14 picks knock-back sequences 138 and 139, which
                // update slides backward.
                knocksBack = PaletteImageLoader.strikeItems[this.opponent.itemIndex][14] == 1;
                if (opponent.isTwoHanded() && knocksBack) {
                    animator.setSequence(138, true, false);
                } else {
                    if (!opponent.isTwoHanded() && knocksBack) {
                        animator.setSequence(139, true, false);
                    } else {
                        if (opponent.isTwoHanded()) {
                            animator.setSequence(69, true, false);
                        } else {
                            animator.setSequence(68, true, false);
                        }
                    }
                }
                break;

            case 8:
                // A knockdown always starts hit-stop, with a longer shake setting than a plain
                // hit.
                paused = true;
                ((RaceScreen) stage).startShake(12, 50, 1);
                if (opponent.isTwoHanded()) {
                    animator.setSequence(107, true, false);
                } else {
                    animator.setSequence(108, true, false);
                }

                // Both counters rise once per knockdown. roundKnockdowns raises severity and so
                // delays the computer's get-up.
                ++knockdowns;
                ++roundKnockdowns;
                break;

            case 9:
                animator.setSequence(81, true, false);
                break;

            case 10:
                animator.setSequence(162, true, true);
                break;

            case 11:
                if (guarding) {
                    animator.setSequence(117, true, false);
                    break;
                } else {
                    animator.setSequence(119, true, false);
                }
                break;

            case 12:
                if (isLightItem()) {
                    animator.setSequence(115, true, false);
                    break;
                } else {
                    animator.setSequence(116, true, false);
                }
                break;

            case 13:
                if (guarding) {
                    animator.setSequence(118, true, false);
                    break;
                } else {
                    animator.setSequence(120, true, false);
                }
                break;

            case 14:
                if (guarding) {
                    animator.setSequence(72, true, false);
                    break;
                } else {
                    animator.setSequence(73, true, false);
                }
                break;

            case 15:
                overlayAnimator.setSequence(59, true, false);
                animator.setSequence(55, true, false);
                break;

            case 16:
                animator.setSequence(58, true, false);
                break;

            case 17:
                overlayAnimator.setSequence(63, true, false);
                animator.setSequence(62, true, false);
                break;

            case 18:
                // Wall-clock time, so the 2 s hold keeps counting even on ticks where update
                // returns early.
                holdStartTime = System.currentTimeMillis();
                overlayAnimator.setSequence(61, true, true);
                animator.setSequence(60, true, true);
                break;

            case 19:
                animator.setSequence(54, true, true);
                break;

            case 20:
                animator.setSequence(53, true, false);
                break;

            case 21:
                overlayAnimator.setSequence(57, true, false);
                animator.setSequence(56, true, false);
                break;
            case 22:
                animator.setSequence(140, true, false);
                break;
            case 23:
                animator.setSequence(165, true, false);
                break;
            case 24:
                animator.setSequence(162, true, true);
                break;
            // Walking to a target keeps the current animation. Once it ends, state 4 in update
            // loops the walking sequence.
            case 4:
                break;
        }
        state = action;
        stateTime = 0L;
    }

    /**
     * Per-tick driver. diff is elapsed milliseconds and must stay under 32768, because it is
     * shifted left by 16 into an int throughout. The steps run in this order: hit-stop freeze,
     * jab-chain timeout, stun timer, input bits (only while inputLocked is false), state machine,
     * regeneration, cooldown, and finally animation time scaled by health.
     */
    public final void update(long diff) {
        stateTime += diff;

        // A hit reaction sets paused and starts a stage shake. Until the stage reports
        // isShakeOver, only stateTime advances.
        if (paused) {
            if (!((RaceScreen) stage).isShakeOver()) {
                return;
            }

            paused = false;
        }

        // While the opponent is in hit-stop, this fighter freezes too, so both resume on the same
        // tick.
        if (opponent.paused) {
            return;
        }

        // The jab chain restarts at its first punch after 3.5 s without a jab. Only pendingAction
        // 0 refreshes lastJabTime.
        if (System.currentTimeMillis() - lastJabTime >= 3500L) {
            resetJabChain();
        }

        // A stun lasts 8 s of summed ticks. It ends with 12000 ms worth of energy (about 90 units)
        // and a 5 s cooldown.
        if (stunned) {
            stunTimer += diff;
            if (stunTimer >= 8000L) {
                addEnergy(12000L);
                cooldownTimer = 5000;
                stunned = false;
            }
        }
        if (!inputLocked) {
            // While held, every request bit except 0x20, the break-free request, is dropped.
            if (state == 19) {
                flags &= 0x20;
            }

            // Replays a jab buffered by canCombo during the previous chain strike, now that the
            // strike state has ended.
            if (state != 1) {
                if (strikeQueued) {
                    strikeQueued = false;
                    flags |= 1L;
                    pendingAction = 0;
                }
            }

            // Both stance bits are cleared only once the stance matches the request. A request
            // made mid-action is therefore retried every tick until canAct allows it. Asking for
            // the stance already held starts action 11 instead.
            if ((flags & 8L) != 0) {
                tryGuard();
                if (guarding) {
                    flags &= 0xffffffe7;
                }
            } else {
                if ((flags & 0x10L) != 0) {
                    releaseGuard();
                    if (!guarding) {
                        flags &= 0xffffffe7;
                    }
                }
            }

            // A strike request is accepted from idle, walking or state 13. During a chain strike,
            // canCombo may buffer the jab instead and reject the request.
            if ((flags & 1L) != 0) {
                if (canCombo()) {
                    ++moveCount;
                    int strike = 99;
                    switch (pendingAction) {
                        default:
                            break;

                        case 0:
                            if (guarding) {
                                // Guarded jabs use odd strikes 1, 3, 5 and 7 and unguarded jabs
                                // use 0, 2, 4 and 6, indexed by comboIndex. For example, the third
                                // guarded jab is strike 5.
                                switch (comboIndex) {
                                    case 0:
                                        strike = 1;
                                        break;

                                    case 1:
                                        strike = 3;
                                        break;

                                    case 2:
                                        strike = 5;
                                        break;

                                    case 3:
                                        strike = 7;
                                        break;
                                }
                            } else switch (comboIndex) {
                                case 0:
                                    strike = 0;
                                    break;

                                case 1:
                                    strike = 2;
                                    break;

                                case 2:
                                    strike = 4;
                                    break;

                                case 3:
                                    strike = 6;
                                    break;
                            }
                            if (++comboIndex > 3) {
                                comboIndex = 0;
                            }
                            break;

                        case 1:
                            strike = 8;
                            break;

                        case 2:
                            strike = 9;
                            break;

                        case 3:
                            strike = 10;
                            break;

                        case 5:
                            strike = guarding ? 13 : 12;
                            break;

                        case 4:
                            strike = 11;
                            break;
                    }
                    itemIndex = strike;
                    // Only jabs extend the 3.5 s chain window; any other strike restarts the chain
                    // at its first punch.
                    if (pendingAction == 0) {
                        lastJabTime = System.currentTimeMillis();
                    } else {
                        resetJabChain();
                    }
                    connected = false;
                    pendingAction = 99;
                    setAction(1);
                    // Column 1 counts the strike as thrown; the hit code later adds column 0 when
                    // it lands.
                    recordStat(itemIndex, 1);
                }
                // Clears the strike bit and both walking bits whether or not the strike started. A
                // rejected press is dropped and walking stops for this tick.
                flags &= 0xfffffff8;
            } else {
                if ((flags & 0x20L) != 0) {
                    // Breaking a hold needs more than 500 ms in state 19. This fighter then plays
                    // 20 and the holder 21.
                    if (state == 19 && stateTime > 500L) {
                        setAction(20);
                        opponent.setAction(21);
                    } else {
                        if (canCombo()) {
                            setAction(15);
                        }
                    }
                    flags &= 0xffffffdf;
                } else {
                    if ((flags & 0x40L) != 0) {
                        if (canCombo()) {
                            setAction(22);
                        }
                        flags &= 0xffffffbf;
                    } else {
                        // Bit 4 (back) is checked first and wins over bit 2. The step is speed
                        // times diff; for example, 4260 raw per ms for 50 ms moves 213000 raw,
                        // about 3.25 units.
                        if ((flags & 4L) != 0) {
                            int speed = computeSpeed();
                            if (canMove()) {
                                if (state != 3) {
                                    setAction(3);
                                }
                                applyMovement(fixedMultiply(-speed, (int) diff << 16), true);
                            }
                        } else {
                            if ((flags & 2L) != 0) {
                                int speed = computeSpeed();
                                if (canMove()) {
                                    if (state != 2) {
                                        setAction(2);
                                    }
                                    applyMovement(fixedMultiply(speed, (int) diff << 16), true);
                                }
                            }
                        }
                    }
                }
            }
        }
        switch (state) {
            case 0:
            case 9:
            case 11:
            case 12:
            case 13:
            case 14:
            case 16:
                // These states only play an animation, then return to idle.
                if (!animator.isPlaying()) {
                    setAction(0);
                }
                break;
            case 22:
                if (!animator.isPlaying()) {
                    // Action 22 ends with a 5 s cooldown.
                    cooldownTimer = 5000;
                    setAction(0);
                }
                break;
            case 15:
                if (!animator.isPlaying()) {
                    // A clinch attempt holds if the fighters are within 80 units when its
                    // animation ends; otherwise it plays the miss, 16.
                    if (isInRange()) {
                        setAction(17);
                    } else {
                        setAction(16);
                    }
                }
                break;
            case 1:
                // At the end of a strike, a miss costs the full strike cost from health and 5% of
                // it from maxHealth. A connected special strike raises hitStreak, and reaching 3
                // sets matchOver.
                if (!animator.isPlaying()) {
                    if (!connected) {
                        applyDamage(UNIT_FIXED, FRACTION_FIVE_PERCENT);
                    } else {
                        if (isSpecialItem()) {
                            ++hitStreak;
                            if (hitStreak >= 3) {
                                matchOver = true;
                            }
                        }
                    }
                    itemIndex = 99;
                    connected = false;
                    // A zero-length move with keepApart reapplies the 64-unit spacing and the
                    // walls after any lunge.
                    applyMovement(0, true);
                    setAction(0);
                    break;
                }

                // Column 7 is a rate in raw units per ms. It moves forward during frames from
                // column 8 to column 9 while unconnected, and backward at the same rate during
                // frames from column 11 to column 12 when column 10 is positive. Only special
                // strikes keep the 64-unit spacing while moving.
                int elapsed = (int) diff;
                int lungeFrom = PaletteImageLoader.strikeItems[itemIndex][8];
                int lungeTo = PaletteImageLoader.strikeItems[itemIndex][9];
                int lungeRate = PaletteImageLoader.strikeItems[itemIndex][7];
                int backFrom = PaletteImageLoader.strikeItems[itemIndex][11];
                int backTo = PaletteImageLoader.strikeItems[itemIndex][12];
                int backEnabled = PaletteImageLoader.strikeItems[itemIndex][10];
                boolean keepApart = isSpecialItem();
                if (lungeRate > 0 && (animator.getFrame() >= lungeFrom && animator.getFrame() <= lungeTo)) {
                    if (!connected) {
                        applyMovement(fixedMultiply(lungeRate, elapsed << 16), keepApart);
                    }
                } else {
                    if (backEnabled > 0 && (animator.getFrame() >= backFrom && animator.getFrame() <= backTo)) {
                        applyMovement(-fixedMultiply(lungeRate, elapsed << 16), keepApart);
                    }
                }
                // connected is set on contact, so each strike hits at most once.
                if (!connected) {
                    boolean hittable = false;
                    // Opponents in states outside this list, such as 4, 5, 8 to 10 and 17 to 21,
                    // cannot be hit.
                    switch (opponent.state) {
                        default:
                            break;

                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 22:
                            hittable = true;
                            break;
                    }
                    if (hittable) {
                        int reach = PaletteImageLoader.strikeItems[itemIndex][4] << 16;
                        int activeFrom = PaletteImageLoader.strikeItems[itemIndex][0];
                        int activeTo = PaletteImageLoader.strikeItems[itemIndex][1];
                        // The gap minus 16 units must be within the reach in column 4 while the
                        // frame is in the active window, columns 0 to 1. For example, a reach of
                        // 40 connects at gaps up to 56 units.
                        if (rawDistanceTo(opponent) - 1048576 <= reach
                                && (animator.getFrame() >= activeFrom && animator.getFrame() <= activeTo)) {
                            connected = true;
                            boolean countered = false;
                            // The guard matches when a guarding opponent meets a two-handed
                            // strike, or an unguarding opponent meets a one-handed strike.
                            boolean guardMatches = (opponent.guarding && opponent.opponent.isTwoHanded())
                                    || (!opponent.guarding && opponent.opponent.isOneHanded());
                            // A counter needs the opponent in state 11 with a matching guard,
                            // inside frames 1 to 4 when guarding or 1 to 3 otherwise. A
                            // non-special strike is then turned back with no damage: the opponent
                            // plays 13 and this fighter plays 12, where later hits deal 2.5 times
                            // damage.
                            if (!(opponent.opponent.itemIndex == 99 || opponent.state != 11 || !guardMatches)) {
                                if (opponent.guarding) {
                                    countered = opponent.animator.getFrame() >= 1
                                            && opponent.animator.getFrame() <= 4;
                                } else {
                                    countered = opponent.animator.getFrame() >= 1
                                            && opponent.animator.getFrame() <= 3;
                                }
                            }
                            if (countered && !isSpecialItem()) {
                                opponent.setAction(13);
                                setAction(12);
                            } else {
                                int blocking = ((opponent.guarding && opponent.opponent.isTwoHanded())
                                        || (!opponent.guarding && opponent.opponent.isOneHanded()))
                                                ? 1
                                                : 0;
                                // A matching guard on an idle opponent blocks a non-special
                                // strike. The opponent plays 14, and the attacker pays 75% of the
                                // strike cost from health and 3% from maxHealth.
                                if (blocking != 0 && (opponent.state == 0 || opponent.state == 0)
                                        && !isSpecialItem()) {
                                    opponent.setAction(14);
                                    applyDamage(FRACTION_THREE_QUARTERS, FRACTION_THREE_PERCENT);
                                } else {
                                    // Damage ranges from half to all of column 3, depending on the
                                    // attacker's health ratio. For example, column 20 at ratio 0.5
                                    // gives 10 plus 5, which is 15.
                                    int fullDamage = (PaletteImageLoader.strikeItems[opponent.opponent.itemIndex][3]
                                            << 16);
                                    int halfDamage = fullDamage >> 1;
                                    int raisedDamage = halfDamage + fixedMultiply(halfDamage, opponent.opponent.getHealthRatio());
                                    int damage = fixedMultiply(raisedDamage, 65536);
                                    // 0x28000 is 2.5, so 15 becomes 37.5 against a fighter in
                                    // state 12 or 22.
                                    if (opponent.state == 12 || opponent.state == 22) {
                                        damage = fixedMultiply(damage, 0x28000);
                                    }
                                    // While the host reports suspended, damage is neither recorded
                                    // nor taken from energy. The reactions below still play.
                                    if (!opponent.host.isSuspended()) {
                                        opponent.roundDamage += damage;
                                        opponent.fightDamage += damage;
                                    }
                                    // On a stunned opponent, a strike whose column 15 is 1 ends
                                    // the stun with a knockdown, unless it is a special strike at
                                    // hitStreak 2 or more. A special knockdown raises hitStreak
                                    // here and again when the strike animation ends.
                                    if (opponent.stunned) {
                                        boolean streakSpared = opponent.opponent.isSpecialItem()
                                                && opponent.opponent.hitStreak >= 2;
                                        opponent.rumble(damage >> 16);
                                        boolean counterHit = (opponent.opponent.itemIndex != 99
                                                && PaletteImageLoader.strikeItems[opponent.opponent.itemIndex][15] == 1)
                                                && !streakSpared;
                                        if (counterHit) {
                                            opponent.stunned = false;
                                            opponent.setAction(8);
                                            if (opponent.opponent.isSpecialItem()) {
                                                ++opponent.opponent.hitStreak;
                                            }
                                        } else {
                                            opponent.setAction(5);
                                        }
                                    } else {
                                        if (!opponent.host.isSuspended()) {
                                            // maxEnergy drops by a fifth of the damage, floored at
                                            // energyFloor, and energy by the full amount. For
                                            // example, damage 15 takes 3 from maxEnergy.
                                            opponent.maxEnergy -= fixedMultiply(damage, FRACTION_ONE_FIFTH);
                                            if (opponent.maxEnergy < opponent.energyFloor) {
                                                opponent.maxEnergy = opponent.energyFloor;
                                            }
                                            opponent.energy -= damage;
                                        }
                                        opponent.setAction(5);
                                        if (opponent.opponent.isSpecialItem()) {
                                            opponent.cooldownTimer = 5000;
                                        }
                                        opponent.rumble(damage >> 16);
                                    }
                                    // Even a landed strike costs the attacker half its cost from
                                    // health and 1% from maxHealth.
                                    applyDamage(FRACTION_HALF, FRACTION_ONE_PERCENT);
                                    recordStat(itemIndex, 0);
                                }
                            }
                        }
                    }
                }
                break;
            case 2:
                if ((flags & 2L) == 0L) {
                    setAction(0);
                }
                break;
            case 3:
                if ((flags & 4L) == 0L) {
                    setAction(0);
                }
                break;
            case 4:
                // Walks straight to targetPosition, with no spacing rule. The move is not scaled
                // by facing.
                boolean atTarget = position == targetPosition;
                if (!atTarget) {
                    if (!animator.isPlaying()) {
                        guarding = false;
                        animator.setSequence(100, true, true);
                    }
                    if (position < targetPosition) {
                        // Walking to a target moves 1638 raw per ms (about 25 units per second).
                        // This is not scaled by facing, and it stops exactly on the target.
                        position += fixedMultiply(1638, (int) diff << 16);
                        if (position > targetPosition) {
                            position = targetPosition;
                        }
                    } else {
                        if (position > targetPosition) {
                            position -= fixedMultiply(1638, (int) diff << 16);
                            if (position < targetPosition) {
                                position = targetPosition;
                            }
                        }
                    }
                } else {
                    setAction(0);
                }
                break;

            case 5:
                if (!animator.isPlaying()) {
                    // The stun is applied when the reaction ends. If the opponent was also
                    // stunned, the opponent recovers at once with about 90 units of energy. The
                    // opponent also gets a 5 s cooldown and a fresh jab chain.
                    if (energy <= 0 && !stunned) {
                        energy = 0;
                        stunTimer = 0L;
                        stunned = true;
                        if (opponent.stunned) {
                            opponent.stunned = false;
                            opponent.addEnergy(12000L);
                        }
                        opponent.cooldownTimer = 5000;
                        opponent.resetJabChain();
                    }
                    setAction(0);
                    if (!animator.isPlaying()) {
                        cooldownTimer = 5000;
                        setAction(0);
                    }
                } else if (animator.getAnimation() == 138 || animator.getAnimation() == 139) {
                    // Knock-back sequences slide backward at 4000 raw per ms, about 61 units per
                    // second.
                    applyMovement(-fixedMultiply(4000, (int) diff << 16), true);
                }
                break;

            case 8:
                if (!animator.isPlaying()) {
                    // After the fall sequence, 163 plays once; when that ends, the fighter stays
                    // down in state 10.
                    if (animator.getAnimation() == 107 || animator.getAnimation() == 108) {
                        animator.setSequence(163, true, false);
                    } else {
                        setAction(10);
                    }
                }
                break;

            case 10:
                int getUpTime = 0;
                if (!playerControlled) {
                    // The time to get up is computeSeverity × 10200 ms. A ratio of 0.8 gives 8160
                    // ms. At 0.98 or more the AI stays down until requestGetUp sets getUpRequested.
                    getUpTime = fixedMultiply(computeSeverity(), 668467200) >> 16;

                    if (stateTime >= getUpTime && getUpTime < 10000) {
                        getUpRequested = true;
                    }
                }
                // Getting up grants 20000 ms worth of energy, about 150 units, and rises in the
                // guarding stance through state 9.
                if (getUpRequested) {
                    getUpRequested = false;
                    addEnergy(20000L);
                    guarding = true;
                    setAction(9);
                }
                break;

            case 17:
                // The holder pulls the pair together and keeps the opponent in state 19 every
                // tick. At the end, a stunned holder recovers with about 90 units and is marked
                // resting; otherwise it gains about 113 units.
                moveTowardOpponent(diff);
                if (opponent.state != 19) {
                    opponent.setAction(19);
                }
                if (!animator.isPlaying()) {
                    if (stunned) {
                        stunned = false;
                        addEnergy(12000L);
                        resting = true;
                    } else {
                        addEnergy(15000L);
                    }
                    setAction(18);
                }
                break;

            case 18:
                moveTowardOpponent(diff);
                int held = (int) (System.currentTimeMillis() - holdStartTime);
                // The hold ends after 2 s of wall-clock time: the holder plays 21 and the held
                // fighter 20.
                if (held >= 2000) {
                    setAction(21);
                    opponent.setAction(20);
                }
                break;

            case 20:
            case 21:
                if (!animator.isPlaying()) {
                    if (resting) {
                        cooldownTimer = 5000;
                        resting = false;
                    }
                    setAction(0);
                    break;
                }

                // From frame 9 of the release, the fighter slides back at 3000 raw per ms, about
                // 46 units per second.
                if (animator.getFrame() >= 9) {
                    applyMovement(-fixedMultiply(3000, (int) diff << 16), true);
                }
                break;

            case 19:
                moveTowardOpponent(diff);
                break;

            default:
                break;
        }

        // No regeneration while stunned, walking to a target, reacting, down or getting up, or
        // before the first action.
        boolean recovering;
        if (stunned) {
            recovering = false;
        } else {
            switch (state) {
                case 4:
                case 5:
                case 8:
                case 9:
                case 10:
                case 99:
                    recovering = false;
                    break;
                default:
                    recovering = true;
                    break;
            }
        }
        if (recovering) {

            // diff milliseconds of energy at 492 raw per ms, about 7.5 units per second.
            addEnergy(diff);

            // recover health
            health += fixedMultiply(4915, (int) diff << 16);
            if (health > maxHealth) {
                health = maxHealth;
            }
        }

        // health stays full while the cooldown runs
        if (cooldownTimer > 0) {
            health = maxHealth;
            cooldownTimer -= (int) diff;
            if (cooldownTimer < 0) {
                cooldownTimer = 0;
            }
        }

        // advance animations
        if (stunned && state == 1) {
            animator.update((int) diff >> 1);
            overlayAnimator.update((int) diff >> 1);
            return;
        }
        // Three quarters of diff, plus the last quarter scaled by the health ratio and rounded.
        // For example, diff 40 at ratio 0.5 gives 30 plus 5, which is 35.
        int animTime = ((int) diff >> 2) * 3;
        int healthPart = fixedMultiply(getHealthRatio(), (int) diff >> 2 << 16);
        healthPart = healthPart + 32768 >> 16;
        animTime += healthPart;

        animator.update(animTime);
        overlayAnimator.update(animTime);
    }

    /**
     * diff is milliseconds of regeneration at 492 raw per ms, about 7.5 units per second; 25000
     * gives about 188 units. It must stay under 32768 for the shift into an int.
     */
    private void addEnergy(long diff) {
        energy += fixedMultiply(492, (int) diff << 16);
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    /**
     * True whenever guarding is false. The lesson steps use it to check the opponent's stance.
     */
    private boolean isUpright() {
        if (guarding) {
            return false;
        }
        return true;
    }

    /**
     * Reach in whole units, plus the lunge distance when column 7 is positive, counting each lunge
     * frame as 100 ms. For example, reach 30 with rate 6554 over frames 2 to 5 adds 30, for 60 in
     * total.
     */
    private boolean canReachTarget(int item) {
        int reach = PaletteImageLoader.strikeItems[item][4];
        int lungeFrom = PaletteImageLoader.strikeItems[item][8];
        int lungeTo = PaletteImageLoader.strikeItems[item][9];
        int lungeRate = PaletteImageLoader.strikeItems[item][7];
        if (lungeRate > 0) {
            reach += fixedMultiply(lungeRate, (lungeTo - lungeFrom) * 100 << 16) >> 16;
        }
        if (distanceTo(opponent) <= reach) {
            return true;
        }
        return false;
    }

    /**
     * True while knocked down (8) or lying down (10).
     */
    public final boolean isSpecialState() {
        if (state == 8 || state == 10) {
            return true;
        }
        return false;
    }

    /**
     * With keepApart set, a fighter ending closer than 64 units to the opponent is placed facing
     * × 64 units from the opponent's position. The walls are applied last and override this.
     */
    private void applyMovement(int distance, boolean keepApart) {
        position += fixedMultiply(distance, facing);

        // 2097152 << 1 is 64 units.
        if (keepApart && rawDistanceTo(opponent) < 2097152 << 1) {
            position = opponent.position - fixedMultiply(facing, 2097152 << 1);
        }
        if (position < minPosition) {
            position = minPosition;
        }
        if (position > maxPosition) {
            position = maxPosition;
        }
    }

    /**
     * Whole units. The shift floors before the sign is dropped, so a gap of -0.5 reads as 1 while
     * +0.5 reads as 0. A null car reads as 6553600, past the 80, 90 and 100 unit checks used here.
     */
    public final int distanceTo(Car car) {
        if (car == null) {
            return 6553600;
        }

        int distance = (position - car.position) >> 16;
        if (distance < 0) {
            distance = -distance;
        }
        return distance;
    }

    /**
     * The gap in raw 16.16 units, with no truncation.
     */
    private int rawDistanceTo(Car car) {
        int distance = position - car.position;
        if (distance < 0) {
            distance = -distance;
        }
        return distance;
    }

    public final String getLabel() {
        return label;
    }

    /**
     * These getters shift the 16.16 values down to whole units, truncating.
     */
    public final int getHealth() {
        return health >> 16;
    }

    public final int getMaxHealth() {
        return maxHealth >> 16;
    }

    public final int getHealthCap() {
        return maxHealthScaled >> 16;
    }

    public final int getEnergyValue() {
        return energy >> 16;
    }

    public final int getMaxEnergy() {
        return maxEnergy >> 16;
    }

    public final int getMaxPower() {
        return maxPower >> 16;
    }

    public final int getPositionValue() {
        return position >> 16;
    }

    public final int getPositionRaw() {
        return position;
    }

    /**
     * Rows come from recordStat. For kind: 0 is landed, 1 thrown, 3 missed, 4 landed percent, 5
     * missed percent; 3 of 4 gives 75 and 25. No throws gives 0, and any other kind gives -1.
     */
    public final int getStat(int row, int kind) {
        int thrown = statTable[row][1];
        int landed = statTable[row][0];

        switch (kind) {
            case 0:
                return landed;
            case 1:
                return thrown;
            case 3:
                return thrown - landed;
            case 4:
                return thrown != 0 ? landed * 100 / thrown : 0;
            case 5:
                return thrown != 0 ? ((thrown - landed) * 100) / thrown : 0;
            case 2:
            default:
                return -1;
        }
    }

    /**
     * target must be at least 6 by 2.
     */
    public final void copyStatTable(int[][] target) {
        for (int i = 0; i < statTable.length; ++i) {
            for (int j = 0; j < (statTable[0]).length; ++j) {
                target[i][j] = statTable[i][j];
            }
        }
    }

    public final byte getKnockdowns() {
        return knockdowns;
    }

    public final void run() {
        // The player takes its trait row from the player's boxer index, and the computer from the
        // opponent index.
        if (playerControlled) {
            statRow = host.playerBoxerIndex;
        } else {
            statRow = host.opponentIndex;
        }

        if (playerControlled) {

            stage.getGame().spriteSet.setAlternate(false);

            String firstName;
            String ringName;
            if (host.isCareerMode()) {
                // Career mode uses the host's career stats and name for the player.
                applyStats(host.careerBoxerStats);
                firstName = "";
                ringName = host.boxerName;
            } else {
                applyStats(PaletteImageLoader.boxerStats[host.playerBoxerIndex]);
                firstName = PaletteImageLoader.boxerNames[host.playerBoxerIndex][0];
                ringName = PaletteImageLoader.boxerNames[host.playerBoxerIndex][1];
            }
            label = ringName;
        } else {

            if (host.isCareerMode()) {

                if ((host.careerDivision == 2 || host.careerDivision == 3)) {

                    // boost opponent stats in divisions 2 and 3
                    int[] boosted = new int[(PaletteImageLoader.boxerStats[0]).length];
                    System.arraycopy(PaletteImageLoader.boxerStats[host.opponentIndex], 0, boosted, 0, boosted.length);
                    for (int col = boosted.length - 1; col >= 0; --col) {
                        switch (col) {
                            case 0:
                            case 1: {
                                boosted[col] += 100;
                                if (boosted[col] > 1000) {
                                    boosted[col] = 1000;
                                }
                                break;
                            }

                            default:
                                if ((boosted[col] += 10) > 100) {
                                    boosted[col] = 100;
                                }
                                break;
                        }
                    }

                    applyStats(boosted);
                } else {
                    applyStats(PaletteImageLoader.boxerStats[host.opponentIndex]);
                }
            } else {
                applyStats(PaletteImageLoader.boxerStats[host.opponentIndex]);
            }
            // The alternate setting chosen on each path is in force while both animators are
            // created, and is reset to false afterward.
            host.spriteSet.setAlternate(true);
            final String firstName = PaletteImageLoader.boxerNames[host.opponentIndex][0];
            final String ringName = PaletteImageLoader.boxerNames[host.opponentIndex][1];
            label = ringName;
        }

        animator = stage.getGame().spriteSet.newAnimator();
        overlayAnimator = stage.getGame().spriteSet.newAnimator();

        stage.getGame().spriteSet.setAlternate(false);

        if (!playerControlled) {
            // The computer fighter's animations are mirrored.
            animator.setMirrored(true);
            overlayAnimator.setMirrored(true);
        }

        // 196608 is 3.0, so both floors are a third of the starting value.
        healthFloor = fixedDivide(maxHealthScaled, 196608);
        energyFloor = fixedDivide(maxPower, 196608);
        // maxHealthScaled must be nonzero. For a health of 100 this gives 655, so full health
        // reads as a ratio of 65500 rather than 65536.
        inverseHealthScale = fixedDivide(65536, maxHealthScaled);
        // Power times 0.06 times agility, at least 2000 units. For example, power 500 and agility
        // 50 give 1500, which is raised to 2000.
        damageBase = fixedMultiply(fixedMultiply(maxPower, 3932), agility << 16);
        if (damageBase < 131072000) {
            damageBase = 131072000;
        }
        damageStep = fixedDivide(damageBase, 163840);

        if (host.isCareerMode() && playerControlled) {

            // The offline player keeps even traits, and decisionDelay is not recomputed on this path.
            attackChance = 50;
            guardChance = 50;
            dodgeChance = 50;
            counterChance = 50;
            feintChance = 50;
            retreatChance = 50;
        } else {
            attackChance = PaletteImageLoader.fighterTraits[statRow][0];
            guardChance = PaletteImageLoader.fighterTraits[statRow][1];
            dodgeChance = PaletteImageLoader.fighterTraits[statRow][2];
            counterChance = PaletteImageLoader.fighterTraits[statRow][3];
            feintChance = PaletteImageLoader.fighterTraits[statRow][4];
            retreatChance = PaletteImageLoader.fighterTraits[statRow][5];

            updateStrengthFraction();

            // 32768000 is 500 << 16. For example, strength 60 gives a weakness of 0.4 and a delay
            // of 200 plus 200, which is 400 ms.
            decisionDelay = 200;
            int weakness = 65536 - strengthFraction;
            int extraDelay = fixedMultiply(weakness, 32768000) >> 16;
            decisionDelay += extraDelay;
        }
        decisionTimer = 0;

        setAction(0);
    }

    public final void draw(Graphics g, int x, int y) {
        animator.draw(g, x, y);
    }

    private void updateStrengthFraction() {
        strengthStat = statValues[3];
        strengthFraction = fixedDivide(strengthStat << 16, 6553600);
    }

    /**
     * Strike presses call queueAction in a fixed order, so when several arrive in one call the
     * last one wins, with 0x400 first in precedence. Each press bit read here is passed to
     * clearKeyBits. The walking bits 0x8010 and 0x10040 are not cleared and are re-read every call
     * as held keys.
     */
    public final void applyKeys(int keys) {
        if (!playerControlled) {
            return;
        }
        if ((keys & 0x1020) != 0) {
            queueAction(0);
            BoxingGame.clearKeyBits(4128);
        }
        if ((keys & 2) != 0) {
            queueAction(4);
            BoxingGame.clearKeyBits(2);
        }
        if ((keys & 0x80) != 0) {
            queueAction(3);
            BoxingGame.clearKeyBits(128);
        }
        if ((keys & 8) != 0) {
            queueAction(2);
            BoxingGame.clearKeyBits(8);
        }

        if ((keys & 0x200) != 0) {
            queueAction(1);
            BoxingGame.clearKeyBits(512);
        }

        if ((keys & 0x400L) != 0L) {
            queueAction(5);
            BoxingGame.clearKeyBits(1024);
        }
        if ((keys & 0x8010L) != 0L) {
            flags |= 4L;
        } else {
            flags &= 0xfffffffb;
        }
        if ((keys & 0x10040L) != 0L) {
            flags |= 2L;
        } else {
            flags &= 0xfffffffd;
        }
        if ((keys & 0x2004L) != 0L) {
            flags |= 8L;
            flags &= 0xffffffef;

            BoxingGame.clearKeyBits(8196);
        }
        if ((keys & 0x4100L) != 0L) {
            flags |= 0x10L;
            flags &= 0xfffffff7;

            BoxingGame.clearKeyBits(16640);
        }
        if ((keys & 1) != 0) {
            flags |= 0x20L;
            BoxingGame.clearKeyBits(1);
        }
        if ((keys & 0x800L) != 0L) {
            flags |= 0x40L;
            BoxingGame.clearKeyBits(2048);
        }
    }

    /**
     * Sets the strike bit; update consumes it on its next tick if input is unlocked.
     */
    private void queueAction(int action) {
        flags |= 1L;
        pendingAction = action;
    }

    /**
     * From idle or walking, switches to the guarding stance and restarts the chain. If already
     * guarding, starts action 11, the move the hit code treats as a counter.
     */
    private void tryGuard() {
        if (canAct() && !guarding) {
            resetJabChain();
            guarding = true;
            setAction(0);
        } else {
            if (canAct() && guarding) {
                setAction(11);
            }
        }
    }

    /**
     * The mirror of tryGuard: it leaves the guarding stance, or starts action 11 if already out of
     * it.
     */
    private void releaseGuard() {
        if (canAct() && guarding) {
            resetJabChain();
            guarding = false;
            setAction(0);
        } else {
            if (canAct() && !guarding) {
                setAction(11);
            }
        }
    }

    /**
     * Raw units per ms, from 1966 (about 30 units per second) up to 4260 (about 65) at full
     * strength and health.
     */
    private int computeSpeed() {
        return fixedMultiply(2294, fixedMultiply(strengthFraction, getHealthRatio())) + 1966;
    }

    private boolean canAct() {
        switch (state) {
            default:
                return false;
            case 0:
            case 2:
            case 3:
                return true;
        }
    }

    /**
     * In state 1 it never accepts a request. A jab pressed during chain strikes 0 to 5 is buffered
     * in strikeQueued instead, so the fourth chain punch cannot buffer a fifth.
     */
    private boolean canCombo() {
        switch (state) {
            default:
                return false;

            case 0:
            case 2:
            case 3:
            case 13:
                return true;

            case 1:
                if (pendingAction == 0) {
                    boolean midChain = false;
                    if (guarding) {
                        midChain = itemIndex == 1 || itemIndex == 3 || itemIndex == 5;
                    } else {
                        midChain = itemIndex == 0 || itemIndex == 2 || itemIndex == 4;
                    }
                    if (state == 1 && midChain) {
                        strikeQueued = true;
                    }
                }
                return false;
        }
    }

    private boolean canMove() {
        switch (state) {
            default:
                return false;
            case 0:
            case 2:
            case 3:
                return true;
        }
    }

    /**
     * Charges this fighter's current strike cost (column 2), so itemIndex must name a strike. For
     * example, cost 10 with shares 1.0 and 0.05 takes 10 from health and 0.5 from maxHealth.
     */
    private void applyDamage(int share, int capShare) {
        if (isCoolingDown()) {
            return;
        }
        int cost = PaletteImageLoader.strikeItems[itemIndex][2] << 16;
        int loss = fixedMultiply(cost, share);
        health -= loss;
        if (health < 0) {
            health = 0;
        }
        maxHealth -= fixedMultiply(cost, capShare);
        if (maxHealth < healthFloor) {
            maxHealth = healthFloor;
        }
    }

    private void resetJabChain() {
        comboIndex = 0;
        strikeQueued = false;
    }

    /**
     * statValues must be filled first. The floors and ratios computed in run are not recomputed
     * here.
     */
    public final void resetStats() {

        // set starting energy
        maxPower = (statValues[0] << 16);
        maxEnergy = maxPower;
        energy = maxPower;

        // set starting health
        maxHealthScaled = (statValues[1] << 16);
        maxHealth = maxHealthScaled;
        health = maxHealthScaled;

        // set strength+agility
        updateStrengthFraction();
        agility = statValues[4];

        // reset action trackers
        for (int row = 0; row < statTable.length; ++row) {
            for (int col = 0; col < (statTable[0]).length; ++col) {
                statTable[row][col] = 0;
            }
        }
    }

    /**
     * stats must be at least as long as the rows of boxerStats.
     */
    private void applyStats(int[] stats) {
        // Copies exactly one stat row's length, then resets energy, health and counters from it.
        System.arraycopy(stats, 0, statValues, 0, (PaletteImageLoader.boxerStats[0]).length);
        resetStats();
    }

    /**
     * Column 6 is 1 for heavy and 0 for light strikes; with no strike, both checks are false.
     */
    public final boolean isHeavyItem() {
        if (itemIndex != 99) {
            if (PaletteImageLoader.strikeItems[itemIndex][6] == 1) {
                return true;
            }
        }
        return false;
    }

    public final boolean isLightItem() {
        if (itemIndex != 99) {
            if (PaletteImageLoader.strikeItems[itemIndex][6] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Column 5 is 1 for two-handed and 0 for one-handed strikes, which decides which stance
     * matches them.
     */
    private boolean isTwoHanded() {
        if (itemIndex != 99) {
            if (PaletteImageLoader.strikeItems[itemIndex][5] == 1) {
                return true;
            }
        }
        return false;
    }

    private boolean isOneHanded() {
        if (itemIndex != 99) {
            if (PaletteImageLoader.strikeItems[itemIndex][5] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Column 13 marks special strikes. These ignore blocks and counters and can end the match
     * through hitStreak.
     */
    private boolean isSpecialItem() {
        if (itemIndex != 99) {
            if (PaletteImageLoader.strikeItems[itemIndex][13] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scripted AI driven by the stage's lesson step. flags are rebuilt each call, and beyond 80
     * units the AI approaches. While lessonTimer runs only the approach applies, and lessonDone turns true
     * when the timer expires.
     */
    public final void updateAi(long diff) {
        flags = 0;
        if (distanceTo(opponent) > 80) {
            // Approaches at any distance over 80 units, since the movement bits were just cleared.
            flags |= 2;
        } else {
            flags &= ~2;
        }
        if (lessonTimer > 0) {
            lessonTimer -= (int) diff;
            if (lessonTimer <= 0) {
                lessonDone = true;
            }
            return;
        }

        switch (((RaceScreen) stage).getLessonStep()) {
            case 0:
                lessonTimer = 500;
                break;

            case 1:
                if (guarding) {
                    // Odd steps from 1 to 7 drop the guarding stance, and even steps 2 to 8 take
                    // it. Each step waits for the opponent's strike of a given row to hit.
                    flags |= 0x10;
                }
                // These cases wait until the opponent's matching strike puts this fighter in state
                // 5, then allow 1 s before the lesson is done.
                if (opponent.itemIndex == 1 && state == 5) {
                    lessonTimer = 1000;
                }
                break;

            case 2:
                if (!guarding) {
                    flags |= 8;
                }
                if (opponent.itemIndex == 0 && state == 5) {
                    lessonTimer = 1000;
                }
                break;

            case 3:
                if (guarding) {
                    flags |= 0x10;
                }
                if (opponent.itemIndex == 7 && state == 5) {
                    lessonTimer = 1000;
                }
                break;

            case 4:
                if (!guarding) {
                    flags |= 8;
                }
                if (opponent.itemIndex == 6 && state == 5) {
                    lessonTimer = 1000;
                }
                break;

            case 5:
                if (guarding) {
                    flags |= 0x10;
                }
                if (opponent.itemIndex == 9 && state == 5) {
                    lessonTimer = 1000;
                }
                break;

            case 6:
                if (!guarding) {
                    flags |= 8;
                }
                if (opponent.itemIndex == 8 && state == 5) {
                    lessonTimer = 1000;
                }
                break;

            case 7:
                if (guarding) {
                    flags |= 0x10;
                }
                if (opponent.itemIndex == 11 && state == 5) {
                    lessonTimer = 1000;
                }
                break;

            case 8:
                if (!guarding) {
                    flags |= 8;
                }
                if (opponent.itemIndex == 10 && state == 5) {
                    lessonTimer = 1000;
                }
                break;

            // Steps 9 to 12 have the AI strike when within 80 units. They finish when its jab is
            // blocked (14) in a given stance, or when its strike 10 or 11 is countered (12).
            case 9:
                if (!guarding) {
                    flags |= 8;
                }
                if (distanceTo(opponent) <= 80) {
                    queueAction(0);
                }
                if (opponent.state == 14 && opponent.guarding) {
                    lessonTimer = 1000;
                }
                break;

            case 10:
                if (guarding) {
                    flags |= 0x10;
                }
                if (distanceTo(opponent) <= 80) {
                    queueAction(0);
                }
                if (opponent.state == 14 && opponent.isUpright()) {
                    lessonTimer = 1000;
                }
                break;

            case 11:
                if (!guarding) {
                    flags |= 8;
                }
                if (distanceTo(opponent) <= 80) {
                    queueAction(4);
                }
                if (state == 12 && opponent.guarding) {
                    lessonTimer = 1000;
                }
                break;

            case 12:
                if (guarding) {
                    flags |= 0x10;
                }
                if (distanceTo(opponent) <= 80) {
                    queueAction(3);
                }
                if (state == 12 && opponent.isUpright()) {
                    lessonTimer = 1000;
                }
                break;

            case 13:
                // Finishes once this fighter is in state 20, thrown out of a hold or after
                // breaking free.
                if (state == 20) {
                    lessonTimer = 1000;
                }
                break;

            case 14:
                if ((opponent.itemIndex == 12 || opponent.itemIndex == 13) && state == 5) {
                    lessonTimer = 1000;
                }
                break;

            case 15:
                // Finishes at once, with no timer, when the opponent performs action 22.
                if (opponent.state == 22) {
                    lessonTimer = 0;
                    lessonDone = true;
                }
                break;

            // Step 90 only guards and jabs and never sets lessonTimer or lessonDone.
            case 90:
                if (!guarding) {
                    flags |= 8;
                }
                if (distanceTo(opponent) <= 80) {
                    queueAction(0);
                }
                break;
        }
    }

    private void recordStat(int item, int column) {
        // Strikes 12 and 13, and 99, fall outside every row and are not counted.
        int row = -1;
        switch (item) {
            case 0:
            case 2:
                row = 3;
                break;
            case 1:
            case 3:
                row = 0;
                break;
            case 4:
            case 6:
            case 8:
                row = 4;
                break;
            case 5:
            case 7:
            case 9:
                row = 1;
                break;
            case 10:
                row = 5;
                break;
            case 11:
                row = 2;
                break;
        }
        if (row >= 0) {
            statTable[row][column]++;
        }
    }

    public final int getItemIndex() {
        return itemIndex;
    }

    /**
     * 5242880 is 80 units, the clinch range.
     */
    private boolean isInRange() {
        if (rawDistanceTo(opponent) <= 5242880) {
            return true;
        }
        return false;
    }

    public final void drawOverlay(Graphics g, int x, int y) {
        if (isAttackState()) {
            overlayAnimator.draw(g, x, y);
        }
    }

    public final boolean isAttackState() {
        switch (state) {
            default:
                return false;
            case 15:
            case 17:
            case 18:
            case 21:
                return true;
        }
    }

    /**
     * Closes the gap at 12000 raw per ms, about 183 units per second, until it is within 32 units.
     * Then a holder in state 18 creeps at 25 units per second, and the other states snap to
     * exactly 32 units.
     */
    private void moveTowardOpponent(long diff) {
        int gap = Math.abs(position - opponent.position);
        int step = fixedMultiply(12000, (int) diff << 16);
        if (gap - step > 2097152) {
            applyMovement(step, false);
            return;
        }
        if (state == 18) {
            applyMovement(fixedMultiply(1638, (int) diff << 16), false);
            return;
        }
        // The snap puts the player-controlled fighter on the lower-position side. At a wall, the
        // other fighter is moved instead.
        if (playerControlled) {
            position = opponent.position - 2097152;
            if (position < minPosition) {
                position = minPosition;
                opponent.position = position + 2097152;
            }
        } else {
            position = opponent.position + 2097152;
            if (position > maxPosition) {
                position = maxPosition;
                opponent.position = position - 2097152;
            }
        }
    }

    public final void setInputLocked(boolean locked) {
        inputLocked = locked;
    }

    public final boolean isCoolingDown() {
        if (cooldownTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * For example, health 50 of a starting 100 gives about 0.5 (32750).
     */
    private int getHealthRatio() {
        return fixedMultiply(health, inverseHealthScale);
    }

    public final boolean isMatchOver() {
        return matchOver;
    }

    public final boolean isStunned() {
        return stunned;
    }

    /**
     * Clears requests, cooldown, stun and hit-stop, but not energy, health or the state.
     */
    public final void resetBattle() {
        resetJabChain();
        flags = 0;
        cooldownTimer = 0;
        stunned = false;

        paused = false;
    }

    /**
     * Starts a round in the guarding stance. tryGuard only switches from idle or walking. It also
     * adds 25000 ms worth of energy, about 188 units.
     */
    public final void startEncounter() {
        roundDamage = 0;
        roundKnockdowns = 0;
        resetBattle();
        if (!guarding) {
            tryGuard();
        }
        setAction(0);
        addEnergy(25000L);
    }

    /**
     * Clears the fight-long counters and matchOver. roundKnockdowns is cleared by startEncounter.
     */
    public final void resetFight() {
        roundDamage = 0;
        fightDamage = 0;
        knockdowns = 0;
        hitStreak = 0;
        matchOver = false;
        resetBattle();
    }

    /**
     * Ends any hold state and leaves the guarding stance if idle in it, before the same reset as
     * resetBattle.
     */
    public final void cancelAction() {
        if (state == 19 || state == 18 || state == 21 || state == 20) {
            setAction(0);
        } else {
            if (state == 0 && guarding) {
                releaseGuard();
            }
        }
        resetBattle();
    }

    /**
     * Clamps the target to the walls, then walks there in state 4.
     */
    public final void setTarget(int target) {
        targetPosition = target;
        if (targetPosition < minPosition) {
            targetPosition = minPosition;
        } else if (targetPosition > maxPosition) {
            targetPosition = maxPosition;
        }
        setAction(4);
    }

    /**
     * The request is consumed by update only while the fighter is down in state 10.
     */
    public final void requestGetUp(boolean flag) {
        getUpRequested = true;
    }

    public final boolean isKnockedDown() {
        if (state == 10) {
            return true;
        }
        return false;
    }

    /**
     * Knockdown severity is the larger of fightDamage / damageBase and roundKnockdowns / 2.5. Two
     * knockdowns give 0.8; three give 1.2.
     */
    public final int computeSeverity() {
        // For example, fightDamage 1000 against a damageBase of 2000 gives 0.5, while one round
        // knockdown gives 0.4.
        int fromDamage = fixedDivide(fightDamage, damageBase);
        int knockdownDamage = fixedMultiply(damageStep, roundKnockdowns << 16);
        int fromKnockdowns = fixedDivide(knockdownDamage, damageBase);
        if (fromKnockdowns > fromDamage) {
            return fromKnockdowns;
        }
        return fromDamage;
    }

    public final int getAccumulatedDamage() {
        return roundDamage;
    }

    /**
     * Runs at most once per decisionDelay. Paths that return before the jitter subtraction leave
     * decisionTimer at or above decisionDelay, so the next call decides again at once.
     */
    public final void updateDecision(long diff) {
        decisionTimer += (int) diff;
        if (decisionTimer < decisionDelay) {
            return;
        }

        // when stunned
        if (stunned && canReachTarget(11) && rollChance(retreatChance)) {
            // A stunned AI within reach of strike 11 may try to clinch.
            flags |= 0x20L;
        }

        boolean reacted = false;
        // Reacts once per opponent action, tracked through lastMoveCount.
        if (opponent.state == 1) {
            if (rollChance(dodgeChance) && lastMoveCount != opponent.moveCount) {
                boolean tooEarly = false;
                // Against strikes 8 to 11, the AI waits until two frames before the active window.
                // Until then it is not marked as reacted and falls through to the rest of the
                // decision.
                if (opponent.state == 1 && opponent.itemIndex >= 8 && opponent.itemIndex <= 11) {
                    int windowStart = PaletteImageLoader.strikeItems[opponent.itemIndex][0] - 2;
                    if (windowStart < 0) {
                        windowStart = 0;
                    }
                    if (opponent.animator.getFrame() < windowStart) {
                        tooEarly = true;
                    }
                }
                if (!tooEarly) {
                    if (rollChance(attackChance)) {
                        // Picks the stance whose guard matches the incoming strike. If already in
                        // it, this starts action 11 instead.
                        if (rollChance(counterChance)) {
                            if (opponent.isTwoHanded()) {
                                tryGuard();
                            } else {
                                if (!opponent.isTwoHanded()) {
                                    releaseGuard();
                                }
                            }
                        }
                    } else {
                        if (rollChance(feintChance)) {
                            flags |= 4L;
                        }
                    }
                    lastMoveCount = opponent.moveCount;
                    reacted = true;
                }
            } else {
                lastMoveCount = opponent.moveCount;
                reacted = true;
            }
        }
        if (reacted) {
            return;
        }

        // While its own jab chain (strikes 0 to 5) runs, the AI may queue the next punch. lastItem
        // stops it repeating for the same strike.
        if (state == 1 && itemIndex >= 0 && itemIndex <= 5 && !rollChance(guardChance)
                && rollChance(attackChance) && lastItem != itemIndex) {
            startAttack();
            lastItem = itemIndex;
            return;
        }

        // Against a clinch attempt, the AI may counter-strike if strike 1 reaches, or back away
        // within 80 units.
        if (opponent.state == 15 && rollChance(dodgeChance)) {
            trimMovement(9, 80);
            if (rollChance(attackChance) && canReachTarget(1)) {
                startAttack();
            } else if (isInRange()) {
                flags |= 4L;
            }
        }

        // Up to 500 ms extra, scaled by weakness. For example, strength 0.6 and a draw of 250 add
        // 100 ms.
        int jitter = fixedMultiply(65536 - strengthFraction, BoxingGame.randomInRange(0, 500) << 16) >> 16;
        decisionTimer -= decisionDelay + jitter;

        if (!opponent.stunned && opponent.state != 12) {
            if (state == 19) {
                if (rollChance(attackChance) && rollChance(dodgeChance) && stateTime > 500L) {
                    flags |= 0x20L;
                }
                return;
            }

            trimMovement(11, 100);
            // If the opponent has backed off for over a second and is beyond 90 units, the AI may
            // use action 22.
            if (distanceTo(opponent) > 90 && opponent.state == 3 && opponent.stateTime > 1000L
                    && rollChance(attackChance)) {
                flags |= 0x40L;
                return;
            }
            if (rollChance(attackChance)) {
                if (rollChance(guardChance)) {
                    if (!canReachTarget(9)) {
                        tryClose(9);
                    } else {
                        chooseSpecial();
                    }
                } else {
                    if (!canReachTarget(1)) {
                        tryClose(1);
                    } else {
                        startAttack();
                    }
                }
            }
        } else {
            // When the opponent is stunned or in state 12, the AI closes to strike 9 range and
            // then picks a heavier strike.
            trimMovement(9, 80);
            if (rollChance(attackChance) && !canReachTarget(9)) {
                flags |= 2L;
            } else if (canReachTarget(9) && rollChance(dodgeChance)) {
                chooseSpecial();
            }
        }
    }

    /**
     * percent is a percentage against randomInRange(1, 100).
     */
    private boolean rollChance(int percent) {
        // Passes when percent is at least the number drawn, so a higher percent passes more often.
        if (percent >= BoxingGame.randomInRange(1, 100)) {
            return true;
        }
        return false;
    }

    /**
     * Queues strike 11 or 10 when the attack roll passes and it reaches, else the nearer strike 9
     * or 8. Returns false, queuing nothing, when even that is out of reach.
     */
    private boolean chooseSpecial() {
        boolean aimOpen = chooseAttackType();
        if (!aimOpen) {
            if (rollChance(attackChance) && canReachTarget(11)) {
                queueAction(4);
            } else {
                if (canReachTarget(9)) {
                    queueAction(2);
                } else {
                    return false;
                }
            }
        } else {
            if (rollChance(attackChance) && canReachTarget(10)) {
                queueAction(3);
            } else {
                if (canReachTarget(8)) {
                    queueAction(1);
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * A passed dodge roll returns opponent.guarding; otherwise it returns the opposite. The result
     * picks the strike side in chooseSpecial and startAttack.
     */
    private boolean chooseAttackType() {
        if (rollChance(dodgeChance)) {
            return opponent.guarding;
        }
        if (!opponent.guarding) {
            return true;
        }
        return false;
    }

    /**
     * The jab chain uses odd strikes when guarding, so the AI first switches stance if needed,
     * which also restarts the chain. It jabs on a later decision.
     */
    private boolean startAttack() {
        boolean aimOpen = chooseAttackType();
        if (!aimOpen) {
            if (!canReachTarget(1)) {
                return false;
            }
            if (!guarding) {
                tryGuard();
            } else {
                queueAction(0);
            }
        } else if (!canReachTarget(0)) {
            return false;
        } else {
            if (guarding) {
                releaseGuard();
            } else {
                queueAction(0);
            }
        }
        return true;
    }

    /**
     * May walk forward when out of reach. If the attack roll fails, it may step back instead, as
     * long as more than 12 units remain to its own wall.
     */
    private void tryClose(int item) {
        if (rollChance(attackChance) && !canReachTarget(item)) {
            flags |= 2L;
            return;
        } else {
            if (!rollChance(attackChance)) {
                int room;
                if (playerControlled) {
                    room = (position - minPosition) >> 16;
                } else {
                    room = (maxPosition - position) >> 16;
                }
                if (room > 12) {
                    flags |= 4L;
                    return;
                }
            }
        }
    }

    /**
     * Stops approaching once item reaches. Movement bits are kept only while closer than range and
     * away from both walls.
     */
    private void trimMovement(int item, int range) {
        if ((flags & 2L) != 0L) {
            if (canReachTarget(item)) {
                flags &= 0xfffffff9;
            }
        }
        if (distanceTo(opponent) < range && position > minPosition && position < maxPosition) {
            return;
        } else {
            flags &= 0xfffffff9;
        }
    }

    public final boolean isPaused() {
        return paused;
    }

    public final int getSparkOffsetX() {
        // -100 is used for animations that are not hit reactions. X is negated for the computer
        // fighter, whose animations are mirrored.
        int offset = -100;
        switch (animator.getAnimation()) {
            default:
                break;
            case 68:
                offset = 5;
                break;
            case 69:
                offset = -2;
                break;
            case 107:
                offset = -10;
                break;
            case 108:
                offset = 4;
                break;
            case 138:
                offset = -2;
                break;
            case 139:
                offset = 1;
                break;
        }

        if (playerControlled) {
            return offset;
        } else {
            return 0 - offset;
        }
    }

    public final int getSparkOffsetY() {
        int offset = -100;

        switch (animator.getAnimation()) {
            default:
                break;

            case 68:
                offset = -20;
                break;
            case 69:
                offset = -58;
                break;

            case 107:
                offset = -66;
                break;

            case 108:
                offset = -20;
                break;

            case 138:
                offset = -58;
                break;

            case 139:
                offset = -21;
                break;
        }
        return offset;
    }

    private void rumble(int damage) {
        // For example, damage 30 gives 150; anything from 200 up gives the 1000 cap.
        int strength = damage * 5;
        if (strength > 1000) {
            strength = 1000;
        }

        BoxingGame.playSound(1);

        long start = System.currentTimeMillis();
        while (start + 200L < System.currentTimeMillis()) {
        }
        BoxingGame.vibrate(strength);
    }

    public final void resetGuard() {
        // Leaves the guarding stance directly, without the canAct check that releaseGuard makes.
        guarding = false;
        setAction(0);
    }

    public final boolean isGettingUp() {
        if (state == 9) {
            return true;
        }
        return false;
    }


}
