/*
 * Stand-in for an identity card held to the phone's NFC antenna (the device side): a tag with
 * ISO-DEP that answers the ISO 7816-4 commands NfcCardReaderActivity sends through Robolectric's
 * NFC: SELECT (00 A4 00 00 02 and a file id) of the text file 0101 or the photo file 0102, and
 * READ BINARY (00 B0, offset, length, 00 for 256) of the selected file. Answers end with 90 00;
 * an unknown file gets 6A 82, a read past the file's end 6B 00, another command 6D 00, a read
 * before a SELECT 69 86.
 *
 * Use: @Config(shadows = NfcCards.Connection.class), then hold(card) gives the Tag to hand to the
 * NFC adapter.
 */
package standin;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class NfcCards {
    private static final int ISO_DEP = 3;
    private static final Map<String, NfcCards> CARDS = new HashMap<>();

    private final Map<Integer, byte[]> files = new HashMap<>();
    private byte[] selected;

    private NfcCards(IdCard card) {
        files.put(0x0101, card.text());
        files.put(0x0102, card.photo());
    }

    /**
     * The tag of the card held to the phone.
     */
    public static Tag hold(IdCard card) {
        byte[] uid = Arrays.copyOf(card.number.getBytes(), 8);
        CARDS.put(Arrays.toString(uid), new NfcCards(card));
        return Tag.createMockTag(uid, new int[]{ISO_DEP}, new Bundle[]{new Bundle()}, 1L);
    }

    @Implements(IsoDep.class)
    public static class Connection extends ShadowBasicTagTechnology {
        @RealObject
        private IsoDep isoDep;

        /**
         * Answers without checking that connect() was called, unlike Android's IsoDep, which
         * throws IllegalStateException when the tag is not connected, and it never throws the
         * IOException that a real transceive gives for a lost tag.
         */
        @Implementation
        protected byte[] transceive(byte[] apdu) {
            return CARDS.get(Arrays.toString(isoDep.getTag().getId())).answer(apdu);
        }
    }

    private byte[] answer(byte[] apdu) {
        if (apdu.length == 7 && apdu[1] == (byte) 0xA4) {
            selected = files.get((apdu[5] & 0xFF) << 8 | (apdu[6] & 0xFF));
            return selected == null ? status(0x6A82) : status(0x9000);
        } else if (apdu.length == 5 && apdu[1] == (byte) 0xB0) {
            if (selected == null) {
                return status(0x6986);
            }
            int offset = (apdu[2] & 0xFF) << 8 | (apdu[3] & 0xFF);
            int length = apdu[4] == 0 ? 256 : apdu[4] & 0xFF;
            if (offset + length > selected.length) {
                return status(0x6B00);
            }
            byte[] answer = Arrays.copyOfRange(selected, offset, offset + length + 2);
            answer[length] = (byte) 0x90;
            answer[length + 1] = 0x00;
            return answer;
        }
        return status(0x6D00);
    }

    private static byte[] status(int sw) {
        return new byte[]{(byte) (sw >> 8), (byte) sw};
    }
}
