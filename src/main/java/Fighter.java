/*
 * Keeps one golfer's match and career state and plans that golfer's shots from static per-stance,
 * per-slot tables indexed stance*15+slot (six stances by 15 slots). initDistances fills distances
 * by simulating a full-power shot for each enabled slot on flat ground; hit ratios, energies and
 * aim searches then read that table. For a computer golfer, updateAim either calls scanTargets
 * over and over, keeping its progress in the search fields, or on the green picks a putt power
 * with searchAimPower. computeShot and simulateHit fly a new PhysicsBody filled from the active
 * ball, and as a side effect they turn the golfer's heading and the aim strip toward the target.
 * The stance also selects the animation action each method passes to setAction.
 */
import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Fighter extends Actor3D {
	// per-slot backspin values (indexed by stance*15+slot)
	public static byte[] spinTable;
	// slot enable flags indexed by stance*15+slot
	public static byte[] enabledFlags;
	// per-slot power values (indexed by stance*15+slot)
	public static short[] powerTable;
	// per-slot range values
	public static short[] rangeTable;

	// spread/accuracy table: 15 slots x 5 levels, indexed by [slot*5+levels[0]]
	public static final int[] spreadTable = {100, 110, 110, 120, 130, 100, 110, 110, 120, 130, 100, 110, 110, 120, 130, 100, 110, 110, 119, 128, 100, 109, 109, 118, 125, 100, 108, 108, 116, 122, 100, 107, 107, 114, 119, 100, 106, 106, 112, 116, 100, 105, 105, 110, 113, 100, 104, 104, 108, 110, 100, 103, 103, 106, 107, 100, 102, 102, 104, 104, 100, 101, 101, 102, 102, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
	// alternate spread table for stance==2
	public static final int[] spreadTableAlt = {100, 105, 105, 110, 120, 100, 105, 105, 110, 120, 100, 105, 105, 110, 120, 100, 104, 104, 110, 119, 100, 104, 104, 109, 118, 100, 104, 104, 108, 116, 100, 103, 103, 107, 114, 100, 103, 103, 106, 112, 100, 103, 103, 105, 110, 100, 102, 102, 104, 108, 100, 102, 102, 103, 106, 100, 101, 101, 102, 104, 100, 101, 101, 101, 102, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100};
	// offset table indexed by levels[0]
	public static final int[] offsetTable = {80, 83, 86, 89, 92, 96};
	// tilt table indexed by levels[1]
	public static final int[] tiltTable = {60, 65, 70, 75, 80, 85};
	// turn table indexed by levels[3]
	public static final int[] turnTable = {60, 65, 70, 75, 80, 85};

	// animation frame thresholds per stance (compared against getFrame())
	public static final int[] upperLimits = {0xF0000, 0x90000, 0xF0000, 0xF0000, 0xF0000, 0x80000};
	public static final int[] targetLimits = {0xD0000, 0x70000, 0xC0000, 0xC0000, 0xC0000, 0x60000};
	/**
	 * These values are larger than those in upperLimits, so isLoadAboveLow needs a later frame
	 * than isLoadAboveLimit for the same stance.
	 */
	public static final int[] lowerLimits = {0x280000, 0x190000, 0x280000, 0x280000, 0x280000, 0x120000};

	/**
	 * updateAngle sets this to plannedPower plus a random spread; reset zeroes it.
	 */
	public int angle;
	/**
	 * For computer golfers it is kept in 1/256 units of a percentage offset; for human golfers it
	 * is stored as given.
	 */
	private int sideError;
	/**
	 * applyCommand maps values 1..8 to actions; reset sets it to 0, which applyCommand ignores.
	 */
	public int command;
	public int phase;
	public int textureId;
	public String name;
	// base distances indexed by [stance*15+slot]
	public int[] distances;
	/**
	 * Values run 0..5 and select a row of every stance*15+slot table; nextState and prevState wrap
	 * within that range.
	 */
	public int stance;
	/**
	 * Values run 0..14 within the current stance; setState sets it to -1 if the stance has no
	 * enabled slot.
	 */
	public int slot;
	public int hitCount = 0;
	public boolean human;
	public boolean ready;
	public int money = 0;
	public int[] scores = new int[18];
	public boolean[] awards = new boolean[16];
	public int timer = 0;
	/**
	 * levels[0] indexes offsetTable and a five-wide row of the spread tables, levels[1] indexes
	 * tiltTable and levels[3] indexes turnTable; this class does not read levels[2].
	 */
	public int[] levels = new int[4];
	public int[] statistics = new int[9];
	public int[] bestResults = new int[18];
	public int delay = 0;
	public int waitCount = 0;
	public boolean visible = true;
	public boolean holedOut = true;
	public boolean moving = true;
	public boolean hit = false;
	public boolean found = false;
	public int bestIndex = -1;
	public int prevAngle = -1;
	public int savedStance = -1;
	public int savedSlot = -1;
	public boolean landed = false;
	public int savedCommand = -1;
	public boolean animating = false;
	/**
	 * Power percentage for the next shot, 100 by default; updateAim sets it, and updateAngle
	 * copies it into angle.
	 */
	public int plannedPower;
	public boolean paused;
	/**
	 * scanTargets search state, set by resetSearch: targetIndex is the chosen slot, bestValue the
	 * power percentage being tried, attempts the waypoint index, steps the number of calls since
	 * the last fresh slot scan, and firstPass whether the next call rescans the slots.
	 */
	public int targetIndex;
	/**
	 * scanTargets reads these two once attempts passes 4; if lastTarget is still -1 it falls back
	 * to a default slot at power 100.
	 */
	public int lastTarget;
	public int fallbackResult;
	public boolean firstPass;
	public boolean retried;
	public int bestValue;
	public int attempts;
	public int steps;
	/**
	 * Heading correction last applied by computeShot, clamped to -40..40; scanTargets subtracts it
	 * again when it accepts a shot.
	 */
	public int lastAdjust;
	// career progress kept in the save record
	public int careerRank;
	public int careerRound;
	// a career match (head to head from the career menu) is being played
	public boolean careerStarted;
	public boolean canMove;
	public boolean careerFinished;
	public boolean bonusTaken;
	public boolean bonusReady;
	public int streak;
	public int bestStreak;
	public int wins;
	public int losses;
	public boolean champion;
	public int titles;
	public boolean retired;

	public Fighter(boolean isHuman, String nm) {
		super(0);
		plannedPower = 100;
		paused = false;
		human = isHuman;
		name = nm;
		phase = 0;
		// Every one of the 18 entries starts at 8.
		for (int i = 0; i < 18; i++) {
			bestResults[i] = 8;
		}
		statistics[8] = 0;
		statistics[4] = 0;
		statistics[5] = 0;
		statistics[6] = 0;
		statistics[7] = 0;
		statistics[0] = 180;
		statistics[1] = 1;
		statistics[2] = 1;
		statistics[3] = 1;
	}

	/**
	 * Must run after enabledFlags, powerTable, spinTable and rangeTable are filled, since
	 * computeDistances reads all four for every enabled slot.
	 */
	public final int initDistances() {
		// One entry for each of the 6*15 = 90 stance/slot pairs; slots that are not enabled stay
		// 0.
		distances = new int[6 * 15];
		computeDistances();
		return 0;
	}

	public final int getSideError() {
		// Scales the stored value by 0x200/256, so it is doubled: a stored error of 50 reads back
		// as 100.
		return sideError * 0x200 / 256;
	}

	public final void setSideError(int value) {
		if (human) {
			sideError = value;
		} else {
			// For computer golfers the side error is a random one whose width shrinks as the level
			// rises: turnTable[levels[3]]=60 gives an offset in -40..40, 85 gives -15..15.
			int off = 0;
			switch (stance) {
				default:
					break;

				case 1:
				case 3:
				case 4:
					if (paused) {
						off = 0;
					} else {
						off = GolfCanvas.randomRange(-(100 - turnTable[levels[3]]), 100 - turnTable[levels[3]]);
					}
					break;

				case 0:
				case 2:
					if (paused) {
						off = 0;
					} else {
						off = GolfCanvas.randomRange(-(100 - tiltTable[levels[1]]), 100 - tiltTable[levels[1]]);
					}
					break;

				case 5:
					off = 0;
					break;
			}
			// Converts the percentage to 1/256 units with truncation: off 40 gives 40*256/100 =
			// 102, which getSideError returns as 204.
			sideError = off * 256 / 100;
		}
	}

	/**
	 * Copies the first four entries, so values needs at least four.
	 */
	public final void setLevels(int[] values) {
		for (int i = 0; i < 4; i++) {
			levels[i] = values[i];
		}
	}

	/**
	 * Stances 0 and 2 take their side error from tiltTable.
	 */
	public final boolean isOffense() {
		if (stance == 0 || stance == 2) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stances 1, 3 and 4 take their side error from turnTable.
	 */
	public final boolean isDefense() {
		if (stance == 1 || stance == 3 || stance == 4) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stance 5 is the putt. It gets no side error and no random angle spread.
	 */
	public final boolean isSpecial() {
		if (stance == 5) {
			return true;
		} else {
			return false;
		}
	}

	public final String getStanceName() {
		// Text ids 140..145 cover the six stances.
		return GolfCanvas.getText(140 + stance);
	}

	public final String getSlotName() {
		// Text ids 125..139 cover the 15 slots.
		return GolfCanvas.getText(125 + slot);
	}

	public final void applyTexture() {
		// The texture is set on the static GolfCanvas.figure, not on this golfer, and is chosen by
		// textureId.
		GolfCanvas.figure.setTexture(TextureLoader.getTexture(1, textureId, true));
	}

	public final boolean isAttackCommand() {
		// These eight actions are exactly the ones applyCommand can set.
		if (actionIndex == 17 || actionIndex == 18 || actionIndex == 1 || actionIndex == 2 || actionIndex == 3 || actionIndex == 19 || actionIndex == 20 || actionIndex == 0) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isPreparing() {
		// These are the three actions prepareAction can set.
		if (actionIndex == 5 || actionIndex == 12 || actionIndex == 21) {
			return true;
		} else {
			return false;
		}
	}

	public final void applyCommand() {
		// Commands 1..3 keep their own number as the action, 4..7 map to actions 17..20 and 8 maps
		// to action 0. Any other value leaves the current action as it is.
		switch (command) {
			case 1:
				setAction(1);
				break;

			case 2:
				setAction(2);
				break;

			case 3:
				setAction(3);
				break;

			case 4:
				setAction(17);
				break;

			case 5:
				setAction(18);
				break;

			case 6:
				setAction(19);
				break;

			case 7:
				setAction(20);
				break;

			case 8:
				setAction(0);
				break;

			default:
				break;
		}
	}

	public final void reset() {
		command = 0;
		// Picks the idle action for the stance: action 6 for stances 1 and 2, a random 13 or 14
		// for the putt, and a random 22 or 23 for stance 0 and every other value.
		switch (stance) {
			case 2:
				setAction(6);
				break;

			case 5:
				setAction(GolfCanvas.randomRange(13, 14));
				break;

			case 0:
			default:
				setAction(GolfCanvas.randomRange(22, 23));
				break;

			case 1:
				setAction(6);
				break;
		}
		// The ball is stopped before the golfer is placed at its position, so the position read
		// here is the one it rests at.
		RaceScene.activeBall.stop();
		placeAt(RaceScene.activeBall.getPosition().x, RaceScene.activeBall.getPosition().y, RaceScene.activeBall.getPosition().z);
		// Reapplies the current heading after the move.
		setHeading(heading);
		angle = 0;
	}

	public final void prepareAction() {
		forward = true;
		// Stance 1 gets action 5, the putt gets 12 and every other stance gets 21, which is what
		// isPreparing tests.
		switch (stance) {
			case 1:
				setAction(5);
				break;

			case 5:
				setAction(12);
				break;

			default:
				setAction(21);
				break;
		}
	}

	public final boolean isLoadAboveLimit() {
		if (getFrame() >= upperLimits[stance]) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isLoadExact() {
		// Uses equality, so this is true only on the exact frame; a frame step that passes over
		// the value never matches.
		if (getFrame() == targetLimits[stance]) {
			return true;
		} else {
			return false;
		}
	}

	public final boolean isLoadAboveLow() {
		if (getFrame() >= lowerLimits[stance]) {
			return true;
		} else {
			return false;
		}
	}

	public final void updateAngle() {
		angle = plannedPower;
		// Uses the non-short-circuit & on booleans, which gives the same result as &&.
		if ((stance != 5) & !paused) {
			// The spread shrinks as levels[0] rises: offsetTable 80 gives plannedPower plus
			// -20..20, and 96 gives -4..4.
			int spread = 100 - offsetTable[levels[0]];
			angle = angle + GolfCanvas.randomRange(-spread, spread);
		}
	}

	public final void setState(int newStance) {
		stance = newStance;
		// Keeps the current slot if it is enabled in the new stance; otherwise nextSlot searches
		// forward with wrap and returns -1 when none is enabled.
		if (enabledFlags[stance * 15 + slot] != 0) {
			return;
		} else {
			slot = nextSlot();
			return;
		}
	}

	public final int getRange() {
		// The mask reads the signed short as unsigned, 0..65535.
		return rangeTable[stance * 15 + slot] & 0xffff;
	}

	public final int getDistance() {
		return distances[stance * 15 + slot];
	}

	public final int scaledDistance(int stance, int slot) {
		RaceScene raceScene = GolfCanvas.getScene();
		int dist = distances[stance * 15 + slot];
		// Scales by the square root of the lie percentage: lie 100 gives sqrt(10000)/100 = 1, and
		// lie 64 gives sqrt(6400) = 80, so 80% of the distance.
		return dist * Util3D.sqrt(raceScene.getLiePercent() * 100) / 100;
	}

	public final int computeDamage(int ratio) {
		// Stance 2 reads the other table. The row is the slot and the column is levels[0].
		int spread = stance == 2
				? spreadTableAlt[slot * 5 + levels[0]]
				: spreadTable[slot * 5 + levels[0]];
		// Works out to ratio*spread/100 via 8.8 fixed point: ratio 100 with spread 130 gives 33280
		// >> 8 = 130.
		ratio = ratio * 256 * spread / 100 >> 8;
		int basePow = powerTable[stance * 15 + slot] & 0xffff;
		// With a base power of 200 and the ratio of 130 above, the result is 260.
		return basePow * ratio / 100;
	}

	public final int computeBackspin(int power) {
		int basePow = powerTable[stance * 15 + slot] & 0xffff;
		// Guards the division below; a slot with zero power has no backspin.
		if (basePow == 0) return 0;
		// Read unsigned, 0..255. Example: spin 50, power 100 and base power 200 give 25.
		int spin = spinTable[stance * 15 + slot] & 0xff;
		return spin * power / basePow;
	}

	public final int computeEnergy(int ratio) {
		// Works as the inverse of computeHitRatio: with distance 200, a ratio of 50 gives
		// 200*2500/10000 = 50, the distance that ratio was computed from.
		return getDistance() * ratio * ratio / 10000;
	}

	public final void computeAim() {
		// Stances 1 and 2 get action 7, the putt gets 15 and the rest get 24, which are the
		// actions isPowerCommand tests.
		switch (stance) {
			case 1:
			case 2:
				setAction(7);
				break;

			case 5:
				setAction(15);
				break;

			default:
				setAction(24);
				break;
		}
	}

	public final boolean isPowerCommand() {
		if (actionIndex == 7 || actionIndex == 15 || actionIndex == 24) {
			return true;
		} else {
			return false;
		}
	}

	public final int nextSlot() {
		return findNextSlot(slot);
	}

	// cycles forward (with wrap) to the next enabled slot, -1 if none
	public final int findNextSlot(int from) {
		int j = from;
		// Tries at most 15 candidates starting just after from, so from itself is tried last. From
		// 14 the first candidate is 0.
		for (int k = 15; k-- != 0;) {
			j++;
			if (j >= 15) {
				j = 0;
			}
			if (enabledFlags[stance * 15 + j] != 0) {
				return j;
			}
		}

		return -1;
	}

	public final int prevSlot() {
		return findPrevSlot(slot);
	}

	// cycles backward (with wrap) to the previous enabled slot, -1 if none
	public final int findPrevSlot(int from) {
		int j = from;
		for (int k = 15; k-- != 0;) {
			j--;
			if (j < 0) {
				// From 0 the first candidate is 14.
				j = 14;
			}
			if (enabledFlags[stance * 15 + j] != 0) {
				return j;
			}
		}

		return -1;
	}

	public final boolean isEnabled(int index) {
		// index must be 0..14, since a larger value reads into the next stance's row.
		if (enabledFlags[stance * 15 + index] != 0) return true;
		return false;
	}

	/**
	 * Counts the enabled slots passed going forward and going backward from slot to target. The
	 * count includes slot itself but not target. It returns the smaller count, negative for
	 * backward, and forward wins a tie. Example with every slot enabled: slot 2 and target 4 give
	 * 2 forward against 13 backward, so 2. target must be 0..14.
	 */
	public final int signedGap(int target) {
		int left = 0;
		int right = 0;
		for (int j = slot; j != target; j++) {
			if (isEnabled(j)) {
				left++;
			}
			if (j + 1 >= 15) {
				// Set to -1 so the loop's j++ wraps it to 0.
				j = -1;
			}
		}

		for (int k = slot; k != target; k--) {
			if (isEnabled(k)) {
				right++;
			}
			if (k - 1 < 0) {
				// Set to 15 so the loop's k-- wraps it to 14.
				k = 15;
			}
		}

		if (left > right) {
			return -right;
		} else {
			return left;
		}
	}

	public final int compareDistance(int first, int second) {
		int firstDist = distances[stance * 15 + first];
		int k = firstDist - distances[stance * 15 + second];
		// Returns 1 only when the first slot reaches farther. Equal or shorter gives -1, except
		// that a first distance of 0 gives 0.
		if (k > 0) {
			return 1;
		} else {
			return firstDist != 0 ? -1 : 0;
		}
	}

	public final int computeHitRatio(int dist) {
		int max = getDistance();
		if (dist <= max) {
			// Gives the percentage of full power needed, as the square root of the distance
			// fraction: maximum 200 and dist 50 give sqrt(2500) = 50. It returns -1 when the slot
			// cannot reach.
			return Util3D.sqrt(dist * 10000 / max);
		} else {
			return -1;
		}
	}

	public final int computeHitRatioAt(int dist) {
		// Same as computeHitRatio, but the reach is scaled by the lie.
		int max = scaledDistance(stance, slot);
		if (dist <= max) {
			return Util3D.sqrt(dist * 10000 / max);
		} else {
			return -1;
		}
	}

	public final int findHit(int dist) {
		// Returns 0 when the current slot already reaches. Otherwise it returns searchPrevHit's
		// ratio or -1.
		if (computeHitRatio(dist) < 0) {
			return searchPrevHit(dist);
		} else {
			return 0;
		}
	}

	public final int searchPrevHit(int dist) {
		int oldSlot = slot;
		int prev;
		// Steps backward while the current slot's distance is not above the previous enabled
		// slot's distance. slot is moved each step, so prevSlot follows it.
		for (prev = prevSlot(); compareDistance(slot, prev) < 0; prev = prevSlot()) {
			slot = prev;
			int ratio = computeHitRatio(dist);
			// A ratio of exactly 0 does not count as a hit, and the search goes on.
			if (ratio > 0) {
				return ratio;
			}
		}

		// Restores the slot when nothing reaches; searchNextHit does the same but returns 0
		// instead of -1.
		slot = oldSlot;
		return -1;
	}

	public final int searchNextHit(int dist) {
		int oldSlot = slot;
		int next;
		// Steps forward while the current slot reaches farther than the next enabled slot.
		for (next = nextSlot(); compareDistance(slot, next) > 0; next = nextSlot()) {
			slot = next;
			int ratio = computeHitRatio(dist);
			if (ratio > 0) {
				return ratio;
			}
		}

		slot = oldSlot;
		return 0;
	}

	public final int selectTarget(Vector3D v) {
		int bestSlot;
		// The default slot is 13 on the green, with stance 5, and 0 elsewhere, with stance 0. The
		// default is kept with ratio 100 if no slot reaches.
		if (isOnGreen()) {
			stance = 5;
			bestSlot = 13;
		} else {
			stance = 0;
			bestSlot = 0;
		}
		// Divides by 100 to match the units of distances, which computeDistances stores as
		// position.y / 100.
		int dxScaled = (v.x - getX()) / 100;
		int dyScaled = (v.y - getY()) / 100;
		int targetDist = Util3D.sqrt(dxScaled * dxScaled + dyScaled * dyScaled);
		int bestRatio = 100;
		// Loops on the slot field itself because computeHitRatio reads it. Later slots overwrite
		// earlier ones, so the highest-numbered enabled slot that reaches wins.
		for (slot = 0; slot < 15; slot = slot + 1) {
			if (enabledFlags[stance * 15 + slot] != 0) {
				int ratio = computeHitRatio(targetDist);
				if (ratio >= 0) {
					bestSlot = slot;
					bestRatio = ratio;
				}
			}
		}

		slot = bestSlot;
		return computeEnergy(bestRatio);
	}

	public final int nextState() {
		int next = stance + 1;
		if (next >= 6) {
			next = 0;
		}
		return next;
	}

	public final int prevState() {
		int prev = stance - 1;
		if (prev < 0) {
			prev = 5;
		}
		return prev;
	}

	public final void computeDistances() {
		// The loops below use the stance and slot fields as counters, because computeDamage,
		// computeBackspin and getRange read those fields. The values are restored at the end.
		int savedStance = stance;
		int savedSlot = slot;
		Vector3D position = null;
		Vector3D groundNormal = new Vector3D();
		PhysicsBody physicsbody = new PhysicsBody(0, 0, 0);
		// A flat ground normal with launch heading 0, so the carry is measured along y.
		groundNormal.set(0, 0, 128);
		for (stance = 0; stance < 6; stance++) {
			for (slot = 0; slot < 15; slot++) {
				if (enabledFlags[stance * 15 + slot] != 0) {
					physicsbody.reset(0, 0, 0);
					// Ratio 100 is a full-power shot with this slot's spread.
					int ratio = computeDamage(100);
					int backspin = computeBackspin(ratio);
					physicsbody.launch(groundNormal, ratio, getRange(), 0, backspin, 0, stance);
					int nudgeCount = 0;
					// Stance 5, the putt, rolls on the green (4) and all other stances on the fairway (0).
					int surfaceType = stance == 5 ? 4 : 0;
					while (physicsbody.running) {
						int step;
						// Each frame is 256 fractional steps. The loop repeats only when the ball
						// crosses below ground and just part of the frame is used.
						for (int fraction = 256; fraction != 0; fraction -= step) {
							physicsbody.update(fraction);
							position = physicsbody.getPosition();
							Vector3D previous = physicsbody.getPrevPosition();
							step = fraction;
							if (physicsbody.hasState()) {
								// Counts ground frames with no change in y, and stops the body
								// after more than 5 in a row.
								if (position.y == previous.y) {
									nudgeCount++;
									if (nudgeCount > 5) {
										physicsbody.stop();
										break;
									}
								} else {
									nudgeCount = 0;
								}
								physicsbody.setHeight(0);
								physicsbody.projectOut(groundNormal);
								physicsbody.loadParams(groundNormal, surfaceType);
							} else if (position.z < 0) {
								if (position.z - previous.z != 0) {
									// Finds the part of the frame where z crosses 0 by linear
									// interpolation. With fraction 256, previous z 30 and new z
									// -10: 256 * (-30 << 8) / -40 >> 8 = 192. That leaves 64 for
									// the next pass.
									step =
										fraction * (0 - previous.z << 8)
										/ (position.z - previous.z) >> 8;
								}
								// move back
								physicsbody.rollback();
								// Replays the frame only up to ground contact, then applies the
								// surface.
								physicsbody.update(step);
								physicsbody.applySurface(groundNormal, surfaceType);
							}
						}

					}
					// position is the last position read in the loop; it stays null if the body
					// starts with running false, and this line would then throw.
					distances[stance * 15 + slot] = position.y / 100;
				}
			}

		}

		stance = savedStance;
		slot = savedSlot;
	}

	public final void resetHitCount() {
		hitCount = 0;
	}

	public final void incrementHitCount() {
		hitCount = hitCount + 1;
	}

	public final int updateAim() {
		if (!isOnGreen()) {
			// scanTargets returns -1 while it has not decided, and updateAim then reports 0 with
			// plannedPower left at -1.
			plannedPower = scanTargets();
			if (plannedPower == -1) {
				return 0;
			} else {
				return 1;
			}
		}
		RaceScene raceScene = GolfCanvas.getScene();
		PhysicsBody physicsbody = raceScene.getActiveBall();
		raceScene.scratchVector.x = raceScene.pinPosition.x;
		raceScene.scratchVector.y = raceScene.pinPosition.y;
		raceScene.lastBallPosition.set(physicsbody.getPosition());
		faceTarget(raceScene.pinPosition);
		raceScene.aimStrip.heading = heading;
		int dx = physicsbody.getPosition().x - raceScene.pinPosition.x;
		int dy = physicsbody.getPosition().y - raceScene.pinPosition.y;
		// Putt distance is kept in raw position units, not divided by 100.
		int dist = Util3D.sqrt(dx * dx + dy * dy);
		// distances[89] is stance 5, slot 14, multiplied by 100 back into raw units. Putts shorter
		// than its reach use slot 14 and the rest use slot 13.
		if (dist < distances[6 * 15 - 1] * 100) {
			slot = 14;
			plannedPower = searchAimPower(dist, 14);
		} else {
			slot = 13;
			plannedPower = searchAimPower(dist, 13);
		}
		return 1;
	}

	public final void resetSearch() {
		targetIndex = -1;
		lastTarget = -1;
		fallbackResult = -1;
		firstPass = true;
		retried = false;
		bestValue = 100;
		// Starts at -1 so the first increment in scanTargets makes them 0, the first waypoint.
		attempts = -1;
		steps = -1;
	}

	public final int scanTargets() {
		RaceScene raceScene = GolfCanvas.getScene();
		// Each call starts at stance 0. The pin-distance bands below may change it.
		stance = 0;
		attempts++;
		steps++;
		// Only waypoints 0..4 are tried; waypointX/Y need at least 5 entries.
		if (attempts < 5) {
			int aimX = GolfCanvas.getScene().waypointX[attempts];
			int aimY = GolfCanvas.getScene().waypointY[attempts];
			PhysicsBody ball = raceScene.getActiveBall();
			int dx = Math.abs(aimX - raceScene.pinPosition.x);
			int dy = Math.abs(aimY - raceScene.pinPosition.y);
			int waypointDist = Util3D.sqrt(dx * dx + dy * dy) / 100;
			dx = Math.abs(raceScene.pinPosition.x - getX());
			dy = Math.abs(raceScene.pinPosition.y - getY());
			int pinDist = Util3D.sqrt(dx * dx + dy * dy) / 100;
			// Gives up when the pin is no farther than the next waypoint, plus a margin of 1.
			if (waypointDist + 1 > pinDist) {
				return -1;
			}
			// The closest band picks stance 3, then 4, then 1, each at 70% of that stance's scaled
			// reach. The first two aim straight at the pin rather than at the waypoint.
			if (pinDist < scaledDistance(3, 7) * 7 / 10) {
				stance = 3;
				aimX = raceScene.pinPosition.x;
				aimY = raceScene.pinPosition.y;
			} else if (pinDist < scaledDistance(4, 11) * 7 / 10) {
				stance = 4;
				aimX = raceScene.pinPosition.x;
				aimY = raceScene.pinPosition.y;
			} else if (pinDist < scaledDistance(1, 11) * 7 / 10) {
				stance = 1;
			}
			int tx = aimX - getX();
			int ty = aimY - getY();
			int aimDist = Util3D.sqrt(tx * tx + ty * ty) / 100;
			// A fresh scan turns toward the aim point and picks the highest enabled slot whose
			// lie-scaled reach covers aimDist, with its ratio as the power. If none reaches,
			// targetIndex keeps its earlier value.
			if (firstPass) {
				steps = 0;
				lastAdjust = 0;
				raceScene.scratchVector.x = aimX;
				raceScene.scratchVector.y = aimY;
				raceScene.lastBallPosition.set(ball.getPosition());
				faceTarget(raceScene.scratchVector);
				raceScene.aimStrip.heading = heading;
				retried = false;
				bestValue = 100;
				slot = 0;
				while (slot < 15) {
					if (enabledFlags[stance * 15 + slot] != 0) {
						int ratio = computeHitRatioAt(aimDist);
						if (ratio >= 0) {
							targetIndex = slot;
							bestValue = ratio;
						}
					}
					slot = slot + 1;
				}
			}
			// Each call rescans next time unless a branch below clears this.
			firstPass = true;
			if (targetIndex != -1) {
				int aimHeading = heading;
				slot = targetIndex;
				int range = rangeTable[stance * 15 + targetIndex] & 0xffff;
				// The power percentage is scaled by the square root of the lie, then by the slot's
				// spread. computeShot also turns the heading by lastAdjust.
				int shot = computeShot(computeDamage(bestValue * Util3D.sqrt(raceScene.getLiePercent() * 100) / 100), range, aimHeading, aimX, aimY, aimDist);
				if ((shot & 2) != 0) {
					// Flag 0x80 (terrain type 0) counts only after the first waypoint; flag 0x40
					// (terrain type 4) always counts.
					if ((shot & 0x80) != 0 && attempts != 0 || (shot & 0x40) != 0) {
						// steps is 0 on the call that just ran the fresh scan, so accepting here
						// would undo a heading change that never happened. It retries the same
						// waypoint instead.
						if (steps == 0) {
							attempts--;
							firstPass = false;
							return -1;
						}
						setHeading(heading - lastAdjust);
						raceScene.aimStrip.heading = heading;
						raceScene.aimStrip.updateTip();
						slot = targetIndex;
						return bestValue;
					}
					// Overshoot: lowers power by 5 and decrements attempts so the next call tries
					// the same waypoint again, without a fresh scan.
					if (bestValue > 10) {
						bestValue -= 5;
						retried = true;
						firstPass = false;
						attempts--;
					}
				}
				// Short. Power is raised by 5 while it is below 95 and no overshoot retry has
				// happened; bestValue < 95 keeps the sum under 100.
				if ((shot & 1) != 0) {
					if (bestValue < 95 && !retried) {
						bestValue = (bestValue + 5) % 100;
						firstPass = false;
						attempts--;
					} else {
						// Otherwise it re-bands by pin distance and moves to the next lower slot
						// index at power 70. The lowest index is 0 for stances 0 and 2, 11 for
						// stances 1 and 4, and 7 for stance 3.
						if (pinDist < 20) {
							stance = 3;
						} else if (pinDist < 30) {
							stance = 4;
						} else if (pinDist < 50) {
							stance = 1;
						}
						if ((stance == 0 || stance == 2) && targetIndex > 0 || stance == 1 && targetIndex > 11 || stance == 3 && targetIndex > 7 || stance == 4 && targetIndex > 11) {
							targetIndex--;
							bestValue = 70;
							firstPass = false;
							attempts--;
						} else if ((shot & 0x80) != 0 && attempts != 0 || (shot & 0x40) != 0 || attempts == 4) {
							if (steps == 0) {
								attempts--;
								firstPass = false;
								return -1;
							}
							setHeading(heading - lastAdjust);
							raceScene.aimStrip.heading = heading;
							raceScene.aimStrip.updateTip();
							slot = targetIndex;
							return bestValue;
						}
					}
				}
				// -1 means no decision yet, and updateAim reports 0.
				return -1;
			}
			// At the last waypoint with no reaching slot, it falls back to the stance's default
			// slot at full power.
			if (attempts == 4) {
				switch (stance) {
					case 0:
						slot = 0;
						break;

					case 1:
					case 4:
						slot = 11;
						break;

					case 3:
						slot = 7;
						break;

					case 2:
					default:
						break;
				}
				return 100;
			}
			return -1;
		}
		// Reached once attempts passes 4.
		if (lastTarget == -1) {
			switch (stance) {
				case 0:
					slot = 0;
					break;

				case 1:
				case 4:
					slot = 11;
					break;

				case 3:
					slot = 7;
					break;

				case 2:
				default:
					break;
			}
			return 100;
		}
		slot = lastTarget;
		return fallbackResult;
	}

	public final int searchAimPower(int dist, int targetSlot) {
		RaceScene raceScene = GolfCanvas.getScene();
		int result = 0;
		int lastResult = 0;
		// Raw distance over a stored distance, which is in hundredths, gives a percentage: dist
		// 1000 with a stored 20 gives power 50.
		int power = dist / distances[75 + targetSlot];
		slot = targetSlot;
		int range = rangeTable[stance * 15 + targetSlot] & 0xffff;
		for (int tries = 0; tries < 30; tries++) {
			int aimHeading = heading;
			int damage = computeDamage(power * Util3D.sqrt(raceScene.getLiePercent() * 100) / 100);
			result = simulateHit(damage, range, aimHeading, raceScene.pinPosition.x, raceScene.pinPosition.y, dist);
			// A long result followed by a short one means power p went long and p-1 went short, so
			// it returns p. Together with the next case, it returns the lowest power tried that
			// went long.
			if ((lastResult & 2) != 0 && (result & 1) != 0) {
				return power + 1;
			}
			if ((lastResult & 1) != 0 && (result & 2) != 0) {
				return power;
			}
			if ((result & 1) != 0) {
				power++;
			}
			if ((result & 2) != 0) {
				power--;
			}
			// Capped at 100. If there is no crossing within 30 tries, the last power is returned.
			if (power >= 100) {
				return 100;
			}
			lastResult = result;
		}

		return power;
	}

	// result bits: 1 = short of targetDist, 2 = beyond it; higher bits give the end condition
	public final int computeShot(int power, int range, int aimHeading, int targetX, int targetY, int targetDist) {
		int stillCount = 0;
		int[] status = new int[1];
		RaceScene raceScene = GolfCanvas.getScene();
		int terrainFlags = 0;
		PhysicsBody physicsbody = new PhysicsBody(0, 0, 0);
		// Works on a separate body filled from the active ball, so the simulation does not advance
		// the ball in play.
		physicsbody.copyFrom(raceScene.getActiveBall());
		physicsbody.setAcceleration(raceScene.windSpeed, raceScene.windDirection);
		// A ball with no last hit launches off the up vector; otherwise it launches off the normal
		// of the face it last hit.
		if (physicsbody.lastHit < 0) {
			physicsbody.launch(RaceScene.upVector, power, range, aimHeading, computeBackspin(power), 0, stance);
		} else {
			physicsbody.launch(raceScene.getFaceNormal(physicsbody.lastHit), power, range, aimHeading, computeBackspin(power), 0, stance);
		}
		do {
			int fraction = 256;
			do {
				physicsbody.update(fraction);
				status[0] = 0;
				int used = physicsbody.hasState() ? raceScene.moveBallOnGround(physicsbody, fraction, status) : raceScene.moveBallInAir(physicsbody, fraction, status);
				int endFlags;
				// Status codes -10000 and -20000 end the simulation at once, with flag 4 or 8.
				if (status[0] == -10000) {
					endFlags = 4;
				} else if (status[0] == -20000) {
					endFlags = 8;
				} else {
					fraction -= used;
					if (fraction != 0) {
						// In a do-while, continue jumps to the true condition, so the rest of the
						// frame is simulated.
						continue;
					}
					stillCount = physicsbody.isStill() ? stillCount + 1 : 0;
					// Only after more than 5 consecutive still frames is the ball treated as
					// having stopped. Until then the inner loop exits and a new 256-step frame
					// begins.
					if (stillCount <= 5) {
						break;
					}
					lastAdjust = computeAngleBetween(getX(), getY(), targetX, targetY, physicsbody.getPosition().x, physicsbody.getPosition().y);
					// The heading correction is clamped to -40..40; sign never sees 0 here, since
					// |lastAdjust| > 40.
					lastAdjust = Math.abs(lastAdjust) > 40 ? sign(lastAdjust) * 40 : lastAdjust;
					setHeading(heading + lastAdjust);
					raceScene.aimStrip.heading = heading;
					raceScene.aimStrip.updateTip();
					switch (raceScene.getTerrainType(physicsbody.lastHit)) {
						case 0:
							terrainFlags = 128;
							break;

						case 3:
							terrainFlags = 16;
							break;

						case 4:
							terrainFlags = 64;
							break;

						case 5:
							terrainFlags = 32;
							break;

						default:
							break;
					}
					int dx = Math.abs(physicsbody.getPosition().x - getX());
					int dy = Math.abs(physicsbody.getPosition().y - getY());
					// Compares the landing distance from the golfer, divided by 100, with
					// targetDist. It does not measure the distance from the target.
					if (Util3D.sqrt(dx * dx + dy * dy) / 100 > targetDist) {
						return terrainFlags | 2;
					} else {
						return terrainFlags | 1;
					}
				}
				int dx = Math.abs(physicsbody.getPosition().x - getX());
				int dy = Math.abs(physicsbody.getPosition().y - getY());
				if (Util3D.sqrt(dx * dx + dy * dy) / 100 > targetDist) {
					return endFlags | 2;
				} else {
					return endFlags | 1;
				}
			} while (true);
		} while (true);
	}

	// result: 1 = short of targetDist, 2 = beyond it
	public final int simulateHit(int power, int range, int aimHeading, int targetX, int targetY, int targetDist) {
		int stillCount = 0;
		int[] status = new int[1];
		RaceScene raceScene = GolfCanvas.getScene();
		PhysicsBody physicsbody = new PhysicsBody(0, 0, 0);
		physicsbody.copyFrom(raceScene.getActiveBall());
		physicsbody.setAcceleration(raceScene.windSpeed, raceScene.windDirection);
		if (physicsbody.lastHit < 0) {
			physicsbody.launch(RaceScene.upVector, power, range, aimHeading, computeBackspin(power), 0, stance);
		} else {
			physicsbody.launch(raceScene.getFaceNormal(physicsbody.lastHit), power, range, aimHeading, computeBackspin(power), 0, stance);
		}
		do {
			int fraction = 256;
			do {
				physicsbody.update(fraction);
				status[0] = 0;
			} while ((fraction -= raceScene.moveBallOnGround(physicsbody, fraction, status)) != 0);
		} while ((stillCount = physicsbody.isStill() ? stillCount + 1 : 0) <= 5);
		// The correction is applied unclamped, so each searchAimPower try also refines the
		// heading.
		int adjust = computeAngleBetween(getX(), getY(), targetX, targetY, physicsbody.getPosition().x, physicsbody.getPosition().y);
		setHeading(heading + adjust);
		raceScene.aimStrip.heading = heading;
		raceScene.aimStrip.updateTip();
		int dx = Math.abs(physicsbody.getPosition().x - getX());
		int dy = Math.abs(physicsbody.getPosition().y - getY());
		// Compares raw units without dividing by 100, matching the raw putt distance updateAim
		// passes in.
		if (Util3D.sqrt(dx * dx + dy * dy) > targetDist) {
			return 2;
		} else {
			return 1;
		}
	}

	public static final int computeAngleBetween(int originX, int originY, int x1, int y1, int x2, int y2) {
		// The difference between the angle from the origin to the first point and the angle to the
		// second, using computeAngle's units.
		return RaceScene.computeAngle(x1 - originX, y1 - originY) - RaceScene.computeAngle(x2 - originX, y2 - originY);
	}

	public final int getHitDelta(int value) {
		return hitCount - value;
	}

	public final int getHitBucket(int value) {
		// A hitCount of 1 is bucket 0 whatever the value.
		if (hitCount == 1) {
			return 0;
		} else {
			int delta = getHitDelta(value);
			switch (delta) {
				case -3:
					return 1;

				case -2:
					return 2;

				case -1:
					return 3;

				case 0:
					return 4;

				case 1:
					return 5;

				case 2:
					return 6;

				case 3:
					return 7;
			}
			// delta+4 gives the same mapping as the cases above, so delta 5 gives 9 and -4 gives
			// 0.
			return 8 + delta - 4;
		}
	}

	public final int getHitScore(int value) {
		// Buckets 0..2 score 1, bucket 3 scores 2, and every other bucket scores 8.
		switch (getHitBucket(value)) {
			case 0:
			case 1:
			case 2:
				return 1;

			case 3:
				return 2;
		}
		return 8;
	}

	private static final int sign(int value) {
		// Zero returns -1.
		if (value > 0) {
			return 1;
		} else {
			return -1;
		}
	}

	public final int getFirstDistance() {
		// Returns the distance of the lowest-numbered enabled slot in the current stance, or 0 if
		// the stance has none.
		for (int i = 0; i < 15; i++) {
			if (isEnabled(i)) {
				return distances[stance * 15 + i];
			}
		}

		return 0;
	}

	public final void faceTarget(Vector3D target) {
		Vector3D ballPos = RaceScene.activeBall.getPosition();
		// Measures from the active ball, not from the golfer's own position, then offsets the
		// angle by 1024 in computeAngle's units before setting the heading.
		setHeading(RaceScene.computeAngle(target.x - ballPos.x, target.y - ballPos.y) - 1024);
	}
}
