/*
 * Tests the switch service and its static changeAdbPortSetting under Robolectric, using the
 * property file named by SU_PROPERTY_FILE. Each test seeds saved settings or the current adb port,
 * then starts or only creates the service. It then checks notifications, toasts and the switch
 * report. The worker thread is read by reflection, so a test can wait for it to end instead of
 * sleeping. The static helpers here are shared with the main screen test.
 */
package info.mitalix.adboverlanswitcher;

import static info.mitalix.adboverlanswitcher.AdbOverLanSwitcherOnOffService.changeAdbPortSetting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdbOverLanSwitcherOnOffServiceTest {

	/** Plays the system's list of running services, which both classes ask. */
	static void listServiceAsRunning(boolean running) {
		Context app = RuntimeEnvironment.getApplication();
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, AdbOverLanSwitcherOnOffService.class);
			services.add(info);
		}
		// setServices replaces the whole list, so false leaves it empty and the service counts as
		// not running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The settings that the screen saves and the service reads. */
	static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("AdbOverLanSwitcher", Context.MODE_PRIVATE);
	}

	static void save(int port, int minutes) {
		// commit() writes at once, so the next screen or service creation reads these values.
		settings().edit().putInt("AdbPort", port).putInt("AdbDurationMin", minutes).commit();
	}

	private static ServiceController<AdbOverLanSwitcherOnOffService> startWithSaved(int port, int minutes) {
		save(port, minutes);
		// No flags and start id 1. The session itself runs on the service's worker thread, so
		// callers must wait for its effects.
		return Robolectric.buildService(AdbOverLanSwitcherOnOffService.class).create().startCommand(0, 1);
	}

	private static Thread worker(AdbOverLanSwitcherOnOffService service) throws Exception {
		// The worker is kept in the private field named thread.
		Field thread = AdbOverLanSwitcherOnOffService.class.getDeclaredField("thread");
		thread.setAccessible(true);
		return (Thread) thread.get(service);
	}

	@Test
	public void sessionSwitchesToWifiAndCountsDownWhileListedAsRunning() throws Exception {
		listServiceAsRunning(true);
		ServiceController<AdbOverLanSwitcherOnOffService> controller = startWithSaved(5555, 2);
		AdbOverLanSwitcherOnOffService service = controller.get();
		// Polls up to 200 × 50 ms, about 10 s, for the worker's first notification.
		for (int i = 0; i < 200 && notifications().size() == 0; i++) {
			Thread.sleep(50);
		}
		Notification notification = notifications().getNotification(0);
		// The 2 saved minutes become 120 seconds in the first ticker.
		assertEquals("[ADB w/ Wifi] remain 120sec", notification.tickerText.toString());
		String addresses = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		// Each local IPv4 address appears as address:5555 followed by a space.
		assertTrue(addresses, addresses.matches("(\\d+\\.\\d+\\.\\d+\\.\\d+:5555 )+"));
		assertTrue(changeAdbPortSetting(-1).contains("now w/ Wifi. port num = 5555\n"));

		// A second start while the first session runs is refused with this toast.
		controller.startCommand(0, 2);
		assertEquals("error. Maybe already can connect by Wifi.", ShadowToast.getTextOfLatestToast());

		// stopped and at once started again, so the system still lists it: the old worker ends now
		Thread worker = worker(service);
		controller.destroy();
		// join waits at most 10 s. isAlive then shows the worker really ended, after which no
		// notification remains and the service has stopped itself.
		worker.join(10000);
		assertFalse(worker.isAlive());
		assertEquals(0, notifications().size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void savedPortZeroSwitchesToUsbAndStops() throws Exception {
		listServiceAsRunning(true);
		// adb starts on Wifi, so a switch to USB is visible in the report.
		changeAdbPortSetting(5555);
		AdbOverLanSwitcherOnOffService service = startWithSaved(0, 5).get();
		worker(service).join(10000);
		assertTrue(changeAdbPortSetting(-1).contains("now w/ USB\n"));
		assertEquals(0, notifications().size());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void destroyedServiceSwitchesBackToUsb() {
		changeAdbPortSetting(5555);
		ServiceController<AdbOverLanSwitcherOnOffService> controller =
				Robolectric.buildService(AdbOverLanSwitcherOnOffService.class).create();
		((NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE))
				.notify(0, new Notification());
		controller.destroy();
		assertTrue(changeAdbPortSetting(-1).contains("now w/ USB\n"));
		assertEquals(0, notifications().size());
		assertEquals("change to w/ USB", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changeAdbPortSettingSetsInRangeAndReportsOtherwise() throws Exception {
		assertTrue(changeAdbPortSetting(5555).startsWith("rooted. shell ret 0\n"));
		assertTrue(changeAdbPortSetting(-1).contains("now w/ Wifi. port num = 5555\n"));
		// 0 sets USB. 65536, one past the top port, only reports that state.
		changeAdbPortSetting(0);
		assertTrue(changeAdbPortSetting(65536).contains("now w/ USB\n"));
		// getprop prints an empty line for an unset port
		Files.deleteIfExists(Paths.get(System.getenv("SU_PROPERTY_FILE")));
		// Even with the property file gone, the report still reads USB.
		assertTrue(changeAdbPortSetting(-1).contains("now w/ USB\n"));
	}
}
