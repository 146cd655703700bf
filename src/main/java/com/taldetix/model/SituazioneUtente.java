/*
 * Snapshot of a user's status: coins, challenge counters, best score and level, the ad flag, the
 * unlimited-lives flag, dates, news and play count. DaGame.updateSituazioneUtente copies most of
 * it into static state. LoginResultGame extends this class and overrides several accessors with
 * its own fields.
 */
package com.taldetix.model;

import java.util.Date;

public class SituazioneUtente {
    /**
     * LoginResultGame shadows this field, and five others below, with same-named fields of its
     * own.
     */
    private String facebookId;
    private long max;
    private long livelloMax;
    private long coins;
    private int pubblicita;
    private String locale;
    /**
     * DaGame.possoGiocare adds this count to sfideComprate and allows play when the sum is above
     * zero.
     */
    private long sfideTodo;
    private long sfideComprate;
    /**
     * DaGame.possoGiocare tests this flag for the value 1.
     */
    private int viteinfinite;
    /**
     * A null date leaves DaGame's earlier value in place.
     */
    private Date lastSfida;
    private Date nextSfida;
    private String news;
    private int giocate;
    /**
     * Exposed through getSogliasfidegratis and setSogliasfidegratis, with "gratis" in lower case.
     */
    private int sogliaSfidegratis;


    public long getSfideTodo() {
        return sfideTodo;
    }

    public void setSfideTodo(long sfideTodo) {
        this.sfideTodo = sfideTodo;
    }

    public long getSfideComprate() {
        return sfideComprate;
    }

    public void setSfideComprate(long sfideComprate) {
        this.sfideComprate = sfideComprate;
    }

    public long getCoins() {
        return coins;
    }

    public void setCoins(long coins) {
        this.coins = coins;
    }

    public Date getLastSfida() {
        return lastSfida;
    }

    public void setLastSfida(Date lastSfida) {
        this.lastSfida = lastSfida;
    }

    public Date getNextSfida() {
        return nextSfida;
    }

    public void setNextSfida(Date nextSfida) {
        this.nextSfida = nextSfida;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public long getLivellomax() {
        return livelloMax;
    }

    public void setLivellomax(long livellomax) {
        this.livelloMax = livellomax;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public int getPubblicita() {
        return pubblicita;
    }

    public void setPubblicita(int pubblicita) {
        this.pubblicita = pubblicita;
    }

    public int getViteinfinite() {
        return viteinfinite;
    }

    public void setViteinfinite(int viteinfinite) {
        this.viteinfinite = viteinfinite;
    }

    public String getNews() {
        return news;
    }

    public void setNews(String news) {
        this.news = news;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public int getGiocate() {
        return giocate;
    }

    public void setGiocate(int giocate) {
        this.giocate = giocate;
    }

    public int getSogliasfidegratis() {
        return sogliaSfidegratis;
    }

    public void setSogliasfidegratis(int sogliaSfidegratis) {
        this.sogliaSfidegratis = sogliaSfidegratis;
    }
}
