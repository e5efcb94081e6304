package ru.dorvevio.mwcloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** What the tests share: the login behind the licence check, waiting for Volley, and data made on the server. */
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
