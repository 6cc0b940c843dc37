/*
 * Unit tests, run without Robolectric, of the pure parsing and lookup code the camera jobs use.
 * SdkResponseParser reads tag values from CGI reply text, including &-separated per-stream lists
 * indexed by stream type. SdkHelper matches stream parameters to preset levels, and SdkHelper and
 * ErrorCodes each hold a table of result-code messages.
 */
package com.cyrifen.client.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fos.sdk.MirrorAndFlipState;
import com.fos.sdk.VideoStreamParam;

import org.junit.Test;

/** The tag, stream-level and message rules the camera jobs rest on. */
public class SdkRulesTest {

    @Test
    public void tagsAreReadFromReplies() {
        // Each list tag holds one value per stream type, joined by &, and a stream type picks its
        // index: main type 1 takes the second values (resolution 1, bit rate 262144, frame rate
        // 15), and sub type 2 takes the third (VBR 1, GOP 10).
        String list = "<CGI_Result><result>0</result><mainStreamType>1</mainStreamType><subStreamType>2</subStreamType>"
                + "<resolution>0&1&2</resolution>"
                + "<bitRate>524288&262144&131072</bitRate><frameRate>11&15&10</frameRate>"
                + "<GOP>15&15&10</GOP><isVBR>0&0&1</isVBR></CGI_Result>";
        StreamListConfig config = SdkResponseParser.parseStreamList(list);
        assertEquals(1, config.mainStreamType);
        assertEquals(2, config.subStreamType);
        VideoStreamParam main = SdkResponseParser.extractStreamParam(config.streamList, config.mainStreamType);
        assertEquals(1, main.resolution);
        assertEquals(262144, main.bitRate);
        assertEquals(15, main.frameRate);
        // The sub stream is read through SdkHelper's extractStreamParam, so both it and the
        // parser's version are checked against the same reply.
        VideoStreamParam sub = SdkHelper.extractStreamParam(config.streamList, config.subStreamType);
        assertEquals(1, sub.isVBR);
        assertEquals(10, sub.GOP);

        // Single-value replies need only the tag itself, with no CGI_Result wrapper around it.
        MirrorAndFlipState mf = SdkResponseParser.parseMirrorAndFlip("<isMirror>1</isMirror><isFlip>0</isFlip>");
        assertEquals(1, mf.isMirror);
        assertEquals(0, mf.isFlip);
        assertEquals(2, SdkResponseParser.parseStateMode("<state>0</state><mode>2</mode>").getMode());
        // A negative result code parses as a signed number.
        assertEquals(-3, SdkResponseParser.parseResultCode("<CGI_Result><result>-3</result></CGI_Result>"));
        assertEquals(1, SdkResponseParser.parseState("<state>1</state>"));

        // Width and height reach VideoInfo in the order its constructor takes them.
        VideoInfo info = SdkResponseParser.parseFileInfo(
                "<videoWidth>640</videoWidth><videoHeight>360</videoHeight><totalFrame>300</totalFrame><totalTime>60</totalTime>");
        assertEquals(640, info.getVideoWidth());
        assertEquals(360, info.getVideoHeight());
        assertEquals(300, info.getTotalFrame());
        assertEquals(60, info.getTotalTime());
    }

    @Test
    public void missingOrBadTagsThrow() {
        // A missing tag, a value that is not a number and an empty value must each throw a
        // RuntimeException.
        for (String reply : new String[] { "<mode>1</mode>", "<state>x</state>", "<state></state>" }) {
            try {
                SdkResponseParser.parseState(reply);
                fail(reply);
            } catch (RuntimeException expected) {
                // StringIndexOutOfBounds or NumberFormat, as the tasks catch them
            }
        }
    }

    @Test
    public void streamLevelFollowsThePresets() {
        // createStreamParam takes a preset and a stream type; preset 1 gives level 1, preset 5
        // gives level 5, and preset 3 gives level 3.
        assertEquals(1, SdkHelper.selectStreamLevel(SdkHelper.createStreamParam(1, SdkHelper.STREAM_TYPE_MAIN)));
        assertEquals(5, SdkHelper.selectStreamLevel(SdkHelper.createStreamParam(5, SdkHelper.STREAM_TYPE_SUB)));
        assertEquals(3, SdkHelper.selectStreamLevel(SdkHelper.createStreamParam(3, SdkHelper.STREAM_TYPE_FOURTH)));
        // Any stream that is neither preset 1 nor 5 counts as level 3.
        VideoStreamParam other = SdkHelper.createStreamParam(1, 0);
        // Traced: the preset 1 values with frame rate 30 no longer match preset 1, so the level
        // falls to 3.
        other.frameRate = 30;
        assertEquals(3, SdkHelper.selectStreamLevel(other));
        // Stream type and VBR do not decide a match.
        VideoStreamParam vbr = SdkHelper.createStreamParam(5, 2);
        vbr.isVBR = 1;
        assertTrue(SdkHelper.isSameStreamParam(vbr, SdkHelper.createStreamParam(5, 0)));
        assertFalse(SdkHelper.isSameStreamParam(vbr, SdkHelper.createStreamParam(1, 2)));
    }

    @Test
    public void resultCodesHaveTheirMessages() {
        assertEquals("OK", SdkHelper.getResultMessage(SdkHelper.RESULT_OK));
        assertEquals("User or password error", SdkHelper.getResultMessage(2));
        assertEquals("Not logged in", SdkHelper.getResultMessage(9));
        assertEquals("Data parse error", SdkHelper.getResultMessage(SdkHelper.RESULT_PARSE_ERROR));
        // 0x0FF00000 maps to Timeout.
        assertEquals("Timeout", SdkHelper.getResultMessage(0x0FF00000));
        assertEquals("Value not set", SdkHelper.getResultMessage(-1));
        // An unknown code 30 gives Unhandled from SdkHelper, while ErrorCodes names its reserved
        // 30 Unhandled error; the two tables word it differently.
        assertEquals("Unhandled", SdkHelper.getResultMessage(30));
        assertEquals("Timeout", ErrorCodes.getErrorMessage(ErrorCodes.ERROR_TIMEOUT_SDK));
        assertEquals("Handle error", ErrorCodes.getErrorMessage(ErrorCodes.ERROR_HANDLE_SDK));
        assertEquals("Unhandled error", ErrorCodes.getErrorMessage(ErrorCodes.ERROR_RESERVED_30));
        assertEquals("stop", SdkHelper.getPtzCommandName(SdkHelper.PTZ_STOP));
    }
}
