/*
 * Shows the home feed of posts in a pull-to-refresh list that pages in older posts near the
 * bottom, with per-row like toggles, a menu button, and empty or offline screens. Requests go
 * through the hosting HomeActivity: the initial load and refreshPosts call activity.refreshPosts,
 * and scrolling calls activity.loadMorePosts. The activity returns each result through
 * loadingComplated, whose refresh argument says whether the pull header must be closed. Posts are
 * kept in a TreeSet, so order and duplicate removal follow Post's own comparison. postsArray is a
 * snapshot of that set that the adapter and click handler index by position, and loadingMore stops
 * scroll events from starting a second request while one is pending.
 */
package com.jaldelia.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jaldelia.activities.AddPostActivity;
import com.jaldelia.activities.HomeActivity;
import com.jaldelia.customviews.PullToRefreshListView;
import com.jaldelia.customviews.RoundedImageView;
import com.jaldelia.interfaces.IFragmentTransition;
import com.jaldelia.pojos.Post;
import com.jaldelia.utils.ColorHelper;
import com.jaldelia.utils.DataHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.social.masq.R;

import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class PostsFragment extends Fragment {
    private HomeActivity activity;
    private PullToRefreshListView postsListView;
    private ImageView addPostButton;
    private TextView noPostTextBottom, noPostTextMiddleText, noPostTextTopText;
    private LinearLayout noPostTextMiddle;
    /**
     * Sorted store of loaded posts with duplicates removed, ordered by Post's comparison. The feed
     * id of first() is sent on refresh, and the feed id of last() is sent when loading more.
     */
    private TreeSet<Post> posts;
    /**
     * Array copy of posts, rebuilt after every change so rows can be indexed by position. It
     * starts empty, so getCount is 0 before any data arrives.
     */
    private Post[] postsArray;
    private PostsAdapter postsAdapter;
    /**
     * True while a request started here is pending. It is set by the initial load, refreshPosts
     * and the scroll listener, and cleared only in loadingComplated.
     */
    private boolean loadingMore;
    /**
     * Turns false once a paging response reports can_load_more false, and true again when the
     * server resets the timeline.
     */
    private boolean canLoadMore;
    private Animation zoomInOutAnimation;
    private View rootView;
    private IFragmentTransition fragmentTrans;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        posts = new TreeSet<Post>();
        postsArray = new Post[0];
        loadingMore = false;
        canLoadMore = true;
        postsAdapter = new PostsAdapter();
        // Loaded once and shared by every row for the like-count pulse.
        zoomInOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in_out);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must satisfy both types; if either cast fails, it is rethrown with a message
        // naming the activity.
        try {
            fragmentTrans = (IFragmentTransition) activity;
            this.activity = (HomeActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IFragmentTransition! and must be HomeActivity");
        }
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.posts_fragment_layout, container, false);
        postsListView = (PullToRefreshListView) view.findViewById(R.id.posts_list_view);
        addPostButton = (ImageView) view.findViewById(R.id.btn_add_post);

        noPostTextBottom = (TextView) view.findViewById(R.id.txt_no_post_above_add);
        noPostTextMiddle = (LinearLayout) view.findViewById(R.id.txt_no_post_middle);
        noPostTextMiddleText = (TextView) view.findViewById(R.id.txt_no_post_middle_text);
        noPostTextTopText = (TextView) view.findViewById(R.id.txt_no_post_top_text);
        rootView = view;
        // Reset here and in startRefresh because the empty and offline screens switch the root to
        // white.
        rootView.setBackgroundColor(getResources().getColor(R.color.posts_fragment_background));
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        noPostTextMiddleText.setTypeface(font);
        noPostTextBottom.setTypeface(font);

        noPostTextBottom.setVisibility(View.GONE);
        noPostTextMiddle.setVisibility(View.GONE);


        addPostButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AddPostActivity.class);
                // Started from the fragment, so the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(i, HomeActivity.ADD_POST_ACTIVITY_REQUEST_CODE);
            }
        });

        postsListView.setAdapter(postsAdapter);

        postsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // the pull-to-refresh header takes list position 0
                fragmentTrans.replaceFragment(PostDetailsFragment.newInstance(postsArray[position - 1]), "post_details_fragment");
            }
        });

        postsListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshPosts();
            }
        });

        // Only a view created while the set is empty and no request is pending starts a load. A
        // view rebuilt later still finds posts in the set and sends nothing. The request uses feed
        // id 0, and the list is put into its refreshing state.
        if (posts.size() == 0 && !loadingMore) {
            loadingMore = true;
            activity.refreshPosts(0);
            startRefresh();
        }

        postsListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                if (!loadingMore && canLoadMore) {
                    // Triggers within five rows of the end, counting the header. For example, with
                    // firstVisibleItem 12, 8 visible and 25 total, 20 >= 20 loads more. The last
                    // stored post's feed id is sent, or 0 if the set is empty.
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 5) {
                        long smallest_feed_id = 0;
                        if (posts.size() > 0)
                            smallest_feed_id = posts.last().getFeed_id();

                        loadingMore = true;
                        activity.loadMorePosts(smallest_feed_id);
                    }
                }
            }
        });
        return view;
    }

    /**
     * Used by pull-to-refresh and by the offline retry taps. It hides any empty or offline
     * message, then asks the activity for posts relative to the first stored post's feed id, or 0
     * if none are loaded.
     */
    public void refreshPosts() {
        rootView.setBackgroundColor(getResources().getColor(R.color.posts_fragment_background));
        noPostTextBottom.setVisibility(View.GONE);
        noPostTextMiddle.setVisibility(View.GONE);
        postsListView.setVisibility(View.VISIBLE);
        long biggest_feed_id = 0;
        if (posts.size() > 0)
            biggest_feed_id = posts.first().getFeed_id();
        loadingMore = true;
        activity.refreshPosts(biggest_feed_id);
    }

    /**
     * Applies the same view reset as refreshPosts but sends no request. It only puts the list into
     * its refreshing state, which loadingComplated closes with onRefreshComplete when refresh is
     * 1.
     */
    public void startRefresh() {
        rootView.setBackgroundColor(getResources().getColor(R.color.posts_fragment_background));
        noPostTextBottom.setVisibility(View.GONE);
        noPostTextMiddle.setVisibility(View.GONE);
        postsListView.setVisibility(View.VISIBLE);
        postsListView.prepareForRefresh();

    }

    public void resetScroll() {
        // Posted to the list so it runs after pending layout. The zero-distance smoothScrollBy
        // comes first, so scrolling already in progress stops before the jump to position 0.
        postsListView.post(new Runnable() {
            @Override
            public void run() {
                postsListView.smoothScrollBy(0, 0);
                postsListView.setSelection(0);
            }
        });
    }

    /**
     * Only posts already in the set are touched. TreeSet.add keeps an existing equal element, so
     * the old instance is removed first and the given one inserted; then the snapshot and the list
     * are refreshed.
     */
    public void updatePost(Post post) {
        if (posts.contains(post)) {
            posts.remove(post);
            posts.add(post);
            postsArray = posts.toArray(new Post[0]);
            postsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rows are bound from the postsArray snapshot, not the set, and clicks also read postsArray
     * directly rather than going through getItem.
     */
    private class PostsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return postsArray.length;
        }

        @Override
        public Post getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PostHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.post_item_layout, parent, false);
                holder = new PostHolder();
                holder.postImage = (RoundedImageView) convertView.findViewById(R.id.post_image);
                holder.relationImage = (ImageView) convertView.findViewById(R.id.relation_image);
                holder.likeCount = (TextView) convertView.findViewById(R.id.txt_like_count);
                holder.commentCount = (TextView) convertView.findViewById(R.id.txt_comment_count);
                holder.postText = (TextView) convertView.findViewById(R.id.post_text);
                holder.relationInfo = (TextView) convertView.findViewById(R.id.txt_relation_info);
                holder.pop_over = (ImageView) convertView.findViewById(R.id.post_pop_over);
                convertView.setTag(holder);
            } else {
                holder = (PostHolder) convertView.getTag();
            }

            // Listeners are rebound on every bind because a recycled row may have shown another
            // post. The final local ties each listener to the post at this position.
            final Post post = postsArray[position];
            holder.pop_over.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showDotMenuDialog(post);
                }
            });
            holder.likeCount.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The like is toggled locally: the shared Post object's flag and count change
                    // before the activity is asked to like or dislike, so the new state survives
                    // scrolling. For example, a liked post with 5 likes becomes unliked with 4,
                    // and dislikePost is called.
                    if (post.isUser_liked()) {
                        post.setUser_liked(false);
                        post.setLike_count(post.getLike_count() - 1);
                        activity.dislikePost(post.getId());
                    } else {
                        post.setUser_liked(true);
                        post.setLike_count(post.getLike_count() + 1);
                        activity.likePost(post.getId());

                    }
                    // The tapped view gets its icon, count and pulse directly, without waiting for
                    // the adapter to redraw the row.
                    if (post.isUser_liked())
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_active, 0, 0, 0);
                    else
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_icon_selector, 0, 0, 0);

                    ((TextView) v).setText(String.valueOf(post.getLike_count()));
                    v.startAnimation(zoomInOutAnimation);

                }
            });

            // Both branches set the image and the background, so a recycled row loses the previous
            // post's look. Posts without a photo use a pattern and colour from ColorHelper.
            if ((post.getPhoto_src() == null) || (post.getPhoto_src().equals(""))) {
                holder.postImage.setImageDrawable(ColorHelper.getPostDrawable(post.getPattern(), getActivity()));
                holder.postImage.setBackgroundColor(ColorHelper.getPostColor(post.getColor(), getActivity()));
            } else {
                ImageLoader.getInstance().displayImage(post.getPhoto_src(), holder.postImage);
                holder.postImage.setBackgroundColor(Color.WHITE);
            }

            holder.postText.setText(post.getText());
            holder.commentCount.setText(String.valueOf(post.getComment_count()));
            holder.likeCount.setText(String.valueOf(post.getLike_count()));
            // Relations 0 and 1 show the relation text with the friend or friend-of-friend icon;
            // relation 2 shows the post's city with a location icon.
            if (post.getRelation() == 0) {
                holder.relationInfo.setText(post.getRelation_info());
                holder.relationImage.setImageResource(R.drawable.friend);
            } else if (post.getRelation() == 1) {
                holder.relationInfo.setText(post.getRelation_info());
                holder.relationImage.setImageResource(R.drawable.friend_of_friend);
            } else if (post.getRelation() == 2) {
                holder.relationInfo.setText(post.getCity());
                holder.relationImage.setImageResource(R.drawable.location);
            }


            if (post.isUser_liked()) {
                holder.likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_active, 0, 0, 0);
            } else {
                holder.likeCount.setCompoundDrawablesWithIntrinsicBounds(R.drawable.like_icon_selector, 0, 0, 0);
            }
            return convertView;
        }
    }

    /**
     * Child views cached in each row's tag, so getView looks them up only when a row is first
     * inflated.
     */
    static class PostHolder {
        RoundedImageView postImage;
        TextView postText;
        TextView likeCount;
        TextView commentCount;
        ImageView likeIcon, relationImage, pop_over;
        TextView relationInfo;

    }

    /**
     * Completion callback for every feed request. A null response means the request failed.
     * refresh 1 marks a pull-to-refresh, whose header is closed in both outcomes, and loadingMore
     * is cleared in both branches so paging can resume.
     */
    public void loadingComplated(JSONObject response, int refresh) {
        if (response == null) {
            if (refresh == 1) {
                postsListView.onRefreshComplete();
            }
            loadingMore = false;
            // If nothing is loaded, the list is replaced by an offline screen whose two message
            // areas retry the request when tapped. If posts are already shown, only a toast
            // appears and the list stays. The add button hidden here is shown again by the next
            // successful response.
            if (posts.size() == 0) {
                rootView.setBackgroundColor(Color.WHITE);
                noPostTextBottom.setText(R.string.tap_logo_to_refresh);
                noPostTextMiddleText.setText(R.string.please_check_connection);
                noPostTextTopText.setText(R.string.no_connection);
                noPostTextTopText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_connection, 0, 0);
                noPostTextBottom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startRefresh();
                        refreshPosts();
                    }
                });
                noPostTextMiddle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startRefresh();
                        refreshPosts();
                    }
                });
                noPostTextBottom.setVisibility(View.VISIBLE);
                noPostTextMiddle.setVisibility(View.VISIBLE);
                postsListView.setVisibility(View.GONE);
                addPostButton.setVisibility(View.INVISIBLE);

            } else {
                Toast.makeText(getActivity(), R.string.connection_error, Toast.LENGTH_LONG).show();
            }

        } else {
            boolean reset_timeline = DataHandler.getAsBoolean(response, "reset_timeline");
            boolean can_load_more = DataHandler.getAsBoolean(response, "can_load_more");
            // Only responses with refresh other than 1 update canLoadMore; a pull-to-refresh
            // response leaves the paging flag as it was.
            if (refresh == 0)
                canLoadMore = can_load_more;
            JSONArray postsJsonArray = DataHandler.getAsJsonArray(response, "posts");

            // A timeline reset discards every stored post before the new ones are added, and
            // re-enables paging. Otherwise new posts merge into the set, and any post equal under
            // Post's comparison to one already stored is dropped.
            if (reset_timeline) {
                this.posts.clear();
                canLoadMore = true;
            }

            for (int i = 0; i < postsJsonArray.length(); i++) {
                JSONObject postObject = postsJsonArray.optJSONObject(i);
                if (postObject != null)
                    this.posts.add(new Post(postObject));
            }

            // The snapshot must be rebuilt after the set changes, because the adapter counts and
            // binds from the array.
            postsArray = this.posts.toArray(new Post[0]);
            postsAdapter.notifyDataSetChanged();
            if (refresh == 1) {
                postsListView.onRefreshComplete();
            }
            // make add post button visible
            addPostButton.setVisibility(View.VISIBLE);
            // An empty feed after a successful load shows the no-posts screen. Its message areas
            // get empty listeners, which replace any retry listeners left by an earlier offline
            // screen, so taps do nothing.
            if (this.posts.size() == 0) {
                rootView.setBackgroundColor(Color.WHITE);
                noPostTextBottom.setText(R.string.tap_the_button_and_share);
                noPostTextMiddleText.setText(R.string.share_what_you_think);
                noPostTextTopText.setText(R.string.no_post_yet);
                noPostTextTopText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.no_post_icon, 0, 0);
                noPostTextBottom.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                noPostTextMiddle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
                noPostTextBottom.setVisibility(View.VISIBLE);
                noPostTextMiddle.setVisibility(View.VISIBLE);
                postsListView.setVisibility(View.GONE);


            }

            loadingMore = false;
        }

    }

    /**
     * Shows the flash message in every case. On success it clears the subscribed flag on every
     * stored post with that id; the snapshot holds references to the same objects, so rows pick up
     * the change.
     */
    public void unsubscribeRequestFinished(boolean success, String flash, int post_id) {
        Toast.makeText(getActivity(), flash, Toast.LENGTH_LONG).show();
        if (success) {
            for (Post post : posts)
                if (post.getId() == post_id)
                    post.setUser_subscribed(false);
        }
    }

    /**
     * Same as unsubscribeRequestFinished, except that on success it sets the subscribed flag.
     */
    public void subscribeRequestFinished(boolean success, String flash, int post_id) {
        Toast.makeText(getActivity(), flash, Toast.LENGTH_LONG).show();
        if (success) {
            for (Post post : posts)
                if (post.getId() == post_id)
                    post.setUser_subscribed(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After a post is added successfully, the feed is reloaded through
            // refreshPostsWithLoading(-1) and notifications are requested from page 0. Other
            // request codes and results go only to the superclass.
            case HomeActivity.ADD_POST_ACTIVITY_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    activity.refreshPostsWithLoading(-1);
                    activity.refreshNotifications(0);
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
