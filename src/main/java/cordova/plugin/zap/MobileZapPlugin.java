/*
 * Exposes a native network throughput test to Cordova JavaScript. The daemon and cancel actions
 * run native calls on Cordova's thread pool. startZapTest stores its callback and makes sure
 * write-storage permission is held; setup then fills a TestResultDTO, and startTest hands it to
 * ZapTest with this object as listener. Readings come back through the listener methods and
 * onReceiveThroughput, which all reuse the stored globalCallbackContext with keepCallback set, so
 * one JavaScript callback receives many messages.
 */
package cordova.plugin.zap;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileZapPlugin extends CordovaPlugin implements ProgressUpdateListener{

	static {
		// Runs when the class first loads, so the native methods below are bound before any action
		// runs; if the library is missing, class loading fails.
		System.loadLibrary( "zap-jni" );
	}

	public static final String WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    public static final int WRITE_REQ_CODE = 0;
		
	public static native void zapd();
    public static native double getFinalAverageValue();
	public static native int zap(String srcip,String desip,String duration,String protocoltype,String testlink,
								 String wifiChannel,String frequency,String rssi);
	public static native void cancelZAP();
	public native void register();
    public native void setCounterValue();

	private static final String TAG = "Speed Test";
	/**
	 * Callback of the latest startZapTest call. Every streamed result and error goes to it, so it
	 * must be set before a test begins.
	 */
	private CallbackContext globalCallbackContext;
	private ZapTest zapTest;
	private TestResultDTO result;
	private String srcIp = "";
	private String destIP = "";
	/**
	 * These are defaults only; execute overwrites all four from the startZapTest arguments.
	 */
	private String testDuration = "10";
	private String testProtocol = "udp";
	
	public  void onReceiveThroughput(double throughput) {
		System.out.println("onReceiveThroughput-->"+throughput);
		// Sends the value as text, so 42.5 arrives as "42.5", and the callback stays open.
		sendPluginDataResult(String.valueOf(throughput));
	}


	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {

		// Unknown actions fall through to return false, so Cordova treats them as unhandled.
		// args.getString throws JSONException when an index is missing.
		if (action.equals("startZapDaemon")) {
			String message = args.getString(0);

			this.startZapDaemon(message, callbackContext);
			return true;

		}else if(action.equals("startZapTest")){
			srcIp = args.getString(0);
			destIP = args.getString(1);
			testDuration = args.getString(2);
			testProtocol = args.getString(3);
			this.startZapTest(callbackContext);
			return true;
		}else if(action.equals("stopZapTest")){
			this.stopZapTest(callbackContext);
			return true;
		}
        return false;
	}

	private void startZapDaemon(final String message, final CallbackContext callbackContext) {

		cordova.getThreadPool().execute(new Runnable() {

			public void run() {
				// The reply is sent before zapd() is called, so JavaScript hears back without
				// waiting for the native call.
				if (message != null && message.length() > 0) {
					callbackContext.success("zap Deamon stopped");
				} else {
					callbackContext.error("Expected one non-empty string argument.");
				}
				zapd();

			}
		});

	}
	private void stopZapTest(final CallbackContext callbackContext) {
		cordova.getThreadPool().execute(new Runnable() {

			public void run() {
				cancelZAP();
				// Cancellation is reported through this call's own error callback, not through the
				// test's stored callback.
				callbackContext.error("zap test canceled");
			}
		});
	}
	private void sendPluginDataResult(String value) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, value);
		result.setKeepCallback(true);
		globalCallbackContext.sendPluginResult(result);
	}

	private void sendPluginDataResult(JSONObject value) {
		PluginResult result = new PluginResult(PluginResult.Status.OK, value);
		result.setKeepCallback(true);
		globalCallbackContext.sendPluginResult(result);
	}

	private void sendPluginErrorResult(String value) {
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, value);
		result.setKeepCallback(true);
		globalCallbackContext.sendPluginResult(result);
	}

	private void startZapTest(final CallbackContext callbackContext) {
		// Must be stored before checkPermission, since the test may start at once and report
		// through it.
		globalCallbackContext = callbackContext;
		checkPermission(callbackContext);
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions,
										  int[] grantResults) throws JSONException {
		// A single denial ends the call with an error. An empty grantResults passes this loop.
		for (int r : grantResults) {
			if (r == PackageManager.PERMISSION_DENIED) {
				globalCallbackContext.error("Storage permission denied.");
				return;
			}
		}

		// Only WRITE_REQ_CODE starts the test; any other request code is ignored.
		switch (requestCode) {
			case WRITE_REQ_CODE:
				startTest(0);
				break;
		}
	}

	public boolean setup(int direction) {
		// Each run gets a new result object with fixed radio values and the current time. Only the
		// addresses, duration and protocol come from JavaScript.
		result = new TestResultDTO();
		result.setWifichannel("3");
		result.setFrequency("2422");
		result.setSdkspeed("72.0");
		result.setReadingsRSSI(Integer.toString(-34));
		result.setLatitude(0.0);
		result.setLongitude(0.0);
		result.setTestTime(System.currentTimeMillis());
		File zapDir = new File(Constants.DATA_DIR_PATH);
		File zapLogFile = new File(Constants.LOGGER_FILE_PATH);
		// mkdir creates only the last folder level, and an IOException from createNewFile is
		// ignored, so setup goes on without the log file.
		try {
			if(!zapDir.exists()){
				zapDir.mkdir();
			}
			if(!zapLogFile.exists()){
				zapLogFile.createNewFile();
			}
		} catch (IOException e1) {
		}
		result.setFilepath(Constants.READINGS_FILE_PATH);
		// Direction 0 keeps the given source and destination and marks downlink; any other value
		// swaps them and marks uplink. Every call in this file passes 0.
		if (direction == 0) {
			result.setDestinationIP(destIP);
			result.setSourceIP(srcIp);
			result.setLink(Constants.LINK_DOWNLINK);
		} else {
			result.setDestinationIP(srcIp);
			result.setSourceIP(destIP);
			result.setLink(Constants.LINK_UPLINK);
		}
		result.setScanTime(testDuration);
		result.setProtocol(testProtocol);
		result.setFunction("zap");
		result.setName("Report ");
		result.setImagecolour("eight");
		result.setSpeed_pktloss("0");
		// Always true, so startTest never skips the run.
		return true;
	}

	private void startTest(int direction) {
		Log.d(TAG, "inside start test");
		if (setup(direction)) {
			Log.d(TAG, "inside execute test");
			// The native register call comes before the test object is built and started, on every
			// run.
			register();
			zapTest = new ZapTest(cordova.getActivity(), this, result);
			zapTest.setZapRunning(true);
			zapTest.execute();
		}
	}

	@Override
	public void onUIUpdateOnStart() {

	}

	@Override
	public void updateUpLinkTest(TestResultDTO result) {
		if (result != null) {
			try {
				JSONObject resultObject = new JSONObject();
				// average-throughput is read from readingsSignalStrength, which is "0" unless it
				// was set. A JSONException drops the message, but the log line still runs.
				resultObject.put("average-throughput", result.getReadingsSignalStrength());
				resultObject.put("wifi-channel", result.getWifichannel());
				resultObject.put("frequency", result.getFrequency());
				resultObject.put("rssi", result.getReadingsRSSI());
				resultObject.put("packet-loss", result.getSpeed_pktloss());
				sendPluginDataResult(resultObject);
			}catch (JSONException e){

			}
			Log.d(TAG, ": Uplink test complete on Source = "
					+ result.getSourceIP() + ", Destination = "
					+ result.getDestinationIP());
		}

	}

	@Override
	public void updateDownLinkTest(TestResultDTO result) {
		if (result != null) {
			try {
				JSONObject resultObject = new JSONObject();
				resultObject.put("average-throughput", result.getReadingsSignalStrength());
				resultObject.put("wifi-channel", result.getWifichannel());
				resultObject.put("frequency", result.getFrequency());
				resultObject.put("rssi", result.getReadingsRSSI());
				resultObject.put("packet-loss", result.getSpeed_pktloss());
				sendPluginDataResult(resultObject);
			}catch (JSONException e){
			}
			Log.d(TAG, ": Downlink test complete on Source = "
					+ result.getSourceIP() + ", Destination = "
					+ result.getDestinationIP());
		}
	}

	@Override
	public void onPreExecute(TestResultDTO testResult) {

	}

	@Override
	public void onZAPTestSuccess() {
		Log.d(TAG, ": onZAPTestSuccess start");
	}

	@Override
	public void onZAPTestError(int errorCode) {
		Log.d(TAG, "Speedflex test run -----------Failed-----------");
		// errorCode is not passed on: JavaScript gets the same fixed text for every failure, with
		// the callback kept open.
		sendPluginErrorResult("Speedflex test run -----------Failed-----------");
	}

	private void createZapDirectory() {
		// Creates only the last folder level; a failed mkdir is not reported.
		File dataDir = new File(Constants.DATA_DIR_PATH);
		if (!dataDir.exists()) {
			dataDir.mkdir();
		}
	}


	public void checkPermission(final CallbackContext callbackContext) {
		// If permission is already held, the test starts at once; otherwise it starts from
		// onRequestPermissionResult after the user answers.
		if (cordova.hasPermission(WRITE_EXTERNAL_STORAGE)) {
			startTest(0);
		}else {
			getWritePermission(WRITE_REQ_CODE);
		}
	}

	protected void getWritePermission(int requestCode)
	{
		cordova.requestPermission(this, requestCode, WRITE_EXTERNAL_STORAGE);
	}
}
