/*
 * Settings screen for caller-number forwarding. onCreate fills the checkbox and the address and
 * ddd fields from the "GARRIVEX" preferences. Ticking the checkbox or pressing the button runs
 * start, which requests phone-state, call-log and coarse-location permissions when any is missing
 * and otherwise saves the form through ativarBina. Unticking wipes the preferences through
 * desativarBina, and the permission result saves or wipes in the same way.
 */
package br.com.garrivex.brazilsistembinamovel;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class ConfigActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; one code covers all three permissions,
     * which are requested together.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        CheckBox checkBoxBina = findViewById(R.id.checkBox);
        Button button = findViewById(R.id.button5);

        SharedPreferences prefs = getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE);
        checkBoxBina.setChecked(prefs.getBoolean("BINAAIVADA", false));

        EditText editText_ip = findViewById(R.id.editText_ip_address);
        editText_ip.setText(prefs.getString("BINAIP",""));

        EditText editText_ddd = findViewById(R.id.editText_ddd);
        // Shows an empty field when unset, while the receiver falls back to "01" for a missing
        // value.
        editText_ddd.setText(prefs.getString("BINADDD",""));

        checkBoxBina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start(view);
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                start(view);
                // The button runs the same logic as the checkbox and then closes the screen.
                ConfigActivity.this.finish();
            }
        });
    }

    private void start(View view) {
        CheckBox checkBoxBina = findViewById(R.id.checkBox);
        if (checkBoxBina.isChecked()) {
            // All three permissions must already be granted to save directly; if any one is
            // missing, all three are requested together.
            if ((ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                    || (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CALL_LOG)
                    != PackageManager.PERMISSION_GRANTED)) {

                // Refused once before: say why, then ask again
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {
                    Toast.makeText(this, "A BINA precisa destas permissões", Toast.LENGTH_SHORT).show();
                }
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            } else {
                ativarBina();
            }
        } else {
            // Unticking does more than switch the flag off: every key is erased, so the address
            // and ddd must be typed again.
            desativarBina();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(this, "INICIANDO BINA", Toast.LENGTH_SHORT).show();
                    // Saves what the fields hold when the user answers the dialog.
                    ativarBina();
                } else {
                    Toast.makeText(this, "Sem Permição para Utilizar a BINA", Toast.LENGTH_SHORT).show();
                    desativarBina();
                }
                return;
            }
        }
    }

    public void ativarBina(){
        SharedPreferences prefs = getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("BINAAIVADA",true);
        // Stored as typed, without checks; the receiver chooses between HTTP and socket by whether
        // the value contains a dot.
        editor.putString("BINAIP",((EditText)findViewById(R.id.editText_ip_address)).getText().toString());
        editor.putString("BINADDD",((EditText)findViewById(R.id.editText_ddd)).getText().toString());
        editor.commit();
    }

    public void desativarBina(){
        SharedPreferences prefs = getSharedPreferences("GARRIVEX", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // clear removes every key in "GARRIVEX", including BINALASTTEL and BINACONNECTADA, and
        // fires MainActivity's listener.
        editor.clear();
        editor.commit();
    }
}
