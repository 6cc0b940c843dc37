/*
 * Stand-in for the camera SDK's entry point com.fos.sdk.FosSdkJNI (a native device library that
 * cannot be had): the static calls the video module makes, answered by a stand-in camera per
 * handle (StandInCamera), its SD card and FTP server (StandInSdCard) and its pictures and sound
 * (StandInMedia). Results: 0 OK, 1 failed or nothing waiting, 2 wrong user or password, 5 not
 * supported, 6 buffer too small, 7 bad parameter, 9 not logged in, 10 camera off line,
 * 0x0F000000 no such handle. Integer out-parameters are written as the native library writes
 * them through JNI.
 */
package com.fos.sdk;

/**
 * Every timeoutMs argument is ignored in this stub, so each call answers at once instead of
 * waiting on a camera over the network as the native library can.
 */
public class FosSdkJNI {

    private interface Call {
        int run(StandInCamera camera);
    }

    /** Runs a call on the logged-in, on-line camera of a handle. */
    private static int onCamera(int handle, Call call) {
        StandInCamera camera = StandInCamera.of(handle);
        if (camera == null) {
            return StandInCamera.HANDLE_ERROR;
        }
        int ready = camera.ready();
        return ready != StandInCamera.OK ? ready : call.run(camera);
    }

    /** Runs a media read on a camera of a handle; the camera answers NO_DATA when not ready. */
    private static int onStream(int handle, FrameData frame, Call call) {
        StandInCamera camera = StandInCamera.of(handle);
        if (camera == null || frame == null) {
            if (frame != null) {
                frame.len = 0;
            }
            return StandInCamera.HANDLE_ERROR;
        }
        return call.run(camera);
    }

    public static void Init() {
        StandInSdCard.ready();
    }

    public static int Create(String ip, String uid, String user, String password, int webPort, int mediaPort, int type, int streamType) {
        return StandInCamera.create(uid, user, password);
    }

    public static int CheckHandle(int handle, Integer state) {
        StandInCamera camera = StandInCamera.of(handle);
        if (camera == null) {
            return StandInCamera.HANDLE_ERROR;
        }
        int current = camera.checkState();
        StandInCamera.out(state, current);
        return current;
    }

    public static int Login(int handle, Integer loginHandle, int timeoutMs) {
        StandInCamera camera = StandInCamera.of(handle);
        if (camera == null) {
            return StandInCamera.HANDLE_ERROR;
        }
        int result = camera.login();
        if (result == StandInCamera.OK) {
            StandInCamera.out(loginHandle, handle);
        }
        return result;
    }

    public static int Logout(int handle, int timeoutMs) {
        StandInCamera camera = StandInCamera.of(handle);
        return camera == null ? StandInCamera.HANDLE_ERROR : camera.logout();
    }

    /**
     * This stub has no queued network commands, so the call only checks that the handle exists and
     * cancels nothing.
     */
    public static int CancelAllNetCmd(int handle) {
        return StandInCamera.of(handle) == null ? StandInCamera.HANDLE_ERROR : StandInCamera.OK;
    }

    public static int Release(int handle) {
        if (StandInCamera.of(handle) == null) {
            return StandInCamera.HANDLE_ERROR;
        }
        StandInCamera.release(handle);
        return StandInCamera.OK;
    }

    public static int GetEvent(int handle, FosEvet_Data event) {
        StandInCamera camera = StandInCamera.of(handle);
        if (camera == null || event == null) {
            return StandInCamera.HANDLE_ERROR;
        }
        return camera.nextEvent(event);
    }

    public static int SetSnapConfig(int handle, SnapConfig config, int timeoutMs) {
        return onCamera(handle, c -> {
            if (config == null) {
                return StandInCamera.BAD_PARAMETER;
            }
            c.snapConfig(config);
            return StandInCamera.OK;
        });
    }

    public static int NetSnapPicture(int handle, int timeoutMs, String path) {
        return onCamera(handle, c -> path == null || path.isEmpty() ? StandInCamera.BAD_PARAMETER : c.snapToFile(path));
    }

    public static int NetSnap(int handle, int timeoutMs, byte[] picture, Integer size) {
        return onCamera(handle, c -> c.snap(picture, size));
    }

    /**
     * Writes fixed flags for any camera, marking pan-tilt, zoom, audio and talk as all present,
     * rather than reading them from the device.
     */
    public static int GetProductAllInfo(int handle, int timeoutMs, ProductAllInfo info) {
        return onCamera(handle, c -> {
            info.ptFlag = 1;
            info.zoomFlag = 1;
            info.audioFlag = 1;
            info.talkFlag = 1;
            return StandInCamera.OK;
        });
    }

    public static int GetDevState(int handle, int timeoutMs, DevState state) {
        return onCamera(handle, c -> {
            state.sdState = StandInSdCard.ready() ? 1 : 0;
            synchronized (c) {
                state.record = c.record;
            }
            return StandInCamera.OK;
        });
    }

    public static int GetDevInfo(int handle, int timeoutMs, DevInfo info) {
        return onCamera(handle, c -> {
            info.productName = StandInSdCard.PRODUCT_NAME;
            info.mac = StandInSdCard.MAC;
            return StandInCamera.OK;
        });
    }

    public static int GetIpInfo(int handle, int timeoutMs, IPInfo info) {
        return onCamera(handle, c -> {
            info.ip = StandInCamera.cameraIp();
            return StandInCamera.OK;
        });
    }

    public static int CallCGIRaw(int handle, String cgi, StrData result, Integer resultLength, int timeoutMs) {
        return onCamera(handle, c -> {
            String reply = cgi == null ? null : c.cgi(cgi);
            if (reply == null) {
                return StandInCamera.NOT_SUPPORTED;
            }
            result.str = reply;
            StandInCamera.out(resultLength, reply.length());
            return StandInCamera.OK;
        });
    }

    public static int PtzCmd(int handle, int command, int timeoutMs) {
        return onCamera(handle, c -> c.ptz(command));
    }

    public static int PTZZoom(int handle, int command, int timeoutMs) {
        return onCamera(handle, c -> c.zoom(command));
    }

    public static int GetMainVideoStreamType(int handle, int timeoutMs, Integer streamType) {
        return onCamera(handle, c -> {
            StandInCamera.out(streamType, c.streamType(true));
            return StandInCamera.OK;
        });
    }

    public static int GetSubVideoStreamType(int handle, int timeoutMs, Integer streamType) {
        return onCamera(handle, c -> {
            StandInCamera.out(streamType, c.streamType(false));
            return StandInCamera.OK;
        });
    }

    public static int SetMainVideoStreamType(int handle, int streamType, int timeoutMs) {
        return onCamera(handle, c -> c.setStreamType(true, streamType));
    }

    public static int SetSubVideoStreamType(int handle, int streamType, int timeoutMs) {
        return onCamera(handle, c -> c.setStreamType(false, streamType));
    }

    public static int GetVideoStreamParam(int handle, int timeoutMs, VideoStreamListParam params) {
        return onCamera(handle, c -> {
            c.streams(true, params);
            return StandInCamera.OK;
        });
    }

    public static int GetSubVideoStreamParam(int handle, int timeoutMs, VideoStreamListParam params) {
        return onCamera(handle, c -> {
            c.streams(false, params);
            return StandInCamera.OK;
        });
    }

    public static int SetVideoStreamParam(int handle, VideoStreamParam param, int timeoutMs) {
        return onCamera(handle, c -> c.setStream(true, param));
    }

    public static int SetSubVideoStreamParam(int handle, VideoStreamParam param, int timeoutMs) {
        return onCamera(handle, c -> c.setStream(false, param));
    }

    public static int OpenVideo(int handle, int streamType, int timeoutMs) {
        return onCamera(handle, c -> c.openVideo(streamType));
    }

    public static int CloseVideo(int handle, int timeoutMs) {
        return onCamera(handle, StandInCamera::closeVideo);
    }

    /**
     * The format argument is ignored here; the frame is filled the same way whatever format is
     * asked for.
     */
    public static int GetVideoData(int handle, FrameData frame, int format) {
        return onStream(handle, frame, c -> c.videoFrame(frame));
    }

    public static int OpenAudio(int handle, int type, int timeoutMs) {
        return onCamera(handle, StandInCamera::openAudio);
    }

    public static int CloseAudio(int handle, int timeoutMs) {
        return onCamera(handle, StandInCamera::closeAudio);
    }

    public static int GetAudioData(int handle, FrameData frame) {
        return onStream(handle, frame, c -> c.audioFrame(frame));
    }

    public static int OpenTalk(int handle, int timeoutMs) {
        return onCamera(handle, StandInCamera::openTalk);
    }

    public static int CloseTalk(int handle, int timeoutMs) {
        return onCamera(handle, StandInCamera::closeTalk);
    }

    public static int SendTalkData(int handle, byte[] data, int len) {
        return onCamera(handle, c -> c.talk(data, len));
    }

    public static int StartRecord(int handle, int type, String path) {
        return onCamera(handle, c -> path == null || path.isEmpty() ? StandInCamera.BAD_PARAMETER : c.startRecord(path));
    }

    public static int StopRecord(int handle) {
        StandInCamera camera = StandInCamera.of(handle);
        return camera == null ? StandInCamera.HANDLE_ERROR : camera.stopRecord();
    }

    public static int GetRecordPath(int handle, int timeoutMs, RecordPath path) {
        return onCamera(handle, c -> {
            if (!StandInSdCard.ready()) {
                return StandInCamera.FAILED;
            }
            // Reports storage 0 for every camera whenever the card folder can be used, and never
            // reads the setting from a device.
            path.path = 0;
            return StandInCamera.OK;
        });
    }

    public static int GetRecordList2(int handle, SearchRecordPara search, int timeoutMs, RecordList list) {
        return onCamera(handle, c -> c.recordList(search, list));
    }

    public static int OpenPBVideo(int handle, int type, String fileName, int timeoutMs) {
        return onCamera(handle, c -> c.openPlayback(fileName));
    }

    public static int ClosePBVideo(int handle, int timeoutMs) {
        StandInCamera camera = StandInCamera.of(handle);
        return camera == null ? StandInCamera.HANDLE_ERROR : camera.closePlayback();
    }

    public static int PausePBVideo(int handle, int timeoutMs) {
        return onCamera(handle, c -> c.pausePlayback(true));
    }

    public static int ResumePBVideo(int handle, int timeoutMs) {
        return onCamera(handle, c -> c.pausePlayback(false));
    }

    public static int SeekPBVideo(int handle, int position, int timeoutMs) {
        return onCamera(handle, c -> c.seekPlayback(position));
    }

    /**
     * The format argument is ignored here as in GetVideoData.
     */
    public static int GetVideoPBData(int handle, FrameData frame, int format, Integer size) {
        return onStream(handle, frame, c -> c.playbackFrame(frame, true, size));
    }

    public static int GetRawPBData3(int handle, FrameData frame, int maxSize, Integer size, Integer outSize) {
        return onStream(handle, frame, c -> {
            int result = c.playbackFrame(frame, false, size);
            if (result == StandInCamera.OK && frame.len > maxSize) {
                StandInCamera.out(size, 0);
                return StandInCamera.BUFFER_FULL;
            }
            StandInCamera.out(outSize, result == StandInCamera.OK ? frame.len : 0);
            return result;
        });
    }

    public static int GetAudioPBData(int handle, FrameData frame, Integer size) {
        return onStream(handle, frame, c -> c.playbackAudio(frame, size));
    }
}
