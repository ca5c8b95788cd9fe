/*
 * Displays the privacy notice in a WebView with JavaScript enabled. The page is added on top of
 * the consent page under the tag "showPrivacyFragment". Its back button removes whatever fragment
 * carries that tag, which leaves the page below visible again.
 */
package valreren.com.otpapp;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ShowPrivacyFragment.ShowPrivacyListener} interface
 * to handle interaction events.
 */
public class ShowPrivacyFragment extends Fragment {
    private static final String ARG_FIRST_PARAM = "param1";
    private static final String ARG_SECOND_PARAM = "param2";
    public String firstArgument;
    public String secondArgument;
    public WebView webView;
    public Button backButton;

    public ShowPrivacyListener listener;

    public ShowPrivacyFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstArgument = getArguments().getString(ARG_FIRST_PARAM);
            secondArgument = getArguments().getString(ARG_SECOND_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_show_privacy, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        webView = this.getActivity().findViewById(R.id.show_privacy_fragment_web_view);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.loadUrl("https://www.otp-vendor.example/about/privacy/one-time-password-authentication-privacy-notice");
        backButton = this.getActivity().findViewById(R.id.show_privacy_fragment_top_bar_button_back);
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Removal looks up the fragment by tag rather than using this instance. If no
                // fragment carries the tag, the click does nothing.
                if(getParentFragmentManager().findFragmentByTag("showPrivacyFragment") != null){
                    getParentFragmentManager().beginTransaction().remove(getParentFragmentManager().findFragmentByTag("showPrivacyFragment")).commit();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement ShowPrivacyListener, or attachment throws a RuntimeException.
        if (context instanceof ShowPrivacyListener) {
            listener = (ShowPrivacyListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface ShowPrivacyListener {

    }
}
