/*
 * Starts MainActivity under Robolectric and checks that the content container first holds a
 * WebFragment, that the options menu item Menu.FIRST + 1 is titled "Forum", and that clicking it
 * swaps the container to ForumAccountFragment.
 */
package com.wellaren;

import android.view.Menu;

import com.wellaren.activity.MainActivity;
import com.wellaren.forum.account.ForumAccountFragment;
import com.wellaren.web.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsOnTheFirstModuleAndSwitchesFromTheMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof WebFragment);

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Forum", menu.findItem(Menu.FIRST + 1).getTitle().toString());
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        // The fragment swap is committed through the main looper, so without idling it
        // findFragmentById would still return the WebFragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof ForumAccountFragment);
    }
}
