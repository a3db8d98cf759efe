/*
 * Part of the tun stand-in (see ShadowTunBuilder): Robolectric's VpnService has no
 * protect(DatagramSocket), which UDPOutput calls; with no tun on the host there is nothing to keep a
 * socket out of, so it succeeds as protect(Socket) does. The rest is Robolectric's ShadowVpnService.
 */
package tun;

import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class ShadowTunVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
