/*
 * Runs the rules of a two-fighter match: rounds, stamina and pressure bookkeeping, resolving hits,
 * and the phase machine that the game screen follows. prepareFight resets match statistics and
 * starts round one through beginFight. attemptMove and attemptCounter resolve contact between the
 * two FightScreen.fighters and route damage through applyHit. update runs the clock and
 * regeneration in phase 3, and in phase 4 waits out winRound's delay before choosing phase 5 or 6.
 * Career position (player, level, roundIndex, opponentQueue) is static, while stamina, pressure
 * and phase belong to the instance; save and load persist the career fields plus retriesLeft.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public final class BoxerGame
{

	/**
	 * Game mode. Mode 1 takes opponents from opponentQueue and AI levels from careerAiLevels. Mode
	 * 3 never ends a round on time or stamina and refills empty stamina instead. Other modes use
	 * the static opponent.
	 */
	public static int mode = 0;

	/**
	 * Match phase read by update and hasProgress. In phase 3 the clock and stamina checks run.
	 * Phase 4 waits out delay, then picks 5 for another round or 6 for match over. 6 is also the
	 * idle value set by the constructor and reset.
	 */
	public int phase;

	/**
	 * Rounds started since prepareFight. beginFight increments it before choosing the entry phase,
	 * so it is 1 during the first round.
	 */
	public int turnCount;
	/**
	 * These are indexed by side, 0 or 1, and clamped to 0..2 in winRound.
	 */
	public int roundWins[] = {
			0, 0
	};
	/**
	 * Saved and restored with the career; the constructor and selectLevel set it to 5.
	 */
	public int retriesLeft;
	/**
	 * Side that landed move 26, or -1. While it is set, winRound stops counting wins and phase 4
	 * ends the match.
	 */
	public int knockdownSide;

	public static final String displayNames[] = {
			CharCodec.getText(26, null).toString(),
			CharCodec.getText(27, null).toString(),
			CharCodec.getText(28, null).toString(),
			CharCodec.getText(29, null).toString(),
			CharCodec.getText(30, null).toString(),
			CharCodec.getText(31, null).toString(),
			CharCodec.getText(32, null).toString(),
			CharCodec.getText(33, null).toString(),
			CharCodec.getText(34, null).toString()
	};

	public static final int characterColors[] = {
			16721703, 2271279, 16711868, 14463001, 3424616, 7763574, 2960685, 14248704, 5514276
	};

	/**
	 * Per-side stamina in 16.16 fixed point, 0..0x960000 (150.0). It is full at the start of each
	 * round, and 0 makes that side lose the round outside mode 3.
	 */
	public int stamina[];
	/**
	 * Per-side pressure in 16.16, kept within 0..0x5a0000 (90.0). Landing a non-special hit raises
	 * the attacker's value, and being hit sets the defender's to 0.
	 */
	public int pressure[];

	private static final int unlockAiLevels[] = {
			1, 3, 5, 7, 9
	};

	/**
	 * Wait before phase 4 resolves. winRound sets it from animation durations, and update counts
	 * it down by App.frameDelta.
	 */
	public int delay;

	/**
	 * Opponents per level; level 4 holds only character 8. careerAiLevels rows have the same
	 * lengths, so roundIndex can index both.
	 */
	public static final int levelOpponents[][] = {
		{
			0, 1, 2, 4
		}, {
			1, 2, 3, 4, 5
		}, {
			0, 1, 3, 4, 5, 6
		}, {
			0, 2, 3, 4, 5, 6, 7
		}, {
			8
		}
	};

	public static int player = 0;
	public static int opponent = 1;
	private static int opponentAiLevel = 1;
	public static int level = 0;
	public static int roundIndex = 0;
	/**
	 * Order of career opponents for the current level, indexed by roundIndex in mode 1.
	 */
	public static int opponentQueue[];
	/**
	 * Divisors for stamina loss in applyHit, indexed by the defender's aiLevel. The values rise
	 * with the index, so the same hit costs a higher-level defender less stamina.
	 */
	private static final int fatigueDivisors[] = {
			40, 44, 46, 48, 50, 51, 52, 54, 56, 58, 
			60
	};
	/**
	 * Per-side count of each move index, cleared by prepareFight. attemptMove and attemptCounter
	 * also credit index 7 to a blocker, and index 9 to the opponent when a move meets state 9 or a
	 * counter fails.
	 */
	public static int moveCounts[][] = new int[2][46];
	/**
	 * AI level per level and round; prepareFight subtracts 1 from the entry in mode 1.
	 */
	private static int careerAiLevels[][] = {
		{
			1, 2, 2, 4
		}, {
			3, 3, 4, 4, 6
		}, {
			5, 5, 6, 6, 6, 8
		}, {
			7, 7, 8, 8, 8, 8, 9
		}, {
			10
		}
	};
	/**
	 * Round time in 16.16. beginFight starts it at 0xb4d3ff, and phase 3 lowers it by 1.5 per
	 * frameDelta unit and clamps it to 0..0xb4d400. Reaching 0 ends the round outside mode 3.
	 */
	public int clock;
	/**
	 * Columns of /boxer_stats.bin. Column 0 lists character ids, and later columns hold one stat
	 * each for those characters.
	 */
	private static Vector statRows = new Vector();
	/**
	 * Columns of /boxer_moves.bin, read by findMoves.
	 */
	private static Vector moveRows = new Vector();
	public static boolean finished = false;
	/**
	 * Winner recorded by winRound for update's phase 4 decision.
	 */
	private int pendingSide;
	/**
	 * Side that triggered the finale, or -1; beginFight resets it.
	 */
	public static int finalSide = -1;
	/**
	 * Per-character multiplier in moveDamage for moves 34 and 35, with nine entries.
	 */
	private static int staminaRecover[] = {
			3, 6, 3, 3, 3, 3, 3, 3, 3
	};
	/**
	 * Column names of the move table. Its length minus 4 sets how many move columns findMoves
	 * returns.
	 */
	private static String moveNameList[];
	/**
	 * Shared generator behind randomInRange; every constructor call replaces it.
	 */
	private static IsaacRandom random;

	static
	{
		// The looked-up texts are not kept; only the lookups run here
		String titles[] = {
				CharCodec.getText(21, null).toString(),
				CharCodec.getText(22, null).toString(),
				CharCodec.getText(23, null).toString(),
				CharCodec.getText(24, null).toString(),
				CharCodec.getText(25, null).toString()
		};
	}

	/**
	 * Reports whether a match is under way, meaning any phase other than 6.
	 */
	public final boolean hasProgress()
	{
		if (phase != 6)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Calls GameMain.deleteGame, then returns to phase 6 so hasProgress reports false.
	 */
	public final void reset()
	{
		GameMain.deleteGame();
		phase = 6;
	}

	/**
	 * Finds character in column 0 and returns the value in the same row of the stat column. Values
	 * are signed bytes. An unknown character gets 50, which applyHit treats as neutral because it
	 * multiplies by 50 and divides by the stat. Example: a stat of 60 turns damage 0x90000 into
	 * 0x78000.
	 */
	public static int lookupStat(int character, int stat)
	{
		byte keys[] = getRow(statRows, 0);
		byte values[] = getRow(statRows, stat);
		for (int k = 0; k < keys.length; k++)
		{
			if (keys[k] == character)
			{
				return values[k];
			}
		}

		return 50;
	}

	/**
	 * Collects move patterns for a character. A row matches when its column 0 equals character or
	 * the wildcard 9, aiLevel lies within columns 1 and 2 inclusive, and column 3 equals pattern.
	 * Each result row holds that row's values from column 4 onward, and null means nothing
	 * matched.
	 */
	public static byte[][] findMoves(int character, int pattern, int aiLevel)
	{
		byte types[] = getRow(moveRows, 0);
		byte minValues[] = getRow(moveRows, 1);
		byte maxValues[] = getRow(moveRows, 2);
		byte variants[] = getRow(moveRows, 3);
		// Needs the constructor to have loaded moveNameList; columns 4 onward hold the pattern
		// data.
		byte columns[][] = new byte[moveNameList.length - 4][];
		for (int l = 0; l < columns.length; l++)
		{
			columns[l] = getRow(moveRows, l + 4);
		}

		int rowCount = types.length;
		int matches = 0;
		// The first pass only counts matches, so the result array can be sized exactly.
		for (int row = 0; row < rowCount; row++)
		{
			// Type 9 rows match any character except 8, so they work as wildcards outside character 8.
			if ((types[row] == character || types[row] == 9 && character != 8) && aiLevel >= minValues[row] && aiLevel <= maxValues[row] && pattern == variants[row])
			{
				matches++;
			}
		}

		if (matches == 0)
		{
			return null;
		}
		byte result[][] = new byte[matches][columns.length];
		int resultRow = 0;
		for (int row = 0; row < rowCount; row++)
		{
			// This test is the negation of the first pass's test, so the rows filled here are the
			// same rows counted above and resultRow never passes matches.
			if ((types[row] != character && (types[row] != 9 || character == 8)) || aiLevel < minValues[row] || aiLevel > maxValues[row] || pattern != variants[row])
			{
				continue;
			}
			String debug = "";
			for (int column = 0; column < columns.length; column++)
			{
				try
				{
					// The copy happens before the name lookup below, so an exception caught from
					// that lookup still leaves this byte stored.
					result[resultRow][column] = columns[column][row];
					if (result[resultRow][column] != -1)
					{
						if (column > 0)
						{
							debug = (new StringBuffer()).append(debug)
									.append(Fighter.stateNames[result[resultRow][column]]).append(" ").toString();
						} else
						{
							debug = (new StringBuffer()).append(debug).append("p=").append(result[resultRow][column]).append(" ")
									.toString();
						}
					}
				}
				catch (Exception ignored)
				{
				}
			}

			resultRow++;
		}

		return result;
	}

	/**
	 * Sets both sides to full stamina and zero pressure, starts idle in phase 6, and loads both
	 * tables. lookupStat and findMoves need this to have run at least once.
	 */
	public BoxerGame()
	{
		stamina = (new int[] {
				0x960000, 0x960000
		});
		pressure = (new int[] {
				0, 0
		});
		phase = 6;
		turnCount = 0;
		retriesLeft = 5;
		knockdownSide = -1;
		clock = 0;
		random = new IsaacRandom();
		loadStringTable("/boxer_stats.bin", statRows);
		moveNameList = loadStringTable("/boxer_moves.bin", moveRows);
	}

	public static int randomInRange(int min, int max)
	{
		// Math.abs leaves Integer.MIN_VALUE negative, and the modulo then keeps it negative. The
		// result can therefore fall below min. max must be at least min, or the modulo divides by zero
		// or by a negative count.
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * In mode 1 the opponent comes from opponentQueue at roundIndex, which must be within its
	 * length. Other modes return the static opponent field.
	 */
	public static int currentOpponent()
	{
		if (mode == 1)
		{
			return opponentQueue[roundIndex];
		} else
		{
			return opponent;
		}
	}

	/**
	 * Maps pressure to a level: (pressure + 25.0) / 90.0, times 3, truncated. Pressure 0 gives
	 * 0.83, so 0; 40.0 gives 2.17, so 2; the cap of 90.0 gives 3.83, so 3. Over the clamped range
	 * the result runs 0..3.
	 */
	public final int getPressureLevel(int side)
	{
		int scaled = 3 * (int) (((long) (pressure[side] + 0x190000) << 16) / 0x5a0000L);
		if (scaled < 0)
		{
			return -(-scaled >> 16);
		} else
		{
			return scaled >> 16;
		}
	}

	/**
	 * Maps stamina to 0..2, inverted. The stamina fraction of 150.0 is multiplied by about 2.33
	 * (152917 / 65536), truncated, clamped to 0..2 and subtracted from 2. Full stamina gives 2.33,
	 * so 0; 75.0 gives 1.17, so 1; 20.0 gives 0.31, so 2.
	 */
	public final int getStaminaLevel(int side)
	{
		int fraction = (int) (((long) stamina[side] << 16) / 0x960000L);
		int scaled;
		if (((fraction ^ 0x25555) & 0x8000000) != 0)
		{
			scaled = -(int) (-fraction * 152917L >> 16);
		} else
		{
			scaled = (int) (fraction * 152917L >> 16);
		}
		int steps = scaled < 0 ? -(-scaled >> 16) : scaled >> 16;
		return 2 - (steps < 0 ? 0 : steps > 2 ? 2 : steps);
	}

	/**
	 * Starts a match. It clears round wins and turnCount, picks the mode 1 opponent from the
	 * queue, sets the opponent's AI level, clears moveCounts, and then starts round one through
	 * beginFight.
	 */
	public final void prepareFight()
	{
		turnCount = 0;
		roundWins[0] = 0;
		roundWins[1] = 0;
		if (mode == 1)
		{
			opponent = currentOpponent();
		}
		GameMain.gameScreen.setFighters(player, opponent);
		// Mode 1 takes its skill from the level/round table. Mode 3 uses 0, and the other modes
		// use unlockAiLevels. FrontEndScreen.unlockedLevels must be 1..5 in those other modes.
		opponentAiLevel = mode != 1 ? mode == 3 ? 0 : unlockAiLevels[FrontEndScreen.unlockedLevels - 1] :
				careerAiLevels[level][roundIndex] - 1;
		FightScreen.fighters[1].setAiLevel(opponentAiLevel);
		for (int i = 0; i < 2; i++)
		{
			for (int j = 0; j < moveCounts[i].length; j++)
			{
				moveCounts[i][j] = 0;
			}

		}

		beginFight();
	}

	/**
	 * Enters a career level. It resets roundIndex and retriesLeft, builds opponentQueue from the
	 * level's row, shuffles it, and sets the venue.
	 */
	public final void selectLevel(int newLevel)
	{
		level = newLevel;
		roundIndex = 0;
		retriesLeft = 5;
		int previous = player;
		if (level == 4)
		{
			// This shares the static levelOpponents row and does not copy it. Writing into opponentQueue
			// here would change levelOpponents.
			opponentQueue = levelOpponents[level];
		} else
		{
			// The queue has one slot fewer than the row. The player's own character is left out,
			// or, if the player is not in the row, the row's first entry is dropped instead.
			opponentQueue = new int[levelOpponents[level].length - 1];
			boolean found = false;
			for (int k = 0; k < levelOpponents[level].length; k++)
			{
				if (levelOpponents[level][k] == previous)
				{
					found = true;
				}
			}

			if (found)
			{
				int count = 0;
				for (int k = 0; k < levelOpponents[level].length; k++)
				{
					if (levelOpponents[level][k] != previous)
					{
						opponentQueue[count++] = levelOpponents[level][k];
					}
				}

			} else
			{
				int count = 0;
				// Starting at 1 skips the first entry, so the queue still fills all length - 1
				// slots. Example: level 1 row {1,2,3,4,5} with player 0 gives {2,3,4,5}.
				for (int k = 1; k < levelOpponents[level].length; k++)
				{
					if (levelOpponents[level][k] != previous)
					{
						opponentQueue[count++] = levelOpponents[level][k];
					}
				}

			}
			// Each k swaps with a random slot in 0..length-2, so the last slot is never touched
			// and its opponent always comes last. Example: level 3 with player 0 gives
			// {2,3,4,5,6,7}, and 7 stays at the end.
			for (int k = 0; k < opponentQueue.length - 1; k++)
			{
				int swapIndex = randomInRange(0, opponentQueue.length - 2);
				int value = opponentQueue[k];
				opponentQueue[k] = opponentQueue[swapIndex];
				opponentQueue[swapIndex] = value;
			}

		}
		GameMain.gameScreen.setVenue(level);
	}

	/**
	 * Resets per-round state: stamina, pressure, clock, knockdown, finale flags, fighter
	 * actionTicks and screen effects. It then enters phase 1 for the first round or phase 2 for
	 * later ones. In mode 3 only the first call enters phase 3, and later calls leave phase
	 * unchanged.
	 */
	public final void beginFight()
	{
		finished = false;
		finalSide = -1;
		FightScreen.setIntensity(0);
		turnCount++;
		clock = 0xb4d3ff;
		stamina[0] = 0x960000;
		stamina[1] = 0x960000;
		pressure[0] = 0;
		pressure[1] = 0;
		knockdownSide = -1;
		GameMain.gameScreen.resetCamera();
		GameMain.gameScreen.resetEffects();
		GameMain.gameScreen.resetMarkers();
		GameMain.gameScreen.updateHud();
		FightScreen.fighters[0].actionTicks = 0;
		FightScreen.fighters[1].actionTicks = 0;
		if (mode == 3)
		{
			if (turnCount == 1)
			{
				GameMain.gameScreen.showRoundIntro();
				setPhase(3);
			}
		} else
		{
			GameMain.gameScreen.showRoundIntro();
			if (turnCount == 1)
			{
				setPhase(1);
			} else
			{
				setPhase(2);
			}
		}
		GameMain.gameScreen.globalFx.state = -1;
		FightScreen.dismissPopup();
	}

	/**
	 * Ends a round for winner. It records the win, starts the win and loss animations, sets delay,
	 * stores pendingSide and enters phase 4, where update decides what follows.
	 */
	public final void winRound(int winner)
	{
		if (mode != 3 && knockdownSide == -1)
		{
			// Round wins are clamped to 0..2. A count of 2 ends the match in phase 4, and so
			// does a knockdown.
			roundWins[winner] = roundWins[winner] + 1 < 0 ? 0 : roundWins[winner] + 1 > 2 ? 2 : roundWins[winner] + 1;
		}
		if (winner == 0)
		{
			finished = false;
			// The finale only runs in mode 1 at level 4 or higher against opponent 8, when player 0 has two
			// round wins or a knockdown has happened.
			if (currentOpponent() == 8 && mode == 1 && level >= 4 && (roundWins[0] == 2 || knockdownSide > -1))
			{
				// finished and finalSide mark the finale, and delay takes the length of fighter
				// 1's animation 35.
				finished = true;
				finalSide = winner;
				FrontEndScreen.flashOn = true;
				FightScreen.setIntensity(65536);
				FightScreen.fighters[1].animator.play(35);
				delay = FightScreen.fighters[1].animator.getDuration();
				FightScreen.fighters[1].effects.playByName("finale");
				FightScreen.fighters[1].posX = FightScreen.fighters[1].position[0];
				FightScreen.fighters[1].posY = FightScreen.fighters[1].position[1];
				FightScreen.fighters[1].cooldown = -65536;
				FightScreen.fighters[0].startMove(30, (short) 1000);
				GameMain.gameScreen.startShake(delay, FightScreen.finaleShake);
			} else
			{
				// The loser plays action 15 when out of stamina and 0 otherwise. delay takes the
				// longer of the two animation durations, so phase 4 waits for both fighters.
				FightScreen.fighters[0].startMove(30, (short) 1000);
				if (stamina[1] <= 0)
				{
					FightScreen.fighters[1].playAction(15);
				} else
				{
					FightScreen.fighters[1].playAction(0);
				}
				delay = FightScreen.fighters[0].animator.getDuration() <= FightScreen.fighters[1].animator
						.getDuration() ? FightScreen.fighters[1].animator.getDuration() :
						FightScreen.fighters[0].animator.getDuration();
			}
		} else
		{
			if (stamina[0] <= 0)
			{
				FightScreen.fighters[0].playAction(15);
			} else
			{
				FightScreen.fighters[0].playAction(0);
			}
			FightScreen.fighters[1].startMove(30, (short) 1000);
			delay = FightScreen.fighters[0].animator.getDuration() <= FightScreen.fighters[1].animator
					.getDuration() ? FightScreen.fighters[1].animator.getDuration() :
					FightScreen.fighters[0].animator.getDuration();
		}
		pendingSide = winner;
		setPhase(4);
	}

	/**
	 * Compares the absolute horizontal gap between the fighters against 0xa00000 (160.0 in 16.16).
	 */
	public static boolean areFightersClose()
	{
		int distance = FightScreen.fighters[0].position[0] - FightScreen.fighters[1].position[0] < 0 ?
				-(FightScreen.fighters[0].position[0] - FightScreen.fighters[1].position[0]) :
				FightScreen.fighters[0].position[0] - FightScreen.fighters[1].position[0];
		return distance < 0xa00000;
	}

	/**
	 * Per-move amount in 16.16. It is the attacker's pressure gain and also the base damage in
	 * applyHit. Unlisted moves and move 27 give 0.
	 */
	private static int moveDamage(int move, int side)
	{
		switch (move)
		{
		case 3: // '\003'
			return 0x3c000;

		case 4: // '\004'
			return 0x90000;

		case 5: // '\005'
			return 0x60000;

		case 6: // '\006'
			return 0x78000;

		case 19: // '\023'
			return 0xb4000;

		case 20: // '\024'
			return 0x78000;

		case 21: // '\025'
			return 0xa8000;

		case 22: // '\026'
			return 0x90000;

		case 23: // '\027'
			return 0xd8000;

		case 24: // '\030'
			return 0x190000;

		case 25: // '\031'
			return 0x320000;

		case 26: // '\032'
			return 0x640000;

		case 27: // '\033'
			return 0;

		case 31:
		case 32: // ' '
			return 0x3c000;

		// Example: characterId 1 gives 0xc000 * 6 = 0x48000 (4.5), and the characters with
		// multiplier 3 give 0x24000.
		case 34:
		case 35: // '#'
			// Recovery scales with the fighter's characterId through staminaRecover. characterId must be
			// 0..8, the length of that table.
			return 0xc000 * staminaRecover[FightScreen.fighters[side].characterId];
		}
		return 0;
	}

	/**
	 * Value stored in impactForce when a move lands, parsed from decimal text by
	 * FixedMath.parseFixed; unlisted moves give 0.
	 */
	private static int moveCost(int move)
	{
		switch (move)
		{
		case 3: // '\003'
			return FixedMath.parseFixed("0.20");

		case 4: // '\004'
			return FixedMath.parseFixed("0.2");

		case 5: // '\005'
			return FixedMath.parseFixed("0.15");

		case 6: // '\006'
			return FixedMath.parseFixed("0.2");

		case 19: // '\023'
			return FixedMath.parseFixed("0.2");

		case 20: // '\024'
			return FixedMath.parseFixed("1.0");

		case 21: // '\025'
			return FixedMath.parseFixed("1.0");

		case 22: // '\026'
			return FixedMath.parseFixed("1.0");

		case 23: // '\027'
			return FixedMath.parseFixed("1.0");

		case 24: // '\030'
			return FixedMath.parseFixed("1.0");

		case 25: // '\031'
			return FixedMath.parseFixed("1.0");

		case 26: // '\032'
			return FixedMath.parseFixed("1.0");

		case 27: // '\033'
			return FixedMath.parseFixed("0.1");

		case 31: // '\037'
			return FixedMath.parseFixed("0.15");

		case 32: // ' '
			return FixedMath.parseFixed("0.15");

		case 34:
			return FixedMath.parseFixed("1.0");

		case 35: // '#'
			return FixedMath.parseFixed("1.0");
		}
		return 0;
	}

	/**
	 * Axis-aligned overlap test of two {x, y, width, height} boxes. Strict comparisons mean boxes
	 * that only share an edge do not overlap, so {0,0,10,10} and {10,0,5,5} give false.
	 */
	public static boolean intersects(int first[], int second[])
	{
		if (first[0] < second[0] + second[2] && first[1] < second[1] + second[3] && first[0] + first[2] > second[0] && first[1] + first[3] > second[1])
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Resolves one contact of side's move against the other fighter and returns whether it took
	 * effect. After the eligibility and overlap checks it branches: state 9 stuns the attacker,
	 * move 27 shoves, and moves 34 and 35 use the character's reaction. A block pushes the
	 * defender back; otherwise the hit lands through applyHit with sparks and pressure.
	 */
	public final boolean attemptMove(int side, int move)
	{
		int hitZone = 1;
		int other = 1 - side;
		Fighter fighter = FightScreen.fighters[side];
		Fighter opponent = FightScreen.fighters[other];
		boolean kickHit = intersects(fighter.kickBox, opponent.hurtBox);
		boolean bodyHit = intersects(fighter.bodyBox, opponent.hurtBox);
		boolean armHit = intersects(fighter.armBox, opponent.hurtBox);
		boolean legHit = intersects(fighter.legBox, opponent.hurtBox);
		boolean headHit = intersects(fighter.headBox, opponent.hurtBox);
		// Non-special moves cannot land on a downed opponent (state 15 or 16) or on one with
		// zero stamina. Special moves skip this check.
		if (!Fighter.isSpecialAttack(move) && (opponent.animator.state == 15 || opponent.animator.state == 16 ||
				stamina[other] == 0))
		{
			return false;
		}
		// The move also fails while the opponent is itself in a special attack state.
		if (Fighter.isSpecialAttack(opponent.animator.state))
		{
			return false;
		}
		// At least one attacker box must overlap the opponent hurt box. The first overlap in kick, body,
		// arm, leg, head box order sets the spark zone.
		if (!kickHit && !bodyHit && !armHit && !legHit && !headHit)
		{
			return false;
		}
		if (kickHit)
		{
			hitZone = 9;
		} else if (bodyHit)
		{
			hitZone = 6;
		} else if (armHit)
		{
			hitZone = 15;
		} else if (legHit)
		{
			hitZone = 12;
		} else
		{
			hitZone = 3;
		}
		// Counted as soon as the boxes overlap and before any branch, so stunned, blocked and
		// refused shoves are counted too.
		moveCounts[side][move]++;
		// An opponent in state 9 answers any non-special move except 27. The attacker is stunned
		// and loses its queued move, and no damage is applied, yet true is returned.
		if (opponent.animator.state == 9 && move != 27 && !Fighter.isSpecialAttack(move))
		{
			Scheduler.getInstance().setLoopCount(1);
			Scheduler.getInstance().trigger(1);
			moveCounts[other][9]++;
			opponent.showMoveName(9);
			fighter.stun();
			fighter.queuedMove = -1;
			return true;
		}
		// Move 27 only lands on an opponent who is not attacking. It pushes them away at 0xd20000,
		// and moveDamage gives it 0 damage.
		if (move == 27)
		{
			if (!Fighter.isAttack(opponent.animator.state))
			{
				fighter.showMoveName(27);
				opponent.playAction(28);
				applyHit(other, 27);
				opponent.impactForce = moveCost(27);
				if (opponent.position[0] < fighter.position[0])
				{
					opponent.velocity[0] = -0xd20000;
				} else
				{
					opponent.velocity[0] = 0xd20000;
				}
				return true;
			} else
			{
				return false;
			}
		}
		int reactionAction = -1;
		int reactionForce = 0x10000;
		// Only characters 0, 1, 2, 5 and 6 have a reaction here. For any other character, moves 34
		// and 35 fall through to the general branch below.
		switch (fighter.characterId)
		{
		case 0: // '\0'
			reactionAction = 17;
			reactionForce = FixedMath.parseFixed("0.7");
			break;

		case 1: // '\001'
			reactionAction = 41;
			reactionForce = FixedMath.parseFixed("0.5");
			break;

		case 2: // '\002'
			reactionAction = 17;
			reactionForce = FixedMath.parseFixed("0.7");
			break;

		case 5: // '\005'
			reactionAction = 37;
			reactionForce = FixedMath.parseFixed("0.5");
			break;

		case 6: // '\006'
			reactionAction = 38;
			reactionForce = FixedMath.parseFixed("0.7");
			break;
		}
		if ((move == 34 || move == 35) && reactionAction != -1)
		{
			int x = fighter.getAnchorX(hitZone);
			int y = fighter.getAnchorY(hitZone);
			GameMain.gameScreen.spawnSpark(0, x, y);
			GameMain.gameScreen.spawnSpark(1, opponent.getAnchorX(3), opponent.getAnchorY(3));
			// Below four combo hits the reaction lands with damage and pressure. From the fourth
			// on, both fighters recoil instead: the attacker is pushed away at 0x700000 and no
			// damage is dealt.
			if (fighter.comboCount < 4)
			{
				opponent.playAction(reactionAction);
				applyHit(other, 34);
				opponent.impactForce = reactionForce;
				pressure[side] = pressure[side] + moveDamage(move, side) < 0 ? 0 : pressure[side] + moveDamage(move, side) > 0x5a0000 ?
						0x5a0000 : pressure[side] + moveDamage(move, side);
				if (fighter.characterId != 5)
				{
					Scheduler.getInstance().setLoopCount(1);
					Scheduler.getInstance().trigger(6);
				}
			} else
			{
				if (opponent.position[0] < fighter.position[0])
				{
					fighter.velocity[0] = 0x700000;
				} else
				{
					fighter.velocity[0] = -0x700000;
				}
				opponent.playAction(27);
				fighter.playAction(28);
				fighter.impactForce = moveCost(27);
			}
			return true;
		} else
		{
			// Block: a defender in state 7 stops high attacks and one in state 8 stops low ones,
			// while move 19, special finishers and openers pass through. A block deals no damage,
			// pushes the defender back at 0x300000 and raises the attacker's blockedCount.
			if ((opponent.animator.state == 7 || opponent.animator.state == 8) && 19 != move && !Fighter.isSpecialFinisher(move) &&
					!Fighter.isSpecialOpener(move) && (opponent.animator.state == 7 && Fighter.isHighAttack(move) ||
					opponent.animator.state == 8 && Fighter.isLowAttack(move)))
			{
				Scheduler.getInstance().setLoopCount(1);
				Scheduler.getInstance().trigger(1);
				opponent.showMoveName(7);
				moveCounts[other][7]++;
				GameMain.gameScreen.spawnSpark(2, opponent.getAnchorX(9), opponent.getAnchorY(9));
				fighter.impactForce = 0x4000;
				if (opponent.position[0] < fighter.position[0])
				{
					opponent.velocity[0] = -0x300000;
				} else
				{
					opponent.velocity[0] = 0x300000;
				}
				fighter.blockedCount++;
				return true;
			}
			if (Fighter.isSpecialAttack(move))
			{
				// Finishers knock the opponent down with action 15. Other specials play 18 for
				// high moves and 13 otherwise.
				if (Fighter.isSpecialFinisher(move))
				{
					opponent.playAction(15);
					// The downed opponent only queues a get-up while stamina remains. The
					// exception is fighter 1 as opponent 8 in mode 1, who stays down.
					if (stamina[other] > 0 && (other != 1 || mode != 1 || currentOpponent() != 8))
					{
						opponent.queueAction(16);
					}
				} else
				if (Fighter.isHighAttack(move))
				{
					opponent.playAction(18);
				} else
				{
					opponent.playAction(13);
				}
				applyHit(other, move);
				if (fighter.characterId == 7 && move == 24)
				{
					fighter.impactForce = 21845;
				}
				opponent.impactForce = moveCost(move);
				Scheduler.getInstance().setLoopCount(1);
				Scheduler.getInstance().trigger(4);
				if (opponent.position[0] < fighter.position[0])
				{
					opponent.velocity[0] = -0x8c0000;
				} else
				{
					opponent.velocity[0] = 0x8c0000;
				}
			} else
			{
				// A non-special move that is neither high nor low gets no reaction and no damage
				// here, but the opponent is still pushed back below.
				if (Fighter.isHighAttack(move))
				{
					if (move == 3 || move == 31 || move == 32)
					{
						opponent.playAction(11);
					} else if (move == 19)
					{
						opponent.playAction(13);
					} else
					{
						opponent.playAction(12);
					}
					applyHit(other, move);
					opponent.impactForce = moveCost(move);
					Scheduler.getInstance().setLoopCount(1);
					Scheduler.getInstance().trigger(6);
				} else if (Fighter.isLowAttack(move))
				{
					if (move == 4)
					{
						opponent.playAction(44);
					} else
					{
						int attackerCharacter = fighter.characterId;
						int defenderCharacter = opponent.characterId;
						// Move 5 from characters 2, 5 or 6 starts move 36 on defenders other than
						// 2 and 6. Every other case plays action 14.
						if (move == 5 && (attackerCharacter == 2 || attackerCharacter == 6 || attackerCharacter == 5) && defenderCharacter != 2 && defenderCharacter != 6)
						{
							opponent.startMove(36, (short) 3);
						} else
						{
							opponent.playAction(14);
						}
					}
					applyHit(other, move);
					opponent.impactForce = moveCost(move);
					Scheduler.getInstance().setLoopCount(1);
					Scheduler.getInstance().trigger(6);
				}
				if (opponent.position[0] < fighter.position[0])
				{
					opponent.velocity[0] = -0x400000;
				} else
				{
					opponent.velocity[0] = 0x400000;
				}
			}
			if (Fighter.isAttack(move))
			{
				int x = fighter.getAnchorX(hitZone);
				int y = fighter.getAnchorY(hitZone);
				GameMain.gameScreen.spawnSpark(0, x, y);
				GameMain.gameScreen.spawnSpark(1, opponent.getAnchorX(3), opponent.getAnchorY(3));
				// Special attacks add no pressure, while applyMoveEffects runs for every attack
				// that gets this far.
				if (!Fighter.isSpecialAttack(move))
				{
					pressure[side] = pressure[side] + moveDamage(move, side) < 0 ? 0 : pressure[side] + moveDamage(move, side) > 0x5a0000 ?
							0x5a0000 : pressure[side] + moveDamage(move, side);
				}
				applyMoveEffects(move, side);
			}
			return true;
		}
	}

	/**
	 * Shows the move name except for special openers and starts the hit timer for moves 19..26.
	 * Move 26 is an instant round win: the attacker's count rises here without the 0..2 clamp, the
	 * other side's stamina drops to 0, and knockdownSide is set so winRound does not count the win
	 * again.
	 */
	private void applyMoveEffects(int move, int side)
	{
		Fighter fighter = FightScreen.fighters[side];
		if (!Fighter.isSpecialOpener(move))
		{
			fighter.showMoveName(move);
		}
		switch (move)
		{
		default:
			break;

		case 19: // '\023'
		case 20: // '\024'
		case 21: // '\025'
		case 22: // '\026'
		case 23: // '\027'
			FightScreen.setHitTimer(0x20000, 0x8000);
			break;

		case 24: // '\030'
		case 25: // '\031'
		case 26: // '\032'
			FightScreen.setHitTimer(0x30000, 21845);
			break;
		}
		if (move == 26)
		{
			roundWins[side]++;
			stamina[1 - side] = 0;
			knockdownSide = side;
		}
	}

	/**
	 * Tries side's counter move, and each call raises the fighter's actionTicks, which makes
	 * failure more likely. It returns false, crediting index 9 to the opponent, when the opponent
	 * is in state 9 or a special attack, in the listed character and stance cases, or when the
	 * roll fails.
	 */
	public final boolean attemptCounter(int side, int move)
	{
		int other = 1 - side;
		Fighter fighter = FightScreen.fighters[side];
		Fighter opponent = FightScreen.fighters[other];
		int characterId = fighter.characterId;
		fighter.actionTicks++;
		if (opponent.animator.state == 9 || Fighter.isSpecialAttack(opponent.animator.state) || characterId == 3 && move == 4 &&
				opponent.animator.state == 8 || characterId == 8 && move == 34 && Fighter.isStance(opponent.animator.state))
		{
			moveCounts[other][9]++;
			opponent.showMoveName(9);
			return false;
		}
		int chance;
		int roll;
		// Failure chance is 10 percent per tick, clamped to 10..90. The roll takes 101 values,
		// 0..100, so with 3 ticks the counter fails on 30 of them.
		chance = fighter.actionTicks * 10;
		chance = chance >= 10 ? chance <= 90 ? chance : 90 : 10;
		roll = randomInRange(0, 100);
		if (roll < chance)
		{
			moveCounts[other][9]++;
			opponent.playAction(9);
			opponent.showMoveName(9);
			return false;
		}
		moveCounts[side][move]++;
		if (move == 34 && characterId == 3)
		{
			opponent.playAction(39);
			Scheduler.getInstance().setLoopCount(1);
			Scheduler.getInstance().trigger(6);
		} else
		{
			opponent.startMove(17, (short) 2);
		}
		// A successful counter applies damage, sets impactForce and shows effects. For non-special
		// moves it raises the attacker's pressure the same way attemptMove does.
		applyHit(other, move);
		opponent.impactForce = moveCost(move);
		applyMoveEffects(move, side);
		if (!Fighter.isSpecialAttack(move))
		{
			pressure[side] = pressure[side] + moveDamage(move, side) < 0 ? 0 : pressure[side] + moveDamage(move, side) > 0x5a0000 ?
					0x5a0000 : pressure[side] + moveDamage(move, side);
		}
		return true;
	}

	/**
	 * Applies move's damage to defender. The base from moveDamage is scaled by 50 / a stat of the
	 * attacker's character: column 2 for moves 3, 31 and 32, column 3 for other high moves, column
	 * 4 for low moves, and 50 otherwise. It is then scaled by 50 / the defender's stat 11,
	 * multiplied by 50 and divided by the fatigue divisor for the defender's aiLevel.
	 */
	public final void applyHit(int defender, int move)
	{
		int attacker = 1 - defender;
		int damage = moveDamage(move, attacker);
		int defence = 50;
		if (move == 3 || move == 31 || move == 32)
		{
			defence = lookupStat(FightScreen.fighters[attacker].characterId, 2);
		} else if (Fighter.isHighAttack(move))
		{
			defence = lookupStat(FightScreen.fighters[attacker].characterId, 3);
		} else if (Fighter.isLowAttack(move))
		{
			defence = lookupStat(FightScreen.fighters[attacker].characterId, 4);
		}
		// Example: base 0x90000 with an attacker stat of 60 gives 0x78000. A defender stat of 50
		// keeps 0x78000; times 50 gives 24576000, and divisor 40 makes a loss of 614400 (0x96000,
		// 9.375). A stat of 0 would throw ArithmeticException.
		damage = damage * 50 / defence;
		damage = damage * 50 / lookupStat(FightScreen.fighters[defender].characterId, 11);
		int scaled = damage * 50;
		int weight = FightScreen.fighters[defender].aiLevel;
		weight = weight >= 0 ? weight <= fatigueDivisors.length ? weight : fatigueDivisors.length : 0;
		int loss = scaled / fatigueDivisors[weight];
		// Being hit clears the defender's pressure before the stamina loss.
		pressure[defender] = 0;
		FightScreen.fighters[defender].onHit();
		// Stamina is clamped to 0..0x960000. Exactly 0 triggers the knockout effects below, and
		// outside mode 3 update then ends the round.
		stamina[defender] = stamina[defender] - loss < 0 ? 0 : stamina[defender] - loss > 0x960000 ? 0x960000 : stamina[defender] - loss;
		if (stamina[defender] == 0)
		{
			FightScreen.setHitTimer(0x20000, 0x4000);
		}
		if (FrontEndScreen.vibrationOn)
		{
			Scheduler.getInstance().onChange(250);
		}
		if (stamina[defender] == 0)
		{
			GameMain.gameScreen.startShake(0x10000, FightScreen.knockoutShake);
			Scheduler.getInstance().setLoopCount(1);
			Scheduler.getInstance().trigger(3);
			GameMain.gameScreen.setResult((byte) 2);
		} else
		{
			GameMain.gameScreen.flashHealth(defender);
			GameMain.gameScreen.startShake(0x10000, FightScreen.hitShake);
		}
	}

	/**
	 * Stores the phase and tells the game screen. On entering phase 1 it stands both fighters,
	 * skipping one that has a get-up (16) queued.
	 */
	public final void setPhase(int newPhase)
	{
		phase = newPhase;
		GameMain.gameScreen.onPhaseChanged(newPhase);
		switch (phase)
		{
		default:
			break;

		case 1: // '\001'
			if (!FightScreen.fighters[0].isQueued(16))
			{
				FightScreen.fighters[0].stand();
			}
			if (!FightScreen.fighters[1].isQueued(16))
			{
				FightScreen.fighters[1].stand();
			}
			break;
		}
	}

	/**
	 * Per-frame step. Phase 3 runs the clock, checks for the end of the round and regenerates
	 * stamina. Phase 4 counts down delay, then moves to phase 5 or 6. Other phases do nothing.
	 */
	public final void update()
	{
		if (phase == 3)
		{
			// The clock drops by frameDelta * 1.5 (98304 / 65536), and the result is truncated
			// toward zero for either sign.
			clock -= ((App.frameDelta ^ 0x18000) & 0x8000000) != 0 ?
					-(int) (-App.frameDelta * 98304L >> 16) : (int) (App.frameDelta * 98304L >> 16);
			clock = clock >= 0 ? clock <= 0xb4d400 ? clock : 0xb4d400 : 0;
			GameMain.gameScreen.updateHud();
			if (mode == 3)
			{
				if (stamina[0] <= 0)
				{
					stamina[0] = 0x960000;
				}
				if (stamina[1] <= 0)
				{
					stamina[1] = 0x960000;
				}
			} else
			{
				if (clock <= 0)
				{
					clock = 0;
					// When time runs out, the side with more stamina takes the round. A tie goes
					// to side 1.
					winRound(stamina[0] <= stamina[1] ? 1 : 0);
				}
				int first = FightScreen.fighters[0].animator.state;
				int second = FightScreen.fighters[1].animator.state;
				// A round ending on stamina waits until neither fighter is in a special attack, so
				// a finisher's animation plays before winRound.
				if (!Fighter.isSpecialAttack(first) && !Fighter.isSpecialAttack(second))
				{
					for (int i = 0; i < 2; i++)
					{
						if (stamina[i] == 0)
						{
							winRound(1 - i);
						}
					}

				}
			}
			// Loops over both sides, then returns, so phase 4 handling never runs in the same
			// call. Stamina above 0 and below 0x320000 (50.0) regains 2 * frameDelta, capped at
			// 50.0. Example: 0x31f000 with frameDelta 0x1000 becomes 0x320000, not 0x321000.
			int j = 0;
			do
			{
				if (j < 2)
				{
					if (stamina[j] > 0 && stamina[j] < 0x320000)
					{
						stamina[j] = stamina[j] + (App.frameDelta << 1) < 0 ? 0 : stamina[j] +
								(App.frameDelta << 1) > 0x320000 ? 0x320000 : stamina[j] + (App.frameDelta << 1);
					}
					j++;
					continue;
				}
				return;
			} while (true);
		}
		if (phase == 4)
		{
			if (delay > 0)
			{
				delay -= App.frameDelta;
				return;
			}
			int side = pendingSide;
			// Mode 3 stays in phase 4, and only the intensity is reset.
			if (mode != 3)
			{
				// The round continues (phase 5) until one side reaches two round wins or a knockdown
				// occurs. Then the match ends (phase 6).
				if (roundWins[side] < 2 && knockdownSide <= -1)
				{
					// A loser still down in state 15 gets its get-up (16) queued before the next
					// round.
					if (FightScreen.fighters[1 - side].animator.state == 15)
					{
						FightScreen.fighters[1 - side].queueAction(16);
					}
					setPhase(5);
				} else
				{
					setPhase(6);
				}
			}
			FightScreen.setIntensity(0);
			return;
		} else
		{
			return;
		}
	}

	/**
	 * Field order here must match load exactly. opponentQueue must be set first, or opponentQueue.length
	 * throws, and the catch only prints the error.
	 */
	public final void save(DataOutputStream stream)
	{
		try
		{
			stream.writeInt(retriesLeft);
			stream.writeInt(player);
			stream.writeInt(level);
			stream.writeInt(roundIndex);
			stream.writeInt(opponentQueue.length);
			for (int i = 0; i < opponentQueue.length; i++)
			{
				stream.writeInt(opponentQueue[i]);
			}

		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Reads the fields in the order save wrote them. An exception stops reading part way and is
	 * only printed, so fields read before it keep their new values. A negative length throws
	 * before opponentQueue is replaced.
	 */
	public final void load(DataInputStream stream)
	{
		try
		{
			retriesLeft = stream.readInt();
			player = stream.readInt();
			level = stream.readInt();
			roundIndex = stream.readInt();
			opponentQueue = new int[stream.readInt()];
			for (int i = 0; i < opponentQueue.length; i++)
			{
				opponentQueue[i] = stream.readInt();
			}

		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Reads a column table from a resource: two shorts (column count, row count), then per column
	 * a UTF name and a type byte (1 for strings, 2 for bytes), then every value of one column
	 * before the next. Arrays are appended to vector in column order, so column i is element i
	 * only when vector starts empty. Any failure, including an unknown type or a missing resource,
	 * returns null and may leave vector partly filled.
	 */
	private static String[] loadStringTable(String path, Vector vector)
	{
		try
		{
			DataInputStream stream = new DataInputStream(
					App.instance.getClass().getResourceAsStream(path));
			short columnCount = stream.readShort();
			short rowCount = stream.readShort();
			String names[] = new String[columnCount];
			byte types[] = new byte[columnCount];
			for (int i = 0; i < columnCount; i++)
			{
				names[i] = stream.readUTF();
				types[i] = stream.readByte();
				switch (types[i])
				{
				case 1: // '\001'
					vector.addElement(new String[rowCount]);
					break;

				case 2: // '\002'
					vector.addElement(new byte[rowCount]);
					break;

				default:
					throw new Exception(
							(new StringBuffer()).append("Error - unknown datatype in binary CSV file: ").append(types[i]).toString());
				}
			}

			for (int j = 0; j < columnCount; j++)
			{
				switch (types[j])
				{
				case 1: // '\001'
					String strings[] = (String[]) vector.elementAt(j);
					for (int row = 0; row < rowCount; row++)
					{
						strings[row] = stream.readUTF();
					}

					break;

				case 2: // '\002'
					byte bytes[] = (byte[]) vector.elementAt(j);
					for (int row = 0; row < rowCount; row++)
					{
						bytes[row] = stream.readByte();
					}

					break;

				default:
					throw new Exception(
							(new StringBuffer()).append("Error - unknown datatype in binary CSV file: ").append(types[j]).toString());
				}
			}

			return names;
		}
		catch (Exception exception)
		{
		}
		return null;
	}

	/**
	 * Returns a byte column; a string column here would throw ClassCastException.
	 */
	private static byte[] getRow(Vector vector, int column)
	{
		return (byte[]) vector.elementAt(column);
	}
}
