/*
 * Runs after board_write_activity's own onPostCreate, when contentInput exists, and sets the
 * inherited subjectSpinner that the parent's post reads.
 */
package com.tortedex.chat;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * board_write_activity with a choice of the board subjects that main_activity keeps in
 * Statics.stringCache; the post sends the chosen position with the rest.
 */
public class board_write_subject_activity extends board_write_activity {

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ViewGroup root = (ViewGroup) contentInput.getParent();
        // Index 1 places the subject row second in the content input's parent; attachToRoot false
        // leaves the adding to addView.
        root.addView(getLayoutInflater().inflate(R.layout.board_write_subject_activity, root, false), 1);

        // Keys "0" to size-1 are read in order, so spinner position i is subject i; a missing key
        // gives a null entry.
        String[] subjects = new String[Statics.stringCache.size()];
        for (int i = 0; i < subjects.length; i++) {
            subjects[i] = Statics.stringCache.get(String.valueOf(i));
        }
        ArrayAdapter<String> subjectAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, subjects);
        subjectAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_1item);
        subjectSpinner = (Spinner) findViewById(R.id.spBoardWriteSubject);
        subjectSpinner.setAdapter(subjectAdapter);
    }
}
