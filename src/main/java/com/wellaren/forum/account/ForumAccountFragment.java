/*
 * Shows the signed-in or guest account state of one forum module as two cards. The cards are
 * rebuilt after a background load: the account card holds sign-in, sign-up, messages,
 * conversations, profile and sign-out rows, and the forum card holds people and statistics rows.
 * onCreate caches the application context, and onActivityCreated reads the module id, fetches the
 * Account, hides both cards and starts LoadAccountTask. That task loads any missing config or
 * user, then on the UI thread builds fresh cards and invalidates the options menu so search
 * visibility is re-evaluated. Each row carries an action string that its click listener maps to an
 * activity started with the module id. Signing out clears the user and stored credentials, then
 * SignOutTask runs and afterwards starts a new load.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.Account;
import com.wellaren.util.BaseAsyncTask;
import com.wellaren.web.BaseFragment;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ghana.premier.league.news.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the listener for the SearchView placed in the options menu, so query submission
 * and close events arrive here.
 */
public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit collapses it after launching a
     * search.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;
    /**
     * Read from the fragment arguments and passed as ARG_MODULE_ID to every activity this screen
     * launches and to every forumManager call.
     */
    protected long moduleId;
    /**
     * Holds themeManager, forumManager and credentialStore. It is set in onCreate, so it is
     * already available when onCreateView picks a theme layout.
     */
    protected ApplicationContext context;
    /**
     * Fetched once in onActivityCreated. loadAccount tests its config and user fields to decide
     * which loads to run, and every card build reads it again, so the rows reflect its state at
     * build time.
     */
    private Account account;

    /**
     * Found in the activity's view hierarchy and kept hidden until the first load has given it a
     * card.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;

    /**
     * The most recently started load. The refresh menu item checks its status so that two loads do
     * not overlap.
     */
    private LoadAccountTask loadTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked, and neither the refresh item nor
        // the search item appears.
        setHasOptionsMenu(true);

        // The cast requires the application object to be an ApplicationContext; any other class
        // throws ClassCastException here.
        context = ((ApplicationContext) getActivity().getApplicationContext());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
	    int layoutId;
        // Only the exact string "DARK" selects the dark layout, and any other value selects the
        // light one. The card rows and headers use the same rule, and PrimaryBgColor must be
        // non-null or equals() throws.
        if (context.themeManager.theme.PrimaryBgColor.equals("DARK"))
            layoutId = R.layout.forum_account_dark;
        else
            layoutId = R.layout.forum_account_light;

        // Inflated without a parent, so the returned root is not attached here; the fragment
        // manager attaches it.
        return inflater.inflate(layoutId, null);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The fragment must be created with an arguments bundle. If ARG_MODULE_ID is absent,
        // getLong yields 0 and that module id is used everywhere.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = context.forumManager.getAccount(moduleId);

        //account card
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        // Hidden so that an empty card frame is not shown while the first load runs; onPostExecute
        // makes it visible.
        accountCard.setVisibility(View.GONE);

        //forum card
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // A fresh load runs each time the activity is created. Clearing loadTask first is not
        // needed, because refresh only looks at the latest task.
        loadTask = new LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This method runs again whenever the menu is invalidated, which onPostExecute does after
        // each load, so the search item follows the latest account state.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        // Any failure here is logged and leaves the menu as inflated, for example a missing item
        // or an action bar color that Color.parseColor cannot read.
        try {
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // Search is shown only when guests may search or the user is signed in, and only
            // inside MainActivity. The refresh icon is also tinted only in this branch; otherwise
            // the menu's default refresh icon stays.
            if ((account.isGuestSearchAllowed() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
                searchItem.setVisible(true);
                // The cast requires the menu item's action view to be the support SearchView.
                searchView = (SearchView) searchItem.getActionView();
                try {
                    // SETUP SEARCH VIEW
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    // Searchable info is attached only when the system service exists. Submission
                    // still works without it, because onQueryTextSubmit starts the search activity
                    // directly.
                    SearchManager searchManager = (SearchManager) context
                            .getSystemService(Context.SEARCH_SERVICE);
                    if (null != searchManager) {
                        SearchableInfo info = searchManager
                                .getSearchableInfo(getActivity()
                                        .getComponentName());
                        searchView.setSearchableInfo(info);
                    }
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    // A failure while setting up the search view is logged here, so the icon
                    // tinting below still runs.
                    ErrorLogger.logError(ex);
                }
                
                // White icons are used when white is the contrast color for the action bar
                // background, and black icons otherwise. Refresh and search always get the same
                // shade.
                if (ColorUtils.getContrastColor(Color.parseColor(context.themeManager.theme.ActionBarBgColor)) == Color.WHITE) {
                    refresh.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refresh.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                searchItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here; every other item falls through to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A new load starts only when none exists or the last one has FINISHED. A tap
                // during a pending or running load is ignored.
                if (loadTask == null || loadTask.status == BaseAsyncTask.Status.FINISHED) {
                    loadTask = new LoadAccountTask();
                    loadTask.execute();
                }
                break;
        }
        // The superclass result is returned for every item, including refresh after it has been
        // handled.
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

        // Only request code 111 triggers a reload of the account and the rebuilding of the cards;
        // other results are ignored here.
        if (requestCode == 111) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
    }
    
    // search
    @Override
    public final boolean onQueryTextSubmit(String query) {
        // Submitting opens ForumSearchActivity scoped to this module, with the typed query passed
        // as ARG_SEARCH_QUERY.
        Intent intent = new Intent(context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        
        // Collapsing closes the expanded search field, so the action bar is back to normal when
        // the user returns.
        searchItem.collapseActionView();
        
        // Returning true tells SearchView that the query was handled, so it does not fire its own
        // search intent as well.
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String query) {
        // Returning false leaves text changes to SearchView's default handling; no live filtering
        // happens here.
        return false;
    }

    @Override
    public final boolean onClose() {
        // Returning false keeps SearchView's default close behavior of clearing and iconifying the
        // field.
        return false;
    }

    /**
     * Card with module-wide rows. A new instance is built on every load, so its rows always match
     * the account at that moment.
     */
    public final class ForumCard extends CardWithList {
        private List<ListObject> items;

        public ForumCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            // The header gets a fixed title and no avatarUrl, so setupInnerViewElements hides its
            // icon.
            ForumHeaderCard card = new ForumHeaderCard(getContext());
            card.setTitle(getString(R.string.forum));
            return card;
        }

        @Override
        protected final void initCard() {
            // The card shows no progress bar of its own; the fragment's progress bar covers the
            // loading state.
            setUseProgressBar(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            // Built from scratch on each init, so no rows from an earlier build remain.
            items = new ArrayList<ListObject>();

            // people are listed when the forum config is loaded, the forum is not disabled
            // and either guests may view people or the user is signed in
            if (account.config != null && !account.isDisabled()
                    && ((account.config.guestViewPeople != null && account.config.guestViewPeople.equals("1"))
                    || account.isSignedIn())) {
                ForumRow row = new ForumRow(this);
                row.label = getString(R.string.people);
                row.action = "PEOPLE";
                row.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(row);
            }

            // Statistics is added unconditionally, so the card has one or two rows. For example, a
            // guest whose guestViewPeople is "0" sees only Statistics.
            ForumRow row = new ForumRow(this);
            row.label = getString(R.string.statistics);
            row.action = "STATISTICS";
            row.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(row);

            return items;
        }

        @Override
        public final View setupChildView(ListObject object, View view) {
            TextView label = (TextView) view.findViewById(R.id.row_label);
            TextView value = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            // The cast holds because initChildren adds only ForumRow objects.
            ForumRow card = (ForumRow) object;
            label.setText(card.label);
            // initChildren never assigns value, so it stays null for these rows.
            value.setText(card.value);
            icon.setImageResource(card.iconRes);
            // Every icon gets the same tint: alpha 200 over RGB 60, 178, 239, whatever the theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        @Override
        public final int getChildLayoutId() {
            // Same "DARK" test as onCreateView, so the rows match the fragment's layout theme.
            if (context.themeManager.theme.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Header with an optional remote avatar and a title whose color follows the theme.
         */
        public final class ForumHeaderCard extends CardHeader {
            /**
             * Nothing in ForumCard assigns this field, so the icon branch below hides the image.
             */
            public String avatarUrl;

            public ForumHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    //Icon
                    SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (draweeView != null) {
                        // A null or empty URL hides the icon entirely instead of showing a
                        // placeholder.
                        if (TextUtils.isEmpty(avatarUrl)) {
                            draweeView.setVisibility(View.GONE);
                        } else {
                            try {
                                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder
                                                .newBuilderWithSource(Uri.parse(avatarUrl))
                                                .build());
                                // With tap-to-retry off, a failed avatar load stays failed and
                                // does not wait for a tap.
                                controllerBuilder.setTapToRetryEnabled(false);
                                // Passing the old controller lets Fresco reuse it when the view is
                                // rebound.
                                draweeView.setController(controllerBuilder
                                        .setOldController(draweeView.getController()).build());
                            } catch (Exception ex) {
                                // A bad URL or builder failure is logged, and the title below is
                                // still set.
                                ErrorLogger.logError(ex);
                            }
                        }
                    }

                    // Title
                    TextView mTitleView = (TextView) view.findViewById(R.id.card_header_title);
                    if (mTitleView != null) {
                        // mTitle holds whatever was passed to setTitle in initCardHeader.
                        mTitleView.setText(mTitle);
                        // Title color follows the same "DARK" theme rule as the layouts.
                        if (context.themeManager.theme.PrimaryBgColor.equals("DARK"))
                            mTitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        else
                            mTitleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        public final class ForumRow extends DefaultListObject {
            public int iconRes;
            public String label;
            public String value;
            public String action;

            /**
             * Each row registers its own click listener, which dispatches on the row's action
             * field as read when the click happens.
             */
            public ForumRow(Card card) {
                super(card);

                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject object) {
                        ForumRow card = (ForumRow) object;
                        // Rows are dispatched by their action string. An unknown action does
                        // nothing. action must be non-null, which initChildren() guarantees for every
                        // row it builds.
                        if (card.action.equals("STATISTICS")) {
                            // Statistics opens for this module only, identified by moduleId.
                            Intent intent = new Intent(context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (card.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Card whose rows depend on sign-in state and the forum config; it is rebuilt on each load.
     */
    public final class AccountCard extends CardWithList {
        private List<ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            AccountHeaderCard card = new AccountHeaderCard(getContext());
            // The user name becomes the title, along with the avatar, only when the user is signed
            // in with a non-empty name. Otherwise the generic title is used, and the header falls
            // back to a default avatar.
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                card.setTitle(account.user.userName);
                card.avatarUrl = account.user.avatarUrl;
            } else {
                card.setTitle(getString(R.string.account));
            }

            return card;
        }

        @Override
        protected final void initCard() {
            setUseProgressBar(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            // Row sets by state: a guest with signUpAllowed "1" gets Sign in and Sign up. A
            // signed-in user with messages and conversations enabled gets Messages, Conversations,
            // Profile and Sign out, and without either feature gets only Profile and Sign out.
            if (!account.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.label = getString(R.string.sign_in);
                row.action = "SIGNIN";
                row.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(row);
            }

            // Sign up needs a signed-out user, a loaded config and signUpAllowed equal to "1". A
            // null config or flag hides the row.
            if (!account.isSignedIn() && account.config != null && account.config.signUpAllowed != null
                    && account.config.signUpAllowed.equals("1")) {
                AccountRow row = new AccountRow(this);
                row.label = getString(R.string.sign_up);
                row.action = "SIGNUP";
                row.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(row);
            }

            if (account.isSignedIn() && account.isMessageEnabled()) {
                AccountRow row = new AccountRow(this);
                row.label = getString(R.string.messages);
                row.action = "MESSAGE";
                row.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(row);
            }

            if (account.isSignedIn() && account.isConversationEnabled()) {
                AccountRow row = new AccountRow(this);
                row.label = getString(R.string.conversations);
                row.action = "CONVERSATION";
                row.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(row);
            }

            // Profile and Sign out both need only a signed-in user, so they always appear
            // together.
            if (account.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.label = getString(R.string.profile);
                row.action = "PROFILE";
                row.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(row);
            }

            if (account.isSignedIn()) {
                AccountRow row = new AccountRow(this);
                row.label = getString(R.string.sign_out);
                row.action = "SIGNOUT";
                row.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(row);
            }

            return items;
        }

        @Override
        public final View setupChildView(ListObject object, View view) {
            TextView label = (TextView) view.findViewById(R.id.row_label);
            TextView value = (TextView) view.findViewById(R.id.row_value);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);

            // The cast holds because initChildren adds only AccountRow objects.
            AccountRow card = (AccountRow) object;
            label.setText(card.label);
            value.setText(card.value);
            icon.setImageResource(card.iconRes);
            // Same tint as the forum rows, so the two cards look alike.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        @Override
        public final int getChildLayoutId() {
            // Same theme rule as ForumCard's rows.
            if (context.themeManager.theme.PrimaryBgColor.equals("DARK"))
                return R.layout.forum_account_cardwithlist_item_dark;
            else
                return R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Unlike ForumHeaderCard, this header always shows an image, choosing a theme-matched
         * default avatar when no URL is set.
         */
        public final class AccountHeaderCard extends CardHeader {
            public String avatarUrl;

            public AccountHeaderCard(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    // Icon
                    SimpleDraweeView draweeView = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (draweeView != null) {
                        try{
                            // A null or empty URL selects the bundled default avatar, dark or
                            // light to match the theme.
                            if (TextUtils.isEmpty(avatarUrl)) {
                                if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder
                                                    .newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark))
                                                    .build());
                                    controllerBuilder.setTapToRetryEnabled(false);
                                    draweeView.setController(controllerBuilder
                                            .setOldController(draweeView.getController()).build());
                                } else {
                                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder
                                                    .newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light))
                                                    .build());
                                    controllerBuilder.setTapToRetryEnabled(false);
                                    draweeView.setController(controllerBuilder
                                            .setOldController(draweeView.getController()).build());
                                }
                            } else {
                                // A non-empty URL is parsed and loaded through Fresco, reusing the
                                // previous controller.
                                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder
                                                .newBuilderWithSource(Uri.parse(avatarUrl))
                                                .build());
                                controllerBuilder.setTapToRetryEnabled(false);
                                draweeView.setController(controllerBuilder
                                        .setOldController(draweeView.getController()).build());
                            }
                        } catch (Exception ex) {
                            // Any failure while building a controller is logged, and the title is
                            // still set below.
                            ErrorLogger.logError(ex);
                        }
                    }

                    // Title
                    TextView mTitleView = (TextView) view.findViewById(R.id.card_header_title);
                    if (mTitleView != null) {
                        // The title is the user name or the generic account string chosen in
                        // initCardHeader.
                        mTitleView.setText(mTitle);
                        if (context.themeManager.theme.PrimaryBgColor.equals("DARK"))
                            mTitleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        else
                            mTitleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Row model for the account card; the action string picks what its click does.
         */
        public final class AccountRow extends DefaultListObject {
            public int iconRes;
            public String label;
            public String value;
            public String action;

            public AccountRow(Card card) {
                super(card);

                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject object) {
                        AccountRow card = (AccountRow) object;
                        // The dispatch compares action strings in turn, and an unmatched action
                        // does nothing. action must be non-null, or equals() throws.
                        if (card.action.equals("MESSAGE")) {
                            Intent intent = new Intent(context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (card.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (card.action.equals("SETTINGS")) {
                            Intent intent = new Intent(context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (card.action.equals("PEOPLE")) {
                            Intent intent = new Intent(context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(intent);
                        } else if (card.action.equals("PROFILE")) {
                            // Sign-in state is checked again when the click happens, because the
                            // account may have changed since the card was built; the user's name
                            // and id go to the profile screen.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(context, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                getActivity().startActivity(intent);
                            }
                        } else if (card.action.equals("SIGNIN")) {
                            Intent intent = new Intent(context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the host activity with request code 3, so the result
                            // is delivered to that activity.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (card.action.equals("SIGNUP")) {
                            Intent intent = new Intent(context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign up also starts through the host activity, with request code 7.
                            getActivity().startActivityForResult(intent, 7);
                        } else if (card.action.equals("SIGNOUT")) {
                            // Sign out asks for confirmation first, and the No button just
                            // dismisses the dialog.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(
                                                    getString(R.string.yes),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // The user is cleared at once, so any card built
                                                            // after this point shows the signed-out rows.
                                                            account.user = null;

                                                            // After the stored username and password are
                                                            // cleared, a later loadAccount that reads the store
                                                            // gets nulls instead of the old credentials.
                                                            context.credentialStore.setUsername(account, null);
                                                            context.credentialStore.setPassword(account, null);

                                                            // The server-side sign-out runs in the background,
                                                            // and its onPostExecute then reloads the cards.
                                                            SignOutTask signOutTask = new SignOutTask();
                                                            signOutTask.execute();
                                                            ((MainActivity) getActivity()).refreshMenu();
                                                        }
                                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Background load of any missing config and user, followed by a rebuild of both cards on the
     * UI thread.
     */
    private final class LoadAccountTask extends BaseAsyncTask {
        @Override
        protected final Object doInBackground() {
            // The Boolean from loadAccount is passed on, but onPostExecute does not read it. Cards
            // are rebuilt from the account's current state even after a failed load.
            return loadAccount();
        }

        @Override
        protected final void onPreExecute() {
            try {
                // A missing view makes this throw; the error is logged and the load goes on
                // without the progress bar.
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // If the fragment is no longer attached, nothing is rebuilt, because getString and
            // getActivity would fail without a host.
            if (!isAdded())
                return;

            // account card
            AccountCard accountSection = new AccountCard(context);
            accountSection.init();
            if (accountCard.getCard() == null)
                accountCard.setCard(accountSection);
            else
                accountCard.replaceCard(accountSection);
            accountCard.setVisibility(View.VISIBLE);

            // forum card
            ForumCard forumSection = new ForumCard(context);
            forumSection.init();
            if (forumCard.getCard() == null)
                forumCard.setCard(forumSection);
            else
                forumCard.replaceCard(forumSection);
            forumCard.setVisibility(View.VISIBLE);
            // The search item depends on the loaded config and user.
            getActivity().supportInvalidateOptionsMenu();

            // progress bar
            try {
                // The view may be gone by now; in that case the progress bar is left alone.
                if (getView() != null) {
                    ProgressBar pb = (ProgressBar) getView().findViewById(R.id.progress);
                    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    // A view animation does not change visibility, so without this listener the
                    // bar would show again when the fade ends.
                    fadeOut.setAnimationListener(new HideProgressListener(pb));
                    pb.startAnimation(fadeOut);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }
        
        @Override
        protected final void onCancelled() {
        }

        /**
         * The config is loaded before the user, and each only when its field on the account is
         * null. Returns true if both steps finish and false after any exception, which is logged.
         */
        private Boolean loadAccount() {
            try {
                if (account.config == null) {
                    context.forumManager.loadForumConfig(moduleId);
                }

                if (account.user == null) {
                    // Stored credentials are copied into the manager only when it has none, so
                    // credentials already in the manager take precedence.
                    if (!context.forumManager.hasCredentials()) {
                        String username = context.credentialStore.getUsername(account);
                        String password = context.credentialStore.getPassword(account);
                        context.forumManager.setCredentials(username, password);
                    }

                    // The user is loaded only when account.user is null, so an account that is
                    // already signed in is not fetched again.
                    context.forumManager.loadUser(moduleId);
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                return false;
            }
            return true;
        }
    }

    /**
     * Hides the progress bar once its fade-out animation ends.
     */
    final class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Setting GONE also frees the bar's layout space, not just its pixels.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Background sign-out for this module; after it finishes it starts a fresh account load.
     */
    private final class SignOutTask extends BaseAsyncTask {
        private boolean signedOut;

        @Override
        protected final Object doInBackground() {
            // The manager's result is stored in signedOut, and the cleanup below runs whatever it
            // is.
            signedOut = context.forumManager.signOut(moduleId);

            // The manager's in-memory credentials are cleared whatever signOut returned.
            context.forumManager.username = null;
            context.forumManager.password = null;

            return null;
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                // If the fragment is detached, no reload starts; an exception from the check is
                // logged and also ends here.
                if (!isAdded())
                    return;
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                return;
            }
            // The cards are rebuilt signed out, now that the manager holds no credentials.
            loadTask = new LoadAccountTask();
            // The new task replaces loadTask, so a refresh tap during this load is ignored until
            // it finishes.
            loadTask.execute();
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
