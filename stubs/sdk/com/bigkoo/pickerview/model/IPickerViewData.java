// Stand-in for the Android-PickerView library's option picker (no registry serves it): an item that
// names the text the picker shows for it (others show their toString()).
package com.bigkoo.pickerview.model;

public interface IPickerViewData {
    String getPickerViewText();
}
