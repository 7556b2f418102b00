/*
 * Lists fixed message strings in single-text rows, colouring the first row with the point1 colour
 * and the others black. getChatMsgResId maps message ids 1 to 17 to their string resources and
 * returns -1 for any other id.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zendaza.argo.R;

public class MatchingChatListAdapter extends ArrayAdapter<String> {
    private final String TAG = "MatchingChatListAdapter";

    /**
     * The array is handed to ArrayAdapter; resource goes there too, but getView inflates
     * item_matching_chat_container instead.
     */
    public MatchingChatListAdapter(Context context, int resource, String[] objects) {
        super(context, resource, objects);
    }


    private class ChatItemHolder {
        TextView chatTextView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ChatItemHolder currentChatHolder;

        // A null convertView means no row can be reused, so one is inflated and its text view
        // cached in the tag for later binds.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            convertView = vi.inflate(R.layout.item_matching_chat_container, parent, false);

            currentChatHolder = new ChatItemHolder();
            currentChatHolder.chatTextView = (TextView) convertView.findViewById(R.id.matching_chat_view);

            convertView.setTag(currentChatHolder);
        } else {
            currentChatHolder = (ChatItemHolder) convertView.getTag();
        }

        String msg = getItem(position);

        currentChatHolder.chatTextView.setText(msg);

        // The colour is set in both branches because a recycled row may still carry the other
        // colour.
        if(position == 0){
            currentChatHolder.chatTextView.setTextColor(getContext().getResources().getColor(R.color.point1));
        }else{
            currentChatHolder.chatTextView.setTextColor(Color.BLACK);
        }

        return convertView;
    }

    /**
     * Ids map one to one onto LN_CALL_MSG1 through LN_CALL_MSG17; -1 is not a valid resource id,
     * so callers check for it before any resource lookup.
     */
    public int getChatMsgResId(int id){
        int result = -1;

        switch (id){
            case 1 : result = R.string.LN_CALL_MSG1;  break;
            case 2 : result = R.string.LN_CALL_MSG2;  break;
            case 3 : result = R.string.LN_CALL_MSG3;  break;
            case 4 : result = R.string.LN_CALL_MSG4;  break;
            case 5 : result = R.string.LN_CALL_MSG5;  break;
            case 6 : result = R.string.LN_CALL_MSG6;  break;
            case 7 : result = R.string.LN_CALL_MSG7;  break;
            case 8 : result = R.string.LN_CALL_MSG8;  break;
            case 9 : result = R.string.LN_CALL_MSG9;  break;
            case 10 : result = R.string.LN_CALL_MSG10;  break;
            case 11 : result = R.string.LN_CALL_MSG11;  break;
            case 12 : result = R.string.LN_CALL_MSG12;  break;
            case 13 : result = R.string.LN_CALL_MSG13;  break;
            case 14 : result = R.string.LN_CALL_MSG14;  break;
            case 15 : result = R.string.LN_CALL_MSG15;  break;
            case 16 : result = R.string.LN_CALL_MSG16;  break;
            case 17 : result = R.string.LN_CALL_MSG17;  break;

        }

        return result;
    }
}
