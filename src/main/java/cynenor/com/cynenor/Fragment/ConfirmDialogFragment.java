/*
 * Builds an AlertDialog in one of two forms, chosen by whether a DialogType came in the arguments.
 * With a type it is a one-button "ok" dialog that reports through OnConfirmListener. Without one
 * it is a delete prompt with confirm and cancel buttons that reports through OnDeleteListener. The
 * setters must be called before a button is pressed, or the press reports nothing.
 */
package cynenor.com.cynenor.Fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import cynenor.com.cynenor.R;
import cynenor.com.cynenor.bean.BusinessInfo;

public class ConfirmDialogFragment extends DialogFragment {
    private BusinessInfo businessInfo;
    private OnDeleteListener deleteListener;
    private OnConfirmListener confirmListener;
    /**
     * Read from the arguments in onCreateDialog; null there selects the delete prompt.
     */
    private StyledDialogFragment.DialogType type;

    /**
     * Sets no arguments, so getArguments() is null and onCreateDialog builds the delete prompt.
     */
    public static ConfirmDialogFragment newInstance() {
        return new ConfirmDialogFragment();
    }

    public static ConfirmDialogFragment newInstanceWithMessage(StyledDialogFragment.DialogType type, String message) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("type", type);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays empty when there are no arguments; getString may also return null if the key is
        // absent.
        String message = "";
        if (getArguments() != null) {
            businessInfo = (BusinessInfo) getArguments().getSerializable("param");
            type = (StyledDialogFragment.DialogType) getArguments().getSerializable("type");
            message = getArguments().getString("message");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (type != null) {
            // Only singleButton shows the message as its title; every other non-null type gets an
            // empty title.
            builder
                    .setTitle(type == StyledDialogFragment.DialogType.singleButton ? message : "")
                    .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (confirmListener != null) {
                                confirmListener.onConfirm();
                            }
                        }
                    })
            ;
        } else {
            // The labels come from string resources, unlike the fixed "ok" label in the typed
            // branch.
            String confirm = getResources().getString(R.string.confirm);
            String cancel = getResources().getString(R.string.cancel);
            builder
                    .setTitle(getResources().getString(R.string.delete))
                    .setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (deleteListener != null) {
                                deleteListener.onDelete();
                            }
                        }
                    })
                    .setNegativeButton(cancel, null)
            ;
        }
        return builder.create();
    }

    /**
     * Listeners live only in fields and are never put into the arguments Bundle.
     */
    public void setDeleteListener(OnDeleteListener listener) {
        this.deleteListener = listener;
    }

    public void setConfirmListener(OnConfirmListener listener) {
        this.confirmListener = listener;
    }

    public interface OnDeleteListener {
        void onDelete();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
