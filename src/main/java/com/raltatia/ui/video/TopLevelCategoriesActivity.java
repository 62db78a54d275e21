package com.raltatia.ui.video;

import com.raltatia.ui.activity.BaseActivity;

/**
 * The video library's top screen, where the video screen sends the user back to. Its categories
 * lie outside these files.
 */
public class TopLevelCategoriesActivity extends BaseActivity {
}
