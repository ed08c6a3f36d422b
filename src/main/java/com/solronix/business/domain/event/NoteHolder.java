/*
 * Wraps one note string fixed at construction; null passes through unchanged.
 */
package com.solronix.business.domain.event;

public class NoteHolder {

    private String note;

    public NoteHolder(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }
}
