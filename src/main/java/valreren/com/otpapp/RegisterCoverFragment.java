/*
 * Shows the register cover screen. On creation it empties the application's shared state stack,
 * and once the activity exists it sets the activity's branding title view with a bold slice.
 * Attaching fails unless the host implements RegisterCoverListener.
 */
package valreren.com.otpapp;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class RegisterCoverFragment extends Fragment {

    public String firstArgument;
    public String secondArgument;
    public RegisterCoverListener listener;
    public OTPApplication app;
    public TextView brandTitle;

    // required empty constructor
    public RegisterCoverFragment() {

    }

    public interface RegisterCoverListener {
        // fragment interaction
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement RegisterCoverListener throws a RuntimeException during
        // attach.
        if (context instanceof RegisterCoverListener) {
            listener = (RegisterCoverListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // assign arguments
        if (getArguments() != null) {
            firstArgument = getArguments().getString("param1");
            secondArgument = getArguments().getString("param2");
        }
        // get the instance of the application
        app = OTPApplication.getInstance();
        // The stack is emptied here so it is clear whenever this cover is created, whichever code
        // created it.
        OTPApplication.stateStack.clear();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // inflate the layout for the fragment
        View view = inflater.inflate(R.layout.fragment_register_cover,
                container, false);
        return view;
    }

    /**
     * brandTitle is looked up in the activity's view hierarchy, not this fragment's. setSpan
     * throws IndexOutOfBoundsException if branding_title is shorter than 18 characters. The end
     * index is exclusive, so indexes 11 to 17 turn bold.
     */
    private void applyBrandTitleStyle() {

        brandTitle = getActivity().findViewById(R.id.first_word_HID);
        SpannableStringBuilder title = new SpannableStringBuilder(getString(R.string.branding_title));

        // apply bold, from 11th char, 7 long
        title.setSpan(new StyleSpan(Typeface.BOLD), 11, 18,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        brandTitle.setText(title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Called here rather than in onCreateView because it reads views from the activity.
        applyBrandTitleStyle();

    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The host reference is released when the fragment leaves its activity.
        listener = null;
    }
}
