/*
 * Reports a single flag: whether ads run in the alternate mode.
 */
package com.lordavia.core.ad;

public interface AdModeService {
    boolean isAlternateMode();
}
