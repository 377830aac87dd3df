/*
 * Gives each protocol test a fresh AppServicesImpl connected to a StandInMicrophone over a
 * Robolectric USB connection (ShadowMicConnection). The subclass attaches mic before calling
 * connect(). The protocol threads run for real, so tests wait with until() for a condition, or
 * with logged() for a message under the AdvancedParamsBase tag. After each test the services are
 * shut down and the microphone detached.
 */
package dsp;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import services.AppServicesImpl;
import stubs.mic.ShadowMicConnection;
import stubs.mic.StandInMicrophone;

/**
 * Connects AppServices to a stand-in microphone. The protocol threads run for real, so the tests
 * wait for what the microphone reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowMicConnection.class)
public abstract class StandInMicBase {
    /**
     * Set by the subclass before connect(), which reads its device.
     */
    public StandInMicrophone mic;
    public AppServicesImpl services;

    /**
     * Needs mic to be attached first. The device is opened through the application's UsbManager,
     * whose connection the configured shadow provides.
     */
    public void connect() throws IOException {
        services = new AppServicesImpl();
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        services.connect(mic.device, usbManager.openDevice(mic.device));
    }

    @After
    public void disconnect() {
        // A test can fail before connect() has run, so each part is cleaned up only if it exists.
        if (services != null) {
            services.shutdown();
        }
        if (mic != null) {
            mic.detach();
        }
    }

    /**
     * @return whether the condition came true within 10 s
     */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Checks every 20 ms for up to 10 s.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        // One last check after the deadline, so a condition that came true during the final sleep
        // still counts.
        return condition.getAsBoolean();
    }

    public static boolean logged(String message) {
        // Only messages under the AdvancedParamsBase tag are searched, and a substring is enough
        // to match.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdvancedParamsBase")) {
            if (item.msg.contains(message)) {
                return true;
            }
        }
        return false;
    }
}
