package cynenor.com.cynenor.Fragment;

import android.support.v4.app.Fragment;
import android.util.Log;

/**
 ** @ description: Defines a simple basic fragment class. Each fragment class needs to
 ** extend this class and override related methods to update data.
 */
public class BaseFragment extends Fragment {

    /**
     * Base hooks only log or do nothing; subclasses override the ones whose data they refresh.
     */
    public void updateDn() {
        Log.d("BaseFragment", "updateDN");
    }

    public void updateDisplay() {
        Log.d("BaseFragment", "updateDisplay");
    }

    public void stopRefreshing() {

    }

}
