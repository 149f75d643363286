/*
 * Shows a FavoritesFragment under a toolbar titled with the favorites string. AppUtils.isLoggedIn
 * picks the back control: the back text when logged out, the back_contacts view when logged in.
 */
package cynenor.com.cynenor.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cynenor.com.cynenor.AppUtils;
import cynenor.com.cynenor.Fragment.FavoritesFragment;
import cynenor.com.cynenor.R;

public class ConsumerFavoritesActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView titleView;
    /**
     * Shown only when logged out; hidden otherwise.
     */
    private TextView backTextView;
    /**
     * Shown only when logged in; hidden otherwise.
     */
    private LinearLayout backContacts;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumer_favorites_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.title);
        backTextView = (TextView) findViewById(R.id.backText);
        backContacts = (LinearLayout) findViewById(R.id.back_contacts);

        toolbar.setTitle("");
        titleView.setText(getResources().getString(R.string.favorites));
        setSupportActionBar(toolbar);
        // When not logged in, the back text restarts CaptureActivity, which finished itself
        // when it opened this screen. When logged in only back_contacts is shown, and it just
        // finishes.
        if (!AppUtils.isLoggedIn()) {
            backContacts.setVisibility(View.GONE);
            backTextView.setText(getResources().getString(R.string.action_settings));
            backTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ConsumerFavoritesActivity.this, CaptureActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        } else {
            backTextView.setVisibility(View.GONE);
            backContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // replace puts a new FavoritesFragment into consumer_favorites_layout each time onCreate
        // runs, swapping out any fragment already in that container.
        getSupportFragmentManager().beginTransaction().replace(R.id.consumer_favorites_layout, new FavoritesFragment()).commit();
    }


}
