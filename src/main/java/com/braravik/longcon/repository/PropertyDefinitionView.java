package com.braravik.longcon.repository;

/**
 * Title: 物业 (注：这是为PropertyDefinition作的辅助接口)
 * Description: 物业接口，表示一个对象和根对象的语义联系
 */
public interface PropertyDefinitionView {

    /**
     * 表示这个物业视图需要展现的内容
     *
     * @return PropertyDefinition
     */
    PropertyDefinition getPropertyDefinition();

    /**
     * 获得这个物业的宽度
     *
     * @return int
     */
    int getWidth();

    /**
     * 获得这个物业的排序位置
     *
     * @return int
     */
    int getOrder();
}
