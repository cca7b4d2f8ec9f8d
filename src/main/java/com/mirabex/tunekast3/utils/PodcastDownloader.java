package com.mirabex.tunekast3.utils;

import com.google.inject.Singleton;

@Singleton
public class PodcastDownloader {
}
