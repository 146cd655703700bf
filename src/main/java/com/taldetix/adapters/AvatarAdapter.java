/*
 * Shows a list of avatars and lets the user pick one by tapping its row. Each row is built from a
 * map that holds an id and a name. A tap checks the player's coin balance in DaGame, asks for
 * confirmation in a custom dialog and, on OK, starts the AggiornaAvatar background task. That task
 * sends the choice through AvatarController on a worker thread while a progress dialog is showing,
 * and records whether a network error was caught. When it finishes on the UI thread, it reports
 * success or failure with a toast.
 */
package com.taldetix.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldetix.R;
import com.taldetix.controllers.AvatarController;
import com.taldetix.controllers.SportController;
import com.taldetix.model.DaGame;
import com.taldetix.utils.Utility;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;

public class AvatarAdapter extends ArrayAdapter<HashMap<String, String>> {

    private Context context;
    private ArrayList<HashMap<String, String>> listaAvatar;

    /**
     * Takes an Activity rather than any Context because the click handler and the background task
     * later cast the stored context to Activity for the dialog sizing and the UI-thread toasts.
     */
    public AvatarAdapter(Activity context,
                         ArrayList<HashMap<String, String>> listaAvatar) {
        super(context, R.layout.row_avatar, listaAvatar);
        this.context = context;
        this.listaAvatar = listaAvatar;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_avatar, null, true);

        // Each row map must carry SportController.TAG_ID as an integer string, otherwise parseInt
        // throws; the id chooses the image and TAG_NOME supplies the caption.
        HashMap<String, String> item = listaAvatar.get(position);

        int idAvatar = Integer.parseInt(item.get(SportController.TAG_ID));

        // Avatar
        ImageView avatarImage = (ImageView) rowView.findViewById(R.id.img);
        // The drawable is looked up by name, so id 7 resolves to a resource called avatar7.
        int resId = getImageId(context, "avatar".concat(String.valueOf(idAvatar)));
        avatarImage.setImageResource(resId);

        // Testo
        TextView descrizioneView = (TextView) rowView
                .findViewById(R.id.lblDescrizione);
        descrizioneView.setText(item.get(SportController.TAG_NOME));

        // The row's position is stored on the view so the click listener can read back which
        // avatar was tapped.
        rowView.setTag(Integer.valueOf(position));

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing avatar needs at least 5 coins; with fewer, only a toast is shown and no
                // dialog or request is made.
                if (DaGame.coins>=5) {
                    final int currentPosition = (int) v.getTag();
                    final Dialog dialog = new Dialog(AvatarAdapter.this
                            .getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    dialog.setContentView(R.layout.alert_prossimasfida);
                    TextView titolo = (TextView) dialog.findViewById(R.id.titolo);
                    titolo.setText(context.getString(R.string.alertAttenzione));
                    TextView messaggio = (TextView) dialog.findViewById(R.id.messaggio);
                    messaggio.setText(context.getString(R.string.cambioAvatar));
                    // Not cancelable, so the dialog closes only through the OK or the cancel
                    // button.
                    dialog.setCancelable(false);
                    Button btnOk = (Button) dialog
                            .findViewById(R.id.dialogButtonSi);
                    btnOk.setText(getContext().getString(R.string.alertBtnOk));
                    // Clearing the transformation method shows the label text as written rather
                    // than as the theme would transform it.
                    btnOk.setTransformationMethod(null);
                    Button btnAnnulla = (Button) dialog
                            .findViewById(R.id.dialogButtonNo);
                    btnAnnulla
                            .setText(getContext().getString(R.string.annulla));
                    btnAnnulla.setTransformationMethod(null);
                    btnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The avatar number sent is the row position plus one, not the id read
                            // from the row map, so tapping the third row (position 2) sends avatar
                            // 3; the confirmation closes at once because the task shows its own
                            // progress dialog.
                            new AggiornaAvatar(currentPosition + 1)
                                    .execute();
                            dialog.dismiss();
                        }
                    });
                    btnAnnulla.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                    Utility.setFullScreen(dialog,
                            (Activity) context, 90, 60);
                } else {
                    Toast.makeText(getContext(),
                            getContext().getString(R.string.creditoInsufficiente),
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        return rowView;
    }

    /**
     * Builds the lookup as drawable/<name> in the app's own package; Resources.getIdentifier
     * returns 0 when no drawable has that name.
     */
    public int getImageId(Context context, String imageName) {
        return context.getResources().getIdentifier("drawable/" + imageName, null, context.getPackageName());
    }

    /**
     * Sends the chosen avatar on a background thread; it must be executed from the UI thread,
     * since onPreExecute shows a dialog and onPostExecute reads the problemi flag set during
     * doInBackground.
     */
    class AggiornaAvatar extends AsyncTask<String, String, String> {

        private ProgressDialog pDialog;
        private AvatarController controller = new AvatarController();
        private long avatar;
        /**
         * Raised in doInBackground when any of the four caught network exceptions occurs, and read
         * in onPostExecute to choose the closing toast.
         */
        private boolean problemi;

        public AggiornaAvatar(long avatar) {
            this.avatar = avatar;
        }

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Cleared before the request so the closing toast reflects only this run.
            problemi = false;

            pDialog = new ProgressDialog(AvatarAdapter.this
                    .getContext());
            pDialog.setMessage(getContext().getString(R.string.caricamentoMex));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        /**
         * Sends the selected avatar to the server
         * */
        protected String doInBackground(String... args) {
            try {
                // DaGame.id identifies the current user; the controller returns nothing, so only
                // an exception signals failure.
                controller.aggiornaAvatar(DaGame.id, avatar);
            } catch (UnsupportedEncodingException e) {
                // This method runs off the main thread, so toasts go through the UI-thread helper;
                // each catch also raises problemi, and onPostExecute then adds the generic error
                // toast.
                Utility.showToastOnUiThread((Activity) context, R.string.connessioneErrore);
                problemi = true;
            } catch (ClientProtocolException e) {
                Utility.showToastOnUiThread((Activity) context, R.string.connessioneErrore);
                problemi = true;
            } catch (SocketTimeoutException e) {
                // Both timeout kinds get the slow-connection message instead of the generic
                // connection error.
                Utility.showToastOnUiThread((Activity) context, R.string.connessioneLenta);
                problemi = true;
            } catch (ConnectTimeoutException e) {
                Utility.showToastOnUiThread((Activity) context, R.string.connessioneLenta);
                problemi = true;
            }

            // The return value is the same whether or not the request failed; the outcome travels
            // through problemi instead.
            return "OK";
        }

        /**
         * After completing background task Dismiss the progress dialog **
         */
        protected void onPostExecute(String file_url) {
            // dismiss the dialog
            pDialog.dismiss();
            // The success toast appears only when no exception was caught; otherwise the generic
            // connection-error toast follows the specific one already shown from the background
            // thread.
            if (!problemi)
                Toast.makeText(
                        getContext(),
                        getContext().getString(
                                R.string.alertSuccesso),
                        Toast.LENGTH_LONG).show();
            else
                Toast.makeText(
                        getContext(),
                        getContext().getString(
                                R.string.connessioneErrore),
                        Toast.LENGTH_LONG).show();
        }

    }

}
