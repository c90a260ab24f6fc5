// Stand-in for the Android-PickerView library's option picker (no registry serves it): the members
// PersonActivity and MineActivity call. Told the positions chosen in the picker.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
