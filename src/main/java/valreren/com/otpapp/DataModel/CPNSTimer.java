/*
 * Pairs one notification with the CountDownTimer driving it and a running flag, so callers can
 * track and cancel per-notification timers.
 */
package valreren.com.otpapp.DataModel;

import android.os.CountDownTimer;

public class CPNSTimer {
	CPNSNotification notification;
	CountDownTimer countDownTimer;
	/**
	 * Changed only through setRunning. Nothing here watches the timer, so callers must keep the
	 * flag in step.
	 */
	boolean isRunning = false;
	
	public CPNSTimer(CPNSNotification notification, CountDownTimer countDownTimer) {
		this.notification = notification;
		this.countDownTimer = countDownTimer;
	}
	
	public CountDownTimer getCountDownTimer() {
		return countDownTimer;
	}
	
	public CPNSNotification getNotification() {
		return notification;
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public void setCountDownTimer(CountDownTimer countDownTimer) {
		this.countDownTimer = countDownTimer;
	}
	
	public void setNotification(CPNSNotification notification) {
		this.notification = notification;
	}
	
	public void setRunning(boolean isRunning) {
		this.isRunning = isRunning;
	}
}
