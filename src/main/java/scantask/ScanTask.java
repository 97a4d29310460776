/*
 * Marks a scan as running by holding the session that started it.
 */
package scantask;

import bleconnection.ScanSession;

/** The running device scan. */
public final class ScanTask {
    public final ScanSession owner;

    public ScanTask(ScanSession owner) {
        this.owner = owner;
    }
}
