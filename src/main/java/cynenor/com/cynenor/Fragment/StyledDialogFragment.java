/*
 * Shows a dialog with a custom layout and a size that depend on a DialogType in the arguments.
 * Loading and uploading types show a small layout with no buttons; the uploading one does not dim
 * what is behind it. Other types use a two-button layout whose texts are set for logout and
 * permission prompts. onCreateView reads the arguments and inflates the layout, and onStart then
 * sizes the window. Each button dismisses the dialog and then reports to the host Activity if it
 * implements OnDialogButtonListener.
 */
package cynenor.com.cynenor.Fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import cynenor.com.cynenor.R;
import cynenor.com.cynenor.AppUtils;

public class StyledDialogFragment extends DialogFragment {
    /**
     * Set only in onAttach, and only when the Activity implements the interface. Otherwise clicks
     * only dismiss the dialog.
     */
    private OnDialogButtonListener listener;

    /**
     * singleButton also gets the two-button layout but keeps the layout's own texts, as does a
     * missing type.
     */
    public enum DialogType {
        loading,
        uploading,
        dialog, //logout
        alert, // check permission
        singleButton,
    }

    private DialogType dialogType;
    /**
     * These hold pixels converted from the dp values in the arguments. They stay 0 when there are
     * no arguments.
     */
    private int dialogWidth, dialogHeight;

    public static StyledDialogFragment newInstance(DialogType t) {
        // The defaults are 300 by 200 dp for button dialogs; loading and uploading shrink this to
        // 150 by 150 dp.
        int width = 300, height = 200;

        if (t == DialogType.loading || t == DialogType.uploading) {
            width = 150;
            height = 150;
        }

        StyledDialogFragment fragment = new StyledDialogFragment();
        Bundle args = new Bundle();
        args.putInt("width", width);
        args.putInt("height", height);
        args.putSerializable("type", t);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            // onStart runs after onCreateView has stored the sizes, so the window gets the
            // converted pixel values.
            getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
            if (dialogType == DialogType.uploading) {
                Window window = getDialog().getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // A dim amount of 0 leaves the screen behind the uploading dialog undimmed.
                params.dimAmount = 0f;
                window.setAttributes(params);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            dialogWidth = AppUtils.dpToPx(getActivity(), getArguments().getInt("width"));
            dialogHeight = AppUtils.dpToPx(getActivity(), getArguments().getInt("height"));
            dialogType = (DialogType) getArguments().getSerializable("type");
        }

        // Window features must be requested before content is set. onCreateView runs before the
        // dialog takes its content view, so the request is allowed here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View rootView = null;
        if (dialogType == DialogType.loading) {
            rootView = inflater.inflate(R.layout.custom_dialog, null);
        } else if (dialogType == DialogType.uploading) {
            rootView = inflater.inflate(R.layout.uploading_dialog, null);
        } else {
            rootView = inflater.inflate(R.layout.dialog_fragment, null);
            Button left = (Button) rootView.findViewById(R.id.left);
            Button right = (Button) rootView.findViewById(R.id.right);
            TextView title = (TextView) rootView.findViewById(R.id.dialog_title);
            // Only dialog and alert change the texts; other types fall through with the layout's
            // defaults.
            if (dialogType == DialogType.dialog) {
                left.setText(getResources().getString(R.string.cancel));
                right.setText(getResources().getString(R.string.confirm));
                title.setText(getResources().getString(R.string.confirm_logout));
            } else if (dialogType == DialogType.alert) {
                left.setText(getResources().getString(R.string.exit));
                right.setText(getResources().getString(R.string.setUp));
                title.setText(getResources().getString(R.string.permission_explanation));
            }
            // Both buttons share one listener, which tells them apart by view id.
            left.setOnClickListener(buttonListener);
            right.setOnClickListener(buttonListener);
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnDialogButtonListener) {
            listener = (OnDialogButtonListener) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that confirm or cancel after detach report nothing.
        listener = null;
    }

    /**
     * This reports without dismissing, unlike the right button, which dismisses first.
     */
    public void confirm() {
        if (listener != null) {
            listener.onConfirm();
        }
    }

    public void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    public interface OnDialogButtonListener {
        void onConfirm();

        void onCancel();
    }

    /**
     * Initialized with the fragment, so it already exists when onCreateView attaches it to the
     * buttons.
     */
    View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left:
                    // Left dismisses and then reports onCancel; right dismisses and then reports
                    // onConfirm.
                    dismiss();
                    StyledDialogFragment.this.cancel();
                    break;
                case R.id.right:
                    dismiss();
                    StyledDialogFragment.this.confirm();
            }
        }
    };
}
