/*
 * The tuner is attached first, then the player is started and the main looper is pumped for one
 * second. If the player asked for an activity with a result, the scan screen is run for three
 * seconds and closed, and RESULT_CANCELED is handed back to the player. Then the player runs, and
 * its channel, status and clock texts are printed.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.soldalio.dtmb.eachnhdicplayer.ChannelScanActivity;
import com.soldalio.dtmb.eachnhdicplayer.PlaybackActivity;
import com.soldalio.dtmb.eachnhdicplayer.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the player under Robolectric, the host here, with the tuner stand-in attached: it does
 * the host's part only (running the main looper, starting the activity the player asks for and
 * handing back its result), prints what the screen shows and saves it as target/player.png.
 * Run with README's start command; seconds to run: the property player.seconds (default 8).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartPlayer {
    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void start() throws Exception {
        UsbTuner.attach(RuntimeEnvironment.getApplication(), false, true);
        ActivityController<PlaybackActivity> player = Robolectric.buildActivity(PlaybackActivity.class).setup();
        PlaybackActivity activity = player.get();
        run(1000);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult() == null ? null
                : shadowOf(activity).peekNextStartedActivity();
        if (scan != null) {
            ActivityController<ChannelScanActivity> scanner =
                    Robolectric.buildActivity(ChannelScanActivity.class, scan).setup();
            run(3000);
            System.out.println("scan: " + text(scanner.get(), R.id.scan_status));
            scanner.get().findViewById(R.id.scan_close).performClick();
            scanner.pause().stop().destroy();
            shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, null);
        }
        run(Long.getLong("player.seconds", 8) * 1000);
        System.out.println("channel: " + text(activity, R.id.channel_info));
        System.out.println("status: " + text(activity, R.id.status));
        System.out.println("clock: " + text(activity, R.id.clock));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/player.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/player.png");
        player.pause().stop().destroy();
    }
}
