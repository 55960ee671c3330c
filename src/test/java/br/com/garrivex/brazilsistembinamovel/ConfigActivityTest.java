/*
 * Robolectric tests of ConfigActivity, covering how its checkbox, fields and button save or clear
 * the enabled flag, IP and DDD in the "GARRIVEX" preferences, depending on runtime permissions.
 * abrir grants the permissions, or leaves them ungranted, before the screen is built. digitar
 * fills the fields with the values that assertSalvo expects. The permission test drives
 * onRequestPermissionsResult by hand to cover both the granted answer and the denied one.
 */
package br.com.garrivex.brazilsistembinamovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    /**
     * The order matters: assertArrayEquals compares the requested array element by element.
     */
    private static final String[] PERMISSOES = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.ACCESS_COARSE_LOCATION};

    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE);

    /**
     * Permissions are granted before setup, so the screen already has them when it starts.
     */
    private ConfigActivity abrir(boolean permitido) {
        if (permitido) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSOES);
        }
        return Robolectric.buildActivity(ConfigActivity.class).setup().get();
    }

    private void digitar(ConfigActivity tela) {
        ((EditText) tela.findViewById(R.id.editText_ip_address)).setText("127.0.0.1..5000");
        ((EditText) tela.findViewById(R.id.editText_ddd)).setText("11");
    }

    private void assertSalvo() {
        assertTrue(prefs.getBoolean("BINAAIVADA", false));
        assertEquals("127.0.0.1..5000", prefs.getString("BINAIP", null));
        assertEquals("11", prefs.getString("BINADDD", null));
    }

    @Test
    public void mostraAjustesSalvos() {
        prefs.edit().putBoolean("BINAAIVADA", true).putString("BINAIP", "loja7").putString("BINADDD", "21").commit();
        // Showing stored settings needs no permissions.
        ConfigActivity tela = abrir(false);
        assertTrue(((CheckBox) tela.findViewById(R.id.checkBox)).isChecked());
        assertEquals("loja7", ((EditText) tela.findViewById(R.id.editText_ip_address)).getText().toString());
        assertEquals("21", ((EditText) tela.findViewById(R.id.editText_ddd)).getText().toString());
    }

    @Test
    public void marcarComPermissoesSalva() {
        ConfigActivity tela = abrir(true);
        digitar(tela);
        tela.findViewById(R.id.checkBox).performClick();
        assertSalvo();
    }

    @Test
    public void marcarSemPermissoesPedeAsTres() {
        ConfigActivity tela = abrir(false);
        digitar(tela);
        tela.findViewById(R.id.checkBox).performClick();
        // Without permissions the click asks for all three in one request and saves nothing until
        // the answer arrives.
        assertArrayEquals(PERMISSOES, shadowOf(tela).getLastRequestedPermission().requestedPermissions);
        assertTrue(prefs.getAll().isEmpty());

        // Granting all three shows the start toast and saves the form.
        tela.onRequestPermissionsResult(0, PERMISSOES, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("INICIANDO BINA", ShadowToast.getTextOfLatestToast());
        assertSalvo();

        // A denial clears the preferences again.
        tela.onRequestPermissionsResult(0, PERMISSOES, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals("Sem Permição para Utilizar a BINA", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getAll().isEmpty());

        // After the denial, with a rationale flagged for the first permission, two more clicks
        // must produce a request object different from the refused one.
        Object recusado = shadowOf(tela).getLastRequestedPermission();
        shadowOf(tela.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSOES[0], true);
        tela.findViewById(R.id.checkBox).performClick();
        tela.findViewById(R.id.checkBox).performClick();
        assertNotSame(recusado, shadowOf(tela).getLastRequestedPermission());
    }

    @Test
    public void desmarcarLimpa() {
        // Unchecking clears every key, including BINALASTTEL, which the screen's form does not
        // set.
        prefs.edit().putBoolean("BINAAIVADA", true).putString("BINAIP", "loja7").putString("BINALASTTEL", "1").commit();
        abrir(true).findViewById(R.id.checkBox).performClick();
        assertTrue(prefs.getAll().isEmpty());
    }

    @Test
    public void botaoAplicaEFecha() {
        ConfigActivity tela = abrir(true);
        digitar(tela);
        ((CheckBox) tela.findViewById(R.id.checkBox)).setChecked(true);
        // The button saves the form with the box checked and closes the screen.
        tela.findViewById(R.id.button5).performClick();
        assertSalvo();
        assertTrue(tela.isFinishing());
    }
}
