package com.tordevo.kookmetaanbiedingen.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Adds the pages through the given (child) fragment manager. Only the primary page gets a true
 * user visible hint, and instantiateItem returns the page's existing fragment when there is one.
 */
public abstract class BaseFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public BaseFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
