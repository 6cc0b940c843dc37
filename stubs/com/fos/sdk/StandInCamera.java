/*
 * Part of the stand-in for the camera SDK com.fos.sdk (a native device library that cannot be
 * had): one stand-in camera per SDK handle. Its user, password and IP address are system
 * properties read at login (video.camera.user, default "admin"; video.camera.password, default
 * "standin"; video.camera.ip, default 192.168.1.100, 127.0.0.1 in runs and tests). It keeps what
 * the app sets (stream types and parameters, mirror, flip, day/night, snapshot settings) and
 * queues an event for each change, for GetEvent. setOnline is the hook that takes the camera off
 * and on line (connectivity events 15 and 779); shortPictures makes decoded playback pictures
 * come short; sendEvent queues an event as a camera sends it.
 */
package com.fos.sdk;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInCamera {

    // Result codes, as the module reads them (SdkHelper / ErrorCodes).
    static final int OK = 0;
    static final int FAILED = 1;
    static final int BAD_CREDENTIALS = 2;
    static final int NOT_SUPPORTED = 5;
    static final int BUFFER_FULL = 6;
    static final int BAD_PARAMETER = 7;
    static final int NOT_LOGGED_IN = 9;
    static final int OFFLINE = 0xA;
    static final int HANDLE_ERROR = 0x0F000000;
    /** Returned by the Get* calls when nothing is waiting. */
    static final int NO_DATA = FAILED;

    // Handle states, as CheckHandle answers them.
    static final int STATE_CREATED = 0;
    static final int STATE_LOGGED_IN = 2;
    static final int STATE_OFFLINE = 3;

    // Event ids, as EventPollTask switches on them.
    static final int EVENT_RECORD_STATE = 0;
    static final int EVENT_DAY_NIGHT = 3;
    static final int EVENT_MIRROR_FLIP = 7;
    static final int EVENT_MAIN_STREAM = 8;
    static final int EVENT_SUB_STREAM = 14;
    static final int EVENT_OFFLINE = 15;
    static final int EVENT_ONLINE = 779;
    static final int EVENT_PLAYBACK_FILE_INFO = 782;

    private static final Map<Integer, StandInCamera> CAMERAS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(1);
    private static volatile boolean online = true;

    final int handle;
    final String uid;
    final String user;
    final String password;
    private int state = STATE_CREATED;
    private final ConcurrentLinkedQueue<FosEvet_Data> events = new ConcurrentLinkedQueue<>();

    // Settings.
    final int[][] mainStreams = {
            { 0, 1, 2, 3 }, { 0, 0, 1, 1 }, { 2097152, 1048576, 524288, 262144 }, { 25, 20, 15, 15 },
            { 50, 40, 30, 15 }, { 1, 1, 0, 0 } };
    final int[][] subStreams = {
            { 0, 1, 2, 3 }, { 1, 2, 2, 1 }, { 524288, 262144, 131072, 262144 }, { 15, 15, 10, 15 },
            { 30, 30, 20, 15 }, { 0, 0, 0, 0 } };
    int mainStreamType = 0;
    int subStreamType = 3;
    int isMirror = 0;
    int isFlip = 0;
    int dayNightMode = 0;
    int snapQuality = 0;
    int snapLocation = 0;
    int record = 0;
    int lastPtz = -1;
    int lastZoom = -1;

    // Media.
    int videoStream = -1;
    private long nextVideoAt;
    boolean audioOpen;
    private long nextAudioAt;
    boolean talkOpen;
    long talkBytes;
    private File recordFile;
    private long recordStartedAt;
    private StandInMedia.Recording playback;
    private int playbackFrame;
    private boolean playbackPaused;
    private long nextPlaybackAt;
    private long nextPlaybackAudioAt;

    private StandInCamera(int handle, String uid, String user, String password) {
        this.handle = handle;
        this.uid = uid;
        this.user = user == null ? "" : user;
        this.password = password == null ? "" : password;
    }

    // ---- hooks for tests and runs ----

    /** Takes the camera off line (false) or on line (true); logged-in handles get the event. */
    public static void setOnline(boolean isOnline) {
        if (online == isOnline) {
            return;
        }
        online = isOnline;
        for (StandInCamera camera : CAMERAS.values()) {
            synchronized (camera) {
                if (camera.state != STATE_CREATED) {
                    camera.state = isOnline ? STATE_LOGGED_IN : STATE_OFFLINE;
                    camera.queue(isOnline ? EVENT_ONLINE : EVENT_OFFLINE, "<isOnline>" + (isOnline ? 1 : 0) + "</isOnline>");
                }
            }
        }
    }

    public static boolean isOnline() {
        return online;
    }

    /** Queues an event as the camera of a handle sends it, for GetEvent. */
    public static void sendEvent(int handle, int id, String text) {
        CAMERAS.get(handle).queue(id, text);
    }

    /** While set, decoded playback pictures come short: half their rows, at their full stated size. */
    public static volatile boolean shortPictures;

    /** The last PTZ move and zoom codes the camera of a handle received, -1 when none. */
    public static int[] lastPtzAndZoom(int handle) {
        StandInCamera camera = CAMERAS.get(handle);
        return camera == null ? null : new int[] { camera.lastPtz, camera.lastZoom };
    }

    /** Bytes of talk audio the camera of a handle received. */
    public static long talkBytesReceived(int handle) {
        StandInCamera camera = CAMERAS.get(handle);
        return camera == null ? -1 : camera.talkBytes;
    }

    // ---- handles ----

    static int create(String uid, String user, String password) {
        int handle = NEXT_HANDLE.getAndIncrement();
        CAMERAS.put(handle, new StandInCamera(handle, uid, user, password));
        return handle;
    }

    /** The camera of a handle, or null for a handle never created or released. */
    static StandInCamera of(int handle) {
        return CAMERAS.get(handle);
    }

    static void release(int handle) {
        StandInCamera camera = CAMERAS.remove(handle);
        if (camera != null) {
            camera.logout();
        }
    }

    private static String setting(String name, String fallback) {
        return System.getProperty("video.camera." + name, fallback);
    }

    static String cameraUser() {
        return setting("user", "admin");
    }

    static String cameraPassword() {
        return setting("password", "standin");
    }

    static String cameraIp() {
        return setting("ip", "192.168.1.100");
    }

    /** Writes an Integer handed in as an out-parameter, as the native library does through JNI. */
    static void out(Integer box, int value) {
        if (box == null) {
            return;
        }
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            Object unsafe = unsafeField.get(null);
            Field valueField = Integer.class.getDeclaredField("value");
            long offset = (Long) unsafe.getClass().getMethod("objectFieldOffset", Field.class).invoke(unsafe, valueField);
            unsafe.getClass().getMethod("putIntVolatile", Object.class, long.class, int.class).invoke(unsafe, box, offset, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The value stays as handed in.
        }
    }

    // ---- session ----

    synchronized int checkState() {
        return state;
    }

    synchronized int login() {
        if (state != STATE_CREATED) {
            return online ? OK : OFFLINE;
        }
        if (!online) {
            return OFFLINE;
        }
        if (!cameraUser().equals(user) || !cameraPassword().equals(password)) {
            return BAD_CREDENTIALS;
        }
        state = STATE_LOGGED_IN;
        return OK;
    }

    synchronized int logout() {
        if (state == STATE_CREATED) {
            return NOT_LOGGED_IN;
        }
        stopRecord();
        videoStream = -1;
        audioOpen = false;
        talkOpen = false;
        playback = null;
        events.clear();
        state = STATE_CREATED;
        return OK;
    }

    /** OK when commands can reach the camera; otherwise the code to answer with. */
    synchronized int ready() {
        if (state == STATE_CREATED) {
            return NOT_LOGGED_IN;
        }
        return online ? OK : OFFLINE;
    }

    // ---- events ----

    private void queue(int id, String text) {
        FosEvet_Data event = new FosEvet_Data();
        event.id = id;
        event.data = text.getBytes(StandardCharsets.US_ASCII);
        event.len = event.data.length;
        events.add(event);
    }

    synchronized int nextEvent(FosEvet_Data out) {
        FosEvet_Data event = events.poll();
        if (event == null) {
            return NO_DATA;
        }
        out.id = event.id;
        out.data = event.data;
        out.len = event.len;
        return OK;
    }

    // ---- settings ----

    static String tag(String name, Object value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }

    private static String list(int[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : "&").append(values[i]);
        }
        return sb.toString();
    }

    private String streamsText(int[][] streams) {
        return tag("mainStreamType", mainStreamType) + tag("subStreamType", subStreamType)
                + tag("streamType", list(streams[0])) + tag("resolution", list(streams[1]))
                + tag("bitRate", list(streams[2])) + tag("frameRate", list(streams[3]))
                + tag("GOP", list(streams[4])) + tag("isVBR", list(streams[5]));
    }

    synchronized int streamType(boolean main) {
        return main ? mainStreamType : subStreamType;
    }

    synchronized int setStreamType(boolean main, int type) {
        if (type < 0 || type > 3) {
            return BAD_PARAMETER;
        }
        if (main) {
            mainStreamType = type;
        } else {
            subStreamType = type;
        }
        queueStreams(main);
        return OK;
    }

    synchronized void streams(boolean main, VideoStreamListParam out) {
        int[][] s = main ? mainStreams : subStreams;
        out.streamType = s[0].clone();
        out.resolution = s[1].clone();
        out.bitRate = s[2].clone();
        out.frameRate = s[3].clone();
        out.GOP = s[4].clone();
        out.isVBR = s[5].clone();
    }

    synchronized int setStream(boolean main, VideoStreamParam p) {
        if (p == null || p.streamType < 0 || p.streamType > 3 || p.resolution < 0 || p.resolution > 2
                || p.frameRate < 1 || p.frameRate > 30 || p.GOP < 1 || p.bitRate <= 0) {
            return BAD_PARAMETER;
        }
        int[][] s = main ? mainStreams : subStreams;
        int[] values = { p.streamType, p.resolution, p.bitRate, p.frameRate, p.GOP, p.isVBR };
        for (int i = 0; i < values.length; i++) {
            s[i][p.streamType] = values[i];
        }
        queueStreams(main);
        return OK;
    }

    private void queueStreams(boolean main) {
        queue(main ? EVENT_MAIN_STREAM : EVENT_SUB_STREAM, streamsText(main ? mainStreams : subStreams));
    }

    synchronized void snapConfig(SnapConfig config) {
        snapQuality = config.snapPicQuality;
        snapLocation = config.saveLocation;
    }

    synchronized int ptz(int command) {
        if (command < 0 || command > 9) {
            return BAD_PARAMETER;
        }
        lastPtz = command;
        return OK;
    }

    synchronized int zoom(int command) {
        if (command < 0 || command > 2) {
            return BAD_PARAMETER;
        }
        lastZoom = command;
        return OK;
    }

    /** Answers a CGI command "cmd=name&key=value..." with tag text, or null when unknown. */
    synchronized String cgi(String command) {
        Map<String, String> args = new LinkedHashMap<>();
        for (String pair : command.split("&")) {
            int eq = pair.indexOf('=');
            args.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        String cmd = args.get("cmd");
        if (cmd == null) {
            return null;
        }
        switch (cmd) {
            case "startFtpServer":
                return tag("result", StandInSdCard.ready() && StandInSdCard.startFtp(user, password) ? OK : FAILED);
            case "getDayNightMode":
                return tag("result", OK) + dayNightText();
            case "setDayNightMode": {
                Integer mode = flag(args.get("mode"), 2);
                if (mode == null) {
                    return tag("result", BAD_PARAMETER);
                }
                dayNightMode = mode;
                queue(EVENT_DAY_NIGHT, dayNightText());
                return tag("result", OK);
            }
            case "getMirrorAndFlip":
                return tag("result", OK) + mirrorFlipText();
            case "setMirroredHorizontal":
            case "setMirroredVertical": {
                boolean horizontal = cmd.equals("setMirroredHorizontal");
                Integer on = flag(args.get(horizontal ? "isMirror" : "isFlip"), 1);
                if (on == null) {
                    return tag("result", BAD_PARAMETER);
                }
                if (horizontal) {
                    isMirror = on;
                } else {
                    isFlip = on;
                }
                queue(EVENT_MIRROR_FLIP, mirrorFlipText());
                return tag("result", OK);
            }
            default:
                return null;
        }
    }

    private static Integer flag(String text, int max) {
        try {
            int value = Integer.parseInt(text);
            return value >= 0 && value <= max ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Mode 0 automatic, 1 day, 2 night; state 0 day picture, 1 night picture (automatic: day). */
    private String dayNightText() {
        return tag("state", dayNightMode == 2 ? 1 : 0) + tag("mode", dayNightMode);
    }

    private String mirrorFlipText() {
        return tag("isMirror", isMirror) + tag("isFlip", isFlip);
    }

    // ---- live pictures ----

    /** Colour of the live picture: blue on the main stream, green on the sub stream, grey by night. */
    synchronized int liveColour() {
        int rgb = videoStream == 1 ? 0x33aa55 : 0x3366cc;
        if (dayNightMode == 2) {
            int grey = ((rgb >> 16 & 0xff) * 30 + (rgb >> 8 & 0xff) * 59 + (rgb & 0xff) * 11) / 100;
            rgb = grey << 16 | grey << 8 | grey;
        }
        return rgb;
    }

    /** The open stream's active picture (the main stream's while none is open): {width, height, fps, gop}. */
    synchronized int[] liveFormat() {
        boolean main = videoStream <= 0;
        int[][] s = main ? mainStreams : subStreams;
        int type = main ? mainStreamType : subStreamType;
        int[] size = StandInMedia.sizeOf(s[1][type]);
        return new int[] { size[0], size[1], s[3][type], s[4][type] };
    }

    synchronized int openVideo(int streamType) {
        if (streamType < 0 || streamType > 1) {
            return BAD_PARAMETER;
        }
        videoStream = streamType;
        nextVideoAt = 0;
        return OK;
    }

    synchronized int closeVideo() {
        videoStream = -1;
        return OK;
    }

    /** Waits until the next frame of a stream is due; false when none is (stream closed). */
    private static boolean due(long[] next, int intervalMs) {
        long now = System.currentTimeMillis();
        long wait = next[0] - now;
        if (wait > 0) {
            try {
                Thread.sleep(Math.min(wait, intervalMs));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        next[0] = Math.max(next[0], now) + intervalMs;
        return true;
    }

    /**
     * Each frame is built by StandInMedia.rgba from the active stream's width, height and the
     * single liveColour value, and is paced at that stream's frame rate, where a real camera
     * delivers the pictures it captures.
     */
    int videoFrame(FrameData frame) {
        int[] format;
        int rgb;
        long[] next = new long[1];
        synchronized (this) {
            if (videoStream < 0 || ready() != OK) {
                frame.len = 0;
                return NO_DATA;
            }
            format = liveFormat();
            rgb = liveColour();
            next[0] = nextVideoAt;
        }
        due(next, 1000 / format[2]);
        synchronized (this) {
            nextVideoAt = next[0];
        }
        fill(frame, StandInMedia.rgba(format[0], format[1], rgb), format[0], format[1], 0);
        return OK;
    }

    private static void fill(FrameData frame, byte[] data, int width, int height, int pts) {
        frame.data = data;
        frame.len = data.length;
        frame.picWidth = width;
        frame.picHeight = height;
        frame.pts = pts;
    }

    int snap(byte[] picture, Integer size) {
        int[] format = liveFormat();
        try {
            byte[] jpeg = StandInMedia.jpeg(format[0], format[1], liveColour());
            if (picture == null || jpeg.length > picture.length) {
                return BUFFER_FULL;
            }
            System.arraycopy(jpeg, 0, picture, 0, jpeg.length);
            out(size, jpeg.length);
            return OK;
        } catch (IOException e) {
            return FAILED;
        }
    }

    int snapToFile(String path) {
        int[] format = liveFormat();
        try {
            Files.write(new File(path).toPath(), StandInMedia.jpeg(format[0], format[1], liveColour()));
            return OK;
        } catch (IOException | RuntimeException e) {
            return FAILED;
        }
    }

    // ---- audio and talk ----

    synchronized int openAudio() {
        audioOpen = true;
        nextAudioAt = 0;
        return OK;
    }

    synchronized int closeAudio() {
        audioOpen = false;
        return OK;
    }

    int audioFrame(FrameData frame) {
        long[] next = new long[1];
        synchronized (this) {
            if (!audioOpen || ready() != OK) {
                frame.len = 0;
                return NO_DATA;
            }
            next[0] = nextAudioAt;
        }
        due(next, StandInMedia.AUDIO_CHUNK_MS);
        synchronized (this) {
            nextAudioAt = next[0];
        }
        fill(frame, StandInMedia.silence(), 0, 0, 0);
        return OK;
    }

    synchronized int openTalk() {
        talkOpen = true;
        return OK;
    }

    synchronized int closeTalk() {
        talkOpen = false;
        return OK;
    }

    synchronized int talk(byte[] data, int len) {
        if (!talkOpen) {
            return FAILED;
        }
        if (data == null || len < 0 || len > data.length) {
            return BAD_PARAMETER;
        }
        // The talk audio is only counted for talkBytesReceived and is played nowhere, where the
        // real SDK sends it to the camera.
        talkBytes += len;
        return OK;
    }

    // ---- local recording ----

    synchronized int startRecord(String path) {
        if (videoStream < 0) {
            return FAILED;
        }
        stopRecord();
        recordFile = new File(path);
        recordStartedAt = System.currentTimeMillis();
        record = 1;
        queue(EVENT_RECORD_STATE, tag("state", record));
        return OK;
    }

    /** Writes what was recorded: the live picture for the time since StartRecord (one frame at least). */
    synchronized int stopRecord() {
        if (recordFile == null) {
            return OK;
        }
        int[] format = liveFormat();
        int frames = (int) Math.max(1, (System.currentTimeMillis() - recordStartedAt) * format[2] / 1000);
        File file = recordFile;
        recordFile = null;
        record = 0;
        queue(EVENT_RECORD_STATE, tag("state", record));
        try {
            // The file is written only here, at stop, from the current liveColour and the elapsed
            // time times the frame rate; it holds none of the frames that videoFrame returned,
            // unlike a recording of the live stream.
            StandInMedia.writeAvi(file, StandInMedia.solidRecording(format[0], format[1], format[2], format[3], liveColour(), frames));
            return OK;
        } catch (IOException e) {
            return FAILED;
        }
    }

    // ---- SD card playback ----

    synchronized int openPlayback(String fileName) {
        File file = StandInSdCard.ready() ? StandInSdCard.resolve(fileName) : null;
        if (file == null) {
            return FAILED;
        }
        try {
            playback = StandInMedia.readAvi(file);
        } catch (IOException e) {
            return FAILED;
        }
        playbackFrame = 0;
        playbackPaused = false;
        nextPlaybackAt = 0;
        nextPlaybackAudioAt = 0;
        queue(EVENT_PLAYBACK_FILE_INFO, tag("videoWidth", playback.width) + tag("videoHeight", playback.height)
                + tag("totalFrame", playback.frames.size()) + tag("totalTime", playback.totalSeconds()));
        return OK;
    }

    synchronized int closePlayback() {
        playback = null;
        return OK;
    }

    synchronized int pausePlayback(boolean pause) {
        if (playback == null) {
            return FAILED;
        }
        playbackPaused = pause;
        return OK;
    }

    /** Moves to the key frame at or before a position in seconds. */
    synchronized int seekPlayback(int seconds) {
        if (playback == null) {
            return FAILED;
        }
        int frame = seconds * playback.fps;
        if (seconds < 0 || frame >= playback.frames.size()) {
            return BAD_PARAMETER;
        }
        while (frame > 0 && !StandInMedia.isKeyFrame(playback.frames.get(frame))) {
            frame--;
        }
        playbackFrame = frame;
        return OK;
    }

    /** The next frame of the open recording, raw H.264 or decoded RGBA; pts counts frames from 1. */
    int playbackFrame(FrameData frame, boolean decoded, Integer size) {
        StandInMedia.Recording rec;
        int index;
        long[] next = new long[1];
        synchronized (this) {
            rec = playback;
            if (rec == null || playbackPaused || playbackFrame >= rec.frames.size() || ready() != OK) {
                out(size, 0);
                sleepQuietly(10);
                return NO_DATA;
            }
            next[0] = nextPlaybackAt;
        }
        due(next, 1000 / rec.fps);
        synchronized (this) {
            if (rec != playback) {
                out(size, 0);
                return NO_DATA;
            }
            nextPlaybackAt = next[0];
            index = playbackFrame++;
        }
        byte[] data = decoded ? StandInMedia.rgba(rec.width, shortPictures ? rec.height / 2 : rec.height, rec.rgb) : rec.frames.get(index);
        fill(frame, data, rec.width, rec.height, index + 1);
        out(size, data.length);
        return OK;
    }

    int playbackAudio(FrameData frame, Integer size) {
        long[] next = new long[1];
        synchronized (this) {
            if (playback == null || playbackPaused || ready() != OK) {
                frame.data = null;
                frame.len = 0;
                out(size, 0);
                sleepQuietly(StandInMedia.AUDIO_CHUNK_MS);
                return NO_DATA;
            }
            next[0] = nextPlaybackAudioAt;
        }
        due(next, StandInMedia.AUDIO_CHUNK_MS);
        synchronized (this) {
            nextPlaybackAudioAt = next[0];
        }
        fill(frame, StandInMedia.silence(), 0, 0, 0);
        out(size, frame.len);
        return OK;
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- record list ----

    int recordList(SearchRecordPara search, RecordList out) {
        if (!StandInSdCard.ready()) {
            return FAILED;
        }
        if (search == null || search.startNo < 0 || search.startTime > search.endTime) {
            return BAD_PARAMETER;
        }
        List<String> all = StandInSdCard.recordings(search.startTime, search.endTime);
        List<String> page = new ArrayList<>();
        for (int i = search.startNo; i < all.size() && page.size() < RECORD_PAGE; i++) {
            page.add(all.get(i));
        }
        out.totalCnt = all.size();
        out.curCnt = page.size();
        out.recordInfo = page.toArray(new String[0]);
        return OK;
    }

    /** Recordings per GetRecordList2 page. */
    static final int RECORD_PAGE = 10;
}
