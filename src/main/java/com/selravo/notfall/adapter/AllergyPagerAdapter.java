/*
 * Supplies the pages of the allergy pager: position 0 is the allergy table, 1 is cross allergies
 * and every other position is the forecast. The page count and tab titles come from the caller.
 */
package com.selravo.notfall.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.selravo.notfall.allergy.AllergyTableFragment;
import com.selravo.notfall.allergy.CrossAllergiesFragment;
import com.selravo.notfall.allergy.ForecastFragment;

public class AllergyPagerAdapter extends FragmentPagerAdapter {
    private CharSequence[] titles;
    private int pageCount;

    /**
     * titles must have at least pageCount entries, since getPageTitle indexes it with every page
     * position.
     */
    public AllergyPagerAdapter(FragmentManager fm, CharSequence titles[], int pageCount) {
        super(fm);

        this.titles = titles;
        this.pageCount = pageCount;
    }

    @Override
    public Fragment getItem(int position) {
    	// FragmentPagerAdapter calls this only when it holds no fragment for the position yet, so
    	// each call builds a new page.
    	if (position == 0)
    		return new AllergyTableFragment();
    	else if (position == 1)
    		return new CrossAllergiesFragment();
    	else
    		return new ForecastFragment();
    }
    
    @Override
    public int getCount() {
        return pageCount;
    }
    
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
