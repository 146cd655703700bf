/*
 * Plays a rewarded video ad and then sends the user back to the screen named in DaGame.backAds:
 * "partita", "sfida" or "riepilogo". Any other value leaves this activity open. If
 * DaGame.pubblicita is non-zero, the ad is skipped and the return happens at once. Finishing the
 * video starts GuadagnaMoneta, which adds one coin on the server and, on success, to DaGame.coins.
 * The leftApplication flag decides whether the return happens when the ad closes or when the
 * activity resumes.
 */
package com.taldetix.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.taldetix.R;
import com.taldetix.controllers.NegozioController;
import com.taldetix.model.DaGame;

public class VideoActivity extends AppCompatActivity implements RewardedVideoAdListener {

    private RewardedVideoAd mAd;
    private TextView txtCaricamento;

    /**
     * Set when the user leaves the app from the ad; it moves the return navigation from
     * onRewardedVideoAdClosed to onResume.
     */
    private boolean leftApplication = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ads);

        txtCaricamento = (TextView) findViewById(R.id.txtCaricamento);
        txtCaricamento.setText(getString(R.string.labelVideoRewarded));

        // Only a value of 0 loads an ad; any other value routes back immediately, leaving mAd
        // null.
        if (DaGame.pubblicita == 0) {
            // Use an activity context to get the rewarded video instance.
            mAd = MobileAds.getRewardedVideoAdInstance(this);
            mAd.setRewardedVideoAdListener(this);

            loadRewardedVideoAd();
        }
        else{
            if (DaGame.backAds.equals("partita")){
                startActivity(new Intent(VideoActivity.this, PartitaActivity.class));
                finish();
            }
            else if (DaGame.backAds.equals("sfida")){
                startActivity(new Intent(VideoActivity.this, SfidaActivity.class));
                finish();
            }
            else if(DaGame.backAds.equals("riepilogo")){
                startActivity(new Intent(VideoActivity.this, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // mAd is null when the ad was skipped, so pause and destroy are forwarded only when an ad
        // exists.
        if (mAd != null)
            mAd.pause(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs on first start, when the flag is still false, so routing here happens
        // only after returning from outside the app.
        if (leftApplication){
            if (DaGame.backAds.equals("partita")){
                startActivity(new Intent(VideoActivity.this, PartitaActivity.class));
                finish();
            }
            else if (DaGame.backAds.equals("sfida")){
                startActivity(new Intent(VideoActivity.this, SfidaActivity.class));
                finish();
            }
            else if(DaGame.backAds.equals("riepilogo")){
                startActivity(new Intent(VideoActivity.this, MainActivity.class));
                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (mAd != null)
            mAd.destroy(this);

        super.onDestroy();
    }

    private void loadRewardedVideoAd() {
        mAd.loadAd(DaGame.ADMOB_REWARDED,
                new AdRequest.Builder().build());
    }

    @Override
    public void onRewarded(RewardItem reward) {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        txtCaricamento.setVisibility(View.INVISIBLE);

        // When the user left the app, routing is deferred to onResume to avoid navigating twice.
        if (leftApplication == false){
            if (DaGame.backAds.equals("partita")){
                startActivity(new Intent(VideoActivity.this, PartitaActivity.class));
                finish();
            }
            else if (DaGame.backAds.equals("sfida")){
                startActivity(new Intent(VideoActivity.this, SfidaActivity.class));
                finish();
            }
            else if(DaGame.backAds.equals("riepilogo")){
                startActivity(new Intent(VideoActivity.this, MainActivity.class));
                finish();
            }
        }
    }

    /**
     * A failed load still returns the user to the screen in DaGame.backAds, with no coin granted.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if (DaGame.backAds.equals("partita")){
            startActivity(new Intent(VideoActivity.this, PartitaActivity.class));
            finish();
        }
        else if (DaGame.backAds.equals("sfida")){
            startActivity(new Intent(VideoActivity.this, SfidaActivity.class));
            finish();
        }
        else if(DaGame.backAds.equals("riepilogo")){
            startActivity(new Intent(VideoActivity.this, MainActivity.class));
            finish();
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        leftApplication = true;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // The ad is shown as soon as it finishes loading, with no user action needed.
        if (mAd.isLoaded()) {
            mAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoCompleted() {
        // The coin is granted when the video completes; onRewarded does nothing.
        new GuadagnaMoneta().execute();
    }

    class GuadagnaMoneta extends AsyncTask<String, String, String> {

        private NegozioController controller = new NegozioController();
        /**
         * result starts false, so a failed call leaves it false.
         */
        private boolean result = false, problemi;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            problemi = false;
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // Adds 1 coin for the current DaGame.id; any exception, not only network ones,
                // marks the task as failed.
                result = controller.aggiornaCoins(DaGame.id, 1);
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(VideoActivity.this, Html.fromHtml(getString(R.string.connessioneErrore)), Toast.LENGTH_LONG).show();
                    }
                });
                problemi = true;
            }
            return "OK";
        }

        @Override
        protected void onPostExecute(String args) {
            if (!problemi) {
                // The local count changes only after the server confirms, e.g. 10 coins become 11;
                // both failure paths show the same erroreGuadagnoVita message.
                if (result) {
                    Toast.makeText(VideoActivity.this, getString(R.string.monetaGuadagnata), Toast.LENGTH_LONG).show();

                    DaGame.coins += 1L;
                } else
                    Toast.makeText(VideoActivity.this, getString(R.string.erroreGuadagnoVita), Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(VideoActivity.this, getString(R.string.erroreGuadagnoVita), Toast.LENGTH_LONG).show();
        }
    }
}
