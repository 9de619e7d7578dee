/*
 * Plays whole battles through simulated key presses: a random field encounter, a scripted
 * challenger and a boss, the attack, skill and item commands, automatic mode, and winning and
 * losing. Helpers read and write engine fields by name through the base class. They then press
 * keys in loops or poll with waitFor until the engine reaches the expected state, rather than
 * counting frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends GameTestBase {

	/**
	 * Phase 3 is target selection and phase 5 is victory.
	 */
	static final byte COMMAND = 0, SKILL = 1, TARGET = 3, WON = 5;

	int phase() throws Exception {
		return (Byte) get(engine, "phase");
	}

	int actor() throws Exception {
		return (Byte) get(engine, "actor");
	}

	short[] foe(int i) throws Exception {
		return ((short[][]) get(engine, "foes"))[i];
	}

	/** The field's challenger (script op -29): talk to him and accept. */
	void toChallenge() throws Exception {
		toField();
		challenge();
	}

	void challenge() throws Exception {
		// The scripted fights set encounterLock to 1 before walking; the random-encounter test
		// leaves it unset.
		engine.encounterLock = 1;
		walkTo(4, 10);
		walkTo(4, 9);
		step(UP);
		// At most 12 presses of FIVE go through the challenger's talk and acceptance. The wait
		// then also accepts a phase past target selection, so it covers the enemy acting first.
		for (int i = 0; i < 12 && engine.state != BattleScreen.STATE_BATTLE; i++) {
			press(FIVE);
		}
		waitFor(() -> engine.state == BattleScreen.STATE_BATTLE && (phase() == COMMAND || phase() > 3));
	}

	/**
	 * Overwriting actor lets a test issue a given hero's command whatever the turn order.
	 */
	void heroTurn(int hero) throws Exception {
		waitFor(() -> phase() == COMMAND);
		set(engine, "actor", (byte) hero);
	}

	/**
	 * The tests use rows 0 attack, 1 skill, 2 item and 3 automatic mode.
	 */
	void command(int row) throws Exception {
		while ((Byte) get(engine, "menuRow") != row) {
			press(DOWN);
		}
		press(OK);
	}

	@Test
	public void aRandomEncounterInTheFieldBringsTwoToFourOfItsEnemies() throws Exception {
		toField();
		walkTo(8, 10);
		// Alternates three steps down and three up, for at most 80 steps, until a battle starts.
		for (int i = 0; i < 80 && engine.state == BattleScreen.STATE_MAP; i++) {
			step(i % 6 < 3 ? DOWN : UP);
		}
		assertEquals(BattleScreen.STATE_BATTLE, engine.state);
		int count = (Byte) get(engine, "enemyCount");
		assertTrue(count >= 2 && count <= 4);
		for (int i = 0; i < count; i++) {
			// Random field enemies have ids up to 3; the challenger is 5 and the boss 4.
			assertTrue(((byte[]) get(engine, "foeIds"))[i] <= 3);
		}
	}

	@Test
	public void attackSkillAndItemEachDoWhatTheySay() throws Exception {
		toChallenge();
		assertEquals(5, ((byte[]) get(engine, "foeIds"))[0]);
		short hp = foe(0)[0];
		heroTurn(0);
		command(0);
		assertEquals(TARGET, phase());
		press(OK);
		assertTrue(foe(0)[0] < hp);

		heroTurn(3);
		short mana = engine.heroStats[3][2];
		hp = foe(0)[0];
		command(1);
		assertEquals(SKILL, phase());
		press(OK);
		// The first OK picks the skill under the cursor and the second confirms the foe; this
		// skill costs 4 mana.
		press(OK);
		assertEquals(mana - 4, engine.heroStats[3][2]);
		assertTrue(foe(0)[0] < hp);

		heroTurn(3);
		engine.heroStats[3][2] = 0;
		command(1);
		// The key is held so the insufficient-mana popup can be seen before release; the phase
		// stays on skill selection.
		canvas.keyPressed(OK);
		waitFor(() -> "法力值不足！".equals(get(engine, "popupText")));
		canvas.keyReleased(OK);
		assertEquals(SKILL, phase());
		press(BACK);

		engine.heroStats[2][0] = 40;
		int herbs = ((int[]) engine.inventory[0].elementAt(0))[1];
		command(2);
		press(OK);
		// After OK picks the first item, two DOWN presses move the target to hero 2, who is healed
		// from 40 to 90.
		press(DOWN);
		press(DOWN);
		assertEquals(2, (byte) get(engine, "target"));
		press(OK);
		assertEquals(90, engine.heroStats[2][0]);
		assertEquals(herbs - 1, ((int[]) engine.inventory[0].elementAt(0))[1]);

		heroTurn(3);
		short maxMana = engine.heroStats[1][3];
		engine.heroStats[3][2] = 30;
		command(1);
		// Skill slot 2 raises hero 1's stat 3 by a fifth, for example 60 to 72, for 5 rounds.
		while (engine.skillCursor != 2) {
			press(DOWN);
		}
		press(OK);
		assertEquals(maxMana + maxMana / 5, engine.heroStats[1][3]);
		assertEquals(5, engine.heroStatus[1][7]);
	}

	@Test
	public void theAutomaticModeFightsByItselfAndTheEnemyHitsBack() throws Exception {
		toChallenge();
		int party = 0;
		for (int h = 0; h < 4; h++) {
			party += engine.heroStats[h][0];
		}
		command(3);
		assertTrue((Boolean) get(engine, "autoMode"));
		waitFor(() -> phase() == WON);
		int after = 0;
		for (int h = 0; h < 4; h++) {
			after += engine.heroStats[h][0];
		}
		assertTrue("the challenger struck back", after < party);
	}

	@Test
	public void winningGivesExperienceGoldALevelAndTheMapGoesOnWithItsScriptAndMusic() throws Exception {
		toChallenge();
		// With 29 experience and a 30 threshold, the 10 won gives level 2 with 9 left over. A foe
		// HP of 1 ends the fight in one hit.
		engine.heroStats[0][11] = 29;
		int gold = engine.gold;
		foe(0)[0] = 1;
		heroTurn(0);
		command(0);
		// Music must be on for the victory track 7 and the map track 6 to be recorded.
		canvas.musicOn = true;
		pressUntil(OK, () -> phase() == WON);
		assertEquals(gold + 100, engine.gold);
		assertEquals(2, engine.heroStatus[0][0]);
		assertEquals(29 + 10 - 30, engine.heroStats[0][11]);
		assertEquals(10, engine.heroStats[1][11]);
		assertEquals(7, canvas.music.lastTrack);
		pressUntil(OK, () -> engine.state == BattleScreen.STATE_MAP);
		assertEquals(4, engine.mapScreen.mapId);
		assertEquals(4, cellX());
		assertEquals(9, cellY());
		assertEquals(6, canvas.music.lastTrack);
		waitFor(() -> engine.mapScreen.actionState == 1);
		assertEquals("剑客", get(engine.mapScreen, "bubbleText"));
		byte[][] npcs = (byte[][]) get(engine.mapScreen, "npcTable");
		assertTrue("the beaten challenger leaves", npcs[0][4] == 3 || npcs[0][4] == 0);
	}

	@Test
	public void losingEndsTheGameAndReturnsToTheTitle() throws Exception {
		toField();
		// Only hero 0 stands, with 1 HP. If it gets the first command it attacks so the battle
		// moves on.
		for (int h = 1; h < 4; h++) {
			engine.heroStats[h][0] = 0;
		}
		engine.heroStats[0][0] = 1;
		challenge();
		if (actor() == 0) {
			command(0);
			press(OK);
		}
		waitFor(() -> canvas.state == 20 && engine.lastAction == 0);
		press(OK);
		waitFor(() -> canvas.state == 60);
	}

	@Test
	public void theBossOfTheFieldFightsAndItsScriptGoesOnAfterVictory() throws Exception {
		// The boss is fought in battle scene 1 on map 32. After victory play returns to map 4,
		// where two FIVE presses carry its script on until counters[1] becomes 1.
		toField();
		engine.encounterLock = 1;
		walkTo(20, 10);
		for (int i = 0; i < 10 && engine.state != BattleScreen.STATE_BATTLE; i++) {
			press(FIVE);
		}
		waitFor(() -> engine.state == BattleScreen.STATE_BATTLE);
		assertEquals(4, ((byte[]) get(engine, "foeIds"))[0]);
		assertEquals(1, engine.battleScene);
		assertEquals(32, engine.mapScreen.mapId);
		foe(0)[0] = 1;
		heroTurn(0);
		command(0);
		press(OK);
		waitFor(() -> phase() == WON);
		press(OK);
		assertEquals(4, engine.mapScreen.mapId);
		waitFor(() -> engine.mapScreen.actionState == 1);
		assertEquals("艾萨克", get(engine.mapScreen, "bubbleText"));
		press(FIVE);
		press(FIVE);
		waitFor(() -> engine.counters[1] == 1);
	}
}
