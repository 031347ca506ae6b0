/*
 * Holds the widgets of one ratings row, looked up once from the inflated item_ratings view so
 * RatingsAdapter can fill and wire them on each bind.
 */
package com.valrenia.youmus.Ratings;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrenia.youmus.R;
import com.google.firebase.auth.FirebaseAuth;

public class  RatingsViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener {
    public ImageView mImage;
    public TextView mPosition;
    public TextView mName;
    public TextView mStyle;
    public TextView mRating;
    public ImageButton mSoundcloudLink;
    public ImageButton mWebpageLink;
    public LinearLayout mNameAndStyle;

    /**
     * Runs for each holder built; FirebaseAuth returns no current user when nobody is signed in,
     * so holders must only be created while a user is signed in, or this throws.
     */
    String currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

    /**
     * findViewById returns null for an id missing from the layout, and the adapter then fails when
     * it touches that field.
     */
    public RatingsViewHolders(View itemView) {
        super(itemView);
        mImage = itemView.findViewById(R.id.image);
        mPosition = itemView.findViewById(R.id.position);
        mName = itemView.findViewById(R.id.name);
        mStyle = itemView.findViewById(R.id.style);
        mRating = itemView.findViewById(R.id.rating);
        mSoundcloudLink = itemView.findViewById(R.id.soundcloud_link);
        mWebpageLink = itemView.findViewById(R.id.webpage_link);
        mNameAndStyle = itemView.findViewById(R.id.nameAndStyle);

    }

    @Override
    public void onClick(View view) {
    }

}
