/*
 * Lets the user write an email about a report and hands it to any app that handles ACTION_SEND,
 * attaching the report file when one exists. onCreate fills the subject and body from the repName
 * extra and keeps the repFileOutBox path. The send button builds the intent, wraps an existing
 * file in a FileProvider content URI, opens a chooser and closes this screen.
 */
package ru.dorvevio.mwcloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

public class SendMail extends AppCompatActivity {


    private EditText address;
    private EditText subject;
    private EditText emailtext;
    /**
     * Path of the file to attach, from the repFileOutBox extra; null means the mail is sent with
     * no attachment.
     */
    private String repFileOutBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.send_mail);

        address = findViewById(R.id.editMail);
        subject = findViewById(R.id.editMailSub);
        emailtext = findViewById(R.id.editMailText);

        Button send = (Button) findViewById(R.id.butRun);
        send.setOnClickListener(listSend);


        Intent intent = getIntent();
        String repName=intent.getStringExtra("repName");
        String repFile=intent.getStringExtra("repFile");

        repFileOutBox=intent.getStringExtra("repFileOutBox");

        Log.i("REP M", "repName " + repName);
        Log.i("REP M", "repFile " + repFile);
        Log.i("REP M", "repFileOut " + repFile);
        Log.i("REP M", "repFileOutBox " + repFileOutBox);

        subject.setText(getString(R.string.stLabRep29) + " : " + repName);
        emailtext.setText(getString(R.string.stLabRep29) + " : " + repName);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private View.OnClickListener listSend = new View.OnClickListener() {
        public void onClick(final View v) {
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            // Lets the receiving app read the content URI placed in EXTRA_STREAM; without this
            // flag it could not open the attachment.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);           // разрешение на чтение файла

            // EXTRA_EMAIL takes an array of addresses; the field's text is passed as a single
            // entry, exactly as typed.
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                    new String[] {address.getText().toString()});

            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject.getText().toString());
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailtext.getText().toString());

            if (repFileOutBox !=null) {
                final File need = new File(repFileOutBox);
                if (need.exists()) {
                    // The authority must match a FileProvider declared for the app, and the file
                    // must lie in one of its configured paths, or getUriForFile throws
                    // IllegalArgumentException.
                    Uri info = FileProvider.getUriForFile(SendMail.this, "ru.dorvevio.mwcloud", need);

                    Log.i("EMail ", info.toString());
                    emailIntent.putExtra(Intent.EXTRA_STREAM, info);

                }
                else {
                    // A missing file only shows a warning; the mail is still offered without an
                    // attachment.
                    Toast.makeText(SendMail.this, getString(R.string.stMes23), Toast.LENGTH_LONG).show();
                }

            }

            startActivity(Intent.createChooser(emailIntent, getString(R.string.stLabRep30)));

            // Closes right after opening the chooser, so leaving the mail app does not return to
            // this form.
            finish();
        }
    };
}
