/*
 * Shows how to reach adb over the network and starts or stops the service that switches adb
 * between USB and TCP. onCreate fills the port and duration fields from SharedPreferences, or from
 * defaults. On a background thread it asks the service's static changeAdbPortSetting(-1) for the
 * current root and port report, and it lists one "adb connect" line per IPv4 address. The Wifi
 * image saves both fields back to the same preferences, which the service reads when it starts,
 * then starts the service and closes. The USB image stops a running service, or forces port 0 when
 * none is listed.
 */
package info.mitalix.adboverlanswitcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/**
 * AdbOverLanSwitcherのMain Activity
 */
public class AdbOverLanSwitcherMain extends Activity {
	//使う変数定義
	//初期表示用定数
	private final int PORT_INIT_VAL = 22333;
	/**
	 * Fallback duration in minutes, used when nothing is saved yet or when the duration field
	 * holds no number.
	 */
	private final int CONTINUE_TIME_MIN_INIT_VAL = 5;

	//使用時のviewと変数
	TextView textViewMain;
	ImageView imageViewAdbWithWifi;
	ImageView imageViewAdbWithUsb;
	EditText editTextDurationMin;
    EditText editTextPort;
	String textViewMainString = ""; // メイン用テキストビューに表示させる文字用String

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adb_over_lan_switcher);

        //idと変数の関連づけ
        textViewMain = (TextView) findViewById(R.id.textViewMain); //ADB連絡先表示
        imageViewAdbWithWifi = (ImageView) findViewById(R.id.imageViewAdbWithWifi); //Wifi有効化選択
        imageViewAdbWithUsb = (ImageView) findViewById(R.id.imageViewAdbWithUsb);   //USB有効化選択
        editTextPort = (EditText) findViewById(R.id.editTextPort); //ADBポート番号入力欄
        editTextDurationMin = (EditText) findViewById(R.id.editTextDurationMinute); //ADB接続継続時間入力欄[min]

        // The service reads this same file and the same "AdbPort" and "AdbDurationMin" keys, so
        // names changed here must change there too.
        SharedPreferences pref = getSharedPreferences("AdbOverLanSwitcher", MODE_PRIVATE);
        // 前回起動時のポート番号と継続時間が記録されていれば読み取る
        // 記録されていなければ初期値をセットする
        editTextPort.setText(String.valueOf(pref.getInt("AdbPort", PORT_INIT_VAL)));
        editTextDurationMin.setText(String.valueOf(pref.getInt("AdbDurationMin", CONTINUE_TIME_MIN_INIT_VAL)));

        //デバッグ情報
        // su may wait on the root grant prompt, so it runs off the main thread, and its report is
        // put before the connect lines once it comes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // -1 is outside 0..65535, so changeAdbPortSetting only runs getprop and changes no
                // setting.
                final String adbSetting = AdbOverLanSwitcherOnOffService.changeAdbPortSetting(-1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        textViewMainString = adbSetting + textViewMainString;
                        textViewMain.setText(textViewMainString);
                    }
                });
            }
        }).start();

        //コマンド実行に直接必要な情報ではないが接続先を見られるように表示
        {
            String command_text = "";
            // The field was just filled from a stored int, so this parse succeeds here, e.g. 22333
            // on a first start.
            int port = Integer.valueOf(editTextPort.getText().toString());
            // IPv4のアドレスごとにadb connectコマンドを組み立てる
            try {
                for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                    NetworkInterface network = interfaces.nextElement();

                    for (Enumeration<InetAddress> addresses = network.getInetAddresses(); addresses.hasMoreElements();) {
                        String address_temp = addresses.nextElement().getHostAddress();
                        if (!address_temp.matches(".*:.*") && !"127.0.0.1".equals(address_temp) && !"0.0.0.0".equals(address_temp)) {
                            command_text += "adb connect " + address_temp + ":" + port + "\n";
                        }
                    }
                }
            } catch (SocketException e) {
                // Lines gathered before the failure are dropped, so the empty result shows the
                // error message below instead of a partial list.
                command_text = "";
                e.printStackTrace();
            }
            if (command_text.length() != 0) {
                textViewMainString += "\n" + command_text;
            } else {
                textViewMainString += "\nerror. Maybe your Network Interface is down.";
            }
        }
        //textViewMainStringを表示
        textViewMain.setText(textViewMainString);

        //Wifi有効化ボタン
        imageViewAdbWithWifi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// A second start is refused here, and the service's onStart also refuses a second
            	// worker while one exists.
            	if(!isServiceRunning()) {
            		int port;
            		try {
            			port = Integer.valueOf(editTextPort.getText().toString());
            		} catch (NumberFormatException e) {
            			//数値でなければ不正なポートとして扱う
            			port = -1;
            		}
            		// Port 0 passes this check, but the service treats 0 as "back to USB": it
            		// switches with port 0 and stops itself at once.
            		if ((port >= 0) && (port <= 65535)) {
            			int durationMin;
            			try {
            				// The duration has no range check; with 0 or a negative value the
            				// service's countdown loop never runs, so it switches to Wifi and then
            				// immediately back to USB.
            				durationMin = Integer.valueOf(editTextDurationMin.getText().toString());
            			} catch (NumberFormatException e) {
            				//数値でなければ初期値を使う
            				durationMin = CONTINUE_TIME_MIN_INIT_VAL;
            			}
            			//入力されたポート番号を保存
            			SharedPreferences pref = getSharedPreferences("AdbOverLanSwitcher", MODE_PRIVATE);
            			SharedPreferences.Editor editor = pref.edit();
            			editor.putInt("AdbPort", port);
            			editor.putInt("AdbDurationMin", durationMin);
            			// commit writes synchronously, so the values are stored before
            			// startService lets the worker read them.
            			editor.commit();
            			//サービス開始
            			startService();
            			//Activity終了
            			finish();
            		} else {
            			Toast.makeText(AdbOverLanSwitcherMain.this, "error. Illegal port num", Toast.LENGTH_LONG).show();
            		}
            	} else {
            		Toast.makeText(AdbOverLanSwitcherMain.this, "error. Maybe already can connect by Wifi.", Toast.LENGTH_LONG).show();
            	}
            }
        });

        //USB有効化ボタン
        imageViewAdbWithUsb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// While the service runs, this button stops it, and the service's onDestroy ends its
            	// countdown thread.
            	if(isServiceRunning())  {
            		//動いていれば止めるボタンとして機能
            		stopService();
            		//Activity終了
            		finish();
            	} else {
            		//サービスが動いていなければエラーを表示
            		Toast.makeText(AdbOverLanSwitcherMain.this, "error. Maybe already can connect by USB.", Toast.LENGTH_LONG).show();
            		//念のためUSB接続に再設定
            		AdbOverLanSwitcherOnOffService.changeAdbPortSetting(0);
            		//Activity終了
            		finish();
            	}
            }
        });
    }


	//Service制御用メソッド群
	// サービスを開始する
	private void startService() {
		if (!isServiceRunning()) {
			Intent intent = new Intent(this, AdbOverLanSwitcherOnOffService.class);
			startService(intent);
		}
	}
	// サービスを停止する
	private void stopService() {
		if (isServiceRunning()) {
			Intent intent = new Intent(this, AdbOverLanSwitcherOnOffService.class);
			stopService(intent);
		}
	}
	// サービスが動いていればtrueを返す
	private boolean isServiceRunning() {
		boolean running = false;
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for the whole list, so the service is found however many others
		// run.
		List<ActivityManager.RunningServiceInfo> serviceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (int i=0; i<serviceInfos.size(); i++){
			// The name is compared as a literal string, so it must be updated if the service class
			// is renamed or moved.
			if (serviceInfos.get(i).service.getClassName().equals(
					"info.mitalix.adboverlanswitcher." +
							"AdbOverLanSwitcherOnOffService")) {
			running = true;
			break;
			}
		}
		return running;
	}

}
