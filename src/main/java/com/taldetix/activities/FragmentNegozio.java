/*
 * Runs the in-app shop: it lists products fetched from the server and buys them through the Play
 * Billing Library. Rows come from NegozioController.getNegozio in a background task, and each buy
 * button calls purchase. That call queries the SKU, launches the billing flow, and then
 * acknowledges or consumes the result in handlePurchases. A successful acknowledgement or consume
 * starts AggiornaProdottoComprato, which records the transaction through NegozioController and
 * updates DaGame.pubblicita or DaGame.coins. The state shared across these asynchronous callbacks
 * is the static PRODUCT_ID, plus DaGame.billingClient, DaGame.costo and DaGame.token.
 */
package com.taldetix.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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
import com.taldetix.R;
import com.taldetix.controllers.NegozioController;
import com.taldetix.model.DaGame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentNegozio extends Fragment implements View.OnClickListener, PurchasesUpdatedListener, ConsumeResponseListener {

    private ListView lis;
    NegozioAdapter adapter;
    protected Activity mActivity;
    /**
     * Static and set by purchase before the flow starts; later callbacks read it to pick which
     * purchase to handle and which transaction to record, so only one purchase can be in progress
     * at a time.
     */
    public static String PRODUCT_ID="";
    
    /**
     * Receives the result of acknowledgePurchase calls made in handlePurchases; only an OK
     * response records the transaction, with valore 1.
     */
    AcknowledgePurchaseResponseListener ackPurchase = new AcknowledgePurchaseResponseListener() {
		
		@Override
		public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				new AggiornaProdottoComprato(PRODUCT_ID, 1, mActivity).execute();
			}			
		}
	};
	
	/**
	 * Receives the result of consumeAsync calls made in handlePurchases; like ackPurchase, it
	 * records the purchase only on an OK response.
	 */
	ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
		
		@Override
		public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
			if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
				new AggiornaProdottoComprato(PRODUCT_ID, 1, mActivity).execute();
			}
			
		}
	};
    
    public FragmentNegozio() {
	}
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept because onAttach runs before onCreate, where it is used to build the billing
		// client, and the async callbacks need an Activity for the billing flow.
		mActivity = activity;		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<HashMap<String, String>> negozio = new ArrayList<HashMap<String, String>>();
		// The adapter is created here, before onCreateView, so LoadNegozio can fill it even before
		// the list view exists.
		adapter = new NegozioAdapter(getActivity(), negozio);
		new LoadNegozio().execute();
		// The client is stored in the static DaGame field, which purchase, handlePurchases and
		// onDestroy all use.
		DaGame.billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
		DaGame.billingClient.startConnection(new BillingClientStateListener() {
			
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					// Looks for owned in-app purchases once setup succeeds; handlePurchases still
					// processes only those whose SKU equals the current PRODUCT_ID.
					Purchase.PurchasesResult result = DaGame.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
					List<Purchase> purchases = result.getPurchasesList();
					if(purchases != null && purchases.size() > 0) {
						handlePurchases(purchases);
					}
					
				}
				
			}
			
			@Override
			public void onBillingServiceDisconnected() {
			}
		});		
				
	}
	
	/**
	 * If the shared client is not ready, a new client replaces it and the purchase starts only
	 * after the new connection reports OK; any other setup result drops the request with no
	 * message.
	 */
	public void purchase(final String codice) {
		if(DaGame.billingClient.isReady()) {
			PRODUCT_ID = codice;
			initiatePurchase(codice);
		}else {
			DaGame.billingClient = BillingClient.newBuilder(mActivity).enablePendingPurchases().setListener(this).build();
			DaGame.billingClient.startConnection(new BillingClientStateListener() {
				
				@Override
				public void onBillingSetupFinished(BillingResult billingResult) {
					if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
						PRODUCT_ID = codice;
						initiatePurchase(codice);
					}
					
				}
				
				@Override
				public void onBillingServiceDisconnected() {
				}
			});
		}
	}
	
	private void initiatePurchase(final String codice) {
		List<String> skuList = new ArrayList<>();
		PRODUCT_ID = codice;
		skuList.add(codice);
		SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
		// remove_ads is queried as a subscription and every other code as an in-app product; a
		// wrong type would return no details and the flow would not launch.
		if(codice.equals("remove_ads")) {
			params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
		}else {
			params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
		}
		DaGame.billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
			
			@Override
			public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				// An error or an empty details list ends the purchase with no message to the user.
				if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null && skuDetailsList.size() > 0) {
					BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList.get(0)).build();
					// The outcome arrives later in onPurchasesUpdated, because this fragment is
					// the client's PurchasesUpdatedListener.
					DaGame.billingClient.launchBillingFlow(mActivity, flowParams);
				}				
				
			}
			
		});
	}
	
	@Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
		// Other response codes, such as a user cancellation, are ignored.
		if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			handlePurchases(purchases);
		}else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
			// ITEM_ALREADY_OWNED carries no purchase list, so owned in-app purchases are queried
			// again and passed through the same handling.
			Purchase.PurchasesResult result = DaGame.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> purchase = result.getPurchasesList();
			if(purchase != null)
				handlePurchases(purchase);			
		}		
    }
	
	void handlePurchases(List<Purchase>  purchases) {
        for(Purchase purchase:purchases) {
          // Pending purchases are skipped, as are those for another SKU, because only the
          // PURCHASED state passes this check.
          if(PRODUCT_ID.equals(purchase.getSku()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
        	  if(purchase.isAcknowledged()) {
        		  
        		  // The order id is stored first, because AggiornaProdottoComprato sends
        		  // DaGame.token with the transaction.
        		  DaGame.token = purchase.getOrderId();
        		  if(PRODUCT_ID.equals("remove_ads")) {
        			  ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
              	      DaGame.billingClient.consumeAsync(consumeParams, consumeListener);
        		  }else {
        			  AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        			  DaGame.billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
        		  }                	  
        	  }else {        		 
        		  DaGame.token = purchase.getOrderId();
        		  // Chooses between acknowledging and consuming from the acknowledged state and
        		  // whether the code is remove_ads; either way, the transaction is recorded from
        		  // the listener's OK branch.
        		  if(PRODUCT_ID.equals("remove_ads")) {
        			  AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
        			  DaGame.billingClient.acknowledgePurchase(acknowledgePurchaseParams, ackPurchase);
        		  }else {
        			  ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
              	      DaGame.billingClient.consumeAsync(consumeParams, consumeListener);
        		  }
        	}  
          }                
        }

    }

	@Override
	public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
		// This listener stores the purchase token, not the order id, in DaGame.token, and starts
		// recording whatever the response code is.
		DaGame.token = purchaseToken;
		new AggiornaProdottoComprato(PRODUCT_ID, 1, mActivity).execute();
		
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_negozio, container, false);
		lis = (ListView) view.findViewById(R.id.lis); 		
		lis.setAdapter(adapter);
		return view;
	}

	@Override
	public void onClick(View v) {	
				
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
	}
	
	public class NegozioAdapter extends ArrayAdapter<HashMap<String,String>>{
		private final Context context;
		private ArrayList<HashMap<String,String>> negozio;
		
		public NegozioAdapter(Activity context, ArrayList<HashMap<String,String>> negozio) 
		{
			super(context, R.layout.row_negozio, negozio);
			this.context = context; 
			this.negozio = negozio;
		}
		
		public int getImageId(Context context, String imageName) {
		    return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call, so convertView is never reused.
			@SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.row_negozio, null, true);
			final HashMap<String,String> currentNegozio = negozio.get(position);
			// TAG_ORDINAMENTO must parse as an integer, or getView throws NumberFormatException;
			// values outside 1 to 8 leave the label and button at their layout defaults.
			int ordinamento = Integer.parseInt(currentNegozio.get(NegozioController.TAG_ORDINAMENTO));
			final String codice = currentNegozio.get(NegozioController.TAG_CODICE);
			ImageView imgNegozio = (ImageView) rowView.findViewById(R.id.img);
			imgNegozio.setImageResource(getImageId(context, currentNegozio.get(NegozioController.TAG_SFONDO)));
			TextView lblTipo = (TextView) rowView.findViewById(R.id.lblDescrizione);
			Button btnCompra = (Button) rowView.findViewById(R.id.btnCompra);
			btnCompra.setTransformationMethod(null);
			switch(ordinamento) {
				case 1:
					lblTipo.setText(getString(R.string.negozio1));
					// Slot 1 shows the owned label only for remove_ads once DaGame.pubblicita is
					// 1, and slot 5 does the same for vite_infinite when DaGame.viteinfinite is 1.
					if(codice.equals("remove_ads") && DaGame.pubblicita == 1)
						btnCompra.setText(context.getString(R.string.comprato));
					else
						btnCompra.setText(currentNegozio.get(NegozioController.TAG_PREZZO).concat(" \u20ac"));
					break;
				case 2:
					lblTipo.setText(getString(R.string.negozio2));
					btnCompra.setText(currentNegozio.get(NegozioController.TAG_PREZZO).concat(" \u20ac"));
					break;
				case 3:
					lblTipo.setText(getString(R.string.negozio3));
					btnCompra.setText(currentNegozio.get(NegozioController.TAG_PREZZO).concat(" \u20ac"));
					break;
				case 4:
					lblTipo.setText(getString(R.string.negozio4));
					btnCompra.setText(currentNegozio.get(NegozioController.TAG_PREZZO).concat(" \u20ac"));
					break;
				case 5:
					lblTipo.setText(getString(R.string.negozio5));
					if(codice.equals("vite_infinite") && DaGame.viteinfinite == 1)
						btnCompra.setText(context.getString(R.string.comprato));
					else
						btnCompra.setText(currentNegozio.get(NegozioController.TAG_PREZZO).concat(" \u20ac"));
					break;
				case 6:
					lblTipo.setText(getString(R.string.negozio6));
					btnCompra.setText(currentNegozio.get(NegozioController.TAG_PREZZO).concat(" \u20ac"));
					break;
				case 7:
					lblTipo.setText(getString(R.string.negozio7));
					btnCompra.setText(currentNegozio.get(NegozioController.TAG_PREZZO).concat(" \u20ac"));
					break;
				case 8:
					lblTipo.setText(getString(R.string.negozio8));
					btnCompra.setText(currentNegozio.get(NegozioController.TAG_PREZZO).concat(" \u20ac"));
					break;
			}
			
			final String prezzo = currentNegozio.get(NegozioController.TAG_PREZZO);
			
			btnCompra.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Items already owned cannot be bought again
					if((codice.equals("remove_ads") && DaGame.pubblicita == 1) || (codice.equals("vite_infinite") && DaGame.viteinfinite == 1))
						;
					else {
						// The price is stored before buying because AggiornaProdottoComprato sends
						// DaGame.costo; for example, "0,99" becomes "0.99", which parses to 0.99.
						DaGame.costo = Double.parseDouble(prezzo.replace(",", "."));
						purchase(codice);
					}					
					
				}
			});
							
			return rowView;
		}
	}
	
	private class LoadNegozio extends AsyncTask<String,String,String>{
		private ArrayList<HashMap<String, String>> result;
		private boolean errore;
		@Override
		protected void onPreExecute() {
			// The list is cleared first, so running the task again does not duplicate rows.
			adapter.clear();
		}

		@Override
		protected String doInBackground(String... params) {
			
			NegozioController controller = new NegozioController();
			try {
				// On any exception, result stays null, and displayDati then adds nothing after the
				// error toast.
				result = controller.getNegozio(DaGame.id);
			} catch (Exception e) {
				errore = true;
			}
			return "OK";
		}
		
		@Override
		protected void onPostExecute(final String success) {
			if(errore)
				Toast.makeText(getActivity(), getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
			displayDati(result);			
		}	
	}
	
	class AggiornaProdottoComprato extends AsyncTask<String,String,String>{
		private NegozioController controller;
		private boolean problemi, result;
		private String codice;
		private int valore;
		private Activity activity;
		
		public AggiornaProdottoComprato(String codice, int valore, Activity activity) {
			controller = new NegozioController();
			result = false;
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
		protected String doInBackground(String... params) {
			try {
				// Each code maps to a fixed category argument and quantity; for example,
				// compra_20_monete sends category 4 with quantity 20, while remove_ads and
				// vite_infinite pass valore. A code not listed leaves result false, so the failure
				// toast is shown.
				switch (codice) {
				case "remove_ads":
					result = controller.insertTransazione(DaGame.id, DaGame.costo, DaGame.token, 1, valore);
					break;
				case "compra_05_vite":
					result = controller.insertTransazione(DaGame.id, DaGame.costo, DaGame.token, 3, 5);
					break;
				case "compra_10_vite":
					result = controller.insertTransazione(DaGame.id, DaGame.costo, DaGame.token, 3, 10);
					break;
				case "compra_20_vite":
					result = controller.insertTransazione(DaGame.id, DaGame.costo, DaGame.token, 3, 20);
					break;
				case "vite_infinite":
					result = controller.insertTransazione(DaGame.id, DaGame.costo, DaGame.token, 2, valore);
					break;
				case "compra_10_monete":
					result = controller.insertTransazione(DaGame.id, DaGame.costo, DaGame.token, 4, 10);
					break;
				case "compra_20_monete":
					result = controller.insertTransazione(DaGame.id, DaGame.costo, DaGame.token, 4, 20);
					break;
				case "compra_50_monete":
					result = controller.insertTransazione(DaGame.id, DaGame.costo, DaGame.token, 4, 50);
					break;
				}
			} catch (Exception e) {
				problemi = true;
			}
			return "OK";
		}
		
		@Override
		protected void onPostExecute(final String success) {
			if(!problemi) {
				// A successful remove_ads sets DaGame.pubblicita to valore, which hides ads in
				// AdsActivity; a coin code adds its amount to DaGame.coins, for example 20 for
				// compra_20_monete.
				if(result) {
					switch (codice) {
					case "remove_ads":
						Toast.makeText(getActivity(), getString(R.string.negozioAcquistoOk), Toast.LENGTH_LONG).show();
						DaGame.pubblicita = valore;
						break;

					case "compra_10_monete":
						Toast.makeText(getActivity(), getString(R.string.negozioAcquistoOk), Toast.LENGTH_LONG).show();
						DaGame.coins+=10;
						break;
					case "compra_20_monete":
						Toast.makeText(getActivity(), getString(R.string.negozioAcquistoOk), Toast.LENGTH_LONG).show();
						DaGame.coins+=20;
						break;
					case "compra_50_monete":
						Toast.makeText(getActivity(), getString(R.string.negozioAcquistoOk), Toast.LENGTH_LONG).show();
						DaGame.coins+=50;
						break;
					}
				}else 
					Toast.makeText(getActivity(), getString(R.string.negozioAcquistoKo), Toast.LENGTH_LONG).show();
				
			}else {
				Toast.makeText(getActivity(), getString(R.string.connessioneErrore), Toast.LENGTH_LONG).show();
				Toast.makeText(getActivity(), getString(R.string.negozioAcquistoKo), Toast.LENGTH_LONG).show();
			}
			
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the shared client's connection, so a later purchase call finds it not ready and
		// reconnects.
		if (DaGame.billingClient != null) {
            DaGame.billingClient.endConnection();            
        }
	}
	
	private void displayDati(ArrayList<HashMap<String, String>> partite){
		// A null or empty list leaves the adapter unchanged.
		if(partite != null && partite.size()>0) {
			for(int i=0;i<partite.size();i++){		
				adapter.add(partite.get(i));
			}
			adapter.notifyDataSetChanged();
		}
	}

}
