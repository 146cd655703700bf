/*
 * Login response that extends the user status snapshot with identity, connection flag, paused-game
 * values and a registration id. It redeclares facebookId, max, livelloMax, pubblicita, lastSfida
 * and nextSfida as its own private fields and overrides their accessors. Those values therefore
 * live only here, and the same-named fields in SituazioneUtente stay at their defaults.
 * DaGame.initializeUserInfo reads this object, including inherited getters such as getCoins and
 * getLocale.
 */
package com.taldetix.model;

import java.util.Date;

public class LoginResultGame extends SituazioneUtente {
    private long id;
    private String username;
    private String email;
    private String errorCode;
    private String errorMessage;
    private String facebookId;
    private int connesso;
    private long avatar;
    private int punti;
    private int sospeso;
    private int livelloSospeso;
    private int scoreSospeso;
    /**
     * This is an int here, while DaGame.difficoltaSospesa is a long; the assignment widens it.
     */
    private int difficoltaSospesa;
    /**
     * This may arrive null or as the text "null", and DaGame.initializeUserInfo handles both
     * cases.
     */
    private String registrationId;
    private long max;
    private long livelloMax;
    private int pubblicita;
    /**
     * A null date here tells DaGame to keep its previously held date.
     */
    private Date lastSfida;
    private Date nextSfida;

    public long getAvatar() {
        return avatar;
    }

    public void setAvatar(long avatar) {
        this.avatar = avatar;
    }

    /**
     * These overrides read and write this class's field, so a call through a SituazioneUtente
     * reference also sees this copy.
     */
    @Override
    public String getFacebookId() {
        return facebookId;
    }

    @Override
    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public long getMax() {
        return max;
    }

    @Override
    public void setMax(long max) {
        this.max = max;
    }

    @Override
    public long getLivellomax() {
        return livelloMax;
    }

    @Override
    public void setLivellomax(long livellomax) {
        this.livelloMax = livellomax;
    }

    @Override
    public int getPubblicita() {
        return pubblicita;
    }

    @Override
    public void setPubblicita(int pubblicita) {
        this.pubblicita = pubblicita;
    }

    public int getConnesso() {
        return connesso;
    }

    public void setConnesso(int connesso) {
        this.connesso = connesso;
    }

    @Override
    public Date getLastSfida() {
        return lastSfida;
    }

    @Override
    public void setLastSfida(Date lastSfida) {
        this.lastSfida = lastSfida;
    }

    @Override
    public Date getNextSfida() {
        return nextSfida;
    }

    @Override
    public void setNextSfida(Date nextSfida) {
        this.nextSfida = nextSfida;
    }

    public int getSospeso() {
        return sospeso;
    }

    public void setSospeso(int sospeso) {
        this.sospeso = sospeso;
    }

    /**
     * The accessor names lowercase the second word. JavaBeans introspection therefore reports the
     * property as "livellosospeso", not "livelloSospeso".
     */
    public int getLivellosospeso() {
        return livelloSospeso;
    }

    public void setLivellosospeso(int livelloSospeso) {
        this.livelloSospeso = livelloSospeso;
    }

    public int getScoresospeso() {
        return scoreSospeso;
    }

    public void setScoresospeso(int scoreSospeso) {
        this.scoreSospeso = scoreSospeso;
    }

    public int getDifficoltasospesa() {
        return difficoltaSospesa;
    }

    public void setDifficoltasospesa(int difficoltaSospesa) {
        this.difficoltaSospesa = difficoltaSospesa;
    }

    public int getPunti() {
        return punti;
    }

    public void setPunti(int punti) {
        this.punti = punti;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
