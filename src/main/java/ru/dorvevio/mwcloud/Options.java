/*
 * Runs the settings screen where the user enters the login and password stored under the "login"
 * and "pas" keys, which MWCloud reads on resume. Opening the screen loads those values and asks
 * the license service for the license date. Saving stores the fields and repeats the request,
 * closing the screen when the reply parses as a date other than the one literal reply. sendReq
 * posts only the login to a separate service; on success it empties the password field and saves
 * it, so the stored password is then empty.
 */
package ru.dorvevio.mwcloud;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public final class Options extends AppCompatActivity {
	EditText editLogin;  			//логин
	EditText editPas; 			//пароль
	TextView	textInfo;
	TextView	textLicInfo;
	Button	sendReq; //отправляем запрос пароль/логин

	/**
	 * Last loaded or saved login and password; sendReqLic sends these, not the current text of the
	 * fields.
	 */
	private String stLogin = "";
	private String stPas = "";

	private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * Reads the license reply as yyyy-MM-dd; a reply that does not start with that pattern makes
	 * sendReqLic show stLabRep77.
	 */
	private final SimpleDateFormat dbDF =  new SimpleDateFormat("yyyy-MM-dd");

	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// графический интерфейс
		setContentView(R.layout.options);
		editLogin = (EditText) findViewById(R.id.editLogin);
		editPas = (EditText) findViewById(R.id.editPas);
		textInfo = (TextView) findViewById(R.id.textResultInfo);
		textLicInfo = (TextView) findViewById(R.id.textLicInfo);
		sendReq = (Button) findViewById(R.id.butSendReq);
		ImageButton butVideo = (ImageButton) findViewById(R.id.butVideo);
		butVideo.setOnClickListener(listVideo);
		textInfo.setVisibility(View.GONE);

		// Values are loaded before the request because it sends stLogin and stPas; false keeps the
		// screen open whatever the reply.
		loadOptions();
		sendReqLic(false);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void butOnClick(final View v) {
		switch (v.getId()) {
			case R.id.butSaveOptions:
				saveOptions();
				// saveOptions runs first so the license request sends the values just typed; true
				// closes the screen when the reply is a usable date.
				sendReqLic(true);
				break;
			case R.id.butSendReq:
				sendReq();
				break;
			case R.id.butBuy1:  //1 мес
				runBuy(1);
				break;
		}
	}

	/**
	 * Switches the password field to visible input; nothing switches it back while the screen is
	 * open.
	 */
	private View.OnClickListener listVideo=new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			editPas.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		}
	};

	private void sendReq() {//отправляем запрос данных на почту
		// Disabled so the request cannot be sent twice. It is enabled again after an error or a
		// rejected login, but stays disabled after success.
		sendReq.setEnabled(false);
		// This local value, not the stLogin field, is what getParams sends; it is read once here,
		// so later edits do not change the request.
		final String stLogin = editLogin.getText().toString().trim();
		textInfo.setVisibility(View.VISIBLE);
		textInfo.setText("");
		// A login passes only when it is longer than five characters and contains both @ and a
		// dot, so any five-character value fails even with both signs.
		if ((stLogin.length()>5) && (stLogin.contains("@")) && (stLogin.contains("."))) {
			String url = "https://license.example/create-db.php";
			Log.i("zzz ", "start");
			StringRequest myReq = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							textInfo.setTextColor(Color.parseColor("#008000"));
							textInfo.setText(getString(R.string.stLabRep70));
							// Clearing the field before saveOptions stores an empty password, and
							// the license request that follows runs with that empty token.
							editPas.setText("");
							saveOptions();
							sendReqLic(false);
							//Отправляем событие в гугл аналатику
							Bundle params = new Bundle();
							params.putString(FirebaseAnalytics.Param.METHOD, "email");
							params.putString(FirebaseAnalytics.Param.PRICE,"1");
							params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "stLogin");
							mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, params);
							// The second event carries the entered login itself as its content
							// type, unlike the fixed text in the first event.
							Bundle params2 = new Bundle();
							params2.putString(FirebaseAnalytics.Param.METHOD, "email");
							params2.putString(FirebaseAnalytics.Param.PRICE,"1");
							params2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, stLogin);
							mFirebaseAnalytics.logEvent("get_password", params2);
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							textInfo.setTextColor(Color.RED);
							textInfo.setText(getString(R.string.stLabRep71));
							sendReq.setEnabled(true);
						}
					}

			) {
				@Override
				protected Map<String, String> getParams() {  //создаем коллекцию параметров
					Map<String, String> params = new HashMap<String, String>();
					params.put("login", stLogin);
					return params;
				}
			};
			// Uses the queue from ComMod.getQueue instead of creating a new one.
			ComMod.getQueue(this).add(myReq);
		}else{
			textInfo.setTextColor(Color.RED);
			textInfo.setText(getString(R.string.stLabRep73));
			sendReq.setEnabled(true);
		}
	}

	private void sendReqLic(final Boolean aFlagFinish){
		// Cleared first so an old result is not shown while waiting. Nothing is sent when the
		// stored login is empty, and the text then stays blank.
		textLicInfo.setText("");
		if (!stLogin.equalsIgnoreCase("")) {
			String url = "https://license.example/get-lic-v2.php";
			Log.i("zzz ", "start");
			StringRequest myReq = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								Calendar calendarLic = Calendar.getInstance();
								// Unlike MWCloud, this makes no comparison with the current date:
								// any parsed date other than the literal below is shown in green
								// and lets the screen close.
								calendarLic.setTime(dbDF.parse(response));
								if (response.equalsIgnoreCase("2000-01-01")){
									textLicInfo.setTextColor(Color.RED);
									textLicInfo.setText(getString(R.string.stLabRep76));
								}else {
									textLicInfo.setTextColor(Color.parseColor("#008000"));
									textLicInfo.setText(getString(R.string.stLabRep72) + " " + localDF.format(calendarLic.getTime()));
									if (aFlagFinish) {
										finish();
									}
								}
							} catch (ParseException e) {
								textLicInfo.setText(getString(R.string.stLabRep77));
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							textLicInfo.setText(getString(R.string.stLabRep78));
						}
					}

			) {
				@Override
				protected Map<String, String> getParams() {  //создаем коллекцию параметров
					Map<String, String> params = new HashMap<String, String>();
					params.put("login", stLogin );
					params.put("token", stPas );
					return params;
				}
			};
			Volley.newRequestQueue(this).add(myReq);
		}
	}

	private void saveOptions() {
		// Trimmed values go both into the fields that sendReqLic sends and into the preferences
		// under the keys MWCloud reads; apply writes them in the background.
		stLogin = editLogin.getText().toString().trim();
		stPas = editPas.getText().toString().trim();

		ComMod.setOptionsEditor.putString("login", stLogin);
		ComMod.setOptionsEditor.putString("pas", stPas);
		// сохраняем параметры
		ComMod.setOptionsEditor.apply();
	}
	private void loadOptions() {
		// Empty string when nothing is stored, which also makes sendReqLic skip its request.
		stLogin = ComMod.setOptions.getString("login","");
		stPas = ComMod.setOptions.getString("pas","");
		editLogin.setText(stLogin);
		editPas.setText(stPas);
	}

	private void runBuy(final Integer day) {
		// ACTION_VIEW hands the purchase page to whichever app handles web links.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://allsoft.ru/basket_add.php?price_group_id=4638493")));
	}
}
