/*
 * Keeps the views of one item_likes row, looked up once in the constructor, together with the
 * match flag, song URL and user id that LikesAdapter copies in on each bind.
 */
package com.valrenia.youmus.Likes;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenia.youmus.MainActivity;
import com.valrenia.youmus.R;
import com.google.firebase.auth.FirebaseAuth;

public class LikesViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{

    public TextView mLikesSongName, mLikesName, mLikesSongStyle;
    public ImageButton mLikesPlay;
    public ImageView mLikesImage, mSongsCountImage, mMatchImage;
    public String mLikesSongUrl, mLikesId;
    boolean isMatch;

    /**
     * Both values are read each time a holder is built. getCurrentUser() is used without a null
     * check, so holders can only be created while a user is signed in.
     */
    String userType = MainActivity.getUserType();
    public String currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

    public LikesViewHolders(View itemView){
        super(itemView);
        mLikesPlay = itemView.findViewById(R.id.play);
        mSongsCountImage = itemView.findViewById(R.id.songsCountImage2);
        mLikesSongName = itemView.findViewById(R.id.songName);
        mLikesSongStyle = itemView.findViewById(R.id.songStyle);
        mLikesName = itemView.findViewById(R.id.likesName);
        mLikesImage = itemView.findViewById(R.id.likesImage);
        mMatchImage = itemView.findViewById(R.id.matchesImage);

    }

    @Override
    public void onClick(View view) {

    }
}
