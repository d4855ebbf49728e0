/*
 * Stand-in for the card library's list card: a header and one row per list object, built by
 * init() from the subclass's callbacks. setupChildView(ListObject, View) fills a row inflated from
 * getChildLayoutId(); a row's OnItemClickListener hears its taps.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {

    public interface ListObject {
        OnItemClickListener getOnItemClickListener();
    }

    public interface OnItemClickListener {
        void onItemClick(ListObject object);
    }

    public static class DefaultListObject implements ListObject {
        protected final Card mParentCard;
        private OnItemClickListener mOnItemClickListener;

        public DefaultListObject(Card parentCard) {
            mParentCard = parentCard;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            mOnItemClickListener = onItemClickListener;
        }

        @Override
        public OnItemClickListener getOnItemClickListener() {
            return mOnItemClickListener;
        }
    }

    protected List<ListObject> mChildren;
    protected boolean mUseProgressBar = true;

    public CardWithList(Context context) {
        super(context);
    }

    public void init() {
        addCardHeader(initCardHeader());
        initCard();
        mChildren = initChildren();
    }

    public List<ListObject> getChildren() {
        return mChildren;
    }

    /** Whether the card shows a progress bar while its list loads. */
    public void setUseProgressBar(boolean useProgressBar) {
        mUseProgressBar = useProgressBar;
    }

    protected abstract CardHeader initCardHeader();

    protected abstract void initCard();

    protected abstract List<ListObject> initChildren();

    public abstract View setupChildView(ListObject object, View convertView);

    public abstract int getChildLayoutId();
}
