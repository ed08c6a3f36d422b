/*
 * Reads an identity card in NFC reader mode and returns its fields to the calling screen. onResume
 * and onPause turn reader mode on and off, so cards are only seen while the screen is in front.
 * onTagDiscovered runs the whole read on the NFC callback thread. readFile selects each file and
 * reads it through command, field cuts the text into strings, and decodePhoto turns the photo
 * bytes into a bitmap file. The result or failure is posted to the main thread, and the reading
 * flag keeps a second card out until the first read has closed.
 */
package com.solronix.business.ui.activity;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solronix.business.R;
import com.solronix.business.im.media.FileHelper;
import com.solronix.business.tools.TitleBarHelper;
import com.solronix.business.ui.base.BaseActivity;
import com.solronix.business.widget.supertoast.SuperToast;
import com.solronix.business.widget.supertoast.SuperToastFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import ToBmp.Wlt;

/**
 * NFC读取身份证: reads the identity card held to the phone over NFC (ISO-DEP, in reader mode) and
 * hands it back to the card screen that started it with the extras a reader's read has
 * (DeviceIdentificationActivity): id, name, addrs, avatar (the decoded photo's path, "" without
 * one) and deadLine ("start - end"). Without NFC on the device it says so and returns at once with
 * no result.
 *
 * The card is read with ISO 7816-4 commands: SELECT (00 A4 00 00 02) of the text file 0101 and of
 * the photo file 0102, each read with READ BINARY (00 B0) in pieces of up to 256 bytes; every answer
 * ends with 90 00. The 256 text bytes hold UTF-16LE fields at fixed places, as the readers' do:
 * name 15 characters, sex 1, nation 2, birth 8, address 35, number 18, authority 15, validity start
 * 8 and end 8. The 1024 photo bytes are WLT data, decoded by the same photo decoder as reader type 1.
 */
public class NfcCardReaderActivity extends BaseActivity implements NfcAdapter.ReaderCallback {
    /**
     * Two-byte file ids sent in SELECT, high byte first: 0x0101 goes out as 01 01.
     */
    private static final int TEXT_FILE = 0x0101;
    private static final int PHOTO_FILE = 0x0102;

    static {
        // Loads the native library named Wlt when the class is first loaded, before decodePhoto
        // can use ToBmp.Wlt; if it is missing, loading the class throws.
        System.loadLibrary("Wlt");
    }

    private NfcAdapter nfcAdapter;
    private TextView statusText;
    /**
     * Set and cleared on the NFC callback thread; volatile so each callback sees the last value
     * written.
     */
    private volatile boolean reading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Without an adapter the screen ends before any layout is set, so statusText stays null,
        // and onResume and onPause skip the adapter calls.
        if (nfcAdapter == null) {
            SuperToastFactory.create(appContext, "本机不支持NFC功能，请选择其他识别方式！", SuperToast.ToastStyle.WARNING, 4000).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setChildContentView(R.layout.activity_nfc_card_reader);
        setDefaultHeadContentView();
        statusText = (TextView) findViewById(R.id.tv_nfc_status);
        new TitleBarHelper(this).setTitle("NFC读取身份证")
                .setBackButton(R.drawable.cceim_ic_return_title, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            // Reader mode polls for type A and type B cards and skips the NDEF check, so a card
            // reaches onTagDiscovered directly; it lasts only while this screen is resumed.
            nfcAdapter.enableReaderMode(this, this,
                    NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Reader mode is turned off before the screen leaves the foreground and on again in
            // onResume.
            nfcAdapter.disableReaderMode(this);
        }
    }

    /**
     * Runs off the main thread. One card at a time: a tag found while a read runs is ignored.
     */
    @Override
    public void onTagDiscovered(Tag tag) {
        // IsoDep.get gives null for a tag without ISO-DEP, which cannot carry these commands.
        IsoDep card = IsoDep.get(tag);
        if (card == null || reading) {
            return;
        }
        reading = true;
        showStatus("正在读取身份证信息，请勿移动...");
        try {
            card.connect();
            // Text comes before the photo, each read right after its own SELECT, since READ BINARY
            // reads whichever file was selected last; a failure in either aborts the whole read.
            byte[] text = readFile(card, TEXT_FILE, 256);
            byte[] photo = readFile(card, PHOTO_FILE, 1024);
            final Intent data = new Intent();
            // Positions are in characters: the number starts at character 61, which is bytes 122
            // to 157 of the text.
            data.putExtra("id", field(text, 61, 18));
            data.putExtra("name", field(text, 0, 15));
            data.putExtra("addrs", field(text, 26, 35));
            // decodePhoto never throws; a photo it cannot decode still gives a result, with avatar
            // set to an empty string.
            data.putExtra("avatar", decodePhoto(photo));
            data.putExtra("deadLine", field(text, 94, 8) + " - " + field(text, 102, 8));
            // The callback thread is not the main thread, so setting the result and finishing are
            // posted to it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The screen stays open, so the card can simply be held to the phone again.
                    statusText.setText("读取失败，请将身份证重新贴近手机背面");
                    SuperToastFactory.create(NfcCardReaderActivity.this, "读取身份证信息失败，请重新贴卡！", SuperToast.ToastStyle.WARNING, 3500).show();
                }
            });
        } finally {
            try {
                // Closing happens after success and failure alike; a failing close is only logged.
                card.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared last, after close, so a tag seen while the connection is still open is
            // ignored.
            reading = false;
        }
    }

    private void showStatus(final String status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(status);
            }
        });
    }

    /**
     * SELECT of the file, then READ BINARY until size bytes are read.
     */
    private static byte[] readFile(IsoDep card, int fileId, int size) throws IOException {
        // SELECT by file id: CLA 00, INS A4, P1 P2 00 00, Lc 2, then the id high byte first, so
        // 0x0102 becomes 01 02.
        command(card, new byte[]{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) (fileId >> 8), (byte) fileId});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each READ BINARY asks for the rest, at most 256 bytes, at the offset reached so far,
        // split into P1 high and P2 low: the photo after 768 bytes sends 03 00 with Le 00. A short
        // answer just moves the next offset less far.
        while (out.size() < size) {
            int offset = out.size();
            // Le 00 asks for 256 bytes
            byte[] part = command(card, new byte[]{0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset,
                    (byte) Math.min(256, size - offset)});
            // An answer of 90 00 with no data would never move the offset, so it ends the read
            // instead of looping.
            if (part.length == 0) {
                throw new IOException("file " + Integer.toHexString(fileId) + " ends at " + offset);
            }
            out.write(part, 0, part.length);
        }
        // Bytes past size, if the card sent more than was asked, are cut off.
        return Arrays.copyOf(out.toByteArray(), size);
    }

    /**
     * The answer's data without its status word; any status but 90 00 is a failed read.
     */
    private static byte[] command(IsoDep card, byte[] apdu) throws IOException {
        byte[] answer = card.transceive(apdu);
        int n = answer.length;
        // The last two bytes are the status word; the message names the INS byte, such as b0 for a
        // failed read.
        if (n < 2 || answer[n - 2] != (byte) 0x90 || answer[n - 1] != 0x00) {
            throw new IOException("card refused command " + Integer.toHexString(apdu[1] & 0xFF));
        }
        // A full 256-byte read arrives as 258 bytes and returns 256.
        return Arrays.copyOf(answer, n - 2);
    }

    private static String field(byte[] text, int firstChar, int chars) {
        // Two bytes per character, so character 94 starts at byte 188; trim strips blanks at
        // either end of the fixed-width field.
        return new String(text, firstChar * 2, chars * 2, StandardCharsets.UTF_16LE).trim();
    }

    /**
     * The photo as a BMP beside the WLT file, "" when the decoder refuses it (its licence is the
     * same Termb.Lic that reader type 1 uses).
     */
    private String decodePhoto(byte[] photo) {
        // The same file name is used on every read, so each card's photo overwrites the last.
        File wlt = new File(getFilesDir(), "zp.wlt");
        try {
            FileOutputStream out = new FileOutputStream(wlt);
            out.write(photo);
            out.close();
            // A result above zero counts as success; the bitmap is then expected as zp.bmp in the
            // same directory, and that path is returned.
            if (new Wlt().GetBmp(wlt.getAbsolutePath(), "", FileHelper.getFilesDir() + "Termb.Lic") > 0) {
                return new File(getFilesDir(), "zp.bmp").getAbsolutePath();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
}
