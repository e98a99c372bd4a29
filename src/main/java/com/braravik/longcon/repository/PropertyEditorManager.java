package com.braravik.longcon.repository;

import java.util.Enumeration;

public abstract class PropertyEditorManager {

    /**
     * 实例
     */
    private static PropertyEditorManager _instance = null;

    /**
     * 取得管理者信息
     *
     * @return PropertyEditorManager
     */
    public static PropertyEditorManager getEditorManager() {
        // Returns null until some subclass has been constructed. PropertyFormatManager throws in
        // the same state instead.
        return _instance;
    }

    /**
     * 构造时登记为当前实例
     */
    public PropertyEditorManager() {
        // Each construction replaces the shared instance, so the last manager built is the one
        // every caller gets. Build one manager at startup, before anything calls getEditorManager.
        _instance = this;
    }

    /**
     * 根据类型，取得一个适当的属性编辑器
     *
     * @param type String
     * @return PropertyEditor
     */
    public abstract PropertyEditor getEditor(String type);

    /**
     * 根据属性定义，生成一个适当的属性编辑器
     *
     * @param pd PropertyDefinition
     * @return PropertyEditor
     */
    public abstract PropertyEditor createEditor(PropertyDefinition pd);

    /**
     * 根据名字，生成一个相应的编辑器，并设置编辑器中的某个属性值
     *
     * @param name 编辑器类名
     * @param key  属性名
     * @param val  属性值
     * @return PropertyEditor
     */
    public abstract PropertyEditor createEditor(String name, String key, String val);

    /**
     * 根据属性类型，返回这个属性可支持编辑器的集合信息
     *
     * @param propertyType String
     * @return Enumeration
     */
    public abstract Enumeration<PropertyEditorInfo> getApplicableEditorInfos(
            String propertyType);

    /**
     * 获得所有编辑器的信息
     *
     * @return Enumeration
     */
    public abstract Enumeration<PropertyEditorInfo> getPropertyEditorInfos();
}
