/*
 * An immutable pair parsed from a camera reply, of which DayNightModeQueryTask reads only the
 * mode.
 */
package com.cyrifen.client.video;

/**
 * The state and mode tags of a day/night reply, as SdkResponseParser.parseStateMode reads them.
 */
public class DayNightInfo {
    private final int state;
    private final int mode;

    public DayNightInfo(int state, int mode) {
        this.state = state;
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
