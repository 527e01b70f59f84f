/*
 * Defines the storage paths and link-direction labels the plugin uses, all under an Unleash folder
 * on external storage. Each path is built once, when the class first loads, from ROOT_DIR.
 */
package cordova.plugin.zap;

import android.os.Environment;

import java.io.File;

public class Constants {
	public static final String ROOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String LOG_FILE_NAME = "log.txt";
	public static final String DATA_DIR_PATH = ROOT_DIR + File.separator + "Unleash";
    public static final String KEY_LINK = "link";
    public static final String LINK_DOWNLINK = "Downlink";
    public static final String LINK_BOTH = "both";
	public static final String LINK_UPLINK = "Uplink";
	public static final String READINGS_FILE_NAME = "Readings.txt";
	public static final String ERRORS_FILE_NAME = "error.txt";

    public static final String READINGS_FILE_PATH = DATA_DIR_PATH + File.separator + READINGS_FILE_NAME;
    public static final String ERRORS_FILE_PATH = DATA_DIR_PATH + File.separator + ERRORS_FILE_NAME;
	/**
	 * A format template with two %s slots, wrapped in a "-D" prefix and a trailing ", 0,0".
	 * OUTPUT_FILE_PATH_2 is the same path without them.
	 */
	public static final String OUTPUT_FILE_PATH = "-D"+ DATA_DIR_PATH + File.separator +"output_%s_%s.txt, 0,0";
	public static final String OUTPUT_FILE_PATH_2 = DATA_DIR_PATH + File.separator +"output_%s_%s.txt";
	public static final String LOGGER_FILE_PATH = DATA_DIR_PATH + File.separator +LOG_FILE_NAME;
}
