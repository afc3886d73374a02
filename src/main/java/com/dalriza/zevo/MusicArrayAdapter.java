package com.dalriza.zevo;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the music list: album art, title, artist and a check box that picks the song for
 * playback.
 */
public class MusicArrayAdapter extends ArrayAdapter<Music> {

    public MusicArrayAdapter(Context context, ArrayList<Music> songs) {
        super(context, R.layout.music_item, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.music_item, parent, false);
        }
        final Music song = getItem(position);

        ImageView art = (ImageView) convertView.findViewById(R.id.music_art);
        art.setImageURI(Uri.parse(song.getAlbumArt()));
        ((TextView) convertView.findViewById(R.id.music_title)).setText(song.getTitle());
        ((TextView) convertView.findViewById(R.id.music_artist)).setText(song.getArtist());

        // A recycled row still has the previous song's listener, so it is cleared before the
        // state is set.
        CheckBox check = (CheckBox) convertView.findViewById(R.id.music_check);
        check.setOnCheckedChangeListener(null);
        check.setChecked(song.isChecked());
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                song.setChecked(isChecked);
            }
        });
        return convertView;
    }
}
