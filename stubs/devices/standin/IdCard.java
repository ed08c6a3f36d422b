/*
 * Stand-in for a second-generation identity card, as the stand-in readers and the NFC card of
 * this folder answer it: the 256 text bytes that the card's security module decodes (UTF-16LE at
 * fixed places, padded with spaces: name 15 characters, sex 1 (1 male, 2 female), nation 2, birth
 * 8, address 35, number 18, authority 15, validity start 8 and end 8) and the 1024 bytes of its
 * WLT photo.
 */
package standin;

import java.nio.charset.StandardCharsets;

public class IdCard {
    public final String name, sex, nation, birth, address, number, authority, start, end;

    public IdCard(String name, String sex, String nation, String birth, String address, String number,
            String authority, String start, String end) {
        this.name = name;
        this.sex = sex;
        this.nation = nation;
        this.birth = birth;
        this.address = address;
        this.number = number;
        this.authority = authority;
        this.start = start;
        this.end = end;
    }

    public byte[] text() {
        String text = pad(name, 15) + pad(sex, 1) + pad(nation, 2) + pad(birth, 8) + pad(address, 35)
                + pad(number, 18) + pad(authority, 15) + pad(start, 8) + pad(end, 8);
        return pad(text, 128).getBytes(StandardCharsets.UTF_16LE);
    }

    /**
     * The WLT photo: a 0x57 0x4C ("WL") header and bytes drawn from the card number.
     */
    public byte[] photo() {
        byte[] photo = new byte[1024];
        photo[0] = 0x57;
        photo[1] = 0x4C;
        for (int i = 2; i < photo.length; i++) {
            photo[i] = (byte) (number.charAt(i % number.length()) * i);
        }
        return photo;
    }

    private static String pad(String field, int chars) {
        StringBuilder sb = new StringBuilder(field);
        while (sb.length() < chars) {
            sb.append(' ');
        }
        return sb.substring(0, chars);
    }
}
