/*
 * Exercises the map's two menus. BACK opens the six-tab game menu: items, equipment, magic, status
 * and hints, with the offer on tab 5. OK opens the system menu, a six-row ring. openGameMenu,
 * openTab and cursorTo share the cursor state on the map screen, so each test opens its panel
 * through them before it presses keys. Stats are set on the engine before a menu opens, and the
 * results are read back from the engine's arrays and from private map fields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameTestBase {

	/**
	 * BACK opens the game menu, and RIGHT then turns through the tabs until mainIndex matches. The
	 * counter fails the test after six presses, since the ring has only six tabs.
	 */
	void openGameMenu(int tab) throws Exception {
		press(BACK);
		waitFor(() -> engine.mapScreen.menuState == 2);
		for (int i = 0; mapInt("mainIndex") != tab; i++) {
			assertTrue(i < 6);
			press(RIGHT);
		}
	}

	void openTab(int tab) throws Exception {
		openGameMenu(tab);
		press(OK);
		// A nonzero styleIndex means a panel has opened; the tab decides which one, for example 1
		// for items and 2 for equipment.
		waitFor(() -> mapInt("styleIndex") != 0);
	}

	/**
	 * Finds the item's position in inventory[0] and then moves listCursor onto it. An item that is
	 * not carried runs the search past the end, and elementAt then throws.
	 */
	void cursorTo(int item) throws Exception {
		int at = 0;
		while (((int[]) engine.inventory[0].elementAt(at))[0] != item) {
			at++;
		}
		while (engine.mapScreen.listCursor != at) {
			press(engine.mapScreen.listCursor < at ? DOWN : UP);
		}
	}

	@Test
	public void theGameMenuTurnsThroughSixTabsAndCloses() throws Exception {
		toMapAfterOpening();
		openGameMenu(5);
		assertEquals(16, engine.mapScreen.actionState);
		// Starting on tab 5, six RIGHT presses wrap to 0 and go round to 5 again, so the ring
		// closes both ways; LEFT from 5 then gives 4.
		for (int tab = 0; tab < 6; tab++) {
			press(RIGHT);
			assertEquals(tab, mapInt("mainIndex"));
		}
		press(LEFT);
		assertEquals(4, mapInt("mainIndex"));
		assertEquals("提示", engine.texts[0][4]);
		press(BACK);
		assertEquals(0, engine.mapScreen.menuState);
		assertEquals(0, engine.mapScreen.actionState);
	}

	@Test
	public void itemsListEachCategoryPageDescriptionsAndHealUntilFull() throws Exception {
		toMapAfterOpening();
		// Health starts at 60. Each herb adds 50, capped at the maximum: 60 becomes 110, the
		// second herb gives 130, and a third finds nothing to heal.
		engine.heroStats[0][0] = 60;
		openTab(0);
		assertEquals(1, mapInt("styleIndex"));
		// Five RIGHT presses visit tabs 1 to 4 and then wrap to 0, which is why the check uses tab
		// % 5.
		for (int tab = 1; tab <= 5; tab++) {
			press(RIGHT);
			assertEquals(tab % 5, engine.itemTab);
		}
		cursorTo(14);
		assertTrue(engine.infoPages.length > 2);
		// Item 14 has more than two description pages, and the '1' key turns them.
		press('1');
		assertEquals(2, engine.infoPage);
		cursorTo(0);
		int herbs = count(0, 0);
		press(OK);
		assertEquals(6, mapInt("styleIndex"));
		press(OK);
		assertEquals(110, engine.heroStats[0][0]);
		assertEquals(herbs - 1, count(0, 0));
		waitFor(() -> mapInt("styleIndex") == 1);
		press(OK);
		press(OK);
		assertEquals(130, engine.heroStats[0][0]);
		waitFor(() -> mapInt("styleIndex") == 1);
		press(OK);
		// The key is held until the row shows its no-effect text, so that the check on the
		// unchanged herb count comes after the refusal.
		canvas.keyPressed(OK);
		waitFor(() -> "没有效果".equals(((String[]) get(engine.mapScreen, "rowTexts"))[0]));
		canvas.keyReleased(OK);
		assertEquals(130, engine.heroStats[0][0]);
		assertEquals(herbs - 2, count(0, 0));
	}

	@Test
	public void theLastOfAnItemIsUsedUpAndTheListStaysUsable() throws Exception {
		toMapAfterOpening();
		// With health at 1 the item always has an effect. Removing all copies but one makes this
		// use the last copy, which must leave the list and pull listCursor back onto the new final
		// row.
		engine.heroStats[0][0] = 1;
		int last = ((int[]) engine.inventory[0].lastElement())[0];
		engine.removeItem(0, last, count(0, last) - 1);
		openTab(0);
		cursorTo(last);
		press(OK);
		press(OK);
		waitFor(() -> mapInt("styleIndex") == 1);
		assertEquals(0, count(0, last));
		assertEquals(engine.inventory[0].size() - 1, engine.mapScreen.listCursor);
		press(OK);
		assertEquals("浮石 is now last: its town choice opens", 14, mapInt("styleIndex"));
	}

	@Test
	public void theFloatingStoneTeleportsToTheTown() throws Exception {
		toField();
		int stones = count(0, 14);
		openTab(0);
		cursorTo(14);
		press(OK);
		assertEquals(14, mapInt("styleIndex"));
		// Index 0 of the teleport choice is the town. Confirming it sets teleporting, plays the
		// effect frames, then moves the hero to map 3 at 13,17 and uses up one stone.
		assertEquals(0, mapInt("teleportIndex"));
		press(OK);
		assertTrue((Boolean) get(engine.mapScreen, "teleporting"));
		waitFor(() -> engine.effectFrame > 2);
		waitFor(() -> engine.mapScreen.mapId == 3 && !(Boolean) get(engine.mapScreen, "teleporting"));
		assertEquals(13, cellX());
		assertEquals(17, cellY());
		assertEquals(stones - 1, count(0, 14));
	}

	@Test
	public void equipmentListsWhatEachHeroMayWearAndSwapsIt() throws Exception {
		toMapAfterOpening();
		openTab(1);
		assertEquals(2, mapInt("styleIndex"));
		press(OK);
		// The indices point into inventory[1] at the items the current hero may wear in the chosen
		// slot. For hero 0 there is only item 4, and statDelta previews its gain: +5 at index 2
		// and +7 at index 4.
		byte[] list = (byte[]) get(engine.mapScreen, "filteredIndices");
		assertEquals(1, list.length);
		assertEquals(4, ((int[]) engine.inventory[1].elementAt(list[0]))[0]);
		assertArrayEquals(new short[] {0, 0, 5, 0, 7, 0, 0, 0}, engine.mapScreen.statDelta);
		short attack = engine.heroStats[0][4];
		press(OK);
		assertEquals(4, engine.equipment[0][0]);
		assertEquals(attack + 7, engine.heroStats[0][4]);
		// Equipping swaps the items: the weapon that was worn, item 0, goes back into the bag, and
		// item 4 leaves it.
		assertEquals(1, count(1, 0));
		assertEquals(0, count(1, 4));
		press(RIGHT);
		assertEquals(1, mapInt("heroIndex"));
		press(OK);
		// With nothing wearable the list is null rather than empty.
		assertNull("no weapon for 洛丽塔's main hand", get(engine.mapScreen, "filteredIndices"));
		press(BACK);
		// Three DOWN presses move to slot 3, whose list reads from inventory[3]. Equipping item 2
		// there returns item 0 in the same way.
		press(DOWN);
		press(DOWN);
		press(DOWN);
		press(OK);
		assertEquals(2, ((int[]) engine.inventory[3].elementAt(((byte[]) get(engine.mapScreen, "filteredIndices"))[0]))[0]);
		press(OK);
		assertEquals(2, engine.equipment[1][3]);
		assertEquals(1, count(3, 0));
	}

	@Test
	public void magicHealsCostsManaAndBuffs() throws Exception {
		toMapAfterOpening();
		engine.heroStats[0][0] = 10;
		engine.heroStats[2][0] = 10;
		openTab(2);
		assertEquals(3, mapInt("styleIndex"));
		press(RIGHT);
		assertEquals(1, mapInt("menuPage"));
		// Hero 1 casts on page 1 and pays from heroStats[1][2]. The first spell heals 40 plus the
		// caster's stat 6 and costs 4; the one at skillCursor 3 heals 30 plus stat 6 and costs 10
		// more, 14 in all.
		int mana = engine.heroStats[1][2];
		press(OK);
		assertEquals(6, mapInt("styleIndex"));
		press(OK);
		assertEquals(10 + 40 + engine.heroStats[1][6], engine.heroStats[0][0]);
		assertEquals(mana - 4, engine.heroStats[1][2]);
		press(BACK);
		assertEquals(3, mapInt("styleIndex"));
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(3, engine.skillCursor);
		press(OK);
		press(OK);
		assertEquals(10 + 30 + engine.heroStats[1][6], engine.heroStats[2][0]);
		assertEquals(mana - 14, engine.heroStats[1][2]);
		// With mana at 0 the cast is refused with a popup. The key is held until the popup
		// appears, and the panel then returns to the spell list without spending anything.
		engine.heroStats[1][2] = 0;
		canvas.keyPressed(OK);
		waitFor(() -> "法力值不足！".equals(get(engine, "popupText")));
		canvas.keyReleased(OK);
		waitFor(() -> mapInt("styleIndex") == 3);
		assertEquals(0, engine.heroStats[1][2]);
		press(RIGHT);
		press(RIGHT);
		press(DOWN);
		press(DOWN);
		short maxMana = engine.heroStats[1][3];
		press(OK);
		assertEquals(6, mapInt("styleIndex"));
		press(OK);
		assertEquals(5, engine.heroStatus[1][7]);
		assertEquals(5, engine.heroStatus[3][7]);
		// The buff sets status 7 to 5 on heroes 1 and 3, but not on hero 0, and raises hero 1's
		// maximum mana by a fifth. For example, 50 becomes 50 + 50 * 20 / 100 = 60.
		assertEquals(maxMana + maxMana * 20 / 100, engine.heroStats[1][3]);
		assertEquals(0, engine.heroStatus[0][7]);
	}

	@Test
	public void statusShowsEachHeroWithBuffIcons() throws Exception {
		toMapAfterOpening();
		// A nonzero status on hero 2 makes the panel load its buff icons.
		engine.heroStatus[2][3] = 3;
		openTab(3);
		assertEquals(4, mapInt("styleIndex"));
		assertNotNull(engine.buffIcons);
		// The array is read once. After two RIGHT presses the same StringBuffers hold hero 2's
		// values, which shows the panel rewrites them in place for each hero.
		StringBuffer[] values = (StringBuffer[]) get(engine.mapScreen, "leftStats");
		assertEquals(" " + engine.heroStats[0][4], values[1].toString());
		press(RIGHT);
		press(RIGHT);
		assertEquals(2, mapInt("rowIndex"));
		assertEquals(" " + engine.heroStats[2][4], values[1].toString());
	}

	@Test
	public void hintsShowThePageOfTheStory() throws Exception {
		toMapAfterOpening();
		openTab(4);
		assertEquals(5, mapInt("styleIndex"));
		assertEquals(2, canvas.menuItems.length);
		// counters[1] picks which of the two hint pages matches the story so far.
		assertTrue(canvas.menuItems[engine.counters[1]].startsWith("去东边的塔法平原"));
		press(BACK);
		assertEquals(0, mapInt("styleIndex"));
	}

	@Test
	public void theSystemMenuTurnsItsRingAndEachRowWorks() throws Exception {
		toMapAfterOpening();
		press(OK);
		waitFor(() -> engine.mapScreen.menuState == 1);
		// In the ring DOWN from 0 gives 1, and UP twice from 1 goes through 0 to 5, the about row.
		press(DOWN);
		assertEquals(1, mapInt("mainIndex"));
		press(UP);
		press(UP);
		assertEquals(5, mapInt("mainIndex"));
		press(OK);
		assertEquals(BattleScreen.STATE_ABOUT, engine.state);
		press(BACK);
		assertEquals(BattleScreen.STATE_MAP, engine.state);
		assertEquals(1, engine.mapScreen.menuState);
		press(UP);
		boolean music = canvas.musicOn;
		press(OK);
		assertEquals(!music, canvas.musicOn);
		// Row 3 opens the title screen's help page (state 60, subState 4). BACK from there returns
		// to the map (state 30) with the system menu still open.
		press(UP);
		press(OK);
		assertEquals(60, canvas.state);
		assertEquals(4, get(canvas, "subState"));
		press(BACK);
		assertEquals(30, canvas.state);
		assertEquals(1, engine.mapScreen.menuState);
		// Three DOWN presses from row 3 go through 4 and 5 and wrap to 0, the row that closes the
		// menu.
		press(DOWN);
		press(DOWN);
		press(DOWN);
		assertEquals(0, mapInt("mainIndex"));
		press(OK);
		assertEquals(0, engine.mapScreen.menuState);
		assertEquals(0, engine.mapScreen.actionState);
	}
}
