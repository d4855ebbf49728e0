package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.ghana.premier.league.news.R;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumStatisticsFragment;

/**
 * Hosts the statistics of the forum module given as ARG_MODULE_ID.
 */
public final class ForumStatisticsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ApplicationContext) getApplicationContext()).themeManager.colorActionBar(getSupportActionBar());
        setTitle(R.string.statistics);
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putLong("ARG_MODULE_ID", getIntent().getLongExtra("ARG_MODULE_ID", 0));
            ForumStatisticsFragment fragment = new ForumStatisticsFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        }
    }
}
