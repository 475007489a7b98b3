/*
 * A static check that walks the JVM's network interfaces and returns true at the first one that is
 * up and not loopback.
 */
package torretro.andromo.abdelftah.lgrini;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * No Context reaches the callers, so the network counts as available while an interface other
 * than loopback is up.
 */
public final class NetworkChecker {
	private NetworkChecker() {
	}

	public static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			// getNetworkInterfaces can return null when the machine has no interfaces, and that
			// case falls through to false.
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();

				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// A failure to query the interfaces counts as no network.
			return false;
		}

		return false;
	}
}
