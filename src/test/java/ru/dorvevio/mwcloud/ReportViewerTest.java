/*
 * Tests the print path from the purchase screen DocPrh into the HtmlRep report viewer, and on to
 * its link, save, mail, share and print actions, under Robolectric. The @Before step makes a
 * one-line purchase and clicks print on DocPrh. It takes the intent DocPrh started for result and
 * starts HtmlRep from that same intent. Each test therefore begins with the written HTML path in
 * html and a live viewer in rep. PrintSpy replaces PrintManager.print and records the job name and
 * attributes in static fields, which the print test then reads.
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.time.LocalDate;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** DocPrh's print: the HTML it writes, the report viewer HtmlRep (link, save, mail, share, print) and SendMail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReportViewerTest.PrintSpy.class)
public class ReportViewerTest {
	/**
	 * A random base-36 suffix keeps the good's name and the saved file's name unique per run, so
	 * the HTML checks for "Pr" + sfx cannot match rows left by other runs.
	 */
	private final String sfx = Integer.toString(new Random().nextInt(Integer.MAX_VALUE), 36);
	private long doc;
	private HtmlRep rep;
	private String html;

	/** Stands in for the system print service: keeps the job it is handed. */
	@Implements(PrintManager.class)
	public static class PrintSpy {
		/**
		 * These fields are static because Robolectric, not the test, creates the shadow instance,
		 * so the only shared place to keep the captured job is a static field.
		 */
		static String job;
		static PrintAttributes attributes;

		@Implementation
		protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
			job = name;
			attributes = attrs;
			return null;
		}
	}

	/** A purchase of one line, printed from DocPrh; the viewer it opens is started as DocPrh starts it. */
	@Before
	public void printThePurchase() throws Exception {
		// FileProvider keeps the roots it found first, but each test here has its own data directory
		java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
		// The field is private, so it must be made accessible before it can be read, and the map
		// is cleared in place.
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		Harness.login();
		// The purchase is 8 units at 2.5, which gives the total of 20.0 that the first test
		// expects in bold in the HTML.
		doc = Harness.doc("prh", LocalDate.now(), 1, 1, Harness.good("Pr" + sfx, "", "", 4, 0), 8, 2.5, 0);
		DocPrh p = Harness.start(DocPrh.class, new Intent().putExtra("SelID", doc).putExtra("modeInd", 0L));
		// The line list must hold the purchase's one line before print is clicked, so the report
		// is written from loaded data.
		Harness.idleUntil(() -> ((ListView) p.findViewById(R.id.listItems)).getCount() == 1);
		p.findViewById(R.id.butPrint).performClick();
		// DocPrh starts the viewer for result, so the intent is taken from the for-result queue
		// and passed unchanged to HtmlRep below.
		IntentForResult r = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(HtmlRep.class.getName(), r.intent.getComponent().getClassName());
		assertEquals("DocIn" + doc, r.intent.getStringExtra("repFileUserName"));
		// repFile is the path of the written HTML; later tests read it back and compare copies
		// against it.
		html = r.intent.getStringExtra("repFile");
		rep = Harness.start(HtmlRep.class, r.intent);
	}

	@Test
	public void printWritesTheDocumentAndTheViewerShowsIt() throws Exception {
		String s = Harness.read(html);
		// Checks four things in the HTML: the report title with the document number, the good's
		// name cell, the bold total 20.0 and a table cell holding 2.
		assertTrue(s, s.contains(rep.getString(R.string.stLabRep44) + " № " + doc) && s.contains("<td align=\"left\">Pr" + sfx + "</td>")
				&& s.contains("<b>" + ComMod.fSum.format(20.0) + "</b>") && s.contains("<td width=\"10%\">2</td>"));
		assertEquals("file:///" + html, shadowOf((WebView) rep.findViewById(R.id.webview)).getLastLoadedUrl());
		// The viewer also keeps a copy named after repFileUserName in files/OutBox. The mail and
		// share tests expect the content URI of this copy.
		assertEquals(s, Harness.read(rep.getFilesDir() + "/OutBox/DocIn" + doc + ".html"));
	}

	@Test
	public void documentLinkOpensThatDocumentReadOnly() {
		WebView web = rep.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://prh/" + doc);
		IntentForResult r = shadowOf(rep).getNextStartedActivityForResult();
		assertEquals(DocPrh.class.getName(), r.intent.getComponent().getClassName());
		assertEquals(doc, r.intent.getLongExtra("SelID", -1));
		DocPrh v = Harness.start(DocPrh.class, r.intent);
		Harness.idleUntil(() -> ((ListView) v.findViewById(R.id.listItems)).getCount() == 1);
		// Opened from the report, the purchase has its save and barcode buttons disabled.
		assertFalse(v.findViewById(R.id.butYes).isEnabled());
		assertFalse(v.findViewById(R.id.butAddBarCode).isEnabled());
	}

	@Test
	public void saveAsWritesTheReportWhereThePickerSays() throws Exception {
		rep.findViewById(R.id.butSave).performClick();
		IntentForResult r = shadowOf(rep).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, r.intent.getAction());
		assertEquals("DocIn" + doc + ".html", r.intent.getStringExtra(Intent.EXTRA_TITLE));
		// The picker's answer is faked with a file URI in the cache directory. The viewer then
		// writes to a real file that can be read back.
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved" + sfx + ".html");
		shadowOf(rep).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
		assertEquals(Harness.read(html), Harness.read(target.getPath()));
	}

	@Test
	public void sendOpensSendMailWhichSendsTheReportThroughTheChooser() {
		rep.findViewById(R.id.butSend).performClick();
		IntentForResult r = shadowOf(rep).getNextStartedActivityForResult();
		assertEquals(SendMail.class.getName(), r.intent.getComponent().getClassName());
		assertEquals("DocIn" + doc, r.intent.getStringExtra("repName"));
		SendMail m = Harness.start(SendMail.class, r.intent);
		// The subject and the body both default to the stLabRep29 label followed by the report
		// name.
		String title = m.getString(R.string.stLabRep29) + " : DocIn" + doc;
		assertEquals(title, Harness.text(m, R.id.editMailSub));
		assertEquals(title, Harness.text(m, R.id.editMailText));
		Harness.type(m, R.id.editMail, "boss@mail.example");
		m.findViewById(R.id.butRun).performClick();
		// SendMail wraps its ACTION_SEND in a chooser, and chosen unwraps it.
		Intent send = chosen(shadowOf(m).getNextStartedActivity());
		assertArrayEquals(new String[]{"boss@mail.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(outBoxUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// SendMail finishes itself once it has handed off the send.
		assertTrue(m.isFinishing());
	}

	@Test
	public void shareStartsTheChooserWithTheFileProviderUri() {
		rep.findViewById(R.id.butSendFile).performClick();
		Intent send = chosen(shadowOf(rep).getNextStartedActivity());
		assertEquals(outBoxUri(), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// Without the read-grant flag, the app chosen in the chooser could not open the content
		// URI.
		assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void printHandsAnA4JobToThePrintManager() {
		// Cleared first, so a job left by an earlier test cannot satisfy the check below.
		PrintSpy.job = null;
		rep.findViewById(R.id.butPrintToPrinter).performClick();
		// The job name is the app name followed directly by the report name, with no separator.
		assertEquals(rep.getString(R.string.app_name) + "DocIn" + doc, PrintSpy.job);
		assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintSpy.attributes.getMediaSize());
	}

	private Uri outBoxUri() {
		// The authority and the outbox path point at the OutBox copy checked in the first test.
		return Uri.parse("content://ru.dorvevio.mwcloud/outbox/DocIn" + doc + ".html");
	}

	/**
	 * Fails the test unless the chooser wraps an ACTION_SEND, and otherwise returns that inner
	 * send intent.
	 */
	private static Intent chosen(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}
}
