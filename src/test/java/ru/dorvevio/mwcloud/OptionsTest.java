/*
 * Checks the Options screen after a login. Saving trims the login and password into
 * ComMod.setOptions, and the registration request button reports its outcome in textResultInfo.
 */
package ru.dorvevio.mwcloud;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {
	private Options options;

	@Before
	public void open() {
		Harness.login();
		options = Robolectric.buildActivity(Options.class).setup().get();
	}

	private String result() {
		return Harness.text(options, R.id.textResultInfo);
	}

	@Test
	public void savesLoginAndPassword() {
		// Both values carry stray spaces that must not reach the stored options.
		Harness.type(options, R.id.editLogin, " owner@mail.example ");
		Harness.type(options, R.id.editPas, "pw-2 ");
		options.findViewById(R.id.butSaveOptions).performClick();
		assertEquals("owner@mail.example", ComMod.setOptions.getString("login", ""));
		assertEquals("pw-2", ComMod.setOptions.getString("pas", ""));
	}

	@Test
	public void refusesARegistrationRequestForAMalformedAddress() {
		Harness.type(options, R.id.editLogin, "owner.mail");
		options.findViewById(R.id.butSendReq).performClick();
		// An address like owner.mail is refused at once, so the result is read without waiting.
		assertEquals(options.getString(R.string.stLabRep73), result());
	}

	@Test
	public void reportsASentRegistrationRequest() {
		Harness.type(options, R.id.editLogin, "new@mail.example");
		options.findViewById(R.id.butSendReq).performClick();
		// A valid address is answered later, so the test waits for the stLabRep70 text before
		// checking that the login was stored.
		Harness.idleUntil(() -> result().equals(options.getString(R.string.stLabRep70)));
		assertEquals("new@mail.example", ComMod.setOptions.getString("login", ""));
	}
}
