/*
 * Robolectric tests for two list screens and their cards: the counterparty list Klients with its
 * card EditKl, and the store list Stores with its card EditStore. Each list is used both as a
 * managing screen, with defAction 2, and as a picker, with flagAll false, that hands the tapped
 * record back. Each test logs in, creates its records through Harness with a random suffix,
 * narrows the list by searching that suffix, and compares names taken from the adapter's KlientRec
 * items. The helpers open a list and wait for its adapter, and they run cards offline to check
 * that a failed load disables saving and a failed save leaves the card open.
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.dorvevio.mwcloud.rec.KlientRec;

/** Counterparties and stores: lists, cards and pickers. */
@RunWith(RobolectricTestRunner.class)
public class KlientsStoresTest {
	/**
	 * "Q" followed by the first six characters of a random UUID. Its first group is hex, so there
	 * is no dash, and the result is upper-cased.
	 */
	private final String sfx = "Q" + UUID.randomUUID().toString().substring(0, 6).toUpperCase();

	@Before
	public void login() {
		Harness.login();
	}

	@Test
	public void counterpartiesOfEachTypeShowTheirBalance() {
		LocalDate today = LocalDate.now();
		// The expected balances follow from these amounts. Supplier: 10 × 10 less the 40 paid
		// gives 60. Buyer: 3 × 10 gives 30. Settled pays 25 each way and shows nothing. Cash is
		// created with type 2, so it appears only under the second spinner position.
		long supplier = Harness.klient("Supplier " + sfx, 1);
		Harness.doc("prh", today, supplier, 1, 1, 10, 10, 0);
		Harness.pay(today, 1, supplier, 40);
		long buyer = Harness.klient("Buyer " + sfx, 1);
		Harness.doc("nkl", today, buyer, 1, 1, 3, 0, 10);
		long settled = Harness.klient("Settled " + sfx, 1);
		Harness.pay(today, settled, 1, 25);
		Harness.pay(today, 1, settled, 25);
		long cash = Harness.klient("Cash " + sfx, 2);
		Harness.pay(today, cash, 1, 50);

		Klients klients = open(Klients.class, new Intent().putExtra("accountType", 1).putExtra("defAction", 2));
		ListView list = klients.findViewById(R.id.listKlients);
		// The suffix is searched in lower case, and the three type-1 records must come back in
		// name order.
		Harness.find(klients, sfx.toLowerCase());
		Harness.idleUntil(() -> names(list).equals(List.of("Buyer " + sfx, "Settled " + sfx, "Supplier " + sfx)));
		assertEquals(klients.getString(R.string.stLabRep38) + " " + ComMod.fSum.format(30.0), Harness.cell(list, 0, R.id.textDolg));
		assertEquals("", Harness.cell(list, 1, R.id.textDolg));
		assertEquals(klients.getString(R.string.stLabRep39) + " " + ComMod.fSum.format(60.0), Harness.cell(list, 2, R.id.textDolg));

		Spinner type = klients.findViewById(R.id.spinType);
		assertTrue(type.isEnabled());
		// Spinner position 1 lists type 2, where Cash's 50 appears as −50 after stLabRep40.
		type.setSelection(1);
		Harness.idleUntil(() -> names(list).equals(List.of("Cash " + sfx)));
		assertEquals(klients.getString(R.string.stLabRep40) + " " + ComMod.fSum.format(-50.0), Harness.cell(list, 0, R.id.textDolg));
	}

	@Test
	public void newAndEditedCounterpartyShowInTheListOfItsType() {
		Klients klients = open(Klients.class, new Intent().putExtra("accountType", 2).putExtra("defAction", 2));
		ListView list = klients.findViewById(R.id.listKlients);
		Harness.find(klients, sfx);
		klients.findViewById(R.id.butAdd).performClick();
		// A new card is opened with id -1, and the add button passes the list's accountType 2 on
		// to it.
		EditKl card = Harness.card(klients, EditKl.class, -1);
		assertEquals(2, shadowOf(klients).peekNextStartedActivityForResult().intent.getIntExtra("accountType", 0));
		Harness.idleFor(300);
		Harness.type(card, R.id.editNameKl, "Till " + sfx);
		Harness.type(card, R.id.editPrimKl, "front");
		Harness.save(klients, card);
		Harness.idleUntil(() -> names(list).equals(List.of("Till " + sfx)));

		list.performItemClick(null, 0, 0);
		EditKl edit = Harness.card(klients, EditKl.class, ((KlientRec) list.getAdapter().getItem(0)).id);
		// Waiting for the stored note "front" makes sure the record has loaded before the name is
		// retyped.
		Harness.idleUntil(() -> Harness.text(edit, R.id.editPrimKl).equals("front"));
		assertEquals("Till " + sfx, Harness.text(edit, R.id.editNameKl));
		Harness.type(edit, R.id.editNameKl, "Safe " + sfx);
		Harness.save(klients, edit);
		Harness.idleUntil(() -> names(list).equals(List.of("Safe " + sfx)));
	}

	@Test
	public void deleteAsksFirstThenTheCounterpartyLeavesTheList() {
		Harness.klient("Gone " + sfx, 1);
		Klients klients = open(Klients.class, new Intent().putExtra("accountType", 1).putExtra("defAction", 2));
		ListView list = klients.findViewById(R.id.listKlients);
		Harness.find(klients, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		// Context item 1 asks for deletion, and Harness.confirm answers the dialog. After that the
		// search must return nothing.
		Harness.longPress(list, 0, 1);
		Harness.confirm();
		Harness.idleUntil(() -> names(list).isEmpty());
	}

	@Test
	public void asAPickerATapHandsTheCounterpartyBack() {
		long id = Harness.klient("Picked " + sfx, 1);
		Klients klients = open(Klients.class, new Intent().putExtra("accountType", 1).putExtra("flagAll", false));
		ListView list = klients.findViewById(R.id.listKlients);
		// Opened as a picker, the type spinner is disabled. A tap returns selKlCode, selKlName and
		// selKlGroup.
		assertFalse(klients.findViewById(R.id.spinType).isEnabled());
		Harness.find(klients, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		list.performItemClick(null, 0, 0);
		Intent back = Harness.picked(klients);
		assertEquals(id, back.getLongExtra("selKlCode", 0));
		assertEquals("Picked " + sfx, back.getStringExtra("selKlName"));
		assertEquals(1, back.getIntExtra("selKlGroup", 0));
	}

	@Test
	public void storesListSearchNewAndEdit() {
		Stores stores = open(Stores.class, new Intent().putExtra("accountType", 1).putExtra("defAction", 2));
		ListView list = stores.findViewById(R.id.listKlients);
		boolean store1 = false;
		// Before any search, the default store with id 1 must be among the rows.
		for (int i = 0; i < list.getAdapter().getCount(); i++) store1 |= ((KlientRec) list.getAdapter().getItem(i)).id == 1;
		assertTrue("the default store is listed", store1);
		Harness.find(stores, sfx.toLowerCase());
		// The suffix matches nothing yet, so the store created next must end up as the only row.
		Harness.idleUntil(() -> names(list).isEmpty());
		stores.findViewById(R.id.butAdd).performClick();
		EditStore card = Harness.card(stores, EditStore.class, -1);
		Harness.idleFor(300);
		Harness.type(card, R.id.editNameKl, "Depot " + sfx);
		Harness.type(card, R.id.editPrimKl, "north");
		Harness.save(stores, card);
		Harness.idleUntil(() -> names(list).equals(List.of("Depot " + sfx)));

		list.performItemClick(null, 0, 0);
		EditStore edit = Harness.card(stores, EditStore.class, ((KlientRec) list.getAdapter().getItem(0)).id);
		Harness.idleUntil(() -> Harness.text(edit, R.id.editPrimKl).equals("north"));
		Harness.type(edit, R.id.editNameKl, "Yard " + sfx);
		Harness.save(stores, edit);
		Harness.idleUntil(() -> names(list).equals(List.of("Yard " + sfx)));
	}

	@Test
	public void storeDeleteAsksFirstThenTheStoreLeavesTheList() {
		Harness.store("Closed " + sfx);
		// Opened with only defAction 2, the store list still shows the delete item at context
		// position 1.
		Stores stores = open(Stores.class, new Intent().putExtra("defAction", 2));
		ListView list = stores.findViewById(R.id.listKlients);
		Harness.find(stores, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		Harness.longPress(list, 0, 1);
		Harness.confirm();
		Harness.idleUntil(() -> names(list).isEmpty());
	}

	@Test
	public void asAPickerATapHandsTheStoreBack() {
		long id = Harness.store("Shelf " + sfx);
		Stores stores = open(Stores.class, new Intent().putExtra("accountType", 1).putExtra("flagAll", false));
		ListView list = stores.findViewById(R.id.listKlients);
		Harness.find(stores, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		list.performItemClick(null, 0, 0);
		// A tapped store returns its id as selKlCode and its name as selKlName.
		Intent back = Harness.picked(stores);
		assertEquals(id, back.getLongExtra("selKlCode", 0));
		assertEquals("Shelf " + sfx, back.getStringExtra("selKlName"));
	}

	@Test
	public void cardsThatCouldNotLoadCannotBeSavedOverTheRecord() {
		// Each card class is checked against a fresh record of its own kind.
		unloaded(EditKl.class, Harness.klient("Kept " + sfx, 1));
		unloaded(EditStore.class, Harness.store("Kept " + sfx));
	}

	@Test
	public void cardSavesThatCannotReachTheServerSaySoAndKeepTheCard() {
		unsaved(EditKl.class, Harness.klient("Kept " + sfx, 1));
		unsaved(EditStore.class, Harness.store("Kept " + sfx));
	}

	// ---- helpers ----

	private static void unloaded(Class<? extends AppCompatActivity> screen, long id) {
		// Clearing toasts first stops an earlier stLabRep78 from ending the wait too early.
		ShadowToast.reset();
		Harness.offline(() -> {
			// SelID is passed as an int here, cast from the long id.
			AppCompatActivity card = Harness.start(screen, new Intent().putExtra("SelID", (int) id));
			Harness.idleUntil(() -> card.getString(R.string.stLabRep78).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(card.findViewById(R.id.butSave).isEnabled());
		});
	}

	private void unsaved(Class<? extends AppCompatActivity> screen, long id) {
		AppCompatActivity card = Harness.start(screen, new Intent().putExtra("SelID", (int) id));
		// The card loads online first. Toasts are reset only afterwards, so the stMes02 being
		// waited for must come from the offline save.
		Harness.idleUntil(() -> Harness.text(card, R.id.editNameKl).equals("Kept " + sfx));
		ShadowToast.reset();
		Harness.offline(() -> {
			card.findViewById(R.id.butSave).performClick();
			Harness.idleUntil(() -> card.getString(R.string.stMes02).equals(ShadowToast.getTextOfLatestToast()));
		});
		assertFalse(card.isFinishing());
	}

	private static <T extends AppCompatActivity> T open(Class<T> screen, Intent intent) {
		T a = Harness.start(screen, intent);
		ListView list = a.findViewById(R.id.listKlients);
		// Waits for the list's adapter, then idles 300 ms more before handing the screen back.
		Harness.idleUntil(() -> list.getAdapter() != null);
		Harness.idleFor(300);
		return a;
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		// A null adapter gives an empty list rather than an exception, so the list can be polled
		// while it is still loading.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(((KlientRec) list.getAdapter().getItem(i)).name);
		}
		return out;
	}

}
