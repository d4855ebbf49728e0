/*
 * Runs the forum account screen inside MainActivity against a ForumServer that is started on
 * FORUM_PORT from the stubs properties before each test and stopped after it. Each test opens the
 * forum module from the menu and waits for the account card. It then changes stored credentials or
 * the account's config flags and refreshes, and checks the rows of the account and forum cards,
 * the activities started with their extras, the sign-in and sign-out flows and the search item.
 * Cards are read by view id and rows by their R.id.row_label text. A reload counts as finished
 * once the card's Card object has been replaced.
 */
package com.wellaren.forum.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ghana.premier.league.news.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.Account;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {

    /**
     * The module id asked of forumManager.getAccount; each forum screen's intent is expected to
     * carry it in ARG_MODULE_ID.
     */
    private static final long FORUM_MODULE = 2;

    private ForumServer forum;
    private ApplicationContext app;
    private Account account;
    private MainActivity activity;

    @Before
    public void startForum() throws Exception {
        forum = new ForumServer(FORUM_PORT, new File("stubs/server/forum/forum.properties"));
        forum.start();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Tests write this account's config and user fields directly and rely on the screen's next
        // load reading those same values.
        account = app.forumManager.getAccount(FORUM_MODULE);
        // As on the platforms before N that minSdk 21 reaches: a start from outside an activity
        // without a new task is refused.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.M;
    }

    @After
    public void stopForum() {
        // Stopping frees FORUM_PORT so the next test's server can bind it.
        forum.stop();
    }

    /**
     * The screen reads the credential store when it loads, so a refresh after this call shows the
     * signed-in rows.
     */
    private void storeCredentials(String username, String password) {
        app.credentialStore.setUsername(account, username);
        app.credentialStore.setPassword(account, password);
    }

    private void openForum() throws InterruptedException {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Menu.FIRST + 1 is the forum module's menu item, as AppStartTest checks by its title.
        shadowOf(activity).clickMenuItem(Menu.FIRST + 1);
        // The card view exists only once the fragment's view is built and becomes visible only
        // after the account load, so both are checked while waitFor runs the main looper.
        waitFor(() -> card(R.id.card_account) != null && card(R.id.card_account).getVisibility() == View.VISIBLE);
    }

    private void reloadAfter(Runnable reload) throws InterruptedException {
        // The card is already visible, so visibility cannot show a finished reload; the test waits
        // instead for a Card object different from this one.
        final Card before = card(R.id.card_account).getCard();
        reload.run();
        waitFor(() -> card(R.id.card_account).getCard() != before);
    }

    private void refresh() throws InterruptedException {
        reloadAfter(() -> shadowOf(activity).clickMenuItem(R.id.menu_refresh));
    }

    private CardViewNative card(int id) {
        return activity.findViewById(id);
    }

    private String title(int cardId) {
        return ((TextView) card(cardId).findViewById(R.id.card_header_title)).getText().toString();
    }

    /** The account header's image request, as Fresco's controller tells it. */
    private String avatarRequest() {
        // Matching against this text relies on the controller's toString listing the request as
        // "uri=...,".
        return ((SimpleDraweeView) card(R.id.card_account).findViewById(R.id.card_header_ico)).getController().toString();
    }

    private List<String> rows(int cardId) {
        List<String> labels = new ArrayList<String>();
        // Children with no row_label view are skipped, so the list holds only the row labels, in
        // display order.
        for (int i = 0; i < card(cardId).getChildCount(); i++) {
            TextView label = card(cardId).getChildAt(i).findViewById(R.id.row_label);
            if (label != null)
                labels.add(label.getText().toString());
        }
        return labels;
    }

    /**
     * Clicks every child whose label matches. A missing row raises nothing here; the check on the
     * started intent that follows fails instead.
     */
    private void tap(int cardId, String label) {
        for (int i = 0; i < card(cardId).getChildCount(); i++) {
            TextView row = card(cardId).getChildAt(i).findViewById(R.id.row_label);
            if (row != null && row.getText().toString().equals(label))
                card(cardId).getChildAt(i).performClick();
        }
    }

    private Intent nextStarted() {
        // Rows that start their screen from the application context, not for a result from the
        // activity, are recorded on the Application's shadow.
        return shadowOf((Application) app).getNextStartedActivity();
    }

    @Test
    public void opensSignedOutWithTheAccountAndForumCards() throws Exception {
        openForum();
        assertEquals("Account", title(R.id.card_account));
        // Signed out, with the stubs' default flags, the account card offers sign-in and sign-up
        // and shows the light default avatar.
        assertEquals(Arrays.asList("Sign in", "Sign up"), rows(R.id.card_account));
        assertTrue(avatarRequest().contains("uri=res:/" + R.drawable.default_avatar_light + ","));
        assertEquals("Forum", title(R.id.card_forum));
        assertEquals(Arrays.asList("People", "Statistics"), rows(R.id.card_forum));
        assertEquals(app.getResources().getColor(R.color.theme_light_title),
                ((TextView) card(R.id.card_account).findViewById(R.id.card_header_title)).getCurrentTextColor());
    }

    @Test
    public void darkThemeUsesTheDarkLayouts() throws Exception {
        // Set before opening, because the theme is applied when the screen's views are built.
        app.themeManager.theme.PrimaryBgColor = "DARK";
        openForum();
        View screen = activity.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
        assertEquals(app.getResources().getColor(R.color.theme_dark_background), ((ColorDrawable) screen.getBackground()).getColor());
        assertEquals(app.getResources().getColor(R.color.theme_dark_title),
                ((TextView) card(R.id.card_forum).findViewById(R.id.card_header_title)).getCurrentTextColor());
    }

    @Test
    public void accountRowsFollowSignInAndTheForumFlags() throws Exception {
        // Stored before opening, so the first load is already signed in and the avatar URL is
        // built from the forum server's address and the user name.
        storeCredentials("kwame", "goal2024");
        openForum();
        assertEquals("kwame", title(R.id.card_account));
        assertTrue(avatarRequest().contains("uri=http://localhost:18765/avatars/kwame.png,"));
        assertEquals(Arrays.asList("Messages", "Conversations", "Profile", "Sign out"), rows(R.id.card_account));

        // Config flags are strings; "0" for these two removes the Messages and Conversations rows
        // on the next load.
        account.config.messageEnabled = "0";
        account.config.conversationEnabled = "0";
        refresh();
        assertEquals(Arrays.asList("Profile", "Sign out"), rows(R.id.card_account));

        // The user, forumManager's credentials and the stored credentials are all cleared before
        // refreshing; with signUpAllowed "0", only Sign in is left.
        account.user = null;
        account.config.signUpAllowed = "0";
        app.forumManager.setCredentials(null, null);
        storeCredentials(null, null);
        refresh();
        assertEquals(Arrays.asList("Sign in"), rows(R.id.card_account));
    }

    @Test
    public void peopleShowWhenGuestsMayViewThemOrTheUserIsSignedIn() throws Exception {
        openForum();
        // With guestViewPeople "0", a guest sees only Statistics; signing in brings People back,
        // and disabled "1" hides it again even while signed in.
        account.config.guestViewPeople = "0";
        refresh();
        assertEquals(Arrays.asList("Statistics"), rows(R.id.card_forum));

        storeCredentials("kwame", "goal2024");
        refresh();
        assertEquals(Arrays.asList("People", "Statistics"), rows(R.id.card_forum));

        account.config.disabled = "1";
        refresh();
        assertEquals(Arrays.asList("Statistics"), rows(R.id.card_forum));
    }

    @Test
    public void rowsOpenTheirScreensWithTheModule() throws Exception {
        openForum();
        tap(R.id.card_account, "Sign in");
        // Sign in and sign up are started for a result from the activity; the test expects request
        // codes 3 and 7.
        assertEquals(3, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        tap(R.id.card_account, "Sign up");
        // peek reads the entry without removing it, so the following get still returns the same
        // sign-up start.
        Intent signUp = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(7, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(ForumSignUpActivity.class.getName(), signUp.getComponent().getClassName());
        tap(R.id.card_forum, "People");
        assertEquals(ForumPeopleActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(R.id.card_forum, "Statistics");
        Intent statistics = nextStarted();
        assertEquals(ForumStatisticsActivity.class.getName(), statistics.getComponent().getClassName());
        // getLongExtra defaults to 0 here, so a missing module extra fails the check rather than
        // passing.
        assertEquals(FORUM_MODULE, statistics.getLongExtra("ARG_MODULE_ID", 0));

        // Storing the credentials after opening needs a refresh before the signed-in rows appear.
        storeCredentials("kwame", "goal2024");
        refresh();
        tap(R.id.card_account, "Messages");
        assertEquals(ForumMessageActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(R.id.card_account, "Conversations");
        assertEquals(ForumConversationActivity.class.getName(), nextStarted().getComponent().getClassName());
        tap(R.id.card_account, "Profile");
        Intent profile = nextStarted();
        assertEquals(ForumProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("kwame", profile.getStringExtra("ARG_USER_NAME"));
        // The profile intent carries the signed-in user's name, id and module; the expected id 1
        // for kwame comes from the forum server's answer.
        assertEquals(1L, profile.getLongExtra("ARG_USER_ID", 0));
        assertEquals(FORUM_MODULE, profile.getLongExtra("ARG_MODULE_ID", 0));
    }

    private ForumSignInActivity signIn(String username, String password) throws InterruptedException {
        tap(R.id.card_account, "Sign in");
        // peek leaves the request queued, so a caller can still take it and answer it with
        // receiveResult.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(FORUM_MODULE, intent.getLongExtra("ARG_MODULE_ID", 0));
        // The sign-in activity is built from the very intent the account screen sent, so it gets
        // the same module id.
        final ForumSignInActivity signIn = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((EditText) signIn.findViewById(R.id.user_name)).setText(username);
        ((EditText) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in).performClick();
        // Success finishes the activity and a refusal shows a toast; waiting for either covers
        // both outcomes.
        waitFor(() -> signIn.isFinishing() || ShadowToast.getLatestToast() != null);
        return signIn;
    }

    @Test
    public void signInStoresTheCredentialsAndTheAccountReloadsSignedIn() throws Exception {
        openForum();
        ForumSignInActivity signIn = signIn("kwame", "goal2024");
        // A successful sign-in sets RESULT_OK and stores both credentials before the account
        // screen has reloaded.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn).getResultCode());
        assertEquals("kwame", app.credentialStore.getUsername(account));
        assertEquals("goal2024", app.credentialStore.getPassword(account));

        final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The screen reloads only when its sign-in request gets its result back, so the result is
        // delivered inside reloadAfter.
        reloadAfter(() -> shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null));
        assertEquals("kwame", title(R.id.card_account));
    }

    @Test
    public void refusedSignInShowsTheForumsMessageAndStoresNothing() throws Exception {
        openForum();
        ForumSignInActivity signIn = signIn("kwame", "wrong");
        // A refusal shows the forum's own message and keeps the activity open, with nothing
        // written to the credential store or forumManager.
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        assertNull(app.credentialStore.getUsername(account));
        assertFalse(app.forumManager.hasCredentials());
    }

    @Test
    public void signOutAsksFirstThenClearsTheUserAndStoredCredentials() throws Exception {
        storeCredentials("kwame", "goal2024");
        openForum();
        tap(R.id.card_account, "Sign out");
        // Sign out first asks for confirmation; the negative button only closes the dialog,
        // leaving the user signed in and the credentials stored.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog dismissal run before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(account.isSignedIn());
        assertEquals("kwame", app.credentialStore.getUsername(account));

        tap(R.id.card_account, "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On confirming, the sign-in state and the stored credentials are already cleared. The
        // session and forumManager's user name are cleared later, so those are waited for, and so
        // is the reload that brings back Sign in.
        assertFalse(account.isSignedIn());
        assertNull(app.credentialStore.getUsername(account));
        assertNull(app.credentialStore.getPassword(account));
        waitFor(() -> account.session == null && app.forumManager.username == null);
        waitFor(() -> rows(R.id.card_account).contains("Sign in"));
        assertFalse(rows(R.id.card_account).contains("Sign out"));
        assertEquals("Account", title(R.id.card_account));
    }

    @Test
    public void refreshAndTheReloadRequestLoadTheAccountAgain() throws Exception {
        openForum();
        // Stored after opening: the refresh picks them up, which shows the screen reads the store
        // on each load.
        storeCredentials("kwame", "goal2024");
        refresh();
        assertEquals("kwame", title(R.id.card_account));

        account.config.messageEnabled = "0";
        // The fragment's onActivityResult with request code 111 and RESULT_CANCELED is still
        // expected to reload the account, so the flag change shows.
        reloadAfter(() -> activity.getSupportFragmentManager().findFragmentById(android.R.id.content)
                .onActivityResult(111, Activity.RESULT_CANCELED, null));
        assertFalse(rows(R.id.card_account).contains("Messages"));
    }

    @Test
    public void searchShowsWhenAllowedAndOpensTheSearchScreen() throws Exception {
        openForum();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Search is visible under the stubs' config. Submitting a query starts ForumSearchActivity
        // with the module id and the query text.
        assertTrue(menu.findItem(R.id.menu_search).isVisible());
        ((SearchView) menu.findItem(R.id.menu_search).getActionView()).setQuery("transfer", true);
        Intent search = nextStarted();
        assertEquals(ForumSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(FORUM_MODULE, search.getLongExtra("ARG_MODULE_ID", 0));
        assertEquals("transfer", search.getStringExtra("ARG_SEARCH_QUERY"));

        // The menu item follows guestSearch only after refreshMenu rebuilds the menu and the
        // looper runs.
        account.config.guestSearch = "0";
        activity.refreshMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_search).isVisible());
    }
}
