/*
 * Plain JUnit checks of the app's rule classes, run without Robolectric. They cover reminder
 * parsing, reminder and pending-command policy, mirroring of cloud reminders, transcript order,
 * the microphone lease, voice endpointing, event-stream framing, speech text cleanup and
 * acceptance, term replacement, and overlay gestures. Each test builds its inputs directly and
 * asserts on returned values, so every rule is pinned by worked cases. Times are built in
 * Asia/Shanghai through at(), so the expected instants do not depend on the machine's time zone.
 */
package ai.docu.doitflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** The pure rules that dictation, reminders and delegated tasks rest on. */
public class RulesTest {
    private static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");
    private static final String U1 = "11111111-1111-1111-1111-111111111111";
    private static final String U2 = "22222222-2222-2222-2222-222222222222";

    /**
     * Turns a local wall-clock time in ZONE into epoch milliseconds, the unit ReminderParser takes
     * and returns.
     */
    private static long at(int y, int mo, int d, int h, int mi) {
        return LocalDateTime.of(y, mo, d, h, mi).atZone(ZONE).toInstant().toEpochMilli();
    }

    @Test public void reminderParserReadsRelativeDayWeekdayAndClockPhrases() {
        long now = at(2026, 12, 16, 10, 0); // a Wednesday
        // Ninety minutes is 90 × 60 000 = 5 400 000 ms added to now.
        assertEquals(now + 90 * 60_000L, ReminderParser.parse("九十分钟后喝水", now, ZONE).at);
        assertEquals(at(2026, 12, 17, 15, 30), ReminderParser.parse("明天下午3点半开会", now, ZONE).at);
        // A day phrase with no clock time gets 9:00. From a Wednesday, 大后天 (three days on) lands
        // on Saturday.
        assertEquals(at(2026, 12, 19, 9, 0), ReminderParser.parse("大后天交报告", now, ZONE).at);
        // Next Monday from a Wednesday is five days ahead, and 中午12点 reads as 12:00.
        assertEquals(at(2026, 12, 21, 12, 0), ReminderParser.parse("下周一中午12点", now, ZONE).at);
        // A bare 周一 lands on the same coming Monday, and 晚上八点 (eight in the evening) is read as
        // 20:00.
        assertEquals(at(2026, 12, 21, 20, 0), ReminderParser.parse("周一晚上八点", now, ZONE).at);
        // A month and day already past this year rolls into the next year, again at 9:00 when no
        // clock time is given.
        assertEquals(at(2027, 3, 1, 9, 0), ReminderParser.parse("3月1日", now, ZONE).at);
        // An impossible date, a clock time already past today, and text with no time phrase all
        // give null.
        assertNull(ReminderParser.parse("2月30日", now, ZONE));
        assertNull(ReminderParser.parse("今天早上8点", now, ZONE));
        assertNull(ReminderParser.parse("买牛奶", now, ZONE));
    }

    @Test public void reminderPolicyGuardsOwnersStatesAndSnooze() {
        // A valid owner is two ids joined by a colon, the same user:workspace form that
        // ReminderMirror builds below; a single id is rejected.
        assertTrue(ReminderPolicy.ownerValid(U1 + ":" + U2));
        assertFalse(ReminderPolicy.ownerValid(U1));
        assertFalse(ReminderPolicy.active("local", U1 + ":" + U2));
        assertTrue(ReminderPolicy.canFire("snoozed", false, 5_000, 4_500, "local", ""));
        assertFalse(ReminderPolicy.canFire("scheduled", false, 6_000, 4_500, "local", ""));
        assertFalse(ReminderPolicy.canFire("scheduled", true, 1_000, 4_500, "local", ""));
        assertFalse(ReminderPolicy.canFire("scheduled", false, 1_000, 4_500, "local", "x"));
        assertFalse(ReminderPolicy.canSnooze("done"));
        assertFalse(ReminderPolicy.canAnswer("scheduled"));
        // 1441 minutes is one minute more than a day (24 × 60 = 1440), and snoozedAt rejects it.
        assertThrows(IllegalArgumentException.class, () -> ReminderPolicy.snoozedAt(0, 1441));
        assertEquals("ab…", ReminderPolicy.clip("abc", 2));
        // The emoji is one code point but two UTF-16 chars. With a limit of 1, clip keeps one
        // whole emoji before the ellipsis, so it counts code points and does not split the
        // surrogate pair.
        assertEquals("😀…", ReminderPolicy.clip("😀😀", 1));
        assertFalse(ReminderPolicy.recent(10, 5));
    }

    @Test public void reminderMirrorSchedulesOnlyVerifiedCloudReminders() throws Exception {
        JSONObject local = new JSONObject().put("id", U1).put("status", "scheduled").put("due", 99L).put("text", "喝水");
        // A row with no cloud fields is scheduled as a plain notification reminder. Putting
        // hidden_at on the same object, since put changes local in place, turns it into a cancel.
        assertEquals(ReminderMirror.Action.SCHEDULE, ReminderMirror.project(local).action);
        assertEquals("notification", ReminderMirror.project(local).mode);
        assertEquals(ReminderMirror.Action.CANCEL, ReminderMirror.project(local.put("hidden_at", 1)).action);
        // This cloud row is mirrored because its result reports a scheduled reminder. Its owner
        // becomes the user id and the workspace id joined by a colon.
        JSONObject cloud = new JSONObject().put("id", U1).put("run_id", U1).put("cloud_user_id", U1)
                .put("cloud_workspace_id", U2).put("remote_version", 2).put("remote_verified_at", 5)
                .put("remote_status", "done").put("remote_stage", "reminder_scheduled").put("delivery_mode", "voice")
                .put("remote_result", new JSONObject().put("kind", "reminder").put("reminder",
                        new JSONObject().put("state", "scheduled").put("title", "开会").put("due_at", "2026-12-17T09:00:00+08:00")));
        ReminderMirror.Spec spec = ReminderMirror.project(cloud);
        assertEquals(ReminderMirror.Action.SCHEDULE, spec.action);
        assertEquals(U1 + ":" + U2, spec.owner);
        // The +08:00 offset in due_at matches Shanghai time, so 09:00 there equals at(…, 9, 0).
        assertEquals(at(2026, 12, 17, 9, 0), spec.due);
        assertEquals("voice", spec.mode);
        // Moving the stage to reminder_due gives CANCEL. A malformed cloud_user_id gives NONE
        // instead of CANCEL.
        cloud.put("remote_stage", "reminder_due");
        assertEquals(ReminderMirror.Action.CANCEL, ReminderMirror.project(cloud).action);
        assertEquals(ReminderMirror.Action.NONE, ReminderMirror.project(cloud.put("cloud_user_id", "x")).action);
    }

    @Test public void pendingCommandPolicyResolvesCancelAndApprovalPages() throws Exception {
        JSONObject running = new JSONObject().put("remote_status", "running");
        JSONObject cancel = new JSONObject().put("kind", "cancel");
        // With the reason code delegation_version_changed the cancel is renewed. With a null
        // reason a running task goes to review, and a done task counts as finished.
        assertEquals(PendingCommandPolicy.Resolution.RENEW_CANCEL,
                PendingCommandPolicy.resolve(running, cancel, "delegation_version_changed"));
        assertEquals(PendingCommandPolicy.Resolution.REVIEW, PendingCommandPolicy.resolve(running, cancel, null));
        JSONObject done = new JSONObject().put("remote_status", "done");
        assertEquals(PendingCommandPolicy.Resolution.FINISHED, PendingCommandPolicy.resolve(done, cancel, null));
        // cancelActive holds for a done, verified and hidden row at stage reminder_scheduled.
        done.put("remote_stage", "reminder_scheduled").put("hidden_at", 1).put("remote_verified_at", 1);
        assertTrue(PendingCommandPolicy.cancelActive(done));
        assertEquals(PendingCommandPolicy.Resolution.REVIEW, PendingCommandPolicy.resolve(
                new JSONObject().put("remote_status", "awaiting_approval"), new JSONObject().put("kind", "approval"), null));
        assertTrue(PendingCommandPolicy.ended("needs_input"));
    }

    @Test public void transcriptOrderSortsByTimeThenCodePoint() {
        // Time is compared first: time 1 against time 2 gives -1 even though "z" sorts after "a".
        assertEquals(-1, TranscriptOrder.compare(1, "z", 2, "a"));
        // The emoji is U+1F600, stored as the surrogates D83D DE00. Compared char by char it would
        // sort before U+FFFF, but as a code point 0x1F600 > 0xFFFF, so the positive result shows
        // the comparison is by code point.
        assertTrue(TranscriptOrder.compare(1, "\uD83D\uDE00", 1, "\uFFFF") > 0);
        // A shorter prefix sorts first, and equal time and text give 0.
        assertTrue(TranscriptOrder.compare(1, "ab", 1, "abc") < 0);
        assertEquals(0, TranscriptOrder.compare(1, "ab", 1, "ab"));
    }

    @Test public void microphoneGateLendsToOneOwnerAtATime() {
        MicrophoneGate.Lease live = MicrophoneGate.tryAcquire(MicrophoneGate.Owner.LIVE);
        assertNotNull(live);
        try {
            // While LIVE holds the lease, a MEMORY request gets null back.
            assertNull(MicrophoneGate.tryAcquire(MicrophoneGate.Owner.MEMORY));
            assertTrue(MicrophoneGate.isLiveInUse());
        } finally {
            live.close();
        }
        // close() has already released the lease, so a second release reports false and the gate
        // is left free.
        assertFalse(MicrophoneGate.release(live));
        assertFalse(MicrophoneGate.isBusy());
    }

    @Test public void chatVoiceEndpointStopsOnSilenceOrCaps() {
        ChatVoiceEndpoint e = new ChatVoiceEndpoint();
        // A level reported before ready() does not start the clock: even at 50 000 ms no stop is
        // asked for.
        e.level(0, 1f);
        assertFalse(e.shouldStop(50_000));
        e.ready(0);
        // With nothing heard after ready at 0, the stop comes at exactly 12 000 ms and not 1 ms
        // earlier.
        assertFalse(e.shouldStop(11_999));
        assertTrue(e.shouldStop(12_000));
        e.ready(0);
        // After a quiet level at 3000 ms and text at 3500 ms, the stop comes between 5000 and 5100
        // ms.
        e.level(3_000, 0.2f);
        e.text(3_500, "你好");
        assertFalse(e.shouldStop(5_000));
        assertTrue(e.shouldStop(5_100));
        e.ready(0);
        // A NaN level is accepted without error. A level of 0.5 every second up to 44 000 ms still
        // stops at 45 000 ms.
        e.level(0, Float.NaN);
        for (long t = 0; t < 45_000; t += 1_000) e.level(t, 0.5f);
        assertTrue(e.shouldStop(45_000));
    }

    @Test public void awsEventStreamRoundTripsSplitFramesAndRejectsCorruption() throws Exception {
        byte[] frame = AwsEventStream.audio(new byte[] {1, 2, 3});
        AwsEventStream in = new AwsEventStream();
        // The frame arrives in two pieces split after byte 20. The first piece alone yields no
        // events, and finish() then throws because a partial frame is still buffered.
        assertTrue(in.push(Arrays.copyOf(frame, 20)).isEmpty());
        assertThrows(IOException.class, in::finish);
        List<AwsEventStream.Event> events = in.push(Arrays.copyOfRange(frame, 20, frame.length));
        assertEquals("AudioEvent", events.get(0).headers.get(":event-type"));
        assertArrayEquals(new byte[] {1, 2, 3}, events.get(0).payload);
        in.finish();
        byte[] bad = frame.clone();
        // In this framing the last four bytes are the message CRC, so index length − 5 is the last
        // payload byte. Flipping one of its bits makes the checksum fail.
        bad[bad.length - 5] ^= 1;
        assertThrows(IOException.class, () -> new AwsEventStream().push(bad));
        byte[] prelude = frame.clone();
        // Byte 3 lies in the total-length field of the 12-byte prelude, which carries its own CRC.
        // That is why the first 12 bytes alone are enough to throw.
        prelude[3] ^= 1;
        assertThrows(IOException.class, () -> new AwsEventStream().push(Arrays.copyOf(prelude, 12)));
        assertThrows(IOException.class, () -> AwsEventStream.encode(Collections.singletonMap("", "x"), new byte[0]));
    }

    @Test public void speechPauseSegmenterTextRules() {
        assertEquals("今天10点开会", SpeechPauseSegmenter.clean(" 今天 10 点 开 会 "));
        // The Chinese flag adds the full stop 。 and the other setting adds an ASCII period. The
        // date text is left unchanged, and a quoted text keeps its quotes intact at the start.
        assertEquals("好的。", SpeechPauseSegmenter.finishText("好的", true));
        assertEquals("ok.", SpeechPauseSegmenter.finishText("ok", false));
        assertEquals("2026年12月", SpeechPauseSegmenter.finishText("2026年12月", true));
        assertEquals("“好”", SpeechPauseSegmenter.finishText("“好”", true).substring(0, 3));
        // insertionOnly accepts added commas and periods, but rejects an added semicolon and any
        // removed character.
        assertTrue(SpeechPauseSegmenter.insertionOnly("ab", "a,b."));
        assertFalse(SpeechPauseSegmenter.insertionOnly("ab", "a;b"));
        assertFalse(SpeechPauseSegmenter.insertionOnly("abc", "ab"));
    }

    @Test public void aQuietRunPastTheSpanLimitStretchesNoEarlierSpan() {
        SpeechPauseSegmenter segmenter = new SpeechPauseSegmenter(16000, false);
        short[] quiet = new short[320], loud = new short[320];
        Arrays.fill(loud, (short) 3000);
        // 4000 quiet frames between loud ones fill the span list by 160 s; two seconds of speech
        // and then a short quiet run follow.
        for (int span = 0; span < 4000; span++) { segmenter.acceptPcm(quiet, 320); segmenter.acceptPcm(loud, 320); }
        // At 16 000 Hz a 320-sample frame is 20 ms, so these 100 frames cover 160–162 s and the
        // two quiet frames add 40 ms. Both word times lie inside that loud run, and the expected
        // text has no mark between the words, only the final period.
        for (int frame = 0; frame < 100; frame++) segmenter.acceptPcm(loud, 320);
        segmenter.acceptPcm(quiet, 320);
        segmenter.acceptPcm(quiet, 320);
        segmenter.commit("firstword secondword", Arrays.asList(
                new SpeechPauseSegmenter.Word("firstword", 160.1, 160.5), new SpeechPauseSegmenter.Word("secondword", 161.3, 161.8)));
        assertEquals("firstword secondword.", segmenter.finish().punctuated);
    }

    @Test public void systemSpeechTextAcceptsOnlySafeFormatting() {
        // The first alternative is the raw text and the second differs only in case and
        // punctuation, so the formatted text is taken without review.
        SystemSpeechText.Result ok = SystemSpeechText.decode(
                Arrays.asList("hello world how are you", "Hello world, how are you?"), true);
        assertFalse(ok.requiresReview);
        assertTrue(ok.formatted);
        assertEquals("Hello world, how are you?", ok.text);
        assertEquals("hello world how are you", ok.raw);
        // A changed e-mail address, or a third alternative, sends the result to review.
        assertTrue(SystemSpeechText.decode(Arrays.asList("send to a@b.com", "send to c@b.com"), true).requiresReview);
        assertTrue(SystemSpeechText.decode(Arrays.asList("one", "two", "three"), true).requiresReview);
        // The accumulator rejects blank segments and joins accepted ones with no separator. It
        // returns null from onResults once segments exist, gives its text once from end(), and
        // refuses segments after that.
        SystemSpeechText.Accumulator acc = new SystemSpeechText.Accumulator(false);
        assertFalse(acc.addSegment(Arrays.asList(" ")));
        assertTrue(acc.addSegment(Arrays.asList("你好")));
        assertTrue(acc.addSegment(Arrays.asList("world")));
        assertNull(acc.onResults(Arrays.asList("ignored")));
        assertEquals("你好world", acc.end().text);
        assertNull(acc.end());
        assertFalse(acc.addSegment(Arrays.asList("late")));
    }

    @Test public void textRefinerReplacesLongestTermsAtWordBoundaries() {
        List<String[]> terms = Arrays.asList(new String[] {"ab", "X"}, new String[] {"abc", "Y"}, new String[] {"多", "少"});
        // abc becomes Y rather than X followed by c, so the longer term wins. abcd is left alone
        // because both terms would end inside that word.
        assertEquals("X Y abcd 少", TextRefiner.replaceTerms("ab abc abcd 多", terms));
        // The first entry is still "ab", which shows the caller's list order is left unchanged.
        assertEquals("ab", terms.get(0)[0]);
    }

    @Test public void overlayMotionSeparatesTapHoldAndDrag() {
        OverlayMotion.Gesture g = new OverlayMotion.Gesture(10);
        g.down(0, 0);
        // A move of (5, 5) is about 7.1 px, inside the slop of 10, so it is still a tap. A move of
        // (20, 0) exceeds the slop and becomes a drag, after which neither tap nor hold is
        // reported.
        assertFalse(g.move(5, 5));
        assertTrue(g.tap());
        assertTrue(g.move(20, 0));
        assertFalse(g.tap());
        assertFalse(g.hold());
        g.down(0, 0);
        assertTrue(g.hold());
        assertFalse(g.tap());
        // NaN falls back to the middle, 0.5.
        assertEquals(0.5f, OverlayMotion.unit(Float.NaN), 0f);
        OverlayMotion.Bounds b = new OverlayMotion.Bounds(1080, 500, 0, 0, 0, 0, 200, 100, 16);
        // By clampX, x runs from the margin 16 to 1080 − 200 − 16 = 864, a range 848 px wide. A
        // fraction of 0.5 gives 16 + 424 = 440, and fractionX(440) maps back to 0.5.
        assertEquals(440, b.x(0.5f));
        assertEquals(0.5f, b.fractionX(440), 0f);
        assertEquals(864, b.clampX(9999));
    }
}
