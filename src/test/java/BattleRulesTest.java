/*
 * Checks BattleScreen's battle rules directly on an engine built with a null argument: the damage
 * range, levelling from experience, and buffs that expire at the end of a round. JUnit makes a
 * fresh instance for each test, so each test starts from a new engine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleRulesTest {

	BattleScreen engine = new BattleScreen(null);

	@Test
	public void damageIsAttackLessHalfTheDefenceWithinATenthAndAtLeastOne() {
		// With attack 40 and defence 20 the base is 40 - 20/2 = 30, so 2000 random rolls should
		// reach both 27 and 33.
		int low = 99, high = 0;
		for (int i = 0; i < 2000; i++) {
			int d = BattleScreen.damage(40, 20);
			low = Math.min(low, d);
			high = Math.max(high, d);
		}
		assertEquals(27, low);
		assertEquals(33, high);
		// 5 - 100/2 is negative, so the result is held at 1.
		assertEquals(1, BattleScreen.damage(5, 100));
	}

	@Test
	public void experiencePastTheNextLevelRaisesLevelsAndStats() {
		// Stat 11 holds experience and stat 12 the amount needed for the next level. 29 stays
		// short of 30; adding 60 gives 89, which pays 30 for level 2 and 45 for level 3, leaving
		// 14 with 67 needed.
		engine.heroStatus[1][0] = 1;
		engine.heroStats[1] = new short[] {10, 80, 5, 60, 8, 6, 20, 12, 90, 0, 8, 0, 30, 0, 0};
		assertFalse(engine.gainExperience(1, 29));
		assertEquals(1, engine.heroStatus[1][0]);
		assertTrue(engine.gainExperience(1, 60));
		assertEquals(3, engine.heroStatus[1][0]);
		assertEquals(29 + 60 - 30 - 45, engine.heroStats[1][11]);
		assertEquals(67, engine.heroStats[1][12]);
		assertEquals(80 + 18 + 19, engine.heroStats[1][1]);
		assertEquals(engine.heroStats[1][1], engine.heroStats[1][0]);
		assertEquals(24, engine.heroStats[1][6]);
	}

	@Test
	public void buffsCountDownByRoundsAndTakeTheirBonusBack() {
		// Hero 0 carries a 24 point max-HP bonus in stat 13 for two rounds. Hero 1 carries a 12
		// point bonus to stat 3, held in stat 14, also for two rounds. Both are subtracted when
		// their counters reach 0.
		engine.partySize = 2;
		engine.heroStats[0] = new short[] {140, 144, 30, 30, 20, 10, 5, 10, 90, 0, 5, 0, 30, 24, 0};
		engine.heroStatus[0][6] = 2;
		engine.heroStatus[0][3] = 1;
		engine.heroStats[1][3] = 72;
		engine.heroStats[1][14] = 12;
		engine.heroStatus[1][7] = 2;
		assertEquals(26, engine.effectiveStat(0, 4));
		engine.endRound();
		// The one-round status 3 of hero 0 ends after the first round, so stat 4 falls back from
		// 26 to 20.
		assertEquals(20, engine.effectiveStat(0, 4));
		assertEquals(1, engine.heroStatus[0][6]);
		assertEquals(144, engine.heroStats[0][1]);
		engine.endRound();
		assertEquals(0, engine.heroStatus[0][6]);
		assertEquals(120, engine.heroStats[0][1]);
		assertEquals(120, engine.heroStats[0][0]);
		assertEquals(0, engine.heroStats[0][13]);
		assertEquals(60, engine.heroStats[1][3]);
		assertEquals(0, engine.heroStats[1][14]);
	}
}
