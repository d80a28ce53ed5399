/*
 * Stand-in for the Chainway handheld vendor SDK (com.rscja), which cannot be had here: the card
 * answering an ISO14443A request (its UID and card type).
 */
package com.rscja.deviceapi.entity;

public class SimpleRFIDEntity {
    private final String id;
    private final String type;

    public SimpleRFIDEntity(String id, String type) {
        this.id = id;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }
}
