/*
 * Tests the purchase screens against stored data. Documents and lines are seeded through doc() and
 * line(), screens are started with the same SelID and modeInd extras that ListPrh passes, and
 * results are checked on screen and through the JSON that head() and item() return. Sales created
 * with Harness.doc("nkl", ...) take stock from purchased goods, which brings in the rules that
 * refuse deleting or shrinking sold quantities. Child screens are not run; their replies are fed
 * back with receiveResult, and context-menu actions go through menu().
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Purchases: the journal ListPrh, the document DocPrh (with its Excel import) and its line DocPrhItems. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {
	/**
	 * Taken once when the class loads, so inserted dates and docdate checks agree on today.
	 */
	private static final LocalDate TODAY = LocalDate.now();
	/**
	 * Random base-36 suffix for each test instance, keeping this test's names, notes and searches
	 * apart from stored data of other runs.
	 */
	private final String sfx = Integer.toString(new Random().nextInt(Integer.MAX_VALUE), 36);

	@Before
	public void login() {
		Harness.login();
	}

	// ---- ListPrh ----

	@Test
	public void journalShowsThePeriodAndSearchNarrowsIt() {
		long d = doc("J" + sfx, 1);
		// One line of 2 at 10 gives a row total of 20.0.
		line(d, Harness.good("JG" + sfx, "", "", 1, 0), 2, 10);
		ListPrh a = Harness.start(ListPrh.class, new Intent());
		ListView list = a.findViewById(R.id.listD);
		Harness.idleUntil(() -> Harness.rowOf(list, d) >= 0);
		assertTrue(Harness.cell(list, Harness.rowOf(list, d), R.id.textName).contains(ComMod.fSum.format(20.0)));
		// A lower-case search still finds the note J plus the suffix, and the row title starts
		// with № and the document id.
		Harness.find(a, "j" + sfx);
		Harness.idleUntil(() -> list.getAdapter().getCount() == 1 && Harness.rowOf(list, d) == 0);
		assertTrue(Harness.cell(list, 0, R.id.textName).startsWith("№ " + d));
		// a period that begins tomorrow leaves it out
		Harness.pickDate(a, R.id.butBeginDat, Harness.day(1));
		Harness.idleUntil(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void newPurchaseOpensDocPrhOnTheNewId() {
		ListPrh a = Harness.start(ListPrh.class, new Intent());
		a.findViewById(R.id.butAdd).performClick();
		IntentForResult r = Harness.nextForResult(a);
		opens(DocPrh.class, r.intent);
		assertEquals(0L, r.intent.getLongExtra("modeInd", -1));
		long id = r.intent.getLongExtra("SelID", -1);
		// The document exists before DocPrh opens: its stored header already carries today's
		// docdate, and the supplier button then shows the stLab43 placeholder.
		assertTrue(head(id).contains("\"docdate\":\"" + TODAY + "\""));
		DocPrh p = Harness.start(DocPrh.class, r.intent);
		Harness.idleUntil(() -> p.getString(R.string.stLab43).equals(Harness.text(p, R.id.butKl)));
	}

	@Test
	public void rowTapEditsAndMenuViews() {
		long d = doc("E" + sfx, 1);
		ListPrh a = Harness.start(ListPrh.class, new Intent());
		ListView list = a.findViewById(R.id.listD);
		Harness.find(a, "E" + sfx);
		Harness.idleUntil(() -> Harness.rowOf(list, d) == 0 && list.getCount() == 1);
		list.performItemClick(null, 0, 0);
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// A tap opens the document for edit (modeInd 0, request 1); the view menu item opens the
		// same id with modeInd 1.
		assertEquals(d, r.intent.getLongExtra("SelID", -1));
		assertEquals(0L, r.intent.getLongExtra("modeInd", -1));
		assertEquals(1, r.requestCode);
		menu(a, list, 0, R.id.doc_video);
		r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(d, r.intent.getLongExtra("SelID", -1));
		assertEquals(1L, r.intent.getLongExtra("modeInd", -1));
	}

	@Test
	public void deleteIsRefusedWhileItsStockIsSoldAndOtherwiseRemovesIt() {
		long g = Harness.good("DG" + sfx, "", "", 1, 0);
		long sold = doc("D" + sfx, 1), free = doc("D" + sfx, 1);
		line(sold, g, 5, 10);
		line(free, Harness.good("DF" + sfx, "", "", 1, 0), 2, 3);
		// sold holds 5 of g and this sale takes 3 of them; free's goods are never sold.
		Harness.doc("nkl", TODAY, 1, 1, g, 3, 10, 15);
		ListPrh a = Harness.start(ListPrh.class, new Intent());
		ListView list = a.findViewById(R.id.listD);
		Harness.find(a, "D" + sfx);
		Harness.idleUntil(() -> list.getCount() == 2);
		menu(a, list, Harness.rowOf(list, sold), R.id.doc_del);
		Harness.confirm();
		// Deleting sold is refused with the goods name and stMes01, and its header stays stored;
		// free is then removed, and its header query returns [].
		Harness.idleUntil(() -> ("DG" + sfx + "\n" + a.getString(R.string.stMes01)).equals(ShadowToast.getTextOfLatestToast()));
		Harness.idleFor(300);
		assertTrue(head(sold).contains("\"id\":" + sold));
		menu(a, list, Harness.rowOf(list, free), R.id.doc_del);
		Harness.confirm();
		Harness.idleUntil(() -> list.getCount() == 1 && Harness.rowOf(list, sold) == 0);
		assertEquals("[]", head(free));
	}

	@Test
	public void deleteRemovesTheConfirmedDocWhileAnotherDeleteIsAsked() {
		long a = doc("W" + sfx, 1), b = doc("W" + sfx, 1);
		ListPrh l = Harness.start(ListPrh.class, new Intent());
		ListView list = l.findViewById(R.id.listD);
		Harness.find(l, "W" + sfx);
		Harness.idleUntil(() -> list.getCount() == 2);
		menu(l, list, Harness.rowOf(list, a), R.id.doc_del);
		// Yes for a is pressed, then b's delete question is opened and left unanswered; only a
		// must go, so the confirmed delete keeps its own document.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		menu(l, list, Harness.rowOf(list, b), R.id.doc_del);
		Harness.idleUntil(() -> list.getCount() == 1 && Harness.rowOf(list, b) == 0);
		assertEquals("[]", head(a));
	}

	// ---- DocPrh ----

	@Test
	public void docShowsHeaderLinesAndTotal() {
		long k = Harness.klient("S" + sfx, 1);
		long d = doc("note " + sfx, k);
		line(d, Harness.good("A" + sfx, "", "", 1, 0), 2, 10);
		line(d, Harness.good("B" + sfx, "", "", 1, 0), 3, 5.5);
		DocPrh p = open(d);
		assertEquals(p.getString(R.string.stLab26) + ": S" + sfx, Harness.text(p, R.id.butKl));
		assertEquals("note " + sfx, Harness.text(p, R.id.editPrim));
		// Two lines, 2 + 3 = 5 units and 2 × 10 + 3 × 5.5 = 36.5.
		assertEquals(p.getString(R.string.stLab01) + " 2\n" + p.getString(R.string.stLab02) + " 5\n"
				+ p.getString(R.string.stLab03) + " " + ComMod.fSum.format(36.5), Harness.text(p, R.id.labInfoDoc));
		assertEquals(2, ((ListView) p.findViewById(R.id.listItems)).getCount());
	}

	@Test
	public void supplierStoreDateAndNoteAreSavedOnClose() {
		long k = Harness.klient("K" + sfx, 1);
		long s = Harness.store("St" + sfx);
		long d = doc("", 1);
		DocPrh p = open(d);
		p.findViewById(R.id.butKl).performClick();
		IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
		opens(Klients.class, r.intent);
		// Klients and Stores both reply through selKlCode and selKlName.
		shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("selKlCode", k).putExtra("selKlName", "K" + sfx));
		p.findViewById(R.id.butStore).performClick();
		r = shadowOf(p).getNextStartedActivityForResult();
		opens(Stores.class, r.intent);
		shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("selKlCode", s).putExtra("selKlName", "St" + sfx));
		assertEquals(p.getString(R.string.stLab52) + ": St" + sfx, Harness.text(p, R.id.butStore));
		Calendar first = Harness.day(0);
		first.set(Calendar.DAY_OF_MONTH, 1);
		// The date moves to the first of this month and the note gets spaces around it; the stored
		// header must hold the supplier, the store, the trimmed note and the date ending in -01.
		Harness.pickDate(p, R.id.butDD, first);
		Harness.type(p, R.id.editPrim, "  paid " + sfx + " ");
		Harness.yes(p);
		String h = head(d);
		// Passing h as the message prints the stored JSON when the check fails.
		assertTrue(h, h.contains("\"id_klients\":" + k) && h.contains("\"id_stores\":" + s) && h.contains("\"prim\":\"paid " + sfx + "\"")
				&& h.contains(new SimpleDateFormat("yyyy-MM-").format(new Date()) + "01"));
	}

	@Test
	public void saveThatCannotReachTheServerSaysSoAndKeepsTheScreen() {
		DocPrh p = open(doc("N" + sfx, 1));
		// Under Harness.offline, Yes shows stMes02 and DocPrh stays open instead of finishing.
		Harness.offline(() -> {
			p.findViewById(R.id.butYes).performClick();
			Harness.idleUntil(() -> p.getString(R.string.stMes02).equals(ShadowToast.getTextOfLatestToast()));
		});
		assertFalse(p.isFinishing());
	}

	@Test
	public void viewModeLocksExcelImportAndPayment() {
		// View mode disables both the Excel import and the payment button.
		DocPrh p = Harness.start(DocPrh.class, new Intent().putExtra("SelID", doc("", 1)).putExtra("modeInd", 1L));
		assertFalse(p.findViewById(R.id.butExcel).isEnabled());
		assertFalse(p.findViewById(R.id.butMoney).isEnabled());
	}

	@Test
	public void docWhoseLinesFailToLoadStillOpensTheStorePicker() {
		long d = doc("", 1);
		Harness.offline(() -> {
			// Even when loading fails under Harness.offline, the store button still starts Stores.
			DocPrh p = Harness.start(DocPrh.class, new Intent().putExtra("SelID", d).putExtra("modeInd", 0L));
			Harness.idleFor(500);
			p.findViewById(R.id.butStore).performClick();
			opens(Stores.class, shadowOf(p).getNextStartedActivityForResult().intent);
		});
	}

	@Test
	public void cancelClosesWithoutSaving() {
		long d = doc("C" + sfx, 1);
		DocPrh p = open(d);
		Harness.type(p, R.id.editPrim, "changed");
		// No returns RESULT_CANCELED, and the edited note never reaches storage.
		p.findViewById(R.id.butNo).performClick();
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(p).getResultCode());
		Harness.idleFor(200);
		assertTrue(head(d).contains("\"prim\":\"C" + sfx + "\""));
	}

	@Test
	public void addFromTheCatalogueOpensTheNewLine() {
		long g = Harness.good("Cat" + sfx, "", "", 1, 0);
		long d = doc("", 1);
		DocPrh p = open(d);
		p.findViewById(R.id.butAdd).performClick();
		IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
		opens(Goods.class, r.intent);
		// Goods replies with the goods id and zCen 7.5; DocPrh then inserts a line with them and
		// opens DocPrhItems on it for store 1.
		shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent().putExtra("selTovCode", g).putExtra("zCen", 7.5));
		r = Harness.nextForResult(p);
		opens(DocPrhItems.class, r.intent);
		assertEquals(1L, r.intent.getLongExtra("codeStore", -1));
		String l = item(r.intent.getLongExtra("SelID", -1));
		assertTrue(l, l.contains("\"id_z\":" + d) && l.contains("\"id_goods\":" + g) && l.contains("\"zcen\":7.5"));
	}

	@Test
	public void barcodeAddsItsOneMatchOrSaysNotFound() {
		// A digits-only barcode unique to this test.
		String code = "46" + Math.abs(sfx.hashCode());
		long g = Harness.good("Bar" + sfx, "", code, 1, 0);
		DocPrh p = open(doc("", 1));
		Harness.scan(p, R.id.butAddBarCode, code);
		String l = item(Harness.nextForResult(p).intent.getLongExtra("SelID", -1));
		assertTrue(l, l.contains("\"id_goods\":" + g));
		// An unknown code shows the literal not-found toast and starts no screen.
		Harness.scan(p, R.id.butAddBarCode, "none" + sfx);
		Harness.idleUntil(() -> "Штрих-код не найден.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(p).peekNextStartedActivityForResult());
	}

	@Test
	public void paymentSavesAndOpensDocPayWithSupplierAndSum() {
		long k = Harness.klient("P" + sfx, 1);
		long d = doc("", k);
		line(d, Harness.good("PG" + sfx, "", "", 1, 0), 4, 2.5);
		DocPrh p = open(d);
		p.findViewById(R.id.butMoney).performClick();
		Intent i = shadowOf(p).getNextStartedActivity();
		opens(DocPay.class, i);
		assertEquals(k, i.getLongExtra("selKlCodeP", 0));
		assertEquals("P" + sfx, i.getStringExtra("selKlNameP"));
		// The payment sum is the document total, 4 × 2.5 = 10.0, and DocPrh finishes with
		// RESULT_OK after starting DocPay.
		assertEquals(10.0, i.getDoubleExtra("sum", 0), 1e-9);
		Harness.idleUntil(p::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
	}

	@Test
	public void lineMenuOpensTheGoodsCardAndDeletesTheLine() {
		long g = Harness.good("L" + sfx, "", "", 1, 0);
		long d = doc("", 1);
		long l1 = line(d, g, 2, 1), l2 = line(d, Harness.good("M" + sfx, "", "", 1, 0), 1, 1);
		DocPrh p = open(d);
		ListView list = p.findViewById(R.id.listItems);
		menu(p, list, 0, R.id.card_goods);
		Intent i = shadowOf(p).getNextStartedActivity();
		opens(EditGood.class, i);
		// EditGood gets SelID as an int extra, not the long the document screens use.
		assertEquals((int) g, i.getIntExtra("SelID", -1));
		// Row 0 is l1, the line inserted first; deleting it leaves only l2.
		menu(p, list, 0, R.id.doc_del);
		Harness.idleUntil(() -> list.getCount() == 1);
		assertEquals("[]", item(l1));
		assertTrue(item(l2).contains("M" + sfx));
	}

	@Test
	public void soldStockKeepsTheLineAndLinesKeepTheStore() {
		long g = Harness.good("Q" + sfx, "", "", 1, 0);
		long d = doc("", 1);
		line(d, g, 5, 10);
		// Selling 1 of the 5 makes the line delete fail with the goods name and stMes01.
		Harness.doc("nkl", TODAY, 1, 1, g, 1, 10, 15);
		DocPrh p = open(d);
		ListView list = p.findViewById(R.id.listItems);
		menu(p, list, 0, R.id.doc_del);
		Harness.idleUntil(() -> ("Q" + sfx + "\n" + p.getString(R.string.stMes01)).equals(ShadowToast.getTextOfLatestToast()));
		Harness.idleFor(300);
		assertEquals(1, list.getCount());
		// With lines in the document, the store button shows stMes34 and starts no screen.
		p.findViewById(R.id.butStore).performClick();
		assertEquals(p.getString(R.string.stMes34), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(p).getNextStartedActivity());
	}

	@Test
	public void excelRowsBecomeLinesMatchedByCodeBarcodeOrName() throws Exception {
		long byCode = Harness.good("X1" + sfx, "C" + sfx, "", 1, 0), byBar = Harness.good("X2" + sfx, "", "B" + sfx, 1, 0);
		long byName = Harness.good("X3" + sfx, "", "", 1, 0);
		File xls = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.xls");
		try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
			// Columns used: 0 code, 1 name, 2 quantity, 5 barcode; rows match by code, by barcode,
			// by name in another case, make a new good, and one with quantity 0 must be skipped.
			Object[][] rows = {{"C" + sfx, "other name", 2, 10}, {"", "other too", 3, 5, "", "B" + sfx},
					{"", "x3" + sfx, 4, 1}, {"", "New" + sfx, 5, 2}, {"", "Zero" + sfx, 0, 2}};
			for (int i = 0; i < rows.length; i++) {
				// The sheet is created with the first row and reused for the rest.
				Row row = (i == 0 ? wb.createSheet() : wb.getSheetAt(0)).createRow(i);
				for (int c = 0; c < rows[i].length; c++) {
					// Integer values are written as numeric cells, everything else as text.
					if (rows[i][c] instanceof Integer) row.createCell(c).setCellValue((Integer) rows[i][c]);
					else row.createCell(c).setCellValue((String) rows[i][c]);
				}
			}
			wb.write(out);
		}
		long d = doc("", 1);
		DocPrh p = open(d);
		// butExcel asks for confirmation, then requests ACTION_OPEN_DOCUMENT; the chosen file
		// comes back as a file Uri.
		p.findViewById(R.id.butExcel).performClick();
		Harness.confirm();
		IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, r.intent.getAction());
		shadowOf(p).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(xls)));
		// The summary counts 4 rows, leaving out the zero-quantity one, and a second confirmation
		// imports them as 4 lines.
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(p.getString(R.string.stLab050) + " 4"));
		Harness.confirm();
		ListView list = p.findViewById(R.id.listItems);
		Harness.idleUntil(() -> list.getCount() == 4);
		String items = Harness.post("list-prh-items-with-ost-json.php", "id", "" + d, "code_store", "1");
		// Matched rows keep the catalogue goods and name (the first with pack 1.0 and quantity
		// 2.0), the unmatched name becomes a new good, and Zero is absent.
		assertTrue(items, items.contains("\"id_goods\":" + byCode + ",\"name\":\"X1" + sfx + "\",\"pack\":1.0,\"kol\":2.0")
				&& items.contains("\"id_goods\":" + byBar + ",") && items.contains("\"id_goods\":" + byName + ",")
				&& items.contains("\"name\":\"New" + sfx + "\"") && !items.contains("Zero"));
	}

	// ---- DocPrhItems ----

	@Test
	public void lineQuantityInUnitsAndPacksStayLinkedAndPriceIsSaved() {
		long g = Harness.good("U" + sfx, "", "", 6, 0);
		// Pack size 6, so 12 units show as 2 packs.
		long l = line(doc("", 1), g, 12, 10);
		DocPrhItems e = Harness.start(DocPrhItems.class, new Intent().putExtra("SelID", l).putExtra("codeStore", 1L));
		EditText kol = e.findViewById(R.id.editKol), mip = e.findViewById(R.id.editKolMip), cen = e.findViewById(R.id.editZCen);
		Harness.idleUntil(() -> "10".equals(cen.getText().toString()));
		assertEquals("12", kol.getText().toString());
		assertEquals("2", mip.getText().toString());
		assertEquals("U" + sfx + "\n" + e.getString(R.string.stLab06) + " 6.0", Harness.text(e, R.id.textInfoTov));
		// The focused field drives the conversion: 3 packs gives 18 units, then 24 units gives 4
		// packs.
		mip.requestFocus();
		mip.setText("3");
		assertEquals("18", kol.getText().toString());
		kol.requestFocus();
		kol.setText("24");
		assertEquals("4", mip.getText().toString());
		// The new price 12.5 must be stored on the line and also as the goods' zcen.
		cen.setText("12.5");
		Harness.yes(e);
		String s = item(l);
		assertTrue(s, s.contains("\"kol\":24.0,\"zcen\":12.5"));
		assertTrue(Harness.post("list-goods-json.php", "id", "" + g).contains("\"zcen\":12.5"));
	}

	@Test
	public void lineSaveIsRefusedBelowWhatWasSoldAndCancelCloses() {
		long g = Harness.good("R" + sfx, "", "", 1, 0);
		long l = line(doc("", 1), g, 5, 10);
		// With 4 of the 5 sold, saving 3 is refused: the screen stays and the stored 5.0 is
		// unchanged, while No still closes with RESULT_CANCELED.
		Harness.doc("nkl", TODAY, 1, 1, g, 4, 10, 15);
		DocPrhItems e = Harness.start(DocPrhItems.class, new Intent().putExtra("SelID", l).putExtra("codeStore", 1L));
		EditText kol = e.findViewById(R.id.editKol);
		Harness.idleUntil(() -> "5".equals(kol.getText().toString()));
		kol.setText("3");
		e.findViewById(R.id.butYes).performClick();
		Harness.idleFor(1500);
		assertFalse(e.isFinishing());
		assertTrue(item(l).contains("\"kol\":5.0"));
		e.findViewById(R.id.butNo).performClick();
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
	}

	@Test
	public void lineLoadedWhileThePriceHasFocusShowsUnitsAndPacks() {
		long l = line(doc("", 1), Harness.good("F" + sfx, "", "", 6, 0), 12, 10);
		DocPrhItems e = Harness.start(DocPrhItems.class, new Intent().putExtra("SelID", l).putExtra("codeStore", 1L));
		e.findViewById(R.id.editZCen).requestFocus();
		// the load's reply arriving while the price field has focus
		e.videoItems(item(l));
		// Loading fills both units and packs even while the price field has focus.
		assertEquals("12", Harness.text(e, R.id.editKol));
		assertEquals("2", Harness.text(e, R.id.editKolMip));
	}

	@Test
	public void lineThatCannotLoadSaysSoAndCannotBeSaved() {
		long l = line(doc("", 1), Harness.good("N" + sfx, "", "", 1, 0), 5, 10);
		Harness.offline(() -> {
			// Under Harness.offline the line cannot load, so stLabRep78 is shown and butYes is
			// disabled.
			DocPrhItems e = Harness.start(DocPrhItems.class, new Intent().putExtra("SelID", l).putExtra("codeStore", 1L));
			Harness.idleUntil(() -> e.getString(R.string.stLabRep78).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(e.findViewById(R.id.butYes).isEnabled());
		});
	}

	// ---- helpers ----

	private static long doc(String prim, long klient) {
		// Inserts a header with id -1, dated TODAY, on store 1 for the given supplier and returns
		// the new id.
		return Harness.insert("insert-prh.php", "id", "-1", "dat", "" + TODAY, "prim", prim,
				"id_klients", "" + klient, "id_stores", "1");
	}

	/**
	 * Stored header JSON, [] once the document is deleted.
	 */
	private static String head(long doc) {
		return Harness.post("list-prh-json.php", "id", "" + doc);
	}

	private static void opens(Class<?> screen, Intent i) {
		assertEquals(screen.getName(), i.getComponent().getClassName());
	}

	/**
	 * JSON of one line with its stock for store 1, [] once the line is deleted.
	 */
	private static String item(long line) {
		return Harness.post("list-prh-items-one-with-ost-json.php", "id", "" + line, "code_store", "1");
	}

	/**
	 * Inserts kol units of good at zcen into doc and returns the line id; kol × zcen adds up to
	 * the document totals checked above.
	 */
	private static long line(long doc, long good, double kol, double zcen) {
		return Harness.insert("insert-prh-items.php", "id_z", "" + doc, "id_goods", "" + good,
				"kol", "" + kol, "zcen", "" + zcen);
	}

	/** Opens a document for editing as ListPrh does and waits for its header and lines. */
	private static DocPrh open(long id) {
		DocPrh p = Harness.start(DocPrh.class, new Intent().putExtra("SelID", id).putExtra("modeInd", 0L));
		ListView list = p.findViewById(R.id.listItems);
		Harness.idleUntil(() -> list.getAdapter() != null && !Harness.text(p, R.id.butDD).isEmpty() && Harness.text(p, R.id.butStore).length() > 7);
		return p;
	}

	/** Long-press menu of a list row, then its item, as the list would hand them to the screen. */
	private static void menu(AppCompatActivity a, ListView list, int pos, int itemId) {
		// Builds the row view as the adapter would and passes the position as both position and
		// id; the menu is created before its item is chosen, the same order as a real long press.
		View v = list.getAdapter().getView(pos, null, list);
		a.onCreateContextMenu(new ContextMenuBuilder(a), list, new AdapterView.AdapterContextMenuInfo(v, pos, pos));
		a.onContextItemSelected(new RoboMenuItem(itemId));
	}
}
