package info.mitalix.adboverlanswitcher;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

/**
 * 裏で動く平常時は必要のないAdbOverLanSwitcherのOn Off Service
 */
public class AdbOverLanSwitcherOnOffService extends Service {
	//使う変数定義
	private Thread thread = null;
	//起動時に備えて定数定義
	public static final int PORT_INIT_VAL = 22333;
	public static final int DURATION_MINUTE_INIT_VAL = 5;
	/**
	 * Must stay at one minute, because the remaining-time text multiplies the minute counter by
	 * 60.
	 */
	public static final int JIKKOU_KANKAKU_MSEC = 60000; //残り時間表示の更新間隔
	//appの制御自体に関係ないが接続先を見られるように
	String command_text = "";

	/**
	 * Called by the system every time a client starts the service
	 * by calling StartService(Intent) passing it an Intent for
	 * the Service to execute. This is where the Service will
	 * check the time a User is connected over ADB over TCP/IP
	 * and once the User exceed the time limit to disconnect.
	 */
	@Override
	public void onStart(Intent intent, int startID) {
		//念のため一個だけ動くようにする
		if(thread!=null) {
  			// thread is set on the first start and cleared only in onDestroy, so a second start
  			// while running only shows this message.
  			Toast.makeText(this, "error. Maybe already can connect by Wifi.", Toast.LENGTH_LONG).show();
		} else {
            // IPv4のアドレスごとに接続先を組み立てる
            try {
                for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                    NetworkInterface network = interfaces.nextElement();

                    for (Enumeration<InetAddress> addresses = network.getInetAddresses(); addresses.hasMoreElements();) {
                        String address_temp = addresses.nextElement().getHostAddress();
                        if (!address_temp.matches(".*:.*") && !"127.0.0.1".equals(address_temp) && !"0.0.0.0".equals(address_temp)) {
                            command_text += address_temp + ":port ";
                        }
                    }
                }
            } catch (SocketException e) {
                command_text = "";
                e.printStackTrace();
            }

            // The su calls and the minute-long sleeps run here, off the main thread.
            thread = new Thread(new Runnable(){
            @Override
            public void run() {
                //SharedPreferencesから設定値を読み取る
                SharedPreferences pref = getSharedPreferences("AdbOverLanSwitcher", MODE_PRIVATE);
                int port = pref.getInt("AdbPort", PORT_INIT_VAL);
                int durationMinute = pref.getInt("AdbDurationMin", DURATION_MINUTE_INIT_VAL);
                command_text = command_text.replaceAll("port", ""+port);

                //設定されたポートが正当なものであればそのポートにスイッチング
                if (!((port > 0) && (port <= 65535))) {
                    port = 0;
                    changeAdbPortSetting(port);
                } else {
                	//Wifiに変更し、1分ごとに残り時間を表示する
                    changeAdbPortSetting(port);
                    // Counts down from durationMinute to 1, e.g. 5 shows 300, 240, 180, 120, 60
                    // sec with five minutes of sleep in all. The loop also ends early once this
                    // service is no longer listed as running, or at once when onDestroy interrupts it.
                    for(int durationMinuteTemp = durationMinute + 1; (--durationMinuteTemp > 0) && (isServiceRunning("info.mitalix.adboverlanswitcher.AdbOverLanSwitcherOnOffService")); ) {
                        //残り時間の表示を準備してNotificationを示す
                        String nokori = "[ADB w/ Wifi] remain " + durationMinuteTemp * 60 + "sec";
                        startNotification(AdbOverLanSwitcherOnOffService.this, R.drawable.ic_launcher, nokori, nokori, command_text);
                        //1分ごとに表示を更新する
                        try{Thread.sleep(JIKKOU_KANKAKU_MSEC);}catch(InterruptedException e){break;}
                    }
                }
                //終了時処理 Notification終了 Service終了
            	stopNotification();
                //念のため(例外終了時用)
            	stopSelf();
            }
            });
            thread.start();
		}
	}
	/**
	 * Switches ADB back to USB when the service is destroyed.
	 */
	@Override
	public void onDestroy() {
		//後始末
		changeAdbPortSetting(0);
		// The worker is interrupted, so it ends now even when a new start is already listed as
		// running. Clearing this lets a later start create a new worker.
		if (thread != null) thread.interrupt();
		thread = null;
		stopNotification();
		Toast.makeText(this, "change to w/ USB", Toast.LENGTH_LONG).show();
	}


	/**
	 * Call from thread of while looping and can be called
	 * onStart()
	 */
	private void startNotification(Context context, int iconID, String ticker, String title, String text) {
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		Notification notification = new Notification(iconID, ticker, System.currentTimeMillis());
		PendingIntent intent = PendingIntent.getActivity(context, 0, new Intent(context, AdbOverLanSwitcherMain.class), 0);
		notification.setLatestEventInfo(context, title, text, intent);
		// A fixed id 0 makes each update replace the last one, and stopNotification cancels the
		// same id.
		nm.cancel(0);
		nm.notify(0, notification);
	}
	private void stopNotification() {
		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		nm.cancel(0);
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Started only; binding is not supported.
		return null;
	}

	//サービスが実行されていればtrue、されていなければfalseを返す
	private boolean isServiceRunning(String serviceName) {
		boolean running = false;
		ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
		for (int i=0; i<serviceInfos.size(); i++){
			if (serviceInfos.get(i).service.getClassName().equals(serviceName)) {
			running = true;
			break;
			}
		}
		return running;
	}


//Android specific
	/**
	 * If portOrFlag is out of 0-65535 (e.g. "-1") then don't use port setting, returns current setting in rooted devise
	 * Others are setting to Wifi when port is positive or USB when port is 0
	 * @param portOrFlag setting of port that will setting to rooted devise. Positive is setting to Wifi
	 * @return setting details
	 */
	public static String changeAdbPortSetting(int portOrFlag) {
		String returnString;
		// 0 switches adb to USB and 1-65535 to TCP on that port. Anything else only reports the
		// current setting.
		if ( (portOrFlag >= 0) && (portOrFlag <= 65535) ) {
			//Port number specified, and set it
			returnString = "";
			// Androidデバイスが Root化されていればadbのポート設定を指定値に変更する
	        try {
	        	// suモードでシェルを起動
	            Process nativeProc = Runtime.getRuntime().exec("su\n");
	            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(nativeProc.getOutputStream()));
	            BufferedReader in = new BufferedReader(new InputStreamReader(nativeProc.getInputStream()));
	            // ポート設定指定
	            out.write("setprop service.adb.tcp.port " + portOrFlag + "\n");
	            // adbd を再起動する
	            out.write("stop adbd" + "\n");
	            // adbd reads the port property only when it starts, so it is restarted after
	            // setprop.
	            out.write("start adbd" + "\n");
	            // Without exit the su shell would stay open and waitFor would not return.
	            out.write("exit" + "\n");
	            out.flush();
	            // シェルの終了ステータスが0でなければsuコマンドが失敗しているので例外で抜ける
	            nativeProc.waitFor();
	            // A nonzero status, e.g. su refused, is reported as not rooted by throwing into
	            // the InterruptedException handler below.
	            int shellRet = nativeProc.exitValue();
	            if (shellRet != 0) {
	            	returnString += "NOT rooted. shell ret " + shellRet + "\n";
	            	nativeProc.destroy();
	            	throw new InterruptedException();
	            } else {
	            	returnString += "rooted. shell ret " + shellRet + "\n";
	            }
	            //debug シェルの出力を読み取る
	            String ret = "";
	            String line;
	            while((line=in.readLine()) != null){
	            	ret += line + "\n";
	            }
	            returnString += ret;
	            // Closes su's pipes, which the process otherwise holds until it is collected.
	            nativeProc.destroy();
	        } catch (IOException e) {
	        	// exec fails here when no su binary exists.
	        	returnString += "NOT rooted\n";
	        } catch (InterruptedException e) {
	        	returnString += "NOT rooted\n";
	        }
		} else {
			//Port number doesn't specified, then display current adb setting
			returnString = "";
			// 現在のadbのポート設定を読み取る
	        try {
	        	// suモードでシェルを起動
	            Process nativeProc = Runtime.getRuntime().exec("su\n");
	            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(nativeProc.getOutputStream()));
	            BufferedReader in = new BufferedReader(new InputStreamReader(nativeProc.getInputStream()));
	            // ポートが0以外の場合、現在ADBによるTCP/IPモードでの接続が許可されている
	            out.write("getprop service.adb.tcp.port" + "\n");
	            out.write("exit" + "\n");
	            out.flush();
	            // シェルの終了ステータスが0でなければsuコマンドが失敗しているので例外で抜ける
	            nativeProc.waitFor();
	            int shellRet = nativeProc.exitValue();
	            if (shellRet != 0) {
	            	returnString += "shell ret " + shellRet + ". ";
	            	nativeProc.destroy();
	            	// Same route as above: jumps to the handler that adds "NOT rooted".
	            	throw new InterruptedException();
	            } else {
	            	returnString += "rooted. shell ret " + shellRet + "\n";
	            }
	            // 未設定なら空行が返るので0(USBモード)として扱う
	            String line= in.readLine();
	            returnString += "[getprop service.adb.tcp.port] ret " + line + "\n";
	            if ((line == null) || ("".equals(line))) {
	            	line = "0";
	            }
	            int port = Integer.parseInt(line);
	            if ((port >0) && (port <= 65535)) {
	            	returnString += "now w/ Wifi. port num = " + port + "\n";
	            } else if (port == 0){
	            	returnString += "now w/ USB\n";
	            } else {
	            	returnString += "error. can not get port num. getprop ret [" + line + "]\n";
	            }
	            nativeProc.destroy();
	        } catch (IOException e) {
	            // suコマンドが無い場合、読み込みエラーが発生するため
	        	returnString += "unknown error. can not get port num or get root.\n";
	        } catch (InterruptedException e) {
	        	returnString +="NOT rooted\n";
	        }
		}
    	return returnString;
	}

}
