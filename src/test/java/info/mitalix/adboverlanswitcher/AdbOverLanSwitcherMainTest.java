/*
 * Tests the launcher screen under Robolectric: what it shows on opening and what its Wifi and USB
 * buttons do. launch() resolves the package's launch intent and builds the activity through
 * setup(). The helpers type into the port and minute fields, click a button, and read back the
 * started service. Saved values and the fake running-service list come from the service test's
 * static helpers, so a test that needs a running service sets the list before launching.
 */
package info.mitalix.adboverlanswitcher;

import static info.mitalix.adboverlanswitcher.AdbOverLanSwitcherOnOffServiceTest.listServiceAsRunning;
import static info.mitalix.adboverlanswitcher.AdbOverLanSwitcherOnOffServiceTest.save;
import static info.mitalix.adboverlanswitcher.AdbOverLanSwitcherOnOffServiceTest.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdbOverLanSwitcherMainTest {

	/** Opens the manifest's launcher activity as Android's launcher would. */
	static AdbOverLanSwitcherMain launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Fails if the manifest's launcher entry points to any other class, so the screen is
		// opened the way a user opens it.
		assertEquals(AdbOverLanSwitcherMain.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AdbOverLanSwitcherMain.class, intent).setup().get();
	}

	static String text(AdbOverLanSwitcherMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/** Waits for the screen's su report, which a worker thread hands to the main thread. */
	static String report(AdbOverLanSwitcherMain main) throws InterruptedException {
		// Ends once the text no longer starts with a newline, or after 200 rounds of 50 ms, about
		// 10 s. Idling the main looper runs whatever the worker posted. On timeout the unfinished
		// text is returned, and the caller's assertions fail on it.
		for (int i = 0; i < 200 && text(main, R.id.textViewMain).startsWith("\n"); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return text(main, R.id.textViewMain);
	}

	@Test
	public void mainScreenShowsSavedSettingsAdbModeAndConnectLines() throws Exception {
		// su waits while the root grant prompt is open, as if the user answered it after 10 s
		Path prompt = Paths.get(System.getenv("SU_PROPERTY_FILE") + ".prompt");
		// Only the file's presence matters. The thread's deleteIfExists ends the wait only if the
		// test dies before its own delete, and it does not throw once that delete has run.
		Files.write(prompt, new byte[0]);
		new Thread(() -> {
			try { Thread.sleep(10000); Files.deleteIfExists(prompt); } catch (Exception e) { }
		}).start();
		AdbOverLanSwitcherMain main = launch();
		// Passing while su is still held shows the launch does not block on the root call.
		assertTrue("opened before su answered", text(main, R.id.textViewMain).startsWith("\nadb connect "));
		Files.delete(prompt);
		assertEquals("22333", text(main, R.id.editTextPort));
		assertEquals("5", text(main, R.id.editTextDurationMinute));
		String report = report(main);
		// -1 is outside the port range, so the call only reports the current state. The screen's
		// report must open with that same text and hold an IPv4 connect line on the default port
		// 22333.
		assertTrue(report, report.startsWith(AdbOverLanSwitcherOnOffService.changeAdbPortSetting(-1)));
		assertTrue(report, report.matches("(?s).*\nadb connect \\d+\\.\\d+\\.\\d+\\.\\d+:22333\n.*"));

		save(5555, 12);
		main = launch();
		assertEquals("5555", text(main, R.id.editTextPort));
		assertEquals("12", text(main, R.id.editTextDurationMinute));
		assertTrue(text(main, R.id.textViewMain).contains(":5555\n"));
	}

	private static AdbOverLanSwitcherMain clickWifi(String port, String minutes) {
		AdbOverLanSwitcherMain main = launch();
		((EditText) main.findViewById(R.id.editTextPort)).setText(port);
		((EditText) main.findViewById(R.id.editTextDurationMinute)).setText(minutes);
		main.findViewById(R.id.imageViewAdbWithWifi).performClick();
		return main;
	}

	private static String startedService(AdbOverLanSwitcherMain main) {
		// getNextStartedService consumes the head of the queue, so null means the click started
		// nothing.
		Intent intent = shadowOf(main).getNextStartedService();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void wifiButtonSavesSettingsStartsServiceAndCloses() {
		SharedPreferences pref = settings();
		AdbOverLanSwitcherMain main = clickWifi("5555", "12");
		assertEquals(5555, pref.getInt("AdbPort", -1));
		assertEquals(12, pref.getInt("AdbDurationMin", -1));
		assertEquals(AdbOverLanSwitcherOnOffService.class.getName(), startedService(main));
		assertTrue(main.isFinishing());

		// Port 0 passes the check and is saved, while the unparsable minute count is saved as the
		// default 5.
		main = clickWifi("0", "abc");
		assertEquals(0, pref.getInt("AdbPort", -1));
		assertEquals(5, pref.getInt("AdbDurationMin", -1));
		assertTrue(main.isFinishing());
	}

	@Test
	public void wifiButtonRefusesIllegalPortAndRunningService() {
		// 70000 is above 65535 and "port" is not a number. Both get the same toast, nothing is
		// saved and the screen stays open.
		for (String port : new String[] {"70000", "port"}) {
			AdbOverLanSwitcherMain main = clickWifi(port, "5");
			assertEquals("error. Illegal port num", ShadowToast.getTextOfLatestToast());
			assertNull(startedService(main));
			assertFalse(main.isFinishing());
		}
		assertFalse(settings().contains("AdbPort"));

		listServiceAsRunning(true);
		AdbOverLanSwitcherMain main = clickWifi("5555", "5");
		assertEquals("error. Maybe already can connect by Wifi.", ShadowToast.getTextOfLatestToast());
		assertNull(startedService(main));
		assertFalse(main.isFinishing());
	}

	@Test
	public void usbButtonStopsRunningServiceElseSetsUsb() {
		listServiceAsRunning(true);
		AdbOverLanSwitcherMain main = launch();
		main.findViewById(R.id.imageViewAdbWithUsb).performClick();
		assertEquals(AdbOverLanSwitcherOnOffService.class.getName(),
				shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.isFinishing());

		listServiceAsRunning(false);
		// With the service not listed and adb on port 5555, the click switches adb to USB itself,
		// shows this toast, stops nothing and still closes.
		AdbOverLanSwitcherOnOffService.changeAdbPortSetting(5555);
		main = launch();
		main.findViewById(R.id.imageViewAdbWithUsb).performClick();
		assertEquals("error. Maybe already can connect by USB.", ShadowToast.getTextOfLatestToast());
		assertTrue(AdbOverLanSwitcherOnOffService.changeAdbPortSetting(-1).contains("now w/ USB\n"));
		assertNull(shadowOf(main).getNextStoppedService());
		assertTrue(main.isFinishing());
	}
}
