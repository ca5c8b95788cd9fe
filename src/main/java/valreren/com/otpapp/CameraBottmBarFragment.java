/*
 * Shows a bottom bar on the barcode capture screen with the last scanned value and secret, and
 * lets the user either accept that barcode or dismiss the bar. It reads the scan data from static
 * fields on BarcodeOverlayGraphic and acts on the activity stored in BarcodeCaptureActivity's
 * static instance, so it works only while that activity is the host. On detach it clears the
 * shared bar-showing flag.
 */
package valreren.com.otpapp;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import unnamed.BarcodeOverlayGraphic;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CameraBottmBarFragment.CameraBottmBarListener} interface.
 */
public class CameraBottmBarFragment extends Fragment
{
    public String param1Value;
    public String param2Value;
    public CameraBottmBarFragment.CameraBottmBarListener listener;

    public Button addButton;
    public Button dismissButton;
    public TextView infoText;

    public CameraBottmBarFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no arguments bundle, or a bundle that is missing a key, the matching parameter
        // field stays null.
        if (getArguments() != null)
        {
            param1Value = getArguments().getString("param1");
            param2Value = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState)
    {
        return layoutInflater.inflate(R.layout.fragment_camera_bottm_bar, viewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The buttons come from the static BarcodeCaptureActivity instance, while the text comes
        // from getActivity(). These are the same object only when this fragment sits in the
        // capture activity created most recently.
        addButton = BarcodeCaptureActivity.getInstance().findViewById(R.id.camera_bottom_fragment_add_button);
        dismissButton = BarcodeCaptureActivity.getInstance().findViewById(R.id.camera_bottom_fragment_dismiss_button);
        infoText = getActivity().findViewById(R.id.camera_bottom_fragment_text);

        // The text is read once here and has the form "value - secret". A later scan changes the
        // static fields but not this text until the fragment is recreated, and a null field shows
        // as the word null through string concatenation.
        infoText.setText(BarcodeOverlayGraphic.lastValue + " - " + BarcodeOverlayGraphic.lastSecret);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
              BarcodeOverlayGraphic.showBottomFragment();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent data = new Intent();
                data.putExtra("Barcode", BarcodeOverlayGraphic.lastBarcode);

                // setResult must come before finish(), because the result is handed back when the
                // activity finishes. The Barcode extra carries the last scanned barcode.
                BarcodeCaptureActivity.getInstance().setResult(0, data);

                // get back to main activity
                BarcodeCaptureActivity.getInstance().finish();
            }
        });
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof CameraBottmBarFragment.CameraBottmBarListener)
        {
            listener = (CameraBottmBarFragment.CameraBottmBarListener) context;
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

        // The flag is cleared whenever the fragment detaches, including when its activity is
        // destroyed.
        OTPApplication.cameraBottomBarShowing = false;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment.
     */
    public interface CameraBottmBarListener
    {
    }
}
