/*
 * Shows one image from the "img" extra, loaded by Glide, with a placeholder drawable if loading
 * fails.
 */
package com.telvora.chat.rexapps;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

public class ImageViewerActivity extends AppCompatActivity {

	private ImageView image;

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.image_viewer);
		image = findViewById(R.id.image);
		image.setTransitionName("img");
		// The extra may be a web URL or a file: URI; Glide loads it off the main thread.
		Glide.with(getApplicationContext()).load(getIntent().getStringExtra("img")).error(R.drawable.ic_perm_media_white).into(image);
	}
}
