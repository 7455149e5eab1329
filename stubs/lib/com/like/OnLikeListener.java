// Stand-in for the com.like LikeButton library, written for this project because the library
// isn't served by any registry here.
package com.like;

/** Told when the user toggles a {@link LikeButton}. */
public interface OnLikeListener {
    void liked(LikeButton likeButton);

    void unLiked(LikeButton likeButton);
}
