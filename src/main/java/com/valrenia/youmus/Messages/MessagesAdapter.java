/*
 * Binds a list of conversation summaries to RecyclerView rows, one MessagesViewHolders per item.
 * The adapter keeps the list it was given and reads it on every bind, so changes to that list show
 * only after the owner notifies the adapter. Each bind copies the item's user id and match flag
 * into the holder for its click handler. It then fills in the name, the time, a shortened last
 * message, a text color that depends on the read state, and an avatar loaded with Glide.
 */
package com.valrenia.youmus.Messages;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.valrenia.youmus.Additional.OnSwipeTouchListener;
import com.valrenia.youmus.R;

import java.util.List;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesViewHolders>{
    private List<MessagesObjects> messagesList;
    private Context context;
    /**
     * Set through setOnItemTouchListener and attached to the RecyclerView each time a row is
     * created, so a listener set later takes effect from the next created row.
     */
    OnSwipeTouchListener onSwipeTouchListener;

    public MessagesAdapter(List<MessagesObjects> matchesList, Context context) {
        this.messagesList = matchesList;
        this.context = context;
    }

    public void setOnItemTouchListener(OnSwipeTouchListener onItemTouchListener) {
        this.onSwipeTouchListener = onItemTouchListener;
    }

    @Override
    public MessagesViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with no parent, so the root gets no layout params from the XML; the next lines
        // set them to fill the width and wrap the height.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_messages, null, false);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 0);
        layoutView.setLayoutParams(lp);

        MessagesViewHolders rcv = new MessagesViewHolders(layoutView);

        parent.setOnTouchListener(onSwipeTouchListener);

        return rcv;
    }

    @Override
    public void onBindViewHolder(MessagesViewHolders holder, int position) {
        holder.isMatch = messagesList.get(position).isMatch();
        holder.mMessagesId = messagesList.get(position).getUserId();
        holder.mMessagesName.setText(messagesList.get(position).getName());
        holder.mMessagesName.setSelected(true);
        holder.mMessagesTime.setText(messagesList.get(position).getTime());

        // Messages over 18 characters show their first 18 plus "...": a 25-character message
        // becomes 21 characters, and one of exactly 18 is shown whole.
        if (messagesList.get(position).getLastMessage().length() > 18){
            holder.mMessagesLast.setText(messagesList.get(position).getLastMessage().substring(0, 18) + "...");
        } else {
            holder.mMessagesLast.setText(messagesList.get(position).getLastMessage());
        }

        // Read conversations use black text; unread ones use the fixed lighter color.
        if ( messagesList.get(position).isRead() ) {
            holder.mMessagesLast.setTextColor((Color.BLACK));
        } else {
            holder.mMessagesLast.setTextColor((Color.parseColor("#9e9e9e")));
        }
        holder.mMessagesName.setTextSize(18);
        holder.mMessagesLast.setTextSize(13);

        // The literal "default" selects the bundled avatar drawable instead of a URL.
        if(!messagesList.get(position).getProfileImageUrl().equals("default")){
            Glide.with(context).load(messagesList.get(position).getProfileImageUrl()).into(holder.mMessagesImage);
        } else {
            Glide.with(context).load(R.drawable.avdefault2).into(holder.mMessagesImage);
        }
    }

    @Override
    public int getItemCount() {
        return this.messagesList.size();
    }
}
