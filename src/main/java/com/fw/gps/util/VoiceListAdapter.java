package com.fw.gps.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.abl.activity.ImageShow;
import com.fw.gps.model.VoiceItem;
import com.fw.viditrack.R;

import java.io.IOException;
import java.util.List;

/**
 * The chat rows: mine on the right, the watch's on the left, each under its time. A voice row
 * shows its length and plays when tapped, an image row shows the picture and opens it full
 * screen, a text row shows the text.
 */
public class VoiceListAdapter extends BaseAdapter {

	private Context context;
	private List<VoiceItem> items;
	private MediaPlayer player;

	public VoiceListAdapter(Context context, List<VoiceItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(context).inflate(R.layout.voice_item, parent, false);
		}
		final VoiceItem item = items.get(position);
		((LinearLayout) row).setGravity(item.isFromMe() ? Gravity.RIGHT : Gravity.LEFT);
		((TextView) row.findViewById(R.id.tv_voice_time)).setText(item.getCreateTime());
		TextView content = (TextView) row.findViewById(R.id.tv_voice_content);
		content.setBackgroundColor(item.isFromMe() ? 0xFFB2E281 : 0xFFFFFFFF);
		ImageView image = (ImageView) row.findViewById(R.id.iv_voice_image);

		if (item.getType().equals("2")) {
			content.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance(context).loadImage(image, item.getPath(), R.drawable.pic_bg);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ImageShow.class);
					intent.putExtra("url", item.getPath());
					context.startActivity(intent);
				}
			});
		} else if (item.getType().equals("3")) {
			image.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			content.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			content.setText(item.getPath());
			content.setOnClickListener(null);
		} else {
			image.setVisibility(View.GONE);
			content.setVisibility(View.VISIBLE);
			content.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_voice_normal, 0, 0, 0);
			content.setText(item.getLength());
			content.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					play(item.getPath());
				}
			});
		}
		return row;
	}

	/**
	 * Plays one voice; a tap on another stops the one playing.
	 */
	private void play(String url) {
		release();
		player = new MediaPlayer();
		try {
			player.setDataSource(url);
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
