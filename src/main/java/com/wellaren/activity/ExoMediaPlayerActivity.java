package com.wellaren.activity;

import android.support.v7.app.AppCompatActivity;

/**
 * A target screen of the web module; its content is not part of this code.
 */
public final class ExoMediaPlayerActivity extends AppCompatActivity {
}
