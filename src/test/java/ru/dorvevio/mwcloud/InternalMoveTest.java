/*
 * Robolectric tests for moves of goods between two stores. They cover the journal ListVnk, the
 * move screen DocVnk, the line screen DocVnkItems, and the Stores and RestsTree pickers those
 * screens open. Each test creates its own goods, receipts, moves and lines on the server through
 * Harness and the private insert helpers, drives the screens, and then checks both the views and
 * what the server returns for the move and its lines. The @Before method logs in and makes two
 * fresh stores carrying a per-run suffix. Several tests run screens inside Harness.offline to
 * check that a failed load disables saving and that a failed save keeps the screen open.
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorvevio.mwcloud.rec.DocItemsRec;
import ru.dorvevio.mwcloud.rec.DocRec;
import ru.dorvevio.mwcloud.rec.GoodRec;

@RunWith(RobolectricTestRunner.class)
public class InternalMoveTest {
	/**
	 * One date is used for every record and expectation in the run, so dates read back from the
	 * server match the dates that were sent.
	 */
	private static final LocalDate TODAY = LocalDate.now();
	/**
	 * Per-run suffix appended to every name, note and barcode the tests create, so searches find
	 * only this run's rows.
	 */
	private String u;
	/**
	 * Source and destination stores made fresh for each test. The default store 1 serves only as a
	 * contrast, as in the move that starts with store 1 on both sides.
	 */
	private long storeA, storeB;

	@Before
	public void data() {
		Harness.login();
		// nanoTime modulo 2,000,000,000, written in base 36, has at most six characters, because
		// 36^6 = 2,176,782,336 exceeds the modulus.
		u = Long.toString(System.nanoTime() % 2_000_000_000L, 36);
		storeA = Harness.store("From" + u);
		storeB = Harness.store("To" + u);
	}

	@Test
	public void journalListsSearchesCreatesEditsViewsAndDeletes() {
		long good = Harness.good("Jr" + u, "", "BCJr" + u, 1, 9);
		// A receipt of 10 at storeA covers the 4 moved by the line below.
		Harness.doc("prh", TODAY, 1, storeA, good, 10, 5, 0);
		long m = move(storeA, storeB, "Jn" + u);
		line(m, good, 4, 5);
		ListVnk journal = Harness.start(ListVnk.class, new Intent());
		ListView list = journal.findViewById(R.id.listD);
		// A journal row shows the move as the source store name, an arrow, then the destination
		// store name.
		Harness.idleUntil(() -> Harness.rowOf(list, m) >= 0);
		assertEquals("From" + u + " ➞ To" + u, Harness.text(row(list, Harness.rowOf(list, m)), R.id.textInfo));
		// A begin date after TODAY must drop the move from the list, and setting it back must
		// restore it.
		Harness.pickDate(journal, R.id.butBeginDat, Harness.day(1));
		Harness.idleUntil(() -> Harness.rowOf(list, m) < 0);
		Harness.pickDate(journal, R.id.butBeginDat, Harness.day(0));
		Harness.idleUntil(() -> Harness.rowOf(list, m) >= 0);

		// The search is typed in lower case yet must still match the destination name "To" + u,
		// leaving this move alone as row 0.
		Harness.find(journal, "to" + u);
		Harness.idleUntil(() -> list.getCount() == 1 && Harness.rowOf(list, m) == 0);

		// A tap opens the move in modeInd 0. Context item 2 opens it in modeInd 1, where DocVnk's
		// save button is disabled.
		list.performItemClick(row(list, 0), 0, 0);
		assertDoc(shadowOf(journal).getNextStartedActivityForResult(), m, 0L);
		Harness.longPress(list, 0, 2);
		IntentForResult view = shadowOf(journal).getNextStartedActivityForResult();
		assertDoc(view, m, 1L);
		assertFalse(Harness.start(DocVnk.class, view.intent).findViewById(R.id.butYes).isEnabled());

		// The add button creates the move on the server before opening it. The new id, handed over
		// as SelID, is larger than m, and the record is dated TODAY with store 1 on both sides.
		journal.findViewById(R.id.butAdd).performClick();
		long made = Harness.nextForResult(journal).intent.getLongExtra("SelID", -1);
		assertTrue(made > m);
		DocRec doc = doc(made);
		assertEquals(TODAY.toString(), doc.docdate);
		assertEquals(1, (int) doc.id_stores_i);
		assertEquals(1, (int) doc.id_stores_p);

		// Row 0 is still m, because the new move's stores don't match the search. Context item 3
		// deletes after confirmation, and the server then returns an empty JSON array for m.
		Harness.longPress(list, 0, 3);
		Harness.confirm();
		Harness.idleUntil(() -> list.getCount() == 0);
		assertEquals("[]", Harness.post("list-vnk-json.php", "id", "" + m));
	}

	@Test
	public void docVnkChoosesStoresDateAndNoteAndSaves() {
		// The move starts with store 1 on both sides, so choosing the two fresh stores visibly
		// changes both buttons and the saved record.
		long m = move(1, 1, "");
		DocVnk d = openDoc(m);
		d.findViewById(R.id.butStoreI).performClick();
		pickStore(d, storeA);
		d.findViewById(R.id.butStoreP).performClick();
		pickStore(d, storeB);
		assertEquals("Со склада: From" + u, Harness.text(d, R.id.butStoreI));
		assertEquals("На склад: To" + u, Harness.text(d, R.id.butStoreP));
		Calendar y = Harness.day(-1);
		Harness.pickDate(d, R.id.butDD, y);
		// The button shows the date in the locale's medium format, while the server keeps it as
		// yyyy-MM-dd, as checked after saving.
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(y.getTime()), Harness.text(d, R.id.butDD));
		Harness.type(d, R.id.editPrim, "Note" + u);

		Harness.yes(d);
		DocRec doc = doc(m);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(y.getTime()), doc.docdate);
		assertEquals(storeA, (long) doc.id_stores_i);
		assertEquals(storeB, (long) doc.id_stores_p);
		assertEquals("Note" + u, doc.prim);
	}

	@Test
	public void docVnkAddsGoodsOfTheSourceStoreByPickerMenuAndBarcode() {
		// One has a single receipt. Two gets two receipts, which its barcode lookup later lists as
		// two children under one group.
		long one = Harness.good("One" + u, "", "BCOne" + u, 1, 9), two = Harness.good("Two" + u, "", "BCTwo" + u, 1, 9);
		Harness.doc("prh", TODAY, 1, storeA, one, 10, 5, 0);
		Harness.doc("prh", TODAY, 1, storeA, two, 3, 6, 0);
		Harness.doc("prh", TODAY, 1, storeA, two, 4, 7, 0);
		long m = move(storeA, storeB, "");
		DocVnk d = openDoc(m);

		d.findViewById(R.id.butAdd).performClick();
		IntentForResult add = shadowOf(d).getNextStartedActivityForResult();
		// The picker must open on the source store. The default of 1 in getLongExtra makes the
		// check fail if the extra is missing.
		assertEquals(storeA, add.intent.getLongExtra("codeStore", 1));
		RestsTree tree = tree(add.intent, "One" + u);
		ExpandableListView goods = tree.findViewById(R.id.listGoods);
		// flat expands One's group and converts its child position into the flat position that
		// performItemClick needs.
		goods.performItemClick(null, flat(goods, one), 0);
		Intent picked = shadowOf(tree).getResultIntent();
		// Handing the picker's result back adds a line and opens it in DocVnkItems. The new line
		// takes 5 as zcen from One's receipt and has quantity 0.
		shadowOf(d).receiveResult(add.intent, Activity.RESULT_OK, picked);
		long opened = lineOpened(d);
		assertEquals((long) items(m).get(0).id, opened);
		assertEquals(5.0, items(m).get(0).zcen, 0);
		assertEquals(0.0, items(m).get(0).kol, 0);

		// A barcode with a single match adds a second line for One directly, with no picker.
		Harness.scan(d, R.id.butAddBarCode, "BCOne" + u);
		opened = lineOpened(d);
		assertEquals((long) items(m).get(1).id, opened);
		assertEquals(one, (long) items(m).get(1).id_goods);

		// Two's barcode matches two entries, so DocVnk opens RestsTree with the barcode and the
		// source store instead, listing both under group 0.
		Harness.scan(d, R.id.butAddBarCode, "BCTwo" + u);
		Intent several = Harness.nextForResult(d).intent;
		assertEquals("BCTwo" + u, several.getStringExtra("selBarCode"));
		assertEquals(storeA, several.getLongExtra("codeStore", 1));
		tree = tree(several, null);
		assertEquals(2, tree.<ExpandableListView>findViewById(R.id.listGoods).getExpandableListAdapter().getChildrenCount(0));

		// An unknown barcode adds nothing and only shows the not-found toast.
		Harness.scan(d, R.id.butAddBarCode, "none" + u);
		Harness.idleUntil(() -> "Штрих-код не найден.".equals(ShadowToast.getTextOfLatestToast()));

		// A result coming back from DocVnkItems makes DocVnk reload its lines, now two. Context
		// item 0 on a line again opens a screen on the source store.
		shadowOf(d).receiveResult(new Intent(d, DocVnkItems.class), Activity.RESULT_OK, new Intent());
		ListView lines = d.findViewById(R.id.listItems);
		Harness.idleUntil(() -> lines.getCount() == 2);
		Harness.longPress(lines, 0, 0);
		assertEquals(storeA, shadowOf(d).getNextStartedActivityForResult().intent.getLongExtra("codeStore", 1));
	}

	@Test
	public void docVnkShowsTheMovePrintsDeletesALineOpensTheCardAndCancels() throws Exception {
		long good = Harness.good("Pr" + u, "", "BCPr" + u, 1, 9);
		Harness.doc("prh", TODAY, 1, storeA, good, 10, 5, 0);
		long m = move(storeA, storeB, "Pn" + u);
		line(m, good, 4, 5);
		// Lines of 4 and 2 give the summary "Позиций: 2" and "Количество: 6", that is, 4 + 2.
		line(m, good, 2, 5);
		DocVnk d = openDoc(m);
		ListView lines = d.findViewById(R.id.listItems);
		assertEquals(2, lines.getCount());
		assertTrue(Harness.text(d, R.id.labInfoDoc).startsWith("Позиций: 2\nКоличество: 6"));
		assertEquals("Pr" + u, Harness.text(row(lines, 0), R.id.textName));
		assertEquals("Со склада: From" + u, Harness.text(d, R.id.butStoreI));
		assertEquals("На склад: To" + u, Harness.text(d, R.id.butStoreP));
		assertEquals("Pn" + u, Harness.text(d, R.id.editPrim));

		// Once the move has lines, the destination store can't be changed: the button shows
		// message stMes34 and starts no screen.
		d.findViewById(R.id.butStoreP).performClick();
		assertEquals(d.getString(R.string.stMes34), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(d).getNextStartedActivityForResult());

		d.findViewById(R.id.butPrint).performClick();
		Intent print = shadowOf(d).getNextStartedActivityForResult().intent;
		String file = print.getStringExtra("repFile");
		String html = Harness.read(file);
		assertTrue(html, html.contains("Перемещение № " + m) && html.contains("From" + u) && html.contains("To" + u) && html.contains("Pr" + u));
		HtmlRep rep = Harness.start(HtmlRep.class, print);
		assertEquals("file:///" + file, shadowOf(rep.<WebView>findViewById(R.id.webview)).getLastLoadedUrl());

		// Context item 3 opens the good's card, with the good id as an int SelID. Item 2 on row 1
		// deletes that line, leaving only the line that came first from the server.
		Harness.longPress(lines, 0, 3);
		assertEquals((int) good, shadowOf(d).getNextStartedActivityForResult().intent.getIntExtra("SelID", -1));
		long kept = items(m).get(0).id;
		Harness.longPress(lines, 1, 2);
		Harness.idleUntil(() -> lines.getCount() == 1);
		assertEquals(1, items(m).size());

		lines.performItemClick(row(lines, 0), 0, 0);
		assertEquals(kept, lineOpened(d));
		// No finishes the screen with RESULT_CANCELED.
		d.findViewById(R.id.butNo).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
	}

	@Test
	public void docVnkItemsShowsBothStoresLinksUnitsAndPacksAndSaves() {
		// The fourth argument, 10, works as the pack size on the line screen: 2 packs give 20
		// units, and 25 units give 2.5 packs.
		long good = Harness.good("It" + u, "", "BCIt" + u, 10, 9);
		// With stock of 30 at storeA and 5 at storeB, a line of 0 is shown as "30 (30 + 0)" for
		// the source and "5 (5 - 0)" for the destination.
		Harness.doc("prh", TODAY, 1, storeA, good, 30, 5, 0);
		Harness.doc("prh", TODAY, 1, storeB, good, 5, 5, 0);
		long m = move(storeA, storeB, "");
		long l = line(m, good, 0, 5);
		DocVnkItems it = openLine(l);
		assertTrue(Harness.text(it, R.id.textInfoTov), Harness.text(it, R.id.textInfoTov).endsWith("Остаток: 30 (30 + 0)\nОстаток: 5 (5 - 0)"));
		EditText kol = it.findViewById(R.id.editKol), packs = it.findViewById(R.id.editKolMip);
		// Focus decides which field drives the other: text typed into the focused field is
		// converted into the other field.
		packs.requestFocus();
		packs.setText("2");
		assertEquals("20", kol.getText().toString());
		kol.requestFocus();
		kol.setText("25");
		assertEquals("2.5", packs.getText().toString());
		// The saved quantity is the unit count, 25, not the pack count.
		Harness.yes(it);
		assertEquals(25.0, items(m).get(0).kol, 0);
	}

	@Test
	public void lineLoadedWhileThePriceHasFocusShowsUnitsAndPacks() {
		long good = Harness.good("Pf" + u, "", "", 10, 9);
		Harness.doc("prh", TODAY, 1, storeA, good, 30, 5, 0);
		long l = line(move(storeA, storeB, ""), good, 20, 5);
		DocVnkItems it = openLine(l);
		// With the price focused, neither quantity field is the driver, yet videoItems must still
		// fill both: 20 units and 20 / 10 = 2 packs.
		it.findViewById(R.id.editRCen).requestFocus();
		// the load's reply arriving while the price field has focus
		it.videoItems(Harness.post("list-vnk-items-one-with-ost-json.php", "id", "" + l, "code_store_i", "" + storeA, "code_store_p", "1"));
		assertEquals("20", Harness.text(it, R.id.editKol));
		assertEquals("2", Harness.text(it, R.id.editKolMip));
	}

	@Test
	public void lineThatCannotLoadSaysSoAndCannotBeSaved() {
		// The line exists on the server, but DocVnkItems is opened offline. Its load fails with
		// toast stLabRep78, and saving stays disabled.
		long l = line(move(storeA, storeB, ""), Harness.good("Nl" + u, "", "", 1, 9), 5, 5);
		Harness.offline(() -> {
			DocVnkItems it = Harness.start(DocVnkItems.class, new Intent().putExtra("SelID", l).putExtra("codeStore", storeA));
			Harness.idleUntil(() -> it.getString(R.string.stLabRep78).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(it.findViewById(R.id.butYes).isEnabled());
		});
	}

	@Test
	public void docVnkItemsRefusesWhatEitherStoreCannotCover() {
		long good = Harness.good("Rf" + u, "", "BCRf" + u, 1, 9);
		Harness.doc("prh", TODAY, 1, storeA, good, 10, 5, 0);
		long m = move(storeA, storeB, "");
		long l = line(m, good, 0, 5);
		DocVnkItems it = openLine(l);
		// Only 10 are at storeA, so 11 is refused with stMes01. The screen stays open, and after
		// 300 ms of idling the stored quantity is still 0.
		Harness.type(it, R.id.editKol, "11");
		it.findViewById(R.id.butYes).performClick();
		assertTrue(ShadowToast.showedToast(it.getString(R.string.stMes01)));
		assertFalse(it.isFinishing());
		Harness.idleFor(300);
		assertEquals(0.0, items(m).get(0).kol, 0);

		// The destination has sold 3 of the 5 moved: the line cannot shrink below 3.
		long sold = line(m, good, 5, 5);
		// The sale of 3 at storeB means that lowering this line from 5 to 2 would leave storeB at
		// 2 − 3 = −1. The save is refused, and index 1, this second line, still holds 5.
		Harness.doc("nkl", TODAY, 1, storeB, good, 3, 5, 9);
		it = openLine(sold);
		Harness.type(it, R.id.editKol, "2");
		it.findViewById(R.id.butYes).performClick();
		assertFalse(it.isFinishing());
		Harness.idleFor(300);
		assertEquals(5.0, items(m).get(1).kol, 0);
	}

	@Test
	public void stockPickerOfEachStoreShowsTheMovedQuantity() {
		long good = Harness.good("Rt" + u, "", "BCRt" + u, 1, 9);
		Harness.doc("prh", TODAY, 1, storeA, good, 10, 5, 0);
		line(move(storeA, storeB, ""), good, 4, 5);
		// A receipt of 10 and a move of 4 must show 10 − 4 = 6 at the source and 4 at the
		// destination in each store's picker.
		assertEquals("6", shownOst(storeA, "Rt" + u));
		assertEquals("4", shownOst(storeB, "Rt" + u));
	}

	@Test
	public void journalDeletesTheConfirmedMoveWhileAnotherDeleteIsAsked() {
		long a = move(storeA, storeB, ""), b = move(storeA, storeB, "");
		ListVnk journal = Harness.start(ListVnk.class, new Intent());
		ListView list = journal.findViewById(R.id.listD);
		Harness.idleUntil(() -> Harness.rowOf(list, a) >= 0 && Harness.rowOf(list, b) >= 0);
		// Opens the delete dialog for a and leaves it open while b's context menu is raised.
		Harness.menu(journal, list, Harness.rowOf(list, a), R.id.doc_del);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		int pb = Harness.rowOf(list, b);
		// b's row is scrolled into view first, because showContextMenuForChild needs b's child
		// view, which is indexed from the first visible position.
		list.setSelection(pb);
		Harness.idleUntil(() -> pb >= list.getFirstVisiblePosition() && list.getChildCount() > pb - list.getFirstVisiblePosition());
		list.showContextMenuForChild(list.getChildAt(pb - list.getFirstVisiblePosition()));
		// yes for the first, then at once the delete dialog of the second, left unanswered
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Confirming a and at once choosing delete for b must remove only a. b must still come
		// back from the server.
		journal.onContextItemSelected(new RoboMenuItem(R.id.doc_del));
		Harness.idleUntil(() -> Harness.rowOf(list, a) < 0);
		assertEquals(b, doc(b).id.longValue());
	}

	@Test
	public void moveWhoseGoodsTheDestinationSoldIsNotDeleted() {
		long m = soldAtDestination();
		ListVnk journal = Harness.start(ListVnk.class, new Intent());
		ListView list = journal.findViewById(R.id.listD);
		Harness.idleUntil(() -> list.getAdapter() != null);
		// The search text is the move's note in lower case.
		Harness.find(journal, "dn" + u);
		Harness.idleUntil(() -> list.getCount() == 1 && Harness.rowOf(list, m) == 0);
		Harness.longPress(list, 0, 3);
		Harness.confirm();
		// The refusal toast names the good, then gives stMes01, and the move keeps its line.
		Harness.idleUntil(() -> ShadowToast.showedToast("Dl" + u + "\n" + journal.getString(R.string.stMes01)));
		assertEquals(1, items(m).size());
	}

	@Test
	public void lineWhoseGoodsTheDestinationSoldIsNotDeleted() {
		long m = soldAtDestination();
		DocVnk d = openDoc(m);
		// Context item 2 on the line deletes it. Because the destination sold these goods, the
		// delete is refused in the same way as in the journal.
		Harness.longPress(d.findViewById(R.id.listItems), 0, 2);
		Harness.idleUntil(() -> ShadowToast.showedToast("Dl" + u + "\n" + d.getString(R.string.stMes01)));
		assertEquals(1, items(m).size());
	}

	@Test
	public void storeButtonBeforeTheLinesAnswerOpensTheStores() {
		DocVnk d = unloaded(move(storeA, storeB, ""));
		// Even with no lines loaded, the source-store button opens Stores rather than showing the
		// refusal seen when lines exist.
		d.findViewById(R.id.butStoreI).performClick();
		assertEquals(Stores.class.getName(), Harness.nextForResult(d).intent.getComponent().getClassName());
	}

	@Test
	public void printBeforeTheLinesAnswerShowsTheMove() {
		long m = move(storeA, storeB, "");
		DocVnk d = unloaded(m);
		// Printing a move that failed to load still names it by its id.
		d.findViewById(R.id.butPrint).performClick();
		assertTrue(Harness.read(Harness.nextForResult(d).intent.getStringExtra("repFile")).contains("Перемещение № " + m));
	}

	@Test
	public void moveThatCouldNotLoadCannotBeSavedOverTheStoredOne() {
		// After a failed load, save stays disabled, so the unloaded fields can't be written over
		// the stored move.
		assertFalse(unloaded(move(storeA, storeB, "")).findViewById(R.id.butYes).isEnabled());
	}

	@Test
	public void saveThatCannotReachTheServerSaysSoAndKeepsTheMove() {
		DocVnk d = openDoc(move(storeA, storeB, ""));
		Harness.offline(() -> {
			// An offline save shows stMes02, and the screen stays open, keeping the edits.
			d.findViewById(R.id.butYes).performClick();
			Harness.idleUntil(() -> d.getString(R.string.stMes02).equals(ShadowToast.getTextOfLatestToast()));
		});
		assertFalse(d.isFinishing());
	}

	// A move of 4 from A to B, and B has sold those 4.
	private long soldAtDestination() {
		// A receipt of 10 at storeA, a move of 4 to storeB, and then the nkl document of 4 at
		// storeB.
		long good = Harness.good("Dl" + u, "", "BCDl" + u, 1, 9);
		Harness.doc("prh", TODAY, 1, storeA, good, 10, 5, 0);
		long m = move(storeA, storeB, "Dn" + u);
		line(m, good, 4, 5);
		Harness.doc("nkl", TODAY, 1, storeB, good, 4, 5, 9);
		return m;
	}

	// ---- screens ----

	private static DocVnk openDoc(long id) {
		// modeInd 0 is the mode in which saving works. The wait needs the summary to begin with
		// "Позиций" and the source-store button to be non-empty before returning.
		DocVnk d = Harness.start(DocVnk.class, new Intent().putExtra("SelID", id).putExtra("modeInd", 0L));
		Harness.idleUntil(() -> Harness.text(d, R.id.labInfoDoc).startsWith("Позиций") && !Harness.text(d, R.id.butStoreI).isEmpty());
		return d;
	}

	// DocVnk opened while the server can't be reached: neither the move nor its lines come.
	private static DocVnk unloaded(long id) {
		// A one-element array carries the activity out of the lambda, because a lambda can't
		// assign a local variable.
		DocVnk[] d = new DocVnk[1];
		Harness.offline(() -> {
			d[0] = Harness.start(DocVnk.class, new Intent().putExtra("SelID", id).putExtra("modeInd", 0L));
			// Returns only after the failed load's toast stLabRep78 appears, so the caller gets
			// the screen in its failed state.
			Harness.idleUntil(() -> d[0].getString(R.string.stLabRep78).equals(ShadowToast.getTextOfLatestToast()));
		});
		return d[0];
	}

	private DocVnkItems openLine(long line) {
		// Lines are always opened on storeA, the source of every move used here. The wait ends
		// once the stock text has arrived.
		DocVnkItems it = Harness.start(DocVnkItems.class, new Intent().putExtra("SelID", line).putExtra("codeStore", storeA));
		Harness.idleUntil(() -> Harness.text(it, R.id.textInfoTov).contains("Остаток"));
		return it;
	}

	// DocVnkItems as DocVnk opens it, on the source store: the line's id.
	private long lineOpened(DocVnk d) {
		// Checks that DocVnk started DocVnkItems on the source store, and returns its SelID, the
		// id of the opened line.
		Intent i = Harness.nextForResult(d).intent;
		assertEquals(DocVnkItems.class.getName(), i.getComponent().getClassName());
		assertEquals(storeA, i.getLongExtra("codeStore", -1));
		return i.getLongExtra("SelID", -1);
	}

	private static void assertDoc(IntentForResult started, long id, long mode) {
		// The -1 defaults make a missing extra fail the checks instead of passing by chance.
		assertEquals(DocVnk.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(id, started.intent.getLongExtra("SelID", -1));
		assertEquals(mode, started.intent.getLongExtra("modeInd", -1));
	}

	// Stores as DocVnk opens it; the store's row is tapped and its answer handed back.
	private static void pickStore(DocVnk d, long store) {
		// Runs Stores with the intent DocVnk sent, taps each row whose id equals store, then
		// passes Stores' result code and intent back to DocVnk.
		IntentForResult started = shadowOf(d).getNextStartedActivityForResult();
		Stores s = Harness.start(Stores.class, started.intent);
		ListView list = s.findViewById(R.id.listKlients);
		Harness.idleUntil(() -> list.getAdapter() != null);
		for (int i = 0; i < list.getCount(); i++) {
			if (((ru.dorvevio.mwcloud.rec.KlientRec) list.getItemAtPosition(i)).id == store) list.performItemClick(null, i, i);
		}
		shadowOf(d).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	// RestsTree as the caller opens it; with `find`, the search typed once the first list is in.
	private static RestsTree tree(Intent started, String find) {
		// Waits for the first adapter. With find, it types the search and waits until a single
		// group remains whose first child's name starts with find.
		RestsTree tree = Harness.start(RestsTree.class, started);
		ExpandableListView list = tree.findViewById(R.id.listGoods);
		Harness.idleUntil(() -> list.getExpandableListAdapter() != null);
		if (find != null) {
			Harness.find(tree, find);
			Harness.idleUntil(() -> list.getExpandableListAdapter().getGroupCount() == 1
					&& ((GoodRec) list.getExpandableListAdapter().getChild(0, 0)).name.startsWith(find));
		}
		return tree;
	}

	/**
	 * Finds the group and child holding good and expands that group so the child gets a flat list
	 * position, then returns that position. Returns -1 if the good isn't listed.
	 */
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

	/**
	 * Opens the stock picker for store, searched by name, and requires exactly one child in group
	 * 0. The stock text is read from a freshly built child view.
	 */
	private static String shownOst(long store, String name) {
		ExpandableListAdapter a = tree(new Intent().putExtra("codeStore", store), name)
				.<ExpandableListView>findViewById(R.id.listGoods).getExpandableListAdapter();
		assertEquals(1, a.getChildrenCount(0));
		return Harness.text(a.getChildView(0, 0, true, null, null), R.id.textOstKol);
	}

	private static View row(ListView list, int pos) {
		// Without a layout pass the list has no child views, so a fixed 480 by 2000 measure and
		// layout creates them. The returned row is offset by the first visible position and is
		// null if pos lies outside the laid-out rows.
		if (list.getChildCount() == 0 || list.getChildAt(0).getWidth() == 0) {
			list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			list.layout(0, 0, 480, 2000);
		}
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	// ---- data on the server ----

	private static long move(long from, long to, String prim) {
		// Inserts a move dated TODAY with id -1 and returns the id the server gives it, which the
		// tests use as the move's id.
		return Harness.insert("insert-vnk.php", "id", "-1", "dat", "" + TODAY, "prim", prim,
				"id_stores_i", "" + from, "id_stores_p", "" + to);
	}

	private static long line(long move, long good, double kol, double zcen) {
		// Every line gets rcen 9, while kol and zcen come from the caller.
		return Harness.insert("insert-vnk-items.php", "id_z", "" + move, "id_goods", "" + good,
				"kol", "" + kol, "zcen", "" + zcen, "rcen", "9");
	}

	private static DocRec doc(long id) {
		// Reads the move back by id and returns the first record. get(0) throws if nothing comes
		// back.
		return DocRec.getListFromJSON(Harness.post("list-vnk-json.php", "id", "" + id)).get(0);
	}

	private static ArrayList<DocItemsRec> items(long move) {
		// Reads the move's lines fresh from the server on each call, in the order the server
		// returns them.
		return DocItemsRec.getListFromJSON(Harness.post("list-vnk-items-with-ost-json.php", "id", "" + move));
	}
}
