/*
 * The arguments are compared in reverse, so a result at -40 dBm sorts ahead of one at -60 dBm.
 */
package earphone.upgrade.core.util;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import java.util.Comparator;

/** Orders scan results by signal, strongest first. */
public class SignalComparator implements Comparator<ScanResult> {
    @Override
    public int compare(ScanResult a, ScanResult b) {
        return Integer.compare(b.getRssi(), a.getRssi());
    }
}
