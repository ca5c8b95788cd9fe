/*
 * The fragment's lifecycle runs in a fixed order. onAttach requires the host to implement
 * WebViewerListener, and onCreate reads two optional string arguments. onCreateView inflates the
 * layout, then onActivityCreated sets up the web view, loads the page and wires the back button.
 * The back button swaps the main content container to the settings screen.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

/**
 * Shows the page OTPApplication.webViewUrl names under a top bar whose title and back button are looked up in the
 * activity's view tree.
 */
public class WebViewerFragment extends Fragment {
	/**
	 * Null unless the fragment was created with an arguments Bundle holding "param1". mParam2
	 * works the same way with "param2".
	 */
	public String mParam1;
	public String mParam2;
	public WebView _webView;
	
	public Button backButton;
	public TextView title;
	public WebViewerListener listener;
	
    public WebViewerFragment() {
        // Required empty public constructor
    }
    
    /**
     * Replaces whatever fills main_activity_content_fragment with a new SettingsFragment tagged
     * "settingFragment". No back-stack entry is added, so system Back does not return to this
     * page.
     */
    public void openSettings() {
    		Fragment settingsFragment = new SettingsFragment();
        	FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        	transaction.replace(R.id.main_activity_content_fragment, settingsFragment, "settingFragment");
        	transaction.commit();
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        
        // The view is looked up through the activity, which works here because the fragment's
        // inflated layout is attached by the time onActivityCreated runs.
        _webView = getActivity().findViewById(R.id.web_viewer_fragment_web_view);
        
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing URLs
        // to another app.
        _webView.setWebViewClient(new WebViewClient());
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // The URL is read from the shared static at this moment. Changing it later does not reload
        // the page.
        _webView.loadUrl(OTPApplication.webViewUrl);
        
        title = getActivity().findViewById(R.id.web_viewer_fragment_top_bar_title);
    	// Read once here; later changes to OTPApplication.webViewTitle are not shown until the
    	// fragment is created again.
    	title.setText(OTPApplication.webViewTitle);
		
		backButton = getActivity().findViewById(R.id.web_viewer_fragment_top_bar_button_back);

		backButton.setOnClickListener(new View.OnClickListener() {

		    @Override
		    public void onClick(View v) {
		    		openSettings();
		    }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosting this fragment in an activity that lacks WebViewerListener fails at attach time
        // with a RuntimeException.
        if (context instanceof WebViewerListener) {
            listener = (WebViewerListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString("param1");
            mParam2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_web_viewer, container, false);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The reference is dropped on detach so the fragment no longer holds on to its old host.
        listener = null;
    }

    /**
     * Has no methods. The only effect is the type check in onAttach.
     */
    public interface WebViewerListener {
    }
}
