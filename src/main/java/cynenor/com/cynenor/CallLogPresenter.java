/*
 * Connects a CallLogView to a CallLogLoader: the constructor builds a callback that forwards
 * loaded entries and text messages to the view, and start hands that callback to the loader.
 * Nothing is loaded until start is called.
 */
package cynenor.com.cynenor;

import cynenor.com.cynenor.view.CallLogView;
import cynenor.com.cynenor.bean.CallLogEntity;
import cynenor.com.cynenor.view.CallLogCallback;
import cynenor.com.cynenor.model.CallLogLoader;

import java.util.LinkedList;

public class CallLogPresenter {
    private CallLogView view;
    private CallLogLoader loader;
    private CallLogCallback listener;

    public CallLogPresenter(CallLogView view) {
        this.view = view;
        this.loader = new CallLogLoader();
        this.listener = new CallLogCallback() {
            @Override
            public void onCallLogs(LinkedList<CallLogEntity> data) {
                CallLogPresenter.this.view.showCallLogs(data);
            }
            @Override
            public void onMessage(String text) {
                CallLogPresenter.this.view.showMessage(text);
            }
        };
    }

    public void start() {
        this.loader.load(listener);
    }
}
