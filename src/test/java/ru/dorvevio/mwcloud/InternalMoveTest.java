package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorvevio.mwcloud.rec.DocItemsRec;
import ru.dorvevio.mwcloud.rec.DocRec;
import ru.dorvevio.mwcloud.rec.GoodRec;

@RunWith(RobolectricTestRunner.class)
public class InternalMoveTest {
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	private String u;
	private long storeA, storeB;

	@Before
	public void data() {
		Harness.login();
		u = Long.toString(System.nanoTime() % 2_000_000_000L, 36);
		storeA = store("From" + u);
		storeB = store("To" + u);
	}

	@Test
	public void journalListsSearchesCreatesEditsViewsAndDeletes() {
		long good = good("Jr" + u, 1);
		purchase(good, storeA, 10, 5);
		long m = move(storeA, storeB, "Jn" + u);
		line(m, good, 4, 5);
		ListVnk journal = Harness.start(ListVnk.class, new Intent());
		ListView list = journal.findViewById(R.id.listD);
		Harness.idleUntil(() -> pos(list, m) >= 0);
		assertEquals("From" + u + " ➞ To" + u, text(row(list, pos(list, m)), R.id.textInfo));
		journal.findViewById(R.id.butBeginDat).performClick();
		pickDate(1);
		Harness.idleUntil(() -> pos(list, m) < 0);
		journal.findViewById(R.id.butBeginDat).performClick();
		pickDate(0);
		Harness.idleUntil(() -> pos(list, m) >= 0);

		((EditText) journal.findViewById(R.id.edFind)).setText("to" + u);
		Harness.idleUntil(() -> list.getCount() == 1 && pos(list, m) == 0);

		list.performItemClick(row(list, 0), 0, 0);
		assertDoc(shadowOf(journal).getNextStartedActivityForResult(), m, 0L);
		menu(list, 0, 2);
		IntentForResult view = shadowOf(journal).getNextStartedActivityForResult();
		assertDoc(view, m, 1L);
		assertFalse(Harness.start(DocVnk.class, view.intent).findViewById(R.id.butYes).isEnabled());

		journal.findViewById(R.id.butAdd).performClick();
		Harness.idleUntil(() -> shadowOf(journal).peekNextStartedActivityForResult() != null);
		long made = shadowOf(journal).getNextStartedActivityForResult().intent.getLongExtra("SelID", -1);
		assertTrue(made > m);
		DocRec doc = doc(made);
		assertEquals(TODAY, doc.docdate);
		assertEquals(1, (int) doc.id_stores_i);
		assertEquals(1, (int) doc.id_stores_p);

		menu(list, 0, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idleUntil(() -> list.getCount() == 0);
		assertEquals("[]", Harness.post("list-vnk-json.php", "id", "" + m));
	}

	@Test
	public void docVnkChoosesStoresDateAndNoteAndSaves() {
		long m = move(1, 1, "");
		DocVnk d = openDoc(m);
		d.findViewById(R.id.butStoreI).performClick();
		pickStore(d, storeA);
		d.findViewById(R.id.butStoreP).performClick();
		pickStore(d, storeB);
		assertEquals("Со склада: From" + u, text(d, R.id.butStoreI));
		assertEquals("На склад: To" + u, text(d, R.id.butStoreP));
		d.findViewById(R.id.butDD).performClick();
		Calendar y = pickDate(-1);
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(y.getTime()), text(d, R.id.butDD));
		((EditText) d.findViewById(R.id.editPrim)).setText("Note" + u);

		d.findViewById(R.id.butYes).performClick();
		Harness.idleUntil(d::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		DocRec doc = doc(m);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(y.getTime()), doc.docdate);
		assertEquals(storeA, (long) doc.id_stores_i);
		assertEquals(storeB, (long) doc.id_stores_p);
		assertEquals("Note" + u, doc.prim);
	}

	@Test
	public void docVnkAddsGoodsOfTheSourceStoreByPickerMenuAndBarcode() {
		long one = good("One" + u, 1), two = good("Two" + u, 1);
		purchase(one, storeA, 10, 5);
		purchase(two, storeA, 3, 6);
		purchase(two, storeA, 4, 7);
		long m = move(storeA, storeB, "");
		DocVnk d = openDoc(m);

		d.findViewById(R.id.butAdd).performClick();
		IntentForResult add = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(storeA, add.intent.getLongExtra("codeStore", 1));
		RestsTree tree = tree(add.intent, "One" + u);
		ExpandableListView goods = tree.findViewById(R.id.listGoods);
		goods.performItemClick(null, flat(goods, one), 0);
		Intent picked = shadowOf(tree).getResultIntent();
		shadowOf(d).receiveResult(add.intent, Activity.RESULT_OK, picked);
		long opened = lineOpened(d);
		assertEquals((long) items(m).get(0).id, opened);
		assertEquals(5.0, items(m).get(0).zcen, 0);
		assertEquals(0.0, items(m).get(0).kol, 0);

		scan(d, "BCOne" + u);
		opened = lineOpened(d);
		assertEquals((long) items(m).get(1).id, opened);
		assertEquals(one, (long) items(m).get(1).id_goods);

		scan(d, "BCTwo" + u);
		Harness.idleUntil(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
		Intent several = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals("BCTwo" + u, several.getStringExtra("selBarCode"));
		assertEquals(storeA, several.getLongExtra("codeStore", 1));
		tree = tree(several, null);
		assertEquals(2, tree.<ExpandableListView>findViewById(R.id.listGoods).getExpandableListAdapter().getChildrenCount(0));

		scan(d, "none" + u);
		Harness.idleUntil(() -> "Штрих-код не найден.".equals(ShadowToast.getTextOfLatestToast()));

		shadowOf(d).receiveResult(new Intent(d, DocVnkItems.class), Activity.RESULT_OK, new Intent());
		ListView lines = d.findViewById(R.id.listItems);
		Harness.idleUntil(() -> lines.getCount() == 2);
		menu(lines, 0, 0);
		assertEquals(storeA, shadowOf(d).getNextStartedActivityForResult().intent.getLongExtra("codeStore", 1));
	}

	@Test
	public void docVnkShowsTheMovePrintsDeletesALineOpensTheCardAndCancels() throws Exception {
		long good = good("Pr" + u, 1);
		purchase(good, storeA, 10, 5);
		long m = move(storeA, storeB, "Pn" + u);
		line(m, good, 4, 5);
		line(m, good, 2, 5);
		DocVnk d = openDoc(m);
		ListView lines = d.findViewById(R.id.listItems);
		assertEquals(2, lines.getCount());
		assertTrue(text(d, R.id.labInfoDoc).startsWith("Позиций: 2\nКоличество: 6"));
		assertEquals("Pr" + u, text(row(lines, 0), R.id.textName));
		assertEquals("Со склада: From" + u, text(d, R.id.butStoreI));
		assertEquals("На склад: To" + u, text(d, R.id.butStoreP));
		assertEquals("Pn" + u, text(d, R.id.editPrim));

		d.findViewById(R.id.butStoreP).performClick();
		assertEquals(d.getString(R.string.stMes34), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(d).getNextStartedActivityForResult());

		d.findViewById(R.id.butPrint).performClick();
		Intent print = shadowOf(d).getNextStartedActivityForResult().intent;
		String file = print.getStringExtra("repFile");
		String html = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
		assertTrue(html, html.contains("Перемещение № " + m) && html.contains("From" + u) && html.contains("To" + u) && html.contains("Pr" + u));
		HtmlRep rep = Harness.start(HtmlRep.class, print);
		assertEquals("file:///" + file, shadowOf(rep.<WebView>findViewById(R.id.webview)).getLastLoadedUrl());

		menu(lines, 0, 3);
		assertEquals((int) good, shadowOf(d).getNextStartedActivityForResult().intent.getIntExtra("SelID", -1));
		long kept = items(m).get(0).id;
		menu(lines, 1, 2);
		Harness.idleUntil(() -> lines.getCount() == 1);
		assertEquals(1, items(m).size());

		lines.performItemClick(row(lines, 0), 0, 0);
		assertEquals(kept, lineOpened(d));
		d.findViewById(R.id.butNo).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
	}

	@Test
	public void docVnkItemsShowsBothStoresLinksUnitsAndPacksAndSaves() {
		long good = good("It" + u, 10);
		purchase(good, storeA, 30, 5);
		purchase(good, storeB, 5, 5);
		long m = move(storeA, storeB, "");
		long l = line(m, good, 0, 5);
		DocVnkItems it = openLine(l);
		assertTrue(text(it, R.id.textInfoTov), text(it, R.id.textInfoTov).endsWith("Остаток: 30 (30 + 0)\nОстаток: 5 (5 - 0)"));
		EditText kol = it.findViewById(R.id.editKol), packs = it.findViewById(R.id.editKolMip);
		packs.requestFocus();
		packs.setText("2");
		assertEquals("20", kol.getText().toString());
		kol.requestFocus();
		kol.setText("25");
		assertEquals("2.5", packs.getText().toString());
		it.findViewById(R.id.butYes).performClick();
		Harness.idleUntil(it::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(it).getResultCode());
		assertEquals(25.0, items(m).get(0).kol, 0);
	}

	@Test
	public void docVnkItemsRefusesWhatEitherStoreCannotCover() {
		long good = good("Rf" + u, 1);
		purchase(good, storeA, 10, 5);
		long m = move(storeA, storeB, "");
		long l = line(m, good, 0, 5);
		DocVnkItems it = openLine(l);
		((EditText) it.findViewById(R.id.editKol)).setText("11");
		it.findViewById(R.id.butYes).performClick();
		assertTrue(ShadowToast.showedToast(it.getString(R.string.stMes01)));
		assertFalse(it.isFinishing());
		Harness.idleFor(300);
		assertEquals(0.0, items(m).get(0).kol, 0);

		// The destination has sold 3 of the 5 moved: the line cannot shrink below 3.
		long sold = line(m, good, 5, 5);
		sale(good, storeB, 3, 5);
		it = openLine(sold);
		((EditText) it.findViewById(R.id.editKol)).setText("2");
		it.findViewById(R.id.butYes).performClick();
		assertFalse(it.isFinishing());
		Harness.idleFor(300);
		assertEquals(5.0, items(m).get(1).kol, 0);
	}

	@Test
	public void stockPickerOfEachStoreShowsTheMovedQuantity() {
		long good = good("Rt" + u, 1);
		purchase(good, storeA, 10, 5);
		line(move(storeA, storeB, ""), good, 4, 5);
		assertEquals("6", shownOst(storeA, "Rt" + u));
		assertEquals("4", shownOst(storeB, "Rt" + u));
	}

	@Test
	public void moveOrLineWhoseGoodsTheDestinationSoldIsNotDeleted() {
		long good = good("Dl" + u, 1);
		purchase(good, storeA, 10, 5);
		long m = move(storeA, storeB, "Dn" + u);
		line(m, good, 4, 5);
		sale(good, storeB, 4, 5);
		ListVnk journal = Harness.start(ListVnk.class, new Intent());
		ListView list = journal.findViewById(R.id.listD);
		Harness.idleUntil(() -> list.getAdapter() != null);
		((EditText) journal.findViewById(R.id.edFind)).setText("dn" + u);
		Harness.idleUntil(() -> list.getCount() == 1 && pos(list, m) == 0);
		menu(list, 0, 3);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idleUntil(() -> ShadowToast.showedToast("Dl" + u + "\n" + journal.getString(R.string.stMes01)));
		assertEquals(1, items(m).size());

		DocVnk d = openDoc(m);
		ListView lines = d.findViewById(R.id.listItems);
		menu(lines, 0, 2);
		Harness.idleFor(1000);
		assertEquals(1, lines.getCount());
		assertEquals(1, items(m).size());
	}

	// ---- screens ----

	private static DocVnk openDoc(long id) {
		DocVnk d = Harness.start(DocVnk.class, new Intent().putExtra("SelID", id).putExtra("modeInd", 0L));
		Harness.idleUntil(() -> text(d, R.id.labInfoDoc).startsWith("Позиций") && !text(d, R.id.butStoreI).isEmpty());
		return d;
	}

	private DocVnkItems openLine(long line) {
		DocVnkItems it = Harness.start(DocVnkItems.class, new Intent().putExtra("SelID", line).putExtra("codeStore", storeA));
		Harness.idleUntil(() -> text(it, R.id.textInfoTov).contains("Остаток"));
		return it;
	}

	// DocVnkItems as DocVnk opens it, on the source store: the line's id.
	private long lineOpened(DocVnk d) {
		Harness.idleUntil(() -> shadowOf(d).peekNextStartedActivityForResult() != null);
		Intent i = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(DocVnkItems.class.getName(), i.getComponent().getClassName());
		assertEquals(storeA, i.getLongExtra("codeStore", -1));
		return i.getLongExtra("SelID", -1);
	}

	private static void assertDoc(IntentForResult started, long id, long mode) {
		assertEquals(DocVnk.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(id, started.intent.getLongExtra("SelID", -1));
		assertEquals(mode, started.intent.getLongExtra("modeInd", -1));
	}

	// Stores as DocVnk opens it; the store's row is tapped and its answer handed back.
	private static void pickStore(DocVnk d, long store) {
		IntentForResult started = shadowOf(d).getNextStartedActivityForResult();
		Stores s = Harness.start(Stores.class, started.intent);
		ListView list = s.findViewById(R.id.listKlients);
		Harness.idleUntil(() -> list.getAdapter() != null);
		for (int i = 0; i < list.getCount(); i++) {
			if (((ru.dorvevio.mwcloud.rec.KlientRec) list.getItemAtPosition(i)).id == store) list.performItemClick(null, i, i);
		}
		shadowOf(d).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	// The scanner app answers the scan intent that the barcode button sends.
	private static void scan(DocVnk d, String code) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(d.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		d.findViewById(R.id.butAddBarCode).performClick();
		IntentForResult s = shadowOf(d).getNextStartedActivityForResult();
		shadowOf(d).receiveResult(s.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	// RestsTree as the caller opens it; with `find`, the search typed once the first list is in.
	private static RestsTree tree(Intent started, String find) {
		RestsTree tree = Harness.start(RestsTree.class, started);
		ExpandableListView list = tree.findViewById(R.id.listGoods);
		Harness.idleUntil(() -> list.getExpandableListAdapter() != null);
		if (find != null) {
			tree.<EditText>findViewById(R.id.edFind).setText(find);
			Harness.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1
					&& ((GoodRec) list.getExpandableListAdapter().getChild(0, 0)).name.startsWith(find));
		}
		return tree;
	}

	private static int flat(ExpandableListView list, long good) {
		ExpandableListAdapter a = list.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (((GoodRec) a.getChild(g, c)).id_goods == good) {
					list.expandGroup(g);
					return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
				}
			}
		}
		return -1;
	}

	private static String shownOst(long store, String name) {
		ExpandableListAdapter a = tree(new Intent().putExtra("codeStore", store), name)
				.<ExpandableListView>findViewById(R.id.listGoods).getExpandableListAdapter();
		assertEquals(1, a.getChildrenCount(0));
		return text(a.getChildView(0, 0, true, null, null), R.id.textOstKol);
	}

	// The date `days` from today, set in the date dialog just opened.
	private static Calendar pickDate(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(),
				c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		return c;
	}

	// A long press on the row, then the context menu's entry at index `item`.
	private static void menu(ListView list, int pos, int item) {
		list.showContextMenuForChild(row(list, pos));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.getListView().performItemClick(null, item, item);
	}

	private static View row(ListView list, int pos) {
		if (list.getChildCount() == 0 || list.getChildAt(0).getWidth() == 0) {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 2000);
		}
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static int pos(ListView list, long id) {
		for (int i = 0; i < list.getCount(); i++) {
			if (((DocRec) list.getItemAtPosition(i)).id == id) return i;
		}
		return -1;
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static String text(AppCompatActivity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	// ---- data on the server ----

	private static long store(String name) {
		return Long.parseLong(Harness.post("insert-store.php", "name", name, "prim", ""));
	}

	private static long good(String name, double pack) {
		return Long.parseLong(Harness.post("insert-good.php", "name", name, "prim", "", "code", "", "barcode", "BC" + name, "pack", "" + pack, "pcen", "9"));
	}

	private static void purchase(long good, long store, double kol, double zcen) {
		String d = Harness.post("insert-prh.php", "dat", TODAY, "prim", "", "id_klients", "1", "id_stores", "" + store);
		Harness.post("insert-prh-items.php", "id_z", d, "id_goods", "" + good, "kol", "" + kol, "zcen", "" + zcen, "rcen", "0");
	}

	private static void sale(long good, long store, double kol, double zcen) {
		String d = Harness.post("insert-nkl.php", "dat", TODAY, "prim", "", "id_klients", "1", "id_stores", "" + store);
		Harness.post("insert-nkl-items.php", "id_z", d, "id_goods", "" + good, "kol", "" + kol, "zcen", "" + zcen, "rcen", "9");
	}

	private static long move(long from, long to, String prim) {
		return Long.parseLong(Harness.post("insert-vnk.php", "id", "-1", "dat", TODAY, "prim", prim,
				"id_stores_i", "" + from, "id_stores_p", "" + to));
	}

	private static long line(long move, long good, double kol, double zcen) {
		return Long.parseLong(Harness.post("insert-vnk-items.php", "id_z", "" + move, "id_goods", "" + good,
				"kol", "" + kol, "zcen", "" + zcen, "rcen", "9"));
	}

	private static DocRec doc(long id) {
		return DocRec.getListFromJSON(Harness.post("list-vnk-json.php", "id", "" + id)).get(0);
	}

	private static ArrayList<DocItemsRec> items(long move) {
		return DocItemsRec.getListFromJSON(Harness.post("list-vnk-items-with-ost-json.php", "id", "" + move));
	}
}
