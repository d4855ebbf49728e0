package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.ghana.premier.league.news.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.Account;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.manager.ForumManager.ServiceResult;
import com.wellaren.util.BaseAsyncTask;

/**
 * Signs in to the forum module given as ARG_MODULE_ID: the forum checks the user name and
 * password; accepted ones are stored and the result is OK.
 */
public final class ForumSignInActivity extends AppCompatActivity {

    private ApplicationContext context;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        setTitle(R.string.sign_in);
        context = (ApplicationContext) getApplicationContext();
        context.themeManager.colorActionBar(getSupportActionBar());
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setEnabled(false);
                new SignInTask(((EditText) findViewById(R.id.user_name)).getText().toString(),
                        ((EditText) findViewById(R.id.password)).getText().toString()).execute();
            }
        });
    }

    private final class SignInTask extends BaseAsyncTask {
        private final String username;
        private final String password;

        SignInTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Object doInBackground() {
            try {
                context.forumManager.setCredentials(username, password);
                return context.forumManager.loadUser(moduleId);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Object result) {
            ServiceResult<?> serviceResult = (ServiceResult<?>) result;
            if (serviceResult != null && serviceResult.success) {
                Account account = context.forumManager.getAccount(moduleId);
                context.credentialStore.setUsername(account, username);
                context.credentialStore.setPassword(account, password);
                setResult(RESULT_OK);
                finish();
                return;
            }
            // Refused credentials must not stay in use.
            context.forumManager.setCredentials(null, null);
            findViewById(R.id.sign_in).setEnabled(true);
            if (serviceResult != null && serviceResult.message != null)
                Toast.makeText(ForumSignInActivity.this, serviceResult.message, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onCancelled() {
        }
    }
}
