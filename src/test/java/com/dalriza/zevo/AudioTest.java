/*
 * Runs the music and microphone modes under Robolectric against one connected light and checks the
 * r, g, b bytes that reach its GATT. A content provider supplies the song list, shadow
 * MediaPlayers record every player created, and a fake AudioRecord source fills each read with the
 * volatile mic value. Expected bytes follow colorAtLevel for a colour of 255;255;255: level 100
 * gives 255 per channel, a total of 765 cut by 229.5 / 765 to 178, and level 25 gives 63, under
 * the cap.
 */
package com.dalriza.zevo;

import static com.dalriza.zevo.Lights.A;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String sel, String[] a, String o) {
            // Album queries get an empty cursor, so no album art is found.
            if (u.getPath().contains("albums")) return new MatrixCursor(new String[]{"_id", "album_art"});
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "artist", "title", "_data", "_display_name", "duration", "album_id"});
            c.addRow(new Object[]{1, "Ann", "Dawn", "/m/a", "a", 5000, 7});
            // The 900 ms row is added unless the selection is exactly "is_music != 0", so the
            // count of 2 in the library test holds only when that selection is used.
            if (!"is_music != 0".equals(sel)) c.addRow(new Object[]{2, "Tel", "Ring", "/m/r", "r", 900, 9});
            c.addRow(new Object[]{3, "Bob", "Dusk", "/m/b", "b", 5000, 8});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    MainActivity activity;
    BluetoothGatt gatt;
    final List<MediaPlayer> players = new ArrayList<>();
    volatile short mic;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Media.class, "media");
        // Only these two paths get media info, 5000 ms each.
        for (String p : new String[]{"/m/a", "/m/b"})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Records each MediaPlayer in creation order, so players.get(i) is the i-th song started.
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
        ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
            public int readInShortArray(short[] d, int off, int n, boolean b) {
                // Every sample of each read equals mic; the short sleep keeps the recording thread
                // from spinning.
                Arrays.fill(d, off, off + n, mic);
                try { Thread.sleep(2); } catch (InterruptedException e) { }
                return n;
            }
        });
        activity = Lights.start();
        Lights.found(A, "Desk");
        gatt = Lights.connect(A);
        Lights.click(activity, R.id.button_aural);
    }

    @After
    public void tearDown() { ShadowAudioRecord.clearSource(); }

    boolean on(int id) { return ((ToggleButton) activity.findViewById(id)).isChecked(); }
    ListView list() { return (ListView) activity.findViewById(R.id.music_listview); }
    View row(int i, int id) { return list().getChildAt(i).findViewById(id); }
    String song(int i) { return ((TextView) row(i, R.id.music_title)).getText() + "/" + ((TextView) row(i, R.id.music_artist)).getText(); }
    DataSource src(int i) { return shadowOf(players.get(i)).getDataSource(); }

    void loudness(int peak, String rgb) {
        // Reads the player's current Visualizer by reflection, since play makes a new one for each
        // song.
        Visualizer v = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "audioPlayer"), "mVisualizer");
        shadowOf(v).setSource(new ShadowVisualizer.VisualizerSource() {
            // Each byte is 128 + peak, so waveformLevel sees that peak: -128 becomes byte 0, |0 -
            // 128| = 128, level 100.
            public int getWaveForm(byte[] w) { Arrays.fill(w, (byte) (128 + peak)); return Visualizer.SUCCESS; }
        });
        // Fires the capture callback at once, so the bytes reach the light synchronously.
        shadowOf(v).triggerDataCapture();
        assertEquals(rgb, Lights.received(gatt));
    }

    void await(String rgb) throws InterruptedException {
        // The microphone thread sends asynchronously, so this polls up to 200 × 50 ms.
        for (int t = 0; t < 200 && !rgb.equals(Lights.received(gatt)); t++) Thread.sleep(50);
        assertEquals(rgb, Lights.received(gatt));
    }

    @Test
    public void libraryListsTheSongsCancelClosesItPlayWithNoneCheckedTurnsItOff() {
        Lights.click(activity, R.id.toggle_library);
        assertEquals(View.GONE, activity.findViewById(R.id.music_loading).getVisibility());
        assertEquals(2, list().getCount());
        assertEquals("Dawn/Ann", song(0));
        assertEquals("Dusk/Bob", song(1));
        Lights.click(activity, R.id.music_list_cancel);
        assertFalse(on(R.id.toggle_library));
        assertNull(list().getAdapter());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_loading).getVisibility());
        Lights.click(activity, R.id.toggle_library);
        Lights.click(activity, R.id.music_list_play);
        assertFalse(on(R.id.toggle_library));
        // With nothing checked, play starts no player.
        assertTrue(players.isEmpty());
    }

    @Test
    public void playPlaysTheCheckedSongsInTurnAndTheLightFollowsTheLoudness() {
        Lights.click(activity, R.id.toggle_library);
        row(0, R.id.music_check).performClick();
        row(1, R.id.music_check).performClick();
        Lights.click(activity, R.id.music_list_play);
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource("/m/a"), src(0));
        assertTrue(players.get(0).isPlaying());
        loudness(-128, "178,178,178");
        // 32 gives level 32 × 100 / 128 = 25, then 255 × 25 / 100 = 63.
        loudness(32, "63,63,63");
        Lights.idle(4100);
        // The completion listener started the second checked song.
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource("/m/b"), src(1));
        assertTrue(players.get(1).isPlaying());
        loudness(0, "0,0,0");
        // 127 gives level 99; 252 per channel totals 756, over the 535.5 cap, and is cut to 178.
        loudness(127, "178,178,178");
        Lights.idle(5100);
        // After the last song play finds no next index and only stops the player.
        assertFalse(players.get(1).isPlaying());
    }

    @Test
    public void micMakesTheLightFollowTheMicrophoneUntilTurnedOff() throws Exception {
        // |-32768| × 100 / 32767 rounds down to 100, capped at 100.
        mic = Short.MIN_VALUE;
        Lights.click(activity, R.id.toggle_mic);
        await("178,178,178");
        // 8192 × 100 / 32767 = 25, which gives 63.
        mic = 8192;
        await("63,63,63");
        Lights.click(activity, R.id.toggle_mic);
        mic = 32767;
        Thread.sleep(300);
        // stop joins the thread, so the louder value after it is never sent.
        assertEquals("63,63,63", Lights.received(gatt));
    }

    @Test
    public void destroyingTheActivityStopsTheMicrophoneAndThePlayer() {
        RecordAudio rec = ReflectionHelpers.getField(activity, "recordAudio");
        Lights.click(activity, R.id.toggle_mic);
        activity.onDestroy();
        assertFalse(rec.isRecording());
        activity = Lights.start();
        Lights.click(activity, R.id.button_aural);
        Lights.click(activity, R.id.toggle_library);
        row(0, R.id.music_check).performClick();
        Lights.click(activity, R.id.music_list_play);
        activity.onDestroy();
        // END is the shadow's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void turningOneToggleOnTurnsTheOtherOff() {
        RecordAudio rec = ReflectionHelpers.getField(activity, "recordAudio");
        Lights.click(activity, R.id.toggle_library);
        row(0, R.id.music_check).performClick();
        Lights.click(activity, R.id.music_list_play);
        Lights.click(activity, R.id.toggle_mic);
        // Turning the microphone on turns the library toggle off and stops the player; turning the
        // library on stops the microphone.
        assertFalse(on(R.id.toggle_library));
        assertFalse(players.get(0).isPlaying());
        assertTrue(rec.isRecording());
        Lights.click(activity, R.id.toggle_library);
        assertFalse(on(R.id.toggle_mic));
        assertFalse(rec.isRecording());
    }
}
