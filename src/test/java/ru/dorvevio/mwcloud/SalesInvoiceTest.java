package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorvevio.mwcloud.rec.DocItemsRec;
import ru.dorvevio.mwcloud.rec.DocRec;
import ru.dorvevio.mwcloud.rec.GoodRec;

/** Sales invoices: the journal ListNkl, the invoice DocNkl and its line DocNklItems, on stock a purchase brings in. */
@RunWith(RobolectricTestRunner.class)
// A phone tall enough that the invoice's line list below its header gets rows to long-press.
@Config(qualifiers = "w360dp-h800dp")
public class SalesInvoiceTest {
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(Calendar.getInstance().getTime());
	private final String u = Long.toString(System.nanoTime(), 36).toUpperCase();
	private long store;
	private long kl;
	private long good;

	/** A new store, customer and good (pack 6, price 50), and a purchase of 10 at 30 into that store. */
	@Before
	public void data() {
		Harness.login();
		store = id(Harness.post("insert-store.php", "name", "Store " + u, "prim", ""));
		kl = id(Harness.post("insert-klient.php", "name", "Buyer " + u, "prim", "", "type_kl", "1"));
		good = good("Good " + u, "B" + u);
		purchase(store, good, 10, 30);
	}

	// ---- ListNkl ----

	@Test
	public void journalShowsThePeriodWithSalesSumsAndSearches() {
		long inv = invoice(kl, store);
		line(inv, good, 2, 30, 55.5);
		ListNkl list = Harness.start(ListNkl.class, new Intent());
		ListView lv = list.findViewById(R.id.listD);
		Harness.idleUntil(() -> row(lv, inv) >= 0);
		View v = lv.getAdapter().getView(row(lv, inv), null, lv);
		String head = text(v, R.id.textName);
		assertTrue(head, head.startsWith("№ " + inv + " ") && head.endsWith(ComMod.fSum.format(111.0)));
		assertEquals("Store " + u + " ➞ Buyer " + u, text(v, R.id.textInfo));

		((EditText) list.findViewById(R.id.edFind)).setText("buyer " + u.toLowerCase());
		Harness.idleUntil(() -> lv.getAdapter().getCount() == 1 && row(lv, inv) == 0);
	}

	@Test
	public void journalNewInvoiceOpensDocNklOnTheNewId() {
		ListNkl list = Harness.start(ListNkl.class, new Intent());
		list.findViewById(R.id.butAdd).performClick();
		IntentForResult open = next(list, DocNkl.class);
		assertEquals(0L, open.intent.getLongExtra("modeInd", -1));
		long inv = open.intent.getLongExtra("SelID", -1);
		DocRec rec = head(inv);
		assertEquals(TODAY, rec.docdate);
		assertEquals(1L, rec.id_klients.longValue());
		assertEquals(1L, rec.id_stores.longValue());

		DocNkl doc = Harness.start(DocNkl.class, open.intent);
		Harness.idleUntil(() -> text(doc, R.id.butStore).endsWith(": " + rec.name_stores));
		assertEquals(doc.getString(R.string.stLab44), text(doc, R.id.butKl));
	}

	@Test
	public void journalEditReloadsOnReturnAndViewIsReadOnly() {
		long inv = invoice(kl, store);
		ListNkl list = Harness.start(ListNkl.class, new Intent());
		ListView lv = list.findViewById(R.id.listD);
		Harness.idleUntil(() -> row(lv, inv) >= 0);
		lv.performItemClick(null, row(lv, inv), 0);
		IntentForResult edit = next(list, DocNkl.class);
		assertEquals(inv, edit.intent.getLongExtra("SelID", -1));
		assertEquals(0L, edit.intent.getLongExtra("modeInd", -1));
		line(inv, good, 1, 30, 70);
		shadowOf(list).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		Harness.idleUntil(() -> text(lv.getAdapter().getView(row(lv, inv), null, lv), R.id.textName)
				.endsWith(ComMod.fSum.format(70.0)));

		menu(list, lv, row(lv, inv), R.id.doc_video);
		IntentForResult view = next(list, DocNkl.class);
		assertEquals(inv, view.intent.getLongExtra("SelID", -1));
		assertEquals(1L, view.intent.getLongExtra("modeInd", -1));
		DocNkl doc = Harness.start(DocNkl.class, view.intent);
		Harness.idleUntil(() -> text(doc, R.id.butKl).endsWith("Buyer " + u));
		assertFalse(doc.findViewById(R.id.butYes).isEnabled());
		assertFalse(doc.findViewById(R.id.butAdd).isEnabled());
		assertFalse(doc.findViewById(R.id.editPrim).isEnabled());
	}

	@Test
	public void journalDeleteRemovesTheInvoiceAndReturnsItsStock() {
		long inv = invoice(kl, store);
		line(inv, good, 4, 30, 50);
		assertEquals(6.0, stock(store, good), 0.001);
		ListNkl list = Harness.start(ListNkl.class, new Intent());
		ListView lv = list.findViewById(R.id.listD);
		Harness.idleUntil(() -> row(lv, inv) >= 0);
		menu(list, lv, row(lv, inv), R.id.doc_del);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idleUntil(() -> row(lv, inv) < 0);
		assertEquals("[]", Harness.post("list-nkl-json.php", "id", "" + inv));
		assertEquals(10.0, stock(store, good), 0.001);
	}

	// ---- DocNkl ----

	@Test
	public void invoiceLoadsHeaderLinesAndTotalAndRefusesAStoreChangeOnceLinesExist() {
		long inv = invoice(kl, store);
		line(inv, good, 2, 30, 50);
		line(inv, good, 1, 30, 45.25);
		DocNkl doc = open(inv);
		Harness.idleUntil(() -> ((ListView) doc.findViewById(R.id.listItems)).getCount() == 2);
		assertEquals(doc.getString(R.string.stLab27) + ": Buyer " + u, text(doc, R.id.butKl));
		assertEquals(doc.getString(R.string.stLab52) + ": Store " + u, text(doc, R.id.butStore));
		assertEquals("note " + u, text(doc, R.id.editPrim));
		assertTrue(text(doc, R.id.labInfoDoc).endsWith(doc.getString(R.string.stLab03) + " " + ComMod.fSum.format(145.25)));

		doc.findViewById(R.id.butStore).performClick();
		assertEquals(doc.getString(R.string.stMes34), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(doc).getNextStartedActivityForResult());
	}

	@Test
	public void invoiceChoosesCustomerStoreDateAndNoteAndSavesOrCancels() {
		long inv = id(Harness.post("insert-nkl.php", "id", "-1", "dat", TODAY, "prim", "", "id_klients", "1", "id_stores", "1"));
		DocNkl doc = open(inv);
		Harness.idleUntil(() -> text(doc, R.id.labInfoDoc).startsWith(doc.getString(R.string.stLab01)));
		doc.findViewById(R.id.butKl).performClick();
		IntentForResult pick = shadowOf(doc).getNextStartedActivityForResult();
		assertEquals(Klients.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals(1, pick.intent.getIntExtra("accountType", 0));
		shadowOf(doc).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("selKlCode", kl).putExtra("selKlName", "Buyer " + u));
		doc.findViewById(R.id.butStore).performClick();
		pick = shadowOf(doc).getNextStartedActivityForResult();
		assertEquals(Stores.class.getName(), pick.intent.getComponent().getClassName());
		shadowOf(doc).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("selKlCode", store).putExtra("selKlName", "Store " + u));
		assertEquals(doc.getString(R.string.stLab52) + ": Store " + u, text(doc, R.id.butStore));
		doc.findViewById(R.id.butDD).performClick();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DATE, -1);
		DatePickerDialog dd = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dd.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		dd.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(day.getTime()), text(doc, R.id.butDD));
		((EditText) doc.findViewById(R.id.editPrim)).setText(" note " + u + " ");
		doc.findViewById(R.id.butYes).performClick();
		Harness.idleUntil(doc::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(doc).getResultCode());
		DocRec rec = head(inv);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), rec.docdate);
		assertEquals("note " + u, rec.prim);
		assertEquals(kl, rec.id_klients.longValue());
		assertEquals(store, rec.id_stores.longValue());

		DocNkl again = open(inv);
		Harness.idleUntil(() -> text(again, R.id.editPrim).equals("note " + u));
		((EditText) again.findViewById(R.id.editPrim)).setText("changed");
		again.findViewById(R.id.butNo).performClick();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		Harness.idleFor(300);
		assertEquals("note " + u, head(inv).prim);
	}

	@Test
	public void invoiceAddsAGoodFromTheStockPickerOfItsStore() {
		long inv = invoice(kl, store);
		DocNkl doc = open(inv);
		Harness.idleUntil(() -> text(doc, R.id.butStore).endsWith("Store " + u));
		doc.findViewById(R.id.butAdd).performClick();
		IntentForResult pick = shadowOf(doc).getNextStartedActivityForResult();
		assertEquals(store, pick.intent.getLongExtra("codeStore", 0));
		RestsTree rests = Harness.start(RestsTree.class, pick.intent);
		pickGood(rests, good, 30);
		shadowOf(doc).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(rests).getResultIntent());
		IntentForResult edit = next(doc, DocNklItems.class);
		assertEquals(DocNklItems.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(store, edit.intent.getLongExtra("codeStore", 0));
		DocItemsRec item = lineRec(edit.intent.getLongExtra("SelID", -1));
		assertEquals(good, item.id_goods.longValue());
		assertEquals(inv, item.id_z.longValue());
		assertEquals(0.0, item.kol, 0);
		assertEquals(30.0, item.zcen, 0);
		assertEquals(50.0, item.rcen, 0);
	}

	@Test
	public void invoiceAddsByBarcodeOneMatchSeveralOrNone() {
		long two = good("Batches " + u, "T" + u);
		purchase(store, two, 3, 20);
		purchase(store, two, 4, 25);
		long elsewhere = good("Elsewhere " + u, "E" + u);
		purchase(id(Harness.post("insert-store.php", "name", "Other " + u, "prim", "")), elsewhere, 5, 10);
		long inv = invoice(kl, store);
		DocNkl doc = open(inv);
		Harness.idleUntil(() -> text(doc, R.id.butStore).endsWith("Store " + u));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(doc.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);

		scan(doc, "B" + u);
		IntentForResult edit = next(doc, DocNklItems.class);
		assertEquals(DocNklItems.class.getName(), edit.intent.getComponent().getClassName());
		DocItemsRec item = lineRec(edit.intent.getLongExtra("SelID", -1));
		assertEquals(good, item.id_goods.longValue());
		assertEquals(30.0, item.zcen, 0);

		scan(doc, "T" + u);
		IntentForResult pick = next(doc, RestsTree.class);
		assertEquals(RestsTree.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals("T" + u, pick.intent.getStringExtra("selBarCode"));
		assertEquals(store, pick.intent.getLongExtra("codeStore", 0));
		RestsTree rests = Harness.start(RestsTree.class, pick.intent);
		pickGood(rests, two, 25);

		scan(doc, "E" + u);
		Harness.idleUntil(() -> "Штрих-код не найден.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(doc).getNextStartedActivityForResult());
	}

	@Test
	public void invoicePrintsToHtmlRepAndTakesAPaymentFromTheCustomer() throws Exception {
		long inv = invoice(kl, store);
		line(inv, good, 3, 30, 40);
		DocNkl doc = open(inv);
		Harness.idleUntil(() -> ((ListView) doc.findViewById(R.id.listItems)).getCount() == 1);
		doc.findViewById(R.id.butPrint).performClick();
		IntentForResult print = shadowOf(doc).getNextStartedActivityForResult();
		assertEquals(HtmlRep.class.getName(), print.intent.getComponent().getClassName());
		assertEquals("DocOut" + inv, print.intent.getStringExtra("repFileUserName"));
		String file = print.intent.getStringExtra("repFile");
		String html = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
		assertTrue(html, html.contains("№ " + inv) && html.contains("Buyer " + u) && html.contains("Good " + u)
				&& html.contains(ComMod.fSum.format(120.0)));
		HtmlRep rep = Harness.start(HtmlRep.class, print.intent);
		assertEquals("file:///" + file, shadowOf((WebView) rep.findViewById(R.id.webview)).getLastLoadedUrl());

		doc.findViewById(R.id.butMoney).performClick();
		Intent pay = shadowOf(doc).getNextStartedActivity();
		assertEquals(DocPay.class.getName(), pay.getComponent().getClassName());
		assertEquals(-1L, pay.getLongExtra("SelID", 0));
		assertEquals(kl, pay.getLongExtra("selKlCodeI", 0));
		assertEquals(120.0, pay.getDoubleExtra("sum", 0), 0);
		Harness.idleUntil(doc::isFinishing);
		DocPay money = Harness.start(DocPay.class, pay);
		Harness.idleUntil(() -> text(money, R.id.editSum).equals(ComMod.fInput.format(120.0)));
		assertEquals("Buyer " + u, text(money, R.id.but_kl_i));
	}

	@Test
	public void invoiceLineMenuDeletesALineOpensTheGoodsCardAndAddsFromTheInvoiceStore() {
		long inv = invoice(kl, store);
		line(inv, good, 2, 30, 50);
		long keep = line(inv, good, 1, 30, 60);
		DocNkl doc = open(inv);
		ListView lv = doc.findViewById(R.id.listItems);
		Harness.idleUntil(() -> lv.getCount() == 2);
		menu(doc, lv, 0, R.id.doc_del);
		Harness.idleUntil(() -> lv.getCount() == 1);
		assertEquals(keep, ((DocItemsRec) lv.getAdapter().getItem(0)).id.longValue());
		assertTrue(text(doc, R.id.labInfoDoc).endsWith(ComMod.fSum.format(60.0)));
		assertEquals(9.0, stock(store, good), 0.001);

		menu(doc, lv, 0, R.id.card_goods);
		IntentForResult card = next(doc, EditGood.class);
		assertEquals(EditGood.class.getName(), card.intent.getComponent().getClassName());
		assertEquals((int) good, card.intent.getIntExtra("SelID", -1));
		EditGood edit = Harness.start(EditGood.class, card.intent);
		Harness.idleUntil(() -> text(edit, R.id.editNameTov).equals("Good " + u));

		// The menu's new line hands on the invoice's store; without one the picker falls back to store 1.
		menu(doc, lv, 0, R.id.doc_new);
		IntentForResult pick = next(doc, RestsTree.class);
		assertEquals(store, pick.intent.getLongExtra("codeStore", 0));
		pickGood(Harness.start(RestsTree.class, pick.intent), good, 30);
		RestsTree store1 = Harness.start(RestsTree.class, new Intent());
		Harness.idleUntil(() -> ((ExpandableListView) store1.findViewById(R.id.listGoods)).getExpandableListAdapter() != null);
		assertEquals(-1, child(store1, good, 30));
	}

	// ---- DocNklItems ----

	@Test
	public void lineShowsStockLinksUnitsAndPacksAndSaves() {
		long ln = line(invoice(kl, store), good, 0, 30, 50);
		DocNklItems item = item(ln);
		assertTrue(text(item, R.id.textInfoTov).endsWith(" " + ComMod.fCount.format(10) + " (10 + 0)"));
		EditText kol = item.findViewById(R.id.editKol);
		EditText packs = item.findViewById(R.id.editKolMip);
		kol.requestFocus();
		kol.setText("3");
		assertEquals(ComMod.fInput.format(0.5), packs.getText().toString());
		packs.requestFocus();
		packs.setText("1.5");
		assertEquals("9", kol.getText().toString());
		((EditText) item.findViewById(R.id.editRCen)).setText("55.5");
		item.findViewById(R.id.butYes).performClick();
		Harness.idleUntil(item::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(item).getResultCode());
		DocItemsRec rec = lineRec(ln);
		assertEquals(9.0, rec.kol, 0);
		assertEquals(55.5, rec.rcen, 0);
		assertTrue(text(item(ln), R.id.textInfoTov).endsWith(" 10 (1 + 9)"));
	}

	@Test
	public void lineAboveTheStockIsRefusedAndNothingIsSaved() {
		long ln = line(invoice(kl, store), good, 0, 30, 50);
		DocNklItems item = item(ln);
		((EditText) item.findViewById(R.id.editKol)).setText("10.5");
		item.findViewById(R.id.butYes).performClick();
		assertTrue(ShadowToast.showedToast(item.getString(R.string.stMes01)));
		Harness.idleFor(300);
		assertFalse(item.isFinishing());
		assertEquals(0.0, lineRec(ln).kol, 0);
	}

	// ---- rules ----

	/** A sale takes stock from its own store's batch: other batches and stores keep theirs, and the line's balance is that batch's. */
	@Test
	public void saleTakesStockFromTheInvoiceStoreAtTheBatchPrice() {
		purchase(store, good, 5, 40);
		long other = id(Harness.post("insert-store.php", "name", "Other " + u, "prim", ""));
		purchase(other, good, 100, 40);
		long ln = line(invoice(kl, store), good, 0, 40, 50);
		DocNklItems item = item(ln);
		assertTrue(text(item, R.id.textInfoTov).endsWith(" 5 (5 + 0)"));
		((EditText) item.findViewById(R.id.editKol)).setText("6");
		item.findViewById(R.id.butYes).performClick();
		assertFalse(item.isFinishing());
		((EditText) item.findViewById(R.id.editKol)).setText("5");
		item.findViewById(R.id.butYes).performClick();
		Harness.idleUntil(item::isFinishing);
		assertEquals(10.0, stock(store, good), 0.001);
		assertEquals(100.0, stock(other, good), 0.001);
		RestsTree rests = Harness.start(RestsTree.class, new Intent().putExtra("codeStore", store));
		Harness.idleUntil(() -> child(rests, good, 30) >= 0);
		assertEquals(-1, child(rests, good, 40));
	}

	// ---- helpers ----

	private static long id(String reply) {
		return Long.parseLong(reply.trim());
	}

	private static long good(String name, String barcode) {
		return id(Harness.post("insert-good.php", "name", name, "prim", "", "code", "", "barcode", barcode, "pack", "6", "pcen", "50"));
	}

	private static void purchase(long store, long good, double kol, double zcen) {
		long prh = id(Harness.post("insert-prh.php", "id", "-1", "dat", TODAY, "prim", "", "id_klients", "1", "id_stores", "" + store));
		Harness.post("insert-prh-items.php", "id_z", "" + prh, "id_goods", "" + good, "kol", "" + kol, "zcen", "" + zcen, "rcen", "0");
	}

	private long invoice(long kl, long store) {
		return id(Harness.post("insert-nkl.php", "id", "-1", "dat", TODAY, "prim", "note " + u, "id_klients", "" + kl, "id_stores", "" + store));
	}

	private static long line(long inv, long good, double kol, double zcen, double rcen) {
		return id(Harness.post("insert-nkl-items.php", "id_z", "" + inv, "id_goods", "" + good, "kol", "" + kol, "zcen", "" + zcen, "rcen", "" + rcen));
	}

	private static DocRec head(long inv) {
		return DocRec.getListFromJSON(Harness.post("list-nkl-json.php", "id", "" + inv)).get(0);
	}

	private DocItemsRec lineRec(long ln) {
		return DocItemsRec.getListFromJSON(Harness.post("list-nkl-items-one-with-ost-json.php", "id", "" + ln, "code_store", "" + store)).get(0);
	}

	private static double stock(long store, long good) {
		double s = 0;
		for (GoodRec g : GoodRec.getListFromJSON(Harness.post("rep-ost-json-v2.php", "code_store", "" + store, "flag_zero", "0", "id_goods", "" + good, "find", ""))) {
			s += g.getOst();
		}
		return s;
	}

	private static DocNkl open(long inv) {
		return Harness.start(DocNkl.class, new Intent().putExtra("SelID", inv).putExtra("modeInd", 0L));
	}

	private DocNklItems item(long ln) {
		DocNklItems item = Harness.start(DocNklItems.class, new Intent().putExtra("SelID", ln).putExtra("codeStore", store));
		Harness.idleUntil(() -> text(item, R.id.textInfoTov).startsWith("Good " + u));
		return item;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int row(ListView lv, long docId) {
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			if (((DocRec) lv.getAdapter().getItem(i)).id == docId) {
				return i;
			}
		}
		return -1;
	}

	/** The screen of that class that the activity starts next (the started list is shared, latest first). */
	private static IntentForResult next(Activity a, Class<?> screen) {
		IntentForResult[] r = new IntentForResult[1];
		Harness.idleUntil(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null
				&& r[0].intent.getComponent() != null && r[0].intent.getComponent().getClassName().equals(screen.getName()));
		return r[0];
	}

	/** Long-presses a row of the list, as the context menu needs, and chooses the item. */
	private static void menu(Activity a, ListView lv, int pos, int item) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		lv.getChildAt(pos - lv.getFirstVisiblePosition()).performLongClick();
		a.onContextItemSelected(new RoboMenuItem(item));
	}

	/** Answers the scanner's intent that butAddBarCode starts. */
	private static void scan(DocNkl doc, String code) {
		doc.findViewById(R.id.butAddBarCode).performClick();
		IntentForResult s = shadowOf(doc).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", s.intent.getAction());
		shadowOf(doc).receiveResult(s.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	/** Flat position of the good's batch in the picker, -1 when it is not listed. */
	private static int child(RestsTree rests, long good, double zcen) {
		ExpandableListView lv = rests.findViewById(R.id.listGoods);
		ExpandableListAdapter ad = lv.getExpandableListAdapter();
		for (int g = 0; ad != null && g < ad.getGroupCount(); g++) {
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				GoodRec rec = (GoodRec) ad.getChild(g, c);
				if (rec.id_goods == good && rec.getZCen() == zcen) {
					lv.expandGroup(g);
					return lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
				}
			}
		}
		return -1;
	}

	/** Taps the good's batch in the stock picker, which hands it back and closes. */
	private static void pickGood(RestsTree rests, long good, double zcen) {
		ExpandableListView lv = rests.findViewById(R.id.listGoods);
		Harness.idleUntil(() -> child(rests, good, zcen) >= 0);
		lv.performItemClick(null, child(rests, good, zcen), 0);
		assertTrue(rests.isFinishing());
		Intent got = shadowOf(rests).getResultIntent();
		assertEquals(good, got.getLongExtra("selTovCode", 0));
		assertEquals(zcen, got.getDoubleExtra("zCen", 0), 0);
		assertEquals(50.0, got.getDoubleExtra("rCen", 0), 0);
	}
}
