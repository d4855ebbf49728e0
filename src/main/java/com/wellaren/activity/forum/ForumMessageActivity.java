package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/**
 * A target screen of the forum account screen; its content is not part of this code.
 */
public final class ForumMessageActivity extends AppCompatActivity {
}
