/*
 * Parses SDK response strings by pulling the text between the first <tag> and the first </tag> for
 * a name, then reading it as an int or an '&'-separated int list. From these it builds stream
 * lists, mirror and flip state, day/night state, login status, file info and result codes. A tag
 * that is absent or holds non-numeric text makes the parse throw; only parseLoginStatus has a
 * fallback.
 */
package com.cyrifen.client.video;

import com.fos.sdk.MirrorAndFlipState;
import com.fos.sdk.VideoStreamListParam;
import com.fos.sdk.VideoStreamParam;

public class SdkResponseParser {
    public static final int UNSET_VALUE = -1;
    public static final int MAIN_STREAM = 0;
    public static final int SUB_STREAM = 1;

    private static final String MAIN_STREAM_TYPE_KEY = "mainStreamType";
    private static final String SUB_STREAM_TYPE_KEY = "subStreamType";
    private static final String RESOLUTION_KEY = "resolution";
    private static final String BIT_RATE_KEY = "bitRate";
    private static final String FRAME_RATE_KEY = "frameRate";
    private static final String GOP_KEY = "GOP";
    private static final String IS_VBR_KEY = "isVBR";

    /**
     * Same copy as SdkHelper.extractStreamParam: one index across all parallel arrays, throwing if
     * the index is out of range.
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
     * The five parsed arrays take whatever lengths the message gives, while streamType is always
     * four zeros. A missing tag or a bad number throws from here.
     */
    public static StreamListConfig parseStreamList(String message) {
        VideoStreamListParam streamList = new VideoStreamListParam();
        int[] resolution = parseIntArray(message, RESOLUTION_KEY);
        int[] bitRate = parseIntArray(message, BIT_RATE_KEY);
        int[] frameRate = parseIntArray(message, FRAME_RATE_KEY);
        int[] GOP = parseIntArray(message, GOP_KEY);
        int[] isVBR = parseIntArray(message, IS_VBR_KEY);
        int[] streamType = new int[] { 0, 0, 0, 0 };
        streamList.streamType = streamType;
        streamList.resolution = resolution;
        streamList.bitRate = bitRate;
        streamList.frameRate = frameRate;
        streamList.GOP = GOP;
        streamList.isVBR = isVBR;

        int mainStreamType = parseIntField(message, MAIN_STREAM_TYPE_KEY);
        int subStreamType = parseIntField(message, SUB_STREAM_TYPE_KEY);

        StreamListConfig config = new StreamListConfig();
        config.streamList = streamList;
        config.subStreamType = subStreamType;
        config.mainStreamType = mainStreamType;

        return config;
    }

    public static String describeStreamList(VideoStreamListParam streamList) {
        StringBuilder sb = new StringBuilder();
        // Walks the resolution array's length and indexes the other arrays at the same positions,
        // so a shorter array throws ArrayIndexOutOfBoundsException.
        for(int i = 0; i < streamList.resolution.length; i++) {
            sb.append(String.format("%d: Resolution=%d, bitrate=%d, framerate=%d, gop=%d, vbr=%d", i,
            streamList.resolution[i], streamList.bitRate[i], streamList.frameRate[i], streamList.GOP[i], streamList.isVBR[i]));
            sb.append('\n');
        }
        return sb.toString();
    }

    private static int[] parseIntArray(String message, String tagName) {
        String fieldContents = extractTagValue(message, tagName);
        // Values are split on '&', e.g. "15&15&10&10" gives [15, 15, 10, 10]; empty contents split
        // to one empty string, which parseInt rejects.
        String[] valueStrings = fieldContents.split("&");
        int[] values = new int[valueStrings.length];
        for(int i = 0; i < valueStrings.length; i++) {
            values[i] = Integer.parseInt(valueStrings[i]);
        }
        return values;
    }

    private static int parseIntField(String message, String tagName) {
        return Integer.parseInt(extractTagValue(message, tagName));
    }

    public static MirrorAndFlipState parseMirrorAndFlip(String message) {
        MirrorAndFlipState flipState = new MirrorAndFlipState();
        int mirror = parseIntField(message, "isMirror");
        int flip = parseIntField(message, "isFlip");
        flipState.isFlip = flip;
        flipState.isMirror = mirror;
        return flipState;
    }

    public static int parseResultCode(String message) {
        return Integer.parseInt(extractTagValue(message, "result"));
    }

    private static String extractTagValue(String message, String tagName) {
        String openTag = buildOpenTag(tagName);
        String closeTag = buildCloseTag(tagName);
        // Example: "<result>0</result>" with tag "result" starts after the 8-character open tag
        // and ends at the close tag, giving "0". A missing close tag gives an end index of -1, so
        // substring throws StringIndexOutOfBoundsException.
        return message.substring(message.indexOf(openTag) + openTag.length(), message.indexOf(closeTag));
    }

    private static String buildOpenTag(String tagName) {
        return String.format("<%s>", tagName);
    }

    private static String buildCloseTag(String tagName) {
        return String.format("</%s>", tagName);
    }

    public static DayNightInfo parseStateMode(String message) {
        int state = parseIntField(message, "state");
        int mode = parseIntField(message, "mode");
        // Arguments go to DayNightInfo as state first, then mode.
        return new DayNightInfo(state, mode);
    }

    public static LoginStatus parseLoginStatus(String msg) {
        // All four tags are read first; if any is missing or not a number, the fallback keeps only
        // usrPrivilege and result and sets state and isOnline to 0.
        try {
            int isOnline = parseIntField(msg, "isOnline");
            int state = parseIntField(msg, "state");
            int usrPrivilege = parseIntField(msg, "usrPrivilege");
            int result = parseIntField(msg, "result");
            return new LoginStatus(result, usrPrivilege, state, isOnline);
        } catch(Exception e) {
            // An exception here is not caught, so a response lacking usrPrivilege or result still
            // fails.
            int usrPrivilege = parseIntField(msg, "usrPrivilege");
            int result = parseIntField(msg, "result");
            return new LoginStatus(result, usrPrivilege, 0, 0);
        }
    }

    public static VideoInfo parseFileInfo(String message) {
        // The tag is named totalFrame. VideoInfo takes frames, time, width and height in that
        // order.
        int videoWidth = parseIntField(message, "videoWidth");
        int videoHeight = parseIntField(message, "videoHeight");
        int totalFrames = parseIntField(message, "totalFrame");
        int totalTime = parseIntField(message, "totalTime");
        return new VideoInfo(totalFrames, totalTime, videoWidth, videoHeight);
    }

    public static int parseState(String message) {
        return parseIntField(message, "state");
    }
}
