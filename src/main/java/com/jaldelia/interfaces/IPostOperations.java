/*
 * Actions the implementer performs on a whole Post: share, flag, subscribe or remove.
 */
package com.jaldelia.interfaces;

import com.jaldelia.pojos.Post;

public interface IPostOperations {
    void onSharePost(Post post);
    void onFlagPost(Post post);
    void onSubscribePost(Post post);
    void onRemovePost(Post post) ;
}
