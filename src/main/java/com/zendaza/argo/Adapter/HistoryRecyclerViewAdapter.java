/*
 * Binds a list of HistoryIconItem entries to rows that each show a profile thumbnail and, at the
 * selected position, a highlight circle. Each thumbnail comes from the DB profile image table when
 * it is stored there, and otherwise from the gender default resource. Row clicks report the
 * adapter position to an OnItemClickListener. setSelected and removeItem only change state, so the
 * caller must notify the adapter for the change to appear.
 */
package com.zendaza.argo.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zendaza.argo.Model.HistoryIconItem;
import com.zendaza.argo.Others.RadiousHistoryItemView;
import com.zendaza.argo.R;
import com.zendaza.argo.Utils.DBHelper;
import com.zendaza.argo.Utils.Kakao.GlobalApplication;
import com.zendaza.argo.Utils.Utils;

import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;

public class HistoryRecyclerViewAdapter extends RecyclerView.Adapter<HistoryRecyclerViewAdapter.ViewHolder>{

	private final Context context;
	private final ArrayList<HistoryIconItem> profileKeyList;
	private OnItemClickListener mListener;
	/**
	 * Defaults to 0, so the first row shows the circle until setSelected is called.
	 */
	private int selectedPosition;

	public HistoryRecyclerViewAdapter(Context context, ArrayList<HistoryIconItem> profileKeyList){
		this.context = context;
		this.profileKeyList = profileKeyList;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_content, parent, false);
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		HistoryIconItem historyIconItem = profileKeyList.get(position);

		// Items with an empty call number get no thumbnail and no circle; onViewRecycled has
		// already cleared any bitmap left on a reused holder.
		if(!StringUtils.isNullOrEmpty(historyIconItem.getUserCallNumber())){

            setProfileThumb(holder, historyIconItem);

            if(selectedPosition == position){
                holder.history_selected_circle.setVisibility(View.VISIBLE);
            }else{
                holder.history_selected_circle.setVisibility(View.GONE);
            }
		}else{
			holder.history_selected_circle.setVisibility(View.GONE);
		}

	}

	private void setProfileThumb(ViewHolder holder, HistoryIconItem historyIconItem){
		byte[] imgStream = null;
        // The thumbnail is read from the DB only when isInserted returns DATA_INSERTED. Any other result,
        // or a null or empty array, falls back to the gender default image.
        if(DBHelper.getInstance().isInserted(DBHelper.TABLE_PROFILE_IMG, historyIconItem.getUserCallNumber()) == DBHelper.DATA_INSERTED){
		    imgStream = DBHelper.getInstance().getUserThumbImg(historyIconItem.getUserCallNumber());
        }
		if(imgStream == null || imgStream.length == 0){
			int thumbResId = GlobalApplication.getDefaultProfileResId(historyIconItem.getGenderCode());
			holder.history_content_image.setImageResource(thumbResId);
		}else{
			holder.history_content_image.setImageBitmap(Utils.byteArrayToBitmap(imgStream,200,200));
		}

	}

	@Override
	public void onViewRecycled(ViewHolder holder) {
		super.onViewRecycled(holder);
		// Releases the bitmap when the holder goes back to the pool, so a reused row does not keep
		// the previous item's thumbnail.
		holder.history_content_image.setImageBitmap(null);
	}

	@Override
	public int getItemCount() {
		return profileKeyList.size();
	}

	/**
	 * Returns null instead of throwing for NO_POSITION, an empty list, or an index at or past the
	 * end, which covers a position reported by a click after the row was removed.
	 */
	public HistoryIconItem getItem(int position) {
		if (position == RecyclerView.NO_POSITION || profileKeyList == null || profileKeyList.isEmpty() || position >= profileKeyList.size())
			return null;
		else return profileKeyList.get(position);
	}

	public void removeItem(int position) {
		profileKeyList.remove(position);
	}

	public void setOnItemClickListener(OnItemClickListener mListener) {
		this.mListener = mListener;
	}

	public void setSelected(int position) {
		this.selectedPosition = position;
	}


	class ViewHolder extends RecyclerView.ViewHolder{

		final RadiousHistoryItemView history_content_image;
		final View history_selected_circle;

		private ViewHolder(View itemView) {
			super(itemView);

            history_content_image = itemView.findViewById(R.id.history_content_image);
            history_selected_circle = itemView.findViewById(R.id.history_selected_circle);

			// getAdapterPosition is read at click time, so the reported position follows later
			// inserts and removals; it may be NO_POSITION, which getItem turns into null.
			itemView.setOnClickListener(v -> {
				if ( mListener != null ) {
					mListener.onItemSelected( v, getAdapterPosition() );
				}
			});
		}
	}

	public interface OnItemClickListener {
		void onItemSelected( View view, int position );
	}

}
