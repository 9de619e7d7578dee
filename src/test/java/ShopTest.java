/*
 * Exercises the paid parts of the game: the shops, where buying spends gold, and the SMS offers.
 * It also covers pausing when the display switches away, and the promotion link on the about
 * screen. Each scene is reached by walking to an NPC and holding the talk key until the engine
 * changes state. The sender and the host are replaced where a test needs the SMS to succeed or the
 * page request to be recorded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class ShopTest extends GameTestBase {

	@Test
	public void theTownShopSellsForGoldRefusesWithoutAndGoesBack() throws Exception {
		toMapAfterOpening();
		walkTo(13, 16);
		// The shopkeeper blocks the step, so the call only turns the hero to face him.
		step(LEFT);
		engine.gold = 45;
		int herbs = count(0, 0);
		pressUntil(FIVE, () -> engine.state == BattleScreen.STATE_SHOP);
		assertEquals(0, engine.itemTab);
		assertEquals(0, engine.shopCursor);
		// Item 0 costs 10, so 45 gold becomes 35. The third row, item 2, costs more than what is
		// left and is refused without charging.
		press(OK);
		assertEquals(35, engine.gold);
		assertEquals(herbs + 1, count(0, 0));
		press(DOWN);
		press(DOWN);
		press(OK);
		assertEquals("金钱不足！", get(engine, "popupText"));
		assertEquals(35, engine.gold);
		assertEquals(0, count(0, 2));
		press(BACK);
		assertEquals(BattleScreen.STATE_MAP, engine.state);
		waitFor(() -> canvas.icon == null && engine.mapScreen.actionState == 0);
		// A second talk must open the shop again once the map has settled after the first visit.
		pressUntil(FIVE, () -> engine.state == BattleScreen.STATE_SHOP);
	}

	@Test
	public void theSmithSellsWeapons() throws Exception {
		toMapAfterOpening();
		walkTo(16, 16);
		walkTo(16, 13);
		walkTo(18, 13);
		step(UP);
		// Exactly enough for the first weapon, which leaves gold at 0.
		engine.gold = 100;
		pressUntil(FIVE, () -> engine.state == BattleScreen.STATE_SHOP);
		assertEquals(1, engine.itemTab);
		press(OK);
		assertEquals(0, engine.gold);
		assertEquals(1, count(1, 0));
	}

	@Test
	public void theGameMenuOfferSendsTheSmsAndUnpaidGrantsNothing() throws Exception {
		toMapAfterOpening();
		int gold = engine.gold;
		press(BACK);
		waitFor(() -> engine.mapScreen.menuState == 2);
		// OK on the game menu's first tab opens the offer screen. RIGHT changes the offer id to 1,
		// and LEFT returns to the first one before sending.
		press(OK);
		assertEquals(BattleScreen.STATE_OFFER, engine.state);
		press(RIGHT);
		assertEquals((byte) 1, get(engine, "purchaseId"));
		press(LEFT);
		press(OK);
		waitFor(() -> engine.state == BattleScreen.STATE_MAP);
		assertEquals("10660001", SmsSender.getInstance().address);
		// In the headless host the send fails. The popup reports it, no gold is granted, and the
		// game menu is shown again.
		assertEquals("短信发送失败，购买未完成。", get(engine, "popupText"));
		assertEquals(gold, engine.gold);
		assertEquals(2, engine.mapScreen.menuState);
	}

	@Test
	public void theMessengersOfferIsFixedAndPaidItGrantsItsGoods() throws Exception {
		// A sender whose sendOrder always reports success. The test relies on constructing it
		// being enough for the game to use it in this offer.
		new SmsSender() {
			public boolean sendOrder(int cmdID) {
				return true;
			}
		};
		toMapAfterOpening();
		walkTo(16, 16);
		walkTo(16, 17);
		walkTo(20, 17);
		step(DOWN);
		int potions = count(0, 4);
		pressUntil(FIVE, () -> engine.state == BattleScreen.STATE_OFFER);
		// The messenger's offer is fixed at 3, and RIGHT does not change it.
		assertEquals((byte) 3, get(engine, "purchaseId"));
		press(RIGHT);
		assertEquals((byte) 3, get(engine, "purchaseId"));
		press(OK);
		waitFor(() -> engine.state == BattleScreen.STATE_MAP);
		// A paid offer 3 grants ten of item 4 and sets bit 3 in defaultRecord[7].
		assertEquals(potions + 10, count(0, 4));
		assertEquals(1 << 3, engine.defaultRecord[7]);
	}

	@Test
	public void hidingTheGamePausesItAndAKeyGoesOn() throws Exception {
		toMapAfterOpening();
		Display.getDisplay(midlet).setCurrent(new Form("other"));
		// Showing another screen pauses the game in state 100. Showing the canvas again leaves the
		// engine waiting in state 99 and keeps the map state to resume.
		waitFor(() -> canvas.state == 100);
		Display.getDisplay(midlet).setCurrent(canvas);
		waitFor(() -> canvas.state == 30 && engine.state == 99);
		assertEquals(BattleScreen.STATE_MAP, canvas.stateBeforePause);
		Thread.sleep(300);
		press(DOWN);
		assertEquals(BattleScreen.STATE_MAP, engine.state);
		assertTrue(step(RIGHT));
	}

	@Test
	public void thePromotionAsksTheHostToOpenItsPageAndEndsTheProgram() throws Exception {
		// The host is wrapped in a proxy. Its platformRequest records the address and returns
		// false, and every other call is forwarded to the real host.
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		final String[] asked = new String[1];
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
					if (method.getName().equals("platformRequest")) {
						asked[0] = (String) args[0];
						return false;
					}
					return method.invoke(host, args);
				}));
		toMapAfterOpening();
		press(OK);
		waitFor(() -> engine.mapScreen.menuState == 1);
		press(UP);
		press(OK);
		assertEquals(BattleScreen.STATE_ABOUT, engine.state);
		// OK on the about screen makes the page request and then ends the MIDlet, so the shared
		// teardown is skipped.
		press(OK);
		waitFor(() -> (Boolean) get(midlet, "destroyed"));
		assertEquals("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4", asked[0]);
		canvas = null;
	}
}
