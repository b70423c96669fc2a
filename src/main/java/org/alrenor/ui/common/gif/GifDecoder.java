package org.alrenor.ui.common.gif;
public class GifDecoder {

}
