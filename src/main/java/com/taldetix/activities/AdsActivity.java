/*
 * Shows an interstitial ad as a pause between screens, then opens the screen named by
 * DaGame.backAds: "partita", "sfida" or "riepilogo". When DaGame.pubblicita is 0, an ad is
 * requested, shown by the listener once it loads, and the routing runs after it closes or fails to
 * load. For any other value of DaGame.pubblicita, no ad is requested and the routing runs at once.
 * Each route starts the target activity and calls finish(), so Back does not return to this
 * screen.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.taldetix.R;
import com.taldetix.model.DaGame;
import com.taldetix.utils.Utility;

public class AdsActivity extends Activity {
	
	/**
	 * Created only on the ad path, so displayInterstitial must be reached only from the listener
	 * set on this object.
	 */
	private InterstitialAd interstitial;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ads);
		
		TextView txtCaricamento = (TextView) findViewById(R.id.txtCaricamento);
		txtCaricamento.setText(getString(R.string.caricamentoMex));
		// Only a zero value requests an ad; FragmentNegozio sets this field to 1 after a confirmed
		// remove_ads purchase.
		if(DaGame.pubblicita == 0) {
			
			 // Create the interstitial.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId(DaGame.ADMOB_APPUNIT);
            
            // Create ad request.
            AdRequest adRequest;

            // Outside PRODUCTION mode, the device is registered as a test device: the result of
            // Utility.md5 on the ANDROID_ID, upper-cased, is passed to addTestDevice.
            if(DaGame.adMobMode.equalsIgnoreCase("PRODUCTION")) {
                adRequest = new AdRequest.Builder().build();
            } else {
                String android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                String deviceId = Utility.md5(android_id).toUpperCase();
                adRequest = new AdRequest.Builder().addTestDevice(deviceId).build();
            }

            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Ads are loaded asynchronously, so showing happens here rather than straight
                    // after loadAd.
                    displayInterstitial();
                }

                @Override
                public void onAdClosed() {
                    // If backAds matches none of the three values, no activity is started and this
                    // screen stays open.
                    if(DaGame.backAds.equals("partita")) {
                    	startActivity(new Intent(AdsActivity.this, PartitaActivity.class));
                		finish();
                    }else if(DaGame.backAds.equals("sfida")) {
                    	startActivity(new Intent(AdsActivity.this, SfidaActivity.class));
                		finish();
                    }else if(DaGame.backAds.equals("riepilogo")) {
                    	startActivity(new Intent(AdsActivity.this, MainActivity.class));
                		finish();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                	// A failed load routes exactly like a closed ad, so the user moves on even
                	// without an ad.
                	if(DaGame.backAds.equals("partita")) {
                    	startActivity(new Intent(AdsActivity.this, PartitaActivity.class));
                		finish();
                    }else if(DaGame.backAds.equals("sfida")) {
                    	startActivity(new Intent(AdsActivity.this, SfidaActivity.class));
                		finish();
                    }else if(DaGame.backAds.equals("riepilogo")) {
                    	startActivity(new Intent(AdsActivity.this, MainActivity.class));
                		finish();
                    }                
                }
            });
            
            interstitial.loadAd(adRequest);
		}else {
			if(DaGame.backAds.equals("partita")) {
            	startActivity(new Intent(this, PartitaActivity.class));
        		finish();
            }else if(DaGame.backAds.equals("sfida")) {
            	startActivity(new Intent(this, SfidaActivity.class));
        		finish();
            }else if(DaGame.backAds.equals("riepilogo")) {
            	startActivity(new Intent(this, MainActivity.class));
        		finish();
            } 
		}
		
	}
	
	private void displayInterstitial() {
	    // The isLoaded check keeps show() from being called before the ad is ready.
	    if (interstitial.isLoaded()) {
	        interstitial.show();
	    }
	}
	
	
	@Override
	protected void onDestroy() {
	super.onDestroy();
	}
	
}
