package com.alvitia.botfriendsapp;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.GregorianCalendar;

/**
 * Fires once a day, shows a notification that alternates between two bot friends, and always
 * schedules the next alarm before returning.
 */
public class BR_Alarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.i("Info", "Broadcast onReceive()");

		String strAction = "";
		// Every action, including boot and date change, runs the same path below; the cases only
		// name them.
		if (intent.getAction() != null) {
			strAction = intent.getAction();
			switch (strAction) {
				case Intent.ACTION_DATE_CHANGED:
					break;
				case Intent.ACTION_BOOT_COMPLETED:
					break;
			}
		}

		//////////////////////////////////////////////////////////////////////////////////
		// After getting Alarm Time
		SharedPreferences atPref = context.getSharedPreferences("BF_AlarmTime", Context.MODE_PRIVATE);
		String strAT_HM = atPref.getString("at_hm", "");
		int alarmHour = 0;
		int alarmMin = 0;
		if (strAT_HM == null || strAT_HM.equals("")) {
			// nothing to do
		}
		else {
			// The stored value must have the form "H:M" with integer parts. Any other value throws
			// here, before the next alarm is scheduled.
			String [] arrHM = strAT_HM.split(":");
			alarmHour = Integer.parseInt(arrHM[0]);
			alarmMin = Integer.parseInt(arrHM[1]);
		}

		// Time to compare against (defaults to 8:00 when no alarm time is stored)
		int currHour = 0;
		int currMin = 0;
		// When a time is stored, this is the current time, so the notification shows only in the
		// stored minute. With none stored, 0:00 is compared against 8:00 and no notification is shown.
		if (strAT_HM == null || strAT_HM.equals("")) {
			currHour = 8;
			currMin = 0;
		}
		else {
			GregorianCalendar now = new GregorianCalendar();
			currHour = now.get(GregorianCalendar.HOUR_OF_DAY);
			currMin = now.get(GregorianCalendar.MINUTE);
		}

		int alarmNum = atPref.getInt("at_num",0);
		int alarmSortNum1 = atPref.getInt("at_sortnum1", 0);
		int alarmSortNum2 = atPref.getInt("at_sortnum2", 0);
		String strTitle = "";
		String strText = "";
		String bfId = "tia_WE0002";
		int largeIconResId = 0;
		// at_num selects the friend. 0 picks the fortune list with at_sortnum1; any other value
		// picks the wish list with at_sortnum2. Either branch leaves at_num as 1 or 0, so it
		// alternates.
		if (alarmHour == currHour && alarmMin == currMin) {
			// alternate between the two bot friends, each with its own message list

			if (alarmNum == 0) {
				strText = getAlarmText(alarmNum, alarmSortNum1);

				bfId = "dite_WE0003";
				largeIconResId = R.drawable.dite;
				strTitle = "디테";

				alarmNum++;
				if (alarmNum > 1) { alarmNum = 0; }

				// Both sort numbers cycle through 0..30, which matches the 31 entries in each
				// message list.
				alarmSortNum1++;
				if (alarmSortNum1 > 30) {
					alarmSortNum1 = 0;
				}
			}
			else {
				strText = getAlarmText(alarmNum, alarmSortNum2);

				bfId = "tia_WE0002";
				largeIconResId = R.drawable.tia;
				strTitle = "티아";

				alarmNum++;
				if (alarmNum > 1) { alarmNum = 0; }

				alarmSortNum2++;
				if (alarmSortNum2 > 30) {
					alarmSortNum2 = 0;
				}
			}

			////////////////////////////////////////////////////////////////////////
			// Notification
			Intent notiIntent = new Intent(context, ChatActivity.class);
			notiIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notiIntent.putExtra("bfName", bfId);

			// The request code is taken from the clock, so each notification gets its own
			// PendingIntent rather than reusing an earlier one.
			PendingIntent pi = PendingIntent.getActivity(context,
					(int)System.currentTimeMillis(),
					notiIntent, PendingIntent.FLAG_ONE_SHOT);

			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

			NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(context, "BF_Day")
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIconResId))
					.setSmallIcon(R.drawable.ic_stat_name)
					.setContentTitle(strTitle)
					.setContentText(strText)
					.setAutoCancel(true)
					.setSound(soundUri)
					.setColor(ContextCompat.getColor(context, R.color.colorBase))
					.setContentIntent(pi)
					;

			NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notiManager.createNotificationChannel(new NotificationChannel(
						"BF_Day", "오늘의 운세/소원카드", NotificationManager.IMPORTANCE_HIGH));
			}
			// The fixed id 0 replaces any earlier notification from this receiver.
			notiManager.notify(0, notiBuilder.build());
			// _:: Notification
			////////////////////////////////////////////////////////////////////////

			SharedPreferences.Editor atPrefEdit = atPref.edit();
			atPrefEdit.putInt("at_num", alarmNum);
			atPrefEdit.putInt("at_sortnum1", alarmSortNum1);
			atPrefEdit.putInt("at_sortnum2", alarmSortNum2);
			atPrefEdit.apply();

		}
		// _:: After getting Alarm Time
		//////////////////////////////////////////////////////////////////////////////////

		try {
			AlarmManager alarm_manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			Intent alarmIntent = new Intent(context.getApplicationContext(), BR_Alarm.class);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so setting it
			// replaces any pending alarm and only one stays scheduled.
			PendingIntent pending_intent = PendingIntent.getBroadcast(context.getApplicationContext(), 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Schedule the next alarm for the alarm time today if it is still ahead, else tomorrow
			GregorianCalendar calendar = new GregorianCalendar();
			long lngNow = calendar.getTimeInMillis();
			// Today at alarmHour:alarmMin, plus 24 hours once that time has come. For example, with
			// 8:00 the date change at midnight on the 5th keeps 8:00 on the 5th, and the 8:00 alarm
			// of the 5th sets 8:00 on the 6th.
			calendar.set(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH)
                    , calendar.get(GregorianCalendar.DAY_OF_MONTH)
                    , alarmHour, alarmMin, 0);

			long lngNextAlarm = calendar.getTimeInMillis();
			if (lngNextAlarm <= lngNow) lngNextAlarm += AlarmManager.INTERVAL_DAY;
			calendar.setTimeInMillis(lngNextAlarm);

			// On API 23 and above, the exact idle-allowed variant lets the alarm fire during Doze.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				alarm_manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);
			} else {
				alarm_manager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pending_intent);
			}
		} catch (Exception e) {
			Log.i("Error", "Alarm - " + e.getMessage());
		}

	}

	/**
	 * alarmType 0 reads the fortune list and any other value the wish list. alarmSortNum must be in
	 * 0..30.
	 */
	private String getAlarmText(int alarmType, int alarmSortNum) {
		String retStr = null;
		String [] arrFortune = {
				"당신의 오늘 운세는 어떻게 될까요?",
				"타로점을 통해 오늘 하루를 예측해보세요.",
				"22장의 타로카드로 보는 오늘 하루는?",
				"하루를 잘 보내려면 오늘의 타로점과 함께하세요~",
				"알면 도움되는 오늘의 운세, 지금 확인하세요~",
				"오늘의 타로점이 궁금하다면 눌러주세요.",
				"오늘의 운세는 봇프렌즈에서 확인하세요.",
				"내가 선택하는 오늘의 타로점은?",
				"하루의 시작을 타로카드와 함께하세요~",
				"한번 보면 또 보고 싶은 오늘의 운세, 지금 확인하세요.",
				"자꾸 보고 싶은 오늘의 운세, 지금 확인하세요~",
				"놓치고 싶지 않은 오늘의 운세, 지금 확인하세요~",
				"소중한 오늘의 운세, 타로카드로 지금 확인하세요.",
				"하루의 시작을 오늘의 운세와 함께!",
				"보면 즐거워지는 오늘의 타로운세, 지금 확인하세요.",
				"설레는 오늘의 운세, 타로카드로 보는 결과는?",
				"22장의 카드로 보는 오늘의 운세, 과연 결과는?",
				"믿고 보는 오늘의 운세, 결과가 궁금하면 터치하세요.",
				"빠져드는 오늘의 운세, 결과가 궁금하면 터치하세요.",
				"타로와 시작하는 오늘 하루는 과연 어떨까?",
				"하루를 멋있게 보내려면 오늘의 운세와 함께 하세요~",
				"소문난 오늘의 타로점, 지금 확인하세요.",
				"당신을 위한 오늘의 운세, 지금 확인하세요~",
				"알아두면 좋은 오늘의 운세, 지금 확인하세요.",
				"타로점으로 확인하는 오늘 하루는?",
				"멋진 하루를 위해 지금 오늘의 운세를 확인하세요.",
				"22장 속 한 장의 카드가 당신의 하루를 알려드려요~",
				"22장 카드 중 오늘의 운세를 정해줄 카드는?",
				"예쁜 타로카드로 보는 오늘의 운세, 과연 어떨까요?",
				"오늘의 운세가 궁금해요. 알려주세요~",
				"궁금한 오늘의 운세를 타로카드로 확인하세요~"};
		String [] arrWish = {
				"오늘의 소원 빌고 포인트 받아가세요~",
				"오늘의 소원 빌면 포인트 3포인트가 적립됩니다.",
				"오늘의 소원을 응원하고 포인트 받아가세요~",
				"당신의 소원을 말하면 포인트를 드려요~",
				"소원을 말해봐, 포인트는 드릴게~",
				"오늘의 소원을 응원하면 포인트가 생겨요~",
				"속이 답답할 때 오늘의 소원을 쓰자!",
				"꼭 이뤄졌으면! 당신이 생각하는 그 소원!",
				"간절히 바라면 소원이 이루어져요~",
				"소원 빌면 포인트가 따라온다.",
				"소원을 표현하라. 그러면 소원은 이루어진다.",
				"오늘의 소원 쓰고 유료 콘텐츠 보자.",
				"나의 소원을 빌고 다른 사람의 소원도 응원해보자.",
				"오늘의 소원을 쓰면 포인트가 생겨요~",
				"오늘의 소원 쓰고 하루를 의미있게 보내세요~",
				"오늘의 소원카드로 하루를 보람있게 보내세요~",
				"오늘의 소원을 기록할 시간이에요~",
				"소원은 계속 기원하면 이루어진대요~",
				"오늘의 소원을 남기면 포인트가 쌓여요.",
				"포인트를 쌓는 방법, 오늘의 소원을 써라!",
				"간절한 소원은 이루어질 수 있어요~",
				"오늘의 소원을 통해 자신이 원하는 것을 이루세요~",
				"오늘의 소원카드로 포인트를 쌓아보세요.",
				"오늘의 소원을 통해 심리적 위안을 받으세요~",
				"소원 빌고 마음의 안정을 찾으시길 바래요~",
				"매일 매일 오늘의 소원을 빌면 포인트가 모여요.",
				"당신이 믿으면 소원이 이루어집니다.",
				"오늘의 소원 빌면 유료로 볼 수 있는 콘텐츠를 볼 수 있어요.",
				"소원카드를 등록하면 포인트가 적립됩니다.",
				"매일 하루 한번 소원카드 쓰고 포인트 받자!",
				"오늘의 소원! 간절히 기원해보세요~"};

		if(alarmType == 0) {
			retStr = arrFortune[alarmSortNum];				// fortune
		}
		else {
			retStr = arrWish[alarmSortNum];					// wish
		}
		return retStr;
	}

}
