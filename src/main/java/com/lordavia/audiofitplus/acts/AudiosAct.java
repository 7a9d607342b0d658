/*
 * Shows the audio items from AudioLibrary.querySystemAudio in a list and returns the tapped one to
 * the caller. The path passed as EXTRA_SELECT_AUDIO_PATH only marks the matching row as activated.
 * A tap sets RESULT_OK with a file Uri of that item's path and closes the page.
 */
package com.lordavia.audiofitplus.acts;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.model.AudioItem;
import com.lordavia.audiofitplus.util.AudioLibrary;
import com.lordavia.common.act.PageActivity;
import com.lordavia.core.common.util.TimeFormatter;

import java.io.File;

/**
 * Lists the media library's audio files, newest first, for a deck to pick one. The pick comes
 * back as a file Uri; Back leaves the result cancelled.
 */
public class AudiosAct extends PageActivity implements AdapterView.OnItemClickListener {
	/**
	 * Holds the queried items; the click handler reads the tapped one back from it by position.
	 */
	private ArrayAdapter<AudioItem> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audios);
		setupPage();

		final String selectedPath = getIntent().getStringExtra("EXTRA_SELECT_AUDIO_PATH");
		adapter = new ArrayAdapter<AudioItem>(this, R.layout.item_audio, AudioLibrary.querySystemAudio(1, false, null, null)) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Reuses the row view when the list offers one, and inflates a new row otherwise.
				View row = convertView != null ? convertView : getLayoutInflater().inflate(R.layout.item_audio, parent, false);
				// When no path was passed, selectedPath is null and equals returns false, so no
				// row is marked.
				AudioItem item = getItem(position);
				((TextView) row.findViewById(R.id.tvTitle)).setText(item.getTitle());
				((TextView) row.findViewById(R.id.tvArtist)).setText(item.getArtist());
				((TextView) row.findViewById(R.id.tvDuration)).setText(TimeFormatter.format(item.getDuration()));
				// The deck's current file is marked.
				row.setActivated(item.getPath().equals(selectedPath));
				return row;
			}
		};
		ListView listView = findViewById(R.id.lvAudios);
		listView.setEmptyView(findViewById(R.id.tvEmpty));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(adapter.getItem(position).getPath()))));
		finish();
	}
}
