/*
 * Carries one test run's settings and readings as a mutable, serializable bean built on
 * BaseResultDTO. MobileZapPlugin.setup fills it and passes it into ZapTest, and the uplink and
 * downlink callbacks read it back into JSON. Serialization uses Java's default mechanism, so the
 * field names and serialVersionUID define the stored form.
 */
package cordova.plugin.zap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class TestResultDTO  extends BaseResultDTO implements Serializable {

	/**
	 * Changing this makes streams written earlier fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 1646464646L;
	private int _id;
	private String frequency, sdkspeed, protocol, link,
			wifichannel,throughput_percentile;
	private double longitude, latitude;
	private String readingsRSSI;
	/**
	 * readingsSignalStrength starts at "0", so a result read before any reading is stored reports
	 * zero rather than null.
	 */
	private String filepath,readingsSignalStrength="0",imagepath,speed_pktloss;
    /**
     * Default only; MobileZapPlugin.setup overwrites it.
     */
    private String imagecolour="#FFFFFF";
	/**
	 * An int kept apart from the string duration that setup stores with setScanTime.
	 */
	private int test_durtaion;
	private int isEdited;
	private boolean checked ;
	@Override
	public String toString() {
		// Pairs are joined with no separator, so link Downlink and protocol udp print as "link :
		// Downlinkprotocol : udp...".
		return "link : " + link + "protocol : " + protocol +"rssi : " + readingsRSSI+ 
				"sdk speed : " + sdkspeed + "frequency : " +frequency+"packet loss : " + speed_pktloss +
				"latitude : " + latitude +"longitude : " +longitude +"file path : "+filepath;
	
	}

	public TestResultDTO() {
		super();
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getSpeed_pktloss() {
		return speed_pktloss;
	}

	public void setSpeed_pktloss(String speed_pktloss) {
		this.speed_pktloss = speed_pktloss;
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public String getSdkspeed() {
		return sdkspeed;
	}

	public void setSdkspeed(String sdkspeed) {
		this.sdkspeed = sdkspeed;
	}

	/**
	 * Overrides BaseResultDTO's accessor and keeps the value in this class's own field.
	 */
	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public String getReadingsRSSI() {
		return readingsRSSI;
	}

	public void setReadingsRSSI(String readingsRSSI) {
		this.readingsRSSI = readingsRSSI;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getReadingsSignalStrength() {
		return readingsSignalStrength;
	}

	public void setReadingsSignalStrength(String readingsSignalStrength) {
		this.readingsSignalStrength = readingsSignalStrength;
	}

	public String getImagepath() {
		return imagepath;
	}

	public void setImagepath(String imagepath) {
		this.imagepath = imagepath;
	}

	public String getWifichannel() {
		return wifichannel;
	}

	public void setWifichannel(String wifichannel) {
		this.wifichannel = wifichannel;
	}

	public String getImagecolour() {
		return imagecolour;
	}

	public void setImagecolour(String imagecolour) {
		this.imagecolour = imagecolour;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public int getTest_durtaion() {
		return test_durtaion;
	}

	public void setTest_durtaion(int test_durtaion) {
		this.test_durtaion = test_durtaion;
	}

	public int getIsEdited() {
		return isEdited;
	}

	public void setIsEdited(int isEdited) {
		this.isEdited = isEdited;
	}

	/**
	 * Backed by the throughput_percentile field, so the accessor name differs from the field name.
	 */
	public String getPercentile() {
		return throughput_percentile;
	}

	public void setPercentile(String percentile) {
		this.throughput_percentile = percentile;
	}

	//Custom deserialization method
	private void readObject(ObjectInputStream in) throws IOException,ClassNotFoundException{
		// Adds nothing beyond the default, reading back every non-transient field of this class.
		in.defaultReadObject();
	}

	//Custom serialization method
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Writes the same default set of fields that readObject expects, in the same order.
		out.defaultWriteObject();
	}
}
