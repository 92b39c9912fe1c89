package com.kk.union.fragment;

import android.support.v4.app.Fragment;

/**
 * A picture catalog shown by PictureCatalogActivity (all or mine): the activity hands it the
 * subject tab to show (0 English, 1 Chinese) and the grade to list.
 */
public abstract class PictureCatalogFragment extends Fragment {

    public abstract void loadPage(int position);

    public abstract void onPageUnloaded(int position);

    public abstract void initListeners();

    /**
     * The tab is recorded like a selected page, so the pager opens on it when it resumes.
     */
    public void setSubject(int subject) {
        loadPage(subject);
    }

    public void setGrade(int grade) {
        onPageUnloaded(grade);
    }
}
