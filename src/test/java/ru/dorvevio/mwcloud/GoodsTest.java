/*
 * Robolectric tests that drive the goods catalogue (Goods), the goods card (EditGood) and the
 * stock picker (RestsTree) against the server replacement through Harness. Each test first posts
 * its own goods and documents to the server, then opens a screen, types or clicks, and runs the
 * main looper until Volley's answers show in the list or card. The helpers at the end read goods
 * back from list-goods-json.php and walk the expandable list's adapter to get row names and the
 * flat positions that clicks and long-presses need.
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.net.Socket;


import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorvevio.mwcloud.rec.GoodRec;

/** Goods catalogue and picker, the goods card and the stock picker. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets its own suffix, such as
	 * "Q3F9A1C". Searching for it finds only that test's rows, whatever earlier runs left on the
	 * server.
	 */
	private final String sfx = "Q" + UUID.randomUUID().toString().substring(0, 6).toUpperCase();

	@Before
	public void login() {
		// Runs before every test: it waits for the server on port 80, stores the login and starts
		// MWCloud, so that ComMod is set up before any screen opens.
		Harness.login();
	}

	@Test
	public void catalogueGroupsByFirstLetterAndSearchesNameAndBarcode() {
		Harness.good("Alpha " + sfx, "", "", 1, 0);
		// The lowercase "apex" still lands in group "A", so the catalogue groups letters
		// regardless of case; the checks below expect two groups, A and B.
		Harness.good("apex " + sfx, "", "", 1, 0);
		Harness.good("Beta " + sfx, "", "B" + sfx, 1, 0);
		Goods goods = catalogue(new Intent().putExtra("defAction", 2));
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		find(goods, sfx);
		// The search answer arrives through the looper, so the test waits for all three rows
		// before it reads the groups.
		Harness.idleUntil(() -> names(list).size() == 3);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		assertEquals("A", a.getGroup(0));
		assertEquals(List.of("Alpha " + sfx, "apex " + sfx, "Beta " + sfx), names(list));
		// "b" plus the lowercased suffix occurs in no name, only in Beta's barcode "B" + sfx, so
		// this proves the search also matches barcodes and ignores case.
		find(goods, "b" + sfx.toLowerCase());
		Harness.idleUntil(() -> names(list).equals(List.of("Beta " + sfx)));
	}

	@Test
	public void newAndEditedGoodShowInTheCatalogueAfterTheServerHasThem() {
		Goods goods = catalogue(new Intent().putExtra("defAction", 2));
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		find(goods, sfx);
		goods.findViewById(R.id.butAdd).performClick();
		// SelID -1 is what the Add button passes for a good that does not exist yet.
		EditGood card = Harness.card(goods, EditGood.class, -1);
		// Lets the card's startup work on the looper run before the fields are typed.
		Harness.idleFor(300);
		Harness.type(card, R.id.editNameTov, "Gadget " + sfx);
		Harness.type(card, R.id.editPCen, "12,5");
		Harness.type(card, R.id.editPack, "2");
		// Harness.save checks that the card stays open until the server replies, then hands the
		// card's result back to the catalogue, which reloads.
		Harness.save(goods, card);
		Harness.idleUntil(() -> names(list).equals(List.of("Gadget " + sfx)));

		list.performItemClick(null, flat(list, "Gadget " + sfx), 0);
		card = Harness.card(goods, EditGood.class, (int) id("Gadget " + sfx));
		EditText name = card.findViewById(R.id.editNameTov);
		Harness.idleUntil(() -> name.getText().toString().equals("Gadget " + sfx));
		assertEquals("12.5", Harness.text(card, R.id.editPCen).replace(',', '.'));
		Harness.type(card, R.id.editNameTov, "Gizmo " + sfx);
		Harness.save(goods, card);
		Harness.idleUntil(() -> names(list).equals(List.of("Gizmo " + sfx)));
		// The pack typed as "2" must reach the server as 2.0, since the edit above only changed
		// the name.
		assertEquals(2.0, server(id("Gizmo " + sfx)).pack, 0);
	}

	@Test
	public void aSearchAnsweredLateDoesNotReplaceTheNewerSearch() {
		Harness.good("Alpha " + sfx, "", "", 1, 0);
		Harness.good("Beta " + sfx, "", "", 1, 0);
		Goods goods = catalogue(new Intent().putExtra("defAction", 2));
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		// The first https request made inside the block, the search for the bare suffix that
		// matches both goods, is held 1.5 s. The later "beta" search answers first, and the extra
		// 2.5 s lets the slow answer arrive so the final check can prove it was dropped.
		Harness.slowFirst(() -> {
			Harness.type(goods, R.id.edFind, sfx);
			Harness.idleFor(300);
			Harness.type(goods, R.id.edFind, "beta " + sfx);
			Harness.idleUntil(() -> names(list).equals(List.of("Beta " + sfx)));
			Harness.idleFor(2500);
		});
		assertEquals(List.of("Beta " + sfx), names(list));
	}

	@Test
	public void cardThatCouldNotLoadCannotBeSavedOverTheGood() {
		long id = Harness.good("Kept " + sfx, "", "", 1, 0);
		// With https cut off, the card's load fails and shows the stLabRep78 toast; Save must stay
		// disabled, so empty fields cannot overwrite the good.
		Harness.offline(() -> {
			EditGood card = Harness.start(EditGood.class, new Intent().putExtra("SelID", (int) id));
			Harness.idleUntil(() -> card.getString(R.string.stLabRep78).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(card.findViewById(R.id.butSave).isEnabled());
		});
	}

	@Test
	public void cardSaveThatCannotReachTheServerSaysSoAndKeepsTheCard() {
		long id = Harness.good("Kept " + sfx, "", "", 1, 0);
		EditGood card = Harness.start(EditGood.class, new Intent().putExtra("SelID", (int) id));
		Harness.idleUntil(() -> Harness.text(card, R.id.editNameTov).equals("Kept " + sfx));
		// The save fails with the stMes02 toast, and the card must not finish, so the user's edits
		// stay on screen.
		Harness.offline(() -> {
			card.findViewById(R.id.butSave).performClick();
			Harness.idleUntil(() -> card.getString(R.string.stMes02).equals(ShadowToast.getTextOfLatestToast()));
		});
		assertFalse(card.isFinishing());
	}

	@Test
	public void deleteAsksFirstThenTheGoodLeavesTheCatalogue() {
		long id = Harness.good("Doomed " + sfx, "", "", 1, 0);
		Goods goods = catalogue(new Intent().putExtra("defAction", 2));
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		find(goods, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		// Menu item 1 is delete. The first try is cancelled with the negative button, and after
		// half a second the row must still be listed.
		Harness.longPress(list, flat(list, "Doomed " + sfx), 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		Harness.idleFor(500);
		assertEquals(1, names(list).size());
		Harness.longPress(list, flat(list, "Doomed " + sfx), 1);
		Harness.confirm();
		Harness.idleUntil(() -> names(list).isEmpty());
		// a soft delete: the card still opens from old documents, with its name intact
		assertEquals("Doomed " + sfx, server(id).name);
		// flag_del 1 marks the deleted row on the server.
		assertEquals(1, (int) server(id).flag_del);
	}

	@Test
	public void savingACardAfterASearchLeftFewerGroupsKeepsTheCatalogue() {
		Harness.good("Alpha " + sfx, "", "", 1, 0);
		Harness.good("Beta " + sfx, "", "", 1, 0);
		Goods goods = catalogue(new Intent().putExtra("defAction", 2));
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		find(goods, sfx);
		Harness.idleUntil(() -> names(list).size() == 2);
		// the card of a good in the second group is opened from the menu, then left without saving
		Harness.longPress(list, flat(list, "Beta " + sfx), 0);
		// Takes the Beta card's intent off the queue, so that Harness.card below peeks the intent
		// for the Alpha card.
		shadowOf(goods).getNextStartedActivityForResult();
		find(goods, "alpha " + sfx);
		Harness.idleUntil(() -> names(list).equals(List.of("Alpha " + sfx)));
		list.performItemClick(null, flat(list, "Alpha " + sfx), 0);
		EditGood card = Harness.card(goods, EditGood.class, (int) id("Alpha " + sfx));
		Harness.idleUntil(() -> Harness.text(card, R.id.editNameTov).equals("Alpha " + sfx));
		Harness.save(goods, card);
		Harness.idleUntil(() -> names(list).equals(List.of("Alpha " + sfx)));
	}

	@Test
	public void asAPickerATapHandsTheGoodBack() {
		long doc = Harness.doc("prh", LocalDate.now(), 1, 1);
		// The line names a good not yet on the server, and id() below finds it by name, so this
		// post creates it, with 7.5 as its zcen.
		Harness.post("insert-prh-excel.php", "id", "" + doc, "list[0][find_id]", "0", "list[0][name]", "Pick " + sfx,
				"list[0][code]", "", "list[0][barcode]", "", "list[0][kol]", "1", "list[0][zcen]", "7.5", "list[0][pcen]", "9");
		// Opened with codeStore and no defAction, the catalogue acts as a picker: the tap closes
		// it with RESULT_OK and the good's id, name and zCen.
		Goods goods = catalogue(new Intent().putExtra("codeStore", 1L));
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		find(goods, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		list.performItemClick(null, flat(list, "Pick " + sfx), 0);
		Intent back = Harness.picked(goods);
		assertEquals(id("Pick " + sfx), back.getLongExtra("selTovCode", 0));
		assertEquals("Pick " + sfx, back.getStringExtra("selTovName"));
		assertEquals(7.5, back.getDoubleExtra("zCen", 0), 0);
	}

	@Test
	public void cardShowsTheGoodAndItsStockByBatchWithoutEmptyBatches() {
		long id = Harness.good("Card " + sfx, "C-" + sfx, "4600" + sfx, 1, 0);
		// Sets pack 6 and pcen 20, which the card shows in ComMod.fInput format.
		Harness.post("update-good.php", "id", "" + id, "pack", "6.0", "pcen", "20.0");
		// Lines are good, kol, zcen, rcen: batches of 5 at 10, 3 at 12 and 2 at 11. The sale of 2
		// at 11 empties the last batch, so only two rows are left. Row 1 is the batch at 12: 3 ×
		// 12 = 36.
		Harness.doc("prh", LocalDate.now(), 1, 1, id, 5, 10, 0);
		Harness.doc("prh", LocalDate.now(), 1, 1, id, 3, 12, 0);
		Harness.doc("prh", LocalDate.now(), 1, 1, id, 2, 11, 0);
		Harness.doc("nkl", LocalDate.now(), 1, 1, id, 2, 11, 15);
		EditGood card = Harness.start(EditGood.class, new Intent().putExtra("SelID", (int) id));
		ListView ost = card.findViewById(R.id.listOst);
		Harness.idleUntil(() -> ost.getAdapter() != null && Harness.text(card, R.id.editNameTov).equals("Card " + sfx));
		assertEquals("C-" + sfx, Harness.text(card, R.id.editDopCode));
		assertEquals("4600" + sfx, Harness.text(card, R.id.editBarCode));
		assertEquals(ComMod.fInput.format(20.0), Harness.text(card, R.id.editPCen));
		assertEquals(ComMod.fInput.format(6.0), Harness.text(card, R.id.editPack));
		assertEquals(2, ost.getAdapter().getCount());
		assertEquals(ComMod.fCount.format(3.0), Harness.cell(ost, 1, R.id.textOstKol));
		assertEquals(ComMod.fCen.format(12.0), Harness.cell(ost, 1, R.id.textOstZCen));
		assertEquals(ComMod.fSum.format(36.0), Harness.cell(ost, 1, R.id.textOstZSum));
	}

	@Test
	public void aScannedBarcodeLandsInTheCardAndIsSaved() {
		long id = Harness.good("Scan " + sfx, "", "", 1, 0);
		EditGood card = Harness.start(EditGood.class, new Intent().putExtra("SelID", (int) id));
		Harness.idleUntil(() -> Harness.text(card, R.id.editNameTov).equals("Scan " + sfx));
		// Harness.scan registers a scanner app, presses the button and answers with SCAN_RESULT
		// "29" + sfx.
		Harness.scan(card, R.id.butScan, "29" + sfx);
		assertEquals("29" + sfx, Harness.text(card, R.id.editBarCode));
		card.findViewById(R.id.butSave).performClick();
		// The card was started directly with no caller, so the test waits for it to finish instead
		// of using Harness.save.
		Harness.idleUntil(card::isFinishing);
		assertEquals("29" + sfx, server(id).barcode);
		assertEquals("Scan " + sfx, server(id).name);
	}

	@Test
	public void stockPickerListsPositiveStockOfItsStoreAndHandsTheGoodBack() {
		long store = Harness.store("Store " + sfx);
		long one = Harness.good("Rest one " + sfx, "", "", 1, 0);
		Harness.post("update-good.php", "id", "" + one, "pcen", "15.0");
		// Only "Rest one" should be listed. It has 4 at 9 in this store, "Rest two" is sold down
		// to zero, and "Rest three" is stocked in store 1, not in this one.
		Harness.doc("prh", LocalDate.now(), 1, store, one, 4, 9, 0);
		long two = Harness.good("Rest two " + sfx, "", "", 1, 0);
		Harness.doc("prh", LocalDate.now(), 1, store, two, 2, 8, 0);
		Harness.doc("nkl", LocalDate.now(), 1, store, two, 2, 8, 10);
		Harness.doc("prh", LocalDate.now(), 1, 1, Harness.good("Rest three " + sfx, "", "", 1, 0), 5, 5, 0);

		RestsTree rests = Harness.start(RestsTree.class, new Intent().putExtra("codeStore", store));
		ExpandableListView list = rests.findViewById(R.id.listGoods);
		Harness.idleUntil(() -> list.getExpandableListAdapter() != null);
		Harness.idleFor(300);
		Harness.find(rests, sfx.toLowerCase());
		Harness.idleUntil(() -> names(list).equals(List.of("Rest one " + sfx)));
		int pos = flat(list, "Rest one " + sfx);
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals(ComMod.fCount.format(4.0), Harness.text(row, R.id.textOstKol));
		assertEquals(rests.getString(R.string.stLab18) + " " + ComMod.fSum.format(9.0), Harness.text(row, R.id.textZCen));
		list.performItemClick(null, pos, 0);
		Intent back = Harness.picked(rests);
		assertEquals(one, back.getLongExtra("selTovCode", 0));
		assertEquals(9.0, back.getDoubleExtra("zCen", 0), 0);
		assertEquals(15.0, back.getDoubleExtra("rCen", 0), 0);
	}

	@Test
	public void stockPickerMenuOpensTheCardAndReloadsAfterItsSave() {
		long id = Harness.good("Menu " + sfx, "", "77" + sfx, 1, 0);
		Harness.doc("prh", LocalDate.now(), 1, 1, id, 1, 3, 0);
		// selBarCode filters the picker by that barcode, so the list holds the good without a
		// typed search.
		RestsTree rests = Harness.start(RestsTree.class, new Intent().putExtra("selBarCode", "77" + sfx));
		ExpandableListView list = rests.findViewById(R.id.listGoods);
		Harness.idleUntil(() -> names(list).equals(List.of("Menu " + sfx)));
		Harness.longPress(list, flat(list, "Menu " + sfx), 0);
		EditGood card = Harness.card(rests, EditGood.class, (int) id);
		Harness.idleUntil(() -> Harness.text(card, R.id.editNameTov).equals("Menu " + sfx));
		Harness.type(card, R.id.editPCen, "33");
		Harness.save(rests, card);
		// After the card's result, the picker reloads and its row carries the new pcen 33.
		Harness.idleUntil(() -> ((GoodRec) list.getExpandableListAdapter().getChild(0, 0)).pcen == 33.0);
	}

	// ---- helpers ----

	private static GoodRec server(long id) {
		// Reads the good with that id as the server now has it and takes the first record.
		return GoodRec.getListFromJSON(Harness.post("list-goods-json.php", "id", "" + id)).get(0);
	}

	private static long id(String name) {
		// Searches by the uppercased name and takes the first match; the suffix keeps names unique
		// across tests.
		return GoodRec.getListFromJSON(Harness.post("list-goods-json.php", "find", name.toUpperCase())).get(0).id;
	}

	private static Goods catalogue(Intent intent) {
		Goods goods = Harness.start(Goods.class, intent);
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		// Waits for the first adapter, then idles 300 ms more before the test types or clicks.
		Harness.idleUntil(() -> list.getExpandableListAdapter() != null);
		Harness.idleFor(300);
		return goods;
	}

	private static void find(Activity a, String text) {
		// Harness.find waits until the load bar is hidden before typing, so a late first load
		// cannot replace the search results.
		Harness.find(a, text);
	}

	private static List<String> names(ExpandableListView list) {
		List<String> out = new ArrayList<>();
		ExpandableListAdapter a = list.getExpandableListAdapter();
		// Gives an empty list while the adapter is still null, so idleUntil conditions can be
		// polled before the first load.
		for (int g = 0; a != null && g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) out.add(((GoodRec) a.getChild(g, c)).name);
		}
		return out;
	}

	private static int flat(ExpandableListView list, String name) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (((GoodRec) a.getChild(g, c)).name.equals(name)) {
					// A child of a collapsed group has no flat position, so the group is expanded
					// before the position is asked for.
					list.expandGroup(g);
					return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
				}
			}
		}
		// Fails the test with the missing name when no row has it.
		throw new AssertionError(name);
	}
}
