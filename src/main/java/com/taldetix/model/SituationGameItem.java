package com.taldetix.model;

/**
 * One attribute/value row of a game saved on the device.
 */
public class SituationGameItem {

    private String attributo;
    private String valore;

    public String getAttributo() {
        return attributo;
    }

    public void setAttributo(String attributo) {
        this.attributo = attributo;
    }

    public String getValore() {
        return valore;
    }

    public void setValore(String valore) {
        this.valore = valore;
    }
}
