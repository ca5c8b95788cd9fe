/*
 * Models one sign-in request notification and keeps a history of them as JSON strings in a named
 * SharedPreferences file, keyed by transaction ID. addNotificationToHistory writes an entry, and
 * getNotificationList reads every entry back and sorts the list with compareTo. The removeNotIn…
 * methods delete entries whose stored date lies too far from OTPApplication.currentDate, and
 * removePassedHistory picks one of those passes from a numeric choice. Every timestamp here is
 * parsed with the pattern yyyy-MM-dd'T'HH:mm:ss'Z' in GMT, and getDate turns the stored date into
 * a readable local-time string.
 */
package valreren.com.otpapp.DataModel;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import valreren.com.otpapp.OTPApplication;

import java.io.Serializable;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Comparable orders the history list by expiration. Serializable lets a notification be passed
 * whole, while the history itself is stored through Gson rather than Java serialization.
 */
public class CPNSNotification implements Comparable<CPNSNotification>, Serializable {
	
	/**
	 * A fixed ID keeps Java serialization from rejecting instances written before later field
	 * changes to this class.
	 */
	private static final long serialVersionUID = 8540199235544226779L;
	private static final String TAG = "CPNSNotification";
	
	/**
	 * Each string starts as "" rather than null. Gson uses the no-argument constructor, so a field
	 * missing from stored JSON keeps "".
	 */
	private String userID = "";
	private String okButton = "";
	private String cancelButton = "";
	/**
	 * Also used as the preference key for this notification's history entry, so it must be unique
	 * per request.
	 */
	private String transactionID = "";
	/**
	 * Expected in the GMT pattern yyyy-MM-dd'T'HH:mm:ss'Z'. getExpirationSeconds and compareTo
	 * parse it.
	 */
	private String expiration = "";
	/**
	 * The raw GMT timestamp, in the same pattern as expiration. The pruning passes parse it, and
	 * getDate formats it for display.
	 */
	private String date = "";
	private String location = "";
	/**
	 * Both constructors start at 0, and only setStatus changes it.
	 */
	private int status = 0;
	
	/**
	 * Gson calls this constructor when rebuilding history entries, so the field initialisers above
	 * take effect.
	 */
	public CPNSNotification() {
		
	}
	
	public CPNSNotification(String userID, String okButton, String cancelButton, String transactionID, String expiration, String date, String location) {
		this.userID = userID;
		this.okButton = okButton;
		this.cancelButton = cancelButton;
		this.transactionID = transactionID;
		this.expiration = expiration;
		this.date = date;
		this.location = location;
		this.status = 0;
	}
	
	/**
	 * Stores the notification as Gson JSON under its transaction ID. Nothing is written when
	 * OTPApplication.rememberSignInRequests is false.
	 */
	public static void addNotificationToHistory(CPNSNotification currentNotification) {
		if (!OTPApplication.rememberSignInRequests) {
			return;
		}
		
		Gson gson = new Gson();
		SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
		SharedPreferences.Editor editor = notificationHistory.edit();
		
		String currentNotificationString = gson.toJson(currentNotification);
		
		// putString replaces any earlier entry with the same transaction ID, so a repeated ID
		// keeps only the newest notification.
		editor.putString(currentNotification.getTransactionID(), currentNotificationString);
		// commit writes synchronously, so a getNotificationList call made right after this already
		// sees the entry.
		editor.commit();
	}
	
	/**
	 * Gives the distance in seconds between now and the expiration, in either direction. A
	 * timestamp that fails to parse gives 0.
	 */
	public static int getExpirationSeconds(CPNSNotification notification) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			Date expiration = simpleDateFormat.parse(notification.getExpiration());
			
			Date now = new Date();
			// The difference is made positive whichever side is later. An expiration 90 s ahead
			// and one 90 s past both give 90000 ms.
			long diffInTime = (now.getTime() - expiration.getTime() > 0) ? now.getTime() - expiration.getTime() : expiration.getTime() - now.getTime();
			// Integer division drops partial seconds: 90999 ms becomes 90.
			int diffInSeconds = (int) (diffInTime / 1000);
			
			return diffInSeconds;
		}
		catch (ParseException e) {
			// 0 here cannot be told apart from an expiration that is exactly now.
			return 0;
		}
	}
	
	/**
	 * Rebuilds every stored notification from its JSON and returns them sorted by compareTo. An
	 * empty history gives an empty list.
	 */
	public static ArrayList<CPNSNotification> getNotificationList() {
		ArrayList<CPNSNotification> returnValue = new ArrayList<CPNSNotification>();
		Gson gson = new Gson();
		
		SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
		// getAll returns entries in no defined order. The sort below is what gives the list its
		// order.
		Map<String, ?> allNotifications = notificationHistory.getAll();
		Iterator iterator = allNotifications.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, ?> notification = (Map.Entry) iterator.next();
			
			new StringBuilder().append("getNotificationList: ").append(notification.getKey()).append(": ").append(notification.getValue().toString());
			// Each value was saved with putString, so toString yields the JSON text that Gson
			// turns back into a notification.
			returnValue.add(gson.fromJson(notification.getValue().toString(), CPNSNotification.class));
		}
		// compareTo puts the latest expiration first and unparseable expirations last.
		Collections.sort(returnValue);
		
		return returnValue;
	}
	
	/**
	 * Deletes every history entry whose date is more than 15 whole minutes from
	 * OTPApplication.currentDate. The other removeNot… passes repeat this loop with a different
	 * threshold.
	 */
	public static void removeNotIn15Minutes() {
		ArrayList<CPNSNotification> currentNotificationArray = getNotificationList();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The try wraps the whole loop, so the first date that fails to parse ends the pass.
		// Entries after it in the sorted list are left unchecked.
		try {
			for (int i = 0; i < currentNotificationArray.size(); i++) {
				Date history = simpleDateFormat.parse(currentNotificationArray.get(i).getDateString());
				// The reference time is OTPApplication.currentDate, not the clock. The gap is made
				// positive, so dates ahead of it are measured the same way as dates behind it.
				long diffInTime = (OTPApplication.currentDate.getTime() - history.getTime() > 0) ? OTPApplication.currentDate.getTime() - history.getTime() : history.getTime() - OTPApplication.currentDate.getTime();
				// Minutes are truncated: a gap of 15 min 59 s counts as 15.
				int diffInMinutes = (int) (diffInTime / 1000 / 60);
				
				// Strictly greater, so exactly 15 minutes stays. 16 minutes is removed.
				if (diffInMinutes > 15) {
					SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
					String transactionID = currentNotificationArray.get(i).getTransactionID();
					
					// Each removal is committed on its own. Entries removed before a later parse
					// failure stay removed.
					SharedPreferences.Editor editor = notificationHistory.edit();
					editor.remove(transactionID);
					editor.commit();
				}
			}
		}
		catch (ParseException e) {
			
		}
	}
	
	/**
	 * Keeps entries whose gap is under two whole days. The day count below uses integer division.
	 */
	public static void removeNotIn1Day() {
		ArrayList<CPNSNotification> currentNotificationArray = getNotificationList();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			for (int i = 0; i < currentNotificationArray.size(); i++) {
				Date history = simpleDateFormat.parse(currentNotificationArray.get(i).getDateString());
				
				long diffInTime = (OTPApplication.currentDate.getTime() - history.getTime() > 0) ? OTPApplication.currentDate.getTime() - history.getTime() : history.getTime() - OTPApplication.currentDate.getTime();
				int diffInMinutes = (int) (diffInTime / 1000 / 60);
				
				// 2000 min / 1440 = 1, which is not > 1, so the entry is kept. 2880 min gives 2
				// and is removed.
				if (diffInMinutes / 1440 > 1) {
					SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
					String transactionID = currentNotificationArray.get(i).getTransactionID();
					
					SharedPreferences.Editor editor = notificationHistory.edit();
					editor.remove(transactionID);
					editor.commit();
				}
			}
		}
		catch (ParseException e) {
			
		}
	}
	
	/**
	 * Removes entries more than 60 whole minutes from OTPApplication.currentDate. A gap of exactly
	 * 60 is kept.
	 */
	public static void removeNotIn1Hour() {
		ArrayList<CPNSNotification> currentNotificationArray = getNotificationList();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			for (int i = 0; i < currentNotificationArray.size(); i++) {
				Date history = simpleDateFormat.parse(currentNotificationArray.get(i).getDateString());
				
				long diffInTime = (OTPApplication.currentDate.getTime() - history.getTime() > 0) ? OTPApplication.currentDate.getTime() - history.getTime() : history.getTime() - OTPApplication.currentDate.getTime();
				int diffInMinutes = (int) (diffInTime / 1000 / 60);
				
				if (diffInMinutes > 60) {
					SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
					String transactionID = currentNotificationArray.get(i).getTransactionID();
					
					SharedPreferences.Editor editor = notificationHistory.edit();
					editor.remove(transactionID);
					editor.commit();
				}
			}
		}
		catch (ParseException e) {
			
		}
	}
	
	/**
	 * Removes entries whose whole-day gap exceeds 30, that is, from 31 full days on.
	 */
	public static void removeNotIn1Month() {
		ArrayList<CPNSNotification> currentNotificationArray = getNotificationList();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			for (int i = 0; i < currentNotificationArray.size(); i++) {
				Date history = simpleDateFormat.parse(currentNotificationArray.get(i).getDateString());
				
				long diffInTime = (OTPApplication.currentDate.getTime() - history.getTime() > 0) ? OTPApplication.currentDate.getTime() - history.getTime() : history.getTime() - OTPApplication.currentDate.getTime();
				int diffInMinutes = (int) (diffInTime / 1000 / 60);
				
				// 44640 min / 1440 = 31 > 30, so the entry is removed. 44639 min gives 30 and is
				// kept.
				if (diffInMinutes / 1440 > 30) {
					SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
					String transactionID = currentNotificationArray.get(i).getTransactionID();
					
					SharedPreferences.Editor editor = notificationHistory.edit();
					editor.remove(transactionID);
					editor.commit();
				}
			}
		}
		catch (ParseException e) {
			
		}
	}
	
	/**
	 * Removes entries whose whole-day gap exceeds 7. 11520 min, which is 8 days, is removed.
	 */
	public static void removeNotIn1Week() {
		ArrayList<CPNSNotification> currentNotificationArray = getNotificationList();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			for (int i = 0; i < currentNotificationArray.size(); i++) {
				Date history = simpleDateFormat.parse(currentNotificationArray.get(i).getDateString());
				
				long diffInTime = (OTPApplication.currentDate.getTime() - history.getTime() > 0) ? OTPApplication.currentDate.getTime() - history.getTime() : history.getTime() - OTPApplication.currentDate.getTime();
				int diffInMinutes = (int) (diffInTime / 1000 / 60);
				
				if (diffInMinutes / 1440 > 7) {
					SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
					String transactionID = currentNotificationArray.get(i).getTransactionID();
					
					SharedPreferences.Editor editor = notificationHistory.edit();
					editor.remove(transactionID);
					editor.commit();
				}
			}
		}
		catch (ParseException e) {
			
		}
	}
	
	/**
	 * Removes entries whose whole-day gap exceeds 14, so from 15 full days on.
	 */
	public static void removeNotIn2Weeks() {
		ArrayList<CPNSNotification> currentNotificationArray = getNotificationList();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			for (int i = 0; i < currentNotificationArray.size(); i++) {
				Date history = simpleDateFormat.parse(currentNotificationArray.get(i).getDateString());
				
				long diffInTime = (OTPApplication.currentDate.getTime() - history.getTime() > 0) ? OTPApplication.currentDate.getTime() - history.getTime() : history.getTime() - OTPApplication.currentDate.getTime();
				int diffInMinutes = (int) (diffInTime / 1000 / 60);
				
				if (diffInMinutes / 1440 > 14) {
					SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
					String transactionID = currentNotificationArray.get(i).getTransactionID();
					
					SharedPreferences.Editor editor = notificationHistory.edit();
					editor.remove(transactionID);
					editor.commit();
				}
			}
		}
		catch (ParseException e) {
			
		}
	}
	
	/**
	 * Removes entries more than 240 whole minutes from OTPApplication.currentDate. A gap of 4 h 0
	 * min is kept.
	 */
	public static void removeNotIn4Hours() {
		ArrayList<CPNSNotification> currentNotificationArray = getNotificationList();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			for (int i = 0; i < currentNotificationArray.size(); i++) {
				Date history = simpleDateFormat.parse(currentNotificationArray.get(i).getDateString());
				
				long diffInTime = (OTPApplication.currentDate.getTime() - history.getTime() > 0) ? OTPApplication.currentDate.getTime() - history.getTime() : history.getTime() - OTPApplication.currentDate.getTime();
				int diffInMinutes = (int) (diffInTime / 1000 / 60);
				
				if (diffInMinutes > 240) {
					SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
					String transactionID = currentNotificationArray.get(i).getTransactionID();
					
					SharedPreferences.Editor editor = notificationHistory.edit();
					editor.remove(transactionID);
					editor.commit();
				}
			}
		}
		catch (ParseException e) {
			
		}
	}
	
	/**
	 * Removes entries more than 480 whole minutes away. 481 min is removed.
	 */
	public static void removeNotIn8Hours() {
		ArrayList<CPNSNotification> currentNotificationArray = getNotificationList();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			for (int i = 0; i < currentNotificationArray.size(); i++) {
				Date history = simpleDateFormat.parse(currentNotificationArray.get(i).getDateString());
				
				long diffInTime = (OTPApplication.currentDate.getTime() - history.getTime() > 0) ? OTPApplication.currentDate.getTime() - history.getTime() : history.getTime() - OTPApplication.currentDate.getTime();
				int diffInMinutes = (int) (diffInTime / 1000 / 60);
				
				if (diffInMinutes > 480) {
					SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
					String transactionID = currentNotificationArray.get(i).getTransactionID();
					
					SharedPreferences.Editor editor = notificationHistory.edit();
					editor.remove(transactionID);
					editor.commit();
				}
			}
		}
		catch (ParseException e) {
			
		}
	}
	
	/**
	 * Removes entries whose whole-day gap exceeds 3. 5760 min, which is 4 days, is removed. 5759
	 * min gives 3 and is kept.
	 */
	public static void removeNotIn3Days() {
		ArrayList<CPNSNotification> currentNotificationArray = getNotificationList();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			for (int i = 0; i < currentNotificationArray.size(); i++) {
				Date history = simpleDateFormat.parse(currentNotificationArray.get(i).getDateString());
				
				long diffInTime = (OTPApplication.currentDate.getTime() - history.getTime() > 0) ? OTPApplication.currentDate.getTime() - history.getTime() : history.getTime() - OTPApplication.currentDate.getTime();
				int diffInMinutes = (int) (diffInTime / 1000 / 60);
				
				if (diffInMinutes / 1440 > 3) {
					SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
					String transactionID = currentNotificationArray.get(i).getTransactionID();
					
					SharedPreferences.Editor editor = notificationHistory.edit();
					editor.remove(transactionID);
					editor.commit();
				}
			}
		}
		catch (ParseException e) {
			
		}
	}
	
	/**
	 * Removes entries whose whole-day gap exceeds 90, so from 91 full days on.
	 */
	public static void removeNotIn3Months() {
		ArrayList<CPNSNotification> currentNotificationArray = getNotificationList();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		try {
			for (int i = 0; i < currentNotificationArray.size(); i++) {
				Date history = simpleDateFormat.parse(currentNotificationArray.get(i).getDateString());
				
				long diffInTime = (OTPApplication.currentDate.getTime() - history.getTime() > 0) ? OTPApplication.currentDate.getTime() - history.getTime() : history.getTime() - OTPApplication.currentDate.getTime();
				int diffInMinutes = (int) (diffInTime / 1000 / 60);
				
				if (diffInMinutes / 1440 > 90) {
					SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
					String transactionID = currentNotificationArray.get(i).getTransactionID();
					
					SharedPreferences.Editor editor = notificationHistory.edit();
					editor.remove(transactionID);
					editor.commit();
				}
			}
		}
		catch (ParseException e) {
			
		}
	}
	
	/**
	 * Deletes one history entry by its key. An ID with no entry leaves the history as it was.
	 */
	public static void removeNotificationFromHistory(String transactionID) {
		SharedPreferences notificationHistory = OTPApplication.getInstance().getPreferences("NOTIFICATION_HISTORY_UPDATED");
		
		SharedPreferences.Editor editor = notificationHistory.edit();
		editor.remove(transactionID);
		editor.commit();
	}
	
	/**
	 * Maps a retention choice to one pruning pass: 0 for 15 min, 1 for 1 h, 2 for 4 h, 3 for 8 h,
	 * 4 for 1 day, 5 for 3 days, 6 for 1 week, 7 for 2 weeks, 8 for 1 month, 9 for 3 months. Each
	 * pass reloads the list itself.
	 */
	public static void removePassedHistory(int choice) {
    	switch(choice) {
	    	case 0:
	    		removeNotIn15Minutes();
	    	break;
	    	case 1:
	    		removeNotIn1Hour();
	    	break;
	    	case 2:
	    		removeNotIn4Hours();
	    	break;
	    	case 3:
	    		removeNotIn8Hours();
	    	break;
	    	case 4:
	    		removeNotIn1Day();
	    	break;
	    	case 5:
	    		removeNotIn3Days();
	    	break;
	    	case 6:
	    		removeNotIn1Week();
	    	break;
	    	case 7:
	    		removeNotIn2Weeks();
	    	break;
	    	case 8:
	    		removeNotIn1Month();
	    	break;
	    	case 9:
	    		removeNotIn3Months();
	    	break;
	    	// Any value outside 0–9, negatives included, falls back to the 3-day pass, the same as
	    	// choice 5.
	    	default:
	    		removeNotIn3Days();
	    	break;
    	}
	}
	
	public String getCancelButton() {
		return cancelButton;
	}
	
	/**
	 * Formats the stored GMT date as weekday, month, day of month, time, zone and year in the
	 * device's time zone and locale. If it fails, the raw string is returned.
	 */
	public String getDate() {
		String returnValue = "";
		// Default-locale names. getMonths is indexed 0–11, and getWeekdays leaves index 0 empty
		// and puts Sunday at 1.
		String[] month = new DateFormatSymbols().getMonths();
		String[] day = new DateFormatSymbols().getWeekdays();
		
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// Calendar.getInstance uses the default time zone, so every field below is local time,
			// not the GMT of the stored string.
			Calendar calendar = Calendar.getInstance();
			Date dateTime = simpleDateFormat.parse(date);
			calendar.setTime(dateTime);
			
			int m = calendar.get(Calendar.MONTH);
			// DAY_OF_WEEK runs 1 (Sunday) to 7, which matches the weekday array's indexes without
			// any shift.
			int d = calendar.get(Calendar.DAY_OF_WEEK);
			int da = calendar.get(Calendar.DAY_OF_MONTH);
			int y = calendar.get(Calendar.YEAR);
			
			// Date.toString() gives "EEE MMM dd HH:mm:ss zzz yyyy"; take the time and zone parts
			String[] temp = calendar.getTime().toString().split("\\s+");
			String h = "";
			String gmt = "";
			// With fewer than five tokens the time and zone are left empty instead of throwing.
			if (temp.length >= 5) {
				h = temp[3];
				gmt = temp[4];
			}
			
			// If the symbol tables are empty, the method returns "" rather than a date.
			if (month == null || month.length <= 0 || day == null || day.length <= 0) {
				return returnValue;
			}
			// The result has the shape "Tuesday March 5 14:03:09 GMT+01:00 <year>". The day of
			// month is not zero-padded.
			returnValue = day[d] + " " + month[m] + " " + String.valueOf(da) + " " + h + " " + gmt + " " + y;
		}
		catch (Exception e) {
			new StringBuilder().append("Cannot Parse Time this.date = ").append(date);
			// The unparsed string is returned, so callers always get some text to display.
			return date;
		}
		return returnValue;
	}
	
	/**
	 * The raw GMT string, for callers that need to parse it. getDate returns display text instead.
	 */
	public String getDateString() {
		return date;
	}
	
	public String getExpiration() {
		return expiration;
	}
	
	public String getLocation() {
		return location;
	}
	
	public String getOkButton() {
		return okButton;
	}
	
	public int getStatus() {
		return status;
	}
	
	public String getTransactionID() {
		return transactionID;
	}
	
	public String getUserID() {
		return userID;
	}
	
	public void setCancelButton(String cancelButton) {
		this.cancelButton = cancelButton;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public void setOkButton(String okButton) {
		this.okButton = okButton;
	}
	
	public void setStatus(int status) {
		this.status = status;
	}
	
	public void setTransactionID(String transactionID) {
		this.transactionID = transactionID;
	}
	
	public void setUserID(String userID) {
		this.userID = userID;
	}
	
	/**
	 * An expiration that fails to parse sorts after every one that parses.
	 */
	@Override
	public int compareTo(CPNSNotification another) {
		// The format must match the one used when expirations are written, or every comparison
		// takes the fallback path below.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			Date expiration = simpleDateFormat.parse(getExpiration());
			Date expiration2 = simpleDateFormat.parse(another.getExpiration());
			
			// Latest expiration first
			return expiration2.compareTo(expiration);
		}
		catch (Exception e) {
			new StringBuilder().append(TAG).append(".compareTo");
			String.format("Cannot Parse Time this.getExpiration() = %s, another.getExpiration() = %s", new Object[] { getExpiration(), another.getExpiration() });
		}
		// This fallback is reached when either expiration fails to parse. parse with a
		// ParsePosition returns null instead of throwing. If this one fails and the other parses,
		// the result is 1 - 0 = 1. If both fail, it is 0.
		return (simpleDateFormat.parse(getExpiration(), new ParsePosition(0)) == null ? 1 : 0) - (simpleDateFormat.parse(another.getExpiration(), new ParsePosition(0)) == null ? 1 : 0);
	}
}
