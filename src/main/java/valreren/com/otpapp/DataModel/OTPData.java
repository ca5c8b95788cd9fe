/*
 * Holds the app's passcode, its accounts and parallel name and key lists, a string-to-list map,
 * and registration and fingerprint flags. Getters return the held lists themselves, so changes
 * made by callers show up here.
 */
package valreren.com.otpapp.DataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OTPData {
	private String passcode;
	private ArrayList<Account> accounts;
	private ArrayList<String> accountNames;
	private ArrayList<String> secretKeys;
	private HashMap<String, List<String>> listChilds;
	/**
	 * Starts false with either constructor. Only setIsRegistered changes it.
	 */
	private boolean isRegistered = false;
	
	/**
	 * Public as well as exposed through its accessors, so either route reads or writes the same
	 * flag.
	 */
	public boolean isFingerPrintOn = false;
	
	/**
	 * Starts every collection empty and the passcode as "", so nothing here returns null.
	 */
	public OTPData(){
		this.passcode = "";
		this.accounts = new ArrayList<Account>();
		this.accountNames = new ArrayList<String>();
		this.secretKeys = new ArrayList<String>();
		this.listChilds = new HashMap<String, List<String>>();
	}
	
	/**
	 * Stores the given references directly. accounts is not set here and stays null until
	 * setAccounts is called.
	 */
	public OTPData(String passcode, ArrayList<String> accountNames, ArrayList<String> secretKeys, HashMap<String, List<String>> listChilds){
	
		this.passcode = passcode;
		this.accountNames = accountNames;
		this.secretKeys = secretKeys;
		this.listChilds = listChilds;
	}
	
	/**
	 * By position, names pair with the entries of getSecretKeys. Nothing in this class keeps the
	 * two lists the same length.
	 */
	public ArrayList<String> getAccountNames(){
		return this.accountNames;
	}
	public ArrayList<Account> getAccounts(){
		return this.accounts;
	}
	public HashMap<String, List<String>> getListChilds(){
		return this.listChilds;
	}
	
	public String getPasscode(){
		return this.passcode;
	}
	
	public ArrayList<String> getSecretKeys(){
		return this.secretKeys;
	}
	
	public boolean isFingerPrintOn() {
		return isFingerPrintOn;
	}
	
	public boolean isRegistered() {
		return isRegistered;
	}
	
	public void setAccountNames(ArrayList<String> accountNames){
		this.accountNames = accountNames;
	}
	
	public void setAccounts(ArrayList<Account> accounts){
		this.accounts = accounts; 
	}
	
	public void setIsFingerPrintOn(boolean isFingerPrintOn) {
		this.isFingerPrintOn = isFingerPrintOn;
	}
	
	public void setIsRegistered(boolean isRegistered) {
		this.isRegistered = isRegistered;
	}
	
	public void setListChilds(HashMap<String, List<String>> listChilds){
		this.listChilds = listChilds;
	}
	
	public void setPasscode(String passcode){
		this.passcode = passcode;
	}
	
	public void setSecretKeys(ArrayList<String> secretKeys){
		this.secretKeys = secretKeys;
	}
	

}
