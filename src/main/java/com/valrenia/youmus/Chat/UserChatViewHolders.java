/*
 * Holds the message text, time, card and container views of one chat row, looked up once when the
 * row is created; UserChatAdapter writes text and styling into these public fields on each bind.
 */
package com.valrenia.youmus.Chat;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrenia.youmus.MainActivity;
import com.valrenia.youmus.R;

public class UserChatViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{
    public TextView mMessage, mTime;
    public CardView mCard;
    public RelativeLayout mContainer;

    String userType = MainActivity.getUserType();
    //from MainActivity
    //this is the userType of main user

    public UserChatViewHolders(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);

        // The ids come from item_message, which the adapter inflates for each row.
        mMessage = itemView.findViewById(R.id.message);
        mTime = itemView.findViewById(R.id.time);
        mContainer = itemView.findViewById(R.id.messageBox);
        mCard = itemView.findViewById(R.id.card);
    }

    @Override
    public void onClick(View v) {

    }
}
