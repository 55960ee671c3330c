/*
 * Home screen that shows the Wi-Fi name and address and the forwarding status. On Android O and
 * later it registers a BinaBroadcastReceiver for phone-state changes at runtime for as long as the
 * activity lives, and unregisters it in onDestroy. The status labels start as placeholders and are
 * refreshed by a preference listener whenever ConfigActivity or the receiver writes to the
 * "GARRIVEX" preferences. The button opens ConfigActivity.
 */
package br.com.garrivex.brazilsistembinamovel;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    /**
     * One receiver instance for the activity's lifetime, so its per-call flag and socket field
     * persist across broadcasts delivered through this registration.
     */
    private BinaBroadcastReceiver receiver = new BinaBroadcastReceiver();
    // SharedPreferences holds its listeners weakly: this field keeps the live status alive
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    @Override
    protected void onDestroy() {
        // Must use the same version check as the registration in onCreate, because unregistering a
        // receiver that was never registered throws IllegalArgumentException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            unregisterReceiver(receiver);
        }
        getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(receiver, filter);
        }
        Button button = findViewById(R.id.button5);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, ConfigActivity.class);
                MainActivity.this.startActivity(intent);
            }
        });
        TextView txtNomeRed = findViewById(R.id.textView11);
        TextView txtIp = findViewById(R.id.textView13);

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        // Only a completed supplicant state counts as connected; every state other than COMPLETED
        // or a disabled interface shows "Não Conectado".
        switch (info.getSupplicantState()){
            case INTERFACE_DISABLED:
                txtNomeRed.setText("WIFI Desativado");
                break;
            case COMPLETED:
                String wifiSSID = info.getSSID();
                if (wifiSSID != null && !wifiSSID.isEmpty()) {
                    txtNomeRed.setText(wifiSSID);
                    // getIpAddress packs the IPv4 address with its first octet in the lowest byte,
                    // so it is printed from the low byte up: an int whose bytes from low to high
                    // are 1, 2, 3, 4 shows as 1.2.3.4.
                    int ip = info.getIpAddress();
                    String ipString = String.format(
                            "%d.%d.%d.%d",
                            (ip & 0xff),
                            (ip >> 8 & 0xff),
                            (ip >> 16 & 0xff),
                            (ip >> 24 & 0xff));
                    txtIp.setText(ipString);
                }
                break;
            default:
                txtNomeRed.setText("Não Conectado");
        }

        SharedPreferences prefs = getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE);
        TextView ativo = findViewById(R.id.textView5);
        TextView conectado = findViewById(R.id.textView7);
        TextView ultimoNum = findViewById(R.id.textView9);

        ativo.setText(prefs.getBoolean("BINAAIVADA", false) ?"Sim":"Não");
        // The last number and connection state are not read from preferences here; they keep these
        // placeholders until the next preference change.
        ultimoNum.setText("-");
        conectado.setText("Não Verificado");

        // Fires for any key change, including a clear, and reloads all three labels from the
        // current values instead of looking at which key s changed.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
                TextView ativo = findViewById(R.id.textView5);
                TextView conectado = findViewById(R.id.textView7);
                TextView ultimoNum = findViewById(R.id.textView9);
                ativo.setText(sharedPreferences.getBoolean("BINAAIVADA", false) ? "Sim" : "Não");
                ultimoNum.setText(sharedPreferences.getString("BINALASTTEL", "-"));
                conectado.setText(sharedPreferences.getBoolean("BINACONNECTADA", false) ? "Sim" : "Não");

            }
        });
    }
}
