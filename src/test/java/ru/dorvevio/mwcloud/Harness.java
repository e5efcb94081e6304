package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorvevio.mwcloud.rec.DocRec;

/** What the tests share: the login behind the licence check, waiting for Volley, data made on the server, and a user's moves. */
final class Harness {
	private Harness() {
	}

	/** Stores a login in the "options" preferences and starts MWCloud, which sets up ComMod as on a device. */
	static MWCloud login() {
		waitServer();
		Context c = RuntimeEnvironment.getApplication();
		c.getSharedPreferences("options", Context.MODE_PRIVATE).edit()
				.putString("login", "shop@mail.example").putString("pas", "secret").commit();
		return Robolectric.buildActivity(MWCloud.class).setup().get();
	}

	static <T extends AppCompatActivity> T start(Class<T> screen, Intent intent) {
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper, where Volley delivers its answers, until the condition holds. */
	static void idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15_000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			sleep(20);
		}
		fail("timed out waiting for the server's answer");
	}

	/** Runs the main looper for a while, for answers that should change nothing. */
	static void idleFor(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	/** Posts to the server replacement as the app does, for data that a test makes first. */
	static String post(String path, String... keyValues) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < keyValues.length; i += 2) {
				body.append(keyValues[i]).append('=')
						.append(URLEncoder.encode(keyValues[i + 1], "UTF-8")).append('&');
			}
			HttpURLConnection con = (HttpURLConnection) new URL("http://api.example/" + path).openConnection();
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = con.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new AssertionError(path, e);
		}
	}

	/** Posts an insert and answers the new row's id. */
	static long insert(String path, String... keyValues) {
		return Long.parseLong(post(path, keyValues).trim());
	}

	static long good(String name, String code, String barcode, double pack, double pcen) {
		return insert("insert-good.php", "name", name, "prim", "", "code", code, "barcode", barcode, "pack", "" + pack, "pcen", "" + pcen);
	}

	static long store(String name) {
		return insert("insert-store.php", "name", name, "prim", "");
	}

	/** A counterparty of type 1 (customers and suppliers) or 2 (cash desks). */
	static long klient(String name, int type) {
		return insert("insert-klient.php", "name", name, "prim", "", "type_kl", "" + type);
	}

	/** A purchase (prh) or sale (nkl) of klient in store, or a move (vnk) from store klient to store; lines are good, kol, zcen, rcen. */
	static long doc(String kind, LocalDate dat, long klient, long store, double... lines) {
		boolean v = kind.equals("vnk");
		long doc = insert("insert-" + kind + ".php", "dat", dat.toString(), "prim", "",
				v ? "id_stores_i" : "id_klients", "" + klient, v ? "id_stores_p" : "id_stores", "" + store);
		for (int i = 0; i < lines.length; i += 4) {
			post("insert-" + kind + "-items.php", "id_z", "" + doc, "id_goods", "" + (long) lines[i],
					"kol", "" + lines[i + 1], "zcen", "" + lines[i + 2], "rcen", "" + lines[i + 3]);
		}
		return doc;
	}

	/** A payment from one counterparty to another. */
	static long pay(LocalDate dat, long from, long to, double sum) {
		return insert("insert-money.php", "dat", dat.toString(), "prim", "", "sum_m", "" + sum, "klient_i", "" + from, "klient_p", "" + to);
	}

	/** A file's text, such as a report's HTML. */
	static String read(String path) {
		try {
			return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(path, e);
		}
	}

	// ---- the screens ----

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Text of a view in the row that the list's adapter makes for a position. */
	static String cell(ListView list, int pos, int id) {
		return text(list.getAdapter().getView(pos, null, list), id);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Types a search once the screen's first load is in, so that its late answer can't replace the found rows. */
	static void find(Activity a, String text) {
		View bar = a.findViewById(R.id.loadBar);
		idleUntil(() -> bar.getVisibility() != View.VISIBLE);
		type(a, R.id.edFind, text);
	}

	static void tick(Activity a, int... boxes) {
		for (int box : boxes) {
			a.findViewById(box).performClick();
		}
	}

	/** Today shifted by some days. */
	static Calendar day(int shift) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, shift);
		return c;
	}

	/** Presses a date button and sets the day in the date dialog it opens. */
	static void pickDate(Activity a, int button, Calendar c) {
		a.findViewById(button).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil(() -> !dialog.isShowing());
	}

	/** Position of the document in a journal, -1 when it is not listed. */
	static int rowOf(ListView list, long id) {
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (((DocRec) list.getAdapter().getItem(i)).id == id) return i;
		}
		return -1;
	}

	/** Long-presses a row as the user would and picks the menu's item at that index (kl_menu: 0 card, 1 delete, 2 select). */
	static void longPress(AbsListView list, int position, int item) {
		shadowOf(list).populateItems();
		assertTrue(list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition())));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** Scrolls to a row, long-presses it and chooses the menu item of that id. */
	static void menu(Activity a, ListView list, int pos, int item) {
		list.setSelection(pos);
		idleUntil(() -> pos >= list.getFirstVisiblePosition() && list.getChildCount() > pos - list.getFirstVisiblePosition());
		list.showContextMenuForChild(list.getChildAt(pos - list.getFirstVisiblePosition()));
		a.onContextItemSelected(new RoboMenuItem(item));
	}

	/** Says yes to the dialog on top. */
	static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(50);
	}

	/** Presses Yes: the screen closes, with RESULT_OK. */
	static void yes(Activity a) {
		a.findViewById(R.id.butYes).performClick();
		idleUntil(a::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/** The screen the activity starts for a result, once it has started it. */
	static IntentForResult nextForResult(Activity a) {
		idleUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** Starts the card the caller asked for, with the caller's extras, after checking its SelID. */
	static <T extends AppCompatActivity> T card(Activity caller, Class<T> screen, int selId) {
		Intent it = shadowOf(caller).peekNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), it.getComponent().getClassName());
		assertEquals(selId, it.getIntExtra("SelID", 0));
		return start(screen, new Intent(it));
	}

	/** Saves the card: it closes only on the server's reply, and the caller gets its result. */
	static void save(Activity caller, Activity card) {
		card.findViewById(R.id.butSave).performClick();
		assertFalse(card.isFinishing());
		idleUntil(card::isFinishing);
		ShadowActivity c = shadowOf(card);
		assertEquals(Activity.RESULT_OK, c.getResultCode());
		IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		shadowOf(caller).receiveResult(started.intent, c.getResultCode(), c.getResultIntent());
	}

	/** What a picker hands back when a tap closes it. */
	static Intent picked(Activity picker) {
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		return shadowOf(picker).getResultIntent();
	}

	/** Presses the button that scans and answers the scanner's intent with the code, as the zxing app would. */
	static void scan(Activity a, int button, String code) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		a.findViewById(button).performClick();
		IntentForResult s = shadowOf(a).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", s.intent.getAction());
		shadowOf(a).receiveResult(s.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	/** Presses Run and answers the HtmlRep it starts once the report is written. */
	static Intent runReport(Activity a) {
		a.findViewById(R.id.butRun).performClick();
		idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent shown = shadowOf(a).getNextStartedActivity();
		assertEquals(HtmlRep.class.getName(), shown.getComponent().getClassName());
		return shown;
	}

	/** Runs the action with the app cut off from its server: each https request it makes fails as with no network. */
	static void offline(Runnable action) {
		SSLSocketFactory online = HttpsURLConnection.getDefaultSSLSocketFactory();
		try {
			TrustManagerFactory none = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			KeyStore empty = KeyStore.getInstance(KeyStore.getDefaultType());
			empty.load(null, null);
			none.init(empty);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, none.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
			action.run();
		} catch (java.security.GeneralSecurityException | java.io.IOException e) {
			throw new AssertionError(e);
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(online);
		}
	}

	/** Runs the action with the first https connection it opens held back 1.5 s, as a slow network would. */
	static void slowFirst(Runnable action) {
		SSLSocketFactory online = HttpsURLConnection.getDefaultSSLSocketFactory();
		AtomicBoolean first = new AtomicBoolean(true);
		HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactory() {
			public Socket createSocket(Socket s, String host, int port, boolean close) throws IOException {
				if (first.getAndSet(false)) {
					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
				return online.createSocket(s, host, port, close);
			}
			public Socket createSocket(String h, int p) throws IOException { return online.createSocket(h, p); }
			public Socket createSocket(String h, int p, InetAddress l, int lp) throws IOException { return online.createSocket(h, p, l, lp); }
			public Socket createSocket(InetAddress h, int p) throws IOException { return online.createSocket(h, p); }
			public Socket createSocket(InetAddress h, int p, InetAddress l, int lp) throws IOException { return online.createSocket(h, p, l, lp); }
			public String[] getDefaultCipherSuites() { return online.getDefaultCipherSuites(); }
			public String[] getSupportedCipherSuites() { return online.getSupportedCipherSuites(); }
		});
		try {
			action.run();
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(online);
		}
	}

	/** Presses Run with the app cut off from its server: the report screen says so and opens no report. */
	static void runReportOffline(Activity a) {
		int toasts = ShadowToast.shownToastCount();
		offline(() -> {
			a.findViewById(R.id.butRun).performClick();
			idleUntil(() -> ShadowToast.shownToastCount() > toasts);
		});
		assertEquals(a.getString(R.string.stLabRep78), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** The build starts the server replacement beside the tests: wait until it listens. */
	static void waitServer() {
		for (int i = 0; i < 300; i++) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				return;
			} catch (Exception e) {
				sleep(100);
			}
		}
		fail("the server replacement does not listen on port 80");
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
