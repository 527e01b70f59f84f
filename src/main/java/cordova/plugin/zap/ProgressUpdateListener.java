/*
 * Callbacks a running test uses to report its start, each direction's result, and final success or
 * an error code.
 */
package cordova.plugin.zap;

public interface ProgressUpdateListener {

	public void onUIUpdateOnStart();
	public void updateUpLinkTest(TestResultDTO result);
	public void updateDownLinkTest(TestResultDTO result);
	public void onPreExecute(TestResultDTO result);
	public void onZAPTestSuccess();
	public void onZAPTestError(int errorCode);
}
