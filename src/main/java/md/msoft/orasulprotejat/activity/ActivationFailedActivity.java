/*
 * Shows an error text taken from its intent and offers a language toggle plus a button that
 * records a recall request in Firebase. The request is a TaskForRecall holding the phone,
 * abonentNumber and current date, written under taskRecall. A fresh lowercase UUID serves as both
 * its key and its id. A confirmation dialog then closes the screen on OK.
 */
package md.msoft.orasulprotejat.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DatabaseReference;

import java.util.UUID;

import md.msoft.orasulprotejat.MainApplication;
import md.msoft.orasulprotejat.R;
import md.msoft.orasulprotejat.data.model.TaskForRecall;
import md.msoft.orasulprotejat.helper.LocaleHelper;
import md.msoft.orasulprotejat.utils.AppUtils;

public class ActivationFailedActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * These defaults are replaced in onCreate by the intent extras, which are null when an extra
     * is missing.
     */
    public String error = "", phone = "", abonentNumber = "";

    @Override
    protected void onCreate(Bundle saveInstance){
        super.onCreate(saveInstance);
        setContentView(R.layout.activity_activation_fail);
        findViewById(R.id.btSendOrderForRecall).setOnClickListener(this);
        findViewById(R.id.tvLang).setOnClickListener(this);

        error = getIntent().getStringExtra("error");
        phone = getIntent().getStringExtra("phone");
        abonentNumber = getIntent().getStringExtra("abonentNumber");
        ((TextView)findViewById(R.id.tvError)).setText(error);
    }

    @Override
    public void onClick(View view) {
        String langText;
        switch (view.getId()){
            case R.id.tvLang:
                // Same toggle as in ActivationCodeActivity. The screen restarts with the unchanged
                // intent, so error, phone and abonentNumber survive the language switch.
                langText = ((TextView)findViewById(R.id.tvLang)).getText().toString();
                if(langText.toUpperCase().equals("RU")) LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RU);
                if(langText.toUpperCase().equals("RO")) LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RO);
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                startActivity(getIntent());
                break;

            case R.id.btSendOrderForRecall:
                DatabaseReference ref = MainApplication.database.getReference("taskRecall");
                // A new UUID is made on each tap, so repeated taps create separate recall
                // requests.
                String id = UUID.randomUUID().toString().toLowerCase();
                // The write is not awaited: the dialog appears at once, and with disk persistence
                // enabled the write is queued while offline.
                ref.child(id).setValue(new TaskForRecall(id, phone, abonentNumber, AppUtils.getJsonNowDate(), false));

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.info));
                builder.setMessage(getString(R.string.order_for_recall_accepted));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only OK finishes the screen; dismissing the dialog another way leaves it
                        // open.
                        finish();
                    }
                });
                builder.show();
                break;
        }
    }
}
