/*
 * Lets the user view and change the stored access password. onCreate loads the saved
 * "password_mode" value into the text field, and the Save button writes the field back and closes
 * the screen.
 */
package ru.dorvevio.mwcloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class PasOptions extends AppCompatActivity {

    private EditText edPass;
    private String stPass = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pas_options);
        // This must run before edPass.setText so that stPass already holds the saved value. If the
        // key is absent, the field starts empty.
        setOptionsPassMode();
        edPass = findViewById(R.id.editPass);
        edPass.setText(stPass);
        Button butSave = findViewById(R.id.butSavePass);
        butSave.setOnClickListener(listSave);

    }

    private View.OnClickListener listSave = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            SharedPreferences.Editor ed = ComMod.setOptions.edit();
            // Leading and trailing spaces are dropped before saving. The write goes through
            // ComMod.setOptions, while the read uses the "options" preferences file.
            ed.putString("password_mode", edPass.getText().toString().trim());
            ed.apply();
            finish();
        }
    };

    private void setOptionsPassMode() {
        //Установка параметров доступа активити при паролировании
        SharedPreferences options = getSharedPreferences("options", Context.MODE_PRIVATE);
        stPass = options.getString("password_mode", "");
    }
}
