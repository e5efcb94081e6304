/*
 * Tests the sales invoice screens end to end against the server through Harness. Each test starts
 * from fresh data made in @Before, builds invoices and lines straight through server scripts with
 * the helpers at the bottom, then opens ListNkl, DocNkl or DocNklItems. It checks what the screen
 * shows, which screens it starts and what the server holds afterwards. Stock is read back per
 * store, so tests can assert that a sale lowers a store's quantity and a deletion restores it.
 * Screens started by an activity are not run automatically, so tests start them from the captured
 * intent and feed answers back with receiveResult. Harness.offline wraps the cases where the
 * server cannot be reached.
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorvevio.mwcloud.rec.DocItemsRec;
import ru.dorvevio.mwcloud.rec.DocRec;
import ru.dorvevio.mwcloud.rec.GoodRec;

/** Sales invoices: the journal ListNkl, the invoice DocNkl and its line DocNklItems, on stock a purchase brings in. */
@RunWith(RobolectricTestRunner.class)
// A phone tall enough that the invoice's line list below its header gets rows to long-press.
@Config(qualifiers = "w360dp-h800dp")
public class SalesInvoiceTest {
	/**
	 * Shared by the invoice helper and the date checks, so new invoices and expected dates use the
	 * same day.
	 */
	private static final LocalDate TODAY = LocalDate.now();
	/**
	 * An upper-cased base-36 nanoTime makes names and barcodes unique for each test.
	 */
	private final String u = Long.toString(System.nanoTime(), 36).toUpperCase();
	private long store;
	private long kl;
	private long good;

	/** A new store, customer and good (pack 6, price 50), and a purchase of 10 at 30 into that store. */
	@Before
	public void data() {
		Harness.login();
		store = Harness.store("Store " + u);
		kl = Harness.klient("Buyer " + u, 1);
		good = Harness.good("Good " + u, "", "B" + u, 6, 50);
		// This purchase gives the store a stock of 10 at buy price 30. Later tests subtract from
		// it; for example, selling 4 leaves 6.
		Harness.doc("prh", TODAY, 1, store, good, 10, 30, 0);
	}

	// ---- ListNkl ----

	@Test
	public void journalShowsThePeriodWithSalesSumsAndSearches() {
		long inv = invoice(kl, store);
		// A line of 2 at sale price 55.5 gives the 111.0 that the journal row must end with.
		line(inv, good, 2, 30, 55.5);
		ListNkl list = Harness.start(ListNkl.class, new Intent());
		ListView lv = list.findViewById(R.id.listD);
		Harness.idleUntil(() -> Harness.rowOf(lv, inv) >= 0);
		View v = lv.getAdapter().getView(Harness.rowOf(lv, inv), null, lv);
		String head = Harness.text(v, R.id.textName);
		assertTrue(head, head.startsWith("№ " + inv + " ") && head.endsWith(ComMod.fSum.format(111.0)));
		// The row's second line shows the store, then an arrow, then the customer.
		assertEquals("Store " + u + " ➞ Buyer " + u, Harness.text(v, R.id.textInfo));

		// u is upper case but the search is typed in lower case, so finding the row shows the
		// search ignores case.
		Harness.find(list, "buyer " + u.toLowerCase());
		// Waits until the filter leaves exactly one row and that row is this invoice.
		Harness.idleUntil(() -> lv.getAdapter().getCount() == 1 && Harness.rowOf(lv, inv) == 0);
	}

	@Test
	public void journalNewInvoiceOpensDocNklOnTheNewId() {
		ListNkl list = Harness.start(ListNkl.class, new Intent());
		list.findViewById(R.id.butAdd).performClick();
		IntentForResult open = next(list, DocNkl.class);
		// modeInd 0 is the editing mode; the view menu item below passes 1 and the invoice opens
		// read-only.
		assertEquals(0L, open.intent.getLongExtra("modeInd", -1));
		long inv = open.intent.getLongExtra("SelID", -1);
		// The journal creates the invoice on the server before opening it. The new record already
		// has today's date, customer 1 and store 1.
		DocRec rec = head(inv);
		assertEquals(TODAY.toString(), rec.docdate);
		assertEquals(1L, rec.id_klients.longValue());
		assertEquals(1L, rec.id_stores.longValue());

		DocNkl doc = Harness.start(DocNkl.class, open.intent);
		Harness.idleUntil(() -> Harness.text(doc, R.id.butStore).endsWith(": " + rec.name_stores));
		// With customer 1, the customer button shows only the stLab44 label, not a "label: name"
		// text like the store button.
		assertEquals(doc.getString(R.string.stLab44), Harness.text(doc, R.id.butKl));
	}

	@Test
	public void journalEditReloadsOnReturnAndViewIsReadOnly() {
		long inv = invoice(kl, store);
		ListNkl list = Harness.start(ListNkl.class, new Intent());
		ListView lv = list.findViewById(R.id.listD);
		Harness.idleUntil(() -> Harness.rowOf(lv, inv) >= 0);
		lv.performItemClick(null, Harness.rowOf(lv, inv), 0);
		IntentForResult edit = next(list, DocNkl.class);
		assertEquals(inv, edit.intent.getLongExtra("SelID", -1));
		assertEquals(0L, edit.intent.getLongExtra("modeInd", -1));
		// A line is added behind the journal's back. The journal is then given RESULT_CANCELED,
		// and its row sum changing to 70.0 shows it reloads even on a cancelled return.
		line(inv, good, 1, 30, 70);
		shadowOf(list).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		Harness.idleUntil(() -> Harness.cell(lv, Harness.rowOf(lv, inv), R.id.textName).endsWith(ComMod.fSum.format(70.0)));

		Harness.menu(list, lv, Harness.rowOf(lv, inv), R.id.doc_video);
		IntentForResult view = next(list, DocNkl.class);
		assertEquals(inv, view.intent.getLongExtra("SelID", -1));
		assertEquals(1L, view.intent.getLongExtra("modeInd", -1));
		DocNkl doc = Harness.start(DocNkl.class, view.intent);
		Harness.idleUntil(() -> Harness.text(doc, R.id.butKl).endsWith("Buyer " + u));
		// In view mode, save, add line, note and payment are all disabled.
		assertFalse(doc.findViewById(R.id.butYes).isEnabled());
		assertFalse(doc.findViewById(R.id.butAdd).isEnabled());
		assertFalse(doc.findViewById(R.id.editPrim).isEnabled());
		assertFalse(doc.findViewById(R.id.butMoney).isEnabled());
	}

	@Test
	public void journalDeleteRemovesTheInvoiceAndReturnsItsStock() {
		long inv = invoice(kl, store);
		line(inv, good, 4, 30, 50);
		// Four of the 10 purchased are sold, leaving 6, so the line's stock is known to be taken
		// before the delete.
		assertEquals(6.0, stock(store, good), 0.001);
		ListNkl list = Harness.start(ListNkl.class, new Intent());
		ListView lv = list.findViewById(R.id.listD);
		Harness.idleUntil(() -> Harness.rowOf(lv, inv) >= 0);
		Harness.menu(list, lv, Harness.rowOf(lv, inv), R.id.doc_del);
		Harness.confirm();
		Harness.idleUntil(() -> Harness.rowOf(lv, inv) < 0);
		// Once the invoice is deleted, the server returns an empty JSON array for its id, and the
		// store's stock is back to 10.
		assertEquals("[]", Harness.post("list-nkl-json.php", "id", "" + inv));
		assertEquals(10.0, stock(store, good), 0.001);
	}

	@Test
	public void journalDeletesTheConfirmedInvoiceWhileAnotherDeleteIsAsked() {
		long a = invoice(kl, store), b = invoice(kl, store);
		ListNkl list = Harness.start(ListNkl.class, new Intent());
		ListView lv = list.findViewById(R.id.listD);
		Harness.idleUntil(() -> Harness.rowOf(lv, a) >= 0 && Harness.rowOf(lv, b) >= 0);
		Harness.menu(list, lv, Harness.rowOf(lv, a), R.id.doc_del);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		int pb = Harness.rowOf(lv, b);
		lv.setSelection(pb);
		// Waits until b's row is laid out, because getChildAt indexes visible rows only: the child
		// index is the row minus the first visible position.
		Harness.idleUntil(() -> pb >= lv.getFirstVisiblePosition() && lv.getChildCount() > pb - lv.getFirstVisiblePosition());
		lv.showContextMenuForChild(lv.getChildAt(pb - lv.getFirstVisiblePosition()));
		// yes for the first, then at once the delete dialog of the second, left unanswered
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The delete dialog for b is opened here and never answered, while the confirmation for a
		// is already in flight.
		list.onContextItemSelected(new RoboMenuItem(R.id.doc_del));
		Harness.idleUntil(() -> Harness.rowOf(lv, a) < 0);
		// Only a may disappear. If b had been deleted, head would throw on the empty list instead
		// of returning its record.
		assertEquals(b, head(b).id.longValue());
	}

	// ---- DocNkl ----

	@Test
	public void invoiceLoadsHeaderLinesAndTotalAndRefusesAStoreChangeOnceLinesExist() {
		long inv = invoice(kl, store);
		line(inv, good, 2, 30, 50);
		// Lines of 2 × 50 and 1 × 45.25 give the total of 145.25 that the info label must end
		// with.
		line(inv, good, 1, 30, 45.25);
		DocNkl doc = open(inv);
		Harness.idleUntil(() -> ((ListView) doc.findViewById(R.id.listItems)).getCount() == 2);
		assertEquals(doc.getString(R.string.stLab27) + ": Buyer " + u, Harness.text(doc, R.id.butKl));
		assertEquals(doc.getString(R.string.stLab52) + ": Store " + u, Harness.text(doc, R.id.butStore));
		// The invoice helper writes "note " + u as the note.
		assertEquals("note " + u, Harness.text(doc, R.id.editPrim));
		assertTrue(Harness.text(doc, R.id.labInfoDoc).endsWith(doc.getString(R.string.stLab03) + " " + ComMod.fSum.format(145.25)));

		doc.findViewById(R.id.butStore).performClick();
		assertEquals(doc.getString(R.string.stMes34), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// While lines exist, tapping the store shows the stMes34 message and starts no picker.
		// Compare the offline test below, where the lines never load and the picker opens.
		assertNull(shadowOf(doc).getNextStartedActivityForResult());
	}

	@Test
	public void invoiceChoosesCustomerStoreDateAndNoteAndSavesOrCancels() {
		long inv = Harness.doc("nkl", TODAY, 1, 1);
		DocNkl doc = open(inv);
		// Waits for the header to load: the info label begins with stLab01 and the store button
		// has its "label: name" form.
		Harness.idleUntil(() -> Harness.text(doc, R.id.labInfoDoc).startsWith(doc.getString(R.string.stLab01))
				&& Harness.text(doc, R.id.butStore).contains(": "));
		doc.findViewById(R.id.butKl).performClick();
		IntentForResult pick = shadowOf(doc).getNextStartedActivityForResult();
		assertEquals(Klients.class.getName(), pick.intent.getComponent().getClassName());
		// The customer picker is asked for accountType 1, the same number passed to Harness.klient
		// for this buyer.
		assertEquals(1, pick.intent.getIntExtra("accountType", 0));
		shadowOf(doc).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("selKlCode", kl).putExtra("selKlName", "Buyer " + u));
		doc.findViewById(R.id.butStore).performClick();
		pick = shadowOf(doc).getNextStartedActivityForResult();
		assertEquals(Stores.class.getName(), pick.intent.getComponent().getClassName());
		// The store picker answers with the same selKlCode and selKlName extras as the customer
		// picker.
		shadowOf(doc).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().putExtra("selKlCode", store).putExtra("selKlName", "Store " + u));
		assertEquals(doc.getString(R.string.stLab52) + ": Store " + u, Harness.text(doc, R.id.butStore));
		// Yesterday is picked so that the saved date differs from the default of today.
		Calendar day = Harness.day(-1);
		Harness.pickDate(doc, R.id.butDD, day);
		// The button shows the medium date format of the default locale, while the server stores
		// yyyy-MM-dd.
		assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(day.getTime()), Harness.text(doc, R.id.butDD));
		// The note is typed with leading and trailing spaces, and the saved note has them trimmed.
		Harness.type(doc, R.id.editPrim, " note " + u + " ");
		Harness.yes(doc);
		DocRec rec = head(inv);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), rec.docdate);
		assertEquals("note " + u, rec.prim);
		assertEquals(kl, rec.id_klients.longValue());
		assertEquals(store, rec.id_stores.longValue());

		DocNkl again = open(inv);
		Harness.idleUntil(() -> Harness.text(again, R.id.editPrim).equals("note " + u));
		Harness.type(again, R.id.editPrim, "changed");
		again.findViewById(R.id.butNo).performClick();
		assertTrue(again.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
		// After a cancel, this pause gives any stray save time to reach the server before the note
		// is checked unchanged.
		Harness.idleFor(300);
		assertEquals("note " + u, head(inv).prim);
	}

	@Test
	public void invoiceSaveThatCannotReachTheServerSaysSoAndKeepsTheScreen() {
		DocNkl doc = open(invoice(kl, store));
		Harness.idleUntil(() -> Harness.text(doc, R.id.butKl).endsWith("Buyer " + u));
		Harness.offline(() -> {
			doc.findViewById(R.id.butYes).performClick();
			// A save that cannot reach the server shows stMes02 and leaves the screen open.
			Harness.idleUntil(() -> doc.getString(R.string.stMes02).equals(ShadowToast.getTextOfLatestToast()));
		});
		assertFalse(doc.isFinishing());
	}

	@Test
	public void invoiceWhoseLinesFailToLoadStillOpensTheStorePicker() {
		long inv = invoice(kl, store);
		Harness.offline(() -> {
			DocNkl doc = open(inv);
			Harness.idleFor(500);
			// When the lines never load, the store lock does not apply and the store picker still
			// opens.
			doc.findViewById(R.id.butStore).performClick();
			assertEquals(Stores.class.getName(), shadowOf(doc).getNextStartedActivityForResult().intent.getComponent().getClassName());
		});
	}

	@Test
	public void invoicePrintsBeforeItsLinesLoad() {
		long inv = invoice(kl, store);
		Harness.offline(() -> {
			DocNkl doc = open(inv);
			Harness.idleFor(500);
			// Print needs only the header, so it starts HtmlRep even though the lines never
			// loaded.
			doc.findViewById(R.id.butPrint).performClick();
			assertEquals(HtmlRep.class.getName(), shadowOf(doc).getNextStartedActivityForResult().intent.getComponent().getClassName());
		});
	}

	@Test
	public void invoiceAddsAGoodFromTheStockPickerOfItsStore() {
		long inv = invoice(kl, store);
		DocNkl doc = open(inv);
		Harness.idleUntil(() -> Harness.text(doc, R.id.butStore).endsWith("Store " + u));
		doc.findViewById(R.id.butAdd).performClick();
		IntentForResult pick = shadowOf(doc).getNextStartedActivityForResult();
		// Add opens the stock picker on the invoice's own store.
		assertEquals(store, pick.intent.getLongExtra("codeStore", 0));
		RestsTree rests = Harness.start(RestsTree.class, pick.intent);
		pickGood(rests, good, 30);
		shadowOf(doc).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(rests).getResultIntent());
		IntentForResult edit = next(doc, DocNklItems.class);
		assertEquals(DocNklItems.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(store, edit.intent.getLongExtra("codeStore", 0));
		// DocNkl creates the line on the server before opening it. The line has quantity 0, buy
		// price 30 from the picked batch and sale price 50 from the good.
		DocItemsRec item = lineRec(edit.intent.getLongExtra("SelID", -1));
		assertEquals(good, item.id_goods.longValue());
		assertEquals(inv, item.id_z.longValue());
		assertEquals(0.0, item.kol, 0);
		assertEquals(30.0, item.zcen, 0);
		assertEquals(50.0, item.rcen, 0);
	}

	@Test
	public void invoiceAddsByBarcodeOneMatchSeveralOrNone() {
		long two = Harness.good("Batches " + u, "", "T" + u, 6, 50);
		Harness.doc("prh", TODAY, 1, store, two, 3, 20, 0);
		Harness.doc("prh", TODAY, 1, store, two, 4, 25, 0);
		long elsewhere = Harness.good("Elsewhere " + u, "", "E" + u, 6, 50);
		// Three barcodes are set up. B matches one batch in this store, and T matches two batches
		// of another good, at 20 and at 25. E exists only in another store.
		Harness.doc("prh", TODAY, 1, Harness.store("Other " + u), elsewhere, 5, 10, 0);
		long inv = invoice(kl, store);
		DocNkl doc = open(inv);
		Harness.idleUntil(() -> Harness.text(doc, R.id.butStore).endsWith("Store " + u));

		Harness.scan(doc, R.id.butAddBarCode, "B" + u);
		// A barcode with one batch creates the line straight away and opens DocNklItems.
		IntentForResult edit = next(doc, DocNklItems.class);
		assertEquals(DocNklItems.class.getName(), edit.intent.getComponent().getClassName());
		DocItemsRec item = lineRec(edit.intent.getLongExtra("SelID", -1));
		assertEquals(good, item.id_goods.longValue());
		assertEquals(30.0, item.zcen, 0);

		Harness.scan(doc, R.id.butAddBarCode, "T" + u);
		// A barcode with several batches opens the picker, filtered by barcode and store, instead
		// of making a line.
		IntentForResult pick = next(doc, RestsTree.class);
		assertEquals(RestsTree.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals("T" + u, pick.intent.getStringExtra("selBarCode"));
		assertEquals(store, pick.intent.getLongExtra("codeStore", 0));
		RestsTree rests = Harness.start(RestsTree.class, pick.intent);
		pickGood(rests, two, 25);

		Harness.scan(doc, R.id.butAddBarCode, "E" + u);
		// A barcode whose good has no stock in this store shows a toast and starts no screen.
		Harness.idleUntil(() -> "Штрих-код не найден.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(doc).getNextStartedActivityForResult());
	}

	@Test
	public void invoicePrintsToHtmlRepAndTakesAPaymentFromTheCustomer() throws Exception {
		long inv = invoice(kl, store);
		// A line of 3 × 40 gives 120.0, the total looked for in the HTML and passed as the payment
		// sum.
		line(inv, good, 3, 30, 40);
		DocNkl doc = open(inv);
		Harness.idleUntil(() -> ((ListView) doc.findViewById(R.id.listItems)).getCount() == 1);
		doc.findViewById(R.id.butPrint).performClick();
		IntentForResult print = shadowOf(doc).getNextStartedActivityForResult();
		assertEquals(HtmlRep.class.getName(), print.intent.getComponent().getClassName());
		assertEquals("DocOut" + inv, print.intent.getStringExtra("repFileUserName"));
		String file = print.intent.getStringExtra("repFile");
		String html = Harness.read(file);
		assertTrue(html, html.contains("№ " + inv) && html.contains("Buyer " + u) && html.contains("Good " + u)
				&& html.contains(ComMod.fSum.format(120.0)));
		HtmlRep rep = Harness.start(HtmlRep.class, print.intent);
		assertEquals("file:///" + file, shadowOf((WebView) rep.findViewById(R.id.webview)).getLastLoadedUrl());

		doc.findViewById(R.id.butMoney).performClick();
		Intent pay = shadowOf(doc).getNextStartedActivity();
		assertEquals(DocPay.class.getName(), pay.getComponent().getClassName());
		// The payment screen is started, not for result, with SelID -1, the invoice's customer and
		// its total. The invoice screen then finishes.
		assertEquals(-1L, pay.getLongExtra("SelID", 0));
		assertEquals(kl, pay.getLongExtra("selKlCodeI", 0));
		assertEquals(120.0, pay.getDoubleExtra("sum", 0), 0);
		Harness.idleUntil(doc::isFinishing);
		DocPay money = Harness.start(DocPay.class, pay);
		// DocPay shows the sum in the input format and the customer's name on its button.
		Harness.idleUntil(() -> Harness.text(money, R.id.editSum).equals(ComMod.fInput.format(120.0)));
		assertEquals("Buyer " + u, Harness.text(money, R.id.but_kl_i));
	}

	@Test
	public void invoiceLineMenuDeletesALineOpensTheGoodsCardAndAddsFromTheInvoiceStore() {
		long inv = invoice(kl, store);
		line(inv, good, 2, 30, 50);
		long keep = line(inv, good, 1, 30, 60);
		DocNkl doc = open(inv);
		ListView lv = doc.findViewById(R.id.listItems);
		Harness.idleUntil(() -> lv.getCount() == 2);
		Harness.menu(doc, lv, 0, R.id.doc_del);
		Harness.idleUntil(() -> lv.getCount() == 1);
		assertEquals(keep, ((DocItemsRec) lv.getAdapter().getItem(0)).id.longValue());
		assertTrue(Harness.text(doc, R.id.labInfoDoc).endsWith(ComMod.fSum.format(60.0)));
		// The line of 2 is deleted, which leaves the line of 1 and a total of 60.0, and the
		// store's stock goes from 10 − 3 back up to 9.
		assertEquals(9.0, stock(store, good), 0.001);

		Harness.menu(doc, lv, 0, R.id.card_goods);
		IntentForResult card = next(doc, EditGood.class);
		assertEquals(EditGood.class.getName(), card.intent.getComponent().getClassName());
		// EditGood takes SelID as an int, so the good's id is compared after a cast.
		assertEquals((int) good, card.intent.getIntExtra("SelID", -1));
		EditGood edit = Harness.start(EditGood.class, card.intent);
		Harness.idleUntil(() -> Harness.text(edit, R.id.editNameTov).equals("Good " + u));

		// The menu's new line hands on the invoice's store; without one the picker falls back to store 1.
		Harness.menu(doc, lv, 0, R.id.doc_new);
		IntentForResult pick = next(doc, RestsTree.class);
		assertEquals(store, pick.intent.getLongExtra("codeStore", 0));
		pickGood(Harness.start(RestsTree.class, pick.intent), good, 30);
		// A picker started with no store shows store 1, where this good was never bought. Its
		// batch at 30 is absent there, so the earlier picker listing it proves the invoice's store
		// was handed on.
		RestsTree store1 = Harness.start(RestsTree.class, new Intent());
		Harness.idleUntil(() -> ((ExpandableListView) store1.findViewById(R.id.listGoods)).getExpandableListAdapter() != null);
		assertEquals(-1, child(store1, good, 30));
	}

	// ---- DocNklItems ----

	@Test
	public void lineShowsStockLinksUnitsAndPacksAndSaves() {
		long ln = line(invoice(kl, store), good, 0, 30, 50);
		DocNklItems item = item(ln);
		// The bracket splits the batch into what remains and what this line holds: 10 + 0 here,
		// and 1 + 9 after 9 is saved below.
		assertTrue(Harness.text(item, R.id.textInfoTov).endsWith(" " + ComMod.fCount.format(10) + " (10 + 0)"));
		EditText kol = item.findViewById(R.id.editKol);
		EditText packs = item.findViewById(R.id.editKolMip);
		kol.requestFocus();
		kol.setText("3");
		// Whichever field has focus drives the other through the pack of 6: 3 units become 0.5
		// packs, and 1.5 packs become 9 units.
		assertEquals(ComMod.fInput.format(0.5), packs.getText().toString());
		packs.requestFocus();
		packs.setText("1.5");
		assertEquals("9", kol.getText().toString());
		Harness.type(item, R.id.editRCen, "55.5");
		Harness.yes(item);
		DocItemsRec rec = lineRec(ln);
		assertEquals(9.0, rec.kol, 0);
		assertEquals(55.5, rec.rcen, 0);
		assertTrue(Harness.text(item(ln), R.id.textInfoTov).endsWith(" 10 (1 + 9)"));
	}

	@Test
	public void lineAboveTheStockIsRefusedAndNothingIsSaved() {
		long ln = line(invoice(kl, store), good, 0, 30, 50);
		DocNklItems item = item(ln);
		Harness.type(item, R.id.editKol, "10.5");
		item.findViewById(R.id.butYes).performClick();
		// 10.5 is more than the 10 in stock, so the save is refused with stMes01. The screen stays
		// open and the server quantity remains 0.
		assertTrue(ShadowToast.showedToast(item.getString(R.string.stMes01)));
		Harness.idleFor(300);
		assertFalse(item.isFinishing());
		assertEquals(0.0, lineRec(ln).kol, 0);
	}

	@Test
	public void lineLoadedWhileThePriceHasFocusShowsUnitsAndPacks() {
		long ln = line(invoice(kl, store), good, 3, 30, 50);
		DocNklItems item = item(ln);
		item.findViewById(R.id.editRCen).requestFocus();
		// the load's reply arriving while the price field has focus
		item.videoItems(Harness.post("list-nkl-items-one-with-ost-json.php", "id", "" + ln, "code_store", "" + store));
		assertEquals("3", Harness.text(item, R.id.editKol));
		assertEquals(ComMod.fInput.format(0.5), Harness.text(item, R.id.editKolMip));
	}

	@Test
	public void lineThatCannotLoadSaysSoAndCannotBeSaved() {
		long ln = line(invoice(kl, store), good, 2, 30, 50);
		Harness.offline(() -> {
			DocNklItems item = Harness.start(DocNklItems.class, new Intent().putExtra("SelID", ln).putExtra("codeStore", store));
			Harness.idleUntil(() -> item.getString(R.string.stLabRep78).equals(ShadowToast.getTextOfLatestToast()));
			// If the line cannot load, stLabRep78 is shown and save stays disabled.
			assertFalse(item.findViewById(R.id.butYes).isEnabled());
		});
	}

	// ---- rules ----

	/** A sale takes stock from its own store's batch: other batches and stores keep theirs, and the line's balance is that batch's. */
	@Test
	public void saleTakesStockFromTheInvoiceStoreAtTheBatchPrice() {
		// A second batch of 5 at 40 goes into this store, and 100 at 40 into another store. The
		// line at buy price 40 then sees only that batch: 5 (5 + 0), not the store's 15.
		Harness.doc("prh", TODAY, 1, store, good, 5, 40, 0);
		long other = Harness.store("Other " + u);
		Harness.doc("prh", TODAY, 1, other, good, 100, 40, 0);
		long ln = line(invoice(kl, store), good, 0, 40, 50);
		DocNklItems item = item(ln);
		assertTrue(Harness.text(item, R.id.textInfoTov).endsWith(" 5 (5 + 0)"));
		Harness.type(item, R.id.editKol, "6");
		item.findViewById(R.id.butYes).performClick();
		// 6 is above the batch's 5, so the save is refused; 5 is then accepted.
		assertFalse(item.isFinishing());
		Harness.type(item, R.id.editKol, "5");
		item.findViewById(R.id.butYes).performClick();
		Harness.idleUntil(item::isFinishing);
		// This store drops from 15 to 10 and the other store keeps its 100.
		assertEquals(10.0, stock(store, good), 0.001);
		assertEquals(100.0, stock(other, good), 0.001);
		RestsTree rests = Harness.start(RestsTree.class, new Intent().putExtra("codeStore", store));
		Harness.idleUntil(() -> child(rests, good, 30) >= 0);
		// The emptied batch at 40 is no longer listed, while the batch at 30 still is.
		assertEquals(-1, child(rests, good, 40));
	}

	// ---- helpers ----

	private long invoice(long kl, long store) {
		// Posts id -1 with the header fields and returns the new invoice's id.
		return Harness.insert("insert-nkl.php", "id", "-1", "dat", "" + TODAY, "prim", "note " + u,
				"id_klients", "" + kl, "id_stores", "" + store);
	}

	private static long line(long inv, long good, double kol, double zcen, double rcen) {
		return Harness.insert("insert-nkl-items.php", "id_z", "" + inv, "id_goods", "" + good,
				"kol", "" + kol, "zcen", "" + zcen, "rcen", "" + rcen);
	}

	private static DocRec head(long inv) {
		// get(0) throws when the server returns no invoice with that id.
		return DocRec.getListFromJSON(Harness.post("list-nkl-json.php", "id", "" + inv)).get(0);
	}

	private DocItemsRec lineRec(long ln) {
		// Reads the line together with its stock for this test's store.
		return DocItemsRec.getListFromJSON(Harness.post("list-nkl-items-one-with-ost-json.php", "id", "" + ln, "code_store", "" + store)).get(0);
	}

	private static double stock(long store, long good) {
		double s = 0;
		// Adds up every returned row, so the result covers all batches of the good in that store;
		// for example, 10 + 5 = 15 before the sale in the batch rule test.
		for (GoodRec g : GoodRec.getListFromJSON(Harness.post("rep-ost-json-v2.php", "code_store", "" + store, "flag_zero", "0", "id_goods", "" + good, "find", ""))) {
			s += g.getOst();
		}
		return s;
	}

	private static DocNkl open(long inv) {
		// modeInd 0 opens the invoice for editing.
		return Harness.start(DocNkl.class, new Intent().putExtra("SelID", inv).putExtra("modeInd", 0L));
	}

	private DocNklItems item(long ln) {
		DocNklItems item = Harness.start(DocNklItems.class, new Intent().putExtra("SelID", ln).putExtra("codeStore", store));
		// Returns only once the good's name has loaded, so callers can use the fields at once.
		Harness.idleUntil(() -> Harness.text(item, R.id.textInfoTov).startsWith("Good " + u));
		return item;
	}

	/** The screen of that class that the activity starts next (the started list is shared, latest first). */
	private static IntentForResult next(Activity a, Class<?> screen) {
		// A one-element array lets the lambda keep the intent it pops on each poll.
		IntentForResult[] r = new IntentForResult[1];
		// Each poll takes one intent off the queue, so intents for other screens are dropped while
		// waiting.
		Harness.idleUntil(() -> (r[0] = shadowOf(a).getNextStartedActivityForResult()) != null
				&& r[0].intent.getComponent() != null && r[0].intent.getComponent().getClassName().equals(screen.getName()));
		return r[0];
	}

	/** Flat position of the good's batch in the picker, -1 when it is not listed. */
	private static int child(RestsTree rests, long good, double zcen) {
		ExpandableListView lv = rests.findViewById(R.id.listGoods);
		ExpandableListAdapter ad = lv.getExpandableListAdapter();
		// With no adapter yet, the method returns -1, so callers can keep polling.
		for (int g = 0; ad != null && g < ad.getGroupCount(); g++) {
			for (int c = 0; c < ad.getChildrenCount(g); c++) {
				GoodRec rec = (GoodRec) ad.getChild(g, c);
				// Batches are told apart by buy price, compared exactly.
				if (rec.id_goods == good && rec.getZCen() == zcen) {
					// The group is expanded first, because a child of a collapsed group has no
					// flat position.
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
		// child is called again here to get the position now that the group is expanded.
		lv.performItemClick(null, child(rests, good, zcen), 0);
		assertTrue(rests.isFinishing());
		Intent got = shadowOf(rests).getResultIntent();
		assertEquals(good, got.getLongExtra("selTovCode", 0));
		assertEquals(zcen, got.getDoubleExtra("zCen", 0), 0);
		// Every pick also hands back the good's sale price of 50.
		assertEquals(50.0, got.getDoubleExtra("rCen", 0), 0);
	}
}
