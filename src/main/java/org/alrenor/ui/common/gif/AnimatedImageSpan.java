package org.alrenor.ui.common.gif;
public class AnimatedImageSpan {

}
