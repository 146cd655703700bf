/*
 * Keeps the app's process-wide session state in public static fields: the server base URL, the
 * account and challenge counters, a paused game's values and shared library handles.
 * initializeUserInfo copies a login result into these fields. updateSituazioneUtente later
 * refreshes a subset of them from a status snapshot. Both keep the previous lastSfida and
 * nextSfida when the incoming date is null. storePartitaStatus writes five of the fields to the
 * local database as attribute/value strings, and retrievePartitaStatus reads them back by the same
 * keys. possoGiocare decides from the counters whether another play is allowed.
 */
package com.taldetix.model;

import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.groboot.pushapps.PushManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.taldetix.utils.DatabaseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DaGame {

    /**
     * The static block below reads this value, and static initializers run in textual order, so
     * this declaration must stay above that block.
     */
    public static String mode = "PRODUCTION";
    public static String daServer;

    static {
        // The constant is the receiver, so a null mode gives false instead of throwing. Any value
        // other than "PRODUCTION" selects the fixed address in the else branch.
        if ("PRODUCTION".equals(mode)) {
            // System.getProperty returns the default when "taldetix.server" is unset, so setting
            // that property overrides the production host.
            daServer = System.getProperty("taldetix.server", "http://203.0.113.10");
        } else {
            daServer = "http://192.168.1.121:8080";
        }
    }

    public static String urlServer = daServer + "/spo/";

    public static String adMobMode = "PRODUCTION";

    /**
     * The defaults of 1 apply until initializeUserInfo or retrievePartitaStatus overwrites them.
     */
    public static long difficoltaSospesa = 1;
    public static int livelloSospeso = 1;
    public static int scoreSospeso;
    /**
     * Starts at 5. In this class it is changed only by retrievePartitaStatus, and
     * storePartitaStatus saves it.
     */
    public static int vite = 5;
    public static int turnoSfida = 1;
    public static Date nextSfida;
    public static Date lastSfida;
    public static long max;
    public static long livelloMax;
    public static int pubblicita;

    public static int tempoRisparmiato;
    public static Sfida sfida = new Sfida();
    public static HashMap<String, String> sportCorretto;
    public static long livelloSfidaScelto;
    public static long puntiSfida;
    public static long puntiSfidaAvversario;
    public static long avatarAvversario;
    public static long avatar;

    public static int sospeso;
    public static int giocate;
    public static int puntiLivello;
    public static int connesso;


    public static Bundle skuDetails = new Bundle();
    public static double costo = 0;

    public static HashMap<String, String> sport1;
    public static HashMap<String, String> sport2;
    public static HashMap<String, String> sport3;

    public static int sogliaSfideGratis;
    public static long coins;
    public static long id;
    public static String facebookId;
    public static String username;
    public static String mail;

    public static String fbAvversario;
    public static String usernameAvversario;
    public static long sfideComprate;
    public static long sfideToDo;
    /**
     * A value of exactly 1 makes possoGiocare return true whatever the challenge counters hold.
     */
    public static long viteinfinite;
    public static String news = "";

    /**
     * Starts empty. initializeUserInfo also maps the literal text "null" back to empty.
     */
    public static String registrationId = "";
    public static String locale;

    public static String password;
    public static HashMap<String, String> atleta;

    // PARAMETRI
    public static String ADMOB_APPUNIT = "YOUR_ADMOB_APP_UNIT_ID";
    public static String ADMOB_REWARDED = "YOUR_ADMOB_REWARDED_UNIT_ID";

    public static String backAds = "";

    public static String deviceLanguage;
    public static BillingClient billingClient;
    public static DisplayImageOptions defaultOptions;
    public static ArrayList<HashMap<String, String>> listaAtleti;
    public static ArrayList<HashMap<String, String>> listaSport;
    public static ArrayList<HashMap<String, String>> listaAtletiSfida;


    public static ArrayList<String> skuList = new ArrayList<>();

    public static String token = "";

    public static long codiceSfida;
    public static long avversarioConnesso;

    public static String GOOGLE_API_PROJECT_NUMBER = "YOUR_GOOGLE_API_PROJECT_NUMBER";

    public static String PUSHAPPS_APP_TOKEN = "YOUR_PUSHAPPS_APP_TOKEN";
    public static PushManager pushAppsInstance = null;

    /**
     * Copies every field it reads unconditionally, except the two dates and registrationId, which
     * are replaced only by non-null values. It does not set giocate or viteinfinite;
     * updateSituazioneUtente sets those.
     */
    public static void initializeUserInfo(LoginResultGame objLoginResult) {
        sfideComprate = objLoginResult.getSfideComprate();
        sfideToDo = objLoginResult.getSfideTodo();
        coins = objLoginResult.getCoins();
        mail = objLoginResult.getEmail();
        facebookId = objLoginResult.getFacebookId();
        id = objLoginResult.getId();
        avatar = objLoginResult.getAvatar();
        username = objLoginResult.getUsername();

        // A null date leaves the value from an earlier login or update in place instead of
        // clearing it.
        if (objLoginResult.getLastSfida() != null) {
            lastSfida = objLoginResult.getLastSfida();
        }

        if (objLoginResult.getNextSfida() != null) {
            nextSfida = objLoginResult.getNextSfida();
        }

        max = objLoginResult.getMax();
        livelloMax = objLoginResult.getLivellomax();
        pubblicita = objLoginResult.getPubblicita();
        connesso = objLoginResult.getConnesso();
        sospeso = objLoginResult.getSospeso();
        livelloSospeso = objLoginResult.getLivellosospeso();
        scoreSospeso = objLoginResult.getScoresospeso();
        difficoltaSospesa = objLoginResult.getDifficoltasospesa();

        if (objLoginResult.getRegistrationId() != null) {
            registrationId = objLoginResult.getRegistrationId();
        }
        // Runs after the null guard, so a received "null" string ends up as the same empty string
        // as the initial value.
        if (registrationId.equals("null")) {
            registrationId = "";
        }

        locale = objLoginResult.getLocale();
    }

    /**
     * Refreshes counters, dates and news only. Identity fields and the paused-game fields are left
     * untouched. news is assigned as received, so it can become null.
     */
    public static void updateSituazioneUtente(SituazioneUtente situazioneUtente) {
        facebookId = situazioneUtente.getFacebookId();
        coins = situazioneUtente.getCoins();
        sfideComprate = situazioneUtente.getSfideComprate();
        sfideToDo = situazioneUtente.getSfideTodo();
        giocate = situazioneUtente.getGiocate();
        if (situazioneUtente.getLastSfida() != null) {
            lastSfida = situazioneUtente.getLastSfida();
        }

        if (situazioneUtente.getNextSfida() != null) {
            nextSfida = situazioneUtente.getNextSfida();
        }

        max = situazioneUtente.getMax();
        livelloMax = situazioneUtente.getLivellomax();
        pubblicita = situazioneUtente.getPubblicita();
        viteinfinite = situazioneUtente.getViteinfinite();

        news = situazioneUtente.getNews();
    }


    /**
     * These keys are shared by storePartitaStatus and retrievePartitaStatus. Retrieval compares
     * them ignoring case, so "LIVELLO" in storage would still match.
     */
    private static String LIVELLO = "livello";
    private static String SCORE = "score";
    private static String VITE = "vite";
    private static String SFIDETODO = "sfideToDo";
    private static String DIFFICOLTA = "difficolta";
    private static String COINS = "coins";

    private static void addItem(ArrayList<SituationGameItem> sitAttributi, String attributo, String valore) {
        SituationGameItem situationgameitem = new SituationGameItem();
        situationgameitem.setAttributo(attributo);
        situationgameitem.setValore(valore);
        sitAttributi.add(situationgameitem);
    }


    public static void deleteGameStatus(Context c) {
        DatabaseHandler db = new DatabaseHandler(c);
        db.deleteSituazioneGame();
    }

    public static boolean isGameSaved(Context c) {
        DatabaseHandler db = new DatabaseHandler(c);
        return db.isPartitaSalvata();
    }

    /**
     * Writes five pairs with String.valueOf. For example, livelloSospeso 3 and vite 5 become
     * ("livello","3") and ("vite","5").
     */
    public static void storePartitaStatus(Context c) {
        DatabaseHandler db = new DatabaseHandler(c);
        ArrayList<SituationGameItem> sitAttributi = new ArrayList<SituationGameItem>();

        addItem(sitAttributi, LIVELLO, String.valueOf(livelloSospeso));
        addItem(sitAttributi, SCORE, String.valueOf(scoreSospeso));
        addItem(sitAttributi, VITE, String.valueOf(vite));
        addItem(sitAttributi, DIFFICOLTA, String.valueOf(difficoltaSospesa));
        addItem(sitAttributi, COINS, String.valueOf(coins));

        db.addSituazioneGame(sitAttributi);
    }

    /**
     * Each stored row is matched against the five keys; rows with other attributes are ignored. If
     * an attribute repeats, the last row wins. Fields with no row keep their current value. A
     * non-numeric value makes the parse throw NumberFormatException and stops the loop partway.
     */
    public static void retrievePartitaStatus(Context c) {

        DatabaseHandler db = new DatabaseHandler(c);
        List<SituationGameItem> situationGame = db.getSituazioneGame();

        for (int i = 0; i < situationGame.size(); i++) {
            SituationGameItem item = situationGame.get(i);
            if (LIVELLO.equalsIgnoreCase(item.getAttributo())) {
                livelloSospeso = Integer.parseInt(item.getValore());
            }
            if (SCORE.equalsIgnoreCase(item.getAttributo())) {
                scoreSospeso = Integer.parseInt(item.getValore());
            }
            if (DIFFICOLTA.equalsIgnoreCase(item.getAttributo())) {
                difficoltaSospesa = Integer.parseInt(item.getValore());
            }
            if (VITE.equalsIgnoreCase(item.getAttributo())) {
                vite = Integer.parseInt(item.getValore());
            }
            if (COINS.equalsIgnoreCase(item.getAttributo())) {
                coins = Long.parseLong(item.getValore());
            }
        }
    }

    /**
     * Tests the sum of the two counters. For example, sfideToDo 0 and sfideComprate 2 gives 2 > 0,
     * so true. Both 0 with viteinfinite 0 gives false.
     */
    public static boolean possoGiocare() {
        return ((sfideToDo + sfideComprate) > 0 || viteinfinite == 1);
    }

}
