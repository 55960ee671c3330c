/*
 * Drives the app under Robolectric as a runnable scenario, with settings taken from system
 * properties. It opens MainActivity, follows its button into ConfigActivity, types bina.ip and
 * bina.ddd, and checks the box. If a permission request follows, it grants every requested
 * permission and answers it, then applies. Each number in bina.numeros is then rung and hung up,
 * and the main screen's fields are printed after each step.
 */
package br.com.garrivex.brazilsistembinamovel;

import static android.os.Looper.getMainLooper;
import static br.com.garrivex.brazilsistembinamovel.MainActivityTest.texto;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The app's start under Robolectric, its host here (not a test: surefire leaves it out of the normal run).
 * mvn -q test -Dtest=IniciarBina -Dbina.ip=127.0.0.1..5000 -Dbina.ddd=11 -Dbina.numeros=11988887777,1133334444
 * An id in bina.ip goes by HTTP to the host fixed in the app: -Dbina.proxy=127.0.0.1:5000 sends it to the PC.
 */
@RunWith(RobolectricTestRunner.class)
public class IniciarBina {

    /**
     * Prints the main screen's network, IP, enabled, connected and last-number fields on one line.
     */
    private static void mostrar(MainActivity tela) {
        System.out.println("Rede: " + texto(tela, R.id.textView11) + " | IP: " + texto(tela, R.id.textView13)
                + " | BINA ativa: " + texto(tela, R.id.textView5) + " | Conectado: " + texto(tela, R.id.textView7)
                + " | Último número: " + texto(tela, R.id.textView9));
    }

    private static void tocar(String estado, String numero) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, estado).putExtra("incoming_number", numero));
        // Fifteen rounds of idling plus 100 ms sleeps (about 1.5 s) give a background send time to
        // post its result before mostrar reads the screen.
        for (int i = 0; i < 15; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void iniciar() throws Exception {
        String proxy = System.getProperty("bina.proxy", "");
        if (!proxy.isEmpty()) {
            System.setProperty("http.proxyHost", proxy.split(":")[0]);
            System.setProperty("http.proxyPort", proxy.split(":")[1]);
        }
        MainActivity tela = Robolectric.buildActivity(MainActivity.class).setup().get();
        mostrar(tela);

        tela.findViewById(R.id.button5).performClick();
        // ConfigActivity is built from the intent the button started, as the app would receive it.
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class,
                shadowOf(tela).getNextStartedActivity()).setup().get();
        ((EditText) config.findViewById(R.id.editText_ip_address)).setText(System.getProperty("bina.ip", ""));
        ((EditText) config.findViewById(R.id.editText_ddd)).setText(System.getProperty("bina.ddd", ""));
        config.findViewById(R.id.checkBox).performClick();
        // A request exists only if the checkbox asked for permissions. Granting them in the shadow
        // and then answering GRANTED takes the same path as a user who accepts.
        if (shadowOf(config).getLastRequestedPermission() != null) {
            String[] pedidas = shadowOf(config).getLastRequestedPermission().requestedPermissions;
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(pedidas);
            int[] respostas = new int[pedidas.length];
            Arrays.fill(respostas, PackageManager.PERMISSION_GRANTED);
            config.onRequestPermissionsResult(0, pedidas, respostas);
            System.out.println("Permissões concedidas: " + ShadowToast.getTextOfLatestToast());
        }
        config.findViewById(R.id.button5).performClick();
        mostrar(tela);

        // With bina.numeros unset, "".split(",") yields one empty number, so a single empty call
        // is still rung.
        for (String numero : System.getProperty("bina.numeros", "").split(",")) {
            System.out.println("Chamada de " + numero);
            tocar(TelephonyManager.EXTRA_STATE_RINGING, numero);
            // IDLE ends the call, so the next RINGING is treated as a new one.
            tocar(TelephonyManager.EXTRA_STATE_IDLE, null);
            mostrar(tela);
        }
    }
}
