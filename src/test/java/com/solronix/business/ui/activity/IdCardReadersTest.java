/*
 * Each Bluetooth test pairs one reader with BluetoothReaders.pair, optionally lays CARD on it, and
 * then goes through readOn: open the screen, pick row 0, wait for the connected status, tap read.
 * readWithReader then waits for the ID field, confirms with the title button and returns the
 * result intent, which assertCard checks. The NFC tests switch NFC hardware on or off and either
 * dispatch a tag built from CARD or expect the screen to refuse at once. setUp grants
 * BLUETOOTH_CONNECT before every test.
 */
package com.solronix.business.ui.activity;

import static com.solronix.business.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solronix.business.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.BluetoothReaders;
import standin.IdCard;
import standin.NfcCards;

/**
 * Reading an identity card for the card screens: from a paired Bluetooth reader
 * (DeviceIdentificationActivity) and by NFC (NfcCardReaderActivity), started as the card screens
 * start them, against the stand-in devices in stubs/devices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothReaders.Socket.class, NfcCards.Connection.class})
public class IdCardReadersTest {
    // The card every reader hands out; assertCard repeats its ID, name, address and validity
    // values, so a change here must be made there too.
    static final IdCard CARD = new IdCard("张伟", "1", "01", "19900307", "北京市海淀区中关村大街27号",
            "110108199003071238", "北京市公安局海淀分局", "20150301", "20350301");

    @Before
    public void setUp() {
        // Granted before every test so the reader screens find the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Opens the screen as the card screens do, picks the only reader in the list, connects and
     * taps read.
     */
    private static Activity readOn(String name) throws Exception {
        Activity screen = Robolectric.buildActivity(DeviceIdentificationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DeviceIdentificationActivity.class)).setup().get();
        ListView devices = screen.findViewById(R.id.lv_bonded_devices);
        // Row 0 must be the reader just paired, checked by its name.
        assertEquals(name, ((BluetoothDevice) devices.getAdapter().getItem(0)).getName());
        // performItemClick needs a row view, so one is built from the adapter for position 0.
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        // Reading starts only once the status text has changed to the connected message.
        waitUntil(() -> "连接成功".equals(text(screen, R.id.tv_link_status)));
        screen.findViewById(R.id.btn_read).performClick();
        return screen;
    }

    /**
     * Reads the card and confirms; returns the result handed back.
     */
    private static Intent readWithReader(String name) throws Exception {
        Activity screen = readOn(name);
        // A non-empty ID field marks the read as done; the issuing-authority field is then checked
        // against CARD's.
        waitUntil(() -> !text(screen, R.id.tv_id).isEmpty());
        assertEquals("北京市公安局海淀分局", text(screen, R.id.tv_issue));
        // The title button confirms the read, which sets RESULT_OK and the result intent returned
        // here.
        screen.findViewById(R.id.btn_title_info).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        return shadowOf(screen).getResultIntent();
    }

    /**
     * The card's fields as the card screens read them back.
     */
    private static void assertCard(Intent result) {
        assertEquals("110108199003071238", result.getStringExtra("id"));
        assertEquals("张伟", result.getStringExtra("name"));
        assertEquals("北京市海淀区中关村大街27号", result.getStringExtra("addrs"));
        // The validity period comes back as CARD's start and end dates joined by a spaced hyphen.
        assertEquals("20150301 - 20350301", result.getStringExtra("deadLine"));
    }

    @Test
    public void sdkReaderHandsTheCardBack() throws Exception {
        // Pairing with the SDK type and laying CARD on the reader makes the next read return that
        // card.
        BluetoothReaders.pair(BluetoothReaders.TYPE_SDK, "SS-0123456789", "00:11:22:33:44:55").lay(CARD);
        Intent result = readWithReader("SS-0123456789");
        assertCard(result);
        // the photo decoder has no licence: the card comes without a photo
        assertEquals("", result.getStringExtra("avatar"));
        // The reader's name and address come back in the result as well, matching what was paired.
        assertEquals("SS-0123456789", result.getStringExtra("devName"));
        assertEquals("00:11:22:33:44:55", result.getStringExtra("devAddr"));
    }

    @Test
    public void serialReaderHandsTheCardBack() throws Exception {
        BluetoothReaders.pair(BluetoothReaders.TYPE_SERIAL, "CVR-100B", "00:11:22:33:44:66").lay(CARD);
        Intent result = readWithReader("CVR-100B");
        assertCard(result);
        assertEquals("CVR-100B", result.getStringExtra("devName"));
    }

    @Test
    public void readerWithoutACardGivesNothingBack() throws Exception {
        // No lay call here, so the reader has no card to give.
        BluetoothReaders.pair(BluetoothReaders.TYPE_SERIAL, "BOLUTEK", "00:11:22:33:44:77");
        Activity screen = readOn("BOLUTEK");
        // The read button's label changing to the retry text marks the failed read.
        waitUntil(() -> "重新读取".equals(text(screen, R.id.btn_read)));
        assertEquals("读取身份证信息失败，请稍后再试!", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
        // Confirming after a failed read leaves the screen open, because there is no card to hand
        // back.
        screen.findViewById(R.id.btn_title_info).performClick();
        assertEquals(false, screen.isFinishing());
    }

    @Test
    public void nfcReadHandsTheCardBack() throws Exception {
        // Both the shadow adapter and the package manager's NFC feature are switched on so the
        // screen finds NFC present.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Activity screen = Robolectric.buildActivity(NfcCardReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NfcCardReaderActivity.class)).setup().get();
        // NfcCards.hold(CARD) builds a tag that carries the card; dispatching it as discovered
        // starts the read, which finishes the screen on success.
        shadowOf(NfcAdapter.getDefaultAdapter(screen)).dispatchTagDiscovered(NfcCards.hold(CARD));
        waitUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertCard(result);
        assertEquals("", result.getStringExtra("avatar"));
    }

    @Test
    public void withoutNfcTheScreenSaysSoAndReturns() {
        // With no NFC hardware the screen finishes during setup, cancelled and with no result
        // intent, and shows a toast.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        Activity screen = Robolectric.buildActivity(NfcCardReaderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NfcCardReaderActivity.class)).setup().get();
        assertEquals(true, screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(null, shadowOf(screen).getResultIntent());
        assertEquals("本机不支持NFC功能，请选择其他识别方式！", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());
    }
}
