package jp.miletra.ugokasutonaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * Android's part, played over Robolectric for the tests and the start example: the device's tilt
 * sensors, the MainService that a bind reaches, and the main looper.
 */
final class Android {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    static void addTiltSensors() {
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    /** Creates MainService and hands its binder to the binds that reach it, as Android does. */
    static ServiceController<MainService> service() {
        ServiceController<MainService> service = Robolectric.buildService(MainService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), MainService.class), service.get().onBind(null));
        return service;
    }

    static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return screen;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Readings of a device tilted forward by the given degrees from lying flat, facing north. */
    static void tilt(double degrees) {
        double c = Math.cos(Math.toRadians(degrees)), s = Math.sin(Math.toRadians(degrees));
        send(Sensor.TYPE_ACCELEROMETER, 0, -9.81 * s, 9.81 * c);
        send(Sensor.TYPE_MAGNETIC_FIELD, 0, 22 * c + 40 * s, 22 * s - 40 * c);
    }

    private static void send(int type, double x, double y, double z) {
        Sensor sensor = sensors().getDefaultSensor(type);
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] {(float) x, (float) y, (float) z}).build());
    }

    /** Runs the main looper until the condition holds, for the service's real timers. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** Waits for broadcast 1 and sends flat readings until the baseline is taken and the overlay shows. */
    static void arm() throws InterruptedException {
        await(() -> broadcastSent(1));
        await(() -> {
            tilt(0);
            return overlayShown();
        });
    }

    static boolean overlayShown() {
        WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view.getId() == R.id.overlay_textView) {
                return true;
            }
        }
        return false;
    }

    /** The media player's source for a raw sound, as the app addresses it. */
    static DataSource sound(int rawId) {
        return DataSource.toDataSource(app(), Uri.parse("android.resource://jp.miletra.ugokasutonaru/" + rawId));
    }

    static Vibrator vibrator() {
        return (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
    }

    static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    static boolean broadcastSent(int messageId) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        synchronized (sent) { // the service's timer threads add to it
            for (Intent intent : sent) {
                if (intent.getIntExtra("message_id", 0) == messageId) {
                    return true;
                }
            }
        }
        return false;
    }
}
