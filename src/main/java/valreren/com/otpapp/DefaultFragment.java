/*
 * A fragment that only inflates its layout and requires its host activity to implement the empty
 * DefaultFragmentListener interface; BarcodeCaptureActivity does so.
 */
package valreren.com.otpapp;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link DefaultFragment.DefaultFragmentListener} interface.
 */
public class DefaultFragment extends Fragment
{
    public String param1Value;
    public String param2Value;
    public DefaultFragment.DefaultFragmentListener listener;

    public DefaultFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Arguments are optional: with no bundle, or a bundle missing a key, the matching
        // parameter field stays null.
        if (getArguments() != null)
        {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        return layoutInflater.inflate(R.layout.fragment_default, viewGroup, false);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A host that does not implement the listener makes attach throw at once. The reference is
        // cleared again in onDetach so the fragment does not keep the activity.
        if (context instanceof DefaultFragmentListener)
        {
            listener = (DefaultFragment.DefaultFragmentListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface DefaultFragmentListener
    {
    }
}
