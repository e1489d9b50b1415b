/*
 * Robolectric tests that drive popStar through its static cppCallJava entry, as the native game
 * sends flag/data pairs. They check the replies that come back through javaCallCpp, which
 * ShadowPopStar records as "flag data" strings in its shared sent list. start builds a fresh
 * activity with a chosen SIM operator and empties that list. send and click then idle the main
 * looper, so posted work and dialog handlers have run before each assertion. GameInterface.setPaid
 * switches billing replies between unpaid and paid.
 */
package com.torririo.popstar;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import cn.cmgame.billing.api.GameInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPopStar.class)
public class PopStarTest {
	popStar activity;

	/** Starts popStar as Android does, with a SIM of the given operator. */
	static popStar start(String operator) {
		// myApp.m_tel is static, so a value left by an earlier start would carry over; it is set
		// back to "0" before each build.
		myApp.m_tel = "0";
		ActivityController<popStar> c = Robolectric.buildActivity(popStar.class);
		// The operator must be on the shadow before setup runs onCreate; at this point the
		// activity has only been built, not created.
		shadowOf((TelephonyManager) c.get().getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator(operator);
		ShadowPopStar.sent.clear();
		return c.setup().get();
	}

	/** Sends a message the way the C++ game does. */
	static void send(int flag, String data) {
		popStar.cppCallJava(flag, data);
		shadowOf(getMainLooper()).idle();
	}

	static void click(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Before
	public void setUp() {
		activity = start("46000");
	}

	@Test
	public void startsWithGameViewAndBilling() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof CmgameApplication);
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof LuaGLSurfaceView);
		assertEquals("1", myApp.m_music);
	}

	@Test
	public void payBillsTheIndexAndAnswersCpp() {
		send(15, null);
		// Flag 15 answers "15 0", and its toast names billing index 002, the same index that
		// billingIndexForEachPayPoint maps to 15.
		assertEquals("[15 0]", ShadowPopStar.sent.toString());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("[002]"));
		GameInterface.setPaid(true);
		// setPaid is static, so finally resets it; otherwise a failure here would leave later
		// tests billing as paid.
		try {
			send(18, null);
		} finally {
			GameInterface.setPaid(false);
		}
		// Index 1, because entry 0 is the reply to flag 15.
		assertEquals("18 suc", ShadowPopStar.sent.get(1));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("[007]"));
	}

	@Test
	public void billingIndexForEachPayPoint() {
		int[] points = {11, 12, 13, 14, 15, 16, 17, 18, 19, 20};
		String[] indexes = {"006", "010", "005", "001", "002", "003", "004", "007", "008", "009"};
		for (int i = 0; i < points.length; i++) {
			assertEquals(indexes[i], Util.getBillingIndex(points[i]));
		}
	}

	@Test
	public void exitPromptCancelKeepsTheGame() {
		for (int flag : new int[] {1001, 1002}) {
			send(flag, null);
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			click(DialogInterface.BUTTON_NEGATIVE);
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			assertFalse(activity.isFinishing());
		}
	}

	@Test
	public void restartPromptAnswersSureOrCancel() {
		send(1008, null);
		click(DialogInterface.BUTTON_POSITIVE);
		send(1008, null);
		click(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[1008 sure, 1008 cancel]", ShadowPopStar.sent.toString());
	}

	@Test
	public void vibratesForTheGivenTime() {
		send(12342, "300");
		assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void settingsGoToCpp() {
		send(10000, null);
		assertEquals("[10000 1001]", ShadowPopStar.sent.toString());
	}

	@Test
	public void telephoneOperators() {
		// Each pair is an operator code and the last digit of the reply. 46001 gives 1002, 46003
		// gives 1003, and an unknown operator gives 1000; setUp's 46000 gives 1001.
		String[][] cases = {{"46001", "2"}, {"46003", "3"}, {"31026", "0"}};
		for (String[] c : cases) {
			// start clears sent, so each case sees only its own reply.
			activity = start(c[0]);
			send(10000, null);
			assertEquals("[10000 100" + c[1] + "]", ShadowPopStar.sent.toString());
		}
	}

	@Test
	public void moreGamesHandsOnToTheSdk() {
		activity.mapp.onMoreGame(0);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void orderIdIsPrefixAndTime() {
		long before = System.currentTimeMillis();
		String id = Util.getOrderID();
		assertTrue(id.startsWith("popstaryinhe"));
		// 12 is the length of "popstaryinhe"; the rest must parse as a millisecond time taken
		// during the call.
		long time = Long.parseLong(id.substring(12));
		assertTrue(time >= before && time <= System.currentTimeMillis());
	}
}
