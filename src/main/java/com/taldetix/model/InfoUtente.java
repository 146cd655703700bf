/*
 * Carries the profile fields ProfiloController reads from the server; being Serializable, it can
 * ride in an Intent extra, which is how ProfiloActivity receives it.
 */
package com.taldetix.model;

import java.io.Serializable;

/**
 * The player's profile as the server keeps it.
 */
public class InfoUtente implements Serializable {

    /**
     * Unset fields keep Java's defaults: null for the strings, 0 for the numbers.
     */
    private String username;
    private String email;
    /**
     * A number, not a drawable: ProfiloActivity maps it to an image with
     * Utility.getAvatarResource.
     */
    private long avatar;
    private long max;
    private long livelloMax;
    private long coins;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public long getAvatar() {
        return avatar;
    }

    public void setAvatar(long avatar) {
        this.avatar = avatar;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public long getLivelloMax() {
        return livelloMax;
    }

    public void setLivelloMax(long livelloMax) {
        this.livelloMax = livelloMax;
    }

    public long getCoins() {
        return coins;
    }

    public void setCoins(long coins) {
        this.coins = coins;
    }
}
