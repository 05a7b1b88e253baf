/*
 * Empty support fragment; it inherits every default and shows no view.
 */
package ru.yandex.dictation.fragment;

import android.support.v4.app.Fragment;

public class StubFragment extends Fragment {
}
