/*
 * Exposes a bridge that web-page JavaScript calls through @JavascriptInterface, forwarding each
 * call to the held webActivity, to the Config key-value store and settings, to BrowsePicture file
 * helpers, or to BluetoothLeService. File calls pass the caller's name through appDataFile, which
 * keeps it inside Config.appDataPath; a rejected name yields "" or no action. Service calls build
 * an intent whose "act" extra names the operation, and all but getStat add a "mac" extra. The
 * activity reference is set by the constructor and can be replaced later by link.
 */
package abix.it11;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class WSInterface {
	public static final int CONNECTED = 1, DISCONNECTED = 2, ERROR = 3, MESSAGE=4, MESSAGE2=5;
	/**
	 * Every activity-backed method dereferences this without a null check, so it must hold a live
	 * activity before script calls arrive.
	 */
	webActivity activ;
	private Handler mHandler;
	private String TAG="WSI";
	public WSInterface(webActivity activ, Handler mHandler) {
		Log.d(TAG, "Create");
		this.activ=activ;
		this.mHandler=mHandler;
	}
	/**
	 * Replaces both references; calls made after this go to the new activity.
	 */
	public void link(webActivity activ, Handler mHandler) {
		this.activ=activ;
		this.mHandler=mHandler;		
	}

	/**
	 * Returns the uncanonicalized concatenated path if its canonical form equals the data folder
	 * or lies under it, otherwise null. Appending the separator to the prefix stops a sibling such
	 * as "/x/data2" from matching the base "/x/data". For example, base "/x/data" and name
	 * "../other" canonicalize to "/x/other", which fails both tests and gives null. A
	 * canonicalization IOException also gives null.
	 */
	private static String appDataFile(String name) {
		String path = Config.appDataPath + name;
		try {
			String base = new File(Config.appDataPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			if (target.equals(base) || target.startsWith(prefix)) return path;
		} catch (IOException e) {
			Log.d("WSI", "Bad path: " + name);
		}
		return null;
	}
	
	/**
	 * Returns the written path, or "" when the name is rejected or the write reports failure.
	 */
	@JavascriptInterface
	public String saveFileBytes(String name, byte[] data) {
		String path=appDataFile(name);
		if (path == null) return "";
		if (BrowsePicture.saveBytesToFile(data, path)) return path;
		return "";
	}	
	@JavascriptInterface
	public String saveFile(String name, String data) {
		String path=appDataFile(name);
		if (path == null) return "";
		if (BrowsePicture.saveStringToFile(data, path)) return path;
		return "";
	}	

	/**
	 * A rejected name gives ""; otherwise the result is whatever readTextFile returns for that
	 * path.
	 */
	@JavascriptInterface
	public String  readFile(String name) {
		String path=appDataFile(name);
		if (path == null) return "";
		return BrowsePicture.readTextFile(path);
	}
	/**
	 * The name is not checked by appDataFile; it is resolved against the application's packaged
	 * assets.
	 */
	@JavascriptInterface
	public String  readAsset(String name) {
		return BrowsePicture.readAsset(activ.getApplicationContext(), name);
	}

	/**
	 * Only the folder is confined to the data folder; ext is passed unchanged to
	 * BrowsePicture.deleteFile.
	 */
	@JavascriptInterface
	public void deleteFile(String folder, String ext) {
		String path=appDataFile(folder);
		if (path == null) return;
		BrowsePicture.deleteFile(path, ext);
	}

	/**
	 * Builds a newline-terminated list of bare names, so files found in subfolders lose their
	 * folder part. For files a.txt and b.txt the result is "a.txt\nb.txt\n". An empty folder, a
	 * missing folder and a rejected name all give "".
	 */
	@JavascriptInterface
	public  String getFolderList(String folder) {
		String path=appDataFile(folder);
		if (path == null) return "";
		File f=new File(path);
		String list="";
        if (!f.exists()) return "";		
        ArrayList<File> files  = BrowsePicture.listFilesWithSubFolders(f);
        for (int i=0;i<files.size();i++) 
        	list+= files.get(i).getName()+'\n';
        return list;
	}
	
	/**
	 * The path is passed straight to the activity and is not confined by appDataFile.
	 */
	@JavascriptInterface
	public void viewImg(String path) 
	{
		activ.showFile(path, "image/*");
	}

	@JavascriptInterface
	public void showFile(String path, String mime) 
	{
		activ.showFile(path, mime);
	}

	@JavascriptInterface
	public void setFullscreen(boolean on) 
	{
		activ.setFullscreen(on);
	}

	/**
	 * The four value methods read and write the shared Config.st store; the one-argument getValue
	 * leaves the missing-key result to that store.
	 */
	@JavascriptInterface
	public void delValue(String key) 
	{
		Config.st.delItem(key);		
	}
	@JavascriptInterface
	public String getValue(String key) 
	{
		return Config.st.getItem(key);		
	}	
	@JavascriptInterface
	public String getValue(String key, String defval) 
	{
		return Config.st.getItem(key, defval);		
	}
	@JavascriptInterface
	public void setValue(String key, String val) 
	{
		Config.st.setItem(key, val);
	}
	
	/**
	 * Returns the width kept in Config, not a value measured at call time.
	 */
	@JavascriptInterface
	public int clientWidth() 
	{
		return Config.w;
	}
	
	@JavascriptInterface
	public int clientHeight() 
	{
		return Config.h;
	}
	@JavascriptInterface
	public String getVersion() 
	{
		return Config.VER;
	}
	
	@JavascriptInterface
	public void remove() 
	{
		activ.remove();
	}
	
	
	@JavascriptInterface
	public String getStartPage() 
	{
		return activ.startPage;
	}
	
	/**
	 * Back handling and exit both send the activity to the background rather than finishing it.
	 */
	@JavascriptInterface
	public void processBackPressed() 
	{
		Log.d(TAG,"BackPressed");
		activ.leaveToBackground();
	}

	/**
	 * Uses the system vibrator service through the application context.
	 */
	@JavascriptInterface
	public void vibrate(long ms) 
	{
		((Vibrator) activ.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ms);
	}


	/**
	 * Opens the URL with an ACTION_VIEW intent started from the activity; the log line reuses the
	 * "tost" label.
	 */
	@JavascriptInterface	
	public void openURL(String url) {
		Log.d(TAG,"tost: "+url);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activ.startActivity(i);
	}

	
	@JavascriptInterface
	public void tost(String msg) {
		Log.d(TAG,"tost: "+msg);
		Toast.makeText(activ, msg, Toast.LENGTH_SHORT).show();
	}


	@JavascriptInterface
	public void share(String msg) {
		activ.share(msg);
	}
	
	@JavascriptInterface
	public void log(String msg) {
		Log.d(TAG, "JS: "+msg);
		Config.log("JS: "+msg);
	}
	
	@JavascriptInterface
	public void exit() {
		Log.d(TAG,"exit ");
		activ.leaveToBackground();
	}

	@JavascriptInterface
	public void selectAva(String s) {
		activ.selectAva(s);
	}

	
	@JavascriptInterface
	public void UIready(boolean show) {
		Config.UIready=show;
	}

	@JavascriptInterface
	public void openSettings() {
		activ.openSettings();
	}
	
	
	/**
	 * getBytes uses the platform default charset, and a null data string throws
	 * NullPointerException.
	 */
	@JavascriptInterface
	public void sendCmd(int cmd, String data) {
		activ.sendCmd(cmd, data.getBytes());
	}
	@JavascriptInterface	
	public void sendCmd(int cmd, byte p1, byte p2) {
		activ.sendCmd(cmd, p1, p2);
	}
	
	@JavascriptInterface
	public int checkUSB() {
		return activ.checkDevices();
	}
	@JavascriptInterface
	public String readFromDevice() {
		return activ.readFromDevice();
	}
	@JavascriptInterface
	public String readDeviceLog() {
		return activ.readDeviceLog();
	}
	@JavascriptInterface
	public boolean writeToDevice(byte[] data) {
		return activ.writeToDevice(data);
	}
	/**
	 * Read-and-clear: the pending message is returned once, and later calls give "" until the
	 * activity stores a new one.
	 */
	@JavascriptInterface
	public String getDalayedMessage() {
		String msg=activ.delayed_msg;
		activ.delayed_msg="";
		Config.log("Get DM:  "+msg);
		return msg;
	}
	
	@JavascriptInterface
	public String BT_listPaired() {
		return activ.BT_listPaired();
	}	
	/**
	 * Reads the activity's bluetooth field directly, so that field must be set.
	 */
	@JavascriptInterface
	public boolean BT_state() {
		return activ.bluetooth.isEnabled();
	}
	@JavascriptInterface
	public void BT_on() {
		activ.BT_on();
	}

	@JavascriptInterface
	public void BT_off() {
		activ.BT_off();
	}
	@JavascriptInterface
	public void BT_browse() {
		activ.BT_browse();
	}
	/**
	 * Connection goes through t_run on the activity, unlike btConnect, which goes through the
	 * service.
	 */
	@JavascriptInterface
	public void BT_connect() {
		activ.t_run();
	}
	@JavascriptInterface
	public int BT_findGrill() {
		return activ.BT_findGrill();
	}

	/**
	 * Same call as BT_browse.
	 */
	@JavascriptInterface
	public void btStartScan() {
		activ.BT_browse();
	}	
	@JavascriptInterface
	public void btStopScan() {
		activ.BT_stop();
	}
	/**
	 * startService delivers the intent to BluetoothLeService, creating the service if it is not
	 * running; the "act" and "mac" extras tell it what to do and which device.
	 */
	@JavascriptInterface
	public void btConnect(String mac) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "connect");
		i1.putExtra("mac", mac);
		activ.getApplication().startService(i1);    		
	}
	
	
	@JavascriptInterface
	public void btDisconnect(String mac) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "disconnect");
		i1.putExtra("mac", mac);
		activ.getApplication().startService(i1);    		
	}
	
	
	@JavascriptInterface
	public void setAlarm(String mac, int idx) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "set_alarm");
		i1.putExtra("mac", mac);
		i1.putExtra("mode", idx);
		activ.getApplication().startService(i1);    		
	}

	
	@JavascriptInterface
	public void getChartSaveStat(String mac) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "get_save_stat");
		i1.putExtra("mac", mac);
		activ.getApplication().startService(i1);    		
	}
	
	@JavascriptInterface
	public void startChartSave(String mac, String prog) {
		Config.log("WS start_save ");
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "start_save");
		i1.putExtra("mac", mac);
		i1.putExtra("prog", prog);
		activ.getApplication().startService(i1);    		
	}
	
	@JavascriptInterface
	public void stopChartSave(String mac) {
		Config.log("WS stop_save ");
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "stop_save");
		i1.putExtra("mac", mac);
		activ.getApplication().startService(i1);    		
	}

	
	/**
	 * Uses channel 7 as the default.
	 */
	@JavascriptInterface
	public void stopAlarm(String mac) {
		stopAlarm(mac, 7);
	}

	@JavascriptInterface
	public void stopAlarm(String mac, int channel) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "stop_alarm");
		i1.putExtra("mac", mac);
		i1.putExtra("channel", channel);
		activ.getApplication().startService(i1);    		
	}
	
	
	/**
	 * setTimer and startTimer send the same "time" extra in minutes and differ only in the "act"
	 * value.
	 */
	@JavascriptInterface
	public void setTimer(String mac, int min) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "set_timer");
		i1.putExtra("mac", mac);
		i1.putExtra("time", min);
		activ.getApplication().startService(i1);    		
	}
	@JavascriptInterface
	public void startTimer(String mac, int min) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "start_timer");
		i1.putExtra("mac", mac);
		i1.putExtra("time", min);
		activ.getApplication().startService(i1);    		
	}
	
	@JavascriptInterface
	public void stopTimer(String mac) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "stop_timer");
		i1.putExtra("mac", mac);
		activ.getApplication().startService(i1);    		
	}
	@JavascriptInterface
	public void getTimer(String mac) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "get_timer");
		i1.putExtra("mac", mac);
		activ.getApplication().startService(i1);    		
	}
	
	
	/**
	 * Extra keys differ from parameter names: m goes under "mode", min under "tmin", max under
	 * "tmax" and activ1 under "activ". The name activ1 keeps the field activ usable for the calls
	 * below.
	 */
	@JavascriptInterface
	public void setParamsRow(String mac, int idx, int m, int min, int max, int activ1) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "set_prog_row");
		i1.putExtra("mac", mac);
		i1.putExtra("idx", idx);
		i1.putExtra("mode", m);
		i1.putExtra("tmin", min);
		i1.putExtra("tmax", max);
		i1.putExtra("activ", activ1);
		activ.getApplication().startService(i1);    		
	}
	/**
	 * The channel's new act value goes under "channel_act", since "act" holds the verb.
	 */
	@JavascriptInterface
	public void setChannelAct(String mac, int ch, int act1) {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "set_channel_act");
		i1.putExtra("mac", mac);
		i1.putExtra("channel", ch);
		i1.putExtra("channel_act", act1);
		activ.getApplication().startService(i1);    		
	}
	
	/**
	 * Carries no "mac" extra, so which devices it covers is up to the service.
	 */
	@JavascriptInterface
	public void getStat() {
		Intent i1 = new Intent(activ.getApplicationContext(), BluetoothLeService.class);
		i1.putExtra("act", "get_stat");
		activ.getApplication().startService(i1);    		
	}	
}
