package cordova.plugin.zap;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Runs one test on a background thread. A code of 0 means success and 14 means the readings held
 * no usable data or could not be read.
 */
class ZapTest extends AsyncTask<Void, Void, Integer> {


	/* Initializing Objects and Variables*/
	private ArrayList<Float> bandwidth = null;
	private ArrayList<Float> packetloss = null;
	private ProgressUpdateListener progressListener;
	private File myFile, myError;
	private TestResultDTO result;
	private boolean zapRunning = false;

	/**
	 * Custom constructor for the ZAPTest AsyncTask class.
	 *
	 * @param c context (unused)
	 * @param progressListener receives progress and result callbacks
	 * @param result test parameters and holder for the results
	 *
	 * */
	public ZapTest(Context c, ProgressUpdateListener progressListener, TestResultDTO result) {
		this.progressListener = progressListener;
		this.result = result;
	}

	public void setZapRunning(boolean zapRunning) {
		this.zapRunning = zapRunning;
	}

	public boolean getZapRunningState() {
		return zapRunning;
	}


	public Status getCurrentStatus() {
		return this.getStatus();
	}

	@Override
	protected Integer doInBackground(Void... arg0) {
		int result_code = 0;
		// Initialize
		bandwidth = new ArrayList<Float>();
		packetloss = new ArrayList<Float>();

		final String linkToTest = result.getLink();
		String sourceIP = result.getSourceIP();
		String destinationIP = result.getDestinationIP();
		String time = result.getScanTime();

		//Zap Test parameters
		String params = "";
		String date = "";
		// The time (HH_mm_ss) and date (MMddyyyy) fill the two slots of OUTPUT_FILE_PATH.
		SimpleDateFormat sdf = new SimpleDateFormat("HH_mm_ss", Locale.ENGLISH);
		Calendar cal = Calendar.getInstance();
		String currentTime = sdf.format(cal.getTime());

		sdf = new SimpleDateFormat("MMddyyyy",Locale.ENGLISH);
		Date now = new Date();
		date = sdf.format(now);

		if (linkToTest.equalsIgnoreCase("Uplink")) {
			// "-R" reverses the direction for uplink; every other link keeps params empty.
			params = "-R";
		}
		zapRunning = true;
		/*
		 * Params use for TCP
		 *
		 * -d IP, -s IP, scan time, READINGS_FILE_PATH, reverse flag (uplink),
		 * protocol flag (-t), ERRORS_FILE_PATH, output file path
		 *
		 * */
		if ("tcp".equalsIgnoreCase(result.getProtocol())) {
			// Only "tcp" or "udp" runs the test; any other protocol leaves result_code at 0 before
			// compileResult.
			result_code = MobileZapPlugin.zap("-d" + sourceIP, "-s" + destinationIP,
					"-X" + time, Constants.READINGS_FILE_PATH, params, "-t",
					Constants.ERRORS_FILE_PATH,String.format(Constants.OUTPUT_FILE_PATH,currentTime,date));
		}

		/*
		 * Params use for UDP
		 *
		 * Same as TCP, with an empty protocol flag
		 *
		 * */
		if ("udp".equalsIgnoreCase(result.getProtocol())) {
			result_code = MobileZapPlugin.zap("-d" + sourceIP, "-s" + destinationIP,
					"-X" + time, Constants.READINGS_FILE_PATH, params, "",
					Constants.ERRORS_FILE_PATH,String.format(Constants.OUTPUT_FILE_PATH,currentTime,date));
		}

		// Compile the results only when the task was not cancelled
		if (!isCancelled()) {
			result_code = compileResult(result_code);
		}
		else if (result_code==0){
			if(progressListener !=null){
				progressListener.onZAPTestSuccess();
			}
		}
		else {
			if(progressListener !=null){
				progressListener.onZAPTestError(result_code);
			}
		}

		return result_code;
	}

	@Override
	protected void onPostExecute(Integer result) {

		if (result == 0) {
			if(progressListener !=null){
				progressListener.onZAPTestSuccess();
			}
		} else {
			if(progressListener !=null){
				progressListener.onZAPTestError(result);
			}
		}

	}

	/**
	 * Called prior to performance of the background operation by doInBackground().
	 *
	 * */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Update UI
		progressListener.onUIUpdateOnStart();
		progressListener.onPreExecute(result);

		// Establish dir path for service folder
		File packageDir = new File(Constants.DATA_DIR_PATH);
		File logFile = new File(Constants.LOGGER_FILE_PATH);

		// Create the data directory and the log file
		try {
			if (!packageDir.exists()) {
				// mkdir creates only the last directory, and any failure here is silently ignored.
				packageDir.mkdir();
			}

			if (!logFile.exists()) {
				logFile.createNewFile();
			}
		} catch (Exception e) {

		}
		// compileResult reads these files, so onPreExecute must run before it.
		myFile = new File(Constants.READINGS_FILE_PATH);
		myError = new File(Constants.ERRORS_FILE_PATH);
	}

	/**
	 * This method processes the zap result/ reading file once the test is done.
	 *
	 * @param result_code
	 * @return result_code
	 *
	 * */
	int compileResult(int result_code) {
		String percentile = null;
	
				// Reading zap result from readings output file.
		if (result_code == 0) {
			try {

				FileInputStream fis = new FileInputStream(myFile);
				BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				reader.close();
				String pkt_data = sb.toString();
				// Records end with '#' and hold bandwidth$packetloss$percentile, and the text
				// after the last '#' is dropped. "10.5$0$90#12.5$2$95#" gives bandwidth [10.5,
				// 12.5], packetloss [2] and percentile "95".
				String[] bw_plr_data_array = pkt_data.split("#");
				for (int i = 0; i < bw_plr_data_array.length - 1; i++) {
					String[] bandwidthandpacketlossandpercentile = bw_plr_data_array[i].split("\\$");
					if (bandwidthandpacketlossandpercentile.length > 0) {
						
						for (int j = 0; j < bandwidthandpacketlossandpercentile.length; j++) {
							//bandwidth
							if (j==0) {
								bandwidth.add(Float.parseFloat(bandwidthandpacketlossandpercentile[0]));
							}
							//packetloss
							else if (j==1) {
								//Just record when Packet loss is nonzero
								if (Float.parseFloat(bandwidthandpacketlossandpercentile[1])!=0)
								{
									packetloss.add(Float.parseFloat(bandwidthandpacketlossandpercentile[1]));
								}
							}
							//Percentile
							else if (j==2) {
								percentile = bandwidthandpacketlossandpercentile[2];
							}
						}


					}
				}
				float bandwidth_avg = 0;
				for (int i = 0; i < bandwidth.size(); i++) {
					bandwidth_avg = bandwidth_avg + bandwidth.get(i);
				}
				float pl_avg = 0;
				for (int i = 0; i < packetloss.size(); i++) {
					pl_avg = pl_avg + packetloss.get(i);
				}

				// With no records this is 0/0, giving NaN, which the check below treats as no
				// data.
				bandwidth_avg = bandwidth_avg / bandwidth.size();
				//not to divide by zero (0) if packet loss was zero, send back 0
				if (packetloss.size() != 0) {
					pl_avg = pl_avg / packetloss.size();
				}
				else
				{
					pl_avg = 0;
				}

				DecimalFormat formatter = Utils.getDoubleZeroFormatter();

				result.setReadingsSignalStrength(formatter.format(bandwidth_avg).replace(",", ""));
				// The cast truncates, so 2.7 is stored as "2".
				result.setSpeed_pktloss(Integer.toString((int) pl_avg));

				// When file generated but doesnt have data
				File file=new File(result.getFilepath());
				// Results are reported only when the output file at getFilepath() exists.
				if (file.exists() && (!Float.isNaN(bandwidth_avg)))
		        {
					String sourceIP = result.getSourceIP();
					String destinationIP = result.getDestinationIP();
					result.setPercentile(percentile);
					if (result.getLink().equalsIgnoreCase("Downlink")) {
						// swap them
						result.setDestinationIP(sourceIP);
						result.setSourceIP(destinationIP);
						progressListener.updateDownLinkTest(result);
					} else {
						result.setDestinationIP(destinationIP);
						result.setSourceIP(sourceIP);
						progressListener.updateUpLinkTest(result);
					}
		        }
				else
				{//Zero Data in Readings Files, File is not generated to test Percentile- Read Error Log
					FileInputStream fis2 = new FileInputStream(myError);
					reader = new BufferedReader(new InputStreamReader(fis2, StandardCharsets.UTF_8));
					sb.delete(0, sb.length());
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
					reader.close();
					fis2.close();
					//Set values to Zero
					result.setReadingsSignalStrength(Integer.toString(0));
					result.setSpeed_pktloss(Integer.toString(0));

					result_code = 14;
				}

			} catch (Exception e) {
				result_code = 14;
			}
		}

		return result_code;
	}

}
