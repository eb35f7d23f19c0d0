/*
 * Manages the connection to a companion offline service app and keeps offline progress flags in
 * the profile. beginOffline sets the static isOffline flag, starts the service and binds two AIDL
 * interfaces; the binder fields are filled later by the ServiceConnection callbacks, so the
 * getters can return null right after binding. endOffline undoes all of this. Progress lives under
 * the profile key OFFLINE as two digits: a status bitmask, then a route-exists flag.
 */
package com.zallevio.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.nornelia.android.pktoutbox.lib.CssSendPktThread;
import com.zallevio.comm.MobilSend;
import com.zallevio.interfaces.IOffline;
import com.zallevio.interfaces.IOfflineSend;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Profile;
import com.zallevio.ui.VApplication;

public class Offline {
	// service intents must name their package: the companion app's
	private static final String OFFLINE_APP = "com.cheetahoffline.ui";
	/**
	 * Set once bindService has been requested, not once connected; doUnbind only unbinds while it
	 * is true.
	 */
	public boolean isBound;
	private IOffline iOffline=null;
	private volatile IOfflineSend iOfflineSend=null; // Login.toSync waits on another thread until it is set
	
	/**
	 * Static, so it reflects the latest beginOffline or endOffline across all instances.
	 */
	private static boolean isOffline;
	
	private ServiceConnection cnxOffline=new ServiceConnection() {
   		public void onServiceConnected(ComponentName className, IBinder _binder) {
   			iOffline=IOffline.Stub.asInterface(_binder);
   		}
   		public void onServiceDisconnected(ComponentName className) {
   			iOffline=null;
   		}
   	};

   	private ServiceConnection cnxOfflineSend=new ServiceConnection() {
   		public void onServiceConnected(ComponentName className, IBinder _binder) {
   			iOfflineSend=IOfflineSend.Stub.asInterface(_binder);
   			// The send binder goes to the shared send thread only while the application reports
   			// offline mode; endOffline later detaches it with null.
   			if(MobilSend.CSS_SendThread!=null
   					&&VApplication.isOffline())
   				((CssSendPktThread)MobilSend.CSS_SendThread).setOffline(iOfflineSend);
   		}
   		public void onServiceDisconnected(ComponentName className) {
   			iOfflineSend=null;
   		}
   	};

   	public void beginOffline(Context context){
       	isOffline=true;
		doStart(context);
		doBind(context);
   	}
   	
   	public static boolean isOffline(){
   		return isOffline;
   	}
   	
	public IOffline getOffline(){
		return iOffline;
	}
	public IOfflineSend getOfflineSend() {
		return iOfflineSend;
	}
   	private void doStart(Context context){
   		if(context != null){
    		context.startService(new Intent("com.cheetahoffline.ui.OFFLINE").setPackage(OFFLINE_APP));
    	}
   	}
   	private void doStop(Context context){
   		if(context != null){
    		context.stopService(new Intent("com.cheetahoffline.ui.OFFLINE").setPackage(OFFLINE_APP));
    	}
   	}
   	private void doBind(Context context){
   		if(context != null){
   			context.bindService(new Intent(IOffline.class.getName()).setPackage(OFFLINE_APP), cnxOffline, Context.BIND_AUTO_CREATE);
   			context.bindService(new Intent(IOfflineSend.class.getName()).setPackage(OFFLINE_APP), cnxOfflineSend, Context.BIND_AUTO_CREATE);
   			isBound=true;
    	}
   	}
   	private void doUnbind(Context context) {
   		if(isBound&&context!=null){
   			context.unbindService(cnxOffline);
   			context.unbindService(cnxOfflineSend);
   			isBound=false;	
   		}
    }

	public void endOffline(Context context) {
		// The remote pid is read first, while iOffline is still bound, so the process can be
		// killed after unbinding and stopping; 0 means unknown or a failed call, and then nothing
		// is killed.
		int pid=0;
		if(iOffline!=null){
			try{
				pid=iOffline.getPid();
			}catch(RemoteException e){
				pid=0;
			}
		}
		// Unbind and stop failures are swallowed so the kill, the send-thread detach and the flag
		// reset below still run.
		try{
			doUnbind(context);	
		}catch(Exception e){
		}
		try{
			doStop(context);
		}catch(Exception e){
		}
    	if(pid>0){
    		android.os.Process.killProcess(pid);
    	}
    	if(MobilSend.CSS_SendThread!=null)
    		((CssSendPktThread)MobilSend.CSS_SendThread).setOffline(null);
    	isOffline=false;
	}
	public static boolean hasRoute() {
		// Bit 1 of the second digit marks that a route is present.
		return (Offline.getOfflineFlag(1)&1)==1;
	}
	public static int getOfflineRouteId(){
		// Route id from the SCANROUTE extra data's ROUTEID entry; 0 when absent or not an integer.
		M4ExtraData ed=M4ExtraData.getExtraData("SCANROUTE");
		int routeId=0;
		if(ed!=null){
			try{
				routeId=Integer.parseInt(ed.getData("ROUTEID"));
			}catch(Exception e){
				routeId=0;
			}
		}
		return routeId;
	}
	public static boolean hasStarted(){
		return (Offline.getOfflineFlag(0)&2)==2;
	}
	public static boolean hasFinished(){
		return (Offline.getOfflineFlag(0)&4)==4;
	}
	public static void clearOffline(){
		M4Profile.setData("OFFLINE", "", true);
	}
	/*
	 * status bits: 2=started, 4=finished
	 * 0 clears the status
	 */
	public static void setOfflineStatus(int status){
		String offlineFlag=M4Profile.getData("OFFLINE");
		// A missing value or one of any length other than two counts as "00".
		if(offlineFlag==null || offlineFlag.length()!=2)
			offlineFlag="00";
		String routeFlag=offlineFlag.substring(1);
		// Keeps the route digit and ORs status into the first digit: with "21" stored and status
		// 4, the first digit becomes 2|4=6 and "61" is saved; status 0 resets it to "0".
		offlineFlag=status!=0?String.valueOf(Offline.getOfflineFlag(0)|status):"0";
		M4Profile.setData("OFFLINE", offlineFlag+routeFlag, true);
	}
	public static void setRouteExist(boolean hasRoute){
		// Rewrites only the second digit, keeping the current status digit.
		M4Profile.setData("OFFLINE", String.format("%d%d",Offline.getOfflineFlag(0),hasRoute?1:0), true);
	}
	/**
	 * idx 0 reads the status digit and idx 1 the route digit; a digit that does not parse reads as
	 * 0.
	 */
	private static int getOfflineFlag(int idx){
		String offlineFlag=M4Profile.getData("OFFLINE");
		if(offlineFlag==null || offlineFlag.length()!=2)
			offlineFlag="00";
		offlineFlag=offlineFlag.substring(idx,idx+1);
		int val=0;
		if(offlineFlag!=null){
			try{
				val=Integer.parseInt(offlineFlag);
			}catch(Exception e){
			}
		}
		return val;
	}
}
