/*
 * Calls NithChannelHandler's other interface methods directly. Each test builds the handler around
 * one target object and an integer selector, calls the method as a media, view or key-event
 * library would, and checks the effect on that target. The selector decides which behaviour a
 * method takes, so the same method is tried with several selectors and targets.
 */
package app.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import chunks.ChunkEntry;
import chunks.ChunkQueue;
import chunks.ChunkSample;

import common.SampleBuffer;

import datasource.DataSource;

import formats.FormatEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import keyevents.KeyEventReplier;

import media.EventListener;
import media.MediaEvent;
import media.SeekEvent;
import media.Timeline;
import media.TrackEvent;
import media.TrackGroupInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playback.PlaybackState;
import playback.ProgressInfo;

import samples.TimeTrack;

import selection.AdaptiveTrack;
import selection.SelectionContext;

import sources.SampleSource;

import state.PlayerState;
import state.Session;

import tracks.TrackGroupArray;
import tracks.TrackGroupBuilder;

import views.ViewHolder;
import views.ViewTarget;

/** The handler's other interfaces, called as their libraries call them. */
@RunWith(RobolectricTestRunner.class)
public class NithChannelHandlerCallbacksTest {
  /**
   * A queue built with this bound emits a chunk at once, as the second part of the accept test
   * shows.
   */
  private static final long TIME_UNSET = -9223372036854775807L;

  @Test
  public void createTrackSelectionBuildsOneAdaptiveTrackPerEntry() {
    SelectionContext context = new SelectionContext();
    TrackGroupInfo group = new TrackGroupInfo(2);
    // Group index 3 and support types {4, 5} yield two tracks. Each track records the group index,
    // the group, its position in the array and its own support type, and all of them share the one
    // context.
    List tracks = new NithChannelHandler(context, 0).createTrackSelection(3, group, new int[] {4, 5}).tracks;
    assertEquals(2, tracks.size());
    AdaptiveTrack second = (AdaptiveTrack) tracks.get(1);
    assertEquals(3, second.groupIndex);
    assertSame(group, second.group);
    assertEquals(1, second.index);
    assertSame(context, second.context);
    assertEquals(5, second.supportType);
  }

  @Test
  public void matchesViewClassChecksEveryListedClass() {
    // A view matches when it is an instance of any listed class: a TextView matches, while a plain
    // View matches neither listed class.
    NithChannelHandler matcher = new NithChannelHandler(new Class<?>[] {Button.class, TextView.class}, 0);
    assertTrue(matcher.matchesViewClass(new TextView(RuntimeEnvironment.getApplication())));
    assertFalse(matcher.matchesViewClass(new View(RuntimeEnvironment.getApplication())));
  }

  @Test
  public void resolveTargetGivesTheHolder() {
    ViewHolder holder = new ViewHolder();
    assertSame(holder, new NithChannelHandler(holder, 0).resolveTarget(new ViewTarget()));
  }

  @Test
  public void acceptQueuesEncodedChunksAndEmitsThoseThatReachTheEnd() {
    List<Object> emitted = new ArrayList<>();
    ChunkQueue queue = new ChunkQueue(100, emitted::add);
    NithChannelHandler handler = new NithChannelHandler(queue, 4);
    // With bound 100, both chunks are queued, but only the one whose second value reaches 100 is
    // emitted. That entry has time 20 and data {2, 8}, so its payload byte 8 follows a leading 2.
    handler.accept(new ChunkSample(10, 50, new TrackGroupArray(2), new byte[] {9}));
    handler.accept(new ChunkSample(20, 100, new TrackGroupArray(2), new byte[] {8}));
    assertEquals(2, queue.entries.size());
    assertEquals(1, emitted.size());
    ChunkEntry entry = (ChunkEntry) emitted.get(0);
    assertEquals(20, entry.timeUs);
    assertArrayEquals(new byte[] {2, 8}, entry.data);

    ChunkQueue unbounded = new ChunkQueue(TIME_UNSET, emitted::add);
    new NithChannelHandler(unbounded, 4).accept(new ChunkSample(0, 0, new TrackGroupArray(0), new byte[0]));
    assertEquals(2, emitted.size());

    // Around a TrackGroupBuilder with selector 0, accept adds the sample itself to the built
    // group's tracks.
    TrackGroupBuilder builder = TrackGroupArray.builder();
    ChunkSample sample = new ChunkSample(0, 0, new TrackGroupArray(0), new byte[0]);
    new NithChannelHandler(builder, 0).accept(sample);
    assertEquals(Arrays.asList(sample), builder.build().tracks);
  }

  @Test
  public void writeSampleKeepsToTheBoundOfEachKind() {
    // All writes share one buffer, so only the times that got through appear. The SampleSource
    // with bound 1 takes 5 but not 6, selector 24 on DataSource(1) writes nothing, and
    // DataSource(0) with selector 0 writes 8.
    SampleBuffer buffer = new SampleBuffer();
    NithChannelHandler bySource = new NithChannelHandler(new SampleSource(1), 1);
    bySource.writeSample(5, buffer);
    bySource.writeSample(6, buffer);
    NithChannelHandler byChannel = new NithChannelHandler(new DataSource(1), 24);
    byChannel.writeSample(7, buffer);
    new NithChannelHandler(new DataSource(0), 0).writeSample(8, buffer);
    assertEquals(Arrays.asList(5L, 8L), buffer.timesUs);
  }

  @Test
  public void dispatchCallsTheMatchingListenerOrUpdatesThePlayerState() {
    List<Object> seen = new ArrayList<>();
    EventListener listener = new EventListener() {
      @Override public void onMediaEvent(MediaEvent event) { seen.add(event); }
      @Override public void onTrackEvent(TrackEvent event) { seen.add(event); }
      @Override public void onFormatEvent(FormatEvent event) { seen.add(event); }
      @Override public void onSeekEvent(SeekEvent event) { seen.add(event); }
      @Override public void onTracksChanged(List tracks) { seen.add(tracks); }
    };
    Session session = new Session(new PlayerState());
    // Selectors 9 through 14 pair with these payloads by position. Selector 12 wraps a
    // PlaybackState, and the listener sees the session's player state rather than the payload
    // itself.
    Object[] payloads = {new MediaEvent(), new TrackEvent(), new FormatEvent(), new PlaybackState(session),
        new SeekEvent(), new ArrayList<>()};
    for (int kind = 9; kind <= 14; kind++) {
      new NithChannelHandler(payloads[kind - 9], kind).dispatch(listener);
    }
    assertEquals(Arrays.asList(payloads[0], payloads[1], payloads[2], session.playerState, payloads[4], payloads[5]), seen);

    PlayerState state = new PlayerState();
    Timeline timeline = new Timeline();
    // Selector 17 stores the timeline, and selector 18 applies progress twice. The expected
    // position 11 and duration 22 are the sums 10 + 1 and 20 + 2.
    new NithChannelHandler(timeline, 17).dispatch(state);
    new NithChannelHandler(new ProgressInfo(10, 20), 18).dispatch(state);
    new NithChannelHandler(new ProgressInfo(1, 2), 18).dispatch(state);
    // The constructor that takes a load info and a payload sets sourceId from the payload, src-1
    // here.
    new NithChannelHandler(session, new LoadInfo(), new Payload("src-1"), null, false).dispatch(state);
    new NithChannelHandler(session, timeline, 5L).dispatch(state);
    assertSame(timeline, state.timeline);
    assertEquals(11, state.position);
    assertEquals(22, state.duration);
    assertEquals("src-1", state.sourceId);
  }

  @Test
  public void scaleToSampleIndexIsClampedToTheTrack() {
    // With a TimeTrack of 1000 and 50, the time 20,000 maps to index 20. A time far past the end
    // clamps to 49, the last index, and a negative time clamps to 0.
    NithChannelHandler handler = new NithChannelHandler(new TimeTrack(1000, 50), 0);
    assertEquals(20, handler.scaleToSampleIndex(20_000));
    assertEquals(49, handler.scaleToSampleIndex(60_000_000));
    assertEquals(0, handler.scaleToSampleIndex(-5));
  }

  @Test
  public void keyEventRepliesCarryTheHandledFlag() throws Exception {
    List<Boolean> replies = new ArrayList<>();
    KeyEventReplier replier = replies::add;
    // The outer handler wraps an inner one that holds the replier, so each reply has to pass
    // through both to reach the list.
    NithChannelHandler handler = new NithChannelHandler(new NithChannelHandler(replier, 0), 0);
    handler.handleKeyEventReply(new JSONObject("{\"handled\":true}"));
    // A missing handled key and a null reply both arrive as false.
    handler.handleKeyEventReply(new JSONObject("{}"));
    handler.handleKeyEventReply(null);
    assertEquals(Arrays.asList(true, false, false), replies);
  }
}
