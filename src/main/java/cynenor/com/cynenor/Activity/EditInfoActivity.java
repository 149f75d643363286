/*
 * Lets the user edit the text content of a BusinessInfo that arrives as the "businessinfo" intent
 * extra, under that business's name. The text first loaded is kept in content. A TextWatcher
 * compares every edit against it, so the Done button is enabled only when the text differs from
 * content. The same watcher shows the clear button only while the field holds text. Done writes
 * the text through InfoCache and closes the screen, while Back closes it without saving.
 */
package cynenor.com.cynenor.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cynenor.com.cynenor.R;
import cynenor.com.cynenor.bean.BusinessInfo;
import cynenor.com.cynenor.helper.InfoCache;

public class EditInfoActivity extends AppCompatActivity implements View.OnClickListener {

    private TextView backText, shopNameText, doneText;
    private EditText infoEdit;
    private ImageView clearButton;

    private BusinessInfo businessInfo;
    /**
     * Stays "" when no BusinessInfo is passed, so the length checks below still work; otherwise it
     * holds the loaded text that each edit is compared with.
     */
    private String content = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editinfo);

        final Intent intent = getIntent();
        if (intent != null) {
            businessInfo = (BusinessInfo) intent.getSerializableExtra("businessinfo");
        }

        backText = (TextView) findViewById(R.id.backText);
        shopNameText = (TextView) findViewById(R.id.shopName);
        doneText = (TextView) findViewById(R.id.done);
        infoEdit = (EditText) findViewById(R.id.edit_info);
        clearButton = (ImageView) findViewById(R.id.clear_button);

        if (businessInfo != null) {
            // The lines below call content.length(), so getContent() is expected to return a
            // non-null string.
            content = businessInfo.getContent();
            shopNameText.setText(businessInfo.getBusinessName());
            infoEdit.setText(content);
        }
        if (clearButton != null) {
            clearButton.setVisibility(content.length() > 0 ? View.VISIBLE : View.GONE);
        }

        // Puts the cursor after the preloaded text, for example at index 3 for "abc".
        infoEdit.setSelection(content.length());

        backText.setOnClickListener(this);
        doneText.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        // The watcher is added after setText, so filling in the loaded text does not run it.
        infoEdit.addTextChangedListener(textWatcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backText:
                finish();
                break;
            case R.id.done:
                saveInfo(infoEdit.getText().toString());
                break;
            case R.id.clear_button:
                // setText("") also fires the watcher, which hides the clear button and updates the
                // Done state.
                infoEdit.setText("");
                clearButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Without a BusinessInfo nothing is stored, but the screen still closes.
     */
    private void saveInfo(String info) {
        if (businessInfo != null) {
            InfoCache.getInstance().updateBusinessContent(businessInfo, info);
        }
        finish();
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
            // With content "abc", typing "abcd" enables Done, and deleting back to "abc" disables
            // it again.
            updateDoneState(content.contentEquals(s));
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Colour EC13 marks the unchanged, disabled state and EC14 marks the changed, enabled one.
     */
    private void updateDoneState(boolean equals) {
        doneText.setEnabled(!equals);
        doneText.setTextColor(getResources().getColor(equals ? R.color.EC13 : R.color.EC14));
    }
}
