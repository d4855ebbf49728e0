/*
 * Stand-in for the card library's card view: shows the card's header layout, filled by the
 * header, and for a list card one row per list object, filled by the card; a tap on a row goes
 * to that row's OnItemClickListener.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {

    private Card mCard;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public Card getCard() {
        return mCard;
    }

    public void setCard(Card card) {
        mCard = card;
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        CardHeader header = card.getCardHeader();
        if (header != null) {
            View headerView = inflater.inflate(header.getInnerLayout(), this, false);
            header.setupInnerViewElements(headerView);
            addView(headerView);
        }
        if (card instanceof CardWithList) {
            CardWithList listCard = (CardWithList) card;
            for (final CardWithList.ListObject object : listCard.getChildren()) {
                View row = listCard.setupChildView(object, inflater.inflate(listCard.getChildLayoutId(), this, false));
                row.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (object.getOnItemClickListener() != null)
                            object.getOnItemClickListener().onItemClick(object);
                    }
                });
                addView(row);
            }
        }
    }

    /** Replaces the shown card. */
    public void replaceCard(Card card) {
        setCard(card);
    }
}
