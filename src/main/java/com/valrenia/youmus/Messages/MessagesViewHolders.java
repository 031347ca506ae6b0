/*
 * Holds one conversation row's views and the values the adapter binds into them, and opens
 * UserChatActivity when the row is tapped. The tap passes the bound user id, the shown name, the
 * user type and the match flag as extras.
 */
package com.valrenia.youmus.Messages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrenia.youmus.Chat.UserChatActivity;
import com.valrenia.youmus.MainActivity;
import com.valrenia.youmus.R;
import com.google.firebase.auth.FirebaseAuth;

public class MessagesViewHolders extends RecyclerView.ViewHolder implements View.OnClickListener{
    public TextView mMessagesLast;
    public TextView mMessagesName;
    public TextView mMessagesTime;
    public boolean isMatch;
    public ImageView mMessagesImage;
    public String mMessagesId;
    public String currentUserId;
    /**
     * Read once when the holder is built, so a holder reused for another row keeps the type it was
     * created with.
     */
    String userType = MainActivity.getUserType();

    public MessagesViewHolders(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);

        // Needs a signed-in user when the holder is constructed, since getCurrentUser() returns
        // null otherwise.
        currentUserId = FirebaseAuth.getInstance().getCurrentUser().getUid();

        mMessagesLast = itemView.findViewById(R.id.messagesLast);
        mMessagesName = itemView.findViewById(R.id.messagesName);
        mMessagesTime = itemView.findViewById(R.id.messagesTime);
        mMessagesImage = itemView.findViewById(R.id.messagesImage);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(view.getContext(), UserChatActivity.class);
        Bundle b = new Bundle();
        b.putString("likeId", mMessagesId);
        // The name extra comes from the displayed text, which onBindViewHolder set from the item.
        b.putString("name", mMessagesName.getText().toString());
        b.putString("userType", userType);
        b.putBoolean("isMatch", isMatch);
        intent.putExtras(b);
        view.getContext().startActivity(intent);
    }
}
