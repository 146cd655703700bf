/*
 * Serializable holder for the code and message string pair returned after a settings update.
 */
package com.taldetix.model;

import java.io.Serializable;

public class UpdateSettingsResult implements Serializable {

    private String codice;
    private String mex;

    public String getCodice() {
        return codice;
    }

    public void setCodice(String codice) {
        this.codice = codice;
    }

    public String getMex() {
        return mex;
    }

    public void setMex(String mex) {
        this.mex = mex;
    }


}
