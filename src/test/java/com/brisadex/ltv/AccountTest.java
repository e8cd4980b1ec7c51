/*
 * Drives the settings panel and the account dialogs in the running activity against the test
 * server. Each check is read from toasts, panel texts, stored AccountPrefs and the last request
 * the server received. Tests open the panel with MENU, fill fields by id and tap buttons, then
 * wait for the expected toast instead of asserting at once, since the server's answers reach the
 * screen only after later steps. Accounts are created with ServerApi.registerAccount before start
 * so that log-in has one to match.
 */
package com.brisadex.ltv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.brisadex.ltv.prefs.AccountPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Map;

/** The settings panel and the account: log in, forgotten password, register, log out. */
public class AccountTest extends ServerTest
{
	/**
	 * Clicks the view of that id in the front window, then runs one step so the click's posted
	 * work runs before the next call; the id must exist there or findViewById gives null and the
	 * click throws.
	 */
	private void tap(int id)
	{
		front().findViewById(id).performClick();
		step();
	}

	/**
	 * Only fills the field; nothing is sent until a button is tapped.
	 */
	private void type(int id, String text)
	{
		((TextView) front().findViewById(id)).setText(text);
	}

	/** Fills the log-in dialog from the settings panel and sends it. */
	private void logIn(String email, String password)
	{
		press(KeyEvent.KEYCODE_MENU);
		tap(R.id.logInToYourAccountButton);
		type(R.id.txtEMail, email);
		type(R.id.txtPassword, password);
		tap(R.id.btnLogin);
		// Returns only after the success toast, so the caller goes on with the account already
		// stored.
		waitFor(() -> activity.getString(R.string.account_login_succ).equals(toastText()));
	}

	@Test
	public void theSettingsPanelShowsTheVersionAndLinksAndClosesAfterTenSeconds()
	{
		start();
		tap(R.id.settingsImageButton);
		// With no account logged in, the panel's texts, joined by " | ", show log-in and register
		// entries.
		assertEquals("Ver.1.0 | Log in | Register | Notice", dialogText());
		shadowOf(activity).clearNextStartedActivities();
		// The QR code starts a view of the site's link, while the VIP button starts nothing while
		// logged out.
		tap(R.id.qrcode);
		assertEquals("http://www.tv-app.example", shadowOf(activity).getNextStartedActivity().getDataString());
		tap(R.id.vipButton);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Ten seconds of main-looper time with no input close the panel.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertNull(dialog());
	}

	@Test
	public void logInChecksItsFieldsThenKeepsTheAccountAndShowsItInThePanel()
	{
		ServerApi.registerAccount(RuntimeEnvironment.getApplication(), "ann@example.com", "secret", "Ann");
		// The account is created and marked VIP on the server before the activity starts, so the
		// first log-in already sees the flag.
		server.setVip("ann@example.com", true);
		start();
		press(KeyEvent.KEYCODE_MENU);
		tap(R.id.logInToYourAccountButton);
		// Each tap adds or corrects one field, so each expected toast pins one check: empty form,
		// e-mail with no password, malformed e-mail with a password, then the server's own refusal
		// text for a wrong password.
		tap(R.id.btnLogin);
		waitFor(() -> activity.getString(R.string.account_type4_prompt1).equals(toastText()));
		type(R.id.txtEMail, "ann@example");
		tap(R.id.btnLogin);
		waitFor(() -> activity.getString(R.string.account_type4_prompt2).equals(toastText()));
		type(R.id.txtPassword, "secret");
		tap(R.id.btnLogin);
		waitFor(() -> activity.getString(R.string.the_email_is_incorrect).equals(toastText()));
		type(R.id.txtEMail, "ann@example.com");
		type(R.id.txtPassword, "wrong");
		tap(R.id.btnLogin);
		waitFor(() -> "Wrong e-mail or password.".equals(toastText()));
		type(R.id.txtPassword, "secret");
		tap(R.id.btnLogin);
		waitFor(() -> activity.getString(R.string.account_login_succ).equals(toastText()));
		// After log-in, the channel request carries the e-mail as REGISTER_ID.
		waitFor(() -> "ann@example.com".equals(server.last("LTV_CHANNEL").get("REGISTER_ID")));

		press(KeyEvent.KEYCODE_MENU);
		// Once logged in, the panel shows the nickname in place of log-in and adds log out; the
		// VIP image is visible for a VIP account.
		assertEquals("Ver.1.0 | Ann | Register | Log out | Notice", dialogText());
		assertEquals(View.VISIBLE, front().findViewById(R.id.vipImageView).getVisibility());
		shadowOf(activity).clearNextStartedActivities();
		tap(R.id.vipButton);
		// The donate link carries the e-mail URL-encoded, with "@" as %40.
		assertEquals("http://www.tv-app.example/donate/?mail=ann%40example.com",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void logInAfterAStartWithoutServerShowsTheChannels()
	{
		ServerApi.registerAccount(RuntimeEnvironment.getApplication(), "eve@example.com", "secret", "Eve");
		// Port 1 on the loopback address refuses the connection, so the start fails with the
		// network-error toast; finally puts the real address back so that log-in and later tests
		// reach the server.
		System.setProperty("ltv.server", "http://127.0.0.1:1");
		try
		{
			activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
			waitFor(() -> activity.getString(R.string.wrong_wangluo).equals(toastText()));
		} finally
		{
			System.setProperty("ltv.server", server.base());
		}
		// Logging in afterwards loads the channel list that the failed start missed, and opens the
		// drawer on the first type's three channels.
		logIn("eve@example.com", "secret");
		waitFor(() -> drawer().isDrawerOpen(Gravity.START));
		assertEquals("001 Morning News\n002 World Report\n003 Business Daily\n", drawerItems());
	}

	@Test
	public void forgotPasswordChecksTheEmailThenAsksTheServer()
	{
		ServerApi.registerAccount(RuntimeEnvironment.getApplication(), "bea@example.com", "secret", "Bea");
		start();
		press(KeyEvent.KEYCODE_MENU);
		tap(R.id.logInToYourAccountButton);
		type(R.id.txtEMail, "bea@");
		// A malformed e-mail is refused with prompt4 before anything is sent.
		tap(R.id.forgotPasswordTextView);
		waitFor(() -> activity.getString(R.string.account_type4_prompt4).equals(toastText()));
		type(R.id.txtEMail, "nobody@example.com");
		tap(R.id.forgotPasswordTextView);
		// A well-formed address the server does not know is still sent; the test waits for any
		// other toast, then checks the e-mail in the request.
		waitFor(() -> !activity.getString(R.string.account_type4_prompt4).equals(toastText()));
		assertEquals("nobody@example.com", server.last("LTV_PASSWORD").get("REGISTER_EMAIL"));
		type(R.id.txtEMail, "bea@example.com");
		tap(R.id.forgotPasswordTextView);
		waitFor(() -> activity.getString(R.string.account_type4_forgot_password_send_ok).equals(toastText()));
	}

	@Test
	public void registerChecksThePasswordsThenRegistersAndLogsIn()
	{
		start();
		press(KeyEvent.KEYCODE_MENU);
		tap(R.id.registerAccountButton);
		type(R.id.txtNickName, "Cy");
		type(R.id.txtEMail, "cy@example.com");
		type(R.id.txtPassword, "pw1");
		// With the verify field empty, a tap sends nothing: the server's last register request is
		// still the one taken before.
		Map<String, String> before = server.last("LTV_REGISTER_179GO");
		tap(R.id.btnLogin);
		step();
		assertEquals(before, server.last("LTV_REGISTER_179GO"));
		type(R.id.txtPasswordVerify, "pw2");
		tap(R.id.btnLogin);
		waitFor(() -> activity.getString(R.string.account_register_password_diffence).equals(toastText()));
		type(R.id.txtPasswordVerify, "pw1");
		tap(R.id.btnLogin);
		// Registration also logs in: the log-on request carries the e-mail, and the prefs hold the
		// logged-in flag and the nickname.
		waitFor(() -> activity.getString(R.string.account_register_succ).equals(toastText()));
		assertEquals("cy@example.com", server.last("LTV_LOGON_179GO").get("REGISTER_EMAIL"));
		assertTrue(AccountPrefs.isLoggedIn(activity));
		assertEquals("Cy", AccountPrefs.getNickname(activity));
	}

	@Test
	public void logOutAfterConfirmingClearsTheAccountAndStopsTheVideo()
	{
		ServerApi.registerAccount(RuntimeEnvironment.getApplication(), "dan@example.com", "secret", "Dan");
		start();
		logIn("dan@example.com", "secret");
		press(KeyEvent.KEYCODE_MENU);
		tap(R.id.accountLogoutButton);
		// Log out asks first; OK (button1) sends the logout with the e-mail as REGISTER_ID, clears
		// the login flag and hides the video view.
		assertEquals(activity.getString(R.string.account_logout_prompt) + " | OK | Cancel", dialogText());
		tap(android.R.id.button1);
		waitFor(() -> activity.getString(R.string.account_logout_succ).equals(toastText()));
		assertEquals("dan@example.com", server.last("LTV_LOGOUT").get("REGISTER_ID"));
		assertFalse(AccountPrefs.isLoggedIn(activity));
		assertEquals(View.GONE, activity.findViewById(R.id.videoView).getVisibility());
	}
}
