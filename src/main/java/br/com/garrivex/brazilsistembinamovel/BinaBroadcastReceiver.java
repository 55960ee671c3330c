/*
 * Forwards the number of an incoming call to a server chosen in the app's settings. onReceive
 * reacts to phone-state broadcasts. On the first RINGING broadcast of a call it reads the caller's
 * number and works out a SIM slot with capturedSimSlot. When the "BINAAIVADA" preference is on and
 * "BINAIP" is set, it sends the number on a background thread, either as an HTTP GET or as a text
 * line over a TCP socket. IDLE rearms the receiver for the next call. The socket path records the
 * last number and a connected flag in the "GARRIVEX" preferences, which MainActivity displays.
 */
package br.com.garrivex.brazilsistembinamovel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

public class BinaBroadcastReceiver extends BroadcastReceiver {

    private static String TAG = "BS-BINA";
    /**
     * Set on the first RINGING broadcast and cleared on IDLE, so only one RINGING broadcast per
     * call is handled; the flag lives on this instance, so it only spans broadcasts delivered to
     * the same receiver object.
     */
    private boolean singlecallstate = false;
    /**
     * SIM slot of the current call as text, written on the main thread before the sender thread
     * starts and read by that thread for the line it sends; stays "-1" when the intent has no
     * extras.
     */
    private String simNum = "-1";
    /**
     * Reused only while still open and connected; the sender thread closes it after every attempt,
     * so each forwarded call opens a new connection.
     */
    private Socket socket;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "bina receiver ok");
        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            String extra_state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (extra_state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                Log.d(TAG, "Inside Extra state off hook");
            }
            else if (extra_state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                Log.e(TAG, "Inside EXTRA_STATE_RINGING");
                if (!singlecallstate) {
                    // Can be null or empty, in which case nothing is sent, but singlecallstate
                    // stays set until IDLE.
                    final String phnNum = intent.getStringExtra("incoming_number");
                    singlecallstate = true;
                    SharedPreferences prefs = context.getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE);
                    Log.d("intent URI", intent.toUri(0));
                    if ( intent.getExtras() != null ) {
                        simNum = "" + capturedSimSlot(intent.getExtras());
                        Log.d("Sim NUM = ", simNum);
                    }
                    // Sending needs the feature enabled, a non-empty number and a non-empty BINAIP
                    // value; the ddd falls back to "01" when unset.
                    if (prefs.getBoolean("BINAAIVADA", false) ) {
                        if (phnNum != null && !phnNum.isEmpty()) {
                            final String idapp = prefs.getString("BINAIP", "");
                            final String ddd = prefs.getString("BINADDD", "01");
                            Log.e(TAG, "" + idapp);
                            if (!idapp.isEmpty()) {
                                //Caso seja ip com porta deverá ter o formato " ip..123 " exemplo 127.0.0.1..238
                                if (!idapp.contains(".")) {
                                    // Network I/O cannot run on the main thread, so the request
                                    // gets its own thread; failures are only printed.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Every parameter is URL-encoded as UTF-8, and the
                                                // ddd value is sent twice, as both ramal and
                                                // aliasramal.
                                                String url_bina = "http://bina.example:3000/bina_voip?id_app=" + URLEncoder.encode(idapp, "UTF-8")
                                                        + "&ramal=" + URLEncoder.encode(ddd, "UTF-8")
                                                        + "&aliasramal=" + URLEncoder.encode(ddd, "UTF-8")
                                                        + "&numero=" + URLEncoder.encode(phnNum, "UTF-8");
                                                Log.d(TAG, "Enviando Numero : " + url_bina);
                                                URL url = new URL(url_bina);
                                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                                try {
                                                    // getInputStream is what sends the GET and waits for
                                                    // the response; the body is never read, and
                                                    // disconnect in finally releases the connection
                                                    // whether or not it failed.
                                                    new BufferedInputStream(urlConnection.getInputStream());
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                } finally {
                                                    urlConnection.disconnect();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                } else {
                                    String[] s = idapp.split("\\.\\.");
                                    Log.d(TAG, "s " + s.length);
                                    if (s.length == 2) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // Committed synchronously before the thread starts, so
                                        // MainActivity's listener shows the number even if the
                                        // connection later fails.
                                        editor.putString("BINALASTTEL", phnNum);
                                        editor.commit();
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                SharedPreferences prefs = context.getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                String ipport = "";

                                                try {
                                                    // Re-reads BINAIP from preferences instead of using
                                                    // the captured idapp, so the value current at send
                                                    // time is what gets split.
                                                    ipport = prefs.getString("BINAIP", "");
                                                    if (socket == null || socket.isClosed() || !socket.isConnected()) {
                                                        String s[] = ipport.split("\\.\\.");
                                                        InetAddress serverAddr = InetAddress.getByName(s[0]);
                                                        // Integer.parseInt throws NumberFormatException, an
                                                        // IllegalArgumentException, for a non-numeric port,
                                                        // and Socket rejects ports outside 0..65535 the same
                                                        // way, so both reach the catch below; an unknown
                                                        // host arrives as an IOException.
                                                        socket = new Socket(serverAddr, Integer.parseInt(s[1]));
                                                    }
                                                    Log.d(TAG, "Enviando Numero : " + phnNum);
                                                    PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
                                                    // One line per call with semicolon-separated fields:
                                                    // number, ddd (default "01") and SIM slot; println
                                                    // flushes because autoflush is on, and closing the
                                                    // writer also closes the socket's stream.
                                                    out.println(phnNum + ";"+ prefs.getString("BINADDD", "01") + ";" + simNum);
                                                    out.close();
                                                    // Both branches only stage BINACONNECTADA; the
                                                    // single commit after the try writes it and fires
                                                    // MainActivity's listener.
                                                    editor.putBoolean("BINACONNECTADA", true);
                                                } catch (IOException | IllegalArgumentException e) {
                                                    final String erro = "BSBINA: "+e.getMessage();
                                                    // Toasts must be shown on the main thread, so the
                                                    // error text is posted to the main looper.
                                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Toast.makeText(context, erro, Toast.LENGTH_SHORT).show();
                                                        }
                                                    });
                                                    e.printStackTrace();
                                                    editor.putBoolean("BINACONNECTADA", false);
                                                }
                                                editor.commit();
                                                // Runs after success and failure alike, so the next
                                                // call always reconnects.
                                                if (socket != null) {
                                                    try {
                                                        socket.close();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).start();
                                    }
                                }
                            }
                        }
                    }
                    Log.d(TAG,"incoming number : "+phnNum);
                }
            }
            else if (extra_state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                Log.d(TAG,"Inside EXTRA_STATE_IDLE");
                // IDLE marks the end of the call and rearms the receiver for the next RINGING.
                if (singlecallstate) {
                    singlecallstate = false;
                }
            }
        }
    }

    /**
     * Guesses the SIM slot from device-specific extras. It logs every extra, takes "subscription"
     * when it holds an Integer, and if that is absent or outside 0..4 scans simSlotName in order
     * without stopping, so the last listed key holding an Integer wins. For example, with no
     * "subscription" but "slot"=1 and "simId"=0 the result is 0, because "simId" comes later.
     * Returns -1 when no listed key holds an Integer.
     */
    private int capturedSimSlot(Bundle bundle){
        final String simSlotName[] = {
                "extra_asus_dial_use_dualsim",
                "com.android.phone.extra.slot",
                "slot",
                "simslot",
                "sim_slot",
                "subscription",
                "Subscription",
                "phone",
                "com.android.phone.DialingMode",
                "simSlot",
                "slot_id",
                "simId",
                "simnum",
                "phone_type",
                "slotId",
                "slotIdx",
                "android.telecom.extra.PHONE_ACCOUNT_HANDLE"
        };
        int simSlot = -1;

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            Log.d(TAG, String.format("key: %s Value: %s (%s)", key, value.toString(), value.getClass().getName()));
        }

        if (bundle.get("subscription") instanceof Integer) {
            simSlot = bundle.getInt("subscription");
        }
        if (simSlot < 0 || simSlot >= 5) {
            for (String s:simSlotName){
                if (bundle.get(s) instanceof Integer) {
                    Log.d(TAG, "has Sim Slot:" + s);
                    simSlot = bundle.getInt(s);
                }
            }
        }

        return simSlot;
    }
}
