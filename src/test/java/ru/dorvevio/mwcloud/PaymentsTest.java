package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

import ru.dorvevio.mwcloud.rec.KlientRec;
import ru.dorvevio.mwcloud.rec.MoneyRec;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
	private final String sfx = "pay" + Integer.toString(new Random().nextInt(1 << 30), 36);
	private final SimpleDateFormat db = new SimpleDateFormat("yyyy-MM-dd");
	private String a, b;
	private long ida, idb;

	@Before
	public void data() {
		Harness.login();
		a = "Плательщик " + sfx;
		b = "Получатель " + sfx;
		ida = klient(a);
		idb = klient(b);
	}

	private static long klient(String name) {
		return Long.parseLong(Harness.post("insert-klient.php", "name", name, "prim", "", "type_kl", "1").trim());
	}

	private static Calendar day(int shift) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, shift);
		return c;
	}

	private long pay(double sum, Calendar when, String prim) {
		return Long.parseLong(Harness.post("insert-money.php", "dat", db.format(when.getTime()), "prim", prim,
				"sum_m", Double.toString(sum), "klient_i", Long.toString(ida), "klient_p", Long.toString(idb)).trim());
	}

	private static String text(Activity s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	private static ListView list(ListPay l) {
		return l.findViewById(R.id.listD);
	}

	/** Row of the journal whose note is prim, -1 when there is none. */
	private static int row(ListPay l, String prim) {
		ListView v = list(l);
		for (int i = 0; v.getAdapter() != null && i < v.getAdapter().getCount(); i++) {
			if (prim.equals(((MoneyRec) v.getAdapter().getItem(i)).prim)) {
				return i;
			}
		}
		return -1;
	}

	private static ListPay journal(String prim) {
		ListPay l = Harness.start(ListPay.class, new Intent());
		Harness.idleUntil(() -> row(l, prim) >= 0);
		return l;
	}

	private static TextView cell(ListView v, int pos, int id) {
		return v.getAdapter().getView(pos, null, v).findViewById(id);
	}

	private static void contextItem(ListPay l, int pos, int item) {
		ListView v = list(l);
		v.setSelection(pos);
		Harness.idleUntil(() -> pos >= v.getFirstVisiblePosition() && v.getChildCount() > pos - v.getFirstVisiblePosition());
		v.showContextMenuForChild(v.getChildAt(pos - v.getFirstVisiblePosition()));
		l.onContextItemSelected(new RoboMenuItem(item));
	}

	private static DocPay open(Intent i, String loaded) {
		DocPay d = Harness.start(DocPay.class, i);
		Harness.idleUntil(() -> text(d, R.id.but_kl_i).equals(loaded));
		return d;
	}

	/** Chooses a party in Klients, as the user does from DocPay's party button. */
	private static void pick(DocPay d, int button, String name) {
		d.findViewById(button).performClick();
		IntentForResult r = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(Klients.class.getName(), r.intent.getComponent().getClassName());
		Klients k = Harness.start(Klients.class, r.intent);
		int pos = klientRow(k, name);
		((ListView) k.findViewById(R.id.listKlients)).performItemClick(null, pos, 0);
		shadowOf(d).receiveResult(r.intent, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
		assertEquals(name, text(d, button));
	}

	private static int klientRow(Klients k, String name) {
		ListView v = k.findViewById(R.id.listKlients);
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

	private static void save(DocPay d) {
		d.findViewById(R.id.butYes).performClick();
		Harness.idleUntil(d::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
	}

	private static void setDate(int button, Activity s, Calendar c) {
		s.findViewById(button).performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dlg.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idleUntil(() -> !dlg.isShowing());
	}

	private String money(String find) {
		return Harness.post("list-money-json.php", "find", find.toUpperCase(), "dat_begin", "2000-01-01", "dat_end", "2100-01-01");
	}

	@Test
	public void journalShowsThePeriodAndFindsByParty() {
		pay(123.45, day(0), "j" + sfx);
		Calendar before = Calendar.getInstance();
		before.set(Calendar.DAY_OF_MONTH, 1);
		before.add(Calendar.MONTH, -1);
		before.add(Calendar.DAY_OF_MONTH, -1);
		pay(7, before, "o" + sfx);
		ListPay l = journal("j" + sfx);
		ListView v = list(l);
		int pos = row(l, "j" + sfx);
		assertEquals(DateFormat.getDateInstance(DateFormat.MEDIUM).format(day(0).getTime()) + " "
				+ l.getString(R.string.stLab38) + " " + ComMod.fSum.format(123.45), cell(v, pos, R.id.textName).getText().toString());
		assertEquals(a + " ➞ " + b, cell(v, pos, R.id.textInfo).getText().toString());
		assertEquals(-1, row(l, "o" + sfx));

		((EditText) l.findViewById(R.id.edFind)).setText(" получатель " + sfx);
		Harness.idleUntil(() -> v.getAdapter().getCount() == 1 && row(l, "j" + sfx) == 0);
		setDate(R.id.butBeginDat, l, before);
		Harness.idleUntil(() -> v.getAdapter().getCount() == 2 && row(l, "o" + sfx) == 1);
	}

	@Test
	public void newPaymentWithPartiesFromKlientsJoinsTheJournal() {
		ListPay l = Harness.start(ListPay.class, new Intent());
		l.findViewById(R.id.butAdd).performClick();
		IntentForResult r = shadowOf(l).getNextStartedActivityForResult();
		assertEquals(1, r.requestCode);
		assertEquals(-1L, r.intent.getLongExtra("SelID", 0));
		assertEquals(0L, r.intent.getLongExtra("modeInd", 1));
		DocPay d = open(r.intent, l.getString(R.string.stLab41));
		assertEquals(l.getString(R.string.stLab42), text(d, R.id.but_kl_p));
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(day(0).getTime()), text(d, R.id.butDD));
		assertEquals("", text(d, R.id.editSum));
		pick(d, R.id.but_kl_i, a);
		pick(d, R.id.but_kl_p, b);
		((EditText) d.findViewById(R.id.editSum)).setText("250,5");
		((EditText) d.findViewById(R.id.editPrim)).setText("n" + sfx);
		save(d);
		shadowOf(l).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		Harness.idleUntil(() -> row(l, "n" + sfx) >= 0);
		MoneyRec m = (MoneyRec) list(l).getAdapter().getItem(row(l, "n" + sfx));
		assertEquals(250.5, m.sum_m, 0.001);
		assertEquals(a + " " + b + " " + db.format(day(0).getTime()), m.name_klient_i + " " + m.name_klient_p + " " + m.docdate);
	}

	@Test
	public void editLoadsThePaymentAndSavesNewDateAndSum() {
		long id = pay(100, day(0), "e" + sfx);
		ListPay l = journal("e" + sfx);
		list(l).performItemClick(null, row(l, "e" + sfx), 0);
		IntentForResult r = shadowOf(l).getNextStartedActivityForResult();
		assertEquals(1, r.requestCode);
		assertEquals(id, r.intent.getLongExtra("SelID", 0));
		assertEquals(0L, r.intent.getLongExtra("modeInd", 1));
		DocPay d = open(r.intent, a);
		assertEquals(b, text(d, R.id.but_kl_p));
		assertEquals("100", text(d, R.id.editSum));
		assertEquals("e" + sfx, text(d, R.id.editPrim));
		setDate(R.id.butDD, d, day(-1));
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(day(-1).getTime()), text(d, R.id.butDD));
		((EditText) d.findViewById(R.id.editSum)).setText("75");
		save(d);
		shadowOf(l).receiveResult(r.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
		Harness.idleUntil(() -> row(l, "e" + sfx) >= 0
				&& ((MoneyRec) list(l).getAdapter().getItem(row(l, "e" + sfx))).sum_m == 75);
		MoneyRec m = (MoneyRec) list(l).getAdapter().getItem(row(l, "e" + sfx));
		assertEquals(db.format(day(-1).getTime()), m.docdate);
		assertEquals((Long) id, m.id);
	}

	@Test
	public void viewShowsThePaymentLocked() {
		long id = pay(42, day(0), "v" + sfx);
		ListPay l = journal("v" + sfx);
		contextItem(l, row(l, "v" + sfx), R.id.doc_video);
		IntentForResult r = shadowOf(l).getNextStartedActivityForResult();
		assertEquals(2, r.requestCode);
		assertEquals(id, r.intent.getLongExtra("SelID", 0));
		assertEquals(1L, r.intent.getLongExtra("modeInd", 0));
		DocPay d = open(r.intent, a);
		assertEquals("42", text(d, R.id.editSum));
		for (int v : new int[]{R.id.butYes, R.id.but_kl_i, R.id.but_kl_p, R.id.butDD, R.id.editSum, R.id.editPrim}) {
			assertFalse(d.findViewById(v).isEnabled());
		}
	}

	@Test
	public void deleteAsksWithTheAgeAndRemovesOnlyOnYes() {
		pay(5, day(0), "t" + sfx);
		pay(6, day(-3), "d" + sfx);
		ListPay l = journal("d" + sfx);
		contextItem(l, row(l, "t" + sfx), R.id.doc_del);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(l.getString(R.string.stMes31) + "\n" + l.getString(R.string.stMes09), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		contextItem(l, row(l, "d" + sfx), R.id.doc_del);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(ask).getMessage().toString().contains(l.getString(R.string.stMes30) + " 3 " + l.getString(R.string.stMes14)));
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idleUntil(() -> row(l, "d" + sfx) < 0);
		assertTrue(row(l, "t" + sfx) >= 0);
	}

	@Test
	public void fromSaleInvoiceStartsWithTheBuyerAndSumAndNeedsAPayee() {
		long good = Long.parseLong(Harness.post("insert-good.php", "name", "Товар " + sfx, "prim", "", "code", "", "barcode", "",
				"pack", "1", "pcen", "30.5").trim());
		String nkl = Harness.post("insert-nkl.php", "dat", db.format(day(0).getTime()), "prim", "", "id_klients", Long.toString(ida),
				"id_stores", "1").trim();
		Harness.post("insert-nkl-items.php", "id_z", nkl, "id_goods", Long.toString(good), "kol", "2", "zcen", "10", "rcen", "30.5");
		DocNkl n = Harness.start(DocNkl.class, new Intent().putExtra("SelID", Long.parseLong(nkl)).putExtra("modeInd", 0L));
		Harness.idleUntil(() -> text(n, R.id.butKl).endsWith(a) && text(n, R.id.labInfoDoc).endsWith(ComMod.fSum.format(61)));
		n.findViewById(R.id.butMoney).performClick();
		DocPay d = open(shadowOf(n).getNextStartedActivity(), a);
		assertEquals("61", text(d, R.id.editSum));
		assertEquals(d.getString(R.string.stLab42), text(d, R.id.but_kl_p));

		d.findViewById(R.id.but_kl_p).performClick();
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		d.findViewById(R.id.butYes).performClick();
		assertTrue(ShadowToast.showedToast(d.getString(R.string.stMes27)));
		Harness.idleFor(300);
		assertFalse(d.isFinishing());
		assertEquals("[]", money(a));
	}

	@Test
	public void fromPurchaseStartsWithTheSupplierAndSumAndSaves() {
		long good = Long.parseLong(Harness.post("insert-good.php", "name", "Товар " + sfx, "prim", "", "code", "", "barcode", "",
				"pack", "1", "pcen", "9").trim());
		String prh = Harness.post("insert-prh.php", "dat", db.format(day(0).getTime()), "prim", "", "id_klients", Long.toString(idb),
				"id_stores", "1").trim();
		Harness.post("insert-prh-items.php", "id_z", prh, "id_goods", Long.toString(good), "kol", "3", "zcen", "4.25", "rcen", "9");
		DocPrh p = Harness.start(DocPrh.class, new Intent().putExtra("SelID", Long.parseLong(prh)).putExtra("modeInd", 0L));
		Harness.idleUntil(() -> text(p, R.id.butKl).endsWith(b) && text(p, R.id.labInfoDoc).endsWith(ComMod.fSum.format(12.75)));
		p.findViewById(R.id.butMoney).performClick();
		DocPay d = open(shadowOf(p).getNextStartedActivity(), p.getString(R.string.stLab41));
		assertEquals(b, text(d, R.id.but_kl_p));
		assertEquals(ComMod.fInput.format(12.75), text(d, R.id.editSum));
		pick(d, R.id.but_kl_i, a);
		save(d);
		assertTrue(money(b).contains("\"id_klient_i\":" + ida + ",\"name_klient_i\":\"" + a + "\""));
		assertTrue(money(b).contains("\"id_klient_p\":" + idb + ",\"name_klient_p\":\"" + b + "\""));
		assertTrue(money(b).contains("\"sum_m\":12.75"));
	}

	@Test
	public void cancelKeepsThePaymentAsItWas() {
		long id = pay(100, day(0), "c" + sfx);
		DocPay d = open(new Intent().putExtra("SelID", id).putExtra("modeInd", 0L), a);
		((EditText) d.findViewById(R.id.editSum)).setText("1");
		d.findViewById(R.id.butNo).performClick();
		assertTrue(d.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
		Harness.idleFor(300);
		assertTrue(money(a).contains("\"sum_m\":100.0"));
	}

	@Test
	public void aBadSumIsRefusedAndACommaSumIsSaved() {
		long id = pay(100, day(0), "s" + sfx);
		DocPay d = open(new Intent().putExtra("SelID", id).putExtra("modeInd", 0L), a);
		((EditText) d.findViewById(R.id.editSum)).setText("12a");
		d.findViewById(R.id.butYes).performClick();
		assertEquals(d.getString(R.string.stMes02), ShadowToast.getTextOfLatestToast());
		Harness.idleFor(300);
		assertFalse(d.isFinishing());
		((EditText) d.findViewById(R.id.editSum)).setText("12,5");
		save(d);
		assertTrue(money(a).contains("\"sum_m\":12.5"));
	}

	@Test
	public void aPaymentMovesBothBalancesInKlientsByItsSum() {
		Intent dir = new Intent().putExtra("accountType", 1).putExtra("defAction", 2);
		Klients k = Harness.start(Klients.class, dir);
		ListView v = k.findViewById(R.id.listKlients);
		assertEquals("", cell(v, klientRow(k, a), R.id.textDolg).getText().toString());
		assertEquals("", cell(v, klientRow(k, b), R.id.textDolg).getText().toString());

		DocPay d = open(new Intent().putExtra("SelID", -1L).putExtra("modeInd", 0L),
				k.getString(R.string.stLab41));
		pick(d, R.id.but_kl_i, a);
		pick(d, R.id.but_kl_p, b);
		((EditText) d.findViewById(R.id.editSum)).setText("40");
		save(d);

		Klients after = Harness.start(Klients.class, dir);
		ListView w = after.findViewById(R.id.listKlients);
		assertEquals(k.getString(R.string.stLabRep39) + " " + ComMod.fSum.format(40),
				cell(w, klientRow(after, a), R.id.textDolg).getText().toString());
		assertEquals(k.getString(R.string.stLabRep38) + " " + ComMod.fSum.format(40),
				cell(w, klientRow(after, b), R.id.textDolg).getText().toString());
	}
}
