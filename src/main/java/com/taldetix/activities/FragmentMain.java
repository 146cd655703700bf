/*
 * Runs the app's home screen: it shows the user's stats, starts or resumes a match, and handles
 * Google Play in-app purchases that are then recorded on the server. onCreate sets up the shared
 * image loader and connects the billing client held in DaGame. purchase and initiatePurchase open
 * a billing flow; onPurchasesUpdated and handlePurchases acknowledge or consume the matching
 * purchase, and the response listeners then run AggiornaProdottoComprato to record it and refresh
 * the labels. The static PRODUCT_ID links these asynchronous steps, so it is set before a flow
 * starts and read again when each callback fires. The network calls run in AsyncTask subclasses
 * whose onPostExecute writes into DaGame's static fields and the views bound in onCreateView.
 */
package com.taldetix.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.CallbackManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.taldetix.R;
import com.taldetix.controllers.HomeController;
import com.taldetix.controllers.NegozioController;
import com.taldetix.controllers.SportController;
import com.taldetix.model.DaGame;
import com.taldetix.model.SituazioneUtente;
import com.taldetix.utils.AsyncGoProfilo;
import com.taldetix.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class FragmentMain extends Fragment implements View.OnClickListener, PurchasesUpdatedListener, ConsumeResponseListener {

  private CallbackManager sCallbackManager;

  private LinearLayout help;
  private LinearLayout layShare,layLike,layImpostazioni;

  private TextView username;
  private TextView sfide;
  private TextView coins;
  private TextView livelloMax;
  private TextView max;

  private Button btnGioca;
  private Button btnSfida;

  /**
   * Application context, taken in onCreate. It outlives the activity and is used for toasts and
   * for DaGame's saved-game calls.
   */
  private Context context; //CONTEXT DELL'APPLICAZIONE

  /**
   * Sku of the purchase in progress. Because it is static, every instance shares it.
   * handlePurchases uses it to pick the purchase, and the ack and consume listeners use it to
   * choose what AggiornaProdottoComprato records.
   */
  static public String PRODUCT_ID = "";

  /**
   * Host activity, stored in onAttach. The billing client needs it to launch flows, and background
   * threads need it to post toasts.
   */
  protected Activity mActivity;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // onAttach runs before onCreate, so mActivity is set by the time onCreate builds the billing
    // client with it.
    this.mActivity = activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    context = getActivity().getApplicationContext();

    //INIZIALIZZA LA LIBRERIA PER IL LOAD DELLE IMMAGINI
    DaGame.defaultOptions = new DisplayImageOptions.Builder()
      .displayer(new RoundedBitmapDisplayer(500))
      .cacheInMemory(true)
      .cacheOnDisc(true)
      .build();

    // The rounded displayer stored in DaGame.defaultOptions becomes the loader's default, so
    // images loaded anywhere through ImageLoader get rounded corners and memory and disc caching
    // unless a call passes its own options.
    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
      .defaultDisplayImageOptions(DaGame.defaultOptions)
      .build();

    ImageLoader.getInstance().init(config);

    //GOOGLE PLAY BILLING
    DaGame.billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
    // The connection is asynchronous. Once setup returns OK, in-app purchases the user already
    // owns are queried. Only those whose sku equals the current PRODUCT_ID are acted on, inside
    // handlePurchases.
    DaGame.billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
          Purchase.PurchasesResult result = DaGame.billingClient.queryPurchases(BillingClient.SkuType.INAPP);

          List<Purchase> purList = result.getPurchasesList();
          // An empty or null list skips handlePurchases, because there is nothing to acknowledge
          // or consume.
          if (null != purList && purList.size() > 0) {
            handlePurchases(purList);
          }
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Try to restart the connection on the next request to
        // Google Play by calling the startConnection() method.
      }

    });

    //FACEBOOK
    sCallbackManager = CallbackManager.Factory.create();

  }

  /**
   * If the shared client is connected, the flow starts at once. Otherwise a fresh client replaces
   * DaGame.billingClient and the flow starts only when setup returns OK; any other setup result
   * ends the request silently. Both paths set PRODUCT_ID before initiatePurchase, so the later
   * callbacks can tell which product was bought.
   */
  public void purchase(final String codice) {

    BillingClient billingClient = DaGame.billingClient;
    if (billingClient.isReady() ) {
      PRODUCT_ID = codice;
      initiatePurchase(codice);

    } else {
      // onDestroy ends the connection, so isReady() turns false after that. Rebuilding the client
      // here lets a later purchase still work.
      billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
      DaGame.billingClient = billingClient;
      billingClient.startConnection(new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
          if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            PRODUCT_ID = codice;
            initiatePurchase(codice);
          }
        }
        @Override
        public void onBillingServiceDisconnected() {
          // Try to restart the connection on the next request to
          // Google Play by calling the startConnection() method.
        }
      });
    }

  }

  /**
   * Queries the details for the single sku and launches the purchase screen from the first result.
   * An error code or an empty detail list ends the request with no message. The result then
   * arrives through onPurchasesUpdated.
   */
  private void initiatePurchase(String code) {

    final List<String> skuList = new ArrayList<> ();
    PRODUCT_ID = code;
    skuList.add(code);
    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

    // Both branches query the sku as an in-app product type.
    if (code.equals("remove_ads")) {
      params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
    } else {
      params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
    }

    DaGame.billingClient.querySkuDetailsAsync(params.build(),
      new SkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(BillingResult billingResult,
                                         List<SkuDetails> skuDetailsList) {
          if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
            DaGame.billingClient.launchBillingFlow(mActivity, flowParams);
          }
        }
      });
  }



  /**
   * Implemented reqd. fn for {@link com.android.billingclient.api.PurchasesUpdatedListener}
   */
  @Override
  public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

    // On OK, the purchases that came back are processed. On ITEM_ALREADY_OWNED, the owned
    // purchases are fetched again so the pending acknowledge or consume can be finished. Any other
    // code, such as a user cancel, is ignored.
    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
      handlePurchases(purchases);
    }else if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
      Purchase.PurchasesResult result = DaGame.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
      List<Purchase> purList = result.getPurchasesList();
      if (null != purList) {
        handlePurchases(purList);
      }
    }
  }


  /**
   * Handle a completed purchase.
   *
   * @param purchases The purchase information.
   */
  void handlePurchases(List<Purchase> purchases) {

    // A purchase is handled only when its sku equals PRODUCT_ID and its state is PURCHASED;
    // pending purchases are skipped. The order id is saved to DaGame.token, which
    // AggiornaProdottoComprato later sends to the server.
    for (Purchase purchase : purchases) {
      if (PRODUCT_ID.equals(purchase.getSku())) {
        // Grant entitlement to the user.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

          // When the purchase is already acknowledged, remove_ads is consumed and other skus are
          // acknowledged. When it is not yet acknowledged, the choice is reversed. Either call
          // ends in a listener below that records the product.
          if (purchase.isAcknowledged()) {

            DaGame.token = purchase.getOrderId();

            if (PRODUCT_ID.equals("remove_ads")) {

						final ConsumeParams consumeParams =
								ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

						DaGame.billingClient.consumeAsync(consumeParams, consumeListener);

					} else {

						final AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
						DaGame.billingClient.acknowledgePurchase(ack, ackPurchase);
					}
          } else {

            DaGame.token = purchase.getOrderId();

            if (PRODUCT_ID.equals("remove_ads")) {

              final AcknowledgePurchaseParams ack = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
              DaGame.billingClient.acknowledgePurchase(ack, ackPurchase);

            } else {

              final ConsumeParams consumeParams =
                ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();

              DaGame.billingClient.consumeAsync(consumeParams, consumeListener);

            }
            
          }

        }
      }
    }
  }

  /**
   * Runs when an acknowledge returns. Only on OK does it start the server update for PRODUCT_ID,
   * passing 1 as the value.
   */
  AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
      if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
        new AggiornaProdottoComprato(PRODUCT_ID, 1, mActivity).execute();
      }
    }

  };

  /**
   * Runs when a consume returns. Like ackPurchase, it records PRODUCT_ID on the server only when
   * the response code is OK.
   */
  ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
    @Override
    public void onConsumeResponse(BillingResult billingResult, String outToken) {
      if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        new AggiornaProdottoComprato(PRODUCT_ID, 1, mActivity).execute();
      }
    }
  };


  /**
   * The fragment's own consume callback. It stores the returned purchase token in DaGame.token and
   * starts the server update for PRODUCT_ID without reading billingResult. The consume calls in
   * handlePurchases pass consumeListener instead of this method.
   */
  @Override
  public void onConsumeResponse(BillingResult billingResult, String s) {
    DaGame.token = s;
    new AggiornaProdottoComprato(PRODUCT_ID, 1, mActivity).execute();
  }


  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Binds the views and then starts loading the user's status in the background. The labels fill
    // in later, in AttemptGetSituazioneUtente.onPostExecute, so until then they show what the
    // layout defines.
    View v = inflater.inflate(R.layout.fragment_main, container, false);

    username = v.findViewById(R.id.username);
    username.setText(DaGame.username);
    help = v.findViewById(R.id.help);

    sfide = v.findViewById(R.id.lblSfide);
    coins = v.findViewById(R.id.lblCoins);
    livelloMax = v.findViewById(R.id.lblLivellomax);
    max = v.findViewById(R.id.lblMax);

    btnGioca = v.findViewById(R.id.btnGioca);
    // Clearing the transformation method keeps the button text as written instead of the theme's
    // all-caps style.
    btnGioca.setTransformationMethod(null);
    btnSfida = v.findViewById(R.id.btnSfida);
    btnSfida.setTransformationMethod(null);

    layShare = v.findViewById(R.id.layShare);
    layLike = v.findViewById(R.id.layLike);
    layImpostazioni = v.findViewById(R.id.layImpostazioni);

    AttemptGetSituazioneUtente getSituazioneUtente = new AttemptGetSituazioneUtente();
    getSituazioneUtente.execute();

    addListener();
    
    return  v;
  }


  /**
   * Ends the shared billing connection. purchase() checks isReady() and reconnects if the screen
   * is used again.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();

    if (null != DaGame.billingClient) {
      DaGame.billingClient.endConnection();
    }

  }


  @Override
  public void onStart() {
    super.onStart();
  }

  private void addListener() {

    btnGioca.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Play is allowed only when possoGiocare() passes and the player is not past the
        // free-challenge threshold without bought challenges or infinite lives. For example, with
        // sogliaSfideGratis 100, giocate 101, sfideComprate 0 and viteinfinite 0, the limit alert
        // shows instead.
        if (DaGame.possoGiocare()) {

          if (DaGame.giocate > DaGame.sogliaSfideGratis && DaGame.sfideComprate <= 0 && DaGame.viteinfinite == 0) {

            Utility.showAlertOver100Sfide(getActivity());

          } else {

            // A saved game is restored first, and then the athletes for its stored difficulty are
            // loaded. The button is disabled so repeated taps cannot start more tasks;
            // GetListaAtleti enables it again only on failure.
            if (DaGame.isGameSaved(context)) {

              btnGioca.setClickable(false);

              DaGame.retrievePartitaStatus(context);

              GetListaAtleti getListaAtleti = new GetListaAtleti(DaGame.difficoltaSospesa);
              getListaAtleti.execute();

            } else {
              // For a suspended game, difficulty above 1 needs the athlete list loaded first. At
              // difficulty 1 or lower, the match screen opens directly.
              if (DaGame.sospeso==1) {

                if (DaGame.difficoltaSospesa>1) {

                  GetListaAtleti getListaAtleti = new GetListaAtleti(DaGame.difficoltaSospesa);
                  getListaAtleti.execute();

                } else {

                  Intent intent = new Intent(getActivity(), PartitaActivity.class);
                  getActivity().startActivity(intent);

                }

              } else {

                // A new match must be registered on the server first. StartPartita opens the next
                // screen on success, or enables the button again on failure.
                btnGioca.setClickable(false);

                new StartPartita().execute();

              }
            }

          }


        } else {

          String prossimaSfida;
          // Shows when play can resume as hours.minutes. If nextSfida is null, 30 minutes from now
          // is used; for example, at 14:50 the text reads 15.20.
          SimpleDateFormat format = new SimpleDateFormat("HH.mm");

          if (DaGame.nextSfida != null) {
            prossimaSfida = format.format(DaGame.nextSfida);
          } else {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, 30);

            prossimaSfida = format.format(cal.getTime());
          }

          final Dialog dialog = new Dialog(getActivity());
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          dialog.setContentView(R.layout.alert_prossimasfida);

          TextView title = dialog.findViewById(R.id.titolo);
          title.setText(getString(R.string.alertAttenzione));

          TextView message = dialog.findViewById(R.id.messaggio);
          message.setText(getString(R.string.homeLblViteFinite).concat(" ").concat(prossimaSfida));

          dialog.setCancelable(false);

          Button buttonSi = dialog.findViewById(R.id.dialogButtonSi);
          buttonSi.setText(getString(R.string.compraVite));
          buttonSi.setTransformationMethod(null);
          buttonSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // Offers the five-lives product right away. The purchase outcome comes back later
              // through the billing callbacks, not here.
              purchaseItem("compra_05_vite");
              dialog.dismiss();
            }
          });

          Button buttonNo = dialog.findViewById(R.id.dialogButtonNo);
          buttonNo.setText(getString(R.string.annulla));
          buttonNo.setTransformationMethod(null);
          buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
            }
          });

          dialog.show();
          Utility.setFullScreen(dialog, getActivity(), 90, 60);
        }

      }
    });

    // Uses the same play and threshold checks as btnGioca, but opens the level chooser. The button
    // stays disabled after that; this code does not enable it again.
    btnSfida.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (DaGame.possoGiocare()) {

          if (DaGame.giocate > DaGame.sogliaSfideGratis && DaGame.sfideComprate <= 0 && DaGame.viteinfinite == 0) {

            Utility.showAlertOver100Sfide(getActivity());

          } else {

            btnSfida.setClickable(false);

            Intent intent = new Intent(getActivity(), ScegliLivelloActivity.class);
            getActivity().startActivity(intent);

          }

        } else {

          String prossimaSfida;
          SimpleDateFormat format = new SimpleDateFormat("HH.mm");

          if (DaGame.nextSfida != null) {
            prossimaSfida = format.format(DaGame.nextSfida);
          } else {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, 30);

            prossimaSfida = format.format(cal.getTime());
          }

          final Dialog dialog = new Dialog(getActivity());
          dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
          dialog.setContentView(R.layout.alert_prossimasfida);

          TextView title = dialog.findViewById(R.id.titolo);
          title.setText(getString(R.string.alertAttenzione));

          TextView message = dialog.findViewById(R.id.messaggio);
          message.setText(getString(R.string.homeLblViteFinite).concat(" ").concat(prossimaSfida));

          dialog.setCancelable(false);

          Button buttonSi = dialog.findViewById(R.id.dialogButtonSi);
          buttonSi.setText(getString(R.string.compraVite));
          buttonSi.setTransformationMethod(null);
          buttonSi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              purchaseItem("compra_05_vite");
              dialog.dismiss();
            }
          });

          Button buttonNo = dialog.findViewById(R.id.dialogButtonNo);
          buttonNo.setText(getString(R.string.annulla));
          buttonNo.setTransformationMethod(null);
          buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              dialog.dismiss();
            }
          });

          dialog.show();
          Utility.setFullScreen(dialog, getActivity(), 90, 60);

        }
      }
    });

    coins.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // backAds is set before VideoActivity starts, so that screen can read which screen it was
        // opened from.
        DaGame.backAds = "riepilogo";
        startActivity(new Intent(getActivity(), VideoActivity.class));
      }
    });

    layShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String link = "https://fb.me/APP_LINK_ID";
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, link);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitoFb).concat(" ")
          .concat("https://play.google.com/store/apps/details?id=com.taldetix"));
        // The chooser lets the user pick the sharing app. FLAG_ACTIVITY_NEW_TASK is set on the
        // chooser intent.
        Intent shareIntent = Intent.createChooser(sendIntent, "");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(shareIntent);
      }
    });

    layLike.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.taldetix"));
        startActivity(i);
      }
    });

    layImpostazioni.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // AsyncGoProfilo receives the host activity and does its own work when executed.
        AsyncGoProfilo asyncGoProfilo = new AsyncGoProfilo(getActivity());
        asyncGoProfilo.execute();
      }
    });

    help.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final Dialog dialog = new Dialog(getContext());
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.alert_help);
        dialog.setCancelable(false);

        Button btnPartecipa = dialog.findViewById(R.id.dialogButtonOK);
        btnPartecipa.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });

        dialog.show();

        Utility.setFullScreen(dialog, getActivity(),90, 60);

        // The listener returns true for every key, so no key reaches the dialog's default
        // handling. Back dismisses it, and other keys are swallowed even though the dialog cannot
        // be cancelled.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
          @Override
          public boolean onKey(DialogInterface arg0, int keyCode,
                               KeyEvent event) {

            if (keyCode == KeyEvent.KEYCODE_BACK)
            {
              dialog.dismiss();
            }
            return true;
          }
        });
      }
    });

  }


  /**
   * Clicks are handled by the per-view listeners set in addListener, so this interface method has
   * no body.
   */
  @Override
  public void onClick(View v) {
    
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }




  /**
   * Fetches the user's status from HomeController on a background thread, then writes the values
   * into DaGame and the labels on the UI thread. Connection and timeout errors post a toast and
   * leave the labels and DaGame unchanged.
   */
  class AttemptGetSituazioneUtente extends AsyncTask<String, String, String> {

    private boolean problemi = false;
    private SituazioneUtente result;

    private HomeController controller = new HomeController();

    public AttemptGetSituazioneUtente() {

    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // The flag is reset here because onPostExecute reads it to decide whether result can be
      // used.
      problemi = false;
    }

    @Override
    protected String doInBackground(String... args) {

      try {

        result = controller.getSituazioneUtente();

      } catch (UnsupportedEncodingException | ClientProtocolException e) {
        Utility.showToastOnUiThread(mActivity, R.string.connessioneErrore);
        problemi = true;
      } catch (SocketTimeoutException | ConnectTimeoutException e) {
        Utility.showToastOnUiThread(mActivity, R.string.connessioneLenta);
        problemi = true;
      }


      // The returned string is ignored; onPostExecute relies on problemi and the result field.
      return "OK";
    }

    @Override
    protected void onPostExecute(String res) {

      if (!problemi) {

        // The threshold is stored before the lives count is computed, so the comparison below uses
        // the server's value.
        DaGame.sogliaSfideGratis = result.getSogliasfidegratis();

        if (DaGame.viteinfinite == 0) {

          // Below or at the threshold, the free remaining challenges add to the bought ones; above
          // it, only the bought ones count. For example, sfideComprate 2 and sfideToDo 3 show 5
          // when giocate is 40 and soglia is 50, but 2 when giocate is 60. sfideToDo is replaced
          // only after this, so the label uses the value held before this refresh.
          long vite = DaGame.giocate <= DaGame.sogliaSfideGratis ? DaGame.sfideComprate + DaGame.sfideToDo : DaGame.sfideComprate;
          sfide.setText(String.valueOf(vite));
        } else {
          sfide.setText(getString(R.string.infinite));
        }

        DaGame.sfideToDo = result.getSfideTodo();

        DaGame.coins = result.getCoins();
        DaGame.max = result.getMax();
        DaGame.livelloMax = result.getLivellomax();

        coins.setText(String.valueOf(DaGame.coins));
        max.setText(String.valueOf(DaGame.max));
        livelloMax.setText(String.valueOf(DaGame.livelloMax));

      }

    }
  }

  /**
   * Records a completed purchase on the server through NegozioController, chosen by sku, and then
   * updates the local counters and labels. Callers in this class always pass 1 as valore.
   */
  class AggiornaProdottoComprato extends AsyncTask<String, String, String> {

    private String codice;
    private int valore;
    private Activity activity;

    private boolean problemi;
    private boolean result = false;

    private NegozioController controller = new NegozioController();

    public AggiornaProdottoComprato(String codice, int valore, Activity activity) {
      this.codice = codice;
      this.valore = valore;
      this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      problemi = false;
    }

    @Override
    protected String doInBackground(String... args) {

      try {

        // Each sku maps to a fixed call. Both life packs insert a transaction with DaGame.token,
        // coin packs add their coin count, and remove_ads stores valore. An unknown sku leaves
        // result false, which leads to the failure toast.
        switch (codice) {

					case "vite_over100sfide":

						//INSERISCE LA TRANSAZIONE NEL DB
						this.result = controller.insertTransazione(DaGame.id, 2.99,
								DaGame.token, 3, 10);

						break;

					case "compra_05_vite":

						//INSERISCE LA TRANSAZIONE NEL DB
						this.result = controller.insertTransazione(DaGame.id, 1.59,
								DaGame.token, 3, 5);

						break;

					case "compra_10_monete":

						this.result = controller.aggiornaCoins(DaGame.id, 10);

						break;

					case "compra_20_monete":

						this.result = controller.aggiornaCoins(DaGame.id, 20);

						break;

					case "compra_50_monete":

						this.result = controller.aggiornaCoins(DaGame.id, 50);

						break;

					case "remove_ads":

						this.result = controller.aggiornaPubblicita(DaGame.id, valore);

						break;

				}

      } catch (Exception e) {
        Utility.showToastOnUiThread(mActivity, R.string.connessioneErrore);
        problemi = true;
      }

      return "OK";
    }

    @Override
    protected void onPostExecute(String res) {

      // A failed request and a false server result both end in the same failure toast, and no
      // local state changes.
      if (!problemi) {

        if (result) {

          switch (codice) {

						case "vite_over100sfide":

							//AGGIORNA  GRAFICA NEL CASO DI ACQUISTO DA OLTRE 100 PARTITE
							Toast.makeText(getActivity(), getString(R.string.negozioAcquistoOk),
									Toast.LENGTH_LONG).show();

							// This assigns the counter instead of adding to it, so with valore 1
							// sfideComprate becomes 1.
							DaGame.sfideComprate = valore;
							sfide.setText(String.valueOf(DaGame.sfideComprate));

							break;

						case "compra_05_vite":

							//AGGIORNA  GRAFICA NEL CASO DI ACQUISTO PARTITE
							Toast.makeText(getActivity(), getString(R.string.negozioAcquistoOk),
									Toast.LENGTH_LONG).show();

							// Five lives are added locally after the server call, and the label
							// adds the free remaining challenges. For example, 0 bought and 3 to
							// do show 8.
							DaGame.sfideComprate += 5;
							sfide.setText(String.valueOf(DaGame.sfideComprate + DaGame.sfideToDo));

							break;

						case "compra_10_monete":

							//AGGIORNA  GRAFICA NEL CASO DI ACQUISTO MONETE
							Toast.makeText(getActivity(), getString(R.string.negozioAcquistoOk),
									Toast.LENGTH_LONG).show();

							DaGame.coins += 10;
							coins.setText(String.valueOf(DaGame.coins));

							break;

						case "compra_20_monete":

							//AGGIORNA  GRAFICA NEL CASO DI ACQUISTO MONETE
							Toast.makeText(getActivity(), getString(R.string.negozioAcquistoOk),
									Toast.LENGTH_LONG).show();

							DaGame.coins += 20;
							coins.setText(String.valueOf(DaGame.coins));

							break;

						case "compra_50_monete":

							//AGGIORNA  GRAFICA NEL CASO DI ACQUISTO MONETE
							Toast.makeText(getActivity(), getString(R.string.negozioAcquistoOk),
									Toast.LENGTH_LONG).show();

							DaGame.coins += 50;
							coins.setText(String.valueOf(DaGame.coins));

							break;

						case "remove_ads":

							//AGGIORNA LO STATO DELLA PUBBLICITA
							Toast.makeText(getActivity(), getString(R.string.negozioAcquistoOk),
									Toast.LENGTH_LONG).show();

							// Stores the value sent to the server. StartPartita skips the ads
							// screen when this is not 0.
							DaGame.pubblicita = valore;
							break;

					}

        } else {
          Toast.makeText(getActivity(), getString(R.string.negozioAcquistoKo),
            Toast.LENGTH_LONG).show();
        }


      } else {
        Toast.makeText(getActivity(), getString(R.string.negozioAcquistoKo),
          Toast.LENGTH_LONG).show();
      }

    }
  }

  /**
   * Registers a new match for the current user on the server. On success it opens the ads screen
   * or the match screen; on failure it shows an error and enables btnGioca again.
   */
  class StartPartita extends AsyncTask<String, String, String> {

    private boolean result;

    private boolean problemi = false;

    private HomeController controller = new HomeController();

    public StartPartita() {

    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      problemi = false;
    }

    @Override
    protected String doInBackground(String... args) {

      try {

        // Only the listed connection and timeout exceptions are caught here; result stays false
        // unless the call returns true.
        result = controller.startPartita(DaGame.id);

      }  catch (UnsupportedEncodingException | ClientProtocolException e) {
        Utility.showToastOnUiThread(mActivity, R.string.connessioneErrore);
        problemi = true;
      } catch (SocketTimeoutException | ConnectTimeoutException e) {
        Utility.showToastOnUiThread(mActivity, R.string.connessioneLenta);
        problemi = true;
      }

      return "OK";
    }

    @Override
    protected void onPostExecute(String res) {

      if (!problemi && result) {

        // backAds is set before either activity starts. A pubblicita value of 0 routes through
        // AdsActivity.
        DaGame.backAds = "partita";
        if (DaGame.pubblicita == 0) {

          Intent intent = new Intent(getActivity(), AdsActivity.class);
          getActivity().startActivity(intent);

        } else {

          Intent intent = new Intent(getActivity(), PartitaActivity.class);
          getActivity().startActivity(intent);

        }

      } else {
        Toast.makeText(context, getString(R.string.connessioneErrore),
          Toast.LENGTH_LONG).show();
        btnGioca.setClickable(true);
      }
    }
  }

  /**
   * Loads the athlete list for the given difficulty and language, stores it in DaGame.listaAtleti,
   * and opens the match screen. On a connection error it shows a toast and enables btnGioca again.
   */
  private class GetListaAtleti extends AsyncTask<String, String, String> {

    private ArrayList<HashMap<String, String>> result;
    private boolean problemi;
    private long difficolta;

    public GetListaAtleti(long difficolta) {
      this.difficolta = difficolta;
    }

    @Override
    protected void onPreExecute() {
      problemi = false;
    }

    @Override
    protected String doInBackground(String... f_url) {

      SportController controller = new SportController();

      try {

        result = controller.getListaAtleti(difficolta, DaGame.deviceLanguage);

      }  catch (UnsupportedEncodingException | ClientProtocolException e) {
        Utility.showToastOnUiThread(mActivity, R.string.connessioneErrore);
        problemi = true;
      } catch (SocketTimeoutException | ConnectTimeoutException e) {
        Utility.showToastOnUiThread(mActivity, R.string.connessioneLenta);
        problemi = true;
      }

      return "OK";
    }

    @Override
    protected void onPostExecute(String file_url) {

      if (!problemi) {

        // The old list is cleared only when the new one has entries, and the field is then pointed
        // at the new list either way. Code still holding the old list object sees it emptied.
        if (result.size() > 0) {

          if (DaGame.listaAtleti != null)
            DaGame.listaAtleti.clear();

        }

        DaGame.listaAtleti = result;

        Intent intent = new Intent(getActivity(), PartitaActivity.class);
        getActivity().startActivity(intent);

      } else {
        Toast.makeText(context, getString(R.string.connessioneErrore),
          Toast.LENGTH_LONG).show();
        btnGioca.setClickable(true);
      }

    }

  }


	/**
	 * Entry point for purchase buttons, including the five-lives button in the play dialogs. It
	 * forwards the sku to purchase, which sets PRODUCT_ID and starts or reconnects the billing
	 * flow.
	 */
	public void purchaseItem(String item) {
		purchase(item);
	}
	
}
