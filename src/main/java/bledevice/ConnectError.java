package bledevice;

/** Tells the connect listener that a connection could not be made or failed. */
public final class ConnectError {
}
