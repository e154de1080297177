package common.core.util.net;

/**
 * Stand-in for the maker's base module interface, which is not available: the network state the
 * app asks about.
 */
public interface NetworkState {

    boolean isWifiConnected();


    boolean isRoamingAllowed();


    boolean isSupported();


    boolean isOnline();


    boolean isMobileAllowed();

}
