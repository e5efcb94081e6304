package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dorvevio.mwcloud.rec.KlientRec;

/** Counterparties and stores: lists, cards and pickers. */
@RunWith(RobolectricTestRunner.class)
public class KlientsStoresTest {
	private final String sfx = "Q" + UUID.randomUUID().toString().substring(0, 6).toUpperCase();

	@Before
	public void login() {
		Harness.login();
	}

	@Test
	public void counterpartiesOfEachTypeShowTheirBalance() {
		String today = LocalDate.now().toString();
		String supplier = klient("Supplier " + sfx, "1");
		String prh = Harness.post("insert-prh.php", "dat", today, "prim", "", "id_klients", supplier, "id_stores", "1");
		Harness.post("insert-prh-items.php", "id_z", prh, "id_goods", "1", "kol", "10", "zcen", "10", "rcen", "0");
		Harness.post("insert-money.php", "dat", today, "prim", "", "sum_m", "40", "klient_i", "1", "klient_p", supplier);
		String buyer = klient("Buyer " + sfx, "1");
		String nkl = Harness.post("insert-nkl.php", "dat", today, "prim", "", "id_klients", buyer, "id_stores", "1");
		Harness.post("insert-nkl-items.php", "id_z", nkl, "id_goods", "1", "kol", "3", "zcen", "0", "rcen", "10");
		String settled = klient("Settled " + sfx, "1");
		Harness.post("insert-money.php", "dat", today, "prim", "", "sum_m", "25", "klient_i", settled, "klient_p", "1");
		Harness.post("insert-money.php", "dat", today, "prim", "", "sum_m", "25", "klient_i", "1", "klient_p", settled);
		String cash = klient("Cash " + sfx, "2");
		Harness.post("insert-money.php", "dat", today, "prim", "", "sum_m", "50", "klient_i", cash, "klient_p", "1");

		Klients klients = open(Klients.class, new Intent().putExtra("accountType", 1).putExtra("defAction", 2));
		ListView list = klients.findViewById(R.id.listKlients);
		type(klients, R.id.edFind, sfx.toLowerCase());
		Harness.idleUntil(() -> names(list).equals(List.of("Buyer " + sfx, "Settled " + sfx, "Supplier " + sfx)));
		assertEquals(klients.getString(R.string.stLabRep38) + " " + ComMod.fSum.format(30.0), dolg(list, 0));
		assertEquals("", dolg(list, 1));
		assertEquals(klients.getString(R.string.stLabRep39) + " " + ComMod.fSum.format(60.0), dolg(list, 2));

		Spinner type = klients.findViewById(R.id.spinType);
		assertTrue(type.isEnabled());
		type.setSelection(1);
		Harness.idleUntil(() -> names(list).equals(List.of("Cash " + sfx)));
		assertEquals(klients.getString(R.string.stLabRep40) + " " + ComMod.fSum.format(-50.0), dolg(list, 0));
	}

	@Test
	public void newAndEditedCounterpartyShowInTheListOfItsType() {
		Klients klients = open(Klients.class, new Intent().putExtra("accountType", 2).putExtra("defAction", 2));
		ListView list = klients.findViewById(R.id.listKlients);
		type(klients, R.id.edFind, sfx);
		klients.findViewById(R.id.butAdd).performClick();
		EditKl card = card(klients, EditKl.class, -1);
		assertEquals(2, shadowOf(klients).peekNextStartedActivityForResult().intent.getIntExtra("accountType", 0));
		Harness.idleFor(300);
		type(card, R.id.editNameKl, "Till " + sfx);
		type(card, R.id.editPrimKl, "front");
		save(klients, card);
		Harness.idleUntil(() -> names(list).equals(List.of("Till " + sfx)));

		list.performItemClick(null, 0, 0);
		EditKl edit = card(klients, EditKl.class, ((KlientRec) list.getAdapter().getItem(0)).id);
		Harness.idleUntil(() -> text(edit, R.id.editPrimKl).equals("front"));
		assertEquals("Till " + sfx, text(edit, R.id.editNameKl));
		type(edit, R.id.editNameKl, "Safe " + sfx);
		save(klients, edit);
		Harness.idleUntil(() -> names(list).equals(List.of("Safe " + sfx)));
	}

	@Test
	public void deleteAsksFirstThenTheCounterpartyLeavesTheList() {
		klient("Gone " + sfx, "1");
		Klients klients = open(Klients.class, new Intent().putExtra("accountType", 1).putExtra("defAction", 2));
		ListView list = klients.findViewById(R.id.listKlients);
		type(klients, R.id.edFind, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		longPress(list, 0, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idleUntil(() -> names(list).isEmpty());
	}

	@Test
	public void asAPickerATapHandsTheCounterpartyBack() {
		String id = klient("Picked " + sfx, "1");
		Klients klients = open(Klients.class, new Intent().putExtra("accountType", 1).putExtra("flagAll", false));
		ListView list = klients.findViewById(R.id.listKlients);
		assertFalse(klients.findViewById(R.id.spinType).isEnabled());
		type(klients, R.id.edFind, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		list.performItemClick(null, 0, 0);
		Intent back = picked(klients);
		assertEquals(Long.parseLong(id), back.getLongExtra("selKlCode", 0));
		assertEquals("Picked " + sfx, back.getStringExtra("selKlName"));
		assertEquals(1, back.getIntExtra("selKlGroup", 0));
	}

	@Test
	public void storesListSearchNewAndEdit() {
		Stores stores = open(Stores.class, new Intent().putExtra("accountType", 1).putExtra("defAction", 2));
		ListView list = stores.findViewById(R.id.listKlients);
		boolean store1 = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) store1 |= ((KlientRec) list.getAdapter().getItem(i)).id == 1;
		assertTrue("the default store is listed", store1);
		type(stores, R.id.edFind, sfx.toLowerCase());
		Harness.idleUntil(() -> names(list).isEmpty());
		stores.findViewById(R.id.butAdd).performClick();
		EditStore card = card(stores, EditStore.class, -1);
		Harness.idleFor(300);
		type(card, R.id.editNameKl, "Depot " + sfx);
		type(card, R.id.editPrimKl, "north");
		save(stores, card);
		Harness.idleUntil(() -> names(list).equals(List.of("Depot " + sfx)));

		list.performItemClick(null, 0, 0);
		EditStore edit = card(stores, EditStore.class, ((KlientRec) list.getAdapter().getItem(0)).id);
		Harness.idleUntil(() -> text(edit, R.id.editPrimKl).equals("north"));
		type(edit, R.id.editNameKl, "Yard " + sfx);
		save(stores, edit);
		Harness.idleUntil(() -> names(list).equals(List.of("Yard " + sfx)));
	}

	@Test
	public void storeDeleteAsksFirstThenTheStoreLeavesTheList() {
		Harness.post("insert-store.php", "name", "Closed " + sfx, "prim", "");
		Stores stores = open(Stores.class, new Intent().putExtra("defAction", 2));
		ListView list = stores.findViewById(R.id.listKlients);
		type(stores, R.id.edFind, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		longPress(list, 0, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idleUntil(() -> names(list).isEmpty());
	}

	@Test
	public void asAPickerATapHandsTheStoreBack() {
		String id = Harness.post("insert-store.php", "name", "Shelf " + sfx, "prim", "");
		Stores stores = open(Stores.class, new Intent().putExtra("accountType", 1).putExtra("flagAll", false));
		ListView list = stores.findViewById(R.id.listKlients);
		type(stores, R.id.edFind, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		list.performItemClick(null, 0, 0);
		Intent back = picked(stores);
		assertEquals(Long.parseLong(id), back.getLongExtra("selKlCode", 0));
		assertEquals("Shelf " + sfx, back.getStringExtra("selKlName"));
	}

	// ---- helpers ----

	private static String klient(String name, String type) {
		return Harness.post("insert-klient.php", "name", name, "prim", "", "type_kl", type);
	}

	private static <T extends AppCompatActivity> T open(Class<T> screen, Intent intent) {
		T a = Harness.start(screen, intent);
		ListView list = a.findViewById(R.id.listKlients);
		Harness.idleUntil(() -> list.getAdapter() != null);
		Harness.idleFor(300);
		return a;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			out.add(((KlientRec) list.getAdapter().getItem(i)).name);
		}
		return out;
	}

	private static String dolg(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.textDolg)).getText().toString();
	}

	/** Starts the card the list asked for, with the list's extras, after checking its SelID. */
	private static <T extends AppCompatActivity> T card(Activity caller, Class<T> screen, int selId) {
		Intent it = shadowOf(caller).peekNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), it.getComponent().getClassName());
		assertEquals(selId, it.getIntExtra("SelID", 0));
		return Harness.start(screen, new Intent(it));
	}

	/** Saves the card: it closes on the server's reply, and the list gets its result. */
	private static void save(Activity caller, Activity card) {
		card.findViewById(R.id.butSave).performClick();
		Harness.idleUntil(card::isFinishing);
		ShadowActivity c = shadowOf(card);
		assertEquals(Activity.RESULT_OK, c.getResultCode());
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(started.intent, c.getResultCode(), c.getResultIntent());
	}

	private static Intent picked(Activity picker) {
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	/** Long-presses a row as the user would and picks an item (kl_menu: 0 card, 1 delete, 2 select). */
	private static void longPress(ListView list, int position, int item) {
		shadowOf(list).populateItems();
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
