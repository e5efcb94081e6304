/*
 * Drives the main menu activity MWCloud under Robolectric. The work buttons in WORK must stay
 * disabled without a login and after a licence refusal, and the mode chooser must honour a
 * password saved through PasOptions. Mode choices go through the real butMode button and its
 * newest dialog. The stored mode is read back from ComMod.setOptions, so each assertion sees what
 * the screen itself wrote.
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/**
	 * Every button that locked() checks; a single enabled one counts as unlocked.
	 */
	private static final int[] WORK = {R.id.butListPrh, R.id.butListNkl, R.id.butListVnk, R.id.butListMM,
			R.id.butListTov, R.id.butListKl, R.id.butListStore, R.id.butReport};

	/**
	 * True only when all WORK buttons are disabled; it returns false at the first enabled one.
	 */
	private static boolean locked(MWCloud menu) {
		for (int id : WORK) {
			if (menu.findViewById(id).isEnabled()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Opens the mode list by clicking butMode, then clicks the row at index item in the newest
	 * dialog, passing the index as the row id too.
	 */
	private static void chooseMode(MWCloud menu, int item) {
		menu.findViewById(R.id.butMode).performClick();
		AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
		modes.getListView().performItemClick(null, item, item);
	}

	private static int mode() {
		return ComMod.setOptions.getInt("mode", 0);
	}

	@Test
	public void withoutLoginTheWorkButtonsAreLocked() {
		assertTrue(locked(Robolectric.buildActivity(MWCloud.class).setup().get()));
	}

	@Test
	public void licenceRefusalLocksTheWorkButtonsAndAModeSwitchKeepsThemLocked() {
		MWCloud menu = Harness.login();
		Harness.idleUntil(() -> locked(menu));
		chooseMode(menu, 0);
		chooseMode(menu, 1);
		// Choosing row 0 and then row 1 still leaves the stored mode at 0, and the lock holds
		// after both switches.
		assertEquals(0, mode());
		Harness.idleUntil(() -> locked(menu));
	}

	@Test
	public void modePasswordGuardsTheModeSwitch() {
		MWCloud menu = Harness.login();
		PasOptions pas = Robolectric.buildActivity(PasOptions.class).setup().get();
		((EditText) pas.findViewById(R.id.editPass)).setText(" 1234 ");
		pas.findViewById(R.id.butSavePass).performClick();
		assertTrue(pas.isFinishing());
		assertEquals("1234", menu.getSharedPreferences("options", Context.MODE_PRIVATE)
				.getString("password_mode", ""));

		chooseMode(menu, 0);
		// A wrong password leaves the mode at its default 0; the right one switches it to 1 and
		// disables butActivProg.
		askedPassword("4321");
		assertEquals(0, mode());
		chooseMode(menu, 0);
		askedPassword("1234");
		assertEquals(1, mode());
		assertFalse(menu.findViewById(R.id.butActivProg).isEnabled());
	}

	private static void askedPassword(String typed) {
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The password field is found by walking the dialog's view tree, so no view id is needed.
		EditText input = findEditText(ask.getWindow().getDecorView());
		input.setText(typed);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idleFor(50);
	}

	/**
	 * Depth-first search that returns the first EditText in child order, or null when the tree has
	 * none.
	 */
	private static EditText findEditText(android.view.View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = findEditText(g.getChildAt(i));
				if (e != null) {
					return e;
				}
			}
		}
		return null;
	}
}
