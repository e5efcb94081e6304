/*
 * Robolectric tests for three information screens. About must show BuildConfig.VERSION_NAME, and
 * it must finish after its new-version button is pressed while Robolectric refuses intents that no
 * activity resolves. HelpInfo must show the raw HTML page chosen by the int extra "codeHelp".
 * Photo must display the image behind a FileProvider URI passed as "photo_uri". Each test starts
 * its screen through Harness.start with a built Intent and reads the result from views by id.
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {
	@Test
	public void aboutShowsTheVersionName() {
		About about = Harness.start(About.class, new Intent());
		String text = Harness.text(about, R.id.textAbout);
		assertTrue(text, text.contains(BuildConfig.VERSION_NAME));
	}

	@Test
	public void newVersionOnADeviceWithoutAnAppStoreClosesAbout() {
		About about = Harness.start(About.class, new Intent());
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException for any intent
		// no installed activity resolves, as on a device without an app store. The button must
		// still leave About finishing instead of failing the test.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		about.findViewById(R.id.butNewVer).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void helpShowsThePageOfItsCodeAndNotForAnUnknownCode() throws Exception {
		// Codes 4 and 103 each have their own raw page. Code 10 has none, so the screen must fall
		// back to R.raw.not.
		assertEquals(page(R.raw.oper04), help(4));
		assertEquals(page(R.raw.rep103), help(103));
		assertEquals(page(R.raw.not), help(10));
	}

	private static String help(int code) {
		HelpInfo help = Harness.start(HelpInfo.class, new Intent().putExtra("codeHelp", code));
		return Harness.text(help, R.id.textHelp);
	}

	private static String page(int raw) throws Exception {
		try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication()
				.getResources().openRawResource(raw)) {
			// Html.fromHtml(...).toString() drops the markup, so only the plain text is compared
			// with the help view's text.
			return Html.fromHtml(new String(in.readAllBytes(), StandardCharsets.UTF_8)).toString();
		}
	}

	@Test
	public void photoShowsTheImageFile() throws Exception {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// FileProvider.getUriForFile below throws IllegalArgumentException unless this OutBox path
		// under the files directory is covered by the provider's configured paths.
		File file = new File(app.getFilesDir(), "OutBox/photo.png");
		file.getParentFile().mkdirs();
		Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// A solid color in a lossless PNG lets the exact pixel be checked after decoding: width
		// 40, and 0xff3366cc at (10,10).
		picture.eraseColor(0xff3366cc);
		try (FileOutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Photo photo = Harness.start(Photo.class, new Intent().putExtra("photo_uri",
				FileProvider.getUriForFile(app, "ru.dorvevio.mwcloud", file).toString()));
		ImageView view = photo.findViewById(R.id.photoView);
		// The drawable is waited for rather than read at once, so loading the image after start
		// returns still passes.
		Harness.idleUntil(() -> view.getDrawable() != null);
		Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertNotNull(shown);
		assertEquals(40, shown.getWidth());
		assertEquals(0xff3366cc, shown.getPixel(10, 10));
	}
}
