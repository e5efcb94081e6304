/*
 * Runs the app's main menu screen. It loads stored settings into static fields on ComMod, locks or
 * unlocks the menu buttons, and opens the list, report and settings screens. Each resume reads the
 * stored login and password, applies the stored work mode through videoMode, then sends an
 * asynchronous license request whose later reply can lock the buttons again. The mode dialog
 * switches between mode 0 and mode 1, and asks for the stored mode password through selectMode
 * when one is set. setMode stores the choice under the "mode" key, then re-applies button states
 * and the license check.
 */
package ru.dorvevio.mwcloud;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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

public class MWCloud  extends AppCompatActivity {
	/**
	 * Instance used for setOrgID, setIndDB and getDeltaDemo; the rest of the shared state lives in
	 * static fields on ComMod.
	 */
	private final ComMod comMod = new ComMod();
	/**
	 * Ids passed to showDialog and matched in onCreateDialog, so they must stay distinct.
	 */
	private final int IDD_LIST_REP = 3;				//окно выбора отчета
	private final int IDD_LIST_MODE = 5;			//окно выбора режима работы
	AlertDialog.Builder aDial;
	private Button butRequestPermission;		// запрос разрешений

	private final DateFormat localDF = DateFormat.getDateInstance(DateFormat.MEDIUM);
	/**
	 * Reads the license reply as yyyy-MM-dd; a reply that does not start with that pattern throws
	 * ParseException, and sendReqLic then locks the buttons. localDF above formats the parsed date
	 * for display in the device locale.
	 */
	private final SimpleDateFormat dbDF =  new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Current work mode, 0 or 1, stored under the "mode" key; in videoMode, mode 1 locks most
	 * buttons and mode 0 unlocks them.
	 */
	private Integer selMode = 0;
	private TextView textLicInfo;

	/**
	 * Request code sent along with the storage permission request.
	 */
	final  int REQUEST_SD = 50; //запрос разрешений

	private FirebaseAnalytics mFirebaseAnalytics;
	Boolean flagReg = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These static preferences and editor are assigned here; Options reads and writes through
		// them without assigning them itself.
		ComMod.setOptions = MWCloud.this.getSharedPreferences("options", MODE_PRIVATE); //инициализация настроечных данных
		ComMod.setOptionsEditor = ComMod.setOptions.edit();
		comMod.setOrgID(ComMod.setOptions.getString("orgid", ""));
		// A stored 0 means no first-launch time exists yet, so the current time is saved once and
		// later launches keep it. initDat is then set from the stored value in either case.
		if (ComMod.setOptions.getLong("initdat", 0) == (long)0){
			Calendar c_d = Calendar.getInstance();
			ComMod.setOptionsEditor.putLong("initdat", c_d.getTimeInMillis());
			ComMod.setOptionsEditor.apply();
		}
		ComMod.initDat.setTimeInMillis(ComMod.setOptions.getLong("initdat", 0));

		// инициализация графического интерфейса
		setContentView(R.layout.activity_main);
		butRequestPermission = findViewById(R.id.butRequestPermission);
		textLicInfo = findViewById(R.id.textLicInfoMain);

		comMod.setIndDB(1);
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		String id = "start";
		// Logged on every creation of this activity, including when the system recreates it.
		mFirebaseAnalytics.logEvent(id, null);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so credentials saved in Options take effect on return. Both must
		// be non-empty to unlock the buttons; if either is empty, the buttons are locked and the
		// stored mode is not applied.
		ComMod.user_login = ComMod.setOptions.getString("login","");
		ComMod.user_password = ComMod.setOptions.getString("pas","");
		flagReg = true;
		if ((ComMod.user_login.equalsIgnoreCase("")) || (ComMod.user_password.equalsIgnoreCase(""))) {
			flagReg = false;
			findViewById(R.id.butListPrh).setEnabled(false);
			findViewById(R.id.butListNkl).setEnabled(false);
			findViewById(R.id.butListVnk).setEnabled(false);
			findViewById(R.id.butListMM).setEnabled(false);
			findViewById(R.id.butListTov).setEnabled(false);
			findViewById(R.id.butListKl).setEnabled(false);
			findViewById(R.id.butListStore).setEnabled(false);
			findViewById(R.id.butReport).setEnabled(false);
		} else {
			findViewById(R.id.butListPrh).setEnabled(true);
			findViewById(R.id.butListNkl).setEnabled(true);
			findViewById(R.id.butListVnk).setEnabled(true);
			findViewById(R.id.butListMM).setEnabled(true);
			findViewById(R.id.butListTov).setEnabled(true);
			findViewById(R.id.butListKl).setEnabled(true);
			findViewById(R.id.butListStore).setEnabled(true);
			findViewById(R.id.butReport).setEnabled(true);

			// The stored mode is applied only when credentials exist. In mode 1, videoMode locks
			// buttons that were enabled just above.
			SharedPreferences lSharedPreferences = getSharedPreferences("options", MODE_PRIVATE);
			selMode = lSharedPreferences.getInt("mode", 0);
			videoMode();
		}
		// Called in both branches; sendReqLic itself skips the request only when the login is
		// empty, so a login without a password still sends a request.
		sendReqLic();



		// Long integer division turns the count into whole months of thirty, capped at twelve: 95
		// gives 3, and 400 gives 13, which becomes 12. The value is then logged as a string.
		Long dDemo = comMod.getDeltaDemo()/30;
		if (dDemo > 12){
			dDemo = 12L;
		}
		Bundle params = new Bundle();
		params.putString("item_id", "dayPlus");
		params.putString("item_name", "Количество месяцев");
		params.putString("level", dDemo.toString());
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

		// The button is hidden only when both read and write are granted; if either is missing, it
		// is shown so the user can request both.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)==PackageManager.PERMISSION_GRANTED){
			butRequestPermission.setVisibility(View.GONE);
		}else{
			butRequestPermission.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		switch (id){
			case IDD_LIST_REP: //выбор отчета
				// Labels are matched by position to the switch below: index 0 opens RepOst and
				// index 8 opens RepOborot. Adding or reordering a label needs the same change in
				// the switch.
				final String aDialList[] = new String[]{getString(R.string.stLabRep12_1), getString(R.string.stLabRep01_1),
						getString(R.string.stLabRep27_1), getString(R.string.stLabRep19_1), getString(R.string.stLabRep34_1),
						getString(R.string.stLabRep35_1), getString(R.string.stLabRep51_1), getString(R.string.stLabRep50_1),
						getString(R.string.stRepOborot)};

				aDial = new AlertDialog.Builder(this);
				aDial.setTitle(getString(R.string.stLab24));
				aDial.setCancelable(true);
				aDial.setItems(aDialList, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case 0:	startActivity(new Intent().setClass(getApplicationContext(), RepOst.class));
								break;
							case 1:	startActivity(new Intent().setClass(getApplicationContext(), RepMoveGood.class));
								break;
							case 2:	startActivity(new Intent().setClass(getApplicationContext(), RepSaleSt.class));
								break;
							case 3:	startActivity(new Intent().setClass(getApplicationContext(), RepSaleDynam.class));
								break;
							case 4:	startActivity(new Intent().setClass(getApplicationContext(), RepDolg.class));
								break;
							case 5:	startActivity(new Intent().setClass(getApplicationContext(), RepMoveKl.class));
								break;
							case 6:	startActivity(new Intent().setClass(getApplicationContext(), RepPrhSt.class));
								break;
							case 7:	startActivity(new Intent().setClass(getApplicationContext(), RepPrhDynam.class));
								break;
							case 8:	startActivity(new Intent().setClass(getApplicationContext(), RepOborot.class));
								break;
							default: return;
						}
					}
				});
				return aDial.create();
			// Item 0 asks for mode 1 and item 1 for mode 0; item 2 only opens PasOptions, and only
			// while the mode is 0.
			case IDD_LIST_MODE: //выбор окружения
				final String aDialList1[] = new String[]{getString(R.string.stLabRep071),
						getString(R.string.stLabRep072), getString(R.string.stLabRep073)};

				aDial = new AlertDialog.Builder(this);
				aDial.setTitle(getString(R.string.stLab25));
				aDial.setCancelable(true);
				aDial.setItems(aDialList1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// An empty stored mode password switches directly through setMode;
						// otherwise selectMode prompts for it first.
						String pass = ComMod.setOptions.getString("password_mode","");

						switch (which) {
							case 1:
								// From mode 1, item 1 returns to mode 0 and stops there; only when
								// already in mode 0 does it open PasOptions instead.
								if ((selMode.compareTo(0))!=0) { //меняли настройки
									if ((pass.equalsIgnoreCase(""))) {
										setMode(0);
									} else {
										selectMode(0, pass);
									}
									break;
								}
								if (selMode == 0){
									startActivity(new Intent().setClass(getApplicationContext(), PasOptions.class));
								}
								break;
							case 0:
								// Choosing item 0 while already in mode 1 does nothing.
								if ((selMode.compareTo(1))!=0) { //меняли настройки
									if ((pass.equalsIgnoreCase(""))) {
										setMode(1);
									} else {
										selectMode(1, pass);
									}
								}
								break;
							case 2:
								if (selMode == 0){
									startActivity(new Intent().setClass(getApplicationContext(), PasOptions.class));
								}
								break;
							default:

						}
					}
				});
				return aDial.create();
			default: return null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void butOnClick(final View v) {
		switch (v.getId()) {
			case R.id.butListPrh: //поставки
				startActivity(new Intent().setClass(this, ListPrh.class));
				break;
			case R.id.butListNkl: //наклданые
				startActivity(new Intent().setClass(this, ListNkl.class));
				break;
			case R.id.butListVnk: //внутренние накладные
				startActivity(new Intent().setClass(this, ListVnk.class));
				break;
			case R.id.butListMM: //Приходные Кассовые ордера
				startActivity(new Intent().setClass(this, ListPay.class));
				break;
			case R.id.butListTov: //товары
				Intent intentGo = new Intent().setClass(this, Goods.class);
				intentGo.putExtra("defAction", 2); //действие выбор
				startActivity(intentGo);
				break;
			case R.id.butListKl: //справочник контрагентов
				Intent intentKl = new Intent().setClass(this, Klients.class);
				intentKl.putExtra("accountType", 1);//Kl_t_Client - покупатель
				intentKl.putExtra("defAction", 2); //действие выбор
				startActivity(intentKl);
				break;
			case R.id.butListStore: //склады
				Intent instStore = new Intent().setClass(this, Stores.class);
				instStore.putExtra("accountType", 1);//Kl_t_Client - покупатель
				instStore.putExtra("defAction", 2); //действие выбор
				startActivity(instStore);
				break;
			case R.id.butReport: // отчеты
				showDialog(IDD_LIST_REP);
				break;
			case R.id.butMode: //смена Режима работы программы (1 - все закрываем, 0 - все открываем)
				showDialog(IDD_LIST_MODE);
				break;
			case R.id.butActivProg: //настройки
				startActivity(new Intent().setClass(this, Options.class));
				break;
			case R.id.butAbout: //о программе
				startActivity(new Intent().setClass(this, About.class));
				break;
			case R.id.butRequestPermission: //запрос разрешений
				// Both permissions are asked for together under REQUEST_SD; onResume hides this
				// button once both are granted.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_SD);
				break;
			default:
		}
	}

	private void testPermission(){
		if ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)){
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.READ_EXTERNAL_STORAGE},REQUEST_SD);
		}
	}

	/**
	 * Posts the stored login and password to the license service, and Volley delivers the reply on
	 * the main thread. An empty or unparsable reply clears the license text and locks the same
	 * eight buttons that onResume manages. A date shows the license line and locks the buttons
	 * once that date has passed.
	 */
	private void sendReqLic(){
		if (!ComMod.user_login.equalsIgnoreCase("")) {
			String url = "https://license.example/get-lic-v2.php";
			Log.i("zzz ", "start");
			StringRequest myReq = new StringRequest(Request.Method.POST, url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								if (response.equalsIgnoreCase("")){
									//блокируем кнопки
									findViewById(R.id.butListPrh).setEnabled(false);
									findViewById(R.id.butListNkl).setEnabled(false);
									findViewById(R.id.butListVnk).setEnabled(false);
									findViewById(R.id.butListMM).setEnabled(false);
									findViewById(R.id.butListTov).setEnabled(false);
									findViewById(R.id.butListKl).setEnabled(false);
									findViewById(R.id.butListStore).setEnabled(false);
									findViewById(R.id.butReport).setEnabled(false);
									textLicInfo.setText("");
								}else {
									Calendar calendar = Calendar.getInstance();
									Calendar calendarLic = Calendar.getInstance();
									// The date parses to midnight at the start of its day, so
									// calendar.after is already true during that day itself and
									// the buttons lock from its first moment.
									calendarLic.setTime(dbDF.parse(response));
									// This one literal reply shows the stLabRep76 text in red
									// instead of a date; because it lies in the past, the check
									// below also locks the buttons.
									if (response.equalsIgnoreCase("2000-01-01")){
										textLicInfo.setTextColor(Color.RED);
										textLicInfo.setText(getString(R.string.stLabRep76));
									}else{
										textLicInfo.setTextColor(Color.parseColor("#008000"));
										textLicInfo.setText(getString(R.string.stLabRep72)+" "+localDF.format(calendarLic.getTime()));
									}
									if (calendar.after(calendarLic)){
										//блокируем кнопки
										findViewById(R.id.butListPrh).setEnabled(false);
										findViewById(R.id.butListNkl).setEnabled(false);
										findViewById(R.id.butListVnk).setEnabled(false);
										findViewById(R.id.butListMM).setEnabled(false);
										findViewById(R.id.butListTov).setEnabled(false);
										findViewById(R.id.butListKl).setEnabled(false);
										findViewById(R.id.butListStore).setEnabled(false);
										findViewById(R.id.butReport).setEnabled(false);
									}
								}
							} catch (ParseException e) {
								//блокируем кнопки
								findViewById(R.id.butListPrh).setEnabled(false);
								findViewById(R.id.butListNkl).setEnabled(false);
								findViewById(R.id.butListVnk).setEnabled(false);
								findViewById(R.id.butListMM).setEnabled(false);
								findViewById(R.id.butListTov).setEnabled(false);
								findViewById(R.id.butListKl).setEnabled(false);
								findViewById(R.id.butListStore).setEnabled(false);
								findViewById(R.id.butReport).setEnabled(false);
								textLicInfo.setText("");
							}
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							textLicInfo.setTextColor(Color.RED);
							textLicInfo.setText(getString(R.string.stLabRep78));
						}
					}

			) {
				@Override
				protected Map<String, String> getParams() {  //создаем коллекцию параметров
					Map<String, String> params = new HashMap<String, String>();
					params.put("login", ComMod.user_login);
					params.put("token", ComMod.user_password);
					return params;
				}
			};
			// A new request queue is created on each call.
			Volley.newRequestQueue(this).add(myReq);
		}
	}

	/**
	 * Does nothing when the requested mode equals the current one. Re-sending the license request
	 * is needed because videoMode enables buttons in mode 0 whatever the license says, and only
	 * the reply locks them again.
	 */
	private void setMode(Integer setMode){
		if (selMode!=setMode) {
			selMode = setMode;
			SharedPreferences.Editor editor = ComMod.setOptions.edit();
			editor.putInt("mode", selMode);
			editor.apply();
			videoMode();
			sendReqLic(); // ответ лицензии снова блокирует кнопки
		}
	}

	/**
	 * Mode 1 locks the listed buttons, including butActivProg, and mode 0 enables the same set;
	 * butListNkl, butMode and butAbout are left as they were. Credentials and the license are not
	 * checked here, so both callers send the license request afterwards.
	 */
	private void videoMode(){
		if (selMode == 1){ // ввод остатков
			findViewById(R.id.butListPrh).setEnabled(false);
			findViewById(R.id.butListVnk).setEnabled(false);
			findViewById(R.id.butListMM).setEnabled(false);
			findViewById(R.id.butListTov).setEnabled(false);
			findViewById(R.id.butListKl).setEnabled(false);
			findViewById(R.id.butListStore).setEnabled(false);
			findViewById(R.id.butReport).setEnabled(false);
			findViewById(R.id.butActivProg).setEnabled(false);
		}else{ //выкл режим ввода остатков
			findViewById(R.id.butListPrh).setEnabled(true);
			findViewById(R.id.butListVnk).setEnabled(true);
			findViewById(R.id.butListMM).setEnabled(true);
			findViewById(R.id.butListTov).setEnabled(true);
			findViewById(R.id.butListKl).setEnabled(true);
			findViewById(R.id.butListStore).setEnabled(true);
			findViewById(R.id.butReport).setEnabled(true);
			findViewById(R.id.butActivProg).setEnabled(true);
		}
	}

	/**
	 * Shows a password prompt. Only a case-insensitive match with the stored mode password calls
	 * setMode; a wrong entry closes the dialog with no change and no message.
	 */
	private	void selectMode (final Integer newMode, final String pass){ //если поменяли настройку, то проверяем уровень доступа
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.stPass));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
		builder.setView(input);

		builder.setPositiveButton(getString(R.string.stRepRun), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String m_Text = input.getText().toString();
				if (pass.equalsIgnoreCase(m_Text)){
					setMode(newMode);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.stCancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}



}
