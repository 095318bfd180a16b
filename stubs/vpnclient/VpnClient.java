/*
 * Stand-in for the vendor VPN client that the VPN gate talks to through VPNFactory (no registry
 * serves one). It opens no tunnel: a connect attempt reports "connecting" and then
 * "disconnected", so with a VPN server configured the start gate shows its connect-error dialog.
 */
package vpnclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VpnClient {
    public static final int DISCONNECTED = 0;
    public static final int CONNECTING = 1;
    public static final int CONNECTED = 2;

    public interface Listener {
        void onStatusChanged(int status);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String server;
    private Listener listener;
    private int status = DISCONNECTED;

    public VpnClient(Context context, String server) {
        this.server = server;
    }

    public int getStatus() {
        return status;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Reports CONNECTING, then DISCONNECTED on the main thread: no tunnel to the server is made. */
    public void connect() {
        setStatus(CONNECTING);
        handler.post(new Runnable() {
            @Override
            public void run() {
                setStatus(DISCONNECTED);
            }
        });
    }

    private void setStatus(int newStatus) {
        status = newStatus;
        if (listener != null) {
            listener.onStatusChanged(newStatus);
        }
    }
}
