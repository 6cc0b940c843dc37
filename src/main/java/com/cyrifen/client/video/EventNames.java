/*
 * Maps numeric event ids to event names and packs an id, its name and a payload into a KrollDict
 * for Titanium listeners.
 */
package com.cyrifen.client.video;

import org.appcelerator.kroll.KrollDict;

public class EventNames {

    public static final int CONNECTIVITY_CHANGE_ID = 1;
    public static final int DAY_NIGHT_MODE_CHANGE_ID = 10;
    public static final int MIRROR_FLIP_CHANGE_ID = 11;
    public static final int QUALITY_CHANGE_ID = 12;

    public static final String CONNECTIVITY_CHANGE = "connectivityChange";
    public static final String DAY_NIGHT_MODE_CHANGE = "videoDayNightModeChange";
    public static final String MIRROR_AND_FLIP_CHANGE = "videoMirrorAndFlipChange";
    public static final String VIDEO_QUALITY_SETTING_CHANGE = "videoQualitySettingChange";
    public static final String RECORD_STATE_CHANGE = "recordStateChange";



    /**
     * Only ids 1, 10, 11 and 12 have names; any other id gives "Unknown". Id 12 maps to the
     * literal "videoQualityChange", not to VIDEO_QUALITY_SETTING_CHANGE.
     */
    public static String getEventName(int eventId) {
        String eventName;
        switch (eventId) {
            case CONNECTIVITY_CHANGE_ID:
                eventName = CONNECTIVITY_CHANGE; break;
            case DAY_NIGHT_MODE_CHANGE_ID:
                eventName = DAY_NIGHT_MODE_CHANGE; break;
            case MIRROR_FLIP_CHANGE_ID:
                eventName = MIRROR_AND_FLIP_CHANGE; break;
            case QUALITY_CHANGE_ID:
                eventName = "videoQualityChange"; break;

            default:
                eventName = "Unknown"; break;
        }
        return eventName;
    }

    /**
     * A null payload is stored as 0, so createEventDict(10, null) yields id 10, name
     * "videoDayNightModeChange" and data 0.
     */
    public static KrollDict createEventDict(int id, Object data) {
        KrollDict dict = new KrollDict();
        dict.put("id", id);
        dict.put("name", getEventName(id));
        dict.put("data", data != null ? data : 0);
        return dict;
    }
}
