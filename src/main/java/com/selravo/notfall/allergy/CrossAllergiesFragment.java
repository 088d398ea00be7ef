/*
 * Shows the cross-allergies tab by inflating a fixed layout with no code-driven content.
 */
package com.selravo.notfall.allergy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.selravo.notfall.R;

public class CrossAllergiesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tab_allergy_cross_allergies, container, false);
    }
}
