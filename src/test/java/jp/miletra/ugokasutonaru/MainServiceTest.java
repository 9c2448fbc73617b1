package jp.miletra.ugokasutonaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {
    private final ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void sounds() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(Android.sound(R.raw.sound_1), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private static boolean fired() {
        Android.idle();
        return Android.broadcastSent(2);
    }

    /** Arms with no delay, safe time or vibrator and tilts the device past the threshold. */
    private void raiseTheAlarm(int soundTime) throws InterruptedException {
        Android.addTiltSensors();
        service.get().start(0, 0, 0, soundTime, 0, 69, 5);
        Android.arm();
        Android.tilt(20);
        assertTrue(fired());
    }

    @Test
    public void aTiltMustReachTheThresholdAndLastTheSafeTime() throws Exception {
        Android.addTiltSensors();
        service.get().start(0, 1, 0, 0, 0, 69, 5); // 51 - (69 + 1) / 2 = 16 degrees for 1 s
        Android.arm();
        Android.tilt(15.5);
        Thread.sleep(1100);
        Android.tilt(15.5);
        assertFalse(fired());
        Android.tilt(16.5);
        assertFalse(fired());
        Android.tilt(0);
        Thread.sleep(1100);
        Android.tilt(16.5);
        assertFalse(fired());
        Thread.sleep(1100);
        Android.tilt(16.5);
        assertTrue(fired());
    }

    @Test
    public void theAlarmOffAndTheVibratorOffDoNeither() throws Exception {
        raiseTheAlarm(0);
        assertTrue(players.isEmpty());
        assertFalse(shadowOf(Android.vibrator()).isVibrating());
        Android.await(() -> Android.broadcastSent(3));
        assertFalse(Android.overlayShown());
    }

    @Test
    public void anAlarmTimeOf61NeverStopsUntilTheServiceIsDestroyed() throws Exception {
        raiseTheAlarm(61);
        Thread.sleep(1500);
        Android.idle();
        assertFalse(Android.broadcastSent(3));
        assertTrue(players.get(0).isPlaying());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        service.destroy();
        assertFalse(Android.overlayShown());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        assertEquals(0, Android.notifications().size());
    }

    @Test
    public void withoutTheSensorsAToastSaysItCannotWork() {
        service.get().start(0, 0, 0, 0, 0, 69, 5);
        assertEquals("お使いの機種はセンサーがサポートされていないため作動しません", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(Android.sensors()).hasListener(service.get()));
    }
}
