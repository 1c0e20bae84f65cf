/*
 * Empty Fragment base that RefreshBaseFragment extends; it adds no behavior.
 */
package com.fenretia.www.framwork;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
