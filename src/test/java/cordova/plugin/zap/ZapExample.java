package cordova.plugin.zap;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cordova.plugin.zap.CordovaHost.Answer;

/**
 * The start: hosts the plug-in in Cordova's real framework, starts the daemon, calls the action given in
 * -Dzap.action with the arguments in -Dzap.args (storage permission granted) and prints every answer that the
 * JavaScript side receives, up to the call's last. The plain test run skips it; the README shows the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ZapExample {

	@Test
	public void run() throws Exception {
		String action = System.getProperty("zap.action", "startZapTest");
		String args = System.getProperty("zap.args", "[\"127.0.0.1\",\"127.0.0.1\",\"3\",\"tcp\"]");
		CordovaHost host = new CordovaHost();
		shadowOf(host.activity.getApplication()).grantPermissions(MobileZapPlugin.WRITE_EXTERNAL_STORAGE);
		String[][] calls = {{"startZapDaemon", "[\"start\"]"}, {action, args}};
		for (String[] call : calls) {
			System.out.println("cordova.exec(\"MobileZapPlugin\", \"" + call[0] + "\", " + call[1] + ")");
			for (Answer answer : host.awaitLast(host.exec("MobileZapPlugin", call[0], call[1]), 600000)) {
				System.out.println("  " + answer);
			}
		}
	}
}
