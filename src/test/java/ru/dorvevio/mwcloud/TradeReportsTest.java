/*
 * Makes counterparties, stores, goods, documents and payments on the server under random name
 * suffixes, then opens each sales, purchase, debt and counterparty movement screen after logging
 * in. The tests set each screen's filters by ticking boxes, picking dates and answering the
 * pickers, then press Run. run() stores the HtmlRep intent and the report file's text in the
 * static fields shown and html. lastRows() parses that text into rows of tag-stripped cells, which
 * are compared with amounts worked out from the documents and formatted with the app's own
 * formatters.
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sales, purchase, debt and counterparty reports, from their screens to the numbers in the HTML they write. */
@RunWith(RobolectricTestRunner.class)
public class TradeReportsTest {
	private static final LocalDate T = LocalDate.now();
	/**
	 * Without DOTALL, '.' stops at line ends, so a row or cell is found only when it is written on
	 * one line; the lazy groups end each match at the first closing tag.
	 */
	private static final Pattern TR = Pattern.compile("<tr[^>]*>(.*?)</tr>"), TD = Pattern.compile("<td[^>]*>(.*?)</td>");
	/**
	 * Shared by run(), lastRows() and the tests.
	 */
	private static Intent shown;
	private static String html;

	// ---- sales and purchases ----

	@Test
	public void saleStatsPerGoodForOneCustomerOneStoreAndName() {
		String s = sfx();
		long buyer = Harness.klient("Buyer " + s, 1), other = Harness.klient("Other " + s, 1), st = Harness.store("Store " + s);
		long apple = Harness.good("Apple " + s, "", "", 6, 0), bread = Harness.good("Bread " + s, "", "", 1, 0);
		long cake = Harness.good("Cake " + sfx(), "", "", 1, 0);
		// Apple, with a pack of 6: 12 at cost 10 and sale 15, plus 6 at 11 and 16, give 18 units,
		// 3 packs, cost 186, sales 276 and a margin of 90. The other buyer, store 1, the day 40
		// days ahead and the good with another suffix must all stay out.
		Harness.doc("nkl", T, buyer, st, apple, 12, 10, 15, apple, 6, 11, 16, bread, 5, 4, 7, cake, 1, 1, 2);
		Harness.doc("nkl", T, other, st, apple, 100, 1, 1);
		Harness.doc("nkl", T, buyer, 1, apple, 100, 1, 1);
		Harness.doc("nkl", T.plusDays(40), buyer, st, apple, 100, 1, 1);
		RepSaleSt rep = open(RepSaleSt.class);
		pick(rep, R.id.cBoxOneKl, R.id.butOneKl, buyer, "Buyer " + s, 1);
		pick(rep, R.id.cBoxOneStore, R.id.butOneStore, st, "Store " + s, 0);
		// Typing the upper-case suffix in lower case checks that the name filter ignores case.
		Harness.type(rep, R.id.editSelName, s.toLowerCase());
		Harness.tick(rep, R.id.cBoxKol, R.id.cBoxPack, R.id.cBoxZSum, R.id.cBoxPSum, R.id.cBoxDelta);
		List<List<String>> rows = run(rep);
		assertEquals(Arrays.asList(
				Arrays.asList("Apple " + s, k(18), k(3), m(186), m(276), m(90)),
				Arrays.asList("Bread " + s, k(5), k(5), m(20), m(35), m(15)),
				Arrays.asList(rep.getString(R.string.stLabRep10), k(23), k(8), m(206), m(311), m(105))),
				rows.subList(1, rows.size()));
		// The picked party and store names must also appear in the report text.
		assertTrue(html.contains("Buyer " + s) && html.contains("Store " + s));
	}

	@Test
	public void saleDynamicsPerDayWeekAndMonth() {
		dynamics(RepSaleDynam.class, "nkl", 5);
	}

	@Test
	public void purchaseStatsPerGoodForOneSupplierOneStoreInThePeriod() {
		String s = sfx();
		long sup = Harness.klient("Supplier " + s, 1), other = Harness.klient("Other " + s, 1), st = Harness.store("Store " + s);
		long apple = Harness.good("Apple " + s, "", "", 6, 0), bread = Harness.good("Bread " + s, "", "", 0, 0);
		// Apple's average cost is (12×10 + 6×13)/18 = 198/18 = 11. Bread is made with a pack of 0
		// yet shows 5 packs, the same as its quantity.
		Harness.doc("prh", T, sup, st, apple, 12, 10, 0, apple, 6, 13, 0, bread, 5, 4, 0);
		Harness.doc("prh", T, other, st, apple, 100, 1, 0);
		Harness.doc("prh", T, sup, 1, apple, 100, 1, 0);
		// Falls before the begin day set below, so it must not count.
		Harness.doc("prh", T.minusDays(1), sup, st, apple, 100, 1, 0);
		RepPrhSt rep = open(RepPrhSt.class);
		date(rep, R.id.butBeginDat, T);
		pick(rep, R.id.cBoxOneKl, R.id.butOneKl, sup, "Supplier " + s, 1);
		pick(rep, R.id.cBoxOneStore, R.id.butOneStore, st, "Store " + s, 0);
		Harness.tick(rep, R.id.cBoxKol, R.id.cBoxPack, R.id.cBoxZCenAvg, R.id.cBoxZSum);
		List<List<String>> rows = run(rep);
		assertEquals(Arrays.asList(
				Arrays.asList("Apple " + s, k(18), k(3), ComMod.fCen.format(11), m(198)),
				Arrays.asList("Bread " + s, k(5), k(5), ComMod.fCen.format(4), m(20)),
				Arrays.asList(rep.getString(R.string.stLabRep10), k(23), k(8), "", m(218))),
				rows.subList(1, rows.size()));
	}

	@Test
	public void purchaseDynamicsPerDayWeekAndMonth() {
		dynamics(RepPrhDynam.class, "prh", 3);
	}

	/**
	 * One party's documents on the Monday and Tuesday of the first full week of last month, the Monday after,
	 * and today: four days, three ISO weeks, two months. Columns: period, quantity, cost (, sales, margin).
	 */
	private static void dynamics(Class<? extends AppCompatActivity> screen, String kind, int cols) {
		String s = sfx();
		long kl = Harness.klient("Party " + s, 1), g = Harness.good("Good " + s, "", "", 1, 0);
		// p is the first Monday on or after the first of last month, so p and p+1 share an ISO
		// week, p+7 starts the next week, and today lies in a later month. Quantities of 1, 2, 4
		// and 8 make every sum distinct.
		LocalDate first = T.minusMonths(1).withDayOfMonth(1), p = first.with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY));
		LocalDate[] days = {p, p.plusDays(1), p.plusDays(7), T};
		for (int i = 0; i < 4; i++) {
			Harness.doc(kind, days[i], kl, 1, g, 1 << i, 10, 15);
		}
		// The day before the begin date, so its 100 must be left out.
		Harness.doc(kind, first.minusDays(1), kl, 1, g, 100, 10, 15);
		AppCompatActivity rep = open(screen);
		date(rep, R.id.butBeginDat, first);
		pick(rep, R.id.cBoxOneKl, R.id.butOneKl, kl, "Party " + s, 1);
		Harness.tick(rep, R.id.cBoxKol, R.id.cBoxZSum);
		Spinner detail = rep.findViewById(R.id.spinCodeDetal);
		DateFormat dd = DateFormat.getDateInstance(DateFormat.MEDIUM);
		SimpleDateFormat mm = new SimpleDateFormat("MMM yyyy"), ww = new SimpleDateFormat("dd MMM");
		// Spinner index 0 groups by day, 2 by week and 1 by month. Week rows are 1+2 = 3, 4 and 8,
		// each labelled from its first to its last day with documents. Month rows are 7 and 8, and
		// the totals row holds 15, with cost 150, sales 225 and margin 75.
		detail.setSelection(0);
		assertEquals(Arrays.asList(dyn(dd, days[0], null, 1, cols), dyn(dd, days[1], null, 2, cols),
				dyn(dd, days[2], null, 4, cols), dyn(dd, T, null, 8, cols)), data(run(rep), cols));
		detail.setSelection(2);
		assertEquals(Arrays.asList(dyn(ww, days[0], days[1], 3, cols), dyn(ww, days[2], days[2], 4, cols),
				dyn(ww, T, T, 8, cols)), data(run(rep), cols));
		detail.setSelection(1);
		List<List<String>> rows = run(rep);
		assertEquals(Arrays.asList(dyn(mm, p, null, 7, cols), dyn(mm, T, null, 8, cols)), data(rows, cols));
		assertEquals(dyn(null, null, null, 15, cols).subList(1, cols), rows.get(rows.size() - 1).subList(1, cols));
	}

	private static List<String> dyn(DateFormat f, LocalDate from, LocalDate to, double kol, int cols) {
		// The label is the formatted from day, plus a dash and the to day when one is given, and
		// is empty when f is null, as for the totals row. The values use cost 10, sales 15 and
		// margin 5 per unit and are cut to cols.
		String label = f == null ? "" : f.format(java.sql.Date.valueOf(from))
				+ (to != null ? "-" + f.format(java.sql.Date.valueOf(to)) : "");
		return Arrays.asList(label, k(kol), m(10 * kol), m(15 * kol), m(5 * kol)).subList(0, cols);
	}

	private static List<List<String>> data(List<List<String>> rows, int cols) {
		List<List<String>> out = new ArrayList<>();
		// Leaves out the heading and the totals row.
		for (List<String> r : rows.subList(1, rows.size() - 1)) {
			out.add(r.subList(0, cols));
		}
		return out;
	}

	/** A week that straddles New Year is one ISO week; the period includes its first day and excludes its last. */
	@Test
	public void dynamicsGroupByIsoWeekAcrossNewYearWithinTheHalfOpenPeriod() {
		String s = sfx();
		long kl = Harness.klient("Party " + s, 1), g = Harness.good("Good " + s, "", "", 1, 0);
		LocalDate mon = LocalDate.of(2024, 12, 30), fri = LocalDate.of(2025, 1, 3), next = LocalDate.of(2025, 1, 6);
		// The Monday and the Friday fall in different years but share one ISO week. The day before
		// the begin date and the end date itself each hold 100 that must not count, leaving one
		// row of 2 + 3 = 5.
		Harness.doc("prh", mon.minusDays(1), kl, 1, g, 100, 1, 0);
		Harness.doc("prh", mon, kl, 1, g, 2, 1, 0);
		Harness.doc("prh", fri, kl, 1, g, 3, 1, 0);
		Harness.doc("prh", next, kl, 1, g, 100, 1, 0);
		RepPrhDynam rep = open(RepPrhDynam.class);
		date(rep, R.id.butBeginDat, mon);
		date(rep, R.id.butEndDat, next);
		pick(rep, R.id.cBoxOneKl, R.id.butOneKl, kl, "Party " + s, 1);
		Harness.tick(rep, R.id.cBoxKol);
		((Spinner) rep.findViewById(R.id.spinCodeDetal)).setSelection(2);
		SimpleDateFormat ww = new SimpleDateFormat("dd MMM");
		assertEquals(Arrays.asList(ww.format(java.sql.Date.valueOf(mon)) + "-" + ww.format(java.sql.Date.valueOf(fri)), k(5)),
				run(rep).get(1));
	}

	// ---- debts and counterparty movement ----

	@Test
	public void debtsAtADateDetailedAndSummary() {
		String s = sfx();
		long buyer = Harness.klient("Buyer " + s, 1), sup = Harness.klient("Supplier " + s, 1);
		long even = Harness.klient("Even " + s, 1), cash = Harness.klient("Cash " + s, 2);
		long g = Harness.good("Good " + s, "", "", 1, 0);
		// Buyer owes 10×10 = 100 less 60 paid, so 40 in the first column. The Supplier is owed 6×5
		// = 30 less 20, so 10 in the second. Even nets 50 − 50 = 0 and gets no row, Cash is in
		// group 2 and is absent from the default list, and the document three days ahead must not
		// count.
		Harness.doc("nkl", T.minusDays(2), buyer, 1, g, 10, 5, 10);
		Harness.doc("nkl", T.plusDays(3), buyer, 1, g, 100, 5, 10);
		Harness.doc("prh", T.minusDays(2), sup, 1, g, 6, 5, 0);
		Harness.doc("nkl", T.minusDays(2), even, 1, g, 5, 5, 10);
		Harness.pay(T.minusDays(1), buyer, cash, 60);
		Harness.pay(T.minusDays(1), even, cash, 50);
		Harness.pay(T, cash, sup, 20);
		RepDolg rep = open(RepDolg.class);
		List<List<String>> rows = run(rep);
		assertEquals(Arrays.asList(m(40), ""), row(rows, "Buyer " + s));
		assertEquals(Arrays.asList("", m(10)), row(rows, "Supplier " + s));
		assertEquals(null, row(rows, "Even " + s));
		assertEquals(null, row(rows, "Cash " + s));
		assertEquals(rep.getString(R.string.stLabRep34), shown.getStringExtra("repFileUserName"));
		// With today as the end date the 20 paid today is left out, so the group list at spinner
		// index 1 shows the cash desk holding 60 + 50 = 110, and Buyer is gone.
		date(rep, R.id.butEndDat, T);
		((Spinner) rep.findViewById(R.id.spinIndGroup)).setSelection(1);
		rows = run(rep);
		assertEquals(Arrays.asList(m(110)), row(rows, "Cash " + s));
		assertEquals(null, row(rows, "Buyer " + s));
	}

	/** Counterparties with the same name stay apart, and a deleted one keeps its debt. */
	@Test
	public void debtsKeepSameNamedAndDeletedCounterparties() {
		String s = sfx();
		long twin1 = Harness.klient("Twin " + s, 1), twin2 = Harness.klient("Twin " + s, 1), gone = Harness.klient("Gone " + s, 1);
		long g = Harness.good("Good " + s, "", "", 1, 0);
		Harness.doc("nkl", T, twin1, 1, g, 1, 0, 10);
		Harness.doc("nkl", T, twin2, 1, g, 2, 0, 10);
		Harness.doc("nkl", T, gone, 1, g, 3, 0, 10);
		Harness.post("update-klient.php", "id", "" + gone, "flag_del", "1");
		// row() would find only the first twin, so every matching row is collected. The string
		// sort puts 10 before 20 in whatever order the report lists them; merged, the twins would
		// show one row of 30.
		List<String> twins = new ArrayList<>();
		for (List<String> r : run(open(RepDolg.class))) {
			if (r.get(0).equals("Twin " + s)) {
				twins.add(r.get(1));
			}
		}
		twins.sort(null);
		assertEquals(Arrays.asList(m(10), m(20)), twins);
		// The deleted party's 3×10 = 30 must still be listed; lastRows() reparses the same html.
		assertEquals(Arrays.asList(m(30), ""), row(lastRows(), "Gone " + s));
	}

	@Test
	public void counterpartyMovementWithOpeningBalanceLinksAndClosingBalance() {
		String s = sfx();
		long kl = Harness.klient("Client " + s, 1), cash = Harness.klient("Cash " + s, 2), g = Harness.good("Good " + s, "", "", 1, 0);
		LocalDate b = T.minusDays(10);
		// From b, ten days back: the sale of 10×10 = 100 before b, less the purchase of 3×10 = 30
		// the day before b, opens at 70. The sale of 200 takes the balance to 270, the purchase of
		// 50 to 220, the 120 received to 100 and the 10 paid back to 110. The document 40 days
		// ahead is left out.
		Harness.doc("nkl", b.minusDays(30), kl, 1, g, 10, 1, 10);
		Harness.doc("prh", b.minusDays(1), kl, 1, g, 3, 10, 0);
		long nkl = Harness.doc("nkl", T.minusDays(5), kl, 1, g, 20, 1, 10);
		long prh = Harness.doc("prh", T.minusDays(5), kl, 1, g, 5, 10, 0);
		long in = Harness.pay(T.minusDays(3), kl, cash, 120);
		long out = Harness.pay(T.minusDays(2), cash, kl, 10);
		Harness.doc("nkl", T.plusDays(40), kl, 1, g, 100, 1, 10);
		RepMoveKl rep = open(RepMoveKl.class);
		date(rep, R.id.butBeginDat, b);
		// Box 0 tells pick() this screen has no checkbox to tick.
		pick(rep, 0, R.id.butSelKl, kl, "Client " + s, 1);
		List<List<String>> rows = run(rep);
		DateFormat dd = DateFormat.getDateInstance(DateFormat.MEDIUM);
		String d5 = dd.format(java.sql.Date.valueOf(T.minusDays(5)));
		assertEquals(Arrays.asList(
				Arrays.asList("", rep.getString(R.string.stLabRep09), "", "", m(70)),
				Arrays.asList(d5, rep.getString(R.string.stLabRep43), "", m(200), m(270)),
				Arrays.asList(d5, rep.getString(R.string.stLabRep44), m(50), "", m(220)),
				Arrays.asList(dd.format(java.sql.Date.valueOf(T.minusDays(3))), rep.getString(R.string.stLabRep45) + " Cash " + s, m(120), "", m(100)),
				Arrays.asList(dd.format(java.sql.Date.valueOf(T.minusDays(2))), rep.getString(R.string.stLabRep45) + " Cash " + s, "", m(10), m(110)),
				Arrays.asList("", rep.getString(R.string.stLabRep10), m(170), m(210), m(110))),
				rows.subList(1, rows.size()));
		// Each document and payment must be linked by its kind and id.
		for (String link : new String[]{"nkl/" + nkl, "prh/" + prh, "money/" + in, "money/" + out}) {
			assertTrue(link, html.contains("<a href=\"http://" + link + "\">"));
		}
		assertEquals(rep.getString(R.string.stLabRep35), shown.getStringExtra("repFileUserName"));
	}

	/** The begin day is inside the period; a second-group party (cash desk) shows received before paid. */
	@Test
	public void cashDeskMovementCountsTheBeginDayInThePeriodWithSwappedColumns() {
		String s = sfx();
		long cash = Harness.klient("Cash " + s, 2), kl = Harness.klient("Client " + s, 1);
		// The 100 paid in yesterday, before the begin day, makes the opening balance; today's 50
		// in and 30 out both count, giving 150 and then 120.
		Harness.pay(T.minusDays(1), kl, cash, 100);
		Harness.pay(T, kl, cash, 50);
		Harness.pay(T, cash, kl, 30);
		RepMoveKl rep = open(RepMoveKl.class);
		date(rep, R.id.butBeginDat, T);
		pick(rep, 0, R.id.butSelKl, cash, "Cash " + s, 2);
		List<List<String>> rows = run(rep);
		assertEquals(rep.getString(R.string.stLabRep40), rows.get(0).get(4));
		assertEquals(m(100), rows.get(1).get(4));
		assertEquals(Arrays.asList(m(50), "", m(150)), rows.get(2).subList(2, 5));
		assertEquals(Arrays.asList("", m(30), m(120)), rows.get(3).subList(2, 5));
		assertEquals(Arrays.asList(m(50), m(30), m(120)), rows.get(4).subList(2, 5));
	}

	/** Run pressed twice before the answers come: each late answer rebuilds the report, with the opening balance once. */
	@Test
	public void counterpartyMovementRunTwiceCountsTheOpeningBalanceOnce() {
		String s = sfx();
		long kl = Harness.klient("Client " + s, 1), g = Harness.good("Good " + s, "", "", 1, 0);
		Harness.doc("nkl", T.minusDays(30), kl, 1, g, 10, 1, 10);
		RepMoveKl rep = open(RepMoveKl.class);
		date(rep, R.id.butBeginDat, T.minusDays(10));
		pick(rep, 0, R.id.butSelKl, kl, "Client " + s, 1);
		// run() presses Run a second time, and the idle lets the late answer rewrite the file. The
		// opening 10×10 = 100 must then appear once, not as 200.
		rep.findViewById(R.id.butRun).performClick();
		run(rep);
		Harness.idleFor(1500);
		html = Harness.read(shown.getStringExtra("repFile"));
		assertEquals(m(100), lastRows().get(1).get(4));
	}

	// ---- the server out of reach: a message, no report ----

	@Test
	public void eachReportSaysWhenTheServerIsOutOfReachAndOpensNone() {
		Harness.runReportOffline(open(RepSaleSt.class));
		Harness.runReportOffline(open(RepPrhSt.class));
		Harness.runReportOffline(open(RepPrhDynam.class));
		Harness.runReportOffline(open(RepSaleDynam.class));
		Harness.runReportOffline(open(RepDolg.class));
		Harness.runReportOffline(open(RepMoveKl.class));
	}

	// ---- data on the server ----

	private static String sfx() {
		// Eight upper-case hex characters from a random UUID; upper case lets the sales test type
		// the suffix in lower case.
		return UUID.randomUUID().toString().substring(0, 8).toUpperCase();
	}

	// ---- the screens ----

	private static <T extends AppCompatActivity> T open(Class<T> screen) {
		// Logs in before every screen, since the class has no @Before.
		Harness.login();
		return Harness.start(screen, new Intent());
	}

	/** Ticks the filter's box (if any), presses its button and answers the picker as Klients/Stores would. */
	private static void pick(Activity a, int box, int button, long code, String name, int group) {
		// A box of 0 is not ticked. The next started activity gets RESULT_OK carrying the code,
		// the name and the group.
		if (box != 0) {
			Harness.tick(a, box);
		}
		a.findViewById(button).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("selKlCode", code).putExtra("selKlName", name).putExtra("selKlGroup", group));
	}

	private static void date(Activity a, int button, LocalDate d) {
		// GregorianCalendar counts months from 0, hence the minus one.
		Harness.pickDate(a, button, new GregorianCalendar(d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth()));
	}

	/** Presses Run, waits for HtmlRep and answers the report's table rows as cell texts. */
	private static List<List<String>> run(Activity a) {
		shown = Harness.runReport(a);
		html = Harness.read(shown.getStringExtra("repFile"));
		return lastRows();
	}

	private static List<List<String>> lastRows() {
		List<List<String>> rows = new ArrayList<>();
		Matcher tr = TR.matcher(html);
		while (tr.find()) {
			List<String> cells = new ArrayList<>();
			Matcher td = TD.matcher(tr.group(1));
			while (td.find()) {
				cells.add(td.group(1).replaceAll("<[^>]*>", "").trim());
			}
			rows.add(cells);
		}
		return rows;
	}

	/** The cells after the name of the row that starts with it, null when there is none. */
	private static List<String> row(List<List<String>> rows, String name) {
		// Returns the cells of the first row whose first cell equals name, without that cell; a
		// later row with the same name is never reached.
		for (List<String> r : rows) {
			if (r.get(0).equals(name)) {
				return r.subList(1, r.size());
			}
		}
		return null;
	}

	/**
	 * Uses the app's count and sum formatters, so the strings match the report cells in any
	 * locale.
	 */
	private static String k(double v) {
		return ComMod.fCount.format(v);
	}

	private static String m(double v) {
		return ComMod.fSum.format(v);
	}
}
