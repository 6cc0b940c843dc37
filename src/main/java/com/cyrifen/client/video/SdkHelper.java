/*
 * Central helpers for the native camera SDK: a one-time init guard, stream presets by level and a
 * way to match the live stream against them, result-code and PTZ-command names, a snapshot config,
 * and a static slot for the current playback file's info. Everything is static, so state here is
 * shared across the process.
 */
package com.cyrifen.client.video;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.SnapConfig;
import com.fos.sdk.VideoStreamListParam;
import com.fos.sdk.VideoStreamParam;

/**
 * Contains constants and conversion functions for the FOS SDK.
 */
public class SdkHelper {
    public static final int RESOLUTION_LARGE = 0;
    public static final int RESOLUTION_MEDIUM = 1;
    public static final int RESOLUTION_SMALL = 2;

    public static final int DEFAULT_TIMEOUT_MS = 1000;
    /**
     * These evaluate to 500, 1500 and 3000 ms.
     */
    public static final int SHORT_DELAY_MS = 250*2;
    public static final int MEDIUM_DELAY_MS = 500*3;
    public static final int LONG_TIMEOUT_MS = 1000*3;

    /**
     * Sentinel for a value not yet set; getResultMessage names it "Value not set".
     */
    public static final int INVALID_VALUE = -1;

    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_BAD_CREDENTIALS = 2;
    public static final int RESULT_USER_LIMIT = 3;
    public static final int RESULT_NO_PERMISSION = 4;
    public static final int RESULT_NOT_SUPPORTED = 5;
    public static final int RESULT_BUFFER_FULL = 6;
    public static final int RESULT_BAD_PARAMETER = 7;
    public static final int RESULT_UNKNOWN = 8;
    public static final int RESULT_NOT_LOGGED_IN = 9;

    /**
     * Hex forms of 10, 11 and 12, the same values as in ErrorCodes.
     */
    public static final int RESULT_OFFLINE = 0xA;
    public static final int RESULT_ACCESS_DENIED = 0xB;
    public static final int RESULT_PARSE_ERROR = 0xC;

    /**
     * Same values as the SDK-form codes in ErrorCodes; RESULT_EXIT shares its value with
     * ERROR_CANCEL_SDK.
     */
    public static final int RESULT_TIME_SEQUENCE_ERROR = 0x0FD00000;
    public static final int RESULT_EXIT = 0x0FE00000;
    public static final int RESULT_TIMEOUT = 0x0FF00000;

    public static final int PTZ_UP = 0;
    public static final int PTZ_DOWN = 1;

    public static final int PTZ_LEFT = 2;
    public static final int PTZ_RIGHT = 3;

    public static final int PTZ_LEFT_UP = 4;
    public static final int PTZ_LEFT_DOWN = 5;
    public static final int PTZ_RIGHT_UP = 6;
    public static final int PTZ_RIGHT_DOWN = 7;

    public static final int PTZ_RESET = 8;
    public static final int PTZ_STOP = 9;

    private static boolean sdkInitialized = false;

    public static void initSdk() {
        if (!sdkInitialized) {
            // The flag is set before the native call, so later calls skip Init even if this first
            // call throws.
            sdkInitialized = true;
            FosSdkJNI.Init();
        }
    }

    // Matches the active stream against the preset levels 1 and 5, level 3 otherwise
    public static int selectStreamLevel(VideoStreamParam activeStream) {
        // Only bit rate, resolution, frame rate and GOP are compared; e.g. a stream at 262144,
        // resolution 2, 15 fps, GOP 15 returns 1. A stream matching no preset also returns 3.
        VideoStreamParam smallParam = createStreamParamOfType(1);
        if(isSameStreamParam(activeStream, smallParam))
            return 1;
        VideoStreamParam largeParam = createStreamParamOfType(5);
        if(isSameStreamParam(activeStream, largeParam))
            return 5;
        return 3;
    }

    private static VideoStreamParam createStreamParamOfType(int streamLevel) {
        // Presets use stream type 3, which the comparison ignores.
        return SdkHelper.createStreamParam(streamLevel, SdkHelper.STREAM_TYPE_FOURTH);
    }

    /**
     * Static, so one current file info is shared by all callers; null until set.
     */
    private static VideoInfo currentFileInfo = null;

    public static void setCurrentFileInfo(VideoInfo info) {
        currentFileInfo = info;
    }

    public static VideoInfo getCurrentFileInfo() {
        return currentFileInfo;
    }

    public static boolean isSameStreamParam(VideoStreamParam param1, VideoStreamParam param2) {
        // isVBR and streamType are not compared, and a null argument throws NullPointerException.
        return  param1.bitRate == param2.bitRate &&
                param1.resolution == param2.resolution &&
                param1.frameRate == param2.frameRate &&
                param1.GOP == param2.GOP;

    }

    /**
     * Fixed at 1, so isCurrentModeOne is always true and isCurrentModeZero always false.
     */
    public static final int getCurrentMode() {
        return 1;
    }

    public static final boolean isCurrentModeZero() {
        return getCurrentMode() == 0;
    }

    public static final boolean isCurrentModeOne() {
        return getCurrentMode() == 1;
    }

    public static SnapConfig createSnapConfig() {
        SnapConfig snapCfg = new SnapConfig();
        snapCfg.snapPicQuality = 0;
        // 0 is the same value as SAVE_LOCATION_LOCAL.
        snapCfg.saveLocation = 0;
        return snapCfg;
    }

    private static final boolean LOG_ENABLED = false;

    private static final int INITIAL_RETRY_COUNT = 1;
    private static final int RETRY_LIMIT = 3;
    private static final int RECONNECT_LIMIT = 5;

    /**
     * Covers the codes above plus INVALID_VALUE; anything else returns "Unhandled", e.g. 30.
     */
    public static String getResultMessage(int res) {
        switch (res) {
            case RESULT_OK:
                return "OK";
            case RESULT_FAILED:
                return "Failed";
            case RESULT_BAD_CREDENTIALS:
                return "User or password error";
            case RESULT_USER_LIMIT:
                return "Exceed maximum number of users";
            case RESULT_NO_PERMISSION:
                return "No permission";
            case RESULT_NOT_SUPPORTED:
                return "Not Supported";
            case RESULT_BUFFER_FULL:
                return "Buffer full";
            case RESULT_BAD_PARAMETER:
                return "Parameter error";
            case RESULT_UNKNOWN:
                return "Unknown error";
            case RESULT_NOT_LOGGED_IN:
                return "Not logged in";
            case RESULT_OFFLINE:
                return "Offline";
            case RESULT_ACCESS_DENIED:
                return "Access denied";
            case RESULT_PARSE_ERROR:
                return "Data parse error";
            case RESULT_TIME_SEQUENCE_ERROR:
                return "Time sequence error";
            case RESULT_EXIT:
                return "Exit";
            case RESULT_TIMEOUT:
                return "Timeout";
            case INVALID_VALUE:
                return "Value not set";
            default:
                return "Unhandled";
        }
    }

    public static final int OPEN_PLAYBACK_TIMEOUT_MS = 1000;
    public static final int OPEN_TALK_TIMEOUT_MS = 2000;

    public static final int STREAM_TYPE_MAIN = 0;
    public static final int STREAM_TYPE_SUB = 1;
    public static final int STREAM_TYPE_THIRD = 2;
    public static final int STREAM_TYPE_FOURTH = 3;
    /**
     * Level 1 gives 4096*64 = 262144 bit rate, small resolution and 15 fps; level 5 gives 4096*128
     * = 524288, large resolution and 11 fps; every other level gives 262144, medium resolution and
     * 15 fps. All presets use GOP 15, isVBR 0 and streamNum as streamType.
     */
    public static VideoStreamParam createStreamParam(int level, int streamNum) {
        VideoStreamParam vsp = new VideoStreamParam();
        switch (level) {
            case 1:
                vsp.bitRate = 4096*64;
                vsp.resolution = RESOLUTION_SMALL;
                vsp.frameRate = 15;
                vsp.GOP = 15;
                vsp.isVBR = 0;
                vsp.streamType = streamNum;
                break;
            case 5:
                vsp.bitRate = 4096*128;
                vsp.resolution = RESOLUTION_LARGE;
                vsp.frameRate = 11;
                vsp.GOP = 15;
                vsp.isVBR = 0;
                vsp.streamType = streamNum;
                break;
            default:
                vsp.bitRate = 4096*64;
                vsp.resolution = RESOLUTION_MEDIUM;
                vsp.frameRate = 15;
                vsp.GOP = 15;
                vsp.isVBR = 0;
                vsp.streamType = streamNum;
        }
        return vsp;
    }

    /**
     * Reads index streamNum of each parallel array; an index past any array's end throws
     * ArrayIndexOutOfBoundsException.
     */
    public static VideoStreamParam extractStreamParam(VideoStreamListParam paramList, int streamNum) {
        VideoStreamParam vsp = new VideoStreamParam();
        vsp.bitRate = paramList.bitRate[streamNum];
        vsp.resolution = paramList.resolution[streamNum];
        vsp.frameRate = paramList.frameRate[streamNum];
        vsp.GOP = paramList.GOP[streamNum];
        vsp.isVBR = paramList.isVBR[streamNum];
        vsp.streamType = paramList.streamType[streamNum];
        return vsp;
    }

    /**
     * Maps PTZ codes 0 to 9 to command names; other codes give "Unhandled PTZ command".
     */
    public static String getPtzCommandName(int operation) {
        switch (operation) {
            case PTZ_UP:
                return "up";
            case PTZ_DOWN:
                return "down";
            case PTZ_LEFT:
                return "left";
            case PTZ_RIGHT:
                return "right";
            case PTZ_LEFT_UP:
                return "left-up";
            case PTZ_LEFT_DOWN:
                return "left-down";
            case PTZ_RIGHT_UP:
                return "right-up";
            case PTZ_RIGHT_DOWN:
                return "right-down";
            case PTZ_RESET:
                return "reset";
            case PTZ_STOP:
                return "stop";
            default:
                return "Unhandled PTZ command";
        }
    }

    public static final int SAVE_LOCATION_LOCAL = 0;
    public static final int SAVE_LOCATION_REMOTE = 1;
    public static final int NOT_SET_VALUE = -1;

    public static final int FLIP_OFF = 0;
    public static final int FLIP_ON = 1;
    public static final int MIRROR_OFF = 0;
    public static final int MIRROR_ON = 1;

}
