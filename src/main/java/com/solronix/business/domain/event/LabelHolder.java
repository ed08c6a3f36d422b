/*
 * Wraps a single label string set once in the constructor; null is accepted.
 */
package com.solronix.business.domain.event;

public class LabelHolder {

    private String label;

    public LabelHolder(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
