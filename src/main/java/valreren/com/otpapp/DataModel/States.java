/*
 * Enumerates the screens and passcode steps the app moves between, including register, login,
 * change-passcode, privacy and notification pages.
 */
package valreren.com.otpapp.DataModel;

public class States {

	public static enum State {
		REGISTER_PAGE,
		LOGIN_PAGE,
		ACCOUNTS_PAGE,
		ADD_PAGE,
		SETTINGS_PAGE,
		DEFAULT,
		REGISTER_REPEAT_PAGE,
		CHANGE_PASSCODE_INPUT_OLD,
		CHANGE_PASSCODE_INPUT_NEW,
		CHANGE_PASSCODE_VERIFY_NEW,
		LOGIN_COVER_PAGE,
		WEB_VIEW_PAGE,
		CHANGE_URL_PAGE,
		NOTIFICATION_PAGE,
		REMEBER_SIGN_IN_REQUESTS_PAGE,
		NOTIFICATION_DETAIL_PAGE,
		FIRST_PRIVACY,
		SECOND_PRIVACY,
		DIAGNOSTICS_PAGE,
		SHOW_PRIVACY,
		VERIFY_PASSCODE;
	}

}
