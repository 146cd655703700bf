/*
 * Serializable holder for the code and message string pair carried by a login response.
 */
package com.taldetix.model;

import java.io.Serializable;

public class InfoResult implements Serializable {

    private String codiceLogin;
    private String msgLogin;

    public String getCodiceLogin() {
        return codiceLogin;
    }

    public void setCodiceLogin(String codiceLogin) {
        this.codiceLogin = codiceLogin;
    }

    public String getMsgLogin() {
        return msgLogin;
    }

    public void setMsgLogin(String msgLogin) {
        this.msgLogin = msgLogin;
    }
}
