/*
 * Robolectric tests of MainActivity's status screen, which feed it a shadow Wi-Fi connection and
 * preferences and then read its text fields. abrirCom sets the supplicant state, SSID and address
 * before the activity is built. The static texto helper is shared with the other test classes.
 */
package br.com.garrivex.brazilsistembinamovel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Reads a TextView's current text by id.
     */
    static String texto(Activity tela, int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }

    private MainActivity abrirCom(SupplicantState estado) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSupplicantState(estado);
        shadowOf(info).setSSID("Loja");
        shadowOf(info).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 0, 10}));
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void mostraRedeEEstado() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE)
                .edit().putBoolean("BINAAIVADA", true).commit();
        MainActivity tela = abrirCom(SupplicantState.COMPLETED);
        // The SSID appears inside quotes, as the Wi-Fi info reports it.
        assertEquals("\"Loja\"", texto(tela, R.id.textView11));
        assertEquals("192.168.0.10", texto(tela, R.id.textView13));
        assertEquals("Sim", texto(tela, R.id.textView5));
        // Before any call, the connection shows "Não Verificado" and the last number shows "-".
        assertEquals("Não Verificado", texto(tela, R.id.textView7));
        assertEquals("-", texto(tela, R.id.textView9));
    }

    @Test
    public void semWifi() throws Exception {
        // A disabled interface and a disconnected one give different network texts, and a
        // disconnected one shows no IP.
        assertEquals("WIFI Desativado", texto(abrirCom(SupplicantState.INTERFACE_DISABLED), R.id.textView11));
        MainActivity tela = abrirCom(SupplicantState.DISCONNECTED);
        assertEquals("Não Conectado", texto(tela, R.id.textView11));
        assertEquals("", texto(tela, R.id.textView13));
        // With BINAAIVADA never written, the enabled field reads "Não".
        assertEquals("Não", texto(tela, R.id.textView5));
    }

    @Test
    public void mostraMudancasDosAjustes() throws Exception {
        MainActivity tela = abrirCom(SupplicantState.COMPLETED);
        // The GC before the change checks that the screen still updates afterward.
        // SharedPreferences holds change listeners weakly, so the screen must keep its own
        // reference.
        System.gc();
        RuntimeEnvironment.getApplication().getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE).edit()
                .putBoolean("BINAAIVADA", true).putString("BINALASTTEL", "11977776666")
                .putBoolean("BINACONNECTADA", false).commit();
        assertEquals("Sim", texto(tela, R.id.textView5));
        assertEquals("11977776666", texto(tela, R.id.textView9));
        assertEquals("Não", texto(tela, R.id.textView7));
    }

    @Test
    public void botaoAbreAjustes() throws Exception {
        MainActivity tela = abrirCom(SupplicantState.COMPLETED);
        tela.findViewById(R.id.button5).performClick();
        // The button starts ConfigActivity, seen as the next started intent.
        assertEquals(ConfigActivity.class.getName(),
                shadowOf(tela).getNextStartedActivity().getComponent().getClassName());
    }
}
