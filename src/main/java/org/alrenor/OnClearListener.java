package org.alrenor;

//清空数据处理接口
public interface OnClearListener extends BaseManagerInterface{
}
