package com.cheetahoffline.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.zallevio.interfaces.IOffline;
import com.zallevio.interfaces.IOfflineSend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the offline companion app (package com.cheetahoffline.ui), another program that the driver app
 * binds while the server can't be reached: its control binder (IOffline) and its packet binder (IOfflineSend).
 * It keeps (and prints) the packets that the app hands it, in order; its sync sends them to the server as the
 * app's outbox does, one request each, and drops each that the server acks. Its route list (OfflineRouteList)
 * answers with the route that it holds in route.txt beside this file.
 * A host that has this program installed hands these binders to the app's bindService.
 */
public class OfflineCompanion {
    public final List<String> packets = new ArrayList<>();
    private int sent;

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

        /** Sends each kept packet (media packets as packets too); returns how many are left, 0 when all went. */
        public long Sync(String key, String host, int port, String ip, String mediaUrl) {
            synchronized (packets) {
                while (!packets.isEmpty()) {
                    int id = ++sent;
                    String reply = send(host, port, "NS=M2&KEY=" + key + "&IP=" + ip + "&ID=" + id + "&D=" + packets.get(0));
                    if (!reply.matches("GOT=" + id + "(\\|.*)?"))
                        return packets.size();
                    System.out.println("offline companion sent: " + packets.remove(0));
                }
                return 0;
            }
        }
    };

    /** One request on its own connection; the answer is what the server writes before it closes. */
    private static String send(String host, int port, String request) {
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(12000);
            OutputStream out = socket.getOutputStream();
            out.write(request.getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * The route list's answer (for the request's result): the route that it holds, by its id, with its date
     * (today), name and stops.
     */
    public Intent routeList() {
        List<String> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs/com/cheetahoffline/ui/route.txt")))
                if (!line.isEmpty() && !line.startsWith("#"))
                    rows.add(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
        String[] route = rows.remove(0).split("\\|"), stops = new String[rows.size()];
        for (int i = 0; i < stops.length; i++) {
            String[] f = rows.get(i).split("\\|", -1);
            f[5] = today;
            stops[i] = String.join("|", f);
        }
        Bundle data = new Bundle();
        data.putString("routeDate", today);
        data.putString("routeName", route[1]);
        data.putStringArray("stop", stops);
        return new Intent().putExtra("routeID", Integer.parseInt(route[0])).putExtra("existRoute", true).putExtra("data", data);
    }
}
