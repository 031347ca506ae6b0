/*
 * Binds a list of RatingsObjects to RecyclerView rows inflated from item_ratings, numbering rows
 * from 1 and showing or hiding the style text, SoundCloud button and webpage button from each
 * object's fields. Callers register up to three click listeners and a swipe listener through
 * setters. onBindViewHolder wires the row widgets to those listeners, which receive the tapped
 * widget, the clicked view, the row's object and its position. The list is read on every bind and
 * count, so changes to it appear once the adapter is notified.
 */
package com.valrenia.youmus.Ratings;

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

public class RatingsAdapter extends RecyclerView.Adapter<RatingsViewHolders> {
    private List<RatingsObjects> ratingsList;
    private Context context;

    public RatingsAdapter(List<RatingsObjects> ratingsList, Context context) {
        this.ratingsList = ratingsList;
        this.context = context;
    }

    @Override
    public RatingsViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // With a null parent the inflater ignores the root's layout_ attributes, so full-width,
        // wrap-height params are set explicitly below.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ratings, null, false);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0,0,0);

        layoutView.setLayoutParams(lp);

        RatingsViewHolders rcv = new RatingsViewHolders(layoutView);
        // Reads the swipe field when a holder is created, so setOnItemTouchListener must be called
        // before the first rows are built or the parent gets null.
        parent.setOnTouchListener(onSwipeTouchListener);
        return rcv;
    }

    @Override
    public void onBindViewHolder(final RatingsViewHolders holder, final int position) {
        // The int sum is evaluated before string concatenation, so position 4 shows "5.".
        holder.mPosition.setText(position+1 + ".");
        holder.mName.setText(ratingsList.get(position).getName());

        holder.mStyle.setText(ratingsList.get(position).getStyle());
        // Holders are reused, so both branches set visibility; GONE also frees the style text's
        // space when isStyles is true.
        if(ratingsList.get(position).isStyles()) {
            holder.mStyle.setVisibility(View.GONE);
        }
        else {
            holder.mStyle.setVisibility(View.VISIBLE);
        }

        holder.mRating.setText(ratingsList.get(position).getRating() + "");
        // The marker "default" loads the bundled avatar, so a reused holder drops the last row's
        // picture. A null URL throws here.
        if(!ratingsList.get(position).getProfileImageUrl().equals("default")) {
            Glide.with(context).load(ratingsList.get(position).getProfileImageUrl()).into(holder.mImage);
        } else {
            Glide.with(context).load(R.drawable.avdefault2).into(holder.mImage);
        }
        // INVISIBLE keeps the button's space so rows stay aligned. An empty id hides the button,
        // and a null id throws.
        if (ratingsList.get(position).getSoundcloudId().equals("")) {
            holder.mSoundcloudLink.setVisibility(View.INVISIBLE);
        }
        else {
            holder.mSoundcloudLink.setVisibility(View.VISIBLE);
        }

        if(ratingsList.get(position).getWebpage().equals("")) {
            holder.mWebpageLink.setVisibility(View.INVISIBLE);
        }
        else {
            holder.mWebpageLink.setVisibility(View.VISIBLE);
        }

        // Listeners are re-attached on every bind with this bind's position, and each checks its
        // field at tap time, so listeners may be registered after rows are shown.
        holder.mSoundcloudLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onitemClickListener != null) {
                    onitemClickListener.onItemClick(holder.mSoundcloudLink, view, ratingsList.get(position),position);
                }
            }
        });
        holder.mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onitemClickListener2 != null) {
                    onitemClickListener2.onItemClick(holder.mImage, view, ratingsList.get(position),position);
                }
            }
        });
        // The name-and-style block goes to the same second listener and also passes mImage, so the
        // handler gets the same arguments as an avatar tap except the view.
        holder.mNameAndStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onitemClickListener2 != null) {
                    onitemClickListener2.onItemClick(holder.mImage, view, ratingsList.get(position),position);
                }
            }
        });

        holder.mWebpageLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onitemClickListener3 != null) {
                    onitemClickListener3.onItemClick(holder.mWebpageLink, view, ratingsList.get(position),position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.ratingsList.size();
    }
    /**
     * All four stay null until their setters run; while null, taps on the matching widgets do
     * nothing.
     */
    OnitemClickListener onitemClickListener;
    OnitemClickListener2 onitemClickListener2;
    OnitemClickListener3 onitemClickListener3;
    OnSwipeTouchListener onSwipeTouchListener;

    /**
     * Called when a row's SoundCloud button is tapped.
     */
    public interface OnitemClickListener {
        void onItemClick(ImageButton button, View view, RatingsObjects ratingsObject, int position);
    }

    /**
     * The three setters overload on interface type. The first and third interfaces have identical
     * signatures, so a lambda argument is ambiguous and a typed instance must be passed.
     */
    public void setOnItemClickListener(OnitemClickListener onitemclicklistener) {
        this.onitemClickListener = onitemclicklistener;
    }

    public interface OnitemClickListener2 {
        void onItemClick(ImageView imageView, View view, RatingsObjects ratingsObject, int position);
    }

    public void setOnItemClickListener(OnitemClickListener2 onitemclicklistener2) {
        this.onitemClickListener2 = onitemclicklistener2;
    }

    /**
     * Called when a row's webpage button is tapped.
     */
    public interface OnitemClickListener3 {
        void onItemClick(ImageButton button, View view, RatingsObjects ratingsObject, int position);
    }

    public void setOnItemClickListener(OnitemClickListener3 onitemclicklistener3) {
        this.onitemClickListener3 = onitemclicklistener3;
    }

    public void setOnItemTouchListener(OnSwipeTouchListener onSwipeTouchListener) {
        this.onSwipeTouchListener = onSwipeTouchListener;
    }
}
