/*
 * Shows the about screen: onCreate fills a dedication text and a status block from string
 * resources and the installed version name. It then wires the update button to listNew, which asks
 * the system to open this package's store page and closes the screen.
 */
package ru.dorvevio.mwcloud;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public final class About extends AppCompatActivity {

  // Открыть страницу приложения в магазине
  private final View.OnClickListener listNew = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // An ACTION_VIEW intent on a market URI for this package id; if no app can handle it,
      // startActivity throws and the catch below absorbs it.
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse("market://details?id=ru.dorvevio.mwcloud"));
      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        // на устройстве нет магазина приложений
      }
      // Runs whether or not the store opened, so the button always leaves the about screen.
      finish();
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // задан файл разметки
    setContentView(R.layout.about);

    TextView tvStatus = findViewById(R.id.textAbout);
    TextView tvConsecration = findViewById(R.id.textConsecration);


    tvConsecration.setText(this.getString(R.string.stConsecration));

    tvStatus.setText(
        this.getString(R.string.app_label) + " " +
        this.getString(R.string.ver_string)+ "\n" +
    this.getString(R.string.stVer) + " " + this.getVersionName() + "\n" +
    this.getString(R.string.stCR) + "\nE-mail: support@mail.example\n");


    Button butNew=findViewById(R.id.butNewVer);
    butNew.setOnClickListener(listNew);

  }

  /**
   * Reads versionName of the installed package; any failure leaves an empty string, so the version
   * line then ends after its label and a space.
   */
  private String getVersionName() {
    String versionName = "";
    try {
      versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
    } catch (Exception e) {
    }
    return versionName;
  }

}
