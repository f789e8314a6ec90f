/*
 * Turns a vertical drag into one of the four states held in mState. ACTION_DOWN records the start
 * Y. Each move with the list at its top sets PULLING or RELEASE_TO_REFRESH, and the header text is
 * pushed down by half the distance pulled. Lifting the finger either starts a refresh or goes back
 * to IDLE. setState alone changes the header's text, visibility and padding, and every event still
 * reaches ListView's own scrolling.
 */
package com.jaldelia.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.social.masq.R;

/**
 * ListView whose first row (list position 0) is a refresh header. Pulling the list down from the
 * top past PULL_DISTANCE_DP and releasing calls the OnRefreshListener; the header then shows the
 * refreshing text until onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_PULLING = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;
    private static final float PULL_DISTANCE_DP = 60;

    private OnRefreshListener mOnRefreshListener;
    private TextView mHeaderText;
    private int mState = STATE_IDLE;
    /**
     * -1 means no drag is being tracked; ACTION_DOWN sets it and ACTION_UP or ACTION_CANCEL clears
     * it.
     */
    private float mStartY = -1;
    private float mPullDistance;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Converts dp to pixels: at density 2 the threshold is 120 px.
        mPullDistance = PULL_DISTANCE_DP * context.getResources().getDisplayMetrics().density;

        // The text sits in a wrapper, so the header row takes no height while the text is gone.
        LinearLayout header = new LinearLayout(context);
        mHeaderText = new TextView(context);
        mHeaderText.setGravity(Gravity.CENTER);
        header.addView(mHeaderText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Not selectable, so a tap on the header never reaches the item click listener.
        addHeaderView(header, null, false);
        // The header starts hidden.
        setState(STATE_IDLE, 0);
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    /**
     * Can be called without a pull to show the refreshing text; touch moves are then ignored until
     * onRefreshComplete.
     */
    public void prepareForRefresh() {
        setState(STATE_REFRESHING, 0);
    }

    public void onRefreshComplete() {
        setState(STATE_IDLE, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Only a pull that starts with the header row on screen counts.
                if (mState != STATE_REFRESHING && mStartY >= 0 && getFirstVisiblePosition() == 0) {
                    // Positive when the finger has moved down since ACTION_DOWN.
                    float pulled = event.getY() - mStartY;
                    if (pulled > 0) {
                        // At a 120 px threshold, a 150 px pull gives RELEASE_TO_REFRESH with 75 px
                        // padding, and an 80 px pull gives PULLING with 40 px padding.
                        setState(pulled > mPullDistance ? STATE_RELEASE_TO_REFRESH : STATE_PULLING, (int) (pulled / 2));
                    } else {
                        // Dragging back above the start point hides the header again.
                        setState(STATE_IDLE, 0);
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mStartY = -1;
                // ACTION_CANCEL never starts a refresh, even past the threshold.
                if (mState == STATE_RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
                    prepareForRefresh();
                    if (mOnRefreshListener != null) {
                        mOnRefreshListener.onRefresh();
                    }
                } else if (mState == STATE_PULLING || mState == STATE_RELEASE_TO_REFRESH) {
                    setState(STATE_IDLE, 0);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * topPadding only matters for the two pull states; the other callers pass 0.
     */
    private void setState(int state, int topPadding) {
        mState = state;
        if (state == STATE_IDLE) {
            mHeaderText.setVisibility(GONE);
            return;
        }
        mHeaderText.setVisibility(VISIBLE);
        mHeaderText.setPadding(0, topPadding, 0, 0);
        if (state == STATE_PULLING) {
            mHeaderText.setText(R.string.pull_to_refresh);
        } else if (state == STATE_RELEASE_TO_REFRESH) {
            mHeaderText.setText(R.string.release_to_refresh);
        } else {
            mHeaderText.setText(R.string.refreshing);
        }
    }
}
