/*
 * Robolectric tests that write the settings into the "GARRIVEX" preferences, start MainActivity,
 * then broadcast phone-state changes and check what arrives on a local ServerSocket that plays the
 * PC. abrir stores the settings before the activity is built, and tocar sends one broadcast and
 * drains the main looper. linha accepts one connection and returns its first line, nada asserts
 * that no connection comes, and esperar polls until the screen or preferences show the result.
 * Over TCP the expected line is number;DDD;slot, and an id in place of the IP is checked through
 * an HTTP proxy.
 */
package br.com.garrivex.brazilsistembinamovel;

import static android.os.Looper.getMainLooper;
import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static br.com.garrivex.brazilsistembinamovel.MainActivityTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

/** Calls reach the receiver that MainActivity registers; a ServerSocket on 127.0.0.1 is the PC. */
@RunWith(RobolectricTestRunner.class)
public class BinaBroadcastReceiverTest {

    /**
     * Tests write the settings here before each activity starts and read the connection result
     * back from it.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE);

    private ActivityController<MainActivity> abrir(String ip) {
        // commit rather than apply, so the values are stored before setup builds the activity that
        // reads them.
        prefs.edit().putBoolean("BINAAIVADA", true).putString("BINAIP", ip).putString("BINADDD", "11").commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * A negative slot means the intent carries no "slot" extra.
     */
    private void tocar(String estado, String numero, int slot) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, estado).putExtra("incoming_number", numero);
        if (slot >= 0) {
            // Without this extra the sent line ends in ";-1", as chamadaVaiAoPcPorTcp expects.
            intent.putExtra("slot", slot);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs the queued main-looper work, so the receiver has handled the broadcast before tocar
        // returns.
        shadowOf(getMainLooper()).idle();
    }

    /** The first line of the next connection; an HTTP request gets 200. */
    private static String linha(ServerSocket pc) throws Exception {
        // After 5 s with no connection, accept throws SocketTimeoutException and the test fails
        // instead of hanging.
        pc.setSoTimeout(5000);
        try (Socket conexao = pc.accept()) {
            String linha = new BufferedReader(new InputStreamReader(conexao.getInputStream())).readLine();
            if (linha.startsWith("GET ")) {
                // A minimal 200 with an empty body lets the app's HTTP request finish.
                conexao.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
            return linha;
        }
    }

    /**
     * Passes only if no connection arrives within 700 ms. Connections from earlier broadcasts wait
     * in the socket backlog, so accept also reports any of those.
     */
    private static void nada(ServerSocket pc) throws Exception {
        pc.setSoTimeout(700);
        try (Socket conexao = pc.accept()) {
            fail("sent: " + new BufferedReader(new InputStreamReader(conexao.getInputStream())).readLine());
        } catch (SocketTimeoutException esperado) {
        }
    }

    private static void esperar(BooleanSupplier pronto) throws Exception {
        // Up to 50 rounds of 100 ms (about 5 s), idling the looper each round so results posted
        // back to the main thread are applied. It does not fail on timeout; the assertions that
        // follow report it.
        for (int i = 0; i < 50 && !pronto.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        // Applies anything posted after the last check.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void chamadaVaiAoPcPorTcp() throws Exception {
        // Port 0 binds a free port, so tests never clash over a fixed number.
        try (ServerSocket pc = new ServerSocket(0)) {
            MainActivity tela = abrir("127.0.0.1.." + pc.getLocalPort()).get();
            tocar(EXTRA_STATE_RINGING, "11988887777", -1);
            // 11 is the DDD stored by abrir, and -1 stands for the absent slot.
            assertEquals("11988887777;11;-1", linha(pc));
            // The send finishes off the main thread, so the status is read only once it shows
            // "Sim".
            esperar(() -> "Sim".equals(texto(tela, R.id.textView7)));
            assertEquals("11988887777", texto(tela, R.id.textView9));
            assertEquals("Sim", texto(tela, R.id.textView7));
        }
    }

    @Test
    public void pcFechadoOuPortaErradaMostraNaoConectado() throws Exception {
        // Binding and then closing gives a port that no one is listening on.
        ServerSocket fechado = new ServerSocket(0);
        fechado.close();
        MainActivity tela = abrir("127.0.0.1.." + fechado.getLocalPort()).get();
        // Two failing targets: the closed port, and a port written with letters O instead of
        // zeros, which is not a number.
        for (String ip : new String[]{"127.0.0.1.." + fechado.getLocalPort(), "127.0.0.1..5OOO"}) {
            // Removing the flag makes esperar wait for this round's own result.
            prefs.edit().putString("BINAIP", ip).remove("BINACONNECTADA").commit();
            ShadowToast.reset();
            // IDLE first ends any earlier call, so the RINGING that follows counts as a new call
            // (see estadosDaChamada).
            tocar(EXTRA_STATE_IDLE, null, -1);
            tocar(EXTRA_STATE_RINGING, "11988887777", -1);
            esperar(() -> prefs.contains("BINACONNECTADA"));
            // The default true makes a missing key fail as well.
            assertEquals(false, prefs.getBoolean("BINACONNECTADA", true));
            assertEquals("Não", texto(tela, R.id.textView7));
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("BSBINA: "));
        }
    }

    @Test
    public void chamadaVaiAoPcPorHttp() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0)) {
            // With the JVM proxy properties set to the socket, the request line comes in absolute
            // form, showing the whole URL the app builds.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + proxy.getLocalPort());
            abrir("loja 7");
            tocar(EXTRA_STATE_RINGING, "11988887777", -1);
            // The id "loja 7" becomes loja+7, and both ramal and aliasramal carry the DDD 11.
            assertEquals("GET http://bina.example:3000/bina_voip?id_app=loja+7&ramal=11&aliasramal=11"
                    + "&numero=11988887777 HTTP/1.1", linha(proxy));
        } finally {
            // Cleared in finally so later tests in the same JVM do not go through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void slotDoChipVaiNaLinha() throws Exception {
        try (ServerSocket pc = new ServerSocket(0)) {
            abrir("127.0.0.1.." + pc.getLocalPort());
            tocar(EXTRA_STATE_RINGING, "11988887777", 1);
            assertEquals("11988887777;11;1", linha(pc));
        }
    }

    @Test
    public void estadosDaChamada() throws Exception {
        try (ServerSocket pc = new ServerSocket(0)) {
            abrir("127.0.0.1.." + pc.getLocalPort());
            // The first RINGING of a call is sent. The repeated RINGING and the OFFHOOK of the
            // same call send nothing, and after IDLE a new RINGING sends again.
            tocar(EXTRA_STATE_RINGING, "111", -1);
            assertEquals("111;11;-1", linha(pc));
            tocar(EXTRA_STATE_RINGING, "111", -1);
            tocar(EXTRA_STATE_OFFHOOK, null, -1);
            nada(pc);
            tocar(EXTRA_STATE_IDLE, null, -1);
            tocar(EXTRA_STATE_RINGING, "222", -1);
            assertEquals("222;11;-1", linha(pc));

            tocar(EXTRA_STATE_IDLE, null, -1);
            // An empty number, an empty BINAIP and a disabled flag each send nothing. The single
            // nada at the end catches a connection from any of them.
            tocar(EXTRA_STATE_RINGING, "", -1);
            tocar(EXTRA_STATE_IDLE, null, -1);
            prefs.edit().putString("BINAIP", "").commit();
            tocar(EXTRA_STATE_RINGING, "333", -1);
            tocar(EXTRA_STATE_IDLE, null, -1);
            prefs.edit().putString("BINAIP", "127.0.0.1.." + pc.getLocalPort()).putBoolean("BINAAIVADA", false).commit();
            tocar(EXTRA_STATE_RINGING, "444", -1);
            nada(pc);
        }
    }

    @Test
    public void telaReabertaEnviaUmaVez() throws Exception {
        try (ServerSocket pc = new ServerSocket(0)) {
            // The first screen is destroyed before a second one opens. One call must then give
            // exactly one line, so the receiver of the destroyed screen no longer sends.
            abrir("127.0.0.1.." + pc.getLocalPort()).pause().stop().destroy();
            Robolectric.buildActivity(MainActivity.class).setup();
            tocar(EXTRA_STATE_RINGING, "11988887777", -1);
            assertEquals("11988887777;11;-1", linha(pc));
            nada(pc);
        }
    }
}
