/*
 * Binds the chat list built by UserChatActivity to rows of the item_message layout. The list is
 * held by reference, so the activity's additions show once it calls notifyDataSetChanged.
 * onBindViewHolder styles each row by getCurrentUser: the current user's messages sit to the right
 * on a white card, and others sit to the left on another colour, with message and time alignment
 * swapped.
 */
package com.valrenia.youmus.Chat;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valrenia.youmus.R;

import java.util.List;

public class UserChatAdapter extends RecyclerView.Adapter<UserChatViewHolders> {
    private List<UserChatObjects> chatList;
    private Context context;

    public UserChatAdapter(List<UserChatObjects> chatList, Context context) {
        this.chatList = chatList;
        this.context = context;
    }

    @Override
    public UserChatViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The row is inflated with no parent, so the RecyclerView layout params are set by hand
        // below to fill the width and wrap the height.
        layoutView = inflater.inflate(R.layout.item_message,null,false);
        //from xml > inflater
        //instantiate layout XML file into view object


        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutView.setLayoutParams(lp);
        //from 'ViewGroup parent': layout_params
        return new UserChatViewHolders(layoutView);
    }

    @Override
    public void onBindViewHolder(UserChatViewHolders holder, int position) {
        holder.mMessage.setText(chatList.get(position).getMessage());
        holder.mTime.setText(chatList.get(position).getTime());
        // Both branches set every property because rows are recycled; a view last bound to the
        // other side would otherwise keep its alignment and colours.
        if (chatList.get(position).getCurrentUser()) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(3,0,3,3);
            holder.mContainer.setLayoutParams(params);
            holder.mContainer.setGravity(Gravity.RIGHT);
            holder.mCard.setCardBackgroundColor(Color.parseColor("#ffffff"));
            holder.mMessage.setTextColor(Color.parseColor("#6e6e6e"));
            holder.mMessage.setGravity(Gravity.START);
            holder.mMessage.setTextSize(15);
            holder.mTime.setTextColor(Color.parseColor("#d1d1d1"));
            holder.mTime.setGravity(Gravity.END);
            holder.mTime.setTextSize(8);
        }
        else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(3,0,3,3);
            holder.mContainer.setLayoutParams(params);
            holder.mContainer.setGravity(Gravity.LEFT);
            holder.mCard.setCardBackgroundColor(Color.parseColor("#fffcf2"));
            holder.mMessage.setTextColor(Color.parseColor("#6e6e6e"));
            holder.mMessage.setGravity(Gravity.END);
            holder.mMessage.setTextSize(15);
            holder.mTime.setTextColor(Color.parseColor("#d1d1d1"));
            holder.mTime.setGravity(Gravity.START);
            holder.mTime.setTextSize(8);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the shared list, so the count grows as the activity appends messages.
        return this.chatList.size();
    }
}
