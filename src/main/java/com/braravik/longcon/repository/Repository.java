package com.braravik.longcon.repository;

/**
 * Title: 数据仓库接口
 * Description: 提供数据仓库相关操作和对象
 **/
public interface Repository {

    /**
     * 获得数据仓库的根结点
     *
     * @return Node
     */
    Node getRootNode();

    /**
     * 获得数据仓库的定义管理器
     *
     * @return NodeDefinitionManager
     */
    NodeDefinitionManager getDefinitionManager();

    /**
     * 获得某个结点
     *
     * @param id String
     * @return Node
     */
    Node getNode(String id);

    /**
     * 根据路径得到一个结点
     *
     * @param path String
     * @return Node
     */
    Node getNodeByPath(String path);

    /**
     * 从仓库中删除一个结点
     *
     * @param node Node
     * @return boolean
     */
    boolean delete(Node node);


    /**
     * 删除某种对象的全部结点
     *
     * @param nodeDefinition NodeDefinition
     * @param includeChild boolean
     */
    public void removeNodes(NodeDefinition nodeDefinition,
                            boolean includeChild);
    /**
     * 获得查询管理器
     *
     * @return QueryManager
     */
    QueryManager getQueryManager();

    /**
     * 获得值对象的工厂
     *
     * @return ValueFactory
     */
    ValueFactory getValueFactory();

    /**
     * 获得全部需要索引的结点
     * @return NodeIterator
     */
    public NodeIterator<Node> getIndexedNodes();
}
