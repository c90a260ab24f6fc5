package com.galvodor.graffiti;

/**
 * 画面上可选中的一项（本视图只擦除，不生成可选项）
 */
public interface GraffitiSelectableItem {
}
