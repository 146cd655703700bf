package com.taldetix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.taldetix.activities.SplashScreenActivity;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: the host's part that a device plays. It starts the game-server stand-in and runs
 * SplashScreenActivity in Robolectric on a Wi-Fi device, opening in turn each activity the app
 * asks for and printing each screen's name and texts, until the app waits for the user.
 *
 * mvn -q test-compile exec:exec
 */
public class Avvio {

	public static final int PORTA = Integer.getInteger("server.port", 18089);

	public static void main(String[] args) {
		avviaServer(PORTA);
		Result result = JUnitCore.runClasses(Corsa.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Corsa {
		@Test
		public void avvia() {
			wifi();
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
			attendi();
			while (activity != null) {
				mostra(activity);
				activity = prossima();
			}
			System.out.println("-- the app waits for the user");
		}
	}

	/**
	 * Starts the game-server stand-in on loopback at that port, unless one answers there already.
	 * It stops with this JVM.
	 */
	public static synchronized void avviaServer(int porta, String... altri) {
		if (risponde(porta))
			return;
		String[] comando = new String[3 + altri.length];
		comando[0] = "python3";
		comando[1] = "stubs/server/server_gioco.py";
		comando[2] = String.valueOf(porta);
		System.arraycopy(altri, 0, comando, 3, altri.length);
		try {
			final Process server = new ProcessBuilder(comando).redirectOutput(new File("target/server-" + porta + ".log"))
					.redirectErrorStream(true).start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			for (int i = 0; i < 100 && !risponde(porta); i++)
				Thread.sleep(100);
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("the game-server stand-in did not start", e);
		}
	}

	private static boolean risponde(int porta) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", porta), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** Puts the device on a connected Wi-Fi network. */
	public static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Lets the app's background tasks end and runs what they post, until all is quiet. */
	public static void attendi() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		int quiete = 0;
		for (int i = 0; i < 1000 && quiete < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			quiete = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiete + 1 : 0;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The next activity of this app that was asked for, created and shown; null if none. */
	public static Activity prossima() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() == null)
				continue;
			try {
				Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
				Activity activity = Robolectric.buildActivity(classe, intent).setup().get();
				attendi();
				return activity;
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return null;
	}

	/** Prints the screen's name and texts, and those of the dialog and toast over it. */
	public static void mostra(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		stampa(activity.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("  [dialog]");
			stampa(dialog.getWindow().getDecorView(), "    ");
		}
		if (ShadowToast.getLatestToast() != null)
			System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
	}

	private static void stampa(View view, String rientro) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView testo = (TextView) view;
			CharSequence cosa = testo.getText().length() == 0 && view instanceof EditText ? "[" + testo.getHint() + "]" : testo.getText();
			if (cosa.length() > 0)
				System.out.println(rientro + cosa);
		} else if (view instanceof ViewGroup) {
			ViewGroup gruppo = (ViewGroup) view;
			for (int i = 0; i < gruppo.getChildCount(); i++)
				stampa(gruppo.getChildAt(i), rientro);
		}
	}
}
