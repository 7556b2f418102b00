/*
 * Drives an expandable list of user rows grouped under string titles. Each row shows a picture and
 * a name, and rows outside group 0 also show the country, the user's local clock and a sun or moon
 * icon. Group headers force their group open each time they are drawn. Binding a row may start a
 * thumbnail download. Its callback saves the bytes through DBHelper, updates the item (and
 * matching group 2 items when the user is also in group 1), and redraws the row if it still shows
 * that call number. It then reports the check as done. The holder's userCallNumber lets a late
 * callback detect that its row was recycled.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zendaza.argo.Async.ApiHelper;
import com.zendaza.argo.Base.ArgoConstants;
import com.zendaza.argo.Model.UserInfo;
import com.zendaza.argo.Model.UserListItem;
import com.zendaza.argo.Others.CallbackHandler;
import com.zendaza.argo.Others.FlagData;
import com.zendaza.argo.Others.RadiusImageView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.CustomLog;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;

import cz.msebera.android.httpclient.Header;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Groups of users. mParentList holds the titles, and mChildUserList holds each group's children at
 * the same index, so both must be the same size. Group 0 holds the user's own profile. Groups 1 and 2
 * share thumbnails by call number.
 */
public class UserExpandableListAdapter extends BaseExpandableListAdapter {
    private Context mContext;
    private ArrayList<String> mParentList;
    private ArrayList<ArrayList<UserListItem>> mChildUserList;

    public UserExpandableListAdapter(Context mContext, ArrayList<String> mParentList, ArrayList<ArrayList<UserListItem>> mChildUserList) {
        this.mContext = mContext;
        this.mParentList = mParentList;
        this.mChildUserList = mChildUserList;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mParentList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mParentList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, and because hasStableIds returns true, the list treats a
        // group's position as its identity.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.expandable_parent_view, parent, false);
        }

        TextView textView = convertView.findViewById(R.id.expandable_parent_text);
        textView.setText(getGroup(groupPosition).toString());

        ExpandableListView listView = (ExpandableListView) parent;
        // parent must be an ExpandableListView for this cast. Expanding here opens every group as
        // it is drawn, so a collapse by the user is undone the next time that header is redrawn.
        listView.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mChildUserList.get(groupPosition).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions inside their group, so children of different groups share ids
        // such as 0, 1 and 2.
        return childPosition;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mChildUserList.get(groupPosition).size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        UserListHolder holder;
        UserListItem listItem = (UserListItem) getChild(groupPosition, childPosition);
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_user_list, parent, false);
            holder = new UserListHolder();

            holder.userImage = convertView.findViewById(R.id.user_image);
            holder.hostBadge = convertView.findViewById(R.id.user_host_badge);
            holder.userName = convertView.findViewById(R.id.user_name);
            holder.countryGroup = convertView.findViewById(R.id.country_group);
            holder.countryFlag = convertView.findViewById(R.id.country_image);
            holder.countryName = convertView.findViewById(R.id.country_name);
            holder.dayImage = convertView.findViewById(R.id.day_img);
            holder.clockText = convertView.findViewById(R.id.clock_text);

            convertView.setTag(holder);
        } else {
            holder = (UserListHolder) convertView.getTag();
        }

        // Records which user this row now shows before any image load starts; the download
        // callback compares against it so it does not draw into a row that has since been rebound.
        holder.userCallNumber = listItem.getFriendItem().getFriendUserCallNumber();
        // true allows a thumbnail download; the callback's own redraw passes false so it does not
        // start another one.
        setUserImage(holder, listItem, listItem.getUserImage(), true);

        if(listItem.getUserName() != null) {
            holder.userName.setText(listItem.getUserName());
        } else {
            holder.userName.setText("");
        }


        holder.countryName.setText(UserInfo.getDisplayCountryCode(listItem.getCountryCode()));
        FlagData.Country flag = FlagData.valueOf(listItem.getCountryCode());
        holder.countryFlag.setImageResource(flag.getDrawableId());


        // Group 0 rows hide the clock, day icon and country block. The divider is set again
        // further down from isLastChild for every group.
        if(groupPosition == 0) {
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.GONE);
            holder.clockText.setVisibility(View.GONE);
            holder.dayImage.setVisibility(View.GONE);
            holder.countryGroup.setVisibility(View.GONE);
        } else {
            Date now = new Date();
            // "kk" is the 1 to 24 hour field, so a time just after midnight prints as 24:05 rather
            // than 00:05.
            SimpleDateFormat dateFormat = new SimpleDateFormat("kk:mm");
            // The friend user must be non-null here. TimeZone.getTimeZone falls back to GMT for an
            // id it does not recognise.
            dateFormat.setTimeZone(TimeZone.getTimeZone(listItem.getFriendItem().getFriendUser().getTimezone()));
            String time = dateFormat.format(now);
            if (time != null) {
                holder.clockText.setText(time);
            }

            // After format, the formatter's calendar holds the time it just formatted in the
            // friend's zone, so HOUR_OF_DAY is their local 0 to 23 hour. Hours 7 to 17 show the
            // sun; 06:59 and 18:00 onward show the moon.
            int hour = dateFormat.getCalendar().get(Calendar.HOUR_OF_DAY);
            if (hour > 6 && hour < 18) {
                holder.dayImage.setImageResource(R.drawable.icon_sun);
            } else {
                holder.dayImage.setImageResource(R.drawable.icon_moon);
            }

            // Made visible again because rows are recycled across groups, and a row last used in
            // group 0 had these hidden.
            holder.clockText.setVisibility(View.VISIBLE);
            holder.dayImage.setVisibility(View.VISIBLE);
            holder.countryGroup.setVisibility(View.VISIBLE);
        }

        if(isLastChild) {
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.user_list_divider).setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        // Logs every refresh through CustomLog.e, then notifies as usual.
        CustomLog.e("ARGO", "expandable notifyDataSetChanged");
        super.notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    /**
     * Triggers the same notification as notifyDataSetChanged, but without the log line.
     */
    public void notifyDataSetChangedWithProfile(){
        super.notifyDataSetChanged();
    }

    private class UserListHolder {
        RadiusImageView userImage;
        ImageView hostBadge;
        TextView userName;

        TextView countryName;

        ViewGroup countryGroup;
        ImageView countryFlag;

        TextView clockText;
        ImageView dayImage;
        /**
         * Call number of the user last bound to this row, read by the download callbacks to detect
         * recycling.
         */
        String userCallNumber;
    }

    private void setUserImage(UserListHolder holder, UserListItem listItem, byte[] userImage, boolean needThumbImgDownload) {
        // With no friend user, the gender stays "M" and isMyProfile stays false. Otherwise
        // isMyProfile is true when group 0 contains this item, with indexOf comparing by the
        // item's equals.
        String gender = "M";
        boolean isMyProfile = false;
        if(listItem.getFriendItem().getFriendUser() != null) {
            gender = listItem.getFriendItem().getFriendUser().getGenderCode();
            isMyProfile = mChildUserList.get(0).indexOf(listItem) != -1;
        }
        int defaultDrawableId = GlobalApplication.getDefaultProfileResId(gender, false, isMyProfile);

        // Non-empty bytes are decoded by Glide into a SimpleTarget that sets the bitmap on the
        // view; if decoding fails, Glide shows defaultDrawableId. With no bytes, the default
        // picture is set at once.
        if(userImage != null && userImage.length != 0) {
            Glide.with(mContext).load(userImage).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).dontAnimate()
                    .error(defaultDrawableId).into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    holder.userImage.setImageBitmap(resource);
                }
            });
        } else {
            holder.userImage.setImageResource(defaultDrawableId);
        }

        //썸네일이미지 다운
        UserInfo user = DBHelper.getInstance().getUser(listItem.getFriendItem().getFriendUserCallNumber());
        // A download starts only when the user's database record says a thumbnail is needed and
        // the caller allowed one.
        if (user != null && user.getNeedThumbImg() && needThumbImgDownload) {
            thumbImgDownload(listItem.getFriendItem().getFriendUserCallNumber(), holder, listItem);
        }
    }

    private void thumbImgDownload(String callNumber, UserListHolder holder, UserListItem listItem) {
        CustomLog.d("ARGO", "userThumbImgDownload CALL : " + callNumber + " " + listItem.getUserName());
        ApiHelper.getInstance().userThumbImgDownload(callNumber, new CallbackHandler(mContext) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A null body ends the callback with no database write, no redraw and no
                // check-done report.
                if (responseBody != null) {
                    try {
                        // The database is written first, so the MY_CALL_NUMBER refresh below reads
                        // the new picture.
                        DBHelper.getInstance().updateUserProfileImg(callNumber, responseBody, null);

                        UserInfo user =listItem.getFriendItem().getFriendUser();

                        CustomLog.d("ARGO", "userThumbImgDownload onSuccess : " + callNumber + " === holder : " + holder.userCallNumber + " === user : " + user.getUserCallNumber());

                        // Group 1 and group 2 can hold separate items for the same user. When the
                        // call number appears in group 1, each group 2 item with that number gets
                        // the bytes too. This needs at least three groups; with fewer, get throws,
                        // and the catch ends the callback before the redraw and the report.
                        if (mChildUserList != null && mChildUserList.get(1) != null && mChildUserList.get(2) != null) {
                            for(UserListItem favoriteItem : mChildUserList.get(1)) {
                                if(favoriteItem.getFriendItem().getFriendUserCallNumber().equals(callNumber)) {
                                    for(UserListItem friendListItem : mChildUserList.get(2)) {
                                        if(friendListItem.getFriendItem().getFriendUserCallNumber().equals(callNumber)) {
                                            friendListItem.setUserImage(responseBody);
                                        }
                                    }
                                }
                            }
                        }
                        listItem.setUserImage(responseBody);
                        // Redraws only if the row still shows this call number, so a recycled row
                        // keeps its new user's picture; false stops a second download.
                        if (holder.userCallNumber.equals(callNumber)) {
                            UserExpandableListAdapter.this.setUserImage(holder, listItem, responseBody, false);
                        }

                        // Reloads the cached own-user info from the database when the picture just
                        // stored is the user's own.
                        if (callNumber.equals(ArgoConstants.MY_CALL_NUMBER)) {
                            ArgoConstants.setMyUserInfo(DBHelper.getInstance().getUser(ArgoConstants.MY_CALL_NUMBER));
                        }



                        // The server is told the check is done only after every local update above
                        // succeeds; an exception earlier skips this call.
                        UserExpandableListAdapter.this.notifyProfileCheckDone(callNumber);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);

                UserInfo user = listItem.getFriendItem().getFriendUser();
                CustomLog.d("ARGO", "userThumbImgDownload onFailure : " + callNumber + " === holder : " + holder.userCallNumber + " === user : " + user.getUserCallNumber());
                // Only a 404 for this same user clears both image-needed flags and saves them, so
                // later binds stop asking for a thumbnail. Any other failure leaves the flags set,
                // and a later bind tries again.
                if (user.getUserCallNumber().equals(callNumber) && statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    user.setNeedThumbImg(false);
                    user.setNeedProfileImg(false);
                    DBHelper.getInstance().updateUser(user.getUserCallNumber(), user);

                }
            }
        });
    }

    /**
     * Reports to the server that the profile check for this call number is finished. Success is
     * only logged, and failure is passed on to CallbackHandler's onFailure.
     */
    private void notifyProfileCheckDone(String callNumber) {
        ApiHelper.getInstance().notifyProfileCheckDone(callNumber, new CallbackHandler(mContext){
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                CustomLog.d("ARGO", "notifyProfileCheckDone onSuccess : " + callNumber );
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                super.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }
}
