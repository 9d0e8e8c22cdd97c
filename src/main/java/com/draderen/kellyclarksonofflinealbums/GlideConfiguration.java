package com.draderen.kellyclarksonofflinealbums;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder g) {
        // PREFER_ARGB_8888 favours full-colour decoding with alpha, at four bytes per pixel.
        g.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
