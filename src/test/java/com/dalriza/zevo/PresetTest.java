/*
 * Runs the preset effects of the hue panel and checks the colour stream the fake light receives.
 * Setup connects a light and swaps its gatt callback for one that records every write into w as
 * "r,g,b". It then opens the preset pie chart, where tap picks a slice by touching inside it. The
 * writes arrive while the test thread sleeps, so w is synchronized and the helpers read copies of
 * it. sample, waitFor and next time that stream with real sleeps, and close stops any running
 * preset so it can't write into the next test.
 */
package com.dalriza.zevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.data.PieData;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PresetTest {
    final List<String> w = Collections.synchronizedList(new ArrayList<>());
    MainActivity a;

    @Before
    public void open() {
        a = Lights.start();
        Lights.found(Lights.A, "Desk");
        shadowOf(Lights.connect(Lights.A)).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
                StringBuilder b = new StringBuilder();
                // The bytes are joined as unsigned values, so 0xFF reads as 255.
                for (byte v : c.getValue()) b.append(b.length() > 0 ? "," : "").append(v & 0xFF);
                w.add(b.toString());
            }
        });
        Lights.click(a, R.id.button_hue);
        // The hue panel opens first, and then its preset button shows the chart.
        Lights.click(a, R.id.preset_button);
    }

    @After
    public void close() {
        a.onNothingSelected();
        Lights.stopPresets(a);
    }

    static void touch(View v, float x, float y) {
        // Down and then up at the same point, with no time between them, make a plain tap.
        for (int act : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, x, y, 0));
    }

    void tap(int slice) {
        View c = a.findViewById(R.id.chart1);
        // Touches at 60 percent of the smaller half side from the centre. Slice 0 sits at 270
        // degrees, straight up since y grows downward, and each next slice lies 90 degrees
        // clockwise. For a 400 by 300 chart, r is 90 and slice 1 is at 360 degrees, the point
        // (290, 150).
        float x = c.getWidth() / 2f, y = c.getHeight() / 2f, r = Math.min(x, y) * .6f;
        double t = Math.toRadians(270 + 90 * slice);
        // A zero radius means the chart has no size yet, and the touch would miss every slice.
        assertTrue(r > 0);
        touch(c, x + r * (float) Math.cos(t), y + r * (float) Math.sin(t));
    }

    List<String> snap() {
        synchronized (w) { return new ArrayList<>(w); }
    }

    List<String> sample(long ms) throws Exception {
        // Clears first so the result holds only the writes made during the window.
        w.clear();
        Thread.sleep(ms);
        return snap();
    }

    String last() {
        List<String> s = snap();
        return s.isEmpty() ? "" : s.get(s.size() - 1);
    }

    void waitFor(String seq) throws Exception {
        // Polls up to 100 times at 50 ms, about 5 s. seq must appear as a run of consecutive
        // writes in the space-joined list.
        for (int i = 0; i < 100 && !String.join(" ", snap()).contains(seq); i++) Thread.sleep(50);
        assertTrue(seq + " in " + snap(), String.join(" ", snap()).contains(seq));
    }

    /** Returns right after the next write, when the preset task has just begun its wait. */
    void next() throws Exception {
        // Spins in 1 ms sleeps, up to about 3 s, until w grows by a write.
        for (int n = w.size(), i = 0; i < 3000 && w.size() == n; i++) Thread.sleep(1);
    }

    static void assertInTurn(List<String> order, List<String> s) {
        for (int i = 1; i < s.size(); i++)
            assertEquals(s.toString(), (order.indexOf(s.get(i - 1)) + 1) % order.size(), order.indexOf(s.get(i)));
    }

    void assertStopped(String... tail) throws Exception {
        // After 150 ms the newest writes must equal tail, and a further 150 ms window must stay
        // empty.
        Thread.sleep(150);
        List<String> s = snap();
        assertEquals(Arrays.asList(tail), s.subList(s.size() - tail.length, s.size()));
        assertEquals(Collections.emptyList(), sample(150));
    }

    @Test
    public void eachSliceRunsItsPresetAndTappingItAgainStopsIt() throws Exception {
        assertEquals(Arrays.asList("STROBE", "FADE", "FLASH", "SMOOTH"),
                ((PieData) ReflectionHelpers.getField(a.findViewById(R.id.chart1), "data")).getXVals());
        tap(0);
        Set<String> seen = new HashSet<>();
        for (String s : sample(400)) {
            String[] v = s.split(",");
            // Strobe writes only greys, with red, green and blue equal, and must produce more than
            // three distinct greys in 400 ms.
            assertTrue(s, v[0].equals(v[1]) && v[1].equals(v[2]));
            seen.add(s);
        }
        assertTrue(seen.toString(), seen.size() > 3);
        tap(1);
        // Fade moves red down and green up by one per write.
        waitFor("255,0,0 254,1,0 253,2,0 252,3,0");
        Lights.click(a, R.id.rabbit_button);
        waitFor("0,0,255 1,0,255 2,0,255");
        tap(3);
        // Smooth moves by 5 per write from red toward green.
        waitFor("255,0,0 250,5,0 245,10,0 240,15,0 235,20,0 230,25,0 225,30,0 220,35,0");
        tap(2);
        waitFor("0,0,0 255,0,0");
        tap(2);
        assertStopped("0,0,0");
    }

    @Test
    public void flashSendsTheSevenColoursInTurnAfterReopeningHueAndStopsWhenTheFlagDrops() throws Exception {
        List<String> c = Arrays.asList("255,0,0", "0,255,0", "255,255,255", "0,0,255", "255,255,0", "64,224,208", "255,0,255");
        Lights.click(a, R.id.rabbit_button);
        tap(2);
        waitFor(String.join(" ", c));
        Lights.click(a, R.id.button_hue);
        Thread.sleep(300);
        assertInTurn(c, sample(400));
        // Waits write by write until the last one sent is red, then stops the preset.
        for (int i = 0; i < 50 && !"255,0,0".equals(last()); i++) next();
        Lights.stopPresets(a);
        assertStopped("0,0,0");
    }

    @Test
    public void turtleRabbitAndSpeedBarSetThePace() throws Exception {
        List<String> round = new ArrayList<>();
        int[][] o = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}};
        for (int i = 0; i < 150; i++) {
            int[] f = o[i / 50], t = o[(i / 50 + 1) % 3];
            // Each leg is 50 steps, going red to green to blue, in integer maths that truncates
            // toward zero. Step 1 gives 255 + (-255) * 1 / 50 = 250 and 255 * 1 / 50 = 5, so
            // "250,5,0".
            round.add(f[0] + (t[0] - f[0]) * (i % 50) / 50 + "," + (f[1] + (t[1] - f[1]) * (i % 50) / 50)
                    + "," + (f[2] + (t[2] - f[2]) * (i % 50) / 50));
        }
        tap(3);
        waitFor("255,0,0 250,5,0");
        next();
        Lights.click(a, R.id.rabbit_button);
        waitFor(String.join(" ", round));
        int fast = sample(500).size();
        Lights.click(a, R.id.turtle_button);
        int slow = sample(500).size();
        View bar = a.findViewById(R.id.seekbar_preset);
        // Touching the bar's right end sets its speed. The counts from rabbit and from the dragged
        // bar must each be over twice the turtle count, and turtle must write more than 5 times.
        touch(bar, bar.getWidth(), bar.getHeight() / 2f);
        int dragged = sample(500).size();
        assertTrue(fast + " " + slow + " " + dragged, fast > 2 * slow && dragged > 2 * slow && slow > 5);
    }

    @Test
    public void aSpeedChangeLeavesOnlyTheNewRunWriting() throws Exception {
        List<String> fade = new ArrayList<>(), s = new ArrayList<>();
        for (int k = 0; k < 5; k++)
            for (int i = 255; i >= 0; i--) {
                // Builds the five fade legs, keeping each colour once in first-seen order. The
                // dropped repeats between legs keep every index unique for assertInTurn.
                int[][] v = {{i, 255 - i, 0}, {0, i, 255 - i}, {255 - i, 0, 255}, {255, 255 - i, 255}, {255, i, i}};
                String c = v[k][0] + "," + v[k][1] + "," + v[k][2];
                if (!fade.contains(c)) fade.add(c);
            }
        tap(1);
        waitFor("255,0,0 254,1,0");
        Lights.click(a, R.id.rabbit_button);
        Thread.sleep(200);
        next();
        Lights.click(a, R.id.turtle_button);
        // Equal neighbours are merged, and the run must then follow the fade order without jumps.
        // Writes from two runs interleaving would break that order.
        for (String c : sample(800)) if (s.isEmpty() || !c.equals(s.get(s.size() - 1))) s.add(c);
        assertTrue(s.toString(), s.size() > 20);
        assertInTurn(fade, s);
    }

    @Test
    public void switchingBackToColorStopsThePresetAndResendsThePickedColour() throws Exception {
        tap(2);
        waitFor("0,0,0 255,0,0");
        Lights.click(a, R.id.color_button);
        // Stopping sends black, then the picked colour at 70 percent, which is 178.
        assertStopped("0,0,0", "178,178,178");
    }
}
