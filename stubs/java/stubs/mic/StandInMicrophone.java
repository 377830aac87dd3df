package stubs.mic;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import model.DeviceModels;

import static model.DeviceModels.MV5;
import static model.DeviceModels.MV7;
import static model.DeviceModels.MV88_PLUS;
import static model.DeviceModels.MVI;
import static model.DeviceModels.VENDOR_ID;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stands in for one of the maker's USB microphones (MV5, MV51, MVi, MV88+, MV7) on Robolectric's
 * USB shadows: its descriptors (an audio control and streaming interface and a HID interface with
 * an interrupt IN and OUT endpoint) and the text commands its DSP answers on the HID interface.
 * Every setting lives in values, blocks and ee, so a command that changes one is answered with
 * the new value, and a later query reads it back. ShadowMicConnection carries the HID reports.
 */
public final class StandInMicrophone {
    static final Map<String, StandInMicrophone> attached = new HashMap<>();
    static int deviceCount;

    public final int productId;
    public final UsbDevice device;
    /**
     * The MV88+ and MV7 answer "key=value"; the others answer a query with the bare value and a
     * change with "OK".
     */
    public final boolean textReplies;
    /** Named settings and identity strings, by command key. */
    public final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());
    /** DSP blocks by number; a block that is not here fails. */
    public final Map<Integer, String> blocks = Collections.synchronizedMap(new HashMap<Integer, String>());
    /** EEPROM contents, read with getEE. */
    public final byte[] ee = new byte[0x10000];
    /** Every command received, in order, without its NUL padding. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    final LinkedBlockingQueue<String> replies = new LinkedBlockingQueue<>();

    StandInMicrophone(int productId, UsbDevice device) {
        this.productId = productId;
        this.device = device;
        this.textReplies = productId == MV88_PLUS || productId == MV7;
        values.put("dspMode", "1");
        if (textReplies) {
            values.put("inputGain", "18.0");
            values.put("volume", "-6.0");
            values.put("lock", "off");
            values.put("micMute", "off");
            values.put("fwVersion", "1.2.3");
            values.put("dspVersion", "2.0.1");
            values.put("pkgVersion", "1.4.0");
            values.put("serialNum", "0123456789ABCDEF");
            values.put("getSAPSN", "S12345ABCDE");
            values.put("interfaceId", "0.1.0");
            values.put("su", "");
            // compressor, limiter and monitor mix registers
            blocks.put(0x19, "00000000");
            blocks.put(0x1F, "00000000");
        }
        if (productId == MV7) {
            values.put("dimMode", "off");
            values.put("meterMode", "off");
            blocks.put(0x22, "002026F3004026E7");
            blocks.put(0x31, "00000000");
            blocks.put(0x02, "0000000000800000");
            blocks.put(0x03, "0000000000800000");
            blocks.put(0x21, "009B292E");
        } else if (productId == MV88_PLUS) {
            blocks.put(0x22, "004026E7004026E7");
            for (int block = 0x13; block <= 0x17; block++) {
                blocks.put(block, "00000004");
            }
            blocks.put(0x07, "00800000000000000000000000000000");
            blocks.put(0x06, "00000005");
            blocks.put(0x0A, "0080000000000000");
            blocks.put(0x20, "00000004");
        } else {
            blocks.put(0x1F, "0080000000000000");
            blocks.put(0x1D, "00000000");
            blocks.put(0x0B, "00800000007FF25900000DA7");
            blocks.put(0x29, "0080000000002000");
            // the 0 dB entry of each band
            blocks.put(0x23, "00800000FF04BD12007B58FB00FB42EEFF84A705");
            blocks.put(0x24, "0080000000000000000000000000000000000000");
            blocks.put(0x25, "0080000000000000000000000000000000000000");
            blocks.put(0x26, "0080000000000000000000000000000000000000");
            blocks.put(0x27, "00800000FFD8A1AA00181BB200275E56FFE7E44E");
        }
        if (productId == MVI) {
            blocks.put(0x2B, "00800000007FF25900000DA7");
            // version words at 0x2182 and 0x5D82
            ee[0x2182] = 0x01;
            ee[0x2183] = 0x00;
            ee[0x2184] = 0x01;
            ee[0x2185] = 0x63;
            ee[0x5D82] = 0x01;
            ee[0x5D83] = 0x00;
            ee[0x5D84] = 0x00;
            ee[0x5D85] = 0x01;
        }
    }

    /**
     * Plugs in a microphone of the model, with USB permission granted.
     */
    public static StandInMicrophone attach(int productId) {
        String name = String.format(Locale.US, "/dev/bus/usb/001/%03d", ++deviceCount);
        UsbEndpoint isoIn = new UsbEndpoint(0x81, 0x05, 192, 1);
        UsbEndpoint hidIn = new UsbEndpoint(0x83, 0x03, 64, 1);
        UsbEndpoint hidOut = new UsbEndpoint(0x04, 0x03, 64, 1);
        UsbInterface control = new UsbInterface(0, 0, null, 1, 1, 0);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface streamingIdle = new UsbInterface(1, 0, null, 1, 2, 0);
        streamingIdle.setEndpoints(new Parcelable[0]);
        UsbInterface streaming = new UsbInterface(1, 1, null, 1, 2, 0);
        streaming.setEndpoints(new Parcelable[] {isoIn});
        UsbInterface hid = new UsbInterface(2, 0, null, 3, 0, 0);
        hid.setEndpoints(new Parcelable[] {hidIn, hidOut});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, streamingIdle, streaming, hid});
        final String serial = "0123456789ABCDEF";
        UsbDevice device = new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, "Stand-in",
                productName(productId), "1.00", new UsbConfiguration[] {configuration}, serial,
                false, true, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        StandInMicrophone mic = new StandInMicrophone(productId, device);
        synchronized (attached) {
            attached.put(name, mic);
        }
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return mic;
    }

    public void detach() {
        synchronized (attached) {
            attached.remove(device.getDeviceName());
        }
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).removeUsbDevice(device);
    }

    static StandInMicrophone find(UsbDevice device) {
        synchronized (attached) {
            return device != null ? attached.get(device.getDeviceName()) : null;
        }
    }

    /**
     * The product name that the app's code compares with: the maker's name before the model, as
     * the product name table of AudioDeviceReal (its one static String method) gives them.
     */
    public static String productName(int productId) {
        try {
            for (Method table : Class.forName("com.galrera.motiv.usbaudiolib.AudioDeviceReal").getDeclaredMethods()) {
                if (table.getReturnType() == String.class && Modifier.isStatic(table.getModifiers())) {
                    table.setAccessible(true);
                    return ((String) table.invoke(null, MV5)).replace(DeviceModels.getModelName(VENDOR_ID, MV5), DeviceModels.getModelName(VENDOR_ID, productId));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("AudioDeviceReal has no product name table");
    }


    /**
     * Takes one OUT report: the command runs to the first NUL.
     */
    void receive(byte[] report, int offset, int length) {
        if (length > 1 && report[offset] >= 0x01 && report[offset] <= 0x05) {
            flash(report, offset, length);
            return;
        }
        int end = offset;
        while (end < offset + length && report[end] != 0) {
            end++;
        }
        String command = new String(report, offset, end - offset, StandardCharsets.US_ASCII).trim();
        if (command.isEmpty()) {
            return;
        }
        received.add(command);
        replies.add(answer(command));
    }

    /**
     * @return the next IN report, or null when none comes within timeoutMs
     */
    byte[] nextReport(int timeoutMs) {
        try {
            String reply = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
            return reply != null ? reply.getBytes(StandardCharsets.US_ASCII) : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    String answer(String command) {
        String[] words = command.split(" ");
        String key = words[0];
        if (key.equals("bootDSP")) {
            return "dspBooted";
        }
        if (key.equals("getBlock") && words.length == 2) {
            return reportBlock(Integer.parseInt(words[1], 16));
        }
        if (key.equals("setBlock") && words.length == 3) {
            int block = Integer.parseInt(words[1], 16);
            if (!blocks.containsKey(block)) {
                return "[Failed]";
            }
            blocks.put(block, words[2]);
            return reportBlock(block);
        }
        if (key.equals("getEE") && words.length == 3) {
            int address = Integer.parseInt(words[1], 16);
            int count = Integer.parseInt(words[2]);
            StringBuilder line = new StringBuilder(String.format(Locale.US, "%04X:", address));
            for (int i = 0; i < count; i++) {
                line.append(String.format(Locale.US, " %02X", ee[(address + i) & 0xFFFF] & 0xFF));
            }
            return line.toString();
        }
        String argument = words.length > 1 ? words[1] : null;
        if (key.contains("=")) {
            argument = key.substring(key.indexOf('=') + 1);
            key = key.substring(0, key.indexOf('='));
        }
        if (!values.containsKey(key)) {
            return "No such command: " + command;
        }
        if (argument != null) {
            values.put(key, argument);
            if (!textReplies) {
                return "OK";
            }
        }
        String value = values.get(key);
        if (!textReplies) {
            return value;
        }
        if (key.equals("inputGain") || key.equals("volume")) {
            return key + "=" + value + "dB";
        }
        return key + "=" + value;
    }

    /** The firmware its bootloader was sent (stubs/native/bootloader.c), by offset. */
    public final java.io.ByteArrayOutputStream firmware = new java.io.ByteArrayOutputStream();
    /** The bootloader requests received, by command byte: 1 enter, 2 erase, 3 write, 4 verify, 5 end. */
    public final List<Integer> bootloaderSteps = Collections.synchronizedList(new ArrayList<Integer>());

    /**
     * Takes one bootloader request [command, length, payload...] and acknowledges it with
     * [command, 0]; a write stores its bytes, a verify fails (status 1) when the CRC-32 of the
     * stored bytes differs.
     */
    void flash(byte[] report, int offset, int length) {
        int command = report[offset];
        int size = Math.min(report[offset + 1] & 0xFF, length - 2);
        java.nio.ByteBuffer payload = java.nio.ByteBuffer.wrap(report, offset + 2, size);
        int status = 0;
        bootloaderSteps.add(command);
        synchronized (firmware) {
            if (command == 0x01) {
                firmware.reset();
            } else if (command == 0x03 && size >= 4) {
                payload.getInt();
                firmware.write(report, offset + 6, size - 4);
            } else if (command == 0x04 && size >= 12) {
                int start = payload.getInt();
                int count = payload.getInt();
                java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                byte[] stored = firmware.toByteArray();
                if (start + count > stored.length) {
                    status = 1;
                } else {
                    crc.update(stored, start, count);
                    status = (int) crc.getValue() == payload.getInt() ? 0 : 1;
                }
            }
        }
        replies.add(new String(new char[] {(char) command, (char) status}));
    }

    String reportBlock(int block) {
        String value = blocks.get(block);
        return value != null ? String.format(Locale.US, "block %02X %s", block, value) : "[Failed]";
    }
}
