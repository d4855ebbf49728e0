/*
 * Shows statistics for one forum module in a themed card list. When the activity is created, when
 * refresh is tapped, or when a result with request code 111 arrives, a StatisticsTask logs in if
 * the account has no session and then fetches the statistics. Each non-null count becomes a
 * formatted row in a StatisticsCard, which replaces any earlier card. If there are no rows or the
 * call fails, an empty view is shown instead and any service message is toasted. The progress bar
 * shown in onPreExecute fades out once a result is handled, and layouts and colours depend on
 * whether the theme's primary background is "DARK".
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.StatisticsItem;
import com.wellaren.entity.forum.Account;
import com.wellaren.entity.forum.ForumStatistics;
import com.wellaren.manager.ForumManager.ServiceResult;
import com.wellaren.util.BaseAsyncTask;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.ghana.premier.league.news.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

    /**
     * Application-wide context, set in onCreate and read by every later callback, the task and the
     * cards, so none of them may run before onCreate.
     */
    protected ApplicationContext context;
    /**
     * Identifies the forum for getAccount, login and getStatistics, so it must be read from the
     * arguments before the first task starts.
     */
    protected long moduleId;
    /**
     * Latest load task; refresh checks its status so a second load does not start while one is
     * still running.
     */
    private StatisticsTask statisticsTask;
    private CardViewNative statisticsCard;
    /**
     * Looked up once per activity creation; loadStatistics reads its session to decide whether to
     * log in first.
     */
    private Account account;
    private TextView emptyView;


    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Only the exact string "DARK" selects the dark layout; any other value, including a
        // different case, gets the light one.
        if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, and a fragment created without
        // arguments would throw here.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.account = context.forumManager.getAccount(moduleId);

        // Views are found through the activity rather than getView(), and both start hidden until
        // onPostExecute decides which one to show.
        this.statisticsCard = (CardViewNative) getActivity().findViewById(R.id.card_statistics_stats);
        this.statisticsCard.setVisibility(View.GONE);

        this.emptyView = (TextView) getActivity().findViewById(R.id.empty);
        this.emptyView.setVisibility(View.GONE);

        this.statisticsTask = new StatisticsTask();
        this.statisticsTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        // Color.parseColor throws on a malformed ActionBarBgColor; the exception is logged and the
        // menu keeps the icon from the menu resource.
        try {
            MenuItem refresh = menu.findItem(R.id.menu_refresh);
            int contrastColor = ColorUtils.getContrastColor(Color.parseColor(context.themeManager.theme.ActionBarBgColor));
            // A white contrast colour means the action bar is dark, so the white icon is used; any
            // other contrast colour gets the black icon.
            if (contrastColor == Color.WHITE) {
                refresh.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                refresh.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Taps while a load is still running are ignored; a new task starts only when none
                // exists or the last one has finished.
                if (this.statisticsTask == null || this.statisticsTask.status == BaseAsyncTask.Status.FINISHED) {
                    this.statisticsTask = new StatisticsTask();
                    this.statisticsTask.execute();
                }
                break;
        }
        // The refresh case still falls through to the superclass result instead of returning true.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result with this request code reloads, whatever resultCode is. Unlike refresh, this
        // path does not check whether a task is already running.
        if (requestCode == 111) {
            this.statisticsTask = new StatisticsTask();
            this.statisticsTask.execute();
        }
    }

    private final class StatisticsTask extends BaseAsyncTask {

        @Override
        protected final void onPostExecute(final Object result) {
            // loadStatistics returns null on any exception, and that null reaches the failure
            // branch below with no toast.
            final ServiceResult<ForumStatistics> serviceResult = (ServiceResult<ForumStatistics>) result;
            // The result may arrive after the fragment is detached, when getString and the
            // activity are no longer usable, so it is dropped.
            if (!isAdded()) {
                return;
            }

            if (serviceResult != null && serviceResult.success && serviceResult.data != null) {
                // Uses the default locale's pattern, so in an English locale 12345 is shown as
                // "12,345".
                DecimalFormat formatter = new DecimalFormat();
                final List<StatisticsItem> items = new ArrayList<StatisticsItem>();
                // Each count is optional; null ones are skipped, so the card lists only the
                // present counts, always in this fixed order.
                if (serviceResult.data.totalThreads != null) {
                    StatisticsItem statisticsItem = new StatisticsItem();
                    statisticsItem.label = getString(R.string.total_threads);
                    statisticsItem.value = formatter.format(serviceResult.data.totalThreads);
                    items.add(statisticsItem);
                }

                if (serviceResult.data.totalPosts != null) {
                    StatisticsItem statisticsItem = new StatisticsItem();
                    statisticsItem.label = getString(R.string.total_posts);
                    statisticsItem.value = formatter.format(serviceResult.data.totalPosts);
                    items.add(statisticsItem);
                }

                if (serviceResult.data.totalMembers != null) {
                    StatisticsItem statisticsItem = new StatisticsItem();
                    statisticsItem.label = getString(R.string.total_members);
                    statisticsItem.value = formatter.format(serviceResult.data.totalMembers);
                    items.add(statisticsItem);
                }

                if (serviceResult.data.activeMembers != null) {
                    StatisticsItem statisticsItem = new StatisticsItem();
                    statisticsItem.label = getString(R.string.active_members);
                    statisticsItem.value = formatter.format(serviceResult.data.activeMembers);
                    items.add(statisticsItem);
                }

                if (serviceResult.data.totalOnline != null) {
                    StatisticsItem statisticsItem = new StatisticsItem();
                    statisticsItem.label = getString(R.string.total_online);
                    statisticsItem.value = formatter.format(serviceResult.data.totalOnline);
                    items.add(statisticsItem);
                }

                if (serviceResult.data.guestOnline != null) {
                    StatisticsItem statisticsItem = new StatisticsItem();
                    statisticsItem.label = getString(R.string.guest_online);
                    statisticsItem.value = formatter.format(serviceResult.data.guestOnline);
                    items.add(statisticsItem);
                }

                // A successful response whose counts are all null is shown the same way as a
                // failure, through the empty view.
                if (items.size() > 0) {
                    StatisticsCard card = new StatisticsCard(context);
                    card.statistics = items;
                    card.init();

                    // The first result installs the card, and later reloads replace it in place.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(card);
                    } else {
                        statisticsCard.replaceCard(card);
                    }

                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            } else {
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                // Only a non-empty service message is toasted; a null result or a blank message
                // just shows the empty view.
                if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
                    String message = serviceResult.message;
                    Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
                }

            }

            try {
                // The view is null once it has been destroyed, so the fade-out is skipped.
                if (getView() == null) {
                    return;
                }
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                final Animation animationFadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                // A view animation does not change visibility, so the listener sets the bar to
                // GONE after the fade; otherwise the bar would reappear when the animation ends.
                animationFadeOut.setAnimationListener(new HideProgressListener(progressBar));
                progressBar.startAnimation(animationFadeOut);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground() {
            // Returns the ServiceResult, or null on failure, for onPostExecute to handle.
            return this.loadStatistics();
        }

        @Override
        protected final void onPreExecute() {
            try {
                // If the view does not exist yet, the resulting exception is logged and the bar
                // stays as the layout set it.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                return;
            }
        }

        /**
         * Logs in first only when the account has no session. Any exception from login or fetch is
         * logged and turned into a null result.
         */
        private ServiceResult<ForumStatistics> loadStatistics() {
            try {
                if (account.session == null) {
                    context.forumManager.login(moduleId);
                }
                return context.forumManager.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
            }
            return null;
        }
    }

    /**
     * Hides the given progress bar when the fade-out animation finishes; the start and repeat
     * callbacks do nothing.
     */
    final class HideProgressListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public HideProgressListener(final ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(final Animation animation) {
            this.progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public final void onAnimationStart(final Animation animation) {
        }
    }

    /**
     * Card that renders a list of StatisticsItem rows under a titled header. The statistics field
     * must be assigned before init(), because initChildren iterates it and would throw on null.
     */
    public final class StatisticsCard extends CardWithList {

        List<StatisticsItem> statistics;
        private List<ListObject> rows;

        public StatisticsCard(final Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            final HeaderCard card = new HeaderCard(getContext());
            card.setTitle(getString(R.string.statistics));
            return card;
        }

        @Override
        protected final List<ListObject> initChildren() {
            // The rows are rebuilt from statistics each time the children are initialised, one row
            // per item, in order.
            this.rows = new ArrayList<ListObject>();

            for (StatisticsItem item : this.statistics) {
                StatisticRowCard statisticRowCard = new StatisticRowCard(this);
                statisticRowCard.label = item.label;
                statisticRowCard.value = item.value;

                // Every row gets the same list icon; only the label and value vary.
                statisticRowCard.iconRes = R.drawable.ic_view_list_grey600_18dp;

                this.rows.add(statisticRowCard);
            }

            return this.rows;
        }

        @Override
        public final int getChildLayoutId() {
            // Child rows follow the same DARK/light choice as the fragment layout, so they match
            // the surrounding theme.
            if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        @Override
        protected final void initCard() {
            // The card's own progress bar is turned off; loading progress is shown by the
            // fragment's bar instead.
            this.setUseProgressBar(false);
        }

        @Override
        public final View setupChildView(final ListObject card, final View view) {
            final TextView label = (TextView) view.findViewById(R.id.row_label);
            final TextView value = (TextView) view.findViewById(R.id.row_value);
            final ImageView icon = (ImageView) view.findViewById(R.id.icon);

            final StatisticRowCard rowCard = (StatisticRowCard) card;
            label.setText(rowCard.label);
            // Values longer than 20 characters are cut to their first 19 plus "...". A
            // 25-character value shows 22 characters, and a value of exactly 20 is shown whole.
            if (rowCard.value.length() > 20) {
                value.setText(rowCard.value.substring(0, 19) + "...");
            } else {
                value.setText(rowCard.value);
            }
            icon.setImageResource(rowCard.iconRes);
            // Every icon is tinted the same light blue at alpha 200, whatever the theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return view;
        }

        public final class HeaderCard extends CardHeader {

            /**
             * When this is null or empty, the header icon is hidden rather than loaded.
             */
            public String imageUrl;

            public HeaderCard(final Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(final View view) {
                // With no view there is nothing to bind, so both the icon and the title are left
                // untouched.
                if (view == null) {
                    return;
                }

                // Set simple image with Fresco
                final SimpleDraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                if (ico != null) {
                    if (TextUtils.isEmpty(this.imageUrl)) {
                        ico.setVisibility(View.GONE);
                    } else {
                        try {
                            // Passing the old controller lets Fresco reuse the view's existing
                            // controller when the header is rebound.
                            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder()
                                    .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.imageUrl)).build());
                            builder.setTapToRetryEnabled(false);
                            ico.setController(builder
                                    .setOldController(ico.getController()).build());
                        } catch (Exception ex) {
                            ErrorLogger.logError(ex);
                        }
                    }
                }

                final TextView title = (TextView) view.findViewById(R.id.card_header_title);
                if (title != null) {
                    // mTitle is the value set through setTitle in initCardHeader.
                    title.setText(mTitle);
                    if (context.themeManager.theme.PrimaryBgColor.equals("DARK")) {
                        title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                    } else {
                        title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * Row object holding the label, formatted value and icon resource that setupChildView
         * binds to a row layout.
         */
        public final class StatisticRowCard extends DefaultListObject {

            public String label;
            public String value;
            public int iconRes;

            public StatisticRowCard(final Card parentCard) {
                super(parentCard);
                // Tapping a row toasts its full value, so values truncated in the row can still be
                // read.
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(final ListObject card) {
                        final StatisticRowCard statisticRowCard = (StatisticRowCard) card;
                        Toast.makeText(context, statisticRowCard.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}
