package org.alrenor.ui.common;
public class SelectImgTypeDialog {

}
