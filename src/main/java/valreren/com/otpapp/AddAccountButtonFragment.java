/*
 * Shows two buttons that start adding an account, one by QR scan and one by manual entry, and then
 * swaps the main content area to the matching add-account fragment. The lifecycle sets the order:
 * arguments are read in onCreate, the layout is inflated in onCreateView, and the button listeners
 * are bound in onActivityCreated, once the views are in the activity's tree. The host activity
 * must implement the empty listener interface, or attaching fails.
 */
package valreren.com.otpapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link AddAccountButtonFragment.AddAccountButtonListener} interface.
 */
public class AddAccountButtonFragment extends Fragment
{
    public String param1Value;
    public String param2Value;
    public AddAccountButtonFragment.AddAccountButtonListener listener;

    public RelativeLayout scanQrButton;
    public RelativeLayout manualEnterButton;

    public AddAccountButtonFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no arguments bundle both parameter fields stay null, and a bundle that lacks a key
        // also leaves that field null.
        if (getArguments() != null)
        {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_add_account_button, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The buttons are looked up in the activity's view tree, not the fragment's own view, so
        // this only works after onCreateView has returned the inflated layout and it has been
        // attached. A missing id gives null, and the setOnClickListener calls below then throw.
        scanQrButton = getActivity().findViewById(R.id.add_account_button_fragment_group_button_scan_qr_code);
        manualEnterButton = getActivity().findViewById(R.id.add_account_button_fragment_group_button_manually_enter);

        scanQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // start BarcodeCaptureActivity
                Intent intent = new Intent(AddAccountButtonFragment.this.getActivity(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("UseFlash", false);
                // The request is made on the activity, so the result for code 9001 goes to the
                // activity's onActivityResult, not to this fragment.
                AddAccountButtonFragment.this.getActivity().startActivityForResult(intent, 9001);

                // set is scan qr code mode curently
                OTPApplication.barcodeCaptureActive = true;

                // swap the content to AddAccountFragment
                Fragment fragment = new AddAccountFragment();
                androidx.fragment.app.FragmentTransaction fragmentTransaction = AddAccountButtonFragment.this.getParentFragmentManager().beginTransaction();
                // Replacing the content container removes this fragment, and the tag lets other
                // code find the new one by name. commit() only schedules the change, so it takes
                // effect after this click handler returns.
                fragmentTransaction.replace(R.id.main_activity_content_fragment, fragment, "AddAccountFragment");
                fragmentTransaction.commit();
            }
        });

        manualEnterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Manual entry stays inside this activity and leaves barcodeCaptureActive unchanged.
                Fragment fragment = new AddAccountFragmentManual();

                androidx.fragment.app.FragmentTransaction fragmentTransaction = AddAccountButtonFragment.this.getParentFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.main_activity_content_fragment, fragment, "AddAccountFragmentManual");
                fragmentTransaction.commit();
            }
        });

    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // If the context does not implement the listener, attach throws at once, so a wrong host
        // fails here rather than later.
        if (context instanceof AddAccountButtonFragment.AddAccountButtonListener)
        {
            listener = (AddAccountButtonFragment.AddAccountButtonListener) context;
        }
        else
        {
            throw new RuntimeException(context.toString()
             + " must implement OnAddAccountButtonFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Dropping the reference on detach stops the fragment from holding on to the activity
        // after they part.
        listener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface AddAccountButtonListener
    {
    }
}
