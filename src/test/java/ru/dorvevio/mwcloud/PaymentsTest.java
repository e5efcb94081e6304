/*
 * Exercises the payment journal ListPay and the payment screen DocPay, including payments started
 * from a sale (DocNkl) or a purchase (DocPrh), and their effect on balances in Klients. Before
 * each test two parties a and b are created with a random suffix, which keeps this test's names,
 * notes and searches apart from stored data of other runs. Payments are seeded through pay() and
 * checked both on screen and through the JSON that money() reads back. Child screens are started
 * by the test from the intent the parent asked for, and their result is handed back with
 * receiveResult.
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;


import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.Random;

import ru.dorvevio.mwcloud.rec.KlientRec;
import ru.dorvevio.mwcloud.rec.MoneyRec;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
	/**
	 * JUnit builds a new instance for each test, so every test gets a fresh suffix; base 36 keeps
	 * it short.
	 */
	private final String sfx = "pay" + Integer.toString(new Random().nextInt(1 << 30), 36);
	/**
	 * Date form used for inserted dates and for comparing a payment's docdate.
	 */
	private final SimpleDateFormat db = new SimpleDateFormat("yyyy-MM-dd");
	private String a, b;
	private long ida, idb;

	/**
	 * Creates payer a and payee b; their ids feed every pay() call.
	 */
	@Before
	public void data() {
		Harness.login();
		a = "Плательщик " + sfx;
		b = "Получатель " + sfx;
		ida = Harness.klient(a, 1);
		idb = Harness.klient(b, 1);
	}

	/**
	 * Inserts a payment from a to b dated when, with note prim, and returns its new id.
	 */
	private long pay(double sum, Calendar when, String prim) {
		return Harness.insert("insert-money.php", "dat", db.format(when.getTime()), "prim", prim,
				"sum_m", Double.toString(sum), "klient_i", Long.toString(ida), "klient_p", Long.toString(idb));
	}

	private static ListView list(ListPay l) {
		return l.findViewById(R.id.listD);
	}

	/** Row of the journal whose note is prim, -1 when there is none. */
	private static int row(ListPay l, String prim) {
		ListView v = list(l);
		// A list with no adapter yet counts as having no rows, so callers can poll before the
		// first load.
		for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
			if (prim.equals(((MoneyRec) v.getAdapter().getItem(i)).prim)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Opens the journal with an empty intent and returns once the payment with note prim is
	 * listed.
	 */
	private static ListPay journal(String prim) {
		ListPay l = Harness.start(ListPay.class, new Intent());
		Harness.idleUntil(() -> row(l, prim) >= 0);
		return l;
	}

	/**
	 * Starts DocPay and waits until the payer button shows loaded; for a new payment that text is
	 * the stLab41 placeholder.
	 */
	private static DocPay open(Intent i, String loaded) {
		DocPay d = Harness.start(DocPay.class, i);
		Harness.idleUntil(() -> Harness.text(d, R.id.but_kl_i).equals(loaded));
		return d;
	}

	/** Chooses a party in Klients, as the user does from DocPay's party button. */
	private static void pick(DocPay d, int button, String name) {
		d.findViewById(button).performClick();
		// The party button must ask Klients for a result; the test runs that Klients itself and
		// returns its result code and intent to DocPay.
		IntentForResult r = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(Klients.class.getName(), r.intent.getComponent().getClassName());
		Klients k = Harness.start(Klients.class, r.intent);
		int pos = klientRow(k, name);
		((ListView) k.findViewById(R.id.listKlients)).performItemClick(null, pos, 0);
		shadowOf(d).receiveResult(r.intent, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
		// The button text proves that DocPay took the chosen party.
		assertEquals(name, Harness.text(d, button));
	}

	private static int klientRow(Klients k, String name) {
		ListView v = k.findViewById(R.id.listKlients);
		// One-element array so the polled lambda can store the position it finds; with duplicate
		// names the last match wins.
		int[] pos = {-1};
		Harness.idleUntil(() -> {
			for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
				if (name.equals(((KlientRec) v.getAdapter().getItem(i)).name)) {
					pos[0] = i;
				}
			}
			return pos[0] >= 0;
		});
		return pos[0];
	}

	private String money(String find) {
		// Returns the raw JSON of the stored payments matching find, sent upper-cased, over a
		// period wide enough for every date these tests use; "[]" means none match.
		return Harness.post("list-money-json.php", "find", find.toUpperCase(), "dat_begin", "2000-01-01", "dat_end", "2100-01-01");
	}

	@Test
	public void journalShowsThePeriodAndFindsByParty() {
		// Today's payment must be listed, while the second one, dated before the start of last
		// month, must not be.
		pay(123.45, Harness.day(0), "j" + sfx);
		// First day of this month, back one month, then back one more day: the day just before the
		// first of the previous month.
		Calendar before = Calendar.getInstance();
		before.set(Calendar.DAY_OF_MONTH, 1);
		before.add(Calendar.MONTH, -1);
		before.add(Calendar.DAY_OF_MONTH, -1);
		pay(7, before, "o" + sfx);
		ListPay l = journal("j" + sfx);
		ListView v = list(l);
		int pos = row(l, "j" + sfx);
		// The row title joins the medium date, the stLab38 label and the formatted sum; the info
		// line reads payer ➞ payee.
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(Harness.day(0).getTime()) + " "
				+ l.getString(R.string.stLab38) + " " + ComMod.fSum.format(123.45), Harness.cell(v, pos, R.id.textName));
		assertEquals(a + " ➞ " + b, Harness.cell(v, pos, R.id.textInfo));
		assertEquals(-1, row(l, "o" + sfx));

		// A leading space and lower case in the query must still match payee b's name, leaving
		// only today's payment.
		Harness.find(l, " получатель " + sfx);
		Harness.idleUntil(() -> v.getAdapter().getCount() == 1 && row(l, "j" + sfx) == 0);
		// Moving the period start back to that day brings in the older payment, listed after
		// today's.
		Harness.pickDate(l, R.id.butBeginDat, before);
		Harness.idleUntil(() -> v.getAdapter().getCount() == 2 && row(l, "o" + sfx) == 1);
	}

	@Test
	public void aSearchAnsweredLateDoesNotReplaceTheNewerSearch() {
		pay(1, Harness.day(0), "x1" + sfx);
		pay(2, Harness.day(0), "x2" + sfx);
		ListPay l = journal("x2" + sfx);
		// Under Harness.slowFirst the broad query matching x1 and x2 is typed first and the narrow
		// x2 query 300 ms later; after another 2.5 s idle the list must still hold only x2's row.
		Harness.slowFirst(() -> {
			Harness.type(l, R.id.edFind, sfx);
			Harness.idleFor(300);
			Harness.type(l, R.id.edFind, "x2" + sfx);
			Harness.idleUntil(() -> list(l).getAdapter().getCount() == 1 && row(l, "x2" + sfx) == 0);
			Harness.idleFor(2500);
		});
		assertEquals(1, list(l).getAdapter().getCount());
	}

	@Test
	public void paymentThatCouldNotLoadCannotBeSavedOverTheStoredOne() {
		long id = pay(100, Harness.day(0), "l" + sfx);
		// Under Harness.offline an existing payment fails to load: DocPay shows stLabRep78 and
		// disables butYes, so the stored payment cannot be overwritten.
		Harness.offline(() -> {
			DocPay d = Harness.start(DocPay.class, new Intent().putExtra("SelID", id).putExtra("modeInd", 0L));
			Harness.idleUntil(() -> d.getString(R.string.stLabRep78).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(d.findViewById(R.id.butYes).isEnabled());
		});
	}

	@Test
	public void newPaymentWithPartiesFromKlientsJoinsTheJournal() {
		ListPay l = Harness.start(ListPay.class, new Intent());
		l.findViewById(R.id.butAdd).performClick();
		IntentForResult r = shadowOf(l).getNextStartedActivityForResult();
		// Request code 1 serves both new payments and row taps; each extra is read with a default
		// opposite to the expected value, so a missing extra fails.
		assertEquals(1, r.requestCode);
		assertEquals(-1L, r.intent.getLongExtra("SelID", 0));
		assertEquals(0L, r.intent.getLongExtra("modeInd", 1));
		// A new payment shows the stLab41 and stLab42 placeholders, today's date as dd.MM.yyyy and
		// an empty sum.
		DocPay d = open(r.intent, l.getString(R.string.stLab41));
		assertEquals(l.getString(R.string.stLab42), Harness.text(d, R.id.but_kl_p));
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(Harness.day(0).getTime()), Harness.text(d, R.id.butDD));
		assertEquals("", Harness.text(d, R.id.editSum));
		pick(d, R.id.but_kl_i, a);
		pick(d, R.id.but_kl_p, b);
		// A comma decimal separator is accepted: 250,5 is stored as 250.5.
		Harness.type(d, R.id.editSum, "250,5");
		Harness.type(d, R.id.editPrim, "n" + sfx);
		Harness.yes(d);
		// The journal gets DocPay's result by hand and must reload to show the new row.
		shadowOf(l).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		Harness.idleUntil(() -> row(l, "n" + sfx) >= 0);
		MoneyRec m = (MoneyRec) list(l).getAdapter().getItem(row(l, "n" + sfx));
		assertEquals(250.5, m.sum_m, 0.001);
		assertEquals(a + " " + b + " " + db.format(Harness.day(0).getTime()), m.name_klient_i + " " + m.name_klient_p + " " + m.docdate);
	}

	@Test
	public void editLoadsThePaymentAndSavesNewDateAndSum() {
		long id = pay(100, Harness.day(0), "e" + sfx);
		ListPay l = journal("e" + sfx);
		// A row tap opens DocPay for edit with request code 1 and the payment's own id.
		list(l).performItemClick(null, row(l, "e" + sfx), 0);
		IntentForResult r = shadowOf(l).getNextStartedActivityForResult();
		assertEquals(1, r.requestCode);
		assertEquals(id, r.intent.getLongExtra("SelID", 0));
		assertEquals(0L, r.intent.getLongExtra("modeInd", 1));
		DocPay d = open(r.intent, a);
		assertEquals(b, Harness.text(d, R.id.but_kl_p));
		assertEquals("100", Harness.text(d, R.id.editSum));
		assertEquals("e" + sfx, Harness.text(d, R.id.editPrim));
		// Moves the date to yesterday and the sum from 100 to 75; the wait checks the sum, so it
		// cannot pass on the stale row.
		Harness.pickDate(d, R.id.butDD, Harness.day(-1));
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(Harness.day(-1).getTime()), Harness.text(d, R.id.butDD));
		Harness.type(d, R.id.editSum, "75");
		Harness.yes(d);
		shadowOf(l).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		Harness.idleUntil(() -> row(l, "e" + sfx) >= 0
				&& ((MoneyRec) list(l).getAdapter().getItem(row(l, "e" + sfx))).sum_m == 75);
		MoneyRec m = (MoneyRec) list(l).getAdapter().getItem(row(l, "e" + sfx));
		assertEquals(db.format(Harness.day(-1).getTime()), m.docdate);
		// The id is unchanged, so the edit updated the payment rather than adding a new one.
		assertEquals((Long) id, m.id);
	}

	@Test
	public void viewShowsThePaymentLocked() {
		long id = pay(42, Harness.day(0), "v" + sfx);
		ListPay l = journal("v" + sfx);
		// The view menu item uses request code 2 and modeInd 1, and every editable control of
		// DocPay must be disabled.
		Harness.menu(l, list(l), row(l, "v" + sfx), R.id.doc_video);
		IntentForResult r = shadowOf(l).getNextStartedActivityForResult();
		assertEquals(2, r.requestCode);
		assertEquals(id, r.intent.getLongExtra("SelID", 0));
		assertEquals(1L, r.intent.getLongExtra("modeInd", 0));
		DocPay d = open(r.intent, a);
		assertEquals("42", Harness.text(d, R.id.editSum));
		for (int v : new int[]{R.id.butYes, R.id.but_kl_i, R.id.but_kl_p, R.id.butDD, R.id.editSum, R.id.editPrim}) {
			assertFalse(d.findViewById(v).isEnabled());
		}
	}

	@Test
	public void deleteAsksWithTheAgeAndRemovesOnlyOnYes() {
		// Ages of 0 and 3 days bring up the two forms of the delete question.
		pay(5, Harness.day(0), "t" + sfx);
		pay(6, Harness.day(-3), "d" + sfx);
		ListPay l = journal("d" + sfx);
		Harness.menu(l, list(l), row(l, "t" + sfx), R.id.doc_del);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// For today's payment the question is stMes31 and stMes09 on two lines, and No leaves the
		// payment listed.
		assertEquals(l.getString(R.string.stMes31) + "\n" + l.getString(R.string.stMes09), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		Harness.menu(l, list(l), row(l, "d" + sfx), R.id.doc_del);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		// For the 3-day-old payment the question contains stMes30, the age 3 and stMes14; Yes
		// removes just that row.
		assertTrue(shadowOf(ask).getMessage().toString().contains(l.getString(R.string.stMes30) + " 3 " + l.getString(R.string.stMes14)));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idleUntil(() -> row(l, "d" + sfx) < 0);
		assertTrue(row(l, "t" + sfx) >= 0);
	}

	@Test
	public void fromSaleInvoiceStartsWithTheBuyerAndSumAndNeedsAPayee() {
		long good = Harness.good("Товар " + sfx, "", "", 1, 30.5);
		// A sale of 2 at 30.5 to payer a totals 61 (2 × 30.5), shown at the end of labInfoDoc once
		// the document has loaded.
		long nkl = Harness.doc("nkl", LocalDate.now(), ida, 1, good, 2, 10, 30.5);
		DocNkl n = Harness.start(DocNkl.class, new Intent().putExtra("SelID", nkl).putExtra("modeInd", 0L));
		Harness.idleUntil(() -> Harness.text(n, R.id.butKl).endsWith(a) && Harness.text(n, R.id.labInfoDoc).endsWith(ComMod.fSum.format(61)));
		n.findViewById(R.id.butMoney).performClick();
		// butMoney opens DocPay with the buyer as payer, the total as the sum and the stLab42
		// payee placeholder.
		DocPay d = open(shadowOf(n).getNextStartedActivity(), a);
		assertEquals("61", Harness.text(d, R.id.editSum));
		assertEquals(d.getString(R.string.stLab42), Harness.text(d, R.id.but_kl_p));

		d.findViewById(R.id.but_kl_p).performClick();
		// Cancelling the payee choice leaves the payee unset, so Yes is refused with stMes27, the
		// screen stays open and nothing is stored for a.
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		d.findViewById(R.id.butYes).performClick();
		assertTrue(ShadowToast.showedToast(d.getString(R.string.stMes27)));
		Harness.idleFor(300);
		assertFalse(d.isFinishing());
		assertEquals("[]", money(a));
	}

	@Test
	public void fromPurchaseStartsWithTheSupplierAndSumAndSaves() {
		long good = Harness.good("Товар " + sfx, "", "", 1, 9);
		// A purchase of 3 at 4.25 from supplier b totals 12.75 (3 × 4.25), which becomes the
		// payment sum with b as payee.
		long prh = Harness.doc("prh", LocalDate.now(), idb, 1, good, 3, 4.25, 9);
		DocPrh p = Harness.start(DocPrh.class, new Intent().putExtra("SelID", prh).putExtra("modeInd", 0L));
		Harness.idleUntil(() -> Harness.text(p, R.id.butKl).endsWith(b) && Harness.text(p, R.id.labInfoDoc).endsWith(ComMod.fSum.format(12.75)));
		p.findViewById(R.id.butMoney).performClick();
		DocPay d = open(shadowOf(p).getNextStartedActivity(), p.getString(R.string.stLab41));
		assertEquals(b, Harness.text(d, R.id.but_kl_p));
		assertEquals(ComMod.fInput.format(12.75), Harness.text(d, R.id.editSum));
		pick(d, R.id.but_kl_i, a);
		Harness.yes(d);
		// The stored JSON must link payer a and payee b by id and name and hold the full 12.75.
		assertTrue(money(b).contains("\"id_klient_i\":" + ida + ",\"name_klient_i\":\"" + a + "\""));
		assertTrue(money(b).contains("\"id_klient_p\":" + idb + ",\"name_klient_p\":\"" + b + "\""));
		assertTrue(money(b).contains("\"sum_m\":12.75"));
	}

	@Test
	public void cancelKeepsThePaymentAsItWas() {
		long id = pay(100, Harness.day(0), "c" + sfx);
		DocPay d = open(new Intent().putExtra("SelID", id).putExtra("modeInd", 0L), a);
		// Changing the sum and then pressing No returns RESULT_CANCELED and leaves the stored
		// 100.0.
		Harness.type(d, R.id.editSum, "1");
		d.findViewById(R.id.butNo).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		Harness.idleFor(300);
		assertTrue(money(a).contains("\"sum_m\":100.0"));
	}

	@Test
	public void aBadSumIsRefusedAndACommaSumIsSaved() {
		long id = pay(100, Harness.day(0), "s" + sfx);
		DocPay d = open(new Intent().putExtra("SelID", id).putExtra("modeInd", 0L), a);
		// The sum 12a is refused with stMes02 and the screen stays open; 12,5 then saves as 12.5.
		Harness.type(d, R.id.editSum, "12a");
		d.findViewById(R.id.butYes).performClick();
		assertEquals(d.getString(R.string.stMes02), ShadowToast.getTextOfLatestToast());
		Harness.idleFor(300);
		assertFalse(d.isFinishing());
		Harness.type(d, R.id.editSum, "12,5");
		Harness.yes(d);
		assertTrue(money(a).contains("\"sum_m\":12.5"));
	}

	@Test
	public void aPaymentMovesBothBalancesInKlientsByItsSum() {
		// These extras open Klients in a list that shows each party's balance in textDolg; new
		// parties show an empty balance.
		Intent dir = new Intent().putExtra("accountType", 1).putExtra("defAction", 2);
		Klients k = Harness.start(Klients.class, dir);
		ListView v = k.findViewById(R.id.listKlients);
		assertEquals("", Harness.cell(v, klientRow(k, a), R.id.textDolg));
		assertEquals("", Harness.cell(v, klientRow(k, b), R.id.textDolg));

		DocPay d = open(new Intent().putExtra("SelID", -1L).putExtra("modeInd", 0L),
				k.getString(R.string.stLab41));
		pick(d, R.id.but_kl_i, a);
		pick(d, R.id.but_kl_p, b);
		Harness.type(d, R.id.editSum, "40");
		Harness.yes(d);

		Klients after = Harness.start(Klients.class, dir);
		ListView w = after.findViewById(R.id.listKlients);
		// After a payment of 40 from a to b, a shows stLabRep39 and b shows stLabRep38, each
		// followed by 40.
		assertEquals(k.getString(R.string.stLabRep39) + " " + ComMod.fSum.format(40),
				Harness.cell(w, klientRow(after, a), R.id.textDolg));
		assertEquals(k.getString(R.string.stLabRep38) + " " + ComMod.fSum.format(40),
				Harness.cell(w, klientRow(after, b), R.id.textDolg));
	}
}
