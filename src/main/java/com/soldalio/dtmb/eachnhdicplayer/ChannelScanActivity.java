/*
 * onCreate sizes the progress bar to the number of band steps and starts scan on its own thread.
 * scan tunes each 8 MHz step in turn and posts one UI update per step. It collects locked
 * frequencies locally and writes them to PlayerSettings once the loop ends. The volatile scanning
 * flag is the only state the UI thread and the scan thread share: close or destroy clears it, and
 * the loop checks it before each tune. PlaybackActivity rereads the saved list in
 * onActivityResult.
 */
package com.soldalio.dtmb.eachnhdicplayer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldalio.usbtuner.Bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Tunes each frequency of the DTMB band on a background thread, shows the ones that lock with
 * their signal quality and saves them as the channel list.
 */
public class ChannelScanActivity extends Activity {
    /**
     * The scanned band runs in MHz from FIRST_MHZ to LAST_MHZ in STEP_MHZ steps, and both ends are
     * included.
     */
    static final int FIRST_MHZ = 474;
    static final int LAST_MHZ = 858;
    static final int STEP_MHZ = 8;

    final PlayerSettings settings = new PlayerSettings();
    ProgressBar progressBar;
    TextView statusView;
    ArrayAdapter<String> found;
    Thread scanThread;
    /**
     * Written on the UI thread and read by the scan thread, so it is volatile.
     */
    volatile boolean scanning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_scan);
        progressBar = (ProgressBar) findViewById(R.id.scan_progress);
        // One progress tick per frequency: (858 - 474) / 8 + 1 = 49 steps.
        progressBar.setMax((LAST_MHZ - FIRST_MHZ) / STEP_MHZ + 1);
        statusView = (TextView) findViewById(R.id.scan_status);
        found = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        ((ListView) findViewById(R.id.scan_found)).setAdapter(found);
        findViewById(R.id.scan_close).setOnClickListener(new ChannelScanCloseClickListener(this));

        scanning = true;
        scanThread = new Thread(this::scan);
        scanThread.start();
    }

    // Whatever was found is saved, also when the scan is stopped early.
    void scan() {
        List<Integer> channels = new ArrayList<>();
        Bridge bridge = Bridge.getBridge();
        // The flag is checked before every tune, so a stop takes effect between frequencies, never
        // in the middle of a Tune call.
        for (int mhz = FIRST_MHZ; scanning && mhz <= LAST_MHZ; mhz += STEP_MHZ) {
            // The final copies let the posted lambda capture this step's values rather than the
            // loop variable.
            final int freq = mhz;
            boolean locked = bridge.Tune(mhz, 8000, 1);
            // Quality is read only after a lock and stays 0 otherwise.
            final int quality = locked ? bridge.GetSignalQuality() : 0;
            if (locked)
                channels.add(mhz);
            runOnUiThread(() -> {
                progressBar.incrementProgressBy(1);
                statusView.setText(getString(R.string.str_scan_progress, freq));
                if (locked)
                    found.add(getString(R.string.str_scan_found, freq, quality));
            });
        }
        // Runs on the scan thread after the loop, whether it finished or was stopped.
        settings.setChannels(this, channels);
        runOnUiThread(() -> statusView.setText(getString(R.string.str_scan_done, channels.size())));
    }

    void cleanUp() {
        scanning = false;
        try {
            // Waits at most 2000 ms. If a tune is still blocking, onDestroy carries on without the
            // thread having ended.
            scanThread.join(2000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void onDestroy() {
        cleanUp();
        super.onDestroy();
    }
}
