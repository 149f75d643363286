/*
 * Shows a modal list of permission messages with Exit and Request buttons, and reports the choice
 * to an optional PermissionListener. The constructor stores the messages and builds the views at
 * once, so the list must be complete before construction. setListener can be called afterwards,
 * because the listener is read only when a button is clicked. Back and outside touches are
 * disabled, so the dialog closes through its buttons, which dismiss it after notifying the
 * listener.
 */
package cynenor.com.cynenor.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import cynenor.com.cynenor.R;

import java.util.List;

public class PermissionDialog extends SizedDialog implements View.OnClickListener {

    private List<String> messages;

    private PermissionListener listener;

    public interface PermissionListener {
        void onExit();
        void onRequest();
    }

    public PermissionDialog(Context context, List<String> msg) {
        super(context);
        messages = msg;
        setupViews();

        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    public void setListener(PermissionListener listener) {
        this.listener = listener;
    }

    private void setupViews() {
        View view = View.inflate(getContext(), R.layout.dialog_permission, null);
        setContentView(view);

        ViewStub viewStub1 = (ViewStub) view.findViewById(R.id.view_stub_1);
        ViewStub viewStub2 = (ViewStub) view.findViewById(R.id.view_stub_2);
        ViewStub viewStub3 = (ViewStub) view.findViewById(R.id.view_stub_3);
        ViewStub viewStub4 = (ViewStub) view.findViewById(R.id.view_stub_4);
        ViewStub viewStub5 = (ViewStub) view.findViewById(R.id.view_stub_5);
        // The five stubs set the capacity. A sixth message indexes past the array and throws
        // ArrayIndexOutOfBoundsException, while unused stubs stay uninflated and take no layout
        // space.
        ViewStub[] viewStubs = {viewStub1, viewStub2, viewStub3, viewStub4, viewStub5};

        for (int i = 0; i < messages.size(); i++) {
            LinearLayout subView = (LinearLayout) viewStubs[i].inflate();
            TextView messageText = (TextView) subView.findViewById(R.id.text_msg);
            messageText.setText(messages.get(i));
        }

        TextView cancelView = (TextView) view.findViewById(R.id.text_exit);
        TextView requestView = (TextView) view.findViewById(R.id.text_request);
        cancelView.setOnClickListener(this);
        requestView.setOnClickListener(this);

        // Width is nine tenths of the screen. Height is three tenths plus one tenth per message,
        // so two messages give 5/10, half the screen height.
        applySize(9, messages.size() + 3, Gravity.CENTER);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_exit:
                if (listener != null) {
                    listener.onExit();
                }
                break;
            case R.id.text_request:
                if (listener != null) {
                    listener.onRequest();
                }
                break;
        }

        // Runs for every click after the listener call, so the listener sees the choice before the
        // dialog goes away.
        dismiss();
    }
}
