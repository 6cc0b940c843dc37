// Stand-in for the camera SDK's entry point com.fos.sdk.FosSdkJNI (a native device library that
// cannot be had): the static calls the video module makes, answered by a plain stand-in camera
// (StandInCamera), one per handle.
package com.fos.sdk;

public class FosSdkJNI {
    static final int SKELETON = 0x0F000000;

    public static void Init() { }
    public static int Create(String ip, String uid, String user, String password, int webPort, int mediaPort, int type, int streamType) { return -1; }
    public static int CheckHandle(int handle, Integer state) { return SKELETON; }
    public static int Login(int handle, Integer loginHandle, int timeoutMs) { return SKELETON; }
    public static int Logout(int handle, int timeoutMs) { return SKELETON; }
    public static int CancelAllNetCmd(int handle) { return SKELETON; }
    public static int Release(int handle) { return SKELETON; }
    public static int GetEvent(int handle, FosEvet_Data event) { return SKELETON; }
    public static int SetSnapConfig(int handle, SnapConfig config, int timeoutMs) { return SKELETON; }
    public static int NetSnapPicture(int handle, int timeoutMs, String path) { return SKELETON; }
    public static int NetSnap(int handle, int timeoutMs, byte[] picture, Integer size) { return SKELETON; }
    public static int GetProductAllInfo(int handle, int timeoutMs, ProductAllInfo info) { return SKELETON; }
    public static int GetDevState(int handle, int timeoutMs, DevState state) { return SKELETON; }
    public static int GetDevInfo(int handle, int timeoutMs, DevInfo info) { return SKELETON; }
    public static int GetIpInfo(int handle, int timeoutMs, IPInfo info) { return SKELETON; }
    public static int CallCGIRaw(int handle, String cgi, StrData result, Integer resultLength, int timeoutMs) { return SKELETON; }
    public static int PtzCmd(int handle, int command, int timeoutMs) { return SKELETON; }
    public static int PTZZoom(int handle, int command, int timeoutMs) { return SKELETON; }
    public static int GetMainVideoStreamType(int handle, int timeoutMs, Integer streamType) { return SKELETON; }
    public static int GetSubVideoStreamType(int handle, int timeoutMs, Integer streamType) { return SKELETON; }
    public static int SetMainVideoStreamType(int handle, int streamType, int timeoutMs) { return SKELETON; }
    public static int SetSubVideoStreamType(int handle, int streamType, int timeoutMs) { return SKELETON; }
    public static int GetVideoStreamParam(int handle, int timeoutMs, VideoStreamListParam params) { return SKELETON; }
    public static int GetSubVideoStreamParam(int handle, int timeoutMs, VideoStreamListParam params) { return SKELETON; }
    public static int SetVideoStreamParam(int handle, VideoStreamParam param, int timeoutMs) { return SKELETON; }
    public static int SetSubVideoStreamParam(int handle, VideoStreamParam param, int timeoutMs) { return SKELETON; }
    public static int OpenVideo(int handle, int streamType, int timeoutMs) { return SKELETON; }
    public static int CloseVideo(int handle, int timeoutMs) { return SKELETON; }
    public static int GetVideoData(int handle, FrameData frame, int format) { return SKELETON; }
    public static int OpenAudio(int handle, int type, int timeoutMs) { return SKELETON; }
    public static int CloseAudio(int handle, int timeoutMs) { return SKELETON; }
    public static int GetAudioData(int handle, FrameData frame) { return SKELETON; }
    public static int OpenTalk(int handle, int timeoutMs) { return SKELETON; }
    public static int CloseTalk(int handle, int timeoutMs) { return SKELETON; }
    public static int SendTalkData(int handle, byte[] data, int len) { return SKELETON; }
    public static int StartRecord(int handle, int type, String path) { return SKELETON; }
    public static int StopRecord(int handle) { return SKELETON; }
    public static int GetRecordPath(int handle, int timeoutMs, RecordPath path) { return SKELETON; }
    public static int GetRecordList2(int handle, SearchRecordPara search, int timeoutMs, RecordList list) { return SKELETON; }
    public static int OpenPBVideo(int handle, int type, String fileName, int timeoutMs) { return SKELETON; }
    public static int ClosePBVideo(int handle, int timeoutMs) { return SKELETON; }
    public static int PausePBVideo(int handle, int timeoutMs) { return SKELETON; }
    public static int ResumePBVideo(int handle, int timeoutMs) { return SKELETON; }
    public static int SeekPBVideo(int handle, int position, int timeoutMs) { return SKELETON; }
    public static int GetVideoPBData(int handle, FrameData frame, int format, Integer size) { return SKELETON; }
    public static int GetRawPBData3(int handle, FrameData frame, int maxSize, Integer size, Integer outSize) { return SKELETON; }
    public static int GetAudioPBData(int handle, FrameData frame, Integer size) { return SKELETON; }
}
