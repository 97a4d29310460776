package bledevice;

import java.util.UUID;

public final class ScanConfig {
    public final UUID[] serviceUuids;
    public final String[] nameFilters;
    public final long timeoutMillis;
    public final boolean discoverClassic;
    public final boolean autoConnect;

    /** Each set bit of defaults keeps that setting off: 4 discoverClassic, 8 autoConnect; a clear bit turns it on. */
    public ScanConfig(UUID[] serviceUuids, String[] nameFilters, long timeoutMillis, int defaults) {
        this.serviceUuids = serviceUuids;
        this.nameFilters = nameFilters;
        this.timeoutMillis = timeoutMillis;
        // Example: 12 sets both bits, so both are off; 4 keeps discoverClassic off and turns
        // autoConnect on.
        this.discoverClassic = (defaults & 4) == 0;
        this.autoConnect = (defaults & 8) == 0;
    }
}
