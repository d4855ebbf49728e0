/*
 * Stand-in for the card library's header: a title and the layout that shows it. The view fills
 * the inflated layout through setupInnerViewElements(View).
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {

    protected final Context mContext;
    protected final int mInnerLayout;
    protected String mTitle;

    public CardHeader(Context context, int innerLayout) {
        mContext = context;
        mInnerLayout = innerLayout;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getInnerLayout() {
        return mInnerLayout;
    }

    /** Fills the inflated header layout. */
    public void setupInnerViewElements(View view) {
    }
}
