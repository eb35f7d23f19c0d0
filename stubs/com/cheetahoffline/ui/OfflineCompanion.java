package com.cheetahoffline.ui;

import android.os.Process;

import com.zallevio.interfaces.IOffline;
import com.zallevio.interfaces.IOfflineSend;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the offline companion app (package com.cheetahoffline.ui), another program that the driver app
 * binds while the server can't be reached: its control binder (IOffline) and its packet binder (IOfflineSend).
 * It keeps (and prints) the packets that the app hands it, in order, and its sync reports them all sent; it sends
 * nothing.
 * A host that has this program installed hands these binders to the app's bindService.
 */
public class OfflineCompanion {
    public final List<String> packets = new ArrayList<>();

    public final IOffline.Stub control = new IOffline.Stub() {
        public int getPid() {
            return Process.myPid();
        }
    };

    public final IOfflineSend.Stub sender = new IOfflineSend.Stub() {
        public long AddPacket(String sig, String packet) {
            System.out.println("offline companion got: " + sig + "|" + packet);
            synchronized (packets) {
                packets.add(sig + "|" + packet);
                return packets.size();
            }
        }

        public long Sync(String key, String host, int port, String ip, String mediaUrl) {
            return 0;
        }
    };
}
