/*
 * Polls the camera for events while the proxy's `eventPolling` flag is set. Each event's payload
 * is decoded and turned into proxy events, or into shared state in SdkHelper. A poll that yields
 * an event sleeps 20 ms before the next one; an empty poll sleeps 100 ms. Clearing the flag ends
 * the loop only after the current pass.
 */
package com.cyrifen.client.video;

import android.os.SystemClock;

import com.fos.sdk.FosEvet_Data;
import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.MirrorAndFlipState;
import com.fos.sdk.VideoStreamParam;

import java.nio.charset.Charset;

import org.appcelerator.kroll.KrollDict;

class EventPollTask implements Runnable {
    final CameraProxy proxy;

    EventPollTask(CameraProxy proxy){
        this.proxy = proxy;
    }

    @Override
    public void run() {
        // The flag is read once per pass, so a pass already in progress finishes its handling and
        // its sleep before the thread exits.
        while (this.proxy.eventPolling) {
            try {
                boolean parsedEvent = false;
                // A fresh event object is made for each poll, so no data from an earlier event can
                // leak into this one.
                FosEvet_Data event = new FosEvet_Data();
                if (FosSdkJNI.GetEvent(this.proxy.foscamHandle, event) == 0) {
                    if (event != null) {
                        // Only the first `len` bytes of the buffer are payload. They are decoded
                        // with the platform's default charset.
                        String data = new String(event.data, 0, event.len, Charset.defaultCharset());

                        switch (event.id) {
                            case 0:
                                // Id 0 carries a record state, which is parsed and fired as a
                                // record-state change.
                                int value = SdkResponseParser.parseState(data);
                                this.proxy.fireRecordStateChange(value);
                                break;

                            case 7:
                                MirrorAndFlipState state = SdkResponseParser.parseMirrorAndFlip(data);

                                KrollDict mirrorAndFlip = new KrollDict();
                                mirrorAndFlip.put("isMirroredHorizontal", state.isMirror);
                                mirrorAndFlip.put("isMirroredVertical", state.isFlip);

                                this.proxy.fireEvent("videoMirrorAndFlipChange", mirrorAndFlip);
                                break;

                            case 3:
                                // Id 3 carries the day/night mode, which is forwarded as the
                                // `mode` entry.
                                DayNightInfo info = SdkResponseParser.parseStateMode(data);
                                KrollDict dayNightMode = new KrollDict();
                                dayNightMode.put("mode", info.getMode());

                                this.proxy.fireEvent("videoDayNightModeChange", dayNightMode);
                                break;

                            // Ids 15 and 779 carry no payload that is used here; they fire
                            // `connectivityChange` with state 0 and state 1 respectively.
                            case 15:
                                KrollDict connectivityChangeDisconnected = new KrollDict();
                                connectivityChangeDisconnected.put("state", 0);
                                this.proxy.fireEvent("connectivityChange", connectivityChangeDisconnected);
                                break;

                            case 782:
                                // Id 782 produces no event. The parsed file info is stored in
                                // SdkHelper for other code to read.
                                SdkHelper.setCurrentFileInfo(SdkResponseParser.parseFileInfo(data));
                                break;

                            case 8:
                                // Id 8 is acted on only in mode zero, and it takes the stream
                                // parameters of `mainStreamType`. Id 14 below is the mode-one
                                // counterpart and uses `subStreamType`.
                                if( SdkHelper.isCurrentModeZero() ) {
                                    StreamListConfig liveStreamListConfig = SdkResponseParser.parseStreamList(data);
                                    VideoStreamParam streamParam = SdkResponseParser.extractStreamParam(liveStreamListConfig.streamList, liveStreamListConfig.mainStreamType);

                                    int videoQualitySetting = SdkHelper.selectStreamLevel(streamParam);
                                    KrollDict qualityChange = new KrollDict();
                                    qualityChange.put("videoQualitySetting", videoQualitySetting);

                                    this.proxy.fireEvent("videoQualitySettingChange", qualityChange);
                                }
                                break;

                            case 14:
                                if( SdkHelper.isCurrentModeOne() ) {
                                    StreamListConfig streamListConfig = SdkResponseParser.parseStreamList(data);
                                    VideoStreamParam streamParam = SdkResponseParser.extractStreamParam(streamListConfig.streamList, streamListConfig.subStreamType);

                                    int videoQualitySetting = SdkHelper.selectStreamLevel(streamParam);
                                    KrollDict qualityChange = new KrollDict();
                                    qualityChange.put("videoQualitySetting", videoQualitySetting);

                                    this.proxy.fireEvent("videoQualitySettingChange", qualityChange);
                                }
                                break;

                            case 779:
                                KrollDict connectivityChangeConnected = new KrollDict();
                                connectivityChangeConnected.put("state", 1);
                                this.proxy.fireEvent("connectivityChange", connectivityChangeConnected);
                                break;

                            default:
                                // Ignore; either invalid or unregistered event.
                                break;
                        }
                        // Set for every event that was fetched, including ignored ids, so even
                        // unknown events switch polling to the faster 20 ms interval.
                        parsedEvent = true;
                    }
                }

                // Adjust how frequently we check for events based on the amount
                // of recent activity.
                if (parsedEvent) {
                    // Check for more often if we're receiving a lot of events.
                    SystemClock.sleep(20);
                } else {
                    // Events are not currently coming in.
                    SystemClock.sleep(100);
                }
            }
            catch (Exception e){
                // An event that cannot be handled is skipped; polling goes on.
                SddLog.errorWithCause("EventPollTask", "Could not handle a camera event", e);
            }
        }
    }
}
