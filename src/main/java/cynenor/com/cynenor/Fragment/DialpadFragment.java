/*
 * Builds a dial string from key presses and places a call. Each digit, * and # key appends its
 * character to numberText and makes the number row visible. Backspace removes the last character
 * and hides the row when the field would end up empty. The call button reads the text and rejects
 * an empty string. When the core service reports connected, it dials through
 * SipHelper.makeCallFrom unless the string contains both * and #. The text view is the only place
 * the number is kept while dialing.
 */
package cynenor.com.cynenor.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cynenor.com.cynenor.Activity.ResultActivity;
import cynenor.com.cynenor.App;
import cynenor.com.cynenor.R;
import cynenor.com.cynenor.helper.SipHelper;

import us.talnevel.sdk.Common;
import us.talnevel.sdk.CoreService;

/**
 ** @description: This fragment helps displays the dialpad view.
 ** Users can input 0/1/2/3/4/5/6/7/8/9, * and # and then make call.
 */
public class DialpadFragment
        extends BaseFragment
        implements View.OnClickListener {

    private RelativeLayout callNumberLayout;
    private TextView numberText;
    private TextView backspaceText;
    private Button callButton;
    private LinearLayout key0Layout, key1Layout, key2Layout, key3Layout, key4Layout,
            key5Layout, key6Layout, key7Layout, key8Layout, key9Layout, keyStarLayout,
            keyHashLayout; // Key that the user presses.
    /**
     * Copied from numberText only when the call button is pressed.
     */
    private String dialedNumber;
    private ResultActivity activity;
    private View divider;
    private CoreService coreService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a ResultActivity; the reference is passed to
        // makeCallFrom.
        this.activity = (ResultActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dialpad, container, false);
        //Initializes the variable.
        coreService = CoreService.getInstance();
        //Binds the click listener for the key in dialpad.
        bindViews(root);
        return root;
    }

    /**
     *  @function: to bind the Views.
     */
    public void bindViews(View v) {
        //Binds the views
        callNumberLayout = (RelativeLayout) v.findViewById(R.id.layout_call_number);
        divider = v.findViewById(R.id.view1);
        numberText = (TextView) v.findViewById(R.id.tv_callnumber);
        //Layouts for numbers.
        key0Layout = (LinearLayout) v.findViewById(R.id.btn_num_0);
        key1Layout = (LinearLayout) v.findViewById(R.id.btn_num_1);
        key2Layout = (LinearLayout) v.findViewById(R.id.btn_num_2);
        key3Layout = (LinearLayout) v.findViewById(R.id.btn_num_3);
        key4Layout = (LinearLayout) v.findViewById(R.id.btn_num_4);
        key5Layout = (LinearLayout) v.findViewById(R.id.btn_num_5);
        key6Layout = (LinearLayout) v.findViewById(R.id.btn_num_6);
        key7Layout = (LinearLayout) v.findViewById(R.id.btn_num_7);
        key8Layout = (LinearLayout) v.findViewById(R.id.btn_num_8);
        key9Layout = (LinearLayout) v.findViewById(R.id.btn_num_9);
        //Layouts for special char.
        keyStarLayout = (LinearLayout) v.findViewById(R.id.btn_num_xing);
        keyHashLayout = (LinearLayout) v.findViewById(R.id.btn_num_jing);
        //Backspace key.
        backspaceText = (TextView) v.findViewById(R.id.tv_num_well);
        //Call button.
        callButton = (Button) v.findViewById(R.id.btn_call);
        key0Layout.setOnClickListener(this);
        key1Layout.setOnClickListener(this);
        key2Layout.setOnClickListener(this);
        key3Layout.setOnClickListener(this);
        key4Layout.setOnClickListener(this);
        key5Layout.setOnClickListener(this);
        key6Layout.setOnClickListener(this);
        key7Layout.setOnClickListener(this);
        key8Layout.setOnClickListener(this);
        key9Layout.setOnClickListener(this);
        backspaceText.setOnClickListener(this);
        keyStarLayout.setOnClickListener(this);
        keyHashLayout.setOnClickListener(this);
        callButton.setOnClickListener(this);
    }

    /**
     *  @function: implements the onClick for all the keys.
     */
    @Override
    public void onClick(View v) {
        // Each key case appends one character to the current text and then calls showCallLayout.
        // For example, "12" followed by key 3 gives "123".
        switch (v.getId()) {
            case R.id.btn_num_0:
                numberText.setText(numberText.getText().toString() + "0");
                showCallLayout();
                break;
            case R.id.btn_num_1:
                numberText.setText(numberText.getText().toString() + "1");
                showCallLayout();
                break;
            case R.id.btn_num_2:
                numberText.setText(numberText.getText().toString() + "2");
                showCallLayout();
                break;
            case R.id.btn_num_3:
                numberText.setText(numberText.getText().toString() + "3");
                showCallLayout();
                break;
            case R.id.btn_num_4:
                numberText.setText(numberText.getText().toString() + "4");
                showCallLayout();
                break;
            case R.id.btn_num_5:
                numberText.setText(numberText.getText().toString() + "5");
                showCallLayout();
                break;
            case R.id.btn_num_6:
                numberText.setText(numberText.getText().toString() + "6");
                showCallLayout();
                break;
            case R.id.btn_num_7:
                numberText.setText(numberText.getText().toString() + "7");
                showCallLayout();
                break;
            case R.id.btn_num_8:
                numberText.setText(numberText.getText().toString() + "8");
                showCallLayout();
                break;
            case R.id.btn_num_9:
                numberText.setText(numberText.getText().toString() + "9");
                showCallLayout();
                break;
            // The btn_num_xing key appends "*".
            case R.id.btn_num_xing:
                numberText.setText(numberText.getText().toString() + "*");
                showCallLayout();
                break;
            // The btn_num_jing key appends "#".
            case R.id.btn_num_jing:
                numberText.setText(numberText.getText().toString() + "#");
                showCallLayout();
                break;
            case R.id.tv_num_well: // backspace
                String number = numberText.getText().toString();
                // A length of 0 or 1 clears the field and hides both the number row and the
                // divider, so "7" becomes an empty, hidden row. Longer text only drops its last
                // character, so "123" becomes "12".
                if (number.length() <= 1) {
                    divider.setVisibility(View.GONE);
                    callNumberLayout.setVisibility(View.GONE);
                    numberText.setText("");
                } else {
                    numberText.setText(number.substring(0, number.length() - 1));
                }
                break;
            case R.id.btn_call: // calls the number.
                dialedNumber = numberText.getText().toString();
                //Checks if the String is empty.
                if (dialedNumber.equals("")) {
                    Toast.makeText(App.getContext(), getResources().getString(R.string.number_no_null), Toast.LENGTH_SHORT).show();
                } else {
                    // When the core is not connected, pressing call does nothing and shows no
                    // message.
                    if (CoreService.getInstance().getCoreStatus() == Common.CoreStatus.CoreStatusConnected) {
                        // A number with both symbols is rejected with the number_error toast,
                        // while either one alone is allowed. "*123" is dialed, but "*12#" is
                        // refused.
                        if (dialedNumber.contains("*") && dialedNumber.contains("#")) {
                            Toast.makeText(App.getContext(), getResources().getString(R.string.number_error), Toast.LENGTH_SHORT).show();
                        } else {
                            SipHelper.getInstance().makeCallFrom(dialedNumber, activity);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Only reveals the row when it is GONE, so repeated key presses leave it alone. Backspace is
     * the only path that hides it again.
     */
    private void showCallLayout() { // shows the number layout.
        if (callNumberLayout.getVisibility() == View.GONE) {
            divider.setVisibility(View.VISIBLE);
            callNumberLayout.setVisibility(View.VISIBLE);
        }
    }
}
