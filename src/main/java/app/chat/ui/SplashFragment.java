/*
 * A splash screen fragment whose view is the inflated splash_fragment layout. It passes false for
 * attachToRoot because the fragment manager adds the returned view to container itself.
 */
package app.chat.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tortedex.chat.R;

public class SplashFragment extends Fragment {

	@Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.splash_fragment, container, false);
    }

}
