package valreren.com.otpapp;

/**
 * The add-account form entered by hand.
 */
public class AddAccountFragmentManual extends AddAccountFragment {

    public interface AddAccountFragmentManualListener {
    }
}
