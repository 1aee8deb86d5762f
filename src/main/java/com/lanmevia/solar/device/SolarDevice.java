/*
 * Keeps one shared device model that parses Modbus replies into analog, digital, history-alert and
 * hold-register values. init must run first: it reads the slave id stored under the device MAC,
 * builds analog signals from the ealpv.xml asset, names 61 digital points and creates ten empty
 * history alerts. decode then checks each frame's slave id, function code and CRC through
 * decodable, passes the payload to the decoder for that function code, and stamps the update time.
 * The slave id can be set directly or taken from the device name, and it is saved back to the same
 * preferences.
 */
package com.lanmevia.solar.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmevia.solar.util.Convert;
import com.lanmevia.solar.util.ModbusUtil;
import com.lanmevia.solar.util.PreferencesUtils;
import com.lanmevia.solar.view.R;
import com.lanmevia.solar.view.activity.Const;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SolarDevice {
	/**
	 * Created on the first getInstance call and shared by every caller.
	 */
	private static SolarDevice device = null;
	private String deviceName;
	private String nextDeviceName;
	private String mac;
	private String ip;
	private String baudrate;
	private Context mcontext;
	private short invertEnableState;
	
	/**
	 * Slave id that incoming frames must carry; it is 1 until loaded or set.
	 */
	private int mbAddress = 1;
	/**
	 * Milliseconds of the last decoded frame; 0 means none yet.
	 */
	private long updateTime = 0;
	/**
	 * Keyed by register address, so iteration follows address order.
	 */
	private Map<Integer, SolarAnalogSignal> analogs = new TreeMap<Integer, SolarAnalogSignal>();
	private Map<Integer, SolarDigitalSignal> digitals = new TreeMap<Integer, SolarDigitalSignal>();
	private List<SolarHistoryAlertSignal> historyAlerts = new LinkedList<SolarHistoryAlertSignal>();
	/**
	 * Five labels that replace the numeric value of analog address 19.
	 */
	private String[] states = new String[5];
	
	private SolarDevice(){}
	public List<SolarHistoryAlertSignal> getHistoryAlerts(){
		return historyAlerts;
	}
	public static SolarDevice getInstance(){
		if(device == null){
			device = new SolarDevice();
		}
		
		return device;
	}
	
	/**
	 * Both maps are cleared before reloading, so calling init again for another MAC keeps no stale
	 * signals. History alerts are cleared inside initHistoryAlert.
	 */
	public void init(Context context, String mac){
		analogs.clear();
		digitals.clear();
		mcontext = context;
		this.mac = mac;
		initDevice();
		initAnalog();
		initDigital();
		initHistoryAlert();
		invertEnableState = 0;
	}
	
	private void initDevice(){
		try{
			int defaultSlaveId = 1;
			String key = "slaveId";
			final SharedPreferences shareprefs =  mcontext.getApplicationContext().getSharedPreferences(mac, Context.MODE_PRIVATE);
			// "nil" marks a missing key; stored text that is not a number falls into the catch and
			// resets the id to 1.
			String get = shareprefs.getString(key, "nil");
			
			if(get.equals("nil")){
				mbAddress = defaultSlaveId;
			}else{
				mbAddress = Integer.parseInt(get);
			}
		}catch(Exception e){
			e.printStackTrace();
			mbAddress = 1;
		}
	
	}
	
	private void initAnalog() {
		String[] signals = mcontext.getResources().getStringArray(R.array.analog);
		String[] analogState = mcontext.getResources().getStringArray(R.array.analog_state);
		
		try{

			for(int i = 0; i < 5; i++){
				states[i] = analogState[i];
			}

			// Each child of the analog element defines one signal, and its address also indexes
			// the analog string array for the label.
			InputStream ins = mcontext.getAssets().open("ealpv.xml");
			SAXReader reader = new SAXReader();
			Document doc;
			try {
				doc = reader.read(ins);
			} finally {
				ins.close();
			}
			Element root = doc.getRootElement();
			Element domAnalog = root.element("analog");
			
			for (Iterator<?> it = domAnalog.elementIterator(); it.hasNext();) {
				Element domData = (Element) it.next();
				SolarAnalogSignal analog = new SolarAnalogSignal();
				analog.address = Integer.parseInt(domData.attributeValue("address"));
				analog.length = Integer.parseInt(domData.attributeValue("length"));
				analog.unit = domData.attributeValue("unit");
				analog.type = domData.attributeValue("type");
				analog.digit = domData.attributeValue("digit") == null ? 0 : Integer.parseInt(domData.attributeValue("digit"));
				// Only the presence of this attribute matters, not its value.
				analog.signed = domData.attributeValue("singed") == null ? false : true;
				
				// A unit of "no" keeps the bare label; any other unit is appended, so unit V gives
				// "label(V)".
				if(analog.unit.equals("no"))
					analog.name = signals[analog.address];
				else
					analog.name = signals[analog.address] + "(" + analog.unit + ")";
				
				analogs.put(analog.address, analog);
			}
			
			
		}catch(Exception e){
			// Any failure leaves the analog map holding only the signals read so far.
			e.printStackTrace();
		}
	}

	private void initDigital() {
		String[] signals = mcontext.getResources().getStringArray(R.array.digital);
		// Digital addresses 0 to 60 each take their label from the same index of the digital
		// string array.
		for(int i = 0; i < 61; i++){
			SolarDigitalSignal sig = new SolarDigitalSignal();
			sig.address = i;
			sig.name = signals[i];
			digitals.put(i, sig);
		}
		
		/* addresses 7 and 23 are reserved */
		SolarDigitalSignal dest = digitals.get(7);
		dest.reserved = true;
		
		dest = digitals.get(23);
		dest.reserved = true;
			
		
	}

	private void initHistoryAlert() {
		historyAlerts.clear();
		// Ten slots match the ten 4-byte records that decodeHistoryAlert reads.
		for (int i = 0; i < 10; i++) {
			SolarHistoryAlertSignal sig = new SolarHistoryAlertSignal();
			historyAlerts.add(sig);
		}
	}
	
	/**
	 * Returns the function code of a valid frame, -1 for an invalid one, and 0x06 for a write echo
	 * without touching the update time. The payload starts at byte 3, and byte 2 gives its length.
	 */
	public int decode(byte[] data, int length) {
		int result=-1;
		
		if(decodable(data,length)){
			
			int mbLength = Convert.byteToInt(data[2]);
			byte[] res = new byte[mbLength];
			System.arraycopy(data, 3, res, 0, res.length);
			
			/*02读离散输入（开关量）
			 * 03 读保持寄存器 06写单寄存器 
			 * 04读输入寄存器（模拟量）*/
			if (data[1] == 0x02) {
				decodeDigital(res);
			} else if (data[1] == 0x04) {
				// A byte count of 0x28 (40) equals ten 4-byte alert records, so such a reply is
				// read as history alerts rather than analog registers.
				if(data[2] == 0x28){
					decodeHistoryAlert(res);
				}else
					decodeAnalog(res);
			}else if(data[1] == 0x03){
				decodeReadHoldRegisters(res);
			}else if(data[1] == 0x06){
				return 0x06;
			}
			
			updateTime = System.currentTimeMillis();
			// The function code is a signed byte here, but only codes below 0x80 reach this point.
			result = data[1];
		}
		
		return result;
	}

	/**
	 * Accepts a frame only when its first byte matches mbAddress, its function is 0x02, 0x03, 0x04
	 * or 0x06, and its trailing CRC matches, low byte first.
	 */
	public boolean decodable(byte[] data, int length){
		if(data == null || data.length < 3 || length < 3)
			return false;

		int mbid = ModbusUtil.unsignedByteToInt(data[0]);
	
		if (mbid != mbAddress)
			return false;

		int mbfunction = ModbusUtil.unsignedByteToInt(data[1]);
		if (mbfunction > 0x80 ) {
			return false;
		}
		
		if(mbfunction == 0x06){
			// A write echo has 8 bytes: id, function, two address bytes, two value bytes and two
			// CRC bytes, so the CRC covers the first 6.
			if(length != 8)
				return false;

			byte[] temp = new byte[2];
			System.arraycopy(data, 6, temp, 0, temp.length);
			
			int[] crc = ModbusUtil.calculateCRC(data, 0, 6);

			byte crcl = (byte)(crc[0] >>> 0);
			byte crch = (byte)(crc[1] >>> 0);

			if(temp[0] != crcl || temp[1] != crch)
				return false;
	
		}else if (mbfunction == 0x02 || mbfunction == 0x04 || mbfunction == 0x03) {
			int mbLength = Convert.byteToInt(data[2]);

			// A read reply holds id, function, count, the payload bytes and two CRC bytes, so a
			// count of 40 needs at least 45 bytes.
			if (data.length < mbLength + 5)
				return false;
			
			byte[] temp = new byte[2];
			System.arraycopy(data, mbLength+3, temp, 0, temp.length);
			
			int[] crc = ModbusUtil.calculateCRC(data, 0, mbLength+3);

			byte crcl = (byte)(crc[0] >>> 0);
			byte crch = (byte)(crc[1] >>> 0);

			if(temp[0] != crcl || temp[1] != crch)
				return false;
		 }else{
			return false;
		 }
		return true;
	}
	
	/**
	 * Each signal's register address times two gives its byte offset, so address 19 reads bytes 38
	 * and 39 of the payload.
	 */
	private void decodeAnalog(byte[] data) {
		Iterator<SolarAnalogSignal> iter = analogs.values().iterator();
		
		while(iter.hasNext()){
			SolarAnalogSignal a = iter.next();
			byte[] temp = new byte[a.length];
			try{
				System.arraycopy(data, a.address*2, temp, 0, temp.length);
			}catch(ArrayIndexOutOfBoundsException e){
				// When the payload is too short the copy throws before writing, so the signal
				// decodes all-zero bytes and shows 0.
				String hex = ModbusUtil.toHex(data);
				System.out.println(hex);
			}
			a.decode(temp);
		}

		// Address 19 holds a state code from 0 to 4 that is shown as its label; any other code
		// shows N/A.
		SolarAnalogSignal sys = analogs.get(19);
		if(sys != null){
			if(sys.val.equals("0"))
				sys.val = states[0];
			else if(sys.val.equals("1"))
				sys.val = states[1];
			else if(sys.val.equals("2"))
				sys.val = states[2];
			else if(sys.val.equals("3"))
				sys.val = states[3];
			else if(sys.val.equals("4"))
				sys.val = states[4];
			else
				sys.val = "N/A";
		}
	}
	
	private void decodeDigital(byte[] data) {
		Iterator<SolarDigitalSignal> iter = digitals.values().iterator();
		int temp = 0;
		
		while(iter.hasNext()){
			SolarDigitalSignal d = iter.next();
			// Bits are packed eight per byte, lowest bit first, so address 10 reads bit 2 of byte
			// 1. Points beyond the payload keep their last value.
			int addr = d.address / 8;
			int subAdr = d.address - addr * 8;
			if (addr >= data.length)
				continue;
			
			temp = (data[addr] >>> subAdr) & 0x01;
			d.val = temp;
		}
		
	}

	private void decodeHistoryAlert(byte[] data){
		for(int i = 0; i < 10; i++){
			byte[] temp = new byte[4];
			System.arraycopy(data, i*4, temp, 0, temp.length);
			historyAlerts.get(i).decode(temp);
			
			if(historyAlerts.get(i).isSuccess()){
				// Alert ids start at 1 while digital addresses start at 0, so id 5 takes the name
				// of digital point 4. An id with no matching point leaves the name unchanged.
				SolarDigitalSignal sig = digitals.get(historyAlerts.get(i).id - 1);
				if(sig != null){
					historyAlerts.get(i).name = sig.name;
				}
			}
		}
	}
	
	/**
	 * 获取外边开关机命令使能
	 * @param data
	 */
	private void decodeReadHoldRegisters(byte[] data){
		// Payloads shorter than one register keep the previous state.
		if (data.length < 2)
			return;
		ByteBuffer bb = ByteBuffer.wrap(data);
		bb.order(ByteOrder.BIG_ENDIAN);
		// Only the first register is kept, read as a signed big-endian short.
		invertEnableState = bb.getShort();
		 
		 
	}
	
	public Map<Integer, SolarAnalogSignal> getSignals() {
		return analogs;
	}

	public SolarAnalogSignal getSignal(int address) {
		return analogs.get(address);
	}

	public SolarDigitalSignal getDigitalSignal(int address) {
		return digitals.get(address);
	}
	
	public Map<Integer, SolarDigitalSignal> getDigitalSignals() {
		return digitals;
	}
	
	public int getMbAddress() {
		return mbAddress;
	}

	/**
	 * The new id takes effect at once but is saved under "slaveId" only after init has set the
	 * context and MAC. initDevice then reads it back on the next init.
	 */
	public void setMbAddress(int mbAddress) {
		this.mbAddress = mbAddress;
		try{
			if(mcontext != null && mac != null){
				final SharedPreferences shareprefs =  mcontext.getApplicationContext().getSharedPreferences(mac, Context.MODE_PRIVATE);	
				SharedPreferences.Editor edit = shareprefs.edit();
				
				edit.putString("slaveId", mbAddress+"");
				edit.commit();
				edit.clear();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public String getUpdateTime() {
		String time = null;
		// Stays null until a frame has been decoded.
		if (updateTime == 0) {
			time = null;
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss", Locale.US);
			time = sdf.format(new Date(updateTime));
		}

		return time;
	}
	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
	public String getNextDeviceName() {
		return nextDeviceName;
	}

	public void setNextDeviceName(String nextDeviceName) {
		this.nextDeviceName = nextDeviceName;
	}

	public String getMac() {
		return mac;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getBaudrate() {
		return baudrate;
	}

	public void setBaudrate(String baudrate) {
		this.baudrate = baudrate;
	}
	public void setSlaveIdByName() {
		if (mcontext != null
				) {
			try {
				// When the auto slave id preference is on, the last three characters of the device
				// name become the id, so a name ending in 017 gives 17. Values outside 1 to 255
				// are ignored, and endings that are not digits are caught.
				if(PreferencesUtils.getSharePreBoolean(mcontext.getApplicationContext(), Const.AUTO_GET_SLAVE_ID) && deviceName != null && deviceName.length() >= 3){
					String validsn = deviceName.substring(deviceName.length() - 3);
					int slaveId = Integer.parseInt(validsn);
					
					if(slaveId > 0 && slaveId < 256){
						setMbAddress(slaveId);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	public short getInvertEnableState(){
		return invertEnableState;
	}
}
