/*
 * Runs MobileZapPlugin's actions through a fresh CordovaHost for each test and checks the answers
 * the JavaScript side would receive. Helpers grant storage, start the daemon, and either run a
 * real downlink test or write Readings.txt records for a protocol no engine handles, so that only
 * the report logic runs. Records are split on '#' and their fields on '$'. The daemon outlives a
 * test within the JVM, so later starts find the port taken and end at once.
 */
package cordova.plugin.zap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

import cordova.plugin.zap.CordovaHost.Answer;

@RunWith(RobolectricTestRunner.class)
public class MobileZapPluginTest {

	private static final String SERVICE = "MobileZapPlugin";
	/**
	 * Message of the single error that ends a run that produced no usable result.
	 */
	private static final String FAILED = "Speedflex test run -----------Failed-----------";

	private CordovaHost host;

	@Before
	public void setUp() throws Exception {
		host = new CordovaHost();
	}

	private void grantStorage() {
		// With the permission already granted, startZapTest runs at once and shows no permission
		// request.
		shadowOf(host.activity.getApplication()).grantPermissions(MobileZapPlugin.WRITE_EXTERNAL_STORAGE);
	}

	/** Starts the daemon; once one runs in this JVM, a second one finds the port taken and ends. */
	private void startDaemon() throws Exception {
		// The answer is awaited only so the daemon has started, or found the port taken, before
		// the test goes on.
		host.awaitLast(host.exec(SERVICE, "startZapDaemon", "[\"start\"]"), 5000);
	}

	private static List<Float> recordedBandwidths() throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(Constants.READINGS_FILE_PATH)), StandardCharsets.UTF_8);
		List<Float> bandwidths = new ArrayList<>();
		for (String record : text.split("#")) {
			// The first '$' field of each '#' record is its bandwidth: "10.5$0$10.5" gives 10.5.
			bandwidths.add(Float.parseFloat(record.split("\\$")[0]));
		}
		return bandwidths;
	}

	/** Runs startZapTest with a protocol that no engine runs for, so the answers come from these records. */
	private List<Answer> runOnRecords(String readings) throws Exception {
		// The data directory may not exist yet, and writing the files needs it.
		new File(Constants.DATA_DIR_PATH).mkdirs();
		Files.write(Paths.get(Constants.READINGS_FILE_PATH), readings.getBytes(StandardCharsets.UTF_8));
		// Empties the errors file so that nothing left by an earlier run remains.
		Files.write(Paths.get(Constants.ERRORS_FILE_PATH), new byte[0]);
		grantStorage();
		// The duration "3" is given only for completeness, because the answers come from the
		// records just written.
		return host.awaitLast(host.exec(SERVICE, "startZapTest", "[\"127.0.0.1\",\"127.0.0.1\",\"3\",\"file\"]"), 10000);
	}

	private static void assertOnlyTheFailureError(List<Answer> answers) {
		assertEquals(answers.toString(), 1, answers.size());
		assertFalse(answers.get(0).ok);
		assertEquals(FAILED, answers.get(0).message);
	}

	/** Runs a granted downlink test and checks its live readings and report against Readings.txt. */
	private JSONObject runTest(String protocol) throws Exception {
		startDaemon();
		grantStorage();
		String callbackId = host.exec(SERVICE, "startZapTest", "[\"127.0.0.1\",\"127.0.0.1\",\"2\",\"" + protocol + "\"]");
		List<Answer> answers = host.awaitLast(callbackId, 30000);

		List<Float> records = recordedBandwidths();
		// A 2-second run gives two live readings and then the report, so three answers.
		assertEquals(answers.toString(), 3, answers.size());
		for (int i = 0; i < 2; i++) {
			assertTrue(answers.get(i).isReading());
			// The 0.006 tolerance allows the reading to differ from the record by rounding to two
			// decimals.
			assertEquals(records.get(i), Double.parseDouble(answers.get(i).message), 0.006);
		}
		Answer report = answers.get(2);
		assertTrue(report.ok);
		assertTrue(report.keepCallback);
		JSONObject json = new JSONObject(report.message);
		// The reported average must equal the mean of the two records, e.g. 10.0 and 12.0 give
		// 11.0.
		assertEquals((records.get(0) + records.get(1)) / 2, Double.parseDouble(json.getString("average-throughput")), 0.006);
		assertTrue(Double.parseDouble(json.getString("average-throughput")) > 0);
		assertEquals("3", json.getString("wifi-channel"));
		assertEquals("2422", json.getString("frequency"));
		assertEquals("-34", json.getString("rssi"));
		return json;
	}

	@Test
	public void startZapDaemonAnswersFromItsMessage() throws Exception {
		// The OK answer carries the daemon's own ending message.
		List<Answer> answers = host.awaitLast(host.exec(SERVICE, "startZapDaemon", "[\"start\"]"), 5000);
		assertEquals(1, answers.size());
		assertTrue(answers.get(0).ok);
		assertEquals("zap Deamon stopped", answers.get(0).message);

		// An empty string is not a valid argument, so the call ends in an error.
		answers = host.awaitLast(host.exec(SERVICE, "startZapDaemon", "[\"\"]"), 5000);
		assertEquals(1, answers.size());
		assertFalse(answers.get(0).ok);
		assertEquals("Expected one non-empty string argument.", answers.get(0).message);
	}

	@Test
	public void startZapTestOverTcpSendsReadingsThenTheReport() throws Exception {
		assertEquals("0", runTest("tcp").getString("packet-loss"));
	}

	@Test
	public void startZapTestOverUdpSendsReadingsThenTheReport() throws Exception {
		JSONObject report = runTest("udp");
		assertTrue(Integer.parseInt(report.getString("packet-loss")) >= 0);
	}

	@Test
	public void startZapTestAsksForStorageAndRunsOnlyOnGrant() throws Exception {
		startDaemon();
		String denied = host.exec(SERVICE, "startZapTest", "[\"127.0.0.1\",\"127.0.0.1\",\"1\",\"tcp\"]");
		// Without a grant, the plugin asks for the storage permission first.
		PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
		assertEquals(MobileZapPlugin.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		List<Answer> denial = host.awaitLast(denied, 5000);
		assertEquals(denial.toString(), 1, denial.size());
		assertFalse(denial.get(0).ok);
		assertEquals("Storage permission denied.", denial.get(0).message);

		String granted = host.exec(SERVICE, "startZapTest", "[\"127.0.0.1\",\"127.0.0.1\",\"1\",\"tcp\"]");
		request = shadowOf(host.activity).getLastRequestedPermission();
		host.cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		List<Answer> answers = host.awaitLast(granted, 30000);
		// A 1-second run gives one reading and then the report.
		assertEquals(2, answers.size());
		assertTrue(answers.get(0).isReading());
		assertTrue(answers.get(1).message.contains("average-throughput"));
		// The grant resumes only the second call, so the denied call keeps its single error.
		assertEquals(1, host.answers(denied).size());
	}

	@Test
	public void stopZapTestCutsTheRunningTestShort() throws Exception {
		startDaemon();
		grantStorage();
		String test = host.exec(SERVICE, "startZapTest", "[\"127.0.0.1\",\"127.0.0.1\",\"10\",\"tcp\"]");
		// Waiting for a first reading makes sure the test is running before it is stopped.
		host.awaitAnswer(test, Answer::isReading, 30000);
		long stoppedAt = System.currentTimeMillis();
		List<Answer> stop = host.awaitLast(host.exec(SERVICE, "stopZapTest", "[]"), 5000);
		assertEquals(1, stop.size());
		// stopZapTest answers its own call with an error that names the cancel.
		assertFalse(stop.get(0).ok);
		assertEquals("zap test canceled", stop.get(0).message);

		List<Answer> answers = host.awaitLast(test, 30000);
		// The test call must end within 3 seconds of the stop instead of running its full 10.
		assertTrue(System.currentTimeMillis() - stoppedAt < 3000);
		assertOnlyTheFailureError(answers.subList(answers.size() - 1, answers.size()));
		// A full 10-second run would give ten readings and a report, so fewer than 10 answers
		// shows it was cut short.
		assertTrue(answers.size() < 10);
	}

	@Test
	public void unknownActionGetsCordovasInvalidActionError() throws Exception {
		// The misspelled action makes Cordova answer INVALID_ACTION, status 7.
		List<Answer> answers = host.awaitLast(host.exec(SERVICE, "startZapTests", "[]"), 5000);
		assertEquals(1, answers.size());
		assertFalse(answers.get(0).ok);
		assertEquals(7, answers.get(0).status);
		assertEquals("Invalid action", answers.get(0).message);
	}

	@Test
	public void reportAveragesRecordsAndNonZeroLossesAndDropsTheUnfinishedRecord() throws Exception {
		// Average 11.33 is (10.5 + 12.5 + 11.0) / 3, with the unfinished "99.0$9" left out; the
		// expected loss 2 matches the non-zero losses 3 and 2 averaged with the fraction dropped.
		JSONObject report = new JSONObject(runOnRecords("10.5$0$10.5#12.5$3$12.5#11.0$2$12.5#99.0$9").get(0).message);
		assertEquals("11.33", report.getString("average-throughput"));
		assertEquals("2", report.getString("packet-loss"));
	}

	@Test
	public void readingsWithoutAUsableRecordEndInTheFailureError() throws Exception {
		assertOnlyTheFailureError(runOnRecords("no records"));
		// The first text has no '$' fields at all, and the second has a loss field that is not a
		// number.
		assertOnlyTheFailureError(runOnRecords("10.5$lost$10.5#"));
	}

	@Test
	public void senderWithoutADaemonEndsInTheFailureError() throws Exception {
		grantStorage();
		// the daemon serves IPv4 only, so nothing listens on the IPv6 loopback
		assertOnlyTheFailureError(host.awaitLast(
				host.exec(SERVICE, "startZapTest", "[\"::1\",\"::1\",\"2\",\"tcp\"]"), 30000));
		String errors = new String(Files.readAllBytes(Paths.get(Constants.ERRORS_FILE_PATH)), StandardCharsets.UTF_8);
		// The refused connection is logged to the errors file, not sent in the answer.
		assertTrue(errors, errors.contains("Connection refused"));
	}
}
