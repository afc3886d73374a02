/*
 * Checks what MainActivity shows at start and in its panels. That covers the warning popup, the
 * alert when Bluetooth is off, the settings links and their asset pages, reopening panels and the
 * dated log file. Pages open in an alert dialog whose view is a WebView, and dialogPage reads the
 * URL that view loaded last.
 */
package com.dalriza.zevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static String dialogPage() {
        // Reads the newest alert dialog, so it must be called right after the click that opens the
        // page.
        return shadowOf((WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getLastLoadedUrl();
    }

    @Test
    public void startsWithTheWarningPopup() {
        MainActivity activity = Lights.start();
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // The popup is already showing once the activity is set up.
        assertTrue(popup.isShowing());

        popup.getContentView().findViewById(R.id.warningtermsofuse).performClick();
        assertEquals("file:///android_asset/termsofuse.htm", dialogPage());

        popup.getContentView().findViewById(R.id.iagree_button).performClick();
        // Agreeing dismisses the popup.
        assertFalse(popup.isShowing());
    }

    @Test
    public void withoutBluetoothTheAlertShowsAndOkFinishes() {
        MainActivity activity = Lights.start(false);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to start Bluetooth LE.", shadowOf(alert).getMessage());

        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Lights.idle(10);
        // The neutral button finishes the activity once the looper has idled briefly.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSettingsPanelLinks() throws Exception {
        MainActivity activity = Lights.start();
        Lights.click(activity, R.id.button_settings);
        assertEquals("Version: 1.5.9", ((TextView) activity.findViewById(R.id.zevoversion)).getText().toString());

        Lights.click(activity, R.id.onlinedoclink);
        // The online link starts an ACTION_VIEW intent for the documentation page.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://docs.lighting.example/product-documents", intent.getDataString());

        for (String page : new String[]{"foss", "termsofuse"}) {
            Lights.click(activity, page.equals("foss") ? R.id.acknowledgements : R.id.termsofuse);
            assertEquals("file:///android_asset/" + page + ".htm", dialogPage());
            // The asset must exist and hold bytes, so the dialog has a page to show.
            assertTrue(activity.getAssets().open(page + ".htm").available() > 0);
        }
    }

    @Test
    public void aPanelThatDevicesClosedOpensAgainWithOneTap() {
        MainActivity activity = Lights.start();
        float footerTop = activity.findViewById(R.id.main_footer).getY();
        int[][] panels = {{R.id.button_hue, R.id.pannel_hue}, {R.id.button_aural, R.id.pannel_aural},
                {R.id.button_settings, R.id.pannel_settings}};
        // Each panel is opened, closed by the devices button, then reopened with one more tap. A
        // panel at or below the footer's top counts as closed.
        for (int[] p : panels) {
            View panel = activity.findViewById(p[1]);
            Lights.click(activity, p[0]);
            Lights.click(activity, R.id.button_devices);
            assertTrue(panel.getY() + " " + footerTop, panel.getY() >= footerTop);
            Lights.click(activity, p[0]);
            assertTrue(panel.getY() + " " + footerTop, panel.getY() < footerTop);
        }
    }

    @Test
    public void loggerWritesTheDatedLogFile() throws Exception {
        MainActivity activity = Lights.start();
        Logger.i(MainActivity.TAG, "light test line");
        File log = new File(activity.getExternalFilesDir(null),
                "Zevo_Logs_" + new SimpleDateFormat("dd-MM-yyyy").format(new Date()) + ".txt");
        String text = "";
        // The line may be written after Logger.i returns, so the file is re-read up to 100 times
        // at 50 ms.
        for (int i = 0; i < 100 && !text.contains("light test line"); i++) {
            Thread.sleep(50);
            text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        // (?s) lets .* span line breaks, and the line must carry an hours, minutes and seconds
        // stamp.
        assertTrue(text, text.matches("(?s).*Logged at: \\d\\d:\\d\\d:\\d\\d: light test line.*"));
    }
}
