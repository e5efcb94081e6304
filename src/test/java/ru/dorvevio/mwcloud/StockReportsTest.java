/*
 * Creates goods, stores, counterparties and documents on the server under a per-test suffix. The
 * tests then drive the stock, turnover and goods movement screens by ticking boxes, typing the
 * name filter, picking dates and answering the store and good pickers. Each parsed report row is
 * compared with numbers worked out from the documents. Each test logs in first, movements() and
 * stock() fill the ids and names the helpers read, and run() keeps the last report's intent in
 * report.
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;

import java.text.DateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stock, turnover and goods movement reports, run from their screens on documents the tests make. */
@RunWith(RobolectricTestRunner.class)
public class StockReportsTest {
	private static final LocalDate T = LocalDate.now();
	/**
	 * Added to every name so the name filter picks only this test's rows, not those left by other
	 * runs on the same server; nanoTime is cut below two billion and written in base 36.
	 */
	private final String sfx = "q" + Long.toString(System.nanoTime() % 2_000_000_000L, 36);
	private Intent report;

	@Before
	public void login() {
		Harness.login();
	}

	// ---- data on the server ----

	private long g, a, b, prhToday, nklToday, vnk;
	private String gName, aName, bName, supName, buyerName;

	/** One good: 10 bought into store A ten days ago, 4 moved from A to B two days ago, 5 bought and 3 sold in A today. */
	private void movements() {
		g = Harness.good(gName = "Гайка " + sfx, "", "", 1, 20);
		a = Harness.store(aName = "Склад A " + sfx);
		b = Harness.store(bName = "Склад B " + sfx);
		long sup = Harness.klient(supName = "Поставщик " + sfx, 1), buyer = Harness.klient(buyerName = "Покупатель " + sfx, 1);
		Harness.doc("prh", T.minusDays(10), sup, a, g, 10, 5, 20);
		// Balances: A holds 10 from the first purchase, and the move leaves A with 6 and B with 4.
		// Today's purchase and sale then take A to 11 and 8, so all stores together end at 12.
		vnk = Harness.doc("vnk", T.minusDays(2), a, b, g, 4, 5, 20);
		prhToday = Harness.doc("prh", T, sup, a, g, 5, 5, 20);
		nklToday = Harness.doc("nkl", T, buyer, a, g, 3, 5, 20);
	}

	// ---- the screens ----

	private static void pickStore(Activity act, long id, String name) {
		// The box is ticked before the button is pressed, and the Stores result carries the code
		// and name as the picker would send them.
		act.findViewById(R.id.cBoxOneStore).performClick();
		act.findViewById(R.id.butOneStore).performClick();
		Intent asked = shadowOf(act).getNextStartedActivity();
		assertEquals(Stores.class.getName(), asked.getComponent().getClassName());
		shadowOf(act).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putExtra("selKlCode", id).putExtra("selKlName", name));
	}

	/** Presses Run, waits for HtmlRep and answers the table rows after the heading, cells joined by "|", links kept. */
	private List<String> run(Activity act) throws Exception {
		// Each piece split at a row tag loses its text before the first cell, and pieces with no
		// cell are skipped; the first row kept, the heading, is cut off on return.
		report = Harness.runReport(act);
		String html = Harness.read(report.getStringExtra("repFile"));
		List<String> rows = new ArrayList<>();
		for (String tr : html.split("<tr")) {
			String[] tds = tr.split("<td");
			if (tds.length < 2) {
				continue;
			}
			StringBuilder row = new StringBuilder();
			for (int i = 1; i < tds.length; i++) {
				// The content starts after the first '>'. An anchor's opening tag becomes its href
				// plus a space, so a link cell reads as the address then the text, and all other
				// tags are then stripped.
				String cell = tds[i].substring(tds[i].indexOf('>') + 1).replaceAll("<a href=\"([^\"]*)\">", "$1 ");
				row.append(i > 1 ? "|" : "").append(cell.replaceAll("<[^>]*>", "").trim());
			}
			rows.add(row.toString());
		}
		return rows.subList(1, rows.size());
	}

	private static String local(int shift) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(Harness.day(shift).getTime());
	}

	private static String total(Activity act) {
		return act.getString(R.string.stLabRep10);
	}

	// ---- RepOst ----

	private String bolt, vint, dubel;

	/** Bolt: batches at 5 and 8 in A, 3 of the first sold, 6 of the second moved to B; Vint sold out; two deleted goods. */
	private void stock() {
		a = Harness.store(aName = "Склад A " + sfx);
		b = Harness.store(bName = "Склад B " + sfx);
		long bo = Harness.good(bolt = "Болт " + sfx, "", "", 4, 20), vi = Harness.good(vint = "Винт " + sfx, "", "", 1, 3);
		long gv = Harness.good("Гвоздь " + sfx, "", "", 1, 1), du = Harness.good(dubel = "Дюбель " + sfx, "", "", 1, 1);
		Harness.doc("prh", T, 1, a, bo, 10, 5, 20);
		Harness.doc("prh", T, 1, a, bo, 10, 8, 20);
		Harness.doc("nkl", T, 1, a, bo, 3, 5, 20);
		Harness.doc("vnk", T, a, b, bo, 6, 8, 20);
		Harness.doc("prh", T, 1, a, vi, 3, 2, 20);
		Harness.doc("nkl", T, 1, a, vi, 3, 2, 20);
		Harness.doc("prh", T, 1, a, gv, 1, 1, 20);
		Harness.doc("nkl", T, 1, a, gv, 1, 1, 20);
		Harness.doc("prh", T, 1, a, du, 2, 1, 20);
		// The third good is sold out and the fourth still holds 2 when both are flagged deleted,
		// so the tests can check that a deleted good is listed only while it has stock.
		Harness.post("update-good.php", "id", "" + gv, "flag_del", "1");
		Harness.post("update-good.php", "id", "" + du, "flag_del", "1");
	}

	@Test
	public void stockOfAllStoresMergesBatchesIntoAnAverageCostAndHidesZeroRows() throws Exception {
		stock();
		RepOst rep = Harness.start(RepOst.class, new Intent());
		// Bolt over both stores: 20 bought less 3 sold is 17, giving packs of 17/4 = 4.25 and a
		// sales value of 17×20 = 340. Its cost is 7×5 + 4×8 in A plus 6×8 in B = 115, an average
		// of 115/17 ≈ 6.76. The sold-out good and the deleted zero good get no row.
		Harness.tick(rep, R.id.cBoxKol, R.id.cBoxPack, R.id.cBoxPCen, R.id.cBoxPSum, R.id.cBoxZCenAvg, R.id.cBoxZSum);
		// The spaces around the suffix must not stop the match.
		Harness.type(rep, R.id.editSelName, " " + sfx + " ");
		assertEquals(Arrays.asList(
				bolt + "|17|4.25|20.00|340.00|6.76|115.00",
				dubel + "|2|2|1.00|2.00|1.00|2.00",
				total(rep) + "|19|6.25||342.00||117.00"), run(rep));
	}

	@Test
	public void stockOfOneStoreByBatchWithZeroRowsButNoDeletedZeroGoods() throws Exception {
		stock();
		RepOst rep = Harness.start(RepOst.class, new Intent());
		// With zeros shown and store A picked, each batch is its own row (7 at 5 and 4 at 8), the
		// sold-out good shows 0, and the deleted empty good still stays out.
		Harness.tick(rep, R.id.cBoxKol, R.id.cBoxZCen, R.id.cBoxZSum, R.id.cBoxZero);
		pickStore(rep, a, aName);
		Harness.type(rep, R.id.editSelName, sfx);
		assertEquals(Arrays.asList(
				bolt + "|7|5.00|35.00",
				bolt + "|4|8.00|32.00",
				vint + "|0|2.00|0.00",
				dubel + "|2|1.00|2.00",
				total(rep) + "|13||69.00"), run(rep));
	}

	@Test
	public void withZeroRowsTheAverageCostStillShowsEachGoodOnce() throws Exception {
		stock();
		RepOst rep = Harness.start(RepOst.class, new Intent());
		Harness.tick(rep, R.id.cBoxKol, R.id.cBoxZSum, R.id.cBoxZero);
		Harness.type(rep, R.id.editSelName, sfx);
		assertEquals(Arrays.asList(
				bolt + "|17|115.00",
				vint + "|0|0.00",
				dubel + "|2|2.00",
				total(rep) + "|19|117.00"), run(rep));
	}

	// ---- RepOborot ----

	@Test
	public void turnoverPerGoodForAllStoresAndForOne() throws Exception {
		movements();
		RepOborot rep = Harness.start(RepOborot.class, new Intent());
		Harness.pickDate(rep, R.id.butBeginDat, Harness.day(-5));
		Harness.type(rep, R.id.editSelName, sfx);
		// From five days back over all stores: opening 10, in 5, out 3, closing 12, with the move
		// between stores counted on neither side. For A alone the moved 4 joins the out column,
		// giving 7 out and a closing 8.
		assertEquals(Arrays.asList(gName + "|10|5|3|12", total(rep) + "|10|5|3|12"), run(rep));
		pickStore(rep, a, aName);
		assertEquals(Arrays.asList(gName + "|10|5|7|8", total(rep) + "|10|5|7|8"), run(rep));
	}

	// ---- RepMoveGood ----

	private RepMoveGood moveGood() {
		RepMoveGood rep = Harness.start(RepMoveGood.class, new Intent());
		rep.findViewById(R.id.butSelTov).performClick();
		Intent asked = shadowOf(rep).getNextStartedActivity();
		assertEquals(Goods.class.getName(), asked.getComponent().getClassName());
		shadowOf(rep).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("selTovCode", g));
		Button tov = rep.findViewById(R.id.butSelTov);
		// The Goods result carries only the code and the screen fills in the name itself; waiting
		// for that text keeps the next step from running before the good is set.
		Harness.idleUntil(() -> tov.getText().toString().equals(rep.getString(R.string.stLabRep11) + ": " + gName));
		return rep;
	}

	@Test
	public void goodsMovementWithOpeningRunningBalanceAndLinksThatOpenTheDocumentReadOnly() throws Exception {
		movements();
		RepMoveGood rep = moveGood();
		Harness.pickDate(rep, R.id.butBeginDat, Harness.day(0));
		// From today over all stores the opening is 10, since the earlier move leaves the total
		// alone; the purchase raises it to 15 and the sale lowers it to 12. Cells run date,
		// document, in, out, balance.
		String open = "|" + rep.getString(R.string.stLabRep09) + "|||10";
		String prh = local(0) + "|http://prh/" + prhToday + " " + supName + "|5||";
		String nkl = local(0) + "|http://nkl/" + nklToday + " " + buyerName + "||3|";
		assertEquals(Arrays.asList(open, prh + "15", nkl + "12", "|" + total(rep) + "|5|3|12"), run(rep));

		Harness.pickDate(rep, R.id.butBeginDat, Harness.day(-5));
		pickStore(rep, a, aName);
		// From five days back in A, the move to B two days ago shows 4 out and a balance of 6,
		// before today's 11 and 8.
		String out = local(-2) + "|http://vnk/" + vnk + " " + bName + "||4|6";
		assertEquals(Arrays.asList(open, out, prh + "11", nkl + "8", "|" + total(rep) + "|5|7|8"), run(rep));

		HtmlRep html = Harness.start(HtmlRep.class, report);
		WebView web = html.findViewById(R.id.webview);
		// The move link from the last report, handed to the web view's client, must start DocVnk.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://vnk/" + vnk);
		Intent opened = shadowOf(html).getNextStartedActivity();
		assertEquals(DocVnk.class.getName(), opened.getComponent().getClassName());
		DocVnk doc = Harness.start(DocVnk.class, opened);
		Button from = doc.findViewById(R.id.butStoreI);
		// The source store's name arrives after start, hence the wait; the disabled buttons show
		// that the document is read-only.
		Harness.idleUntil(() -> from.getText().toString().endsWith(": " + aName));
		assertEquals(rep.getString(R.string.stLab27_1) + ": " + bName, ((Button) doc.findViewById(R.id.butStoreP)).getText());
		assertFalse(from.isEnabled());
		assertFalse(doc.findViewById(R.id.butAdd).isEnabled());
		assertFalse(doc.findViewById(R.id.butYes).isEnabled());
	}

	// ---- rules the reports rest on ----

	@Test
	public void periodTakesItsBeginDayAndLeavesItsEndDayOut() throws Exception {
		movements();
		RepOborot oborot = Harness.start(RepOborot.class, new Intent());
		Harness.pickDate(oborot, R.id.butBeginDat, Harness.day(-2));
		Harness.pickDate(oborot, R.id.butEndDat, Harness.day(0));
		Harness.type(oborot, R.id.editSelName, sfx);
		pickStore(oborot, a, aName);
		// The move on the begin day counts and today's purchase and sale do not, so A opens at 10,
		// sends 4 out and closes at 6.
		assertEquals(Arrays.asList(gName + "|10|0|4|6", total(oborot) + "|10|0|4|6"), run(oborot));

		RepMoveGood move = moveGood();
		Harness.pickDate(move, R.id.butBeginDat, Harness.day(-2));
		Harness.pickDate(move, R.id.butEndDat, Harness.day(0));
		pickStore(move, a, aName);
		assertEquals(Arrays.asList("|" + move.getString(R.string.stLabRep09) + "|||10",
				local(-2) + "|http://vnk/" + vnk + " " + bName + "||4|6",
				"|" + total(move) + "|0|4|6"), run(move));
	}

	/** Run pressed twice before the answers come: each late answer rebuilds the report, with the opening balance once. */
	@Test
	public void goodsMovementRunTwiceCountsTheOpeningBalanceOnce() throws Exception {
		movements();
		RepMoveGood rep = moveGood();
		Harness.pickDate(rep, R.id.butBeginDat, Harness.day(0));
		rep.findViewById(R.id.butRun).performClick();
		// runReport presses Run a second time and the idle lets the late answer land. The opening
		// 10 must still sit in a right-aligned cell; counted twice it would read 20.
		report = Harness.runReport(rep);
		Harness.idleFor(1500);
		assertTrue(Harness.read(report.getStringExtra("repFile")).contains("align=\"right\">10</td>"));
	}

	@Test
	public void withTheServerOutOfReachEachReportSaysSoAndOpensNone() {
		Harness.runReportOffline(Harness.start(RepOst.class, new Intent()));
		Harness.runReportOffline(Harness.start(RepOborot.class, new Intent()));
		RepMoveGood move = Harness.start(RepMoveGood.class, new Intent());
		Harness.tick(move, R.id.cBoxOneStore);
		Harness.runReportOffline(move);
	}

}
