package com.raltatia.ui.dvr;

import com.raltatia.ui.activity.BaseActivity;

/**
 * The DVR library, where the DVR screen sends the user back to. Its list lies outside these files.
 */
public class DvrLibraryActivity extends BaseActivity {
}
