/*
 * Holds one listing's fixed id; only package code creates it.
 */
package com.belrozo.ntv.billing;

/**
 * A store listing, kept by ItemRegistry under its id.
 */
public class Slot {
    private final String id;

    Slot(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
