/*
 * Tests the statistics screen by opening ForumStatisticsActivity with an ARG_MODULE_ID intent and
 * waiting until its stats card or its empty view shows. One test reaches the screen through the
 * forum card's Statistics row against ForumServer and checks the counts and their order. The
 * others serve a "statistics" answer from TestSupport.FakeForum, changed within a test, to check
 * number grouping and cutting, failure messages, the empty view and reloads. rows() renders each
 * row as "label=value" so whole rows compare as strings.
 */
package com.wellaren.forum.account;

import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ghana.premier.league.news.R;
import com.wellaren.TestSupport.FakeForum;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import forum.ForumServer;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.view.CardViewNative;

import static com.wellaren.TestSupport.FORUM_PORT;
import static com.wellaren.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {

    private ForumStatisticsActivity activity;

    private void open(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        // Either view ends the wait: a failed or empty result shows the empty view in place of the
        // card.
        waitFor(() -> card().getVisibility() == View.VISIBLE || empty().getVisibility() == View.VISIBLE);
    }

    private void open() throws InterruptedException {
        // Module 2 is the forum module, as in the account tests.
        open(new Intent().putExtra("ARG_MODULE_ID", 2L));
    }

    private CardViewNative card() {
        return activity.findViewById(R.id.card_statistics_stats);
    }

    private View empty() {
        return activity.findViewById(R.id.empty);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < card().getChildCount(); i++) {
            TextView label = card().getChildAt(i).findViewById(R.id.row_label);
            if (label != null)
                rows.add(label.getText() + "=" + ((TextView) card().getChildAt(i).findViewById(R.id.row_value)).getText());
        }
        return rows;
    }

    private void reloadAfter(Runnable reload) throws InterruptedException {
        final Card before = card().getCard();
        reload.run();
        waitFor(() -> card().getCard() != before);
    }

    @Test
    public void statisticsRowOpensTheForumsCountsInOrder() throws Exception {
        ForumServer forum = new ForumServer(FORUM_PORT, new File("stubs/server/forum/forum.properties"));
        forum.start();
        try {
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            shadowOf(main).clickMenuItem(Menu.FIRST + 1);
            waitFor(() -> main.findViewById(R.id.card_forum) != null && main.findViewById(R.id.card_forum).getVisibility() == View.VISIBLE);
            CardViewNative forumCard = main.findViewById(R.id.card_forum);
            // The forum card's last child is the Statistics row, after People.
            forumCard.getChildAt(forumCard.getChildCount() - 1).performClick();

            // The row starts the screen from the application context, so its intent is read from
            // the Application's shadow and used to open the activity.
            open(shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(Arrays.asList("Threads=2", "Posts=5", "Members=3", "Active members=2", "Online=1", "Guests online=1"), rows());
            assertEquals("Statistics", ((TextView) card().findViewById(R.id.card_header_title)).getText().toString());
        } finally {
            forum.stop();
        }
    }

    @Test
    public void valuesAreGroupedLongOnesCutAndATapShowsTheWholeValue() throws Exception {
        FakeForum forum = new FakeForum();
        try {
            // totalThreads is Long.MAX_VALUE, to reach the length at which values are cut.
            forum.answers.put("statistics", "{\"success\":true,\"data\":{\"totalThreads\":9223372036854775807,\"totalMembers\":1234567}}");
            open();
            // Grouped, the thread count "9,223,372,036,854,775,807" has 25 characters; the row
            // keeps the first 19 and appends "...", while the 9-character "1,234,567" stays whole.
            assertEquals(Arrays.asList("Threads=9,223,372,036,854,7...", "Members=1,234,567"), rows());
            // Child 1 is the Threads row, since the card's first child has no row_label; the tap
            // shows the uncut grouped value.
            card().getChildAt(1).performClick();
            assertEquals("9,223,372,036,854,775,807", ShadowToast.getTextOfLatestToast());
        } finally {
            forum.stop();
        }
    }

    @Test
    public void failedOrEmptyResultsShowTheEmptyViewAndTheForumsMessage() throws Exception {
        FakeForum forum = new FakeForum();
        try {
            forum.answers.put("statistics", "{\"success\":false,\"message\":\"The forum is closed\"}");
            open();
            // A failed answer with a message hides the card and shows that message as a toast.
            assertEquals(View.GONE, card().getVisibility());
            assertEquals("The forum is closed", ShadowToast.getTextOfLatestToast());

            // A success with no counts and a failure with no message both leave the card hidden,
            // and neither adds a toast, so the count stays at 1.
            forum.answers.put("statistics", "{\"success\":true,\"data\":{}}");
            open();
            forum.answers.put("statistics", "{\"success\":false}");
            open();
            assertEquals(View.GONE, card().getVisibility());
            assertEquals(1, ShadowToast.shownToastCount());
        } finally {
            forum.stop();
        }
        // With the server stopped the request cannot be answered, and the screen shows its empty
        // view.
        open();
        assertEquals(View.VISIBLE, empty().getVisibility());
    }

    @Test
    public void refreshAndTheReloadRequestLoadTheStatisticsAgain() throws Exception {
        FakeForum forum = new FakeForum();
        try {
            open();
            forum.answers.put("statistics", "{\"success\":true,\"data\":{\"totalPosts\":7}}");
            // The refresh item reloads with the new answer; once counts arrive the empty view is
            // hidden again.
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            waitFor(() -> card().getVisibility() == View.VISIBLE);
            assertEquals(Arrays.asList("Posts=7"), rows());
            assertEquals(View.GONE, empty().getVisibility());

            forum.answers.put("statistics", "{\"success\":true,\"data\":{\"totalPosts\":8}}");
            // The card is already visible, so reloadAfter waits for a new Card after
            // onActivityResult with request code 111 and result 0.
            reloadAfter(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                    .onActivityResult(111, 0, null));
            assertEquals(Arrays.asList("Posts=8"), rows());
        } finally {
            forum.stop();
        }
    }
}
