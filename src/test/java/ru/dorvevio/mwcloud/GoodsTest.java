package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.dorvevio.mwcloud.rec.GoodRec;

/** Goods catalogue and picker, the goods card and the stock picker. */
@RunWith(RobolectricTestRunner.class)
public class GoodsTest {
	private final String sfx = "Q" + UUID.randomUUID().toString().substring(0, 6).toUpperCase();

	@Before
	public void login() {
		Harness.login();
	}

	@Test
	public void catalogueGroupsByFirstLetterAndSearchesNameAndBarcode() {
		good("Alpha " + sfx, "", "");
		good("apex " + sfx, "", "");
		good("Beta " + sfx, "", "B" + sfx);
		Goods goods = catalogue(new Intent().putExtra("defAction", 2));
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		find(goods, sfx);
		Harness.idleUntil(() -> names(list).size() == 3);
		ExpandableListAdapter a = list.getExpandableListAdapter();
		assertEquals(2, a.getGroupCount());
		assertEquals("A", a.getGroup(0));
		assertEquals(List.of("Alpha " + sfx, "apex " + sfx, "Beta " + sfx), names(list));
		find(goods, "b" + sfx.toLowerCase());
		Harness.idleUntil(() -> names(list).equals(List.of("Beta " + sfx)));
	}

	@Test
	public void newAndEditedGoodShowInTheCatalogueAfterTheServerHasThem() {
		Goods goods = catalogue(new Intent().putExtra("defAction", 2));
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		find(goods, sfx);
		goods.findViewById(R.id.butAdd).performClick();
		EditGood card = open(goods, EditGood.class, -1);
		Harness.idleFor(300);
		type(card, R.id.editNameTov, "Gadget " + sfx);
		type(card, R.id.editPCen, "12,5");
		type(card, R.id.editPack, "2");
		save(goods, card);
		Harness.idleUntil(() -> names(list).equals(List.of("Gadget " + sfx)));

		list.performItemClick(null, flat(list, "Gadget " + sfx), 0);
		card = open(goods, EditGood.class, Integer.parseInt(id("Gadget " + sfx)));
		EditText name = card.findViewById(R.id.editNameTov);
		Harness.idleUntil(() -> name.getText().toString().equals("Gadget " + sfx));
		assertEquals("12.5", text(card, R.id.editPCen).replace(',', '.'));
		type(card, R.id.editNameTov, "Gizmo " + sfx);
		save(goods, card);
		Harness.idleUntil(() -> names(list).equals(List.of("Gizmo " + sfx)));
		assertEquals(2.0, server(id("Gizmo " + sfx)).pack, 0);
	}

	@Test
	public void deleteAsksFirstThenTheGoodLeavesTheCatalogue() {
		String id = good("Doomed " + sfx, "", "");
		Goods goods = catalogue(new Intent().putExtra("defAction", 2));
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		find(goods, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		longPress(list, flat(list, "Doomed " + sfx), 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		Harness.idleFor(500);
		assertEquals(1, names(list).size());
		longPress(list, flat(list, "Doomed " + sfx), 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		Harness.idleUntil(() -> names(list).isEmpty());
		// a soft delete: the card still opens from old documents, with its name intact
		assertEquals("Doomed " + sfx, server(id).name);
		assertEquals(1, (int) server(id).flag_del);
	}

	@Test
	public void asAPickerATapHandsTheGoodBack() {
		String doc = Harness.post("insert-prh.php", "dat", LocalDate.now().toString(), "prim", "", "id_klients", "1", "id_stores", "1");
		Harness.post("insert-prh-excel.php", "id", doc, "list[0][find_id]", "0", "list[0][name]", "Pick " + sfx,
				"list[0][code]", "", "list[0][barcode]", "", "list[0][kol]", "1", "list[0][zcen]", "7.5", "list[0][pcen]", "9");
		Goods goods = catalogue(new Intent().putExtra("codeStore", 1L));
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		find(goods, sfx);
		Harness.idleUntil(() -> names(list).size() == 1);
		list.performItemClick(null, flat(list, "Pick " + sfx), 0);
		Intent back = picked(goods);
		assertEquals(Long.parseLong(id("Pick " + sfx)), back.getLongExtra("selTovCode", 0));
		assertEquals("Pick " + sfx, back.getStringExtra("selTovName"));
		assertEquals(7.5, back.getDoubleExtra("zCen", 0), 0);
	}

	@Test
	public void cardShowsTheGoodAndItsStockByBatchWithoutEmptyBatches() {
		String id = good("Card " + sfx, "C-" + sfx, "4600" + sfx);
		Harness.post("update-good.php", "id", id, "pack", "6.0", "pcen", "20.0");
		receipt("1", id, "5", "10");
		receipt("1", id, "3", "12");
		receipt("1", id, "2", "11");
		String nkl = Harness.post("insert-nkl.php", "dat", LocalDate.now().toString(), "prim", "", "id_klients", "1", "id_stores", "1");
		Harness.post("insert-nkl-items.php", "id_z", nkl, "id_goods", id, "kol", "2", "zcen", "11", "rcen", "15");
		EditGood card = Harness.start(EditGood.class, new Intent().putExtra("SelID", Integer.parseInt(id)));
		ListView ost = card.findViewById(R.id.listOst);
		Harness.idleUntil(() -> ost.getAdapter() != null && text(card, R.id.editNameTov).equals("Card " + sfx));
		assertEquals("C-" + sfx, text(card, R.id.editDopCode));
		assertEquals("4600" + sfx, text(card, R.id.editBarCode));
		assertEquals(ComMod.fInput.format(20.0), text(card, R.id.editPCen));
		assertEquals(ComMod.fInput.format(6.0), text(card, R.id.editPack));
		assertEquals(2, ost.getAdapter().getCount());
		View row = ost.getAdapter().getView(1, null, ost);
		assertEquals(ComMod.fCount.format(3.0), ((TextView) row.findViewById(R.id.textOstKol)).getText().toString());
		assertEquals(ComMod.fCen.format(12.0), ((TextView) row.findViewById(R.id.textOstZCen)).getText().toString());
		assertEquals(ComMod.fSum.format(36.0), ((TextView) row.findViewById(R.id.textOstZSum)).getText().toString());
	}

	@Test
	public void aScannedBarcodeLandsInTheCardAndIsSaved() {
		String id = good("Scan " + sfx, "", "");
		EditGood card = Harness.start(EditGood.class, new Intent().putExtra("SelID", Integer.parseInt(id)));
		Harness.idleUntil(() -> text(card, R.id.editNameTov).equals("Scan " + sfx));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);
		card.findViewById(R.id.butScan).performClick();
		Intent started = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(scan.getAction(), started.getAction());
		shadowOf(card).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "29" + sfx));
		assertEquals("29" + sfx, text(card, R.id.editBarCode));
		card.findViewById(R.id.butSave).performClick();
		Harness.idleUntil(card::isFinishing);
		assertEquals("29" + sfx, server(id).barcode);
		assertEquals("Scan " + sfx, server(id).name);
	}

	@Test
	public void stockPickerListsPositiveStockOfItsStoreAndHandsTheGoodBack() {
		String store = Harness.post("insert-store.php", "name", "Store " + sfx, "prim", "");
		String one = good("Rest one " + sfx, "", "");
		Harness.post("update-good.php", "id", one, "pcen", "15.0");
		receipt(store, one, "4", "9");
		String two = good("Rest two " + sfx, "", "");
		receipt(store, two, "2", "8");
		String nkl = Harness.post("insert-nkl.php", "dat", LocalDate.now().toString(), "prim", "", "id_klients", "1", "id_stores", store);
		Harness.post("insert-nkl-items.php", "id_z", nkl, "id_goods", two, "kol", "2", "zcen", "8", "rcen", "10");
		receipt("1", good("Rest three " + sfx, "", ""), "5", "5");

		RestsTree rests = Harness.start(RestsTree.class, new Intent().putExtra("codeStore", Long.parseLong(store)));
		ExpandableListView list = rests.findViewById(R.id.listGoods);
		Harness.idleUntil(() -> list.getExpandableListAdapter() != null);
		Harness.idleFor(300);
		type(rests, R.id.edFind, sfx.toLowerCase());
		Harness.idleUntil(() -> names(list).equals(List.of("Rest one " + sfx)));
		int pos = flat(list, "Rest one " + sfx);
		View row = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
		assertEquals(ComMod.fCount.format(4.0), ((TextView) row.findViewById(R.id.textOstKol)).getText().toString());
		assertEquals(rests.getString(R.string.stLab18) + " " + ComMod.fSum.format(9.0),
				((TextView) row.findViewById(R.id.textZCen)).getText().toString());
		list.performItemClick(null, pos, 0);
		Intent back = picked(rests);
		assertEquals(Long.parseLong(one), back.getLongExtra("selTovCode", 0));
		assertEquals(9.0, back.getDoubleExtra("zCen", 0), 0);
		assertEquals(15.0, back.getDoubleExtra("rCen", 0), 0);
	}

	@Test
	public void stockPickerMenuOpensTheCardAndReloadsAfterItsSave() {
		String id = good("Menu " + sfx, "", "77" + sfx);
		receipt("1", id, "1", "3");
		RestsTree rests = Harness.start(RestsTree.class, new Intent().putExtra("selBarCode", "77" + sfx));
		ExpandableListView list = rests.findViewById(R.id.listGoods);
		Harness.idleUntil(() -> names(list).equals(List.of("Menu " + sfx)));
		longPress(list, flat(list, "Menu " + sfx), 0);
		EditGood card = open(rests, EditGood.class, Integer.parseInt(id));
		Harness.idleUntil(() -> text(card, R.id.editNameTov).equals("Menu " + sfx));
		type(card, R.id.editPCen, "33");
		save(rests, card);
		Harness.idleUntil(() -> ((GoodRec) list.getExpandableListAdapter().getChild(0, 0)).pcen == 33.0);
	}

	// ---- helpers ----

	private static String good(String name, String code, String barcode) {
		return Harness.post("insert-good.php", "name", name, "prim", "", "code", code, "barcode", barcode, "pack", "1.0", "pcen", "0.0");
	}

	private static void receipt(String store, String good, String kol, String zcen) {
		String doc = Harness.post("insert-prh.php", "dat", LocalDate.now().toString(), "prim", "", "id_klients", "1", "id_stores", store);
		Harness.post("insert-prh-items.php", "id_z", doc, "id_goods", good, "kol", kol, "zcen", zcen, "rcen", "0");
	}

	private static GoodRec server(String id) {
		return GoodRec.getListFromJSON(Harness.post("list-goods-json.php", "id", id)).get(0);
	}

	private static String id(String name) {
		return GoodRec.getListFromJSON(Harness.post("list-goods-json.php", "find", name.toUpperCase())).get(0).id.toString();
	}

	private static Goods catalogue(Intent intent) {
		Goods goods = Harness.start(Goods.class, intent);
		ExpandableListView list = goods.findViewById(R.id.listGoods);
		Harness.idleUntil(() -> list.getExpandableListAdapter() != null);
		Harness.idleFor(300);
		return goods;
	}

	private static void find(Activity a, String text) {
		type(a, R.id.edFind, text);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Starts the screen the caller asked for, with the caller's extras, after checking its SelID. */
	private static <T extends androidx.appcompat.app.AppCompatActivity> T open(Activity caller, Class<T> screen, int selId) {
		Intent it = shadowOf(caller).peekNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), it.getComponent().getClassName());
		assertEquals(selId, it.getIntExtra("SelID", 0));
		return Harness.start(screen, new Intent(it));
	}

	/** Saves the card: it closes only on the server's reply, and the caller gets its result. */
	private static void save(Activity caller, Activity card) {
		card.findViewById(R.id.butSave).performClick();
		assertFalse(card.isFinishing());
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

	private static List<String> names(ExpandableListView list) {
		List<String> out = new ArrayList<>();
		ExpandableListAdapter a = list.getExpandableListAdapter();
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
					list.expandGroup(g);
					return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
				}
			}
		}
		throw new AssertionError(name);
	}

	/** Long-presses a row as the user would and picks an item (kl_menu: 0 card, 1 delete, 2 select). */
	private static void longPress(AbsListView list, int position, int item) {
		shadowOf(list).populateItems();
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}
}
