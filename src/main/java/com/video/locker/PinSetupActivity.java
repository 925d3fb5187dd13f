/*
 * Sets or changes the PIN in two passes. The first entry is held in mFirstPin and the prompt asks
 * for it again; only a matching second entry is saved to UserData. An empty entry is refused
 * without moving to the next pass. A mismatch clears the held entry and starts over from the first
 * pass.
 */
package com.video.locker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class PinSetupActivity extends AppCompatActivity {
    MyApplication mApplication;
    TextView mPrompt;
    EditText mPinField;
    String mFirstPin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        mApplication = (MyApplication) getApplication();
        mPrompt = findViewById(R.id.prompt);
        mPrompt.setText(R.string.enter_pin);
        mPinField = findViewById(R.id.input);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPinEntered(mPinField.getText().toString());
            }
        });
    }

    private void onPinEntered(String pin) {
        // The field is cleared on every entry, so each pass starts empty whatever the outcome.
        mPinField.setText("");
        if (TextUtils.isEmpty(pin)) {
            Toast.makeText(this, getString(R.string.pin_empty), Toast.LENGTH_SHORT).show();
        } else if (mFirstPin == null) {
            mFirstPin = pin;
            mPrompt.setText(R.string.confirm_pin);
        } else if (!mFirstPin.equals(pin)) {
            mFirstPin = null;
            mPrompt.setText(R.string.enter_pin);
            Toast.makeText(this, getString(R.string.pin_mismatch), Toast.LENGTH_SHORT).show();
        } else {
            // The first PIN leads on to the vault; a change started from Settings goes back there.
            boolean firstPin = TextUtils.isEmpty(mApplication.mUserData.pin);
            mApplication.mUserData.pin = pin;
            Utils.saveData(mApplication.mUserData);
            if (firstPin)
                startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
}
