/*
 * Plain mutable holder for one advertisement's name, manufacturer bytes, connectable flag and
 * UUID, with no checks: each field stays null or false until its setter is called.
 */
package com.tellefen.tymappplatform.utils;

import java.util.UUID;

public class BLEAdvertisement {

    private String      name;
    private byte []     manufacturer;
    private boolean     connectable;
    private UUID        uuid;


    public byte[] getManufacturter() {
        return manufacturer;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to that array show through the
     * getter.
     */
    public void setManufacturter(byte[] manufacturter) {
        this.manufacturer = manufacturter;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
}
