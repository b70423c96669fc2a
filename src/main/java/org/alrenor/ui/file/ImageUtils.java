package org.alrenor.ui.file;
public class ImageUtils {
public enum ImgZpType{normal,high}
}
