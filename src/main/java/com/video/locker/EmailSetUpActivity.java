/*
 * Lets the user enter or change the email kept in UserData, using the shared entry layout with an
 * email keyboard and the current address filled in. A trimmed address that matches Android's email
 * pattern is saved through Utils.saveData and closes the screen. Anything else leaves the field as
 * typed and shows a toast.
 */
package com.video.locker;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class EmailSetUpActivity extends AppCompatActivity {
    MyApplication mApplication;
    EditText mEmailField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entry);

        mApplication = (MyApplication) getApplication();
        ((TextView) findViewById(R.id.prompt)).setText(R.string.email);
        mEmailField = findViewById(R.id.input);
        mEmailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        mEmailField.setText(mApplication.mUserData.email);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = mEmailField.getText().toString().trim();
                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    mApplication.mUserData.email = email;
                    Utils.saveData(mApplication.mUserData);
                    finish();
                } else
                    Toast.makeText(EmailSetUpActivity.this, getString(R.string.invalid_email), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
