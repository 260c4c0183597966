/*
 * Platform Fragment subclass with no views or behaviour of its own.
 */
package com.galvevik.screen;

import android.app.Fragment;

public class NavigationDrawerFragment extends Fragment {
}
