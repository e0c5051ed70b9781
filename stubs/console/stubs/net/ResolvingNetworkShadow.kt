/*
 * STAND-IN (console and tests): Robolectric's shadow of android.net.Network with the one call it lacks.
 * Network.getAllByName resolves through libcore's InetAddress.getAllByNameOnNet, which the JVM does
 * not have (NoSuchMethodError); here it resolves as the JVM does, so a bike network given through
 * the connectivity shadow can carry the dash link to a stand-in on 127.0.0.1, and the app's HTTP over
 * a given network (Network.openConnection, whose name lookup comes here) reaches a loopback stand-in.
 * Use it with @Config(shadows = [ResolvingNetworkShadow::class]); sockets stay as ShadowNetwork makes them.
 */
package stubs.net

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class ResolvingNetworkShadow : ShadowNetwork() {
    @Implementation
    protected fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
