/*
 * Waits for the server, builds the MWCloud activity under Robolectric with native graphics and
 * idles two seconds. It then prints the window title and every visible non-empty text in the view
 * tree, draws the decor view into a bitmap and writes that bitmap as a PNG.
 */
package ru.dorvevio.mwcloud;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The README's start: opens the launcher MWCloud, prints the texts its screen shows and writes a PNG of it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void mainMenu() throws Exception {
		Harness.waitServer();
		MWCloud menu = Robolectric.buildActivity(MWCloud.class).setup().get();
		Harness.idleFor(2000);
		View screen = menu.getWindow().getDecorView();
		System.out.println("== " + menu.getTitle());
		print(screen);
		Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(png));
		// The path is relative to the directory the tests run in.
		File file = new File("target/mwcloud-main.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			png.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== screen written to " + file.getAbsolutePath());
	}

	/**
	 * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped along with
	 * all its children, and a disabled text is marked as locked.
	 */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText() + (v.isEnabled() ? "" : "  (locked)"));
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
