/*
 * Starts and binds an offline service, tears it down again, and keeps offline progress in the
 * profile entry "OFFLINE" as a two-character string. The first character holds the status bits
 * tested by hasStarted and hasFinished. The second holds the route-exists digit tested by
 * hasRoute. A missing or malformed entry is read as "00". beginOffline and endOffline pair up on
 * one instance, and the two interfaces arrive asynchronously through the ServiceConnections.
 */
package com.zallevio.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.zallevio.comm.MobilSend;
import com.zallevio.interfaces.IOffline;
import com.zallevio.interfaces.IOfflineSend;
import com.zallevio.model.M4ExtraData;
import com.zallevio.model.M4Profile;

public class Offline {
	public static final int OFFLINE_NONE = 0;
	public static final int OFFLINE_ROUTE = 1;
	public static final int OFFLINE_STARTED = 2;
	public static final int OFFLINE_FINISHED = 4;
	
	/**
	 * Static, so isOffline() reflects the last begin or end call across all instances.
	 */
	private static boolean isOffline;

	private IOffline iOffline;
	private IOfflineSend iOfflineSend;
	public boolean isBound;

	public Offline() {
		iOffline = null;
		iOfflineSend = null;
		// Both interfaces stay null until the system delivers each connection, so the getters can
		// return null right after beginOffline.
		cnxOffline = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				iOffline = IOffline.Stub.asInterface(service);
			}

			public void onServiceDisconnected(ComponentName className) {
				iOffline = null;
			}
		};
		cnxOfflineSend = new ServiceConnection() {
			public void onServiceConnected(ComponentName className,
					IBinder service) {
				iOfflineSend = IOfflineSend.Stub.asInterface(service);
				// The send interface goes to the send thread only if that thread exists and the
				// application reports offline at connect time.
				if (MobilSend.CSS_SendThread != null
						&& VApplication.isOffline())
					MobilSend.CSS_SendThread.setOffline(iOfflineSend);
			}

			public void onServiceDisconnected(ComponentName className) {
				iOfflineSend = null;
			}
		};
	}

	public void beginOffline(Context ictx) {	
		isOffline = true;
		doStart(ictx);
		doBind(ictx);
	}

	/**
	 * @return the isOffline
	 */
	public static boolean isOffline() {
		return isOffline;
	}

	public IOffline getOffline() {
		return iOffline;
	}

	public IOfflineSend getOfflineSend() {
		return iOfflineSend;
	}

	private ServiceConnection cnxOffline;
	private ServiceConnection cnxOfflineSend;

	private void doStart(Context ictx) {
		if (ictx != null) {
			ictx.startService(new Intent(
					"com.cheetahoffline.ui.OFFLINE"));
		}
	}

	private void doStop(Context ictx) {
		if (ictx != null) {
			ictx.stopService(new Intent(
					"com.cheetahoffline.ui.OFFLINE"));
		}
	}

	private void doBind(Context ictx) {
		if (ictx != null) {
			// Flag 1 is Context.BIND_AUTO_CREATE. isBound is set once both bind calls return,
			// without waiting for the connections.
			ictx.bindService(new Intent(IOffline.class
					.getName()), cnxOffline, 1);
			ictx
					.bindService(new Intent(IOfflineSend.class
							.getName()), cnxOfflineSend, 1);
			isBound = true;
		}
	}

	private void doUnbind(Context ictx) {
		if (isBound && ictx != null) {
			ictx.unbindService(cnxOffline);
			ictx.unbindService(cnxOfflineSend);
			isBound = false;
		}
	}

	public void endOffline(Context ictx) {
		// The service pid is read while still bound, before doUnbind. It stays 0 if the service
		// never connected or the remote call fails.
		int pid = 0;
		if (iOffline != null)
			try {
				pid = iOffline.getPid();
			} catch (RemoteException e1) {
			}
		// Unbind and stop are each wrapped in their own catch, so the later steps still run if one
		// of them throws.
		try {
			doUnbind(ictx);
		} catch (Exception e) {
			e.getMessage();
		}
		try {
			doStop(ictx);
		} catch (Exception e) {
			e.getMessage();
		}
		if (pid > 0)
			android.os.Process.killProcess(pid);
		
		if (MobilSend.CSS_SendThread != null)
			MobilSend.CSS_SendThread.setOffline(null);
		isOffline = false;
	}
	
	public static boolean hasRoute() {
		boolean hasRoute = false;
		int flag = getOfflineFlag( 1 );
		if ((flag & OFFLINE_ROUTE)==OFFLINE_ROUTE) hasRoute = true;
		return hasRoute;
	}
	public static int getOfflineRouteId()
	{
		int routeId = 0;
		M4ExtraData extraScanRoute = M4ExtraData.getExtraData("SCANROUTE");
		if (extraScanRoute!=null) {
			try {
				// Missing SCANROUTE data or a non-numeric ROUTEID leaves the id at 0.
				routeId = Integer.parseInt( extraScanRoute.getData("ROUTEID") );
			}
			catch (Exception e) {}
		}
		return routeId;
	}
	public static boolean hasStarted() {
		boolean hasStarted = false;
		int flag = getOfflineFlag( 0 );
		if ((flag & OFFLINE_STARTED)==OFFLINE_STARTED) hasStarted = true;
		return hasStarted;
	}
	public static boolean hasFinished() {
		boolean completed = false;
		int flag = getOfflineFlag( 0 );
		if ((flag & OFFLINE_FINISHED)==OFFLINE_FINISHED) completed = true;
		return completed;
	}
	public static void clearOffline() {
		// An empty entry is later read as "00".
		M4Profile.setData("OFFLINE","", true);
	}
	public static void setOfflineStatus(int status) {
		String offline = M4Profile.getData("OFFLINE");
		
		// Keeps the second character and ORs the new status into the first; OFFLINE_NONE resets
		// the first to 0. Example: stored "21" with OFFLINE_FINISHED gives 4|2 = 6 and stores
		// "61".
		if (offline == null || offline.length() != 2) offline = "00";
		String offlineData = offline.substring(1);
		int existData = (status != OFFLINE_NONE)?getOfflineFlag( 0 ):OFFLINE_NONE;
		
		offline = String.valueOf(status|existData) + offlineData;
		M4Profile.setData("OFFLINE",offline, true);
	}
	public static void setRouteExist(boolean exist) {
		int startFlag = getOfflineFlag( 0 );
		// Rewrites the second character as 1 or 0 and keeps the first; for example "60" with exist
		// true becomes "61".
		int endFlag = exist ? 1: 0;
		String offline = String.format("%d%d",startFlag,endFlag);
		M4Profile.setData("OFFLINE", offline, true);		
	}
	
	private static int getOfflineFlag(int digit) {
		int result = OFFLINE_NONE;
		String offline = M4Profile.getData("OFFLINE");
		if (offline == null || offline.length() != 2) offline = "00";
		// digit must be 0 or 1. A non-numeric character yields OFFLINE_NONE; for example "A1" read
		// at digit 0 gives 0.
		String token = offline.substring(digit,digit+1);
		if (token != null) try  {
			result = Integer.parseInt(token);
		}
		catch (Exception e) {}
		return result;
	}
}
