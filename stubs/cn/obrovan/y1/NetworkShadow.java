/*
 * Stand-in for the phone's network stack under Robolectric: Android opens a Network's connections
 * through its own HTTP stack, which needs the device's resolver and does not run on a JVM. Here a
 * Network's connections go through the JVM's URLConnection.
 */
package cn.obrovan.y1;

import android.net.Network;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
 @Implementation protected URLConnection openConnection(URL url) throws IOException {return url.openConnection();}
}
