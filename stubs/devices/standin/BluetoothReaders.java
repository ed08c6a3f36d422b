/*
 * Stand-in for the Bluetooth identity-card readers (devices): each paired reader answers on the
 * Robolectric Bluetooth socket that the app connects to it, in its own protocol, with the card
 * laid on it.
 *
 * Both protocols carry the card in the security module's frame: AA AA AA 96 69, a big-endian
 * length (the bytes after it), the status 00 00 SW (9F card found, 90 done), the body and an XOR
 * check over the length, status and body. Reading the card gives the body 01 00 04 00 (text and
 * photo lengths), the 256 text bytes and the 1024 photo bytes.
 *  - TYPE_SDK ("SS-" and ten digits, read through com.dallavex.IdCardReader): the request is eight
 *    0x55 bytes, 04, a little-endian length n (its own two bytes and the command's), the command
 *    (00 0A 04 reads the card), a CRC-16 (polynomial 0x1021, start 0, little-endian) over the
 *    length and command, and 06; the answer has
 *    the same frame around 00 0A 04, a 00 status byte and the module's frame. A bad CRC or another
 *    command gets the frame around the status 01 alone.
 *  - TYPE_SERIAL ("CVR-100B", "IDCReader", "COM2", "BOLUTEK", read by ReaderConnector): the
 *    module's commands themselves, AA AA AA 96 69 00 03 and 20 01 (find the card), 20 02 (select
 *    it) or 30 01 (read it) with the XOR check; without a card the find answers SW 80.
 *
 * Use: @Config(shadows = BluetoothReaders.Socket.class), then pair(...) a reader.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BluetoothReaders {
    public static final int TYPE_SDK = 1;
    public static final int TYPE_SERIAL = 2;

    private static final Map<String, BluetoothReaders> READERS = new HashMap<>();

    private final int type;
    private volatile IdCard card;

    private BluetoothReaders(int type) {
        this.type = type;
    }

    /**
     * Switches Bluetooth on, pairs a reader of the type under the name and address, and returns it.
     */
    public static BluetoothReaders pair(int type, String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        BluetoothReaders reader = new BluetoothReaders(type);
        READERS.put(address, reader);
        return reader;
    }

    /**
     * Lays the card on the reader (null takes it away).
     */
    public void lay(IdCard card) {
        this.card = card;
    }

    /**
     * The socket: once connected, the reader paired at its device's address answers on it.
     */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket socket;

        @Implementation
        @Override
        protected void connect() throws IOException {
            // Connecting only marks the Robolectric socket connected and starts a reader thread
            // when one is paired at the address, so connecting to an address with no paired reader
            // succeeds and then nothing ever answers, unlike a real BluetoothSocket, whose
            // connect() throws IOException when no device answers.
            super.connect();
            final BluetoothReaders reader = READERS.get(socket.getRemoteDevice().getAddress());
            if (reader != null) {
                Thread thread = new Thread(() -> reader.serve(this), "stand-in reader");
                thread.setDaemon(true);
                thread.start();
            }
        }

        boolean open() {
            return isConnected();
        }
    }

    private void serve(Socket socket) {
        InputStream commands = new Polled(socket);
        OutputStream answers = socket.getInputStreamFeeder();
        try {
            while (true) {
                byte[] answer = type == TYPE_SDK ? answerSdk(commands) : answerSerial(commands);
                answers.write(answer);
                answers.flush();
            }
        } catch (IOException e) {
            // the app closed the socket
        }
    }

    private byte[] answerSdk(InputStream in) throws IOException {
        byte[] head = read(in, 11);
        int n = (head[9] & 0xFF) | (head[10] & 0xFF) << 8;
        byte[] rest = read(in, n + 1);
        byte[] checked = new byte[n];
        System.arraycopy(head, 9, checked, 0, 2);
        System.arraycopy(rest, 0, checked, 2, n - 2);
        int crc = crc16(checked, n);
        boolean valid = (rest[n - 2] & 0xFF) == (crc & 0xFF) && (rest[n - 1] & 0xFF) == crc >> 8;
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(rest, 0, 3);
        if (valid && rest[0] == 0x00 && rest[1] == 0x0A && rest[2] == 0x04 && card != null) {
            payload.write(0x00);
            payload.write(readCardFrame());
        } else {
            payload.write(0x01);
        }
        return sdkFrame(payload.toByteArray());
    }

    private byte[] answerSerial(InputStream in) throws IOException {
        byte[] command = read(in, 10);
        int check = 0;
        for (int i = 5; i < 9; i++) {
            check ^= command[i] & 0xFF;
        }
        int code = (command[7] & 0xFF) << 8 | (command[8] & 0xFF);
        if (check != (command[9] & 0xFF) || card == null) {
            return samFrame(0x80, new byte[4]);
        } else if (code == 0x2001) {
            return samFrame(0x9F, new byte[4]);
        } else if (code == 0x2002) {
            return samFrame(0x90, new byte[8]);
        } else if (code == 0x3001) {
            return readCardFrame();
        }
        return samFrame(0x41, new byte[0]);
    }

    private byte[] readCardFrame() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[]{0x01, 0x00, 0x04, 0x00}, 0, 4);
        byte[] text = card.text();
        byte[] photo = card.photo();
        body.write(text, 0, text.length);
        body.write(photo, 0, photo.length);
        return samFrame(0x90, body.toByteArray());
    }

    private static byte[] samFrame(int sw, byte[] body) {
        int len = 3 + body.length + 1;
        byte[] frame = new byte[7 + len];
        frame[0] = frame[1] = frame[2] = (byte) 0xAA;
        frame[3] = (byte) 0x96;
        frame[4] = 0x69;
        frame[5] = (byte) (len >> 8);
        frame[6] = (byte) len;
        frame[9] = (byte) sw;
        System.arraycopy(body, 0, frame, 10, body.length);
        int check = 0;
        for (int i = 5; i < frame.length - 1; i++) {
            check ^= frame[i];
        }
        frame[frame.length - 1] = (byte) check;
        return frame;
    }

    private static byte[] sdkFrame(byte[] payload) {
        int n = payload.length + 2;
        byte[] frame = new byte[12 + n];
        for (int i = 0; i < 8; i++) {
            frame[i] = 0x55;
        }
        frame[8] = 4;
        frame[9] = (byte) n;
        frame[10] = (byte) (n >> 8);
        System.arraycopy(payload, 0, frame, 11, payload.length);
        byte[] checked = new byte[n];
        System.arraycopy(frame, 9, checked, 0, n);
        int crc = crc16(checked, n);
        frame[9 + n] = (byte) crc;
        frame[10 + n] = (byte) (crc >> 8);
        frame[11 + n] = 6;
        return frame;
    }

    /**
     * CRC-16, polynomial 0x1021, start 0, bit by bit.
     */
    private static int crc16(byte[] data, int len) {
        int crc = 0;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static byte[] read(InputStream in, int n) throws IOException {
        byte[] buf = new byte[n];
        for (int got = 0; got < n; ) {
            got += in.read(buf, got, n - got);
        }
        return buf;
    }

    /**
     * What the app writes, waited for without a blocking read (that fails once the app's writing
     * thread has ended) until the app closes the socket.
     */
    private static class Polled extends InputStream {
        private final Socket socket;

        Polled(Socket socket) {
            this.socket = socket;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            read(one, 0, 1);
            return one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            while (socket.getOutputStreamSink().available() == 0) {
                if (!socket.open()) {
                    throw new IOException("closed");
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            return socket.getOutputStreamSink().read(buf, off, len);
        }
    }
}
