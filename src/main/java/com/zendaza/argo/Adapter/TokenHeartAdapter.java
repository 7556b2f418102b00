/*
 * Lists heart and token counts taken from a map at construction, one row per entry. Each value is
 * a "heart,token" string that getView splits, formats with thousands grouping and draws in two
 * text views. Even-numbered rows are shaded with a colour resource and odd rows white. Rows follow
 * the iteration order of the map that was passed in.
 */
package com.zendaza.argo.Adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zendaza.argo.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;

public class TokenHeartAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Entries are copied once into a list so rows can be indexed by position; keys added to
         * the map afterwards are not shown.
         */
        private final ArrayList<Entry<String, String>> mData;

        public TokenHeartAdapter(Context context, Map<String, String>  data) {
            mContext = context;
            mData = new ArrayList<>();
            mData.addAll(data.entrySet());
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Entry<String, String> getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressLint("ResourceAsColor")
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            TokenHeartViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_token_heart_list, viewGroup, false);
                holder = new TokenHeartViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (TokenHeartViewHolder) view.getTag();
            }

            try {
                Entry<String, String> item = getItem(position);
                // Example: "12,3400" splits into "12" and "3400" and is drawn. "12" alone, or a
                // value with three parts, has a length other than 2 and makes the row invisible.
                String[] strList = item.getValue().split(",");
                if (strList.length == 2) {
                    int heart = Integer.parseInt(strList[0]);
                    int token = Integer.parseInt(strList[1]);
                    // "###,###" groups thousands, so 1234567 becomes 1,234,567. A non-integer part
                    // throws NumberFormatException, which the catch below logs, hiding the row.
                    DecimalFormat formatter = new DecimalFormat("###,###");
                    holder.heartView.setText(formatter.format(heart));
                    holder.tokenView.setText(formatter.format(token));
                    // Reset to VISIBLE because a recycled row may have been hidden by an earlier
                    // entry that did not parse.
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }

                // Rows 0, 2 and 4 get R.color.line5, and rows 1, 3 and 5 get white; both branches
                // set a colour, so a recycled row never keeps the wrong stripe.
                if (position % 2 == 0) {
                    holder.bgView.setBackgroundColor(mContext.getResources().getColor(R.color.line5));
                } else {
                    holder.bgView.setBackgroundColor(Color.WHITE);
                }

            }catch (Exception e){
                e.printStackTrace();
                // A null value also ends up here. INVISIBLE keeps the row's height, so a bad entry
                // leaves a blank gap instead of collapsing the list.
                view.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        /**
         * Holds the views found once when a row is inflated; bgView is an ImageView used only for
         * its background colour.
         */
        @SuppressLint("ResourceAsColor")
        class TokenHeartViewHolder extends RecyclerView.ViewHolder {
            final TextView heartView;
            final TextView tokenView;
            final ImageView bgView;

            TokenHeartViewHolder(View view) {
                super(view);
                bgView = view.findViewById(R.id.item_token_heart_bg);
                heartView = view.findViewById(R.id.item_token_heart_tv1);
                tokenView = view.findViewById(R.id.item_token_heart_tv2);
            }
        }
    }
