/*
 * Stand-in for the card library (it.gmariotti.cardslib), which no registry here serves: a card
 * with a context and an optional header, as the app's cards use it.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {

    protected final Context mContext;
    protected CardHeader mCardHeader;

    public Card(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void addCardHeader(CardHeader cardHeader) {
        mCardHeader = cardHeader;
    }

    public CardHeader getCardHeader() {
        return mCardHeader;
    }
}
