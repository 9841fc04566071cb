package com.alletro.go.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.alletro.go.R;

/**
 * Opaque full page saying that the Capture service can't be reached. The screens add it over
 * their content as a plain fragment and put it on the back stack, so Back removes it.
 */
public class ErrorFullPageDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_error_full_page, container, false);
    }
}
