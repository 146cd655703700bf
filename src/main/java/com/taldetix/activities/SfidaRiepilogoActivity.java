/*
 * Builds the end-of-challenge screen from static DaGame state: names, points and avatars, each
 * avatar loaded from the Facebook Graph picture URL when an id is known and that player is
 * connected, otherwise from a bundled drawable. Once the opponent has played, the winner id picks
 * the icon and sound and, for a win or a loss, a confetti stream. Home and back share one exit
 * path that clears the opponent and challenge state and opens either the ad screen or
 * MainActivity. The share button saves a screenshot to external storage and offers it through a
 * chooser.
 */
package com.taldetix.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taldetix.R;
import com.taldetix.model.DaGame;
import com.taldetix.utils.Utility;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;

/**
 * Summary after a challenge. It shows both players, and the outcome only if the opponent has
 * already played. Leaving it resets the challenge state in DaGame.
 */
public class SfidaRiepilogoActivity extends Activity
{
    private Button btnHome;
    private Button btnShare;
    private ImageView imgPremioGiocatore;
    private ImageView avatar;
    private ImageView avatarAvversario;
    private KonfettiView viewKonfetti1;

    private String fbId;
    private String facebookIdAvversario = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sfidariepilogo);

        if (DaGame.id > 0)
        {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            viewKonfetti1 = (KonfettiView) findViewById(R.id.viewKonfetti1);
            btnHome = (Button) findViewById(R.id.btnHome);
            // A null transformation method drops the default all-caps styling of buttons, so the
            // labels keep their own case.
            btnHome.setTransformationMethod(null);
            btnShare = (Button) findViewById(R.id.btnShare);
            btnShare.setTransformationMethod(null);

            TextView txtUsernameGiocatore = (TextView) findViewById(R.id.txtRiepUsernameGiocatore);
            txtUsernameGiocatore.setText(DaGame.username);

            TextView txtPunteggioGiocatore = (TextView) findViewById(R.id.txtRiepPunteggioGiocatore);
            txtPunteggioGiocatore.setText(String.valueOf(DaGame.puntiSfida));

            TextView txtUsernameAvversario = (TextView) findViewById(R.id.txtRiepUsernameAvversario);

            TextView txtPunteggioAvversario = (TextView) findViewById(R.id.txtRiepPunteggioAvversario);

            imgPremioGiocatore = (ImageView) findViewById(R.id.imgRiepPremioGiocatore);
            avatar = (ImageView) findViewById(R.id.imgRiepGiocatore);
            avatarAvversario = (ImageView) findViewById(R.id.imgRiepAvversario);

            fbId = DaGame.facebookId;
            facebookIdAvversario = DaGame.fbAvversario;

            try
            {
                // A Facebook picture is used only for an id that is not null, not the text "null"
                // and not empty, and only while connesso is 1; otherwise the avatar number is
                // mapped to a bundled drawable.
                if (fbId != null && !fbId.equals("null") && !fbId.equals("") && DaGame.connesso == 1)
                    ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + fbId + "/picture?type=large", avatar, DaGame.defaultOptions);
                else
                    avatar.setImageResource(Utility.getAvatarResource(DaGame.avatar));
            }
            catch (Exception e)
            {
                // A failure here leaves the layout's default image in place while the rest of the
                // screen still builds.
                e.printStackTrace();
            }

            try
            {
                if (facebookIdAvversario != null && !facebookIdAvversario.equals("null") && !facebookIdAvversario.equals("") && DaGame.avversarioConnesso == 1)
                    ImageLoader.getInstance().displayImage("https://graph.facebook.com/" + facebookIdAvversario + "/picture?type=large", avatarAvversario, DaGame.defaultOptions);
                else
                    avatarAvversario.setImageResource(Utility.getAvatarResource(DaGame.avatarAvversario));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Only an "S" in any case for the opponent's play status reveals the outcome;
            // otherwise the opponent's name and points show "---" and no sound plays.
            if ("S".equalsIgnoreCase(DaGame.sfida.getSfidatoGiocata()))
            {
                MediaPlayer mp;
                // A winner id equal to the user's id is a win, another non-zero id is a loss, and
                // 0 takes the draw branch, which gets no confetti.
                if (DaGame.sfida.getVincitore() == DaGame.id)
                {
                    imgPremioGiocatore.setImageResource(R.drawable.bravo);
                    mp = MediaPlayer.create(this, R.raw.applause);

                    viewKonfetti1.build()
                            .addColors(Color.YELLOW, Color.GREEN, Color.MAGENTA)
                            .setDirection(0.0, 359.0)
                            .setSpeed(5f, 5f)
                            .setFadeOutEnabled(true)
                            .setTimeToLive(5000L)
                            .addShapes(Shape.CIRCLE, Shape.CIRCLE)
                            .setPosition(-50f, 2000f, -50f, -50f)
                            .stream(30000, 5000L);
                }
                else if (DaGame.sfida.getVincitore() != 0)
                {
                    imgPremioGiocatore.setImageResource(R.drawable.thumbs_down);
                    mp = MediaPlayer.create(this, R.raw.boo);

                    viewKonfetti1.build()
                            .addColors(Color.BLACK, Color.BLACK, Color.BLACK)
                            .setDirection(0.0, 359.0)
                            .setSpeed(5f, 5f)
                            .setFadeOutEnabled(true)
                            .setTimeToLive(5000L)
                            .addShapes(Shape.CIRCLE, Shape.CIRCLE)
                            .setPosition(-50f, 2000f, -50f, -50f)
                            .stream(30000, 5000L);
                }
                else
                {
                    imgPremioGiocatore.setImageResource(R.drawable.thumbs_pareggio);
                    mp = MediaPlayer.create(this, R.raw.pareggio);
                }

                txtUsernameAvversario.setText(DaGame.usernameAvversario);
                txtPunteggioAvversario.setText(String.valueOf(DaGame.puntiSfidaAvversario));

                // The player is released as soon as its one-shot sound ends, not when the screen
                // closes.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer player) {
                        player.release();
                    }
                });
                mp.start();
            }
            else
            {
                txtUsernameAvversario.setText("---");
                txtPunteggioAvversario.setText("---");
            }

            addListeners();
        }
        else
        {
            //	Passo alla Splash Screen non avendo l'id utente e relativi dati
            FacebookSdk.sdkInitialize(this.getApplicationContext());
            LoginManager.getInstance().logOut();
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
        }
    }

    /**
     * Clears the opponent's name and points along with the challenge; a pubblicita of 0 goes
     * through the ad screen via vaiHome, any other value straight to MainActivity.
     */
    private void back()
    {
        DaGame.usernameAvversario = null;
        DaGame.puntiSfidaAvversario = 0;
        resetSfida();

        if (DaGame.pubblicita == 0)
            vaiHome();
        else
        {
            startActivity(new Intent(SfidaRiepilogoActivity.this, MainActivity.class));
            finish();
        }
    }

    /**
     * Done when the summary is left, not when it is created, so that a recreated summary (after a
     * rotation) still reads the challenge. The next challenge starts at turn 1 with 0 points.
     */
    private void resetSfida()
    {
        DaGame.turnoSfida = 1;
        DaGame.puntiSfida = 0;
        DaGame.sfida = null;
        DaGame.livelloSfidaScelto = 0;
    }

    @Override
    protected void onDestroy()
    {
        // isFinishing is false for a recreation such as a rotation, so the opponent's Facebook id
        // is kept for the new instance and cleared only when the screen really closes.
        if (isFinishing())
            DaGame.fbAvversario = "";

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        back();
    }

    public void addListeners()
    {
        btnHome.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Same exit steps as back().
                DaGame.usernameAvversario = null;
                DaGame.puntiSfidaAvversario = 0;
                resetSfida();

                if (DaGame.pubblicita == 0)
                    vaiHome();
                else
                {
                    startActivity(new Intent(SfidaRiepilogoActivity.this, MainActivity.class));
                    finish();
                }
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0)
            {
                // Storage permission is requested with request code 200 only when it is not
                // already granted.
                if (ContextCompat.checkSelfPermission(SfidaRiepilogoActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(SfidaRiepilogoActivity.this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);

                Date now = new Date();
                android.text.format.DateFormat.format("yyyy-MM-dd_hh:mm:ss", now);

                try
                {
                    // The file name is the Date's default text form plus ".jpg", at the root of
                    // external storage.
                    String mPath = Environment.getExternalStorageDirectory().toString() + "/" + now + ".jpg";

                    View rootView = getWindow().getDecorView().getRootView();
                    // The drawing cache is enabled only around the capture of the window's decor
                    // view, so the image shows the whole screen as it is now.
                    rootView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = Bitmap.createBitmap(rootView.getDrawingCache());
                    rootView.setDrawingCacheEnabled(false);

                    File imageFile = new File(mPath);
                    // try-with-resources closes the stream even when compress or flush throws;
                    // quality 100 is the highest JPEG setting.
                    try (FileOutputStream outputStream = new FileOutputStream(imageFile))
                    {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        outputStream.flush();
                    }

                    openScreenshot(imageFile);
                } catch (Throwable e) {
                    // Several error may come out with file handling or OOM
                    e.printStackTrace();
                }
            }
        });
    }

    public void vaiHome()
    {
        // Stored in DaGame before AdsActivity starts, so "riepilogo" is in place when that screen
        // opens.
        DaGame.backAds = "riepilogo";

        startActivity(new Intent(SfidaRiepilogoActivity.this, AdsActivity.class));
        finish();
    }

    private void openScreenshot(File imageFile)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpg");
        Uri uri = Uri.fromFile(imageFile);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(intent, "");
        chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(chooser);
    }
}
