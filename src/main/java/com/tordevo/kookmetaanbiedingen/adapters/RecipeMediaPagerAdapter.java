package com.tordevo.kookmetaanbiedingen.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.tordevo.kookmetaanbiedingen.datamodel.Media;
import com.tordevo.kookmetaanbiedingen.datamodel.MediaType;
import com.tordevo.kookmetaanbiedingen.fragments.ImageFragment;
import com.tordevo.kookmetaanbiedingen.fragments.VideoFragment;

import java.util.ArrayList;

public class RecipeMediaPagerAdapter extends BaseFragmentStatePagerAdapter {
    private final ArrayList<Media> media;

    public RecipeMediaPagerAdapter(FragmentManager fm, ArrayList<Media> media) {
        super(fm);
        this.media = media;
    }

    @Override
    public int getCount() {
        return media.size();
    }

    @Override
    public Fragment getItem(int position) {
        Media mediaItem = media.get(position);
        Fragment fragment = null;

        if (mediaItem.type == MediaType.image) {
            fragment = new ImageFragment();
            Bundle bundle = new Bundle();
            bundle.putString("uri", mediaItem.uri);
            fragment.setArguments(bundle);
        } else if (mediaItem.type == MediaType.video) {
            fragment = new VideoFragment();
            Bundle bundle = new Bundle();
            bundle.putString("uri", mediaItem.uri);
            bundle.putString("hlsBaseUri", mediaItem.hlsBaseUri);
            bundle.putString("posterUri", mediaItem.posterUri);
            fragment.setArguments(bundle);
        }

        return fragment;
    }
}
