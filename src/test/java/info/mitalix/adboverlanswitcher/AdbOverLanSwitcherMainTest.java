package info.mitalix.adboverlanswitcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdbOverLanSwitcherMainTest {

	/** Opens the manifest's launcher activity as Android's launcher would. */
	static AdbOverLanSwitcherMain launch() {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(AdbOverLanSwitcherMain.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AdbOverLanSwitcherMain.class, intent).setup().get();
	}

	static String text(AdbOverLanSwitcherMain main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void mainScreenShowsSavedSettingsAdbModeAndConnectLines() {
		AdbOverLanSwitcherMain main = launch();
		assertEquals("22333", text(main, R.id.editTextPort));
		assertEquals("5", text(main, R.id.editTextDurationMinute));
		String report = text(main, R.id.textViewMain);
		assertTrue(report, report.startsWith(AdbOverLanSwitcherOnOffService.changeAdbPortSetting(-1)));
		assertTrue(report, report.matches("(?s).*\nadb connect \\d+\\.\\d+\\.\\d+\\.\\d+:22333\n.*"));

		main.getSharedPreferences("AdbOverLanSwitcher", Context.MODE_PRIVATE).edit()
				.putInt("AdbPort", 5555).putInt("AdbDurationMin", 12).commit();
		main = launch();
		assertEquals("5555", text(main, R.id.editTextPort));
		assertEquals("12", text(main, R.id.editTextDurationMinute));
		assertTrue(text(main, R.id.textViewMain).contains(":5555\n"));
	}
}
