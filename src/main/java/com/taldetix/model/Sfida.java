/*
 * Mutable bean for one challenge between two sides, sfidante and sfidato. Each side has a display
 * name, an fb identifier, a numeric id, a score and a play string. The bean also holds the winner,
 * a status text, insertion and closing dates, both avatars and both connection flags. DaGame keeps
 * one shared instance in DaGame.sfida, created at class load. There are no defaults beyond Java's:
 * numbers start at 0, and strings and dates start null.
 */
package com.taldetix.model;

import java.util.Date;

public class Sfida {


    private long id;
    /**
     * Every sfidante field has a matching sfidato field, and the accessors come in the same pairs.
     */
    private String sfidante;
    private String sfidato;
    private String fbSfidante;
    private String fbSfidato;
    private long idSfidato;
    private long idSfidante;
    /**
     * Stored as a plain long with no check against idSfidante or idSfidato.
     */
    private long vincitore;
    private String stato;
    /**
     * Both dates remain null until a setter is called.
     */
    private Date dataChiusura;
    private Date dataInserimento;
    private long avatar;
    private long avatarAvversario;
    private long connesso;
    private long avversarioConnesso;
    private long punteggioSfidante;
    private long punteggioSfidato;
    /**
     * These are free-form strings; nothing here parses or validates them.
     */
    private String sfidanteGiocata;
    private String sfidatoGiocata;


    public long getPunteggioSfidante() {
        return punteggioSfidante;
    }

    public void setPunteggioSfidante(long punteggioSfidante) {
        this.punteggioSfidante = punteggioSfidante;
    }

    public long getPunteggioSfidato() {
        return punteggioSfidato;
    }

    public void setPunteggioSfidato(long punteggioSfidato) {
        this.punteggioSfidato = punteggioSfidato;
    }

    public String getSfidanteGiocata() {
        return sfidanteGiocata;
    }

    public void setSfidanteGiocata(String sfidanteGiocata) {
        this.sfidanteGiocata = sfidanteGiocata;
    }

    public String getSfidatoGiocata() {
        return sfidatoGiocata;
    }

    public void setSfidatoGiocata(String sfidatoGiocata) {
        this.sfidatoGiocata = sfidatoGiocata;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Date getDataChiusura() {
        return dataChiusura;
    }

    public void setDataChiusura(Date dataChiusura) {
        this.dataChiusura = dataChiusura;
    }

    public Date getDataInserimento() {
        return dataInserimento;
    }

    public void setDataInserimento(Date dataInserimento) {
        this.dataInserimento = dataInserimento;
    }

    public String getStato() {
        return stato;
    }

    public void setStato(String stato) {
        this.stato = stato;
    }

    public long getVincitore() {
        return vincitore;
    }

    public void setVincitore(long vincitore) {
        this.vincitore = vincitore;
    }

    /**
     * The accessor names lowercase the word after "Id", "Fb" and "Avatar". Bean introspection
     * therefore reports properties such as "idsfidato", which differ from the field names.
     */
    public long getIdsfidato() {
        return idSfidato;
    }

    public void setIdsfidato(long idSfidato) {
        this.idSfidato = idSfidato;
    }

    public long getIdsfidante() {
        return idSfidante;
    }

    public void setIdsfidante(long idSfidante) {
        this.idSfidante = idSfidante;
    }

    public String getSfidante() {
        return sfidante;
    }

    public void setSfidante(String sfidante) {
        this.sfidante = sfidante;
    }

    public String getSfidato() {
        return sfidato;
    }

    public void setSfidato(String sfidato) {
        this.sfidato = sfidato;
    }

    public String getFbsfidante() {
        return fbSfidante;
    }

    public void setFbsfidante(String fbSfidante) {
        this.fbSfidante = fbSfidante;
    }

    public String getFbsfidato() {
        return fbSfidato;
    }

    public void setFbsfidato(String fbSfidato) {
        this.fbSfidato = fbSfidato;
    }

    public long getAvatar() {
        return avatar;
    }

    public void setAvatar(long avatar) {
        this.avatar = avatar;
    }

    public long getAvataravversario() {
        return avatarAvversario;
    }

    public void setAvataravversario(long avatarAvversario) {
        this.avatarAvversario = avatarAvversario;
    }

    /**
     * Both connection flags are longs here, while DaGame.connesso is an int.
     */
    public long getConnesso() {
        return connesso;
    }

    public void setConnesso(long connesso) {
        this.connesso = connesso;
    }

    public long getAvversarioconnesso() {
        return avversarioConnesso;
    }

    public void setAvversarioconnesso(long avversarioConnesso) {
        this.avversarioConnesso = avversarioConnesso;
    }
}
