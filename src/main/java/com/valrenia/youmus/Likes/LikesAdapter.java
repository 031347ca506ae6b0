/*
 * Shows a list of LikesObjects as item_likes rows in a RecyclerView. Each row reports taps on its
 * play button and on its profile image through two optional callback interfaces. The adapter also
 * hands one swipe listener to the list itself. The list passed to the constructor is stored as
 * given, so later changes to it show up once the adapter is notified.
 */
package com.valrenia.youmus.Likes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.valrenia.youmus.Additional.OnSwipeTouchListener;
import com.valrenia.youmus.R;

import java.util.List;

public class LikesAdapter extends RecyclerView.Adapter<LikesViewHolders> {

    private List<LikesObjects> likesList;
    private Context context;
    /**
     * Callback for taps on the play button; while null, those taps do nothing.
     * onitemClickListener2 plays the same role for the profile image.
     */
    OnitemClickListener onitemClickListener;
    OnitemClickListener2 onitemClickListener2;

    OnSwipeTouchListener onSwipeTouchListener;

    /**
     * Both ImageButton and View get the same play-button object, since the click listener is
     * registered on that button.
     */
    public interface OnitemClickListener{
        void onItemClick(ImageButton button, View view, LikesObjects likesObject, int position);
    }

    public interface OnitemClickListener2{
        void onItemClick2(ImageView view, View view1, LikesObjects likesObject, int position);
    }

    public void setOnItemClickListener(OnitemClickListener onitemClickListener){
        this.onitemClickListener = onitemClickListener;
    }
    /**
     * This overload differs from the one above only by parameter type, so passing a bare null
     * literal to setOnItemClickListener will not compile without a cast.
     */
    public void setOnItemClickListener(OnitemClickListener2 onitemClickListener2){
        this.onitemClickListener2 = onitemClickListener2;
    }
    /**
     * The listener is read in onCreateViewHolder, so a new value reaches the list only when the
     * next row view is created.
     */
    public void setOnItemTouchListener(OnSwipeTouchListener onSwipeTouchListener){
        this.onSwipeTouchListener = onSwipeTouchListener;
    }


    public LikesAdapter(List<LikesObjects> matchesList, Context context) {
        this.likesList = matchesList;
        this.context = context;
    }

    @Override
    public LikesViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null root the layout's own size attributes are not applied, so full width and
        // wrap height are set here by hand.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_likes, null, false);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0,0,0,0);
        layoutView.setLayoutParams(lp);

        LikesViewHolders rcv = new LikesViewHolders(layoutView);

        // This runs for every new row view and puts the current swipe listener on the
        // RecyclerView. If no listener has been set, it removes any earlier one.
        parent.setOnTouchListener(onSwipeTouchListener);
        return rcv;
    }


    @Override
    public void onBindViewHolder(final LikesViewHolders holder, final int position) {
        holder.mLikesPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(onitemClickListener != null){
                    onitemClickListener.onItemClick(holder.mLikesPlay, view, likesList.get(position), position);
                }
            }
        });
        holder.mLikesImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(onitemClickListener2 != null){
                    onitemClickListener2.onItemClick2(holder.mLikesImage, view, likesList.get(position), position);
                }
            }
        });

        // The match flag, song URL and user id are copied onto the holder so they go with the row
        // view.
        holder.isMatch = likesList.get(position).isMatch();
        holder.mLikesSongUrl = likesList.get(position).getSongUrl();
        holder.mLikesId = likesList.get(position).getUserId();
        holder.mLikesSongName.setText(likesList.get(position).getSongName());
        holder.mLikesSongStyle.setText(likesList.get(position).getSongStyle());
        holder.mLikesSongName.setSelected(true);
        holder.mLikesName.setSelected(true);
        holder.mLikesName.setText(likesList.get(position).getName());
        holder.mLikesName.setTextSize(20);
        // The string "default" stands for no uploaded image and loads the bundled avatar instead.
        if(!likesList.get(position).getProfileImageUrl().equals("default")){
            Glide.with(context).load(likesList.get(position).getProfileImageUrl()).into(holder.mLikesImage);
        }else{
            Glide.with(context).load(R.drawable.avdefault2).into(holder.mLikesImage);
        }
        // Only counts 1, 2 and 3 set an image here; any other count leaves mSongsCountImage as it
        // was.
        if(likesList.get(position).getSongsCount() == 1) {
            holder.mSongsCountImage.setImageResource(R.drawable.image1);
        }else if(likesList.get(position).getSongsCount() == 2) {
            holder.mSongsCountImage.setImageResource(R.drawable.image2);
        }else if(likesList.get(position).getSongsCount() == 3) {
            holder.mSongsCountImage.setImageResource(R.drawable.image3);
        }

        // INVISIBLE hides the match marker but keeps its space, so the row layout does not shift
        // between matched and unmatched users.
        if(likesList.get(position).isMatch()){
            holder.mMatchImage.setVisibility(View.VISIBLE);
        }else{
            holder.mMatchImage.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return this.likesList.size();
    }
}
