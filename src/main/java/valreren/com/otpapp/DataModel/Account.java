/*
 * Holds one account's name and secret key as two mutable strings, with a getter and a setter for
 * each.
 */
package valreren.com.otpapp.DataModel;

public class Account {
	private String accountName;
	private String secretKey;
	
	public String getAccountName(){
		return accountName;
	}
	
	public String getSecretKey(){
		return secretKey;
	}
	
	public void setAccountName(String accountName){
		this.accountName = accountName;
	}
	public void setSecretKey(String secretKey){
		this.secretKey = secretKey;
	}
}
