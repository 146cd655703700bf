/*
 * Serializable response holding a code and a message returned after a registration id update.
 */
package com.taldetix.model;

import java.io.Serializable;

public class UpdateRegistrationIdResultDTO implements Serializable {
    /**
     * A fixed id keeps serialized instances readable after compatible edits to the class.
     */
    private static final long serialVersionUID = -5959256155368461595L;

    private String codiceRisposta;

    private String msgRisposta;

    public String getCodiceRisposta() {
        return codiceRisposta;
    }

    public void setCodiceRisposta(String codiceRisposta) {
        this.codiceRisposta = codiceRisposta;
    }

    public String getMsgRisposta() {
        return msgRisposta;
    }

    public void setMsgRisposta(String msgRisposta) {
        this.msgRisposta = msgRisposta;
    }
}
